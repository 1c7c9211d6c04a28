/*
 * Holds one decoded frame: fixed-size header and raw sample arrays, plus sub-objects for extended,
 * roaming and limit data. The constructor allocates everything before calling reset(), which
 * clears only RawData and RAW16. The SN, event, spike and date arrays and the other sub-objects
 * keep their contents across resets.
 */
package com.branoro.vitalsign.data;

import java.util.Arrays;

public class PacketData {
    public VTRawData RawData;

    public VTExtData ExtData;

    public VTRoamData RoamData;
    public VTLimitData LimitData;

    public int Src;
    public int SensorCount;
    public long PacketTS;
    public int PacketCount;

    public byte[] Spike;
    public byte[] Annotate;
    public byte[] Peak;

    public char[] BstSN;                 // received from sensor side
    public char[] RegSN;                 // registered SN
    public char[] GhostSN;               // fictional SN for test
    public char[] LaunchTk;              // for register
    public byte[] EventCount;            // for receiver
    public char[] DateTime;
    /**
     * Holds 240 entries, one per raw byte of a long frame, each stored as an unsigned value from 0
     * to 255.
     */
    public int[] RAW16;

    public PacketData(){
        RawData = new VTRawData();

        ExtData = new VTExtData();

        RoamData = new VTRoamData();
        LimitData = new VTLimitData();

        BstSN = new char[20];
        RegSN = new char[20];
        GhostSN = new char[20];
        LaunchTk = new char[20];
        EventCount = new byte[20];
        Spike = new byte[30];
        Annotate = new byte[30];
        Peak = new byte[30];
        DateTime = new char[14];
        RAW16 = new int[240];

        reset();
    }

    /**
     * Only RawData and RAW16 are cleared; the other arrays keep their earlier contents.
     */
    public void reset() {
        RawData.reset();

        Arrays.fill(RAW16, 0);

    }
}
