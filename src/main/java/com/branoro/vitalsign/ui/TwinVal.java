/*
 * Mutable pair of public int fields, both starting at zero.
 */
package com.branoro.vitalsign.ui;

public class TwinVal {
    public int value0;
    public int value1;
}
