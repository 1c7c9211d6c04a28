package com.branoro.vitalsign.comm;

/**
 * The caller passes a packet of any kind as Object; mPacketType tells the kinds apart.
 */
public interface VMFrameReceiver {
    void receiveGenericPacket(Object p, int mPacketType);
}
