/*
 * ECG lead indexes 0 to 6: limb leads I, II and III, augmented aVR, aVL and aVF, then V.
 */
package com.branoro.vitalsign.data;

public class LEAD {
    public final static int I    = 0;
    public final static int II   = 1;
    public final static int III  = 2;
    public final static int aVR  = 3;
    public final static int aVL  = 4;
    public final static int aVF  = 5;
    public final static int V    = 6;
}
