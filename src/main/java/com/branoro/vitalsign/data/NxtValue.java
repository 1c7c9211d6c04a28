/*
 * Field values to compare against after masking, without shifting.
 */
package com.branoro.vitalsign.data;

public class NxtValue {
    /**
     * These wave-type codes occupy bits 4 and 5, with values 0, 16, 32 and 48.
     */
    public static final int WAVE_1ECG = 0;
    public static final int WAVE_3ECG = 32;
    public static final int WAVE_SPO2 = 48;
    public static final int WAVE_GSENSOR = 16;

    /**
     * Lead-off and signal-saturation bits interleave without overlap (1, 2, 4, 8, 16, 32), so all
     * six can be tested in one byte.
     */
    public static final int LEAD_OFF_CH0 = 1;
    public static final int LEAD_OFF_CH1 = 4;
    public static final int LEAD_OFF_CH2 = 32;

    /**
     * The unshifted values of the 192 segment mask, so (b & 192) == SEGMENT2 tests for segment 2.
     */
    public static final int SEGMENT1 = 64;
    public static final int SEGMENT2 = 128;
    public static final int SEGMENT3 = 192;

    //PAIRED_DEV_INFO
    public static final int EXT_DEV = 2;

    //Connection Status
    public static final int SIG_SAT_CH0 = 2;
    public static final int SIG_SAT_CH1 = 8;
    public static final int SIG_SAT_CH2 = 16;

    //Registration
    public static final int REG_ADMIT = 35;
    public static final int REG_DISCHARGE = 36;
    public static final int REG_SOS = 37;
    public static final int REG_TRANSFER = 38;
}
