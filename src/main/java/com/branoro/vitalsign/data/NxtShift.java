/*
 * Right-shift counts that bring a masked bit field down to bit 0.
 */
package com.branoro.vitalsign.data;

public class NxtShift {
    // #0
    public static final int BAT_LOW = 0;
    /**
     * Shift 0 because the bed id mask (15) and the low-battery mask (1) already start at bit 0.
     */
    public static final int BID = 0;

    /**
     * Shift 6 turns the 192 mask into 0 to 3; for example 0x80 gives 2.
     */
    public static final int SEGMENT = 6;
    public static final int WAVE_TYPE = 6;                // #6 wave type

    public static final int NSCALL = 4;

    //Assert(Gear number)
    public static final int GAIN1 = 0;                    // #1
    public static final int GAIN2 = 2;
    public static final int GAIN3 = 4;

    public static final int RSEND_LV = 5;

    public static final int LEAD_OFF = 1;                 // #2
    public static final int LEAD_OFF1 = 1;
    public static final int LEAD_OFF2 = 2;
    public static final int LEAD_OFF3 = 3;
}
