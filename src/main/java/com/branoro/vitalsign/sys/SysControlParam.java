/*
 * Holds system switches and modes, with every boolean false by default, Paper at 1, and the two
 * modes at 0.
 */
package com.branoro.vitalsign.sys;

public class SysControlParam {
	public boolean UseNurseCall=false;
	public boolean DischargeExitCheck=false;
	public int Paper=1;
	public int ConnectMode=0;
	public int PacketMode = 0;
	public int AutoSignOut;
	public boolean PatientIdAutofill=false;
	public boolean PatientIdMask=false;
	public boolean UseLeadSelector=false;
}
