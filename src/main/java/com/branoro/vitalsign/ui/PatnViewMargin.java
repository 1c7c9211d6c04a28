/*
 * Layout rectangles for a view with one wave area: wave, icon, trend and three gain rects, name
 * and ID boxes, and nested InfoRegion and ParamRegion objects. The DrawEXPair overload that takes
 * this class reads only its paramRegion.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Rect;

public class PatnViewMargin
{
    public Rect margin;

    public Rect waveRect;
    public Rect waveIconRect;
    public Rect trendRect;
    public Rect gainRect;
    public Rect gainHitRect;
    public Rect gainAdjustRect;

    public InfoRegion infoRegion;

    public ParamRegion paramRegion;


    public Rect nameRect;
    public Rect IDRect;


    public PatnViewMargin()
    {
        margin = new Rect();
        waveRect = new Rect();
        waveIconRect = new Rect();
        trendRect = new Rect();
        gainRect = new Rect();
        gainHitRect = new Rect();
        gainAdjustRect = new Rect();
        infoRegion = new InfoRegion();
        paramRegion = new ParamRegion();
        nameRect = new Rect();
        IDRect = new Rect();
    }


}
