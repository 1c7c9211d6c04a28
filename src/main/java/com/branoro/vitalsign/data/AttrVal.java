/*
 * Plain holder of two byte fields and four int values.
 */
package com.branoro.vitalsign.data;

public class AttrVal {
    public byte attr;
    public byte disconn;
    public int val;
    public int raw;
    public int baseline;
    public int baseFree;
}
