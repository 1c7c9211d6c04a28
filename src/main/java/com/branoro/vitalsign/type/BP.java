/*
 * Wraps a BloodPressure pair as a VitalElement; only Value(Object) and Value() do any work, while
 * each display and flag method returns null, zero or false.
 */
package com.branoro.vitalsign.type;

import android.graphics.Color;

public class BP extends VitalElement {

	/**
	 * Starts as a fresh BloodPressure with both pressures 0, so Value() returns non-null until a
	 * caller stores null.
	 */
	private BloodPressure _bp = new BloodPressure();
	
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
		// Accepts only a BloodPressure or null; any other object throws ClassCastException and
		// leaves _bp unchanged. The caller's instance is kept, not copied.
		_bp = (BloodPressure)val;
	}

	@Override
	public Object Value() {
		return _bp;
	}
}
