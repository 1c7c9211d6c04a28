/*
 * Two growable lists of float X and Y coordinates.
 */
package com.branoro.vitalsign.data;

import java.util.ArrayList;

public class DrawGrid {
    public ArrayList<Float> X = new ArrayList<Float>();
    public ArrayList<Float> Y = new ArrayList<Float>();
}
