/*
 * Holds one trend sample in plain fields ts, val, status, pk and src.
 */
package com.branoro.vitalsign.ui;

public class TrendPoint
{
    public long ts;
    public float val;
    public int status;
    public long pk;
    public int src;
}
