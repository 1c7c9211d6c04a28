package com.branoro.vitalguarddroid;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper class for managing battery optimization and power saving features
 * Ensures the app continues running reliably in background
 */
public class PowerManagementHelper {
    private static final String TAG = "PowerManagementHelper";

    /**
     * Check if the app is exempt from battery optimizations
     * @param context Application or Activity context
     * @return true if exempt from battery optimization (good for continuous operation)
     */
    public static boolean isIgnoringBatteryOptimizations(@NonNull Context context) {
        // If no PowerManager is available this reports exempt, so callers will not prompt the user
        // to change the setting.
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
            Log.i(TAG, "Battery optimization status: " + (isIgnoring ? "EXEMPT" : "OPTIMIZED"));
            return isIgnoring;
        }
        return true; // Assume exempt if can't check
    }

    /**
     * Guide user to disable battery optimization
     * Opens system settings to battery optimization page
     *
     * @param context Context used to start the settings screen
     */
    public static void openBatteryOptimizationSettings(@NonNull Context context) {
        try {
            // This opens the system list of all apps. The user has to find this app there, unlike
            // the per-package request intent.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Required when starting from non-Activity
            context.startActivity(intent);
            Log.i(TAG, "Opened battery optimization settings");
        } catch (Exception e) {
            // openAppSettings catches its own failures, so this method never throws.
            Log.e(TAG, "Failed to open battery optimization settings", e);
            // Fallback: open app details settings
            openAppSettings(context);
        }
    }

    /**
     * Request battery optimization exemption from within the app
     * Returns Intent that is to be launched from an Activity
     *
     * @return Intent for requesting exemption, or null if already exempt
     */
    @Nullable
    public static Intent getBatteryOptimizationExemptionIntent(@NonNull Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A missing PowerManager also yields null, so null does not always mean the app is
        // confirmed exempt.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            // The platform only honours this action if the manifest declares the
            // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission. No NEW_TASK flag is set, so the
            // caller must launch it from an Activity.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            Log.i(TAG, "Created battery optimization exemption request intent");
            return intent;
        }

        Log.i(TAG, "Battery optimization already disabled");
        return null; // Already exempt, no need to request
    }

    /**
     * Open app's detail settings page
     * Allows user to manually configure power settings
     * @param context Context used to start the settings screen
     */
    public static void openAppSettings(@NonNull Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(TAG, "Opened app settings");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open app settings", e);
        }
    }

    /**
     * Check if the device is in Doze mode
     * Doze mode restricts background network access and defers jobs/alarms
     * @return true if device is in Doze mode
     */
    public static boolean isDeviceInDozeMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            boolean isDozing = pm.isDeviceIdleMode();
            Log.v(TAG, "Device Doze mode: " + isDozing);
            return isDozing;
        }
        // With no PowerManager this reports not dozing, so callers go ahead as if background work
        // is allowed.
        return false;
    }

    /**
     * Check if the device is currently interactive (screen on)
     * @param context Application context
     * @return true if device is interactive
     */
    public static boolean isInteractive(@NonNull Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            boolean isInteractive = pm.isInteractive();
            Log.v(TAG, "Device interactive: " + isInteractive);
            return isInteractive;
        }
        // This defaults to true, the opposite of the Doze check's default.
        return true; // Assume interactive if can't check
    }

    /**
     * Get battery optimization status as human-readable string
     * @param context Application or Activity context
     * @return Status string for logging/debugging
     */
    @NonNull
    public static String getBatteryOptimizationStatus(@NonNull Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            String packageName = context.getPackageName();
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
            boolean isDozing = pm.isDeviceIdleMode();
            boolean isInteractive = pm.isInteractive();

            return String.format("Battery Optimization: %s | Doze: %s | Interactive: %s",
                    isIgnoring ? "EXEMPT" : "ENABLED",
                    isDozing ? "YES" : "NO",
                    isInteractive ? "YES" : "NO");
        }
        return "Battery Optimization: N/A (Android < 6.0)";
    }

    /**
     * Log comprehensive power management status
     * @param context Application or Activity context
     */
    public static void logPowerStatus(@NonNull Context context) {
        Log.i(TAG, "=== Power Management Status ===");
        Log.i(TAG, getBatteryOptimizationStatus(context));

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Additional status checks
            Log.i(TAG, "Power Save Mode: " + pm.isPowerSaveMode());
            Log.i(TAG, "Location Power Save Mode: " + pm.getLocationPowerSaveMode());
        }
        Log.i(TAG, "===============================");
    }

    /**
     * Wake up the device if possible
     * Note: This is limited by Android's security model
     * @param activity Activity context
     */
    public static void wakeUpDevice(@Nullable Activity activity) {
        // A null activity is a silent no-op with no log entry.
        if (activity == null) return;

        // Set flags to wake up from lock screen
        activity.setShowWhenLocked(true);
        // These window flags only take effect while this activity is in front of the lock screen.
        activity.setTurnScreenOn(true);

        // Dismiss keyguard if possible
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // A null callback means the outcome of the dismiss request is never reported back.
            keyguardManager.requestDismissKeyguard(activity, null);
        }

        // Force wake lock to keep screen on temporarily
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. ON_AFTER_RELEASE keeps it
            // lit briefly after the lock ends.
            int wakeLockFlags = PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE;
            android.os.PowerManager.WakeLock wl = pm.newWakeLock(wakeLockFlags, "VitalGuard:WakeUpLock");
            // The timeout makes the system release the lock after 3000 ms, so no explicit release
            // is needed. Each call creates a separate lock.
            wl.acquire(3000L); // Hold for 3 seconds
        }

        Log.i(TAG, "Attempted to wake up device");
    }

    /**
     * Manufacturer-specific guidance messages
     * Different OEMs have different battery optimization policies
     */
    @NonNull
    public static String getManufacturerSpecificGuidance() {
        // Substring checks run in order and the first match wins, so "redmi" devices get the
        // Xiaomi text.
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            // The returned text contains HTML tags and must be rendered as HTML rather than set as
            // plain text.
            return "<b>Xiaomi/MIUI:</b><br>" +
                   "1. Settings → Battery & performance → App battery saver<br>" +
                   "2. Find VitalGuardDroid → Select 'No restrictions'<br>" +
                   "3. Security → Permissions → Autostart → Enable VitalGuardDroid";
        }

        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            return "<b>Huawei/EMUI:</b><br>" +
                   "1. Settings → Battery → App launch<br>" +
                   "2. Find VitalGuardDroid → Manage manually<br>" +
                   "3. Enable: Auto-launch, Secondary launch, Run in background";
        }

        if (manufacturer.contains("samsung")) {
            return "<b>Samsung/One UI:</b><br>" +
                   "1. Settings → Device care → Battery<br>" +
                   "2. App power management → Apps that won't be put to sleep<br>" +
                   "3. Add VitalGuardDroid to the list";
        }

        if (manufacturer.contains("oneplus")) {
            return "<b>OnePlus/OxygenOS:</b><br>" +
                   "1. Settings → Battery → Battery optimization<br>" +
                   "2. Find VitalGuardDroid → Don't optimize";
        }

        if (manufacturer.contains("oppo") || manufacturer.contains("realme")) {
            return "<b>OPPO/ColorOS:</b><br>" +
                   "1. Settings → Battery → App battery management<br>" +
                   "2. Find VitalGuardDroid → Disable optimization";
        }

        if (manufacturer.contains("vivo")) {
            return "<b>Vivo/FuntouchOS:</b><br>" +
                   "1. Settings → Battery → Background power consumption management<br>" +
                   "2. Find VitalGuardDroid → Allow background activity";
        }

        // Default for stock Android or unknown manufacturers
        return "<b>Standard Android:</b><br>" +
               "1. Settings → Apps → VitalGuardDroid<br>" +
               "2. Battery → Select 'Unrestricted'";
    }
}
