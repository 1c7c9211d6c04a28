/*
 * Final status codes for a waveform, grouped by hundreds: 0 for BLANK, the 200s from ASYSTOLE to
 * EXTREME_BRADYCARDIA, the 300s for LEAD_OFF and RF_BREAK, then 401 and 801.
 */
package com.branoro.vitalsign.ui;

public class WaveForeStatus {
    public static final int BLANK = 0;

    public static final int ASYSTOLE = 200;
    public static final int VT = 201;
    public static final int VF = 202;
    public static final int AF = 203;
    public static final int EXTREME_TACHYCARDIA = 204;
    public static final int EXTREME_BRADYCARDIA = 205;

    public static final int LEAD_OFF = 300;
    public static final int RF_BREAK = 301;

    public static final int LOW_BAT = 401;

    public static final int WAVE_UNAVAILABLE = 801;

}
