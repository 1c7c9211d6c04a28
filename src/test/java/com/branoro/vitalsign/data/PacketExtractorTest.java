/*
 * Builds 306-byte legacy VT frames and checks that PacketExtractor decodes the station, antenna
 * and slave IDs and the samples, drops a frame whose sum no longer matches, and reads PER
 * unsigned. legacyFrame is public and static so SerialMgrTest can feed the same frame through a
 * device.
 */
package com.branoro.vitalsign.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketExtractorTest {

    /** A 306-byte legacy VT frame: EB 90, checksum, NID, RID, BID, SFR, len, Info, RAW, PER, sum. */
    public static byte[] legacyFrame(int nid, int rid, int bid, int per) {
        byte[] f = new byte[306];
        f[0] = (byte) 0xEB; f[1] = (byte) 0x90;
        // The checksum field at offset 2 stays 0. The length byte is 54, so Info spans offsets
        // 8..61 and RAW starts at 62.
        f[3] = (byte) nid; f[4] = (byte) rid; f[5] = (byte) bid; f[7] = 54;
        for (int i = 0; i < 240; i++) f[62 + i] = (byte) (128 + 100 * Math.sin(i / 10.0));
        // PER is big-endian at offsets 302..303.
        f[302] = (byte) (per >> 8); f[303] = (byte) per;
        int sum = 0;
        // A two-byte sum over offsets 0..303, headers included, is stored big-endian at 304..305.
        for (int i = 0; i < 304; i++) sum += f[i] & 0xFF;
        f[304] = (byte) (sum >> 8); f[305] = (byte) sum;
        return f;
    }

    @Test
    public void legacyFrameBecomesPacketData() {
        List<int[]> got = new ArrayList<>();
        PacketExtractor ex = new PacketExtractor();
        ex.setPacketReceiver(new IPacketReceiver() {
            @Override public void onPacketReceived(PacketData p) {
                // Only these five values are kept; later assertions compare RAW[5] and RAW16[100]
                // to the unsigned sample bytes.
                got.add(new int[] {p.RawData.NStationID, p.RawData.RAntennaID, p.RawData.BSlaveID,
                        p.RawData.RAW[5], p.RAW16[100]});
            }
            @Override public void onPacketReceived(PacketCargo cargo) { }
        });
        byte[] f = legacyFrame(3, 1, 7, 0x0102);
        ex.addRawData(f, f.length);
        assertEquals(1, got.size());
        assertEquals(3, got.get(0)[0]);
        assertEquals(1, got.get(0)[1]);
        assertEquals(7, got.get(0)[2]);
        assertEquals(f[62 + 5] & 0xFF, got.get(0)[3]);
        assertEquals(f[62 + 100] & 0xFF, got.get(0)[4]);

        // A frame whose bytes changed on the way fails its sum and is dropped.
        f[62 + 100] ^= 1;
        // Flipping bit 0 of sample 100 changes the byte total by one, so the stored sum no longer
        // matches and no second packet is delivered.
        ex.addRawData(f, f.length);
        assertEquals(1, got.size());
    }

    @Test
    public void perIsReadUnsigned() {
        List<Integer> per = new ArrayList<>();
        PacketExtractor ex = new PacketExtractor();
        ex.setPacketReceiver(new IPacketReceiver() {
            @Override public void onPacketReceived(PacketData p) { per.add((int) p.RawData.Per); }
            @Override public void onPacketReceived(PacketCargo cargo) { }
        });
        // The low byte 0xF0 has bit 7 set; adding it as a signed byte would give 0x100 - 0x10 =
        // 0xF0 instead of 0x1F0 (496).
        byte[] f = legacyFrame(3, 1, 7, 0x01F0);
        ex.addRawData(f, f.length);
        assertEquals(0x01F0, (int) per.get(0));
    }
}
