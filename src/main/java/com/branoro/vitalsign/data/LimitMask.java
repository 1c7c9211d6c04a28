/*
 * Single-bit alarm flags, one LO and one HI bit per vital, that can be tested together in one int,
 * plus combined masks for testing both sides of a vital at once.
 */
package com.branoro.vitalsign.data;

public class LimitMask {

    public static final int BIT_HR_LO = 0x1;
    public static final int BIT_HR_HI = 0x2;
    // RR
    public static final int BIT_RR_LO = 0x4;
    public static final int BIT_RR_HI = 0x8;
    // TP
    public static final int BIT_SURFTP_LO = 0x10;
    public static final int BIT_SURFTP_HI = 0x20;
    public static final int BIT_EARTP_LO = 0x40;
    public static final int BIT_EARTP_HI = 0x80;
    // SpO
    public static final int BIT_SPO_LO = 0x100;
    public static final int BIT_SPO_HI = 0x200;
    // BP
    public static final int BIT_BPSYS_LO = 0x1000;
    public static final int BIT_BPSYS_HI = 0x2000;

    public static final int BIT_BPDIA_LO = 0x4000;
    public static final int BIT_BPDIA_HI = 0x8000;

    // Glc
    public static final int BIT_GLC_LO = 0x400;
    public static final int BIT_GLC_HI = 0x800;


    public static final int BITS_HR_HI_LO = BIT_HR_LO | BIT_HR_HI;
    public static final int BITS_RR_HI_LO = BIT_RR_LO | BIT_RR_HI;
    public static final int BITS_SURF_TP_HI_LO = BIT_SURFTP_LO | BIT_SURFTP_HI;
    public static final int BITS_EAR_TP_HI_LO = BIT_EARTP_LO | BIT_EARTP_HI;
    public static final int BITS_SPO_HI_LO = BIT_SPO_LO | BIT_SPO_HI;
    /**
     * Covers both temperature sites: 0x30 | 0xC0 = 0xF0, while the BP mask below is 0xF000.
     */
    public static final int BITS_TP_HI_LO = BITS_SURF_TP_HI_LO | BITS_EAR_TP_HI_LO;
    public static final int BITS_BP_HI_LO = BIT_BPSYS_LO | BIT_BPSYS_HI
            |BIT_BPDIA_LO| BIT_BPDIA_HI;
}
