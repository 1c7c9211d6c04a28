/*
 * Byte offsets of fields in a periodic info block. They are not declared in ascending order:
 * CUR_AG0 at 8 falls between OPT_ADJ and SN0.
 */
package com.branoro.vitalsign.data;

public class NxtPeriodicInfoPos {
    public static final int NXT_TEMP = 0;
    public static final int NXT_BAT_LV = 1;
    public static final int NXT_HR_LMT = 2;
    public static final int NXT_OPT_ADJ = 4;
    //#4 optimize adjust
    public static final int NXT_SN0 = 13;

    public static final int NXT_MAX_AWS = 16;
    public static final int NXT_CUR_AG0 = 8;
    /**
     * Location ids take three consecutive bytes, 25 to 27, followed by the version at 28.
     */
    public static final int NXT_LOC_NID = 25;
    public static final int NXT_LOC_RID = 26;
    public static final int NXT_LOC_BID = 27;
    public static final int NXT_VER = 28;
}
