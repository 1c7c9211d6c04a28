/*
 * Named positions 0 to 3 and 10 to 13 in an event-count byte array; offsets 4 to 9 have no name
 * here.
 */
package com.branoro.vitalsign.data;

public class PacketEventCountPos {
    public static final int AlarmSound = 0;
    public static final int RealTimeVPC = 1;
    public static final int ExtDataValid1 = 2;
    public static final int ExtDataValid2 = 3;
    public static final int Reserved10 = 10;
    public static final int Option = 11;
    public static final int InputToggle = 12;
    public static final int BatteryLevel = 13;
}
