/*
 * Holds two float values, Undefined and Threadhold, which are zero by default.
 */
package com.branoro.vitalsign.sys;

public class CCFAdjustNode {
	public float Undefined;
	public float Threadhold;
}
