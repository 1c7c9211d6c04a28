/*
 * Byte offsets of fields in a receiver request. AREA_CODE at 7 and FREQ_OFFSET at 21 match the
 * sensor registration layout.
 */
package com.branoro.vitalsign.data;

public class NxtReceiverReqContent {

    public static final int NXT_SECURITY = 0;                                 // #0

    public static final int NXT_RECEIVER_RSV0 = 10;

    public static final int NXT_RECEIVER_MT_LEAD_CNT = 11;                    // #11
    public static final int NXT_RECEIVER_LIC_CNT = 12;                        // #12
    public static final int NXT_RECEIVER_AREA_CODE = 7;
    public static final int NXT_RECEIVER_FREQ_OFFSET = 21;

    public static final int NXT_RECEIVER_RSV1 = 13;

    /**
     * FW_PROJ and SERIAL_NO both start at offset 14.
     */
    public static final int NXT_RECEIVER_FW_PROJ = 14;

    public static final int NXT_RECEIVER_SERIAL_NO = 14;
}
