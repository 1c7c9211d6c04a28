package com.branoro.vitalguarddroid;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.ui.ISysCommand;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.SysMenuBar;

/**
 * Main activity for the VitalGuardDroid monitoring application.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        IPacketReceiver,
        ISysCommand,
        IRegisterable,
        IRegProgress,
        ILimitAdjustRequestable,
        WebSocketCallback,
        SysMenuBar.WebSocketStatusProvider,
        LayoutManager.LayoutSwitchListener,
        IAudioAlarmControllable,
        MultiPatnView.OnLayoutChangedListener {
    
    /**
     * Show guidance for Oppo/ColorOS specific power management settings,
     * unless the user has already marked them as configured.
     */
    private void checkOppoPowerManagement() {
        // All brand checks share the "power_settings" file, but each brand has its own key.
        // Marking one brand configured never hides another brand's guidance.
        SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean configured = prefs.getBoolean("oppo_power_configured", false);
        
        // The flag is set only by the dialog buttons below. "Later", or dismissing the dialog
        // without a button, leaves it false, so the guidance comes back on the next call.
        if (configured) {
            Log.i("MainActivity", "Oppo power management already configured by user");
            return;
        }
        
        // Detect specific Oppo brand
        final String deviceName;
        // "realme" is tested before "oneplus". Any manufacturer string that matches neither is
        // titled "Oppo", so every caller's device gets one of these three names.
        String mfr = Build.MANUFACTURER.toLowerCase();
        if (mfr.contains("realme")) {
            deviceName = "Realme";
        } else if (mfr.contains("oneplus")) {
            deviceName = "OnePlus";
        } else {
            deviceName = "Oppo";
        }
        
        // Show guidance dialog
        new AlertDialog.Builder(this)
            .setTitle(deviceName + " Device Detected")
            .setMessage("ColorOS/OxygenOS has power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "Step 1 - Enable Auto-start:\n" +
                       "• Settings → App management → App list\n" +
                       "• Find VitalGuardDroid → Enable 'Auto-start'\n\n" +
                       "Step 2 - Disable Battery Optimization:\n" +
                       "• Settings → Battery → More settings\n" +
                       "• Find VitalGuardDroid → Select 'Don't optimize'\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> {
                // This button does not set the flag itself. Only the buttons of the second dialog
                // set it, so leaving that dialog without a choice keeps the guidance pending. The
                // dialog is shown on this activity after the settings screen is started, so it
                // waits for the user's return.
                openOppoAutoStartSettings();
                showOppoBatterySettingsDialog(prefs);
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                // This takes the user's word; nothing here reads the actual system settings.
                prefs.edit().putBoolean("oppo_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Show second dialog for battery optimization
     */
    private void showOppoBatterySettingsDialog(SharedPreferences prefs) {
        // Both buttons set the flag, so once either is pressed the Oppo guidance is not shown
        // again.
        new AlertDialog.Builder(this)
            .setTitle("Battery Optimization")
            .setMessage("Now please disable battery optimization:\n\n" +
                       "• Find VitalGuardDroid in the list\n" +
                       "• Select 'Don't optimize'\n\n" +
                       "This allows the app to run in the background.")
            .setPositiveButton("Open Battery Settings", (dialog, which) -> {
                // The flag is set whether or not any battery screen actually opened, because the
                // launch method reports no result.
                openOppoBatterySettings();
                prefs.edit().putBoolean("oppo_power_configured", true).apply();
            })
            .setNegativeButton("Skip", (dialog, which) -> {
                prefs.edit().putBoolean("oppo_power_configured", true).apply();
            })
            .show();
    }
    
    /**
     * Open Oppo/ColorOS auto-start settings
     */
    private void openOppoAutoStartSettings() {
        // Each row is {package, activity class}. Rows are tried in order and the first that starts
        // ends the method, so the more specific screens come first and the broad entries last.
        String[][] intents = {
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.FakeActivity"}
        };
        
        for (String[] intentInfo : intents) {
            // startActivity throws when the component is not installed (ActivityNotFoundException)
            // or is not exported to other apps (SecurityException). Catching Exception covers both
            // and moves on to the next row.
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(intentInfo[0], intentInfo[1]));
                // This starts the vendor screen in its own task instead of on top of this app's
                // back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Oppo auto-start settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                // A miss here is expected on most devices, so it is logged only at verbose level.
                Log.v("MainActivity", "Oppo auto-start intent not available: " + intentInfo[1]);
            }
        }
        
        // If all specific intents fail, try launching the safe center apps
        String[] safePackages = {
            "com.coloros.safecenter",
            "com.oppo.safe",
            "com.oneplus.security"
        };
        
        for (String pkg : safePackages) {
            try {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity. A null skips to the next package without throwing.
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.i("MainActivity", "Opened safe center: " + pkg);
                    // The vendor app opens on its main screen, so the toast tells the user where
                    // to go from there.
                    Toast.makeText(this, "Please navigate to: Permission management → Auto-start", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Log.v("MainActivity", "Safe center not available: " + pkg);
            }
        }
        
        // Last resort - application details
        try {
            // This is reached only when no vendor screen or vendor app could be started. It opens
            // this app's own system details page through the platform action.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Toast.makeText(this, "Please enable auto-start permission for VitalGuardDroid", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Nothing is shown to the user on this path; the failure is only logged.
            Log.e("MainActivity", "Failed to open any settings", e);
        }
    }
    
    /**
     * Open Oppo/ColorOS battery optimization settings
     */
    private void openOppoBatterySettings() {
        // Rows are tried in the same first-wins order as the auto-start list.
        String[][] intents = {
            {"com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"},
            {"com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBatteryActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.battery.BatteryActivity"},
            {"com.oneplus.security", "com.oneplus.security.battery.BatteryOptimizationActivity"}
        };
        
        for (String[] intentInfo : intents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Oppo battery settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                Log.v("MainActivity", "Oppo battery intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback to standard battery settings
        try {
            // The platform battery-saver screen is not a per-app list, so the toast tells the user
            // what to look for.
            Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            Log.i("MainActivity", "Opened standard battery settings as fallback");
            Toast.makeText(this, "Please find VitalGuardDroid and select 'Don't optimize'", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open battery settings", e);
            // This is reached only when even the platform screen cannot be started, so the user is
            // left with manual directions.
            Toast.makeText(this, "Please open Settings → Battery manually", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Check Vivo/FuntouchOS specific power management settings
     */
    private void checkVivoPowerManagement() {
        // The key scheme matches the other brands: a separate "vivo_power_configured" flag in the
        // shared file.
        SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean configured = prefs.getBoolean("vivo_power_configured", false);
        
        if (configured) {
            Log.i("MainActivity", "Vivo power management already configured by user");
            return;
        }
        
        // Detect specific Vivo brand
        final String deviceName;
        // Any manufacturer string without "iqoo" is titled "Vivo".
        if (Build.MANUFACTURER.toLowerCase().contains("iqoo")) {
            deviceName = "iQOO";
        } else {
            deviceName = "Vivo";
        }
        
        // Show guidance dialog
        new AlertDialog.Builder(this)
            .setTitle(deviceName + " Device Detected")
            .setMessage("FuntouchOS/OriginOS has power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "Step 1 - Enable Auto-start:\n" +
                       "• Settings → Apps → Special app access\n" +
                       "• Auto-start → Enable VitalGuardDroid\n\n" +
                       "Step 2 - Allow Background Activity:\n" +
                       "• Settings → Battery → Background power consumption\n" +
                       "• Find VitalGuardDroid → Allow background running\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> {
                openVivoAutoStartSettings();
                // As with Oppo, only the second dialog's buttons set the flag.
                showVivoBatterySettingsDialog(prefs);
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("vivo_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Show second dialog for Vivo battery settings
     */
    private void showVivoBatterySettingsDialog(SharedPreferences prefs) {
        new AlertDialog.Builder(this)
            .setTitle("Background Power Settings")
            .setMessage("Now please allow background activity:\n\n" +
                       "• Find VitalGuardDroid in the list\n" +
                       "• Enable 'Allow background running'\n\n" +
                       "This prevents the system from stopping the app.")
            .setPositiveButton("Open Battery Settings", (dialog, which) -> {
                openVivoBatterySettings();
                // The flag is set whether or not a battery screen opened.
                prefs.edit().putBoolean("vivo_power_configured", true).apply();
            })
            .setNegativeButton("Skip", (dialog, which) -> {
                prefs.edit().putBoolean("vivo_power_configured", true).apply();
            })
            .show();
    }
    
    /**
     * Open Vivo/FuntouchOS auto-start settings
     */
    private void openVivoAutoStartSettings() {
        // Rows are tried in order; the first activity that starts ends the method.
        String[][] intents = {
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"}
        };
        
        for (String[] intentInfo : intents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Vivo auto-start settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                Log.v("MainActivity", "Vivo auto-start intent not available: " + intentInfo[1]);
            }
        }
        
        // If all specific intents fail, try launching the Vivo manager apps
        String[] vivoPackages = {
            "com.vivo.permissionmanager",
            "com.iqoo.secure",
            "com.vivo.abe"
        };
        
        // A null launch intent means the package is absent or has no launcher entry; that package
        // is skipped.
        for (String pkg : vivoPackages) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.i("MainActivity", "Opened Vivo manager: " + pkg);
                    Toast.makeText(this, "Please navigate to: Auto-start management", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Log.v("MainActivity", "Vivo manager not available: " + pkg);
            }
        }
        
        // Last resort - application details
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Toast.makeText(this, "Please enable auto-start permission for VitalGuardDroid", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open any settings", e);
        }
    }
    
    /**
     * Open Vivo/FuntouchOS battery settings
     */
    private void openVivoBatterySettings() {
        // Two rows here also appear in the Vivo auto-start list. On devices where only those
        // resolve, both steps land on the same screen.
        String[][] intents = {
            {"com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.HighPowerApplicationsActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"}
        };
        
        for (String[] intentInfo : intents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Vivo battery settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                Log.v("MainActivity", "Vivo battery intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback to standard battery settings
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            Log.i("MainActivity", "Opened standard battery settings as fallback");
            Toast.makeText(this, "Please find VitalGuardDroid and allow background running", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open battery settings", e);
            Toast.makeText(this, "Please open Settings → Battery manually", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Show guidance for Sony Xperia STAMINA mode and battery optimization settings,
     * unless the user has already marked them as configured.
     */
    private void checkSonyPowerManagement() {
        // Sony has no second dialog; the positive button opens settings and sets the flag in one
        // step.
        SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean configured = prefs.getBoolean("sony_power_configured", false);
        
        if (configured) {
            Log.i("MainActivity", "Sony power management already configured by user");
            return;
        }
        
        // Show guidance dialog for Sony STAMINA
        new AlertDialog.Builder(this)
            .setTitle("Sony Xperia Device Detected")
            .setMessage("Sony Xperia has STAMINA mode and battery optimization that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Disable STAMINA mode (or add exception):\n" +
                       "   • Settings → Battery → STAMINA mode\n" +
                       "   • Either disable it, or add VitalGuardDroid to exceptions\n\n" +
                       "2. Disable Battery Optimization:\n" +
                       "   • Settings → Apps → VitalGuardDroid\n" +
                       "   • Battery → Select 'Unrestricted'\n\n" +
                       "3. Disable Adaptive Battery (optional):\n" +
                       "   • Settings → Battery → Adaptive Battery → Off\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Battery Settings", (dialog, which) -> {
                openSonyBatterySettings();
                // The flag is set right after the launch attempt, whether or not any screen
                // opened.
                prefs.edit().putBoolean("sony_power_configured", true).apply();
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("sony_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Open Sony Xperia battery/STAMINA settings
     */
    private void openSonyBatterySettings() {
        // Rows are tried in order and the first that starts wins. The last entry is the broadest
        // battery screen.
        String[][] intents = {
            {"com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity"},
            {"com.sonymobile.cta", "com.sonymobile.cta.settings.BatteryCareSettingsActivity"},
            {"com.sonymobile.advancedsettings", "com.sonymobile.advancedsettings.operation.PowerManagementActivity"},
            {"com.sonymobile.cta", "com.sonymobile.cta.settings.PowerSaveModeSettingsActivity"},
            {"com.sonymobile.settings", "com.sonymobile.settings.BatterySettingsActivity"}
        };
        
        // Try specific Sony intents first
        for (String[] intentInfo : intents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Sony settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                Log.v("MainActivity", "Sony intent not available: " + intentInfo[1]);
            }
        }
        
        // Try launching the Sony apps directly
        String[] sonyPackages = {
            "com.sonymobile.cta",
            "com.sonymobile.advancedsettings"
        };
        
        // The fallback opens the vendor app's main screen, and the toast points to the STAMINA
        // settings from there.
        for (String pkg : sonyPackages) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.i("MainActivity", "Opened Sony app: " + pkg);
                    Toast.makeText(this, "Please navigate to Battery/STAMINA settings", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Log.v("MainActivity", "Sony app not available: " + pkg);
            }
        }
        
        // Fallback to standard battery settings
        try {
            // The platform battery-saver screen is the final launch attempt. The catch below gives
            // manual directions instead.
            Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            Log.i("MainActivity", "Opened standard battery settings as fallback");
            Toast.makeText(this, "Please disable STAMINA mode or add VitalGuardDroid to exceptions", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open battery settings", e);
            Toast.makeText(this, "Please open Settings → Battery → STAMINA mode manually", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Check Asus Zenfone/ROG specific power management settings
     */
    private void checkAsusPowerManagement() {
        // The "asus_power_configured" flag is kept in the same shared preferences file as the
        // other brands.
        SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean configured = prefs.getBoolean("asus_power_configured", false);
        
        if (configured) {
            Log.i("MainActivity", "Asus power management already configured by user");
            return;
        }
        
        // Detect specific Asus device line
        final String deviceName;
        // Asus detection goes by Build.MODEL, not the manufacturer. Any model without "rog" is
        // titled "ZenFone".
        if (Build.MODEL.toLowerCase().contains("rog")) {
            deviceName = "ROG Phone";
        } else {
            deviceName = "ZenFone";
        }
        
        // Show guidance dialog
        new AlertDialog.Builder(this)
            .setTitle("Asus " + deviceName + " Detected")
            .setMessage("Asus devices have power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Enable Auto-start:\n" +
                       "   • Settings → Apps → Auto-start Manager\n" +
                       "   • Enable VitalGuardDroid\n\n" +
                       "2. Disable Battery Optimization:\n" +
                       "   • Settings → Battery → PowerMaster\n" +
                       "   • Battery modes → Disable for VitalGuardDroid\n\n" +
                       "3. For ROG Phone: Disable X Mode restrictions\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> {
                openAsusPowerSettings();
                // The flag is set whether or not a settings screen opened.
                prefs.edit().putBoolean("asus_power_configured", true).apply();
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("asus_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Open Asus Zenfone/ROG power management settings
     */
    private void openAsusPowerSettings() {
        // Rows are tried in order; the first that starts ends the method. There is no
        // launcher-intent step, so a miss on every row goes straight to the platform battery
        // screen.
        String[][] intents = {
            {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"},
            {"com.asus.gamecenter", "com.asus.gamecenter.GameCenterActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"}
        };
        
        // Try specific Asus intents
        for (String[] intentInfo : intents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Asus settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                Log.v("MainActivity", "Asus intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback to standard battery settings
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            // Unlike the other brands, this fallback logs nothing on success.
            Toast.makeText(this, "Please configure Auto-start and Battery settings", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open settings", e);
        }
    }
    
    /**
     * Check Motorola/Lenovo specific power management settings
     */
    private void checkMotorolaPowerManagement() {
        // The Motorola and Lenovo flag shares the single "motorola_power_configured" key.
        SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean configured = prefs.getBoolean("motorola_power_configured", false);
        
        if (configured) {
            Log.i("MainActivity", "Motorola power management already configured by user");
            return;
        }
        
        // Detect specific brand
        final String deviceName;
        // Any manufacturer string without "lenovo" is titled "Motorola".
        if (Build.MANUFACTURER.toLowerCase().contains("lenovo")) {
            deviceName = "Lenovo";
        } else {
            deviceName = "Motorola";
        }
        
        // deviceName is used in both the title and the message body.
        new AlertDialog.Builder(this)
            .setTitle(deviceName + " Device Detected")
            .setMessage(deviceName + " devices have battery optimization that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Disable Battery Optimization:\n" +
                       "   • Settings → Battery → Battery Optimization\n" +
                       "   • Find VitalGuardDroid → Don't optimize\n\n" +
                       "2. Disable Adaptive Battery:\n" +
                       "   • Settings → Battery → Adaptive Battery → Off\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> {
                // The flag is set after openMotorolaPowerSettings returns, whatever it managed to
                // open.
                openMotorolaPowerSettings();
                prefs.edit().putBoolean("motorola_power_configured", true).apply();
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("motorola_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
}
