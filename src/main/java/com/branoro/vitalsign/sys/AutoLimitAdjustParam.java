/*
 * Holds an in-use flag and a path string.
 */
package com.branoro.vitalsign.sys;

public class AutoLimitAdjustParam {
	public boolean inUse;
	public String path;
}
