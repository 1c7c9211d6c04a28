package com.branoro.vitalsign.data;

public class VTSFRMask {
	/* SFR flag mapping */
	public static int BIT_BARCODE_WAIT			= 0x01;		// 0->1
	public static int BIT_NO_BATTERY			= 0x02;		// 0->1
	public static int BIT_SOS					= 0x04;		// 0->1
	public static int BIT_NFC_LOCATION			= 0x08;		// 1->0
	/**
	 * This is a two-bit field at bits 5 and 4. Read it as (SFR & 0x30) >> 4 instead of testing it
	 * as one flag.
	 */
	public static int BIT_WAVEFORM_TYPE			= 0x30;		// 1->0, [5:4] bit0 - 00 Sx2, 11 Sx4, 01 Sx1, bit1 - 00 mV, 11 mV, 01 mV
	public static int BIT_VT_VL_SELECT			= 0x40;		// 1->0, 0:VT, 1:VL
	/**
	 * Bit 7 still tests correctly on a signed byte, since & 0x80 keeps only that bit.
	 */
	public static int BIT_ROAMING				= 0x80;		// 1->0, 1:disconnect 立即上傳，回傳Roam signal
}
