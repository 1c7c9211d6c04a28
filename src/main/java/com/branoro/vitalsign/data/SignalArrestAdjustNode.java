/*
 * Adjustable setting: name, unit, value, in-use flag, and a range allocated at construction.
 */
package com.branoro.vitalsign.data;

public class SignalArrestAdjustNode {
    public String Name;
    public String Unit;
    public float Value;
    public AdjustableRange AdjustableRange = new AdjustableRange();
    public boolean inUse;
}
