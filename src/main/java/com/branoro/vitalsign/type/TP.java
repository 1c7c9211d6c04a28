/*
 * Holds one float reading; VitalSigns keeps two separate instances of it, and each prints its
 * value with a decimal point.
 */
package com.branoro.vitalsign.type;

import android.graphics.Color;

public class TP extends VitalElement {
	/**
	 * -1 marks no reading yet; ValueString then gives "-1.0", not "-1".
	 */
	private float _tp = -1;
	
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
		return String.valueOf(_tp);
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
		// Only a Float passes the cast; an Integer such as 36 throws ClassCastException, so the
		// value must arrive as 36f, and null throws NullPointerException.
		_tp = (Float)val;
	}
	
	@Override
	public Object Value() {
		return _tp;
	}
}
