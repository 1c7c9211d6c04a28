/*
 * Holds an id, a time string, hour and minute integers, a usage flag and a pattern code.
 */
package com.branoro.vitalsign.sys;

public class PrintSchedule {
	public int id;
	public String time;
	public int hour;
	public int min;
	public boolean isUse;
	public int pattern; 
}
