/*
 * Parses one fixed-layout packet into public fields: a one-byte header, then seven fixed-size byte
 * sections, then 240 raw samples. The constructor passes the buffer to AddData. AddData reads
 * every section in order from offset 0 and advances a single cursor. It widens each raw byte to an
 * unsigned short. A buffer that is null or too short leaves every field as it was.
 */
package com.branoro.vitalsign.data;

public class PacketRemote {

    private static int SIZE_PK_H = 1;
    private static int SIZE_SENSOR = 10;
    private static int SIZE_INFO = 54;
    private static int SIZE_EXTDATA = 20;
    private static int SIZE_LIMIT = 20;
    private static int SIZE_STATUS = 4;
    private static int SIZE_COMPARE = 4;
    private static int SIZE_SPIKE = 30;
    private static int SIZE_RAW = 240;

    /**
     * Offset of the first raw sample: 1+10+54+20+20+4+4+30 = 143. A full packet therefore needs
     * 143+240 = 383 bytes.
     */
    private static int POS_RAW = SIZE_PK_H + SIZE_SENSOR + SIZE_INFO +
            SIZE_EXTDATA + SIZE_LIMIT + SIZE_STATUS + SIZE_COMPARE + SIZE_SPIKE;


    public byte Per;
    public byte[] Sensor=new byte[SIZE_SENSOR];
    public byte[] Info=new byte[SIZE_INFO];
    public byte[] ExtData=new byte[SIZE_EXTDATA];
    public byte[] Limit=new byte[SIZE_LIMIT];
    public byte[] Status=new byte[SIZE_STATUS];
    public byte[] Compare=new byte[SIZE_COMPARE];
    public byte[] Spike=new byte[SIZE_SPIKE];
    public short []Raw= new short[SIZE_RAW];


    public PacketRemote(byte[] data) {
        AddData(data);
    }

    public short[][] Payload = new short[2][SIZE_RAW];

    public void AddData(byte []data) {

        // One length check up front lets the loops below index without bounds checks. A 382-byte
        // buffer returns here, and all arrays keep their previous contents (zeros on first
        // construction).
        if (data == null || data.length < POS_RAW + Raw.length) {
            return;
        }

        // pos is shared by all loops, so the loop order must match the wire order of the sections
        // exactly.
        int pos = 0;
        Per = data[pos++];
        for (int idx = 0; idx < Sensor.length; idx++) {
            Sensor[idx] = data[pos++];
        }

        for (int idx = 0; idx < Info.length; idx++) {
            Info[idx] = data[pos++];
        }

        for (int idx = 0; idx < ExtData.length; idx++) {
            ExtData[idx] = data[pos++];
        }

        for (int idx = 0; idx < Limit.length; idx++) {
            Limit[idx] = data[pos++];
        }

        for (int idx = 0; idx < Status.length; idx++) {
            Status[idx] = data[pos++];
        }

        for (int idx = 0; idx < Compare.length; idx++) {
            Compare[idx]=data[pos++];
        }

        for (int idx = 0; idx < Spike.length; idx++) {
            Spike[idx]=data[pos++];
        }

        android.util.Log.v("WebSocket", String.format("raw.length=%d,data.length=%d,pos=%d",Raw.length,data.length,pos));
        // raw samples are stored as unsigned bytes
        for (int idx = 0; idx < Raw.length; idx++) {
            // Masking keeps samples in 0..255. For example, byte 0xFF becomes 255 instead of -1.
            Raw[idx]=(short) (data[pos++] & 0xFF);
        }
    }
}
