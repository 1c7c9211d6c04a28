/*
 * Nine arrhythmia category positions numbered 0 to 8 in sequence, from RHYTHM to PACER, held as
 * static ints.
 */
package com.branoro.vitalsign.data;

public class ArrhythmiaPos {
    public static int RHYTHM = 0;
    public static int SUPRAVENTRICULAR = 1;
    public static int VENTRICULAR = 2;
    public static int CONDUCTIONBLOCK = 3;
    public static int PREEXCITATION = 4;
    public static int MYOCARDIAL = 5;
    public static int STSEGMENT = 6;
    public static int DISEASE = 7;
    public static int PACER = 8;
}
