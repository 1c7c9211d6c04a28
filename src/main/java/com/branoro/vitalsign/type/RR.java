/*
 * Holds one int reading as a VitalElement that reports itself as in use and contact-dependent and
 * prints its value as plain text.
 */
package com.branoro.vitalsign.type;

import android.graphics.Color;

public class RR extends VitalElement {
	/**
	 * -1 marks no reading yet; ValueString then returns "-1".
	 */
	private int _rr = -1;
	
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
		return String.valueOf(_rr);
	}
	
	/**
	 * The argument is not stored, so Using() returns true whatever was passed.
	 */
	@Override
	public void Using(boolean val) {
	}
	
	@Override
	public boolean Using() {
		return true;
	}

	@Override
	public boolean ContactDependent() {
		return true;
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
		// Needs an Integer; a Short or Long throws ClassCastException, and null throws
		// NullPointerException.
		_rr = (Integer)val;
	}
	
	@Override
	public Object Value() {
		return _rr;
	}
}
