package com.branoro.vitalsign.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketRemote7Test {

    /** A big-endian arrhythmia word whose low byte has bit 7 set keeps its high byte. */
    @Test
    public void arrhythmiaLowByteIsUnsigned() {
        byte[] f = new byte[467];
        f[112] = 0x01; f[113] = (byte) 0x80;      // Arrhythmia[0] = 0x0180
        f[466] = (byte) (0x01 + 0x80);
        PacketRemote7 p = new PacketRemote7(f);
        assertEquals(true, p.isValid);
        assertEquals(0x0180, p.Arrhythmia[0]);
    }
}
