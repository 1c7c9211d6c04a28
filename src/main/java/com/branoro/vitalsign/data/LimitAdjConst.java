package com.branoro.vitalsign.data;

public class LimitAdjConst {

    public static final int LIMIT_ADJ_REGION_HR = 0;          // limit region
    public static final int LIMIT_ADJ_REGION_RR = 1;

    public static final int LIMIT_ADJ_STEP_CONFIRM = 1;      //confirm adj(copy adj limits to real)
    public static final int LIMIT_ADJ_STEP_LOAD = 2;          //retrieve adj limits from real

    public static final int LIMIT_ADJ_VAL_HR = 0;            // adj limit pos
    public static final int LIMIT_ADJ_VAL_RR = 1;
    public static final int LIMIT_ADJ_VAL_SURFTP = 2;
    public static final int LIMIT_ADJ_VAL_EARTP = 3;
    public static final int LIMIT_ADJ_VAL_SPO = 4;
    public static final int LIMIT_ADJ_VAL_BPSYS = 5;
    public static final int LIMIT_ADJ_VAL_BPDIA = 6;
    public static final int LIMIT_ADJ_VAL_GLC = 7;
}
