/*
 * Plain holder of a name and two integer codes, type and response.
 */
package com.branoro.vitalsign.sys;

public class AlarmModeElement {
	public String name;
	public int type;
	public int response;
}
