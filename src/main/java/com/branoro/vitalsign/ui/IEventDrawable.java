/*
 * Contract for an event drawer: setters for the canvas, panel rect and background color, an index
 * and value range, and an event queue, plus Draw.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public interface IEventDrawable
{
    void SetCanvas(Canvas canvas, Rect rcPanel, Color crBk);
    void SetDataRange(int i0, int iN, int v0, int vN);
    void SetEvents(EventQueue eq);
    void Draw();
}
