/*
 * Parses a packet made of a 4-byte header, fixed-size body sections, and a one-byte checksum, then
 * sets isValid by checking that checksum. AddData rejects null or short input first. It then walks
 * one cursor through the sections in wire order. Each body byte is added to vCks1 as it is read.
 * The header bytes are not included in that sum. Arrhythmia entries are decoded as big-endian
 * pairs and WaveMeta entries as little-endian pairs. Payload is allocated but AddData does not
 * fill it.
 */
package com.branoro.vitalsign.data;

public class PacketRemote2 {
    private static int SIZE_PK_H = 4;
    private static int SIZE_SENSOR = 10;
    private static int SIZE_INFO = 54;
    private static int SIZE_EXTDATA = 20;
    private static int SIZE_LIMIT = 20;
    private static int SIZE_STATUS = 4;
    private static int SIZE_ARRHYTHMIA = 10;
    private static int SIZE_COMPARE = 4;
    private static int SIZE_EVENTCOUNT = 20;
    private static int SIZE_SPIKE = 30;
    private static int SIZE_RAW = 240;
    private static int SIZE_WAVE_META = 10;
    public byte HeadA, HeadB, HeadC, LenA, LenB;
    public byte[] Sensor=new byte[SIZE_SENSOR];
    public byte[] Info=new byte[SIZE_INFO];
    public byte[] ExtData=new byte[SIZE_EXTDATA];
    public byte[] Limit=new byte[SIZE_LIMIT];
    public byte[] Status=new byte[SIZE_STATUS];
    public short[] Arrhythmia=new short[SIZE_ARRHYTHMIA];
    public byte[] Compare=new byte[SIZE_COMPARE];
    public byte[] EventCount=new byte[SIZE_EVENTCOUNT];
    public byte[] Spike=new byte[SIZE_SPIKE];
    public short []Raw= new short[SIZE_RAW];
    public short []WaveMeta= new short[SIZE_WAVE_META];
    public byte CKS1, SSCountA, SSCountB, CKS2;

    /**
     * Running checksum held in a byte, so the sum wraps modulo 256. It is kept public after
     * AddData so callers can inspect it next to CKS1.
     */
    public byte vCks1 = 0;
    public boolean isValid = false;

    public PacketRemote2(byte[] data) {
        AddData(data);
    }

    public short[][] Payload = new short[2][SIZE_RAW];

    public void AddData(byte []data) {
        // Minimum length: 4 header + 10+54+20+20+4 + 20 arrhythmia + 4+20+30 + 240 raw + 20 wave
        // meta + 1 checksum = 447 bytes.
        int required = SIZE_PK_H + Sensor.length + Info.length + ExtData.length + Limit.length
                + Status.length + Arrhythmia.length * 2 + Compare.length + EventCount.length
                + Spike.length + Raw.length + WaveMeta.length * 2 + 1;
        if (data == null || data.length < required) {
            // isValid is cleared on short input, but the other fields keep whatever an earlier
            // AddData call stored.
            isValid = false;
            return;
        }

        int pos = 0;

        // The fourth header byte is read into LenB. HeadC is not set by this method.
        HeadA = data[pos++];
        HeadB = data[pos++];
        LenA = data[pos++];
        LenB = data[pos++];

        // byte-wise sum of the body, compared against CKS1
        vCks1 = 0;
        for (int idx = 0; idx < Sensor.length; idx++) {
            Sensor[idx] = data[pos++];
            vCks1 += Sensor[idx]&0xFF;
        }

        for (int idx = 0; idx < Info.length; idx++) {
            Info[idx] = data[pos++];
            vCks1 += Info[idx]&0xFF;
        }

        for (int idx = 0; idx < ExtData.length; idx++) {
            ExtData[idx] = data[pos++];
            vCks1 += ExtData[idx]&0xFF;
        }

        for (int idx = 0; idx < Limit.length; idx++) {
            Limit[idx] = data[pos++];
            vCks1 += Limit[idx]&0xFF;
        }

        for (int idx = 0; idx < Status.length; idx++) {
            Status[idx] = data[pos++];
            vCks1 += Status[idx]&0xFF;
        }

        // Each entry takes two bytes, high byte first. The high byte is sign-extended, so
        // 0xFF,0x10 decodes to 0xFF10, which is -240.
        for(int i =0; i<Arrhythmia.length; i++)
        {
            Arrhythmia[i] = (short)(((short)data[pos])<<8 | (data[pos+1] & 0xFF)); // the low byte is not sign-extended
            // Adding the signed bytes gives the same low 8 bits as adding masked bytes, so the
            // wrapped byte sum matches the other sections.
            vCks1 += data[pos];
            vCks1 += data[pos+1];
            pos+=2;
        }

        for (int idx = 0; idx < Compare.length; idx++) {
            Compare[idx]=data[pos++];
            vCks1 += Compare[idx]&0xFF;
        }

        for (int idx = 0; idx < EventCount.length; idx++) {
            EventCount[idx]=data[pos++];
            vCks1 += EventCount[idx]&0xFF;
        }

        for (int idx = 0; idx < Spike.length; idx++) {
            Spike[idx]=data[pos++];
            vCks1 += Spike[idx]&0xFF;
        }

        for (int idx = 0; idx < Raw.length; idx++) {
            Raw[idx]=(short) (data[pos++] & 0xFF);
            vCks1 += Raw[idx]&0xFF;
        }

        // Each entry takes two bytes, low byte first. For example, 0x34,0x12 decodes to 0x1234.
        for(int i =0; i<WaveMeta.length; i++)
        {
            WaveMeta[i] = (short)(((short)(data[pos+1]&0xFF))<<8 | (data[pos]&0xFF));
            vCks1 += data[pos];
            vCks1 += data[pos+1];
            pos+=2;
        }
        // The checksum byte sits right after the last WaveMeta pair, at offset 446.
        CKS1 = data[pos++];

        // Compares the low 8 bits only. For example, body bytes summing to 0x105 give vCks1 0x05,
        // which must equal CKS1.
        isValid = (vCks1 == CKS1)?true:false;
    }
}
