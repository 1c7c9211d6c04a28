/*
 * Panel background colors for each state, as opaque final constants. Unlike VGridColor's, these
 * cannot be reassigned, and crFREEZE has no grid counterpart.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Color;

public class VPanelColor {
    public static final int crNORMAL =  Color.argb(255, 0, 0, 0);
    public static final int crWARNING = Color.argb(255, 32, 122, 198);
    public static final int crALERT = Color.argb(255, 240, 230, 140);
    public static final int crSEVERE = Color.argb(255, 199, 80, 122);
    public static final int crNOSIGNAL = Color.argb(255, 118, 121, 7);
    public static final int crFREEZE = Color.argb(255, 81, 81, 81);
    public static final int crEMPTY = Color.argb(255, 255, 255, 255);
}
