/*
 * Shared color ints for drawing, built with Android's Color.argb at full alpha 255 or taken from
 * Color constants. The fields are public, static and not final, so any code may reassign them at
 * run time.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Color;

public class VColor {
    public static int White = Color.argb(255, 255, 255, 255);
    public static int GreenYellow = Color.argb(255, 173, 255, 47);
    public static int Aqua = Color.argb(255, 0, 255, 255)   ;
    /**
     * Pink has no initializer; it is zero until the static block below runs.
     */
    public static int Pink;
    public static int Gray = Color.argb(255, 128, 128, 128);
    public static int Black = Color.argb(255, 0, 0, 0);
    public static int DarkGreen = Color.argb(255, 0, 100, 0);
    public static int Yellow = Color.argb(255, 255, 255, 0);
    public static int Red = Color.argb(255, 255, 0, 0);
    public static int MediumPurple = Color.argb(255, 147, 112, 219);

    public static int HotPink = Color.argb(255, 255, 105, 180);
    public static int DarkOrange = Color.argb(255, 255, 140, 0);
    public static int DarkGoldenrod = Color.argb(255, 184, 134, 11);

    /**
     * Static blocks run in textual order with the field initializers, so Pink is set after
     * DarkGoldenrod and before HR.
     */
    static
    {
        Pink = Color.argb(255, 255, 192, 203);
    }

    public static int HR = Color.argb(255,0,255,0); //green
    public static int RR = Color.argb(255,255,255,255);//white
    public static int TP = Color.argb(255,255,250,205);//lightyellow
    /**
     * Color.YELLOW and Color.CYAN are opaque constants too, so these behave like the argb values
     * around them.
     */
    public static int EarTP = Color.YELLOW; //yellow
    public static int SpO = Color.CYAN; //cyan
    public static int BP = Color.argb(255,255,0,0);//RED
    public static int Glc = Color.argb(255,255,127,0);//ORANGE

    public static int EarTPExpired = Color.argb(255,104,105,3);
    public static int SpOExpired = Color.argb(255,6,157,152);
    public static int BPExpired = Color.argb(255,140,12,4);
    public static int GlcExpired = Color.argb(255,191,125,17);
}
