/*
 * Holds two adjustable ranges, upper and lower, each with a maximum and minimum; the no-argument
 * constructor keeps the defaults 200/80 and 100/40.
 */
package com.branoro.vitalsign.data;

public class AdjustableRange{
    public float upMax = 200;
    public float upMin = 80;
    public float loMax = 100;
    public float loMin = 40;

    /**
     * Construction function.
     */
    public AdjustableRange()
    {
    }

    /**
     * Construction function.
     */
    public AdjustableRange(float u_max, float u_min, float l_max, float l_min){
        upMax = u_max;
        upMin = u_min;
        loMax = l_max;
        loMin = l_min;
    }
}
