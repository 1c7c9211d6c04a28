package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for D2xxManager of FTDI's D2XX Android driver (com.ftdi.j2xx), which is not served
 * here: it lists the FTDI devices on the USB bus and opens one. The devices are the FT_Device
 * stand-ins that a test or the start command plugs in with attach().
 */
public class D2xxManager {
    private static final D2xxManager instance = new D2xxManager();
    private static final List<FT_Device> attached = new ArrayList<>();

    /** Plugs a device in, as if it had been attached to the USB bus. */
    public static synchronized void attach(FT_Device device) {
        attached.add(device);
    }

    public static D2xxManager getInstance(Context context) {
        return instance;
    }

    public int createDeviceInfoList(Context context) {
        synchronized (D2xxManager.class) {
            return attached.size();
        }
    }

    /** Returns the opened device at index, or null when there is none. */
    public FT_Device openByIndex(Context context, int index) {
        synchronized (D2xxManager.class) {
            return index >= 0 && index < attached.size() ? attached.get(index) : null;
        }
    }
}
