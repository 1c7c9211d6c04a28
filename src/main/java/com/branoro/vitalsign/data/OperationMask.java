package com.branoro.vitalsign.data;

/**
 * all mask definite here
 * share by sensor and receiver
 */
public class OperationMask {

    /**
     * BIT_LOW_BATTERY: set this bit when
     * sensor report battery is low.
     */
    public static final char BIT_LO_BAT = 0x1;
    /**
     * BIT_LEAD_OFF: set this bit when
     * sensor report leadoff, sent to server.
     */
    public static final char BIT_LEAD_OFF = 0x2;            //leadoff
    public static final char BIT_FILE_GAP = 0x10;            //file gap

    /**
     * BIT_DISCONNECTION: set this bit when
     * receiver of sensor made a disconnection,
     * lookup this in receiver scope.
     */
    public static final char BIT_DISCONN = 0x4;              // disconnection
    /**
     * BIT_NOISE: set this bit when
     * its set in sensor signal quality metric,
     * lookup this in receiver scope.
     */
    public static final char BIT_POOR_SIGNAL = 0x20;
    /**
     * BIT_DEVICE_CONFLICT: set this bit when
     * two device registered to the same sensor,
     * lookup this in receiver scope.
     */
    public static final char BIT_DEV_CONFLICT = 0x08;
    /**
     * BIT_DISCONNECTION_SIGNIFICANT: user make &
     * press disconnect on web.
     */
    public static final char BIT_DISCONN_SGNFC = 0x40;
    /**
     * BIT_IS_TOO_STRONG: signal overload
     */
    public static final char BIT_SIGNAL_OVERLOAD = 0x80;       //signal overload
}
