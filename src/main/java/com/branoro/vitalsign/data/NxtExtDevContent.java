/*
 * Byte offsets into an external-device content block.
 */
package com.branoro.vitalsign.data;

public class NxtExtDevContent {

    public static final int NXT_NEAR_NURSE_ID = 0;             // #0
    public static final int NXT_NEAR_ASSET_ID = 3;             // #3
    public static final int NXT_EXT_DEV = 6;                   // #6
    public static final int NXT_TOGGLE = 7;                    // #7
    /**
     * Offsets 8 to 15 form four high/low byte pairs, each high byte followed by its low byte.
     */
    public static final int NXT_DATA1_HIGH = 8;                //#8
    public static final int NXT_DATA1_LOW = 9;
    public static final int NXT_DATA2_HIGH = 10;
    public static final int NXT_DATA2_LOW = 11;
    public static final int NXT_DATA3_HIGH = 12;
    public static final int NXT_DATA3_LOW = 13;
    public static final int NXT_DATA4_HIGH = 14;
    public static final int NXT_DATA4_LOW = 15;

    // paired dev infomation contents
    public static final int NXT_PAIRED_DEV = 6;                // #6
    public static final int NXT_COMPANY_SERIAL = 6;            // #6
    public static final int NXT_DEV_TYPE = 7;                  // #7
}
