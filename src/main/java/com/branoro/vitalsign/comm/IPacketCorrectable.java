/*
 * Declares two hooks for adjusting packet data before and during correction.
 */
package com.branoro.vitalsign.comm;

import com.branoro.vitalsign.data.PacketData;

public interface IPacketCorrectable {
	public void preCorrectPacket(Object obDataCube);
	public void correctPacket(PacketData pkData);
};
