/*
 * Pairs a name with a float value.
 */
package com.branoro.vitalsign.sys;

public class CompareCoefficient{
	public String Name;
	public float Value;
}
