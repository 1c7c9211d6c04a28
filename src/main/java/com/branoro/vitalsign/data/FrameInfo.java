/*
 * Constants describing a fixed-size data frame: section sizes, byte offsets of fields in its info
 * section, and bit masks for fields packed into a shared byte.
 */
package com.branoro.vitalsign.data;

public class FrameInfo {
    // PACKET PARAMETERS.
    public static final int MAX_READ                   = 306;
    /**
     * The sizes agree: 62 header bytes plus 240 data bytes give VT_FRAME_NOERRCK_SIZE 302, and 4
     * error-check bytes more give 306, the same as MAX_READ and VT_FRAME_SIZE.
     */
    public static final int VT_FRAME_HEAD_SIZE         = 62;

    public static final int VT_FRAME_PER_SIZE          = 2;
    public static final int VT_FRAME_HEAD_INFO_SIZE    = 54;
    public static final int VT_FRAME_DATA_SIZE         = 240;
    public static final int VT_FRAME_CKS_SIZE          = 2;
    public static final int VT_FRAME_ERRCK_SIZE        = 4;
    public static final int VT_FRAME_NOERRCK_SIZE      = 302;
    public static final int VT_FRAME_SIZE              = 306;

    /**
     * 0x07 covers the low three bits and 0xC0 the top two, so the two masks never overlap.
     */
    public static final int LO_BID                     = 0x07;
    public static final int HI_BID                     = 0xC0;

    /* Byte position of each field. */
    public static final int POS_INFO_TX_RX_LEVEL       = 52;

    public static final int POS_INFO_VALUE_HR          = 0;

    public static final int POS_INFO_SHIFT_BED_SUCCESS = 36;

    public static final int POS_INFO_ANT_ROAM_STATUS   = 48;
    public static final int POS_INFO_ROAM_NID          = 45;       // Network ID.
    public static final int POS_INFO_ROAM_RID          = 46;       // Roaming ID.
    public static final int POS_INFO_ROAM_BID          = 47;
    public static final int POS_INFO_RSSI_AA           = 50;
    public static final int POS_INFO_RSSI_UFO          = 51;

    public static final int POS_INFO_BAT_AD_VALUE      = 49;

    public static final int POS_INFO_EXTRN_DEV_VID     = 10;
    public static final int POS_INFO_EXTRN_DEV_PID     = 11;
    /**
     * Offset 11 appears twice: the PID and the data length share that byte and are split by the
     * masks below.
     */
    public static final int POS_INFO_EXTRN_DEV_DATA_LEN= 11;
    public static final int POS_INFO_EXTRN_DEV_VAL_HI  = 12;
    public static final int POS_INFO_EXTRN_DEV_VAL_LOW = 13;

    /* Bit position of each field. */
    public static final int BITS_INFO_EXTRN_DEV_PID    = 0xF0;
    /**
     * For byte 0x3A, masking with 0xF0 leaves 0x30 for the PID bits and masking with 0x0F leaves
     * 10 for the length.
     */
    public static final int BITS_INFO_EXTRN_DEV_DATA_LEN= 0x0F;
}
