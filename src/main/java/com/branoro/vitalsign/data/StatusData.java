/*
 * Mutable record of operation, warning and severe bytes, a limit, and arrhythmia codes.
 */
package com.branoro.vitalsign.data;

public class StatusData {
	public byte Operation;
	public byte Warning;
	public byte Severe;
	public int Limit;
	public short ArrhythmiaType;
	public short ArrhythmiaCategory;
}
