/*
 * Holds database connection fields and an in-use flag, with Port defaulting to 0.
 */
package com.branoro.vitalsign.sys;

public class DatabaseSetting {
	public boolean inUse;

	public String Type;
	public String IP;
	public String User;
	public String PW; 
	public String Schema ;
	
	public String Version;

	public int Port;
}
