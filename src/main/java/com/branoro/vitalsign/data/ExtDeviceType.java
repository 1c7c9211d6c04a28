/*
 * Integer codes naming the kinds of external device, such as blood pressure, SpO2, glucose and ear
 * temperature meters; the values run 1 to 10, then 14 and 15.
 */
package com.branoro.vitalsign.data;

public class ExtDeviceType {
    public static int BP                    = 1;    // 血壓計
    public static int SpO2                  = 2;    // 血氧機
    public static int Glucose               = 3;    // 血糖儀
    public static int IO                    = 4;    // External IO port
    public static int MIX_BP_SpO2           = 5;    // 血氧+血壓
    public static int EarTp                 = 6;    // 耳溫
    public static int UserInput             = 7;
    public static int Location              = 8;
    public static int IVPump               = 9;
    public static int Weight_Height         = 10;
    /**
     * Codes 11 to 13 are not assigned in this class, so 14 follows 10.
     */
    public static int ExternalDisplay      = 14;
    public static int Barcode              = 15;
}
