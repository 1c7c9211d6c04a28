/*
 * Mutable roaming status with three location IDs and a location name.
 */
package com.branoro.vitalsign.data;

public class VTRoamData {
	/*0->disconnect,1->roaming*/
	public byte isRoam;
	/*NStationID*/
	public int  LocNID;
	/*RAntennaID*/
	public int  LocRID;
	/*BSlaveID*/
	public int  LocBID;
	public String LocName;
}
