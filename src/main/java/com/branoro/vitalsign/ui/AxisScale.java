/*
 * Holds one trend chart axis: a visibility flag, an integer range and step, and a bright and a
 * faint color with matching Paints.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Paint;

public class AxisScale
{
    public boolean visible;
    public int max;
    public int min;
    public int step;
    public int color;
    public int faint;
    public Paint colorPaint;
    public Paint faintPaint;
}
