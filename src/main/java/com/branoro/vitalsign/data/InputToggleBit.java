/*
 * BITS_TP masks the two lowest bits, 0x03.
 */
package com.branoro.vitalsign.data;

public class InputToggleBit {
    public final static int BITS_TP = 0x03;
}
