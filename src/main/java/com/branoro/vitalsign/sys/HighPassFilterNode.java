/*
 * Holds an integer inUse field and a float cutoff frequency.
 */
package com.branoro.vitalsign.sys;

public class HighPassFilterNode {
	public int inUse;
	public float cutoffFreq;
}
