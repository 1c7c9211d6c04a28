/*
 * Same shape as TrendNode, except that isUse starts true; the PrintSchedule map starts empty.
 */
package com.branoro.vitalsign.sys;

import java.util.HashMap;
import java.util.Map;

public class WaveNode {
	public boolean isUse = true;
	public String config;
	public boolean dispIcon = false;
	public int pattern;
    public String path;
    public Map<Integer, PrintSchedule> schedules = new HashMap<Integer, PrintSchedule>();
}
