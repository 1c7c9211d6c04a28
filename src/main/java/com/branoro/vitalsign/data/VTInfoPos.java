/*
 * Named integer positions from 0 to 51. Several names share one position, so the same slot is read
 * under different meanings. The fields are static but not final, so any code can reassign them,
 * and they cannot be used as switch labels.
 */
package com.branoro.vitalsign.data;

public class VTInfoPos {
    public static int INFO_HR = 0;
    public static int INFO_TP = 1;
    public static int INFO_LEAD_OFF = 2;
    public static int COMPANY_SERIAL = 10;
    public static int MEASURE_INFO = 11;
    public static int DATA1_HIGH = 12;
    public static int DATA1_LOW = 13;
    public static int DATA2_HIGH = 14;
    public static int DATA2_LOW = 15;
    public static int DATA3_HIGH = 16;
    public static int DATA3_LOW = 17;
    public static int DATA4_HIGH = 18;
    public static int DATA4_LOW = 19;
    public static int GAIN = 22;//not support
    public static int WAVE_TYPE = 23;
    /**
     * LEAD_TYPE and PRODUCT_LINE are both 23, the same position as WAVE_TYPE.
     */
    public static int LEAD_TYPE = WAVE_TYPE;
    public static int PRODUCT_LINE = WAVE_TYPE;
    public static int SSCNT2 = 24;//non-see
    public static int SSCNT1 = 25;//non-see
    public static int SSCNT0 = 35;
    public static int LIMIT_MODE = SSCNT0;
    public static int WALK_STAGE = 36;
    public static int WALK_EPISODE = 37;
    public static int WALK_ARRIVED_STEP_LO = 38;
    public static int WALK_ARRIVED_STEP_HI = 39;
    public static int WALK_ARRIVED_PK_LO = 40;
    public static int WALK_ARRIVED_PK_HI = 41;
    public static int WALK_RSSI_LOC0 = 50;
    public static int WALK_RSSI_LOC1 = 51;
    /**
     * REG_CMD and SENSOR_SN0 to SENSOR_SN4 overlay positions 36 to 41 of the walk fields;
     * SENSOR_SN5 at 42 continues the run.
     */
    public static int REG_CMD = WALK_STAGE;
    public static int SENSOR_SN0 = WALK_EPISODE;
    public static int SENSOR_SN1 = WALK_ARRIVED_STEP_LO;
    public static int SENSOR_SN2 = WALK_ARRIVED_STEP_HI;
    public static int SENSOR_SN3 = WALK_ARRIVED_PK_LO;
    public static int SENSOR_SN4 = WALK_ARRIVED_PK_HI;
    public static int SENSOR_SN5 = 42;
    public static int FW_VER_MAIN = 43;
    public static int FW_VER_SUB = 44;
    /**
     * PAIRED_DEV and SENSOR_TYPE reuse positions 43 and 44.
     */
    public static int PAIRED_DEV = FW_VER_MAIN;
    public static int SENSOR_TYPE = FW_VER_SUB;
    public static int LOC_NID = 45;
    public static int LOC_RID = 46;
    public static int LOC_BID = 47;
    public static int BAT_ADC = 49;
}
