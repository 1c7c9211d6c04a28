/*
 * Two single-bit flags, bits 0 and 1, that can be tested together in one value.
 */
package com.branoro.vitalsign.data;

public class PacketEventOpMask {

    public static final int BIT_PACE = 0x1;
    public static final int BIT_BEDSIDE_USAGE = 0x2;
}
