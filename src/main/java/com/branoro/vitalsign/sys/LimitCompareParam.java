/*
 * Holds an in-use flag and a path string.
 */
package com.branoro.vitalsign.sys;

public class LimitCompareParam {
	public boolean inUse;
	public String path;
}
