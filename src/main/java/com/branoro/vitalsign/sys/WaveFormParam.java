/*
 * Plain holder of a name and four integer settings, each zero until assigned.
 */
package com.branoro.vitalsign.sys;

public class WaveFormParam {
	public String Name;
	public int Rate;
	public int Grid;
	public int Type;
	public int ADC;
}
