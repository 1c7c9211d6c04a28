/*
 * Frame marker byte values. HeadA lists first-byte values, and PacketExtractor accepts only
 * NORMAL.
 */
package com.branoro.vitalsign.data;

public class PacketHeaders {
    public static class HeadA{
        public static final int NORMAL = 0xEB;
        public static final int CHANNEL_CACHE = 0xEC;
    }
    /**
     * Second-byte codes: uplink codes run 0x80 to 0x8A, downlink codes are 0x8C and 0x8D, and two
     * more sit below at 0x77 and 0x79. PacketExtractor takes second bytes only from 0x90 to 0x9F,
     * outside every code listed here.
     */
    public static class HeadB{
        public static final int WAVE_WAIT_TIMEOUT = 0x80;
        public static final int WAVE_FINISH_UPLINK = 0x81;
        public static final int WAVE_INIT_UPLINK = 0x82;
        public static final int WAVE_CTN = 0x83;
        public static final int WAVE_PROMPT_A = 0x84;
        public static final int WAVE_PROMPT_B = 0x85;
        public static final int WAVE_PERIODIC = 0x86;
        public static final int TPR_PROMPT = 0x87;
        public static final int TPR_PERIODIC = 0x88;
        public static final int UNREG = 0x89;
        public static final int TPR_DISCONN = 0x8A;

        // downlink
        public static final int DL_MEASURE = 0x8C;
        public static final int DL_REGISTER = 0x8D;

        public static final int WAVE_DISCONN = 0x77;
        public static final int WAVE_NON_REALTIME = 0x79;
    }
}
