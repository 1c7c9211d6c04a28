/*
 * Parses the same checksummed first section as the single-payload packet, but with 20 two-byte
 * WaveMeta entries. It then reads an optional second section. That section holds HeadC, six
 * 240-byte unsigned payload channels, two count bytes and CKS2. AddData first validates length and
 * fills the first section while summing its body into vCks1. It sets isValid from CKS1 before
 * touching the second section. The second section is read only if enough bytes remain.
 */
package com.branoro.vitalsign.data;

public class PacketRemote7 {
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
    private static int SIZE_WAVE_META_EX = 20;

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
    public short []WaveMeta= new short[SIZE_WAVE_META_EX];
    public byte CKS1, SSCountA, SSCountB, CKS2;

    public byte vCks1 = 0;
    public boolean isValid = false;

    public PacketRemote7(byte[] data) {
        AddData(data);
    }

    public short[][] Payload = new short[6][SIZE_RAW];

    public void AddData(byte []data) {
        // Minimum length is 467 bytes: the 447-byte layout of the single-payload packet plus 20
        // extra bytes for the 10 additional WaveMeta pairs.
        int required = SIZE_PK_H + Sensor.length + Info.length + ExtData.length + Limit.length
                + Status.length + Arrhythmia.length * 2 + Compare.length + EventCount.length
                + Spike.length + Raw.length + WaveMeta.length * 2 + 1;
        if (data == null || data.length < required) {
            // Returning here leaves Payload and every other field holding values from any previous
            // call.
            isValid = false;
            return;
        }

        int pos = 0;

        HeadA = data[pos++];
        HeadB = data[pos++];
        LenA = data[pos++];
        LenB = data[pos++];

        // byte-wise sum of the body, compared against CKS1
        vCks1 = 0;
        android.util.Log.v("JNI@PacketRemote7", String.format("raw.length=%d,data.length=%d,pos=%d,headA=%02X_%02X",Raw.length,data.length,pos,HeadA,HeadB));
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

        for(int i =0; i<Arrhythmia.length; i++)
        {
            // Big-endian pair with a sign-extended high byte, so 0x80,0x00 decodes to -32768.
            Arrhythmia[i] = (short)(((short)data[pos])<<8 | (data[pos+1] & 0xFF)); // the low byte is not sign-extended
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

        for(int i =0; i<WaveMeta.length; i++)
        {
            // Little-endian pair. For example, 0x10,0x27 decodes to 0x2710, which is 10000.
            WaveMeta[i] = (short)(((short)(data[pos+1]&0xFF))<<8 | (data[pos]&0xFF));
            vCks1 += data[pos];
            vCks1 += data[pos+1];
            pos+=2;
        }
        // Reading CKS1 leaves pos at 467, where the optional second section begins.
        CKS1 = data[pos++];
        android.util.Log.v("CMultiPayloadMgr", String.format("raw.length=%d,data.length=%d,pos=%d,headA=%02X_%02X,CKS1=%02X_vCks1=%02X,waveMeta0(factor)=%04X,waveMeta1(minVal)=%04X",Raw.length,data.length,pos,HeadA,HeadB,CKS1,vCks1,WaveMeta[0],WaveMeta[1]));

        // isValid covers only the first section, because it is set before the payload bytes are
        // read.
        isValid = (vCks1 == CKS1)?true:false;

        // Bytes needed after pos: 1 for HeadC, 3 for SSCountA, SSCountB and CKS2, plus 6×240
        // payload bytes, for 1444 in total. A full packet is therefore 467+1444 = 1911 bytes.
        int payloadBytes = 1 + 3;
        for (int n = 0; n < 6; n++) {
            payloadBytes += Payload[n].length;
        }
        // A buffer with a valid first section but too few trailing bytes stops here. isValid then
        // still reflects CKS1, while HeadC, Payload and the count bytes keep their old values.
        if (data.length - pos < payloadBytes) {
            return;
        }

        HeadC = data[pos++];
        for(int n =0; n<6; n++)
        {
            for (int idx = 0; idx < Payload[n].length; idx++) {
                // Channels are stored back to back, channel 0 first. Each byte is widened to
                // 0..255 the same way as Raw.
                Payload[n][idx] = (short) (data[pos++] & 0xFF);
            }
        }
        SSCountA = data[pos++];
        SSCountB = data[pos++];
        // CKS2 is stored as read. This method does not compare it against anything.
        CKS2 = data[pos++];
        android.util.Log.v("CMultiPayloadMgr", String.format("raw.length=%d,data.length=%d,pos=%d,SSCntA/B:%02X_%02X",Raw.length,data.length,pos,SSCountA,SSCountB));
    }
}
