/*
 * Limit mode codes: MANUAL 0, AUTO 1, INSTANT_AUTO 2.
 */
package com.branoro.vitalsign.data;

public class AutoLimitMode {
    public static final int MANUAL = 0;
    public static final int AUTO = 1;
    public static final int INSTANT_AUTO = 2;
}
