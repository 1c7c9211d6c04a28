/*
 * Holds two integers, inUse and updateTime.
 */
package com.branoro.vitalsign.sys;

public class PowerLineRemovalNode {
	public int inUse;
	public int updateTime;
}
