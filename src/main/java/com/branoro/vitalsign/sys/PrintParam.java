/*
 * Creates its three nested nodes on construction, sets DefaultType to "Waveform" and leaves Root
 * null.
 */
package com.branoro.vitalsign.sys;

public class PrintParam {
	public WaveNode Waveform = new WaveNode();
	public TrendNode Trend = new TrendNode();
	public VitalTableNode VitalTable = new VitalTableNode();
	
	public String DefaultType="Waveform";
	public String Root;
	
}
