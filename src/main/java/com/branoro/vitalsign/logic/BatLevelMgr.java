/*
 * Turns 8-bit battery ADC readings into a level from 0 to 5, with hysteresis. A falling reading is
 * taken at once, but a rising one only when it is more than 5 counts above the held reading, so
 * noise cannot bump the level back up. For example, with 200 held, a reading of 204 is ignored and
 * 206 is accepted. The manager starts, and resets, at reading 0xFF and level 5, and level 0 is
 * reported as low.
 */
package com.branoro.vitalsign.logic;

public class BatLevelMgr implements BatLevelDetectable {
    public static final int BAT_LEVEL_0 = 0;
    public static final int BAT_LEVEL_1 = 1;
    public static final int BAT_LEVEL_2 = 2;
    public static final int BAT_LEVEL_3 = 3;
    public static final int BAT_LEVEL_4 = 4;
    public static final int BAT_LEVEL_5 = 5;
    public static final int BAT_LEVEL_6 = 6;

    private int curValue;
    private int curLevel;

    private final static int[] BAT_LEVEL = {BAT_LEVEL_0, 173, 178, 182, 184, 188, 255};

    public BatLevelMgr() {
        init();
    }

    @Override
    public void setADCValue(int value) {
        // Keeps only the low 8 bits, so 0x1D0 is read as 208, which gives level 4.
        value = value & 0xFF;
        if (curValue > value) {
            curValue = value;
            curLevel = parse(value);
        } else if (curValue < value) {
            // Only follow a rising reading once it exceeds the noise margin
            if (Math.abs(curValue - value) > 5) {
                curValue = value;
                curLevel = parse(value);
            }
        }
    }

    @Override
    public void resetValue() {
        init();
    }

    @Override
    public int getLevel() {
        return curLevel;
    }

    @Override
    public boolean isBatteryLow() {
        return curLevel == BAT_LEVEL_0;
    }

    private void init() {
        // Starting at the top 8-bit reading means the first real sample, unless it is also 255,
        // falls through the immediate downward branch.
        curValue = 0xFF;
        curLevel = BAT_LEVEL_5;
    }

    // Maps an ADC reading to a battery level from 0 to 5
    private int parse(int value) {
        // Bands: 217 and above gives 5, 208 to 216 gives 4, 199 to 207 gives 3, 190 to 198 gives
        // 2, 185 to 189 gives 1, and 184 or below gives 0.
        int level = BAT_LEVEL_5;
        if (value >= 217) {
            level = BAT_LEVEL_5;
        } else if (value < 217 && value >= 208) {
            level = BAT_LEVEL_4;
        } else if (value < 208 && value >= 199) {
            level = BAT_LEVEL_3;
        } else if (value < 199 && value >= 190) {
            level = BAT_LEVEL_2;
        } else if (value < 190 && value > 184) {
            level = BAT_LEVEL_1;
        } else if (value <= 184) {
            level = BAT_LEVEL_0;
        }
        return level;
    }
}
