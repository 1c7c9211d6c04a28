/*
 * Single-bit byte masks, 0x01 through 0x20, that can be OR-ed together and tested with (flags &
 * BIT) != 0.
 */
package com.branoro.vitalsign.data;

public class SevereMask {
	/* severe flag bit masks for bVTSeverity_SingleLead, bVTSeverity_All */
	public final static byte BIT_NO_BAT			= 0x01;
	public final static byte BIT_EKG_SEVERE		= 0x02;
	public final static byte BIT_APNEA			= 0x04;
	public final static byte BIT_NSCALL			= 0x08;
	public final static byte BIT_BP				= 0x10;
	public final static byte BIT_GESTURE		= 0x20;
}
