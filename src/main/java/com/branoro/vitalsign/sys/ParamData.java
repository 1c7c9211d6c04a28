/*
 * Holds a display flag that starts false and a Type string.
 */
package com.branoro.vitalsign.sys;

public class ParamData {
	public boolean Disp=false;
	public String Type;
}
