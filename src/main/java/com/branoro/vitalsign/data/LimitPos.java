/*
 * Index positions 0 to 6 for each vital's limit; they are static but not final, so they can be
 * reassigned.
 */
package com.branoro.vitalsign.data;

public class LimitPos {
    public static int HR = 0;
    public static int RR = 1;
    public static int SurfTp = 2;
    public static int EarTp = 3;
    public static int SpO2 = 4;
    public static int BPSys = 5;
    public static int BPDia = 6;
}
