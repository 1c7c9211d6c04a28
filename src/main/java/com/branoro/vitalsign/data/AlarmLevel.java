/*
 * Alarm level codes rising from NORMAL 0 through SEVERE 3, with NOSIGNAL and OPERATIONAL both
 * given 4.
 */
package com.branoro.vitalsign.data;

public class AlarmLevel {
    public static final int NORMAL = 0;
    public static final int WARNING = 1;
    public static final int ALERT = 2;
    public static final int SEVERE = 3;
    public static final int NOSIGNAL = 4;
    public static final int OPERATIONAL = 4;
}
