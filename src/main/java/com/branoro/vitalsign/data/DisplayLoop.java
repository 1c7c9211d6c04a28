/*
 * Display loop state: the next type to show and lists of loop items, type codes and float values;
 * DrawData.clear empties only the items list.
 */
package com.branoro.vitalsign.data;

import java.util.ArrayList;
import java.util.List;

public class DisplayLoop {
    public int nextType;
    public List<DisplayLoopItem> items  = new ArrayList<DisplayLoopItem>();
    public List<Integer> types          = new ArrayList<Integer>();
    public List<Float> values           = new ArrayList<Float>();
}
