/*
 * Handles a periodic wake-up alarm broadcast by taking a shared partial wake lock, then either
 * dropping it at once when the screen is already on or starting SignalService with the periodic
 * wake-up action. The lock sits in a static field so it can outlive onReceive, and releaseWakeLock
 * is public so code outside this receiver can end it. The 60-second timeout frees the lock even if
 * nobody releases it.
 */
package com.branoro.vitalguarddroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class WakeupReceiver extends BroadcastReceiver {

    private static final String TAG = "WakeupReceiver";
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Returns early while a lock is still held, so repeated alarms reuse one lock instead of
     * stacking several; a lock that has timed out is no longer held, so a new one replaces it.
     */
    private static void acquireWakeLock(Context context) {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "VitalGuard:WakeupReceiver");
            sWakeLock.acquire(60000L); // 60s timeout
            Log.i(TAG, "WakeLock acquired for wake-up chain");
        }
    }

    public static void releaseWakeLock() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
            Log.i(TAG, "WakeLock released");
        }
        // Clearing the field even when nothing was held makes the next acquire build a fresh lock.
        sWakeLock = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Periodic wake-up alarm received");

        acquireWakeLock(context);

        if (PowerManagementHelper.isInteractive(context)) {
            Log.i(TAG, "Device is already interactive (screen on). Skipping wake-up.");
            releaseWakeLock();
            return;
        }

        Log.i(TAG, "Device is idle (screen off). Initiating wake-up.");

        Intent serviceIntent = new Intent(context, SignalService.class);
        serviceIntent.setAction("com.branoro.vitalguarddroid.PERIODIC_WAKEUP");

        // On success the lock stays held after onReceive returns, until it is released elsewhere
        // or the timeout expires; only a failed start releases it here.
        try {
            context.startForegroundService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start foreground service (time limit may be exhausted)", e);
            releaseWakeLock();
        }
    }
}
