/*
 * Codes for RegProgressData.step: initial, in progress and finished.
 */
package com.branoro.vitalsign.register;

public class RegProgressStep {
    public static final int INIT=0;
    public static final int PROGRESSING=1;
    public static final int END=2;
}
