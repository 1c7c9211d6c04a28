/*
 * Groups the layout rectangles of an info region: an outer margin plus caption, sub caption,
 * posture, tool, nsCall, bedside, battery and fileLog boxes. The constructor gives every field its
 * own empty Rect, so layout code can set bounds in place.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Rect;

public class InfoRegion
{
    public Rect margin;
	public Rect mainCaptionRect;
	public Rect subCaptionRect;
	public Rect postureRect;
    public Rect toolRect;
    public Rect nsCallRect;
    public Rect bedsideRect;
    public Rect batteryRect;
    public Rect fileLogRect;


    public InfoRegion()
    {
        margin = new Rect();
        mainCaptionRect = new Rect();
        subCaptionRect = new Rect();
        postureRect = new Rect();
        toolRect = new Rect();
        nsCallRect = new Rect();
        bedsideRect = new Rect();
        batteryRect = new Rect();
        fileLogRect = new Rect();
    }
}
