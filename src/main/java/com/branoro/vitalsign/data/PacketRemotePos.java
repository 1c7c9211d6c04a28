/*
 * Chained index constants 0 through 9. The HR and PULSE values each take two consecutive indices,
 * low byte first (0–1 and 2–3). Each later value takes a single index, from RESP at 4 to BP_DIA at
 * 9.
 */
package com.branoro.vitalsign.data;

public class PacketRemotePos {


    public static int EXT_POS_HR_LO = 0;
    public static int EXT_POS_HR_HI = EXT_POS_HR_LO+1;

    public static int EXT_POS_PULSE_LO = EXT_POS_HR_HI+1;
    public static int EXT_POS_PULSE_HI = EXT_POS_PULSE_LO+1;

    public static int EXT_POS_RESP = EXT_POS_PULSE_HI+1;

    public static int EXT_POS_SURFTP = EXT_POS_RESP+1;

    public static int EXT_POS_EARTP = EXT_POS_SURFTP+1;

    public static int EXT_POS_SPO = EXT_POS_EARTP+1;

    public static int EXT_POS_BP_SYS = EXT_POS_SPO+1;

    public static int EXT_POS_BP_DIA = EXT_POS_BP_SYS+1;


}
