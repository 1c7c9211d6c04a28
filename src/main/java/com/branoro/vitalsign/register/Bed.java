package com.branoro.vitalsign.register;

/**
 * Filled from a Bed element's id, ant, label and ward attributes. NID comes from the enclosing
 * station.
 */
public class Bed {
    public int id;
    public int NID;
    public int AntID;
    public String WardName;
    public String Label;
}
