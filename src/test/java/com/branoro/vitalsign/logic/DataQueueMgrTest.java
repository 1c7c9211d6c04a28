/*
 * Checks how DataQueueMgr turns a packet's Spike bitmask into per-sample attribute values. Byte k
 * covers samples 8k..8k+7, with bit j marking sample 8k+j. A lone set bit gives 1, and adjacent
 * set bits give 2 each, so 0x80 marks sample 7 and 0xC0 marks samples 14 and 15.
 */
package com.branoro.vitalsign.logic;

import static org.junit.Assert.assertEquals;

import com.branoro.vitalsign.data.PacketData;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataQueueMgrTest {

    @Test
    public void spikeBit7MarksTheEighthSample() {
        PacketData pk = new PacketData();
        pk.Spike[0] = (byte) 0x80;
        pk.Spike[1] = (byte) 0xC0;
        DataQueueMgr q = new DataQueueMgr();
        q.addPacket(pk);
        // Asks for 240 attribute values, one for each sample of the packet.
        List<Byte> attr = q.getAttrData(240);
        for (int i = 0; i < 7; i++) assertEquals(0, (int) attr.get(i));
        assertEquals(1, (int) attr.get(7));   // lone bit: single pace mark
        assertEquals(2, (int) attr.get(14));  // adjacent bits 6 and 7
        assertEquals(2, (int) attr.get(15));
    }
}
