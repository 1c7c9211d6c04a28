package com.branoro.vitalsign.data;

import java.util.ArrayList;
import java.util.List;

public class PacketCargo {
    public PacketData packetData = new PacketData();
    public List<short[]> vPayloads;

    public PacketCargo() {
        vPayloads = new ArrayList<short[]>();
    }

    /**
     * Constructor
     * @param capacity The number of slots for payload items.
     *                 If the user known the slot number, assign it to accelerate.
     */
    public PacketCargo(int capacity) {
        vPayloads = new ArrayList<short[]>(capacity);
    }

    /**
     * Add a new payload into the cargo.
     * This function DOES NOT check for duplication.
     * @param sBuf The real contend of the payload.
     */
    public void addPayload(short[] sBuf) {
        if (sBuf != null) {
            vPayloads.add(sBuf);
        }
    }

    /**
     * Get one payload by specifying the index of the slot.
     * @param index The index of payload's corresponding slot.
     * @return The real content of the payload.
     */
    public short[] getPayload(int index) {
        if (index >= 0 && index < vPayloads.size()) {
            return vPayloads.get(index);
        } else {
            return null;
        }
    }

    public int getPayloadCount() {
        return vPayloads.size();
    }

    public void clearPayloads() {
        vPayloads.clear();
    }

    public void reset() {
        if (packetData != null) {
            packetData.reset();
        }
        clearPayloads();
    }
}
