/*
 * Two integer codes for limit setting: manual 0, auto 1.
 */
package com.branoro.vitalsign.data;

public class AutoLimitConst {
    public static final int VALUE_MANUAL = 0;
    public static final int VALUE_AUTO = 1;
}
