package com.branoro.vitalsign.logic;

/**
 * 측정값 한계 비교 관련 정수 상수 모음.
 */
public class LimitCompare {
    /**
     * This class holds constants only, and the private constructor blocks instances. RESULT_*
     * values give a direction and OUT_RANGE_* values give a level, so 1 and 2 mean different
     * things in each group.
     */
    private LimitCompare() {}

    /** 정상 범위 */
    public static final int RESULT_WITHIN_RANGE = 0;
    /** 상한 초과 */
    public static final int RESULT_OUT_HIGH = 1;
    /** 하한 미달 */
    public static final int RESULT_OUT_LOW = 2;

    /** 1차 알람 범위 초과 */
    public static final int OUT_RANGE_LEVEL1 = 1;
    /** 2차(극단) 알람 범위 초과 */
    public static final int OUT_RANGE_LEVEL2 = 2;

    /** 알람 없음 */
    public static final int ALARM_OPT_ALL_UNUSED = 1;
    /** 2차 알람만 */
    public static final int ALARM_OPT_RED_USED = 2;
    /** 1차 알람만 */
    public static final int ALARM_OPT_BLUE_USED = 3;
    /** 1차, 2차 모두 사용 */
    public static final int ALARM_OPT_BOTH_USED = 4;
}
