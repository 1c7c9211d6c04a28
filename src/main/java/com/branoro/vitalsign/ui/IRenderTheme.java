/*
 * Maps a status code, and for most calls a type code, to either a color int or a Paint, for lines,
 * grid, background and one-hour background.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Paint;

public interface IRenderTheme
{
    public int Line(int st);
    public int Grid(int type, int st);
    public int Backgnd(int type, int st);
    public int OneHourBackgnd(int type, int st);
    public Paint LinePaint(int st);
    public Paint GridPaint(int type, int st);
    public Paint BackgndPaint(int type, int st);
    public Paint OneHourBackgndPaint(int type, int st);
}
