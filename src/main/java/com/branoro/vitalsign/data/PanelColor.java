/*
 * ARGB colour ints, all fully opaque with alpha 0xFF, named by display state.
 */
package com.branoro.vitalsign.data;

public class PanelColor {
    public static final int NoSignal = 0xFFFFFF00; //黃色FFFF00
    public static final int Normal = 0xFF000000; //黑色000000
    public static final int Warning = 0xFF0000FF; //藍色0000FF
    public static final int Severe = 0xFFFF0000; //紅色FF0000
    public static final int Empty = 0xFFFFFFFF; //白色FFFFFF
}
