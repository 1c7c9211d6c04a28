/*
 * Codes for RegProgressData.result: initial, success and failure.
 */
package com.branoro.vitalsign.register;

public class RegProgressResult {
    public static final int INIT=0;
    public static final int SUCCESS=1;
    public static final int FAILED=2;
}
