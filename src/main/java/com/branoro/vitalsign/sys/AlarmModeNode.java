/*
 * Holds an integer plus a map from integer keys to AlarmModeElement, created empty.
 */
package com.branoro.vitalsign.sys;

import java.util.HashMap;
import java.util.Map;

public class AlarmModeNode{
	public int theRegister;
	public Map<Integer, AlarmModeElement> modes=new HashMap<>(); 
}
