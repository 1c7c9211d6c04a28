/*
 * Holds a short reading that Value(Object) parses from the argument's text, so it accepts any
 * object whose toString is a whole number in short range.
 */
package com.branoro.vitalsign.type;

import android.graphics.Color;

public class SpO2 extends VitalElement {
	/**
	 * -1 marks no reading yet; ValueString then returns "-1".
	 */
	private short _spo = -1;
	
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
		return String.valueOf(_spo);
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
		// Integer 97 or "97" both give 97; a Float 97.0 prints "97.0" and throws
		// NumberFormatException, as does anything outside -32768 to 32767, and null throws
		// NullPointerException.
		_spo = Short.parseShort(val.toString());
	}
	
	@Override
	public Object Value() {
		// Boxes to a Short, not an Integer, so casting the result to Integer throws
		// ClassCastException.
		return _spo;
	}
}
