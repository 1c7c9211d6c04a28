/*
 * Groups a color, its integer code and three Paint objects.
 */
package com.branoro.vitalsign.data;

import android.graphics.Color;
import android.graphics.Paint;

public class DrawKit {
    public Color color;
    public int colorCode;

    public Paint brush;
    public Paint pen;
    public Paint grid;
}
