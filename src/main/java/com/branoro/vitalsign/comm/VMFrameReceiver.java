package com.branoro.vitalsign.comm;

/**
 * The caller passes a packet of any kind as Object, with the id of the source it came from.
 */
public interface VMFrameReceiver {
    void receiveGenericPacket(Object p, int dataSourceId);
}
