/*
 * Pairs a new Paint with a public size that defaults to 10.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Paint;

public class VitalFont {
    public Paint     font = new Paint();
    public float  size = 10;

}
