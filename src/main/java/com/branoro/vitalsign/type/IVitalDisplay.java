/*
 * Declares the display properties and usage flags that each VitalElement must supply, with Using
 * overloaded as setter and getter.
 */
package com.branoro.vitalsign.type;

import android.graphics.Color;

public interface IVitalDisplay{

	public abstract String Unit();
	public abstract String Indicator();
	public abstract Color ForeColor();
	public abstract int Field();
	public abstract int DisplayFields();
	public abstract String Font();
	public abstract String ValueString();
	
	public abstract void Using(boolean val);
	public abstract boolean Using();
	public abstract boolean ContactDependent();
	public abstract boolean ConnectDependent();
	public abstract boolean Keepable();
	
}
