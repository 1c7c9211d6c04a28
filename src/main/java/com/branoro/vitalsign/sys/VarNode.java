/*
 * Plain holder of a name and a string value, both null until assigned.
 */
package com.branoro.vitalsign.sys;

public class VarNode {
	public String Name;
	public String Val;
}
