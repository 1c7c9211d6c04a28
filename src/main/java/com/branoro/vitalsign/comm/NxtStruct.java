package com.branoro.vitalsign.comm;

/**
 * NXT frames: [0] head A (EB|FB), [1] head B (90), [2] Len, [3..Len+2] payload, then RSSI, PER(2)
 * and the checksum. A wave frame (Len 255) becomes an NxtPacket, an info frame (10 <= Len < 255)
 * an NxtInfo; receivers tell them apart with instanceof.
 */
public class NxtStruct {

    /**
     * Wave frame: payload 0-13 are fixed fields, 14-253 the 240 wave samples, 254 is spare.
     */
    public static class NxtPacket {
        public byte headA;
        public byte headB;
        public byte Len;
        public PacketPayload Payload = new PacketPayload();
        public byte RSSI;
        public byte[] Per = new byte[2];
        public byte Cks;
    }

    public static class PacketPayload {
        public byte NID;
        public byte RID;
        public byte BID;            // bit 7: new card, low nibble: bed
        public byte SNL;
        public byte SFR2;
        public byte SFR;
        public byte[] SSCnt = new byte[2];
        public byte HR;
        public byte Gsensor_X;
        public byte Gsensor_Y;
        public byte Gsensor_Z;
        public byte SigSat;         // lead-off bits
        public byte Gain;           // bits 7-6 wave type, bits 5-0 gain
        public byte[] Wave = new byte[240];
    }

    /**
     * Info frame: payload 0-7 as in the wave frame, 8 Cmd (1 periodic, 2 ext device,
     * 3 registration), 9..Len-2 Content, Len-1 AesCks.
     */
    public static class NxtInfo {
        public byte headA;
        public byte headB;
        public byte Len;
        public InfoPayload Payload = new InfoPayload();
        public byte RSSI;
        public byte[] Per = new byte[2];
        public byte Cks;

        /**
         * Deep copy: the arrays are copied, not shared.
         */
        public void copyFrom(NxtInfo src) {
            headA = src.headA;
            headB = src.headB;
            Len = src.Len;
            RSSI = src.RSSI;
            System.arraycopy(src.Per, 0, Per, 0, Per.length);
            Cks = src.Cks;

            Payload.NID = src.Payload.NID;
            Payload.RID = src.Payload.RID;
            Payload.BID = src.Payload.BID;
            Payload.SNL = src.Payload.SNL;
            Payload.SFR2 = src.Payload.SFR2;
            Payload.SFR = src.Payload.SFR;
            System.arraycopy(src.Payload.SSCnt, 0, Payload.SSCnt, 0, Payload.SSCnt.length);
            Payload.Cmd = src.Payload.Cmd;
            System.arraycopy(src.Payload.Content, 0, Payload.Content, 0, Payload.Content.length);
            Payload.AesCks = src.Payload.AesCks;
        }
    }

    public static class InfoPayload {
        public byte NID;
        public byte RID;
        public byte BID;
        public byte SNL;
        public byte SFR2;
        public byte SFR;
        public byte[] SSCnt = new byte[2];
        public byte Cmd;
        // NxtPeriodicInfoPos reaches #28; longer content is not kept.
        public byte[] Content = new byte[29];
        public byte AesCks;
    }
}
