/*
 * Byte offsets of fields in a sensor registration block.
 */
package com.branoro.vitalsign.data;

public class NxtSensorRegContent {

    public static final int NXT_PRESET = 0;                                     // #0

    public static final int NXT_SENSOR_RSV = 14;

    public static final int NXT_SENSOR_SN0 = 15;

    /**
     * Area code at 7 and frequency offset at 21 sit at the same offsets as in the receiver
     * request.
     */
    public static final int NXT_SENSOR_AREA_CODE = 7;
    public static final int NXT_SENSOR_FREQ_OFFSET = 21;
    public static final int NXT_SENSOR_FW_PROJ = 23;
    public static final int NXT_TYPE_NO = 25;
    public static final int NXT_FW_VER = 26;

}
