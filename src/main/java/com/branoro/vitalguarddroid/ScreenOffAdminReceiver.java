/*
 * Receives the system callbacks sent when this app's device-admin grant is switched on or off, and
 * only logs each change.
 */
package com.branoro.vitalguarddroid;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Device admin receiver for screen-off functionality.
 */
public class ScreenOffAdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "ScreenOffAdmin";

    @Override
    public void onEnabled(Context context, Intent intent) {
        // The log line is the only effect; no state is kept here for other code to read.
        Log.i(TAG, "Device admin enabled \u2014 screen-off capability active");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.i(TAG, "Device admin disabled \u2014 screen-off capability lost");
    }
}
