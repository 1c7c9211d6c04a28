/*
 * Collects the layout rectangles for parameter tiles. There is an outer margin; hr, rr and bt
 * tiles with image, head, body and foot parts; an ex tile split into up and down halves plus head,
 * body and foot; and bell, bell hit and bell active rects. DrawUtil.DrawEXPair draws the two ex
 * values and their labels into exUpRect and exDownRect.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Rect;

public class ParamRegion
{
    public Rect margin;
    public Rect hrRect;
    public Rect rrRect;
    public Rect btRect;
    public Rect exRect;
    public Rect exUpRect;
    public Rect exDownRect;

    public Rect hrImgRect;
    public Rect rrImgRect;
    public Rect btImgRect;

    public Rect hrHeadRect;
    public Rect rrHeadRect;
    public Rect btHeadRect;
    public Rect exHeadRect;
    public Rect hrBodyRect;
    public Rect rrBodyRect;
    public Rect btBodyRect;
    public Rect exBodyRect;
    public Rect hrFootRect;
    public Rect rrFootRect;
    public Rect btFootRect;
    public Rect exFootRect;

    public Rect bellRect;
    public Rect bellHitRect;
    public Rect bellActiveRect;

    /**
     * Allocates every Rect empty, so no field is null right after construction and callers can
     * fill in bounds in place.
     */
    public ParamRegion(){
        margin = new Rect();
        hrRect = new Rect();
        rrRect = new Rect();
        btRect = new Rect();
        exRect = new Rect();
        exUpRect = new Rect();
        exDownRect = new Rect();

        hrImgRect = new Rect();
        rrImgRect = new Rect();
        btImgRect = new Rect();

        hrHeadRect = new Rect();
        rrHeadRect = new Rect();
        btHeadRect = new Rect();
        exHeadRect = new Rect();
        hrBodyRect = new Rect();
        rrBodyRect = new Rect();
        btBodyRect = new Rect();
        exBodyRect = new Rect();
        hrFootRect = new Rect();
        rrFootRect = new Rect();
        btFootRect = new Rect();
        exFootRect = new Rect();

        bellRect = new Rect();
        bellHitRect = new Rect();
        bellActiveRect = new Rect();
    }

}
