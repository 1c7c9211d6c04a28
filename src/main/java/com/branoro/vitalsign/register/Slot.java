/*
 * Plain holder for one slot's attributes as read from the slot XML.
 */
package com.branoro.vitalsign.register;

public class Slot {
    public int ID;
    public int NStation;
    public int Ant;
    public int Panel;
    public int Wave;
    public int Type;
    public int inUse;
    public String Name;
    public String Display;
}
