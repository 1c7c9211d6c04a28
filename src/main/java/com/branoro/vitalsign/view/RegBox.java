/*
 * Pairs one grid cell's rectangle and index with the panel shown there.
 */
package com.branoro.vitalsign.view;

import android.graphics.RectF;

import com.branoro.vitalsign.register.RegPanel;

public class RegBox {
    public RectF BoxF = new RectF();

    public RegPanel regpanel = new RegPanel();

    public int Id = 0;
}
