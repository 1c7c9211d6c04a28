/*
 * Gain mode codes 0 to 4; DrawData resets gainMode to GAIN_NORMAL, 1.
 */
package com.branoro.vitalsign.data;

public class GainMode {
    public static final int GAIN_AUTO    = 0;
    public static final int GAIN_NORMAL  = 1;
    public static final int GAIN_DOUBLE  = 2;
    public static final int GAIN_HALF    = 3;
    public static final int GAIN_QUARTER = 4;
}
