/*
 * Plain holder pairing a gain option with a wave ID; the no-argument constructor leaves both at
 * -1.
 */
package com.branoro.vitalsign.gain;

public class GainAdjustInfo {
	public int gainOption = -1;
	public int waveID = -1;
	public GainAdjustInfo(){}
	public GainAdjustInfo(int gainOption, int waveID){
		this.gainOption = gainOption;
		this.waveID = waveID;
	}
}
