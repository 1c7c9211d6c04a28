/*
 * Integer status codes from 0 to 5. NOSIGNAL and LOWBAT both use the value 4.
 */
package com.branoro.vitalsign.data;

public class PanelStatus {
    public static final int NORMAL = 0;
    public static final int WARNING = 1;
    public static final int ALERT = 2;
    public static final int SEVERE = 3;
    public static final int NOSIGNAL = 4;
    public static final int LOWBAT = 4;
    public static final int FLASH = 5;
}
