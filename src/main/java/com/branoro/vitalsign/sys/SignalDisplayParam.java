/*
 * Waves and ParamRegion are created on construction, while Monitor stays null until assigned.
 */
package com.branoro.vitalsign.sys;

import java.util.HashMap;
import java.util.Map;

public class SignalDisplayParam {
	public int Panels;
	public MonitorDimension Monitor;
	public Map<Integer,WaveFormParam> Waves = new HashMap<>();
	public ParamRegion ParamRegion = new ParamRegion();
	public boolean autoRearrange;
}
