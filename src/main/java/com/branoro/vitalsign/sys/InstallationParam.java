/*
 * Holds a path string and a map of NStation values keyed by integer, created empty.
 */
package com.branoro.vitalsign.sys;

import com.branoro.vitalsign.data.NStation;

import java.util.HashMap;
import java.util.Map;

public class InstallationParam {
	public String Path;
	public Map<Integer,NStation> stations=new HashMap<>();
}
