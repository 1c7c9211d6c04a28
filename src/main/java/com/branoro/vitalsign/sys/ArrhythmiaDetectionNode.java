/*
 * Holds a name, an in-use flag, an alarm code, and export and retrieve flags that start false.
 */
package com.branoro.vitalsign.sys;

public class ArrhythmiaDetectionNode {
	public String Name;
	public boolean inUse;
	public boolean isExport = false;
	public boolean isRetrieve = false;
	public int Alarmcode;
}
