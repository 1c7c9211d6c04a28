/*
 * Twenty lower and twenty upper float limits, paired by index.
 */
package com.branoro.vitalsign.data;

public class VTLimitData {
	public float[] Lower = new float[20];
	public float[] Upper = new float[20];
}
