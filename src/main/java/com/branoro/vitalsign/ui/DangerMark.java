/*
 * Pairs an android Color object with a visibility flag.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Color;

public class DangerMark
{
    public Color color;
    public boolean visible;
}
