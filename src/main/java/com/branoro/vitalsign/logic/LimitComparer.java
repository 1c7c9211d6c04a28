package com.branoro.vitalsign.logic;

/**
 * Compares incoming vital sign values with configured upper and lower limits.
 * <p>
 * Two levels of limits are supported. Level&nbsp;1 is a common warning range,
 * while Level&nbsp;2 represents extreme limits. When a value exceeds the
 * configured range, the result will be returned by {@link #addData(float)}.
 * </p>
 */
public class LimitComparer {

    private static final String TAG = "LimitComparer";
    public LimitComparer() {
        init();
    }

    public LimitComparer(float upL1, float loL1,float upL2, float loL2) {
        init();
        limitLoLevel1 = loL1;
        limitUpLevel1 = upL1;
        limitLoLevel2 = loL2;
        limitUpLevel2 = upL2;
        // A level is enabled only when both of its bounds are positive, so the -1 default or a 0
        // bound leaves it off.
        if (upL2 > 0 && loL2 > 0)
            useAlarm2 = true;
        if (upL1 > 0 && loL1 > 0)
            useAlarm1 = true;
    }

    /**
     * -1 marks a limit as unset.
     */
    private void init() {
        limitLoLevel1 = -1f;
        limitUpLevel1 = -1f;
        limitLoLevel2 = -1f;
        limitUpLevel2 = -1f;
        compareResult = LimitCompare.RESULT_WITHIN_RANGE;
        useAlarm2 = false;
        useAlarm1 = false;
    }

    public LimitValues getLimit()
    {
        return new LimitValues(limitUpLevel1,
                limitLoLevel1,
                limitUpLevel2,
                limitLoLevel2);
    }

    /**
     * Sets measurement limit at the specified level.
     *
     * @param level 1 := Warning Limit
     * @param upper upper limit
     * @param lower lower limit
     */
    public void setLimit(int level, float upper, float lower) {
        // Only level 1 can be changed here. useAlarm1 is not recomputed, so giving positive limits
        // to a level that was disabled does not enable its alarm.
        if (level == 1) {
            limitLoLevel1 = lower;
            limitUpLevel1 = upper;
        }
    }

    /** Result of the last comparison */
    public int compareResult() {
        return compareResult;
    }

    /**
     * Adds data value and compares to the configured limits.
     *
     * @return 0:=no error, 1:=LimitLevel1, 2:=LimitLevel2
     */
    public int addData(float val) {
        // The result is reset on every call so a value within range does not keep the previous
        // direction.
        compareResult = LimitCompare.RESULT_WITHIN_RANGE;

        // Values below 0 or above 400 return 0 without any comparison.
        if (val < 0 || val > 400) {
            return 0;
        }

        // The alarm option is the ten-thousands digit of the truncated upper level-1 limit: 40120
        // gives 4 (both levels used). Limits below 10000 give 0, which matches no option, so both
        // levels are checked.
        int alarmOpt = ((int)limitUpLevel1 / 10000) % 10;
        // The extreme band is the wider of the level-1 and level-2 bounds, so level 2 fires only
        // beyond both.
        float extremeHi = limitUpLevel1 > limitUpLevel2 ? limitUpLevel1 : limitUpLevel2;
        float extremeLo = limitLoLevel1 < limitLoLevel2 ? limitLoLevel1 : limitLoLevel2;

        // Level 2 is checked first, so it takes precedence over level 1 for the same value.
        if (useAlarm2) {
            if (alarmOpt == LimitCompare.ALARM_OPT_ALL_UNUSED || alarmOpt == LimitCompare.ALARM_OPT_BLUE_USED) {
                // do nothing
            } else if (val > extremeHi || val < extremeLo)  {
                if (val > extremeLo)
                    compareResult = LimitCompare.RESULT_OUT_HIGH;
                else
                    compareResult = LimitCompare.RESULT_OUT_LOW;
                return LimitCompare.OUT_RANGE_LEVEL2;
            }
        }

        if (useAlarm1) {
            if (alarmOpt == LimitCompare.ALARM_OPT_ALL_UNUSED || alarmOpt == LimitCompare.ALARM_OPT_RED_USED) {
                // do nothing
            } else if (val > limitUpLevel1 || val < limitLoLevel1) {
                if (val > limitUpLevel1)
                    compareResult = LimitCompare.RESULT_OUT_HIGH;
                else
                    compareResult = LimitCompare.RESULT_OUT_LOW;
                return LimitCompare.OUT_RANGE_LEVEL1;
            }
        }

        return 0;
    }

    /** Upper and lower limit values */
    public static class LimitValues {
        public LimitValues(float upL1, float loL1, float upL2, float loL2) {
            this.upL1 = upL1;
            this.loL1 = loL1;
            this.upL2 = upL2;
            this.loL2 = loL2;
        }

        public float upL1;
        public float loL1;
        public float upL2;
        public float loL2;
    }

    // ==== private fields ====
    private float limitUpLevel1;
    private float limitLoLevel1;
    private float limitUpLevel2;
    private float limitLoLevel2;
    private int compareResult;
    private boolean useAlarm2;
    private boolean useAlarm1;
}
