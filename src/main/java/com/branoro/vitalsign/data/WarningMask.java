/*
 * Single-bit warning masks. Bit 0x10 is unassigned, and BIT_GESTURE shares 0x20 with SevereMask.
 */
package com.branoro.vitalsign.data;

public class WarningMask {
	/* warning flag bit masks */
	public final static byte BIT_DATALIMIT 		= 0x01;
	public final static byte BIT_EKG_WARNING	= 0x02;
	public final static byte BIT_POSTURE_HOLD	= 0x04;
	public final static byte BIT_DIAPER_WET		= 0x08;
	public final static byte BIT_GESTURE		= 0x20;
}
