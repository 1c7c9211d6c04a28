/*
 * Holds one event sample in plain fields (ts, value, status, src, pk and flags), with next and
 * prev references to other EventPoint objects.
 */
package com.branoro.vitalsign.ui;

public class EventPoint
{
    public long ts;
    public float value;
    public int status;
    public int src;
    public boolean isCnt;
    public boolean containsData;

    public EventPoint next;
    public EventPoint prev;

    public long drawIdex;

    public TwinVal valueTwin;
    public long pk;
}
