/*
 * Holds a map from string keys to ParamData, created empty.
 */
package com.branoro.vitalsign.sys;

import java.util.HashMap;
import java.util.Map;

public class ParamRegion {
	public Map<String,ParamData> Params = new HashMap<>();
}
