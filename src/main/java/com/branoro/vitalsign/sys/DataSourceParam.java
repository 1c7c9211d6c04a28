/*
 * Holds two integers that default to SampleRateFold 1 and ADC 8.
 */
package com.branoro.vitalsign.sys;

public class DataSourceParam {
	public int SampleRateFold = 1;
	public int ADC = 8;
}
