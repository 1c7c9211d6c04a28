/*
 * Same shape as TrendNode: disabled by default, with an integer-keyed PrintSchedule map that
 * starts empty.
 */
package com.branoro.vitalsign.sys;

import java.util.HashMap;
import java.util.Map;

public class VitalTableNode {
	public boolean isUse = false;
	public String config;
	public boolean dispIcon = false;
	public int pattern;
    public String path;
    public Map<Integer, PrintSchedule> schedules = new HashMap<Integer, PrintSchedule>();
}
