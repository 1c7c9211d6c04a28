/*
 * Builds NXT frames byte by byte, feeds them to NxtPacketExtractorRT, and checks both the parsed
 * objects and what LogicCore makes of them. frame wraps a payload in a header, a length byte, a
 * trailer and a one-byte sum. wave fills a 255-byte payload whose bytes 14..253 hold 240 samples.
 * parse collects, in arrival order, whatever the extractor hands its frame receiver. The first
 * test feeds the info frame before the wave frame, so LogicCore already holds the periodic info
 * when it is restored into the PacketData.
 */
package com.branoro.vitalsign.comm;

import static org.junit.Assert.assertEquals;

import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.VTInfoPos;
import com.branoro.vitalsign.logic.LogicCore;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NxtFrameTest {
    /**
     * Gain of 1000/133, about 7.519; each sample widened to 12 bits is multiplied by it and
     * truncated to a short.
     */
    static final float SW_GAIN = 1000f / 133f;

    /** EB 90 Len, payload, RSSI, PER(2), sum of payload..PER. */
    public static byte[] frame(byte[] payload, int rssi, int per0, int per1) {
        int len = payload.length;
        // The frame is the payload plus 7 bytes: two header bytes, a length, RSSI, two PER bytes
        // and the sum. The length is one byte, so a payload can be at most 255 bytes, which is
        // exactly wave's size.
        byte[] f = new byte[len + 7];
        f[0] = (byte) 0xEB; f[1] = (byte) 0x90; f[2] = (byte) len;
        System.arraycopy(payload, 0, f, 3, len);
        f[len + 3] = (byte) rssi; f[len + 4] = (byte) per0; f[len + 5] = (byte) per1;
        int sum = 0;
        // The sum runs over offsets 3..len+5 (payload through PER) and keeps only the low 8 bits;
        // a total of 0x1A3 is stored as 0xA3.
        for (int i = 3; i < len + 6; i++) sum += f[i] & 0xFF;
        f[len + 6] = (byte) sum;
        return f;
    }

    /** Wave payload: NID, RID, BID, SNL, SFR2, SFR, SSCnt(2), HR, G x/y/z, SigSat, Gain, 240 wave, spare. */
    public static byte[] wave(int nid, int rid, int bid, int hr) {
        byte[] p = new byte[255];
        // Byte 8 is the heart rate, and byte 13 is the Gain field, which the first test reads back
        // as Info[GAIN] == 5.
        p[0] = (byte) nid; p[1] = (byte) rid; p[2] = (byte) bid; p[8] = (byte) hr; p[13] = 0x05;
        // A sine around 128 with amplitude 100 stays within 28..228, so every sample fits an
        // unsigned byte.
        for (int i = 0; i < 240; i++) p[14 + i] = (byte) (128 + 100 * Math.sin(i / 10.0));
        p[254] = 0x11;
        return p;
    }

    static List<Object> parse(byte[]... frames) {
        List<Object> got = new ArrayList<>();
        NxtPacketExtractorRT ex = new NxtPacketExtractorRT();
        // The type argument is ignored, and got keeps packets in the order the extractor emits
        // them.
        ex.setVMFrameReceiver((p, type) -> got.add(p));
        for (byte[] f : frames) ex.addRawData(f, f.length);
        return got;
    }

    @Test
    public void waveAndInfoFramesBecomePacketData() {
        byte[] info = new byte[20];
        info[0] = 5; info[2] = 3; info[8] = 1; info[9] = 0x25; info[10] = (byte) 0xB4; // Cmd 1: temp, battery
        List<Object> got = parse(frame(info, 0, 0, 0), frame(wave(5, 2, 3, 72), 0x40, 0, 1));
        assertEquals(2, got.size());

        // The station, antenna and slave IDs 5, 2, 3 match both frames, and the info frame is
        // converted before the wave packet is built and restored, which is the order the Info
        // assertions depend on.
        LogicCore lc = new LogicCore(1, 5, 2, 3, 0);
        lc.convertRawInfos((NxtStruct.NxtInfo) got.get(0));
        PacketData pk = new PacketData();
        NxtStruct.NxtPacket nxt = (NxtStruct.NxtPacket) got.get(1);
        lc.fromNxtPacket(pk, nxt, SW_GAIN);
        lc.NxtReqKeeper().restorePeriodicInfo(pk);

        assertEquals(5, pk.RawData.NStationID);
        assertEquals(2, pk.RawData.RAntennaID);
        assertEquals(3, pk.RawData.BSlaveID);
        assertEquals(72, pk.ExtData.HR);
        assertEquals(5, pk.RawData.Info[VTInfoPos.GAIN]);
        assertEquals(0x25, pk.RawData.Info[VTInfoPos.INFO_TP]);
        assertEquals((byte) 0xB4, pk.RawData.Info[VTInfoPos.BAT_ADC]);
        byte[] w = wave(5, 2, 3, 72);
        for (int i = 0; i < 240; i++) {
            // 8-bit sample widened to 12 bits, then the software gain.
            assertEquals((short) (int) (((w[14 + i] & 0xFF) << 4) * SW_GAIN), pk.RawData.RAW[i]);
        }
    }

    @Test
    public void waveFrameTrailerIsReadAfterTheSpareByte() {
        // With a 255-byte payload, RSSI and PER sit at frame offsets 258..260, after the spare
        // byte at payload offset 254.
        NxtStruct.NxtPacket pk = (NxtStruct.NxtPacket) parse(frame(wave(1, 0, 1, 60), 0x55, 0x01, 0x02)).get(0);
        assertEquals(0x55, pk.RSSI);
        assertEquals(0x01, pk.Per[0]);
        assertEquals(0x02, pk.Per[1]);
    }

    @Test
    public void heartRateAbove127StaysPositive() {
        // 150 as a signed byte is -106, so getting 150 back shows the heart rate is read unsigned.
        NxtStruct.NxtPacket nxt = (NxtStruct.NxtPacket) parse(frame(wave(1, 0, 1, 150), 0, 0, 0)).get(0);
        PacketData pk = new PacketData();
        new LogicCore(1, 1, 0, 1, 0).fromNxtPacket(pk, nxt, SW_GAIN);
        assertEquals(150, pk.ExtData.HR);
    }
}
