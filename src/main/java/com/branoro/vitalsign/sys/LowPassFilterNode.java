/*
 * Holds a single integer field, inUse.
 */
package com.branoro.vitalsign.sys;

public class LowPassFilterNode {
	public int inUse;
}
