/*
 * Holds six float measurements, all zero by default.
 */
package com.branoro.vitalsign.sys;

public class MonitorDimension {
	
	public float width_mm;
	public float height_mm;
	public float diagnal_mm;
	public float size_inch;
	public float width_ratio;
	public float height_ratio;
}
