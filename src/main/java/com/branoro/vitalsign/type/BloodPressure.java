/*
 * Plain pair of int pressures, both 0 until assigned.
 */
package com.branoro.vitalsign.type;

public class BloodPressure {
	public int systolic;
	public int diastolic;
}
