/*
 * Holds one int reading as a VitalElement; only Value(Object) and Value() do any work, and the
 * display and flag methods return null, zero or false.
 */
package com.branoro.vitalsign.type;

import android.graphics.Color;

public class Glucose extends VitalElement {
	/**
	 * Starts at 0, unlike HR and RR, which start at -1.
	 */
	private int _glc = 0;

	@Override
	public String Unit() {
		return null;
	}
	
	@Override
	public String Indicator() {
		return null;
	}
	
	@Override
	public Color ForeColor() {
		return null;
	}
	
	@Override
	public int Field() {
		return 0;
	}
	
	@Override
	public int DisplayFields() {
		return 0;
	}
	
	@Override
	public String Font() {
		return null;
	}

	@Override
	public String ValueString() {
		return null;
	}
	
	@Override
	public void Using(boolean val) {
	}
	
	@Override
	public boolean Using() {
		return false;
	}

	@Override
	public boolean ContactDependent() {
		return false;
	}
	
	@Override
	public boolean ConnectDependent() {
		return false;
	}
	
	@Override
	public boolean Keepable() {
		return false;
	}
	
	@Override
	public void Value(Object val) {
		// Unboxing needs an Integer: a Long or Short throws ClassCastException and null throws
		// NullPointerException, leaving _glc unchanged.
		_glc = (Integer)val;
	}
	
	@Override
	public Object Value() {
		// Autoboxes to an Integer.
		return _glc;
	}	

}
