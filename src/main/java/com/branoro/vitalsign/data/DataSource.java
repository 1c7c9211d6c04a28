/*
 * Integer source codes distinguishing built-in (1) from external (2) data.
 */
package com.branoro.vitalsign.data;

public class DataSource {
    public static int BUILD_IN  = 1;
    public static int EXTERNAL  = 2;
}
