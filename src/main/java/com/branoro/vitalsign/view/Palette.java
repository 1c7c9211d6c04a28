/*
 * Colour values for alert levels: blue, red, yellow and dark grey.
 */
package com.branoro.vitalsign.view;

import android.graphics.Color;

class Palette {
    public int Warning = Color.BLUE;
    public int Severe = Color.RED;
    public int NoSignal = Color.YELLOW;
    public int Normal = Color.DKGRAY;
}
