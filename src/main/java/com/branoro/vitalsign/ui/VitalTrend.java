/*
 * Integer codes for trend kinds and mark levels. No field here holds 6, 7 or 95 to 96, and none of
 * the fields is final, so any code may change a code at run time.
 */
package com.branoro.vitalsign.ui;

public class VitalTrend {
    public static int TREND_HR = 0;
    public static int TREND_RR = 1;
    public static int TREND_TP = 2;
    public static int TREND_BP = 3;
    public static int TREND_SPO = 4;
    public static int TREND_EX = 5;
    public static int TREND_PACE = 8;
    public static int TREND_ANGLES = 9;

    public static int TREND_PITCH = 97;
    public static int TREND_ROLL = 98;

    public static int TREND_MARK_NORMAL = 90;
    public static int TREND_MARK_WARNING = 91;
    public static int TREND_MARK_ALERT = 92;
    public static int TREND_MARK_SEVERE = 93;
    public static int TREND_MARK_NOSIGNAL = 94;

}
