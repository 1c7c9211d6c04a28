/*
 * Creates one instance of each vital type and lists hr, rr, surfTp and earTp, in that order, for
 * iteration.
 */
package com.branoro.vitalsign.type;

import java.util.ArrayList;
import java.util.List;

public class VitalSigns {
	public HR hr = new HR();
	public RR rr = new RR();
	public TP surfTp = new TP();
	public TP earTp = new TP();
	public SpO2 spo2 = new SpO2();
	public BP bp = new BP();
	public Glucose glc = new Glucose();
	public BodyMassIndex bmi = new BodyMassIndex();
	
	private ArrayList<VitalElement> _list = new ArrayList<VitalElement>();
	public List<VitalElement> ListVitalElement(){
		// Returns the backing list itself, so caller edits change it; spo2, bp and glc are not in
		// it.
		return _list;
	}
	
	public VitalSigns(){
		_list.add(hr);
		_list.add(rr);
		_list.add(surfTp);
		_list.add(earTp);
	}
}
