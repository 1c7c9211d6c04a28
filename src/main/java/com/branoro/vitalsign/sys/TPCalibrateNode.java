/*
 * Plain holder of two float bounds and two integer flags, all zero until set.
 */
package com.branoro.vitalsign.sys;

public class TPCalibrateNode {
	public float upper;
	public float lower;
	public int useInput;
	public int useMeasure;
}
