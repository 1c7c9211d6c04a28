package com.branoro.vitalguarddroid;

/**
 * Defines different types of signal data sources for the monitor
 */
public enum SignalSource {
    /**
     * USB connection
     */
    USB,

    /**
     * Native USB connection
     */
    USB_NATIVE,

    /**
     * Remote TCP server
     */
    REMOTE_TCP,

    /**
     * Local TCP server
     */
    LOCAL_TCP,

    /**
     * Remote WebSocket
     */
    REMOTE_WEBSOCKET
}
