/*
 * Holds the layout rectangles for a view with seven lead slots. Per-slot arrays cover the wave,
 * lead and gain areas, single rects cover the sheet, icon, trend, title, name and ID, and it nests
 * an InfoRegion and a ParamRegion. Every array has TOTAL_LEADS entries, so valid indexes run from
 * 0 to 6.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Rect;

public class MultiPatnViewMargin {
    /**
     * Fixes the length of all five per-lead arrays; changing it resizes them together, and the
     * constructor loop fills each new slot.
     */
    private final int TOTAL_LEADS = 7;
    public Rect margin;
    public Rect[] waveRect;
    public Rect[] leadRect;
    public Rect waveSheet;
    public Rect waveIconRect;
    public Rect[] gainRect;
    public Rect[] gainHitRect;
    public Rect[] gainAdjustRect;
    public Rect trendRect;
    public Rect titleRect;
    public InfoRegion infoRegion;
    public ParamRegion paramRegion;

    public Rect nameRect;
    public Rect IDRect;

    public MultiPatnViewMargin()
    {
        margin = new Rect();
        waveRect = new Rect[TOTAL_LEADS];
        leadRect = new Rect[TOTAL_LEADS];
        waveSheet = new Rect();
        waveIconRect = new Rect();
        gainRect = new Rect[TOTAL_LEADS];
        gainHitRect = new Rect[TOTAL_LEADS];
        gainAdjustRect = new Rect[TOTAL_LEADS];
        trendRect = new Rect();
        titleRect = new Rect();
        infoRegion = new InfoRegion();
        paramRegion = new ParamRegion();
        nameRect = new Rect();
        IDRect = new Rect();

        // Gives each wave, lead and gain slot its own empty Rect so callers can set bounds in place.
        for(int idx =0; idx<TOTAL_LEADS; idx++){
            waveRect[idx] = new Rect();
            leadRect[idx] = new Rect();
            gainRect[idx] = new Rect();
            gainHitRect[idx] = new Rect();
            gainAdjustRect[idx] = new Rect();
        }
    }


}
