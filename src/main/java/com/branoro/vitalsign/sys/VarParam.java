/*
 * Wraps a string-keyed VarNode map, created empty so callers can add entries directly.
 */
package com.branoro.vitalsign.sys;

import java.util.HashMap;
import java.util.Map;

public class VarParam {
	public Map<String,VarNode> Items;
	public VarParam() {
		Items = new HashMap<String,VarNode>();
	}
}
