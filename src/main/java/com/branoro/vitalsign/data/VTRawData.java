/*
 * Mutable buffer for one raw frame: header, info bytes, 240 samples, check values and link extras.
 */
package com.branoro.vitalsign.data;

import java.util.Arrays;

/**
 * 波資料
 */
public class VTRawData {
	public int 		pos;
	public int		sum;
	public byte		headA;
	public byte		headB;
	public byte[]	Info = new byte[54];
	public short[]	RAW = new short[240];
	public byte		length;
	public short	LongCks;
	public byte[]	ErrCk = new byte[4];
	public byte		ChkSum;

	//extra
	public byte		RAntennaID;
	public byte		SFR;
	public byte		BSlaveID;
	public short	Per; // for Calc Perfusion
	public byte		NStationID;

	/**
	 * Only classes in this package can construct one.
	 */
	VTRawData() {
		reset();
	}

	/**
	 * Clears the counters, headers, Info and ErrCk, and fills RAW with -1; the other fields keep
	 * their values.
	 */
	public void reset() {
		pos = 0;
		sum = 0;
		headA = 0;
		headB = 0;
		Arrays.fill(Info, (byte)0);
		Arrays.fill(RAW, (short)-1);
		Arrays.fill(ErrCk, (byte)0);
	}
}
