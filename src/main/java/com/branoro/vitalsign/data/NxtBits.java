/*
 * Bit masks for fields inside single protocol bytes, tagged with the byte index they apply to.
 */
package com.branoro.vitalsign.data;

public class NxtBits {
    public static final int BAT_LOW = 1;              // #0

    public static final int WAVE_TYPE = 192;          // #6 wave type

    public static final int SEGMENT = 192;

    /**
     * Masks bits 0 to 3, so a bed id runs from 0 to 15.
     */
    public static final int BID_MASK = 15;            // #7 bed id mask

    public static final int NSCALL = 16;              // #0 nurse station call

    public static final int GAIN1 = 3;                //#1
    /**
     * Covers bits 2 and 3, so (b & GAIN2) >> 2 gives 0 to 3; for example 0x08 gives 2.
     */
    public static final int GAIN2 = 12;
    public static final int GAIN3 = 48;

    /**
     * The union of the three two-bit lead-off fields: 3 | 12 | 48 = 63.
     */
    public static final int LEAD_OFF = 63;            // #2
    public static final int LEAD_OFF0 = 3;
    public static final int LEAD_OFF1 = 12;
    public static final int LEAD_OFF2 = 48;

    public static final int RSEND_LV2 = 64;          // #3
    public static final int RSEND_LV3 = 128;
}
