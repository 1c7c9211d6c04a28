/*
 * Fixed minimum and maximum bounds for each measurement kind as constant pairs; the temperature
 * and PI pairs are floats, the rest integers.
 */
package com.branoro.vitalsign.data;

public class DataRange {
    public static final int DATARANGE_HR_MIN = 0;
    public static final int DATARANGE_HR_MAX = 300;

    public static final int DATARANGE_RR_MIN = 0;
    public static final int DATARANGE_RR_MAX = 100;

    /**
     * Float bounds, so temperatures such as 36.5 fall inside 20.0 to 50.0.
     */
    public static final float DATARANGE_TP_MIN = 20.0f;
    public static final float DATARANGE_TP_MAX = 50.0f;

    public static final int DATARANGE_SPO2_MIN = 70;
    public static final int DATARANGE_SPO2_MAX = 100;

    /**
     * The systolic, diastolic and mean blood pressure pairs all share 10 to 500.
     */
    public static final int DATARANGE_BPS_MIN = 10;
    public static final int DATARANGE_BPS_MAX = 500;

    public static final int DATARANGE_BPD_MIN = 10;
    public static final int DATARANGE_BPD_MAX = 500;

    public static final int DATARANGE_BPM_MIN = 10;
    public static final int DATARANGE_BPM_MAX = 500;

    /**
     * Glucose allows up to 1000, twice the 500 maximum of the other pairs starting at 10.
     */
    public static final int DATARANGE_GLU_MIN = 10;
    public static final int DATARANGE_GLU_MAX = 1000;

    public static final float DATARANGE_PI_MIN = 0.0f;
    public static final float DATARANGE_PI_MAX = 20.0f;

    public static final int DATARANGE_BODYHT_MIN = 10;
    public static final int DATARANGE_BODYHT_MAX = 500;

    public static final int DATARANGE_BODYWT_MIN = 10;
    public static final int DATARANGE_BODYWT_MAX = 500;
}
