/*
 * Computes a fragment length from total length, chart area and difference length, never exceeding
 * the total.
 */
package com.branoro.vitalsign.data;

public class VTFragScissor implements IWaveFragScissor {
    @Override
    public int GetFragLength(int Len, int Chart2Area, int DiffLen) {
        // E.g. Chart2Area 1000 gives size 302 and BOUNDARY 844. Then Len 900 yields 604, Len 500
        // yields 302, and Len 200 yields 200.
        int size = (int) (Chart2Area * 0.30341f - 1);
        int BOUNDARY = ((size * 2) + 240);        /* NON-FRAG */

        if (DiffLen >= 720) {
            size = Len;
        } else if (Len > BOUNDARY) {
            size *= 2;
        }

        if (Len < size) {
            size = Len;
        }

        return size;
    }
}
