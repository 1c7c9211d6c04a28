/*
 * Groups a ward, its occupied count and its bed panels; the copy constructor makes new Ward and
 * RegPanel objects for the copy, and a null source leaves the defaults.
 */
package com.branoro.vitalsign.register;

import java.util.ArrayList;
import java.util.List;

public class WardGroup {
	public Ward ward = new Ward();
	public int occupied;

	public List<RegPanel> beds = new ArrayList<RegPanel>();

	public WardGroup() {
	}

	public WardGroup(WardGroup src) {
		if (null != src) {
			this.ward = new Ward(src.ward);
			this.occupied = src.occupied;
			this.beds = new ArrayList<RegPanel>();
			for (RegPanel rp : src.beds)
				this.beds.add(new RegPanel(rp));
		}
	}
}
