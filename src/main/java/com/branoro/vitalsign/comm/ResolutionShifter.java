package com.branoro.vitalsign.comm;

import com.branoro.vitalsign.data.PacketData;

/**
 * Widens the 8-bit NXT wave samples (RawData.RAW, 0..255) into RAW16 at the 12-bit resolution the
 * rest of the app works in: adcPerMV = swGain * 4096 / 2350 * hwGain (MainActivity) and the
 * 4096-step artificial wave of SensorCountMgr. The 8-bit midpoint 128 lands on 2048.
 */
public class ResolutionShifter {

    private static final int SHIFT_8_TO_12 = 4;

    /**
     * Single lead (wave type 0).
     */
    public static void Shift2Bit(PacketData pk) {
        for (int i = 0; i < pk.RAW16.length; ++i) {
            pk.RAW16[i] = (pk.RawData.RAW[i] & 0xFF) << SHIFT_8_TO_12;
        }
    }

    /**
     * Multi-lead wave types 1..3: the frame carries the same 240 8-bit samples, widened the same way.
     */
    public static void ShiftMulti2Bit(PacketData pk) {
        Shift2Bit(pk);
    }
}
