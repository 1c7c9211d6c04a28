/*
 * Holds five boolean save switches and two root path strings.
 */
package com.branoro.vitalsign.sys;

public class DataFileParam {
	public boolean SaveXYZ;
	public boolean SaveAngles;
	public boolean SaveRRI;
	public boolean SaveState;
	public boolean SaveAnnotate;
	public String RootON;
	public String RootOFF;
}
