/*
 * Grid colors for each state, as ARGB ints. crEMPTY and crMulti copy VColor's values once, when
 * this class initializes, so later changes to VColor do not reach them.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Color;

public class VGridColor {
    public static int crNORMAL = Color.argb(255, 60, 60, 60);
    public static int crWARNING = Color.argb(255, 30, 30, 255);
    public static int crALERT = Color.argb(255, 255, 255, 128);
    public static int crSEVERE = Color.argb(255, 255, 50, 50);
    public static int crNOSIGNAL = Color.argb(255, 255, 255, 128);
    public static int crEMPTY = VColor.White;
    public static int crMulti = VColor.GreenYellow;
}
