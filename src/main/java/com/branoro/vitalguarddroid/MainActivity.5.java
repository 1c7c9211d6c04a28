package com.branoro.vitalguarddroid;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;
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
        MultiPatnView.OnLayoutChangedListener
{
    
    // Vendor-specific power-management helpers: each one shows a setup dialog for a device
    // brand or opens that brand's battery or auto-start settings screen.

    // Motorola/Lenovo: Power management
    private void openMotorolaPowerSettings() {
        String[][] motorolaIntents = {
            {"com.motorola.ccc.devicemanagement", "com.motorola.ccc.devicemanagement.ui.battery.BatteryActivity"},
            {"com.motorola.actions", "com.motorola.actions.settings.SettingsActivity"},
            {"com.lenovo.lsf.user", "com.lenovo.lsf.user.activities.SplashActivity"}
        };
        
        // Candidates are tried in array order and the first that starts wins. startActivity throws
        // when a component is not installed or not exported, and the catch moves on to the next
        // entry. The fallback below runs only when every entry has failed.
        for (String[] intentInfo : motorolaIntents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                // NEW_TASK starts the other app's screen in its own task. The fallback intents
                // below do not set it and open in the current task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.util.Log.i("MainActivity", "Opened Motorola settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                // A missing component is the expected case on most devices, so it is logged at
                // verbose level and not treated as an error.
                android.util.Log.v("MainActivity", "Motorola intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback
        try {
            // This action opens the list of all apps rather than this app's entry, which is why
            // the toast asks the user to find the app.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, "Please find VitalGuardDroid and disable optimization", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            try {
                // This literal is the value of Settings.ACTION_BATTERY_SAVER_SETTINGS. It is tried
                // only when the battery-optimization list could not be opened.
                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                startActivity(intent);
            } catch (Exception e2) {
                // When both screens fail the user gets no message; the failure is only logged.
                android.util.Log.e("MainActivity", "Failed to open settings", e2);
            }
        }
    }
    
    // Google Pixel: Adaptive Battery management
    private void checkGooglePowerManagement() {
        // Check if already configured by user
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        // Once the brand's flag is true this method returns before building the dialog. Each brand
        // keeps its own key in the shared "power_settings" file, so a flag for one brand does not
        // hide another brand's dialog.
        if (prefs.getBoolean("google_power_configured", false)) {
            android.util.Log.i("MainActivity", "Google Pixel power management already configured by user");
            return;
        }
        
        // Show info dialog about Pixel configuration
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Google Pixel Device Detected")
            .setMessage("Pixel devices have Adaptive Battery that may restrict VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Disable Battery Optimization:\n" +
                       "   • Settings → Apps → VitalGuardDroid\n" +
                       "   • Battery → Unrestricted\n\n" +
                       "2. Disable Adaptive Battery (optional):\n" +
                       "   • Settings → Battery → Adaptive preferences\n" +
                       "   • Adaptive Battery → Off\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    // The flag is written even when no settings screen could be opened, because
                    // the open method catches every exception and returns normally. After "Open
                    // Settings" this dialog is not shown again either way.
                    openGooglePowerSettings();
                    // Mark as configured (user attempted to configure)
                    prefs.edit().putBoolean("google_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                // User already configured
                prefs.edit().putBoolean("google_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Opens this app's detail page first, then the battery saver screen. If both fail, the failure
     * is only logged.
     */
    private void openGooglePowerSettings() {
        try {
            // Open app info page
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI selects this app's own detail page. The toast tells the user
            // which entry to change there.
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            // The toast is reached only if startActivity did not throw, so it never appears over a
            // screen that failed to open.
            Toast.makeText(this, "Please tap Battery → Select 'Unrestricted'", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            try {
                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                startActivity(intent);
            } catch (Exception e2) {
                android.util.Log.e("MainActivity", "Failed to open settings", e2);
            }
        }
    }
    
    // Meizu: Flyme power management
    private void checkMeizuPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        if (prefs.getBoolean("meizu_power_configured", false)) {
            android.util.Log.i("MainActivity", "Meizu power management already configured by user");
            return;
        }
        
        // "Later" has no listener, so it dismisses without writing the flag, and the dialog
        // appears again the next time this method runs. The same holds for closing the dialog by
        // tapping outside it or pressing back.
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Meizu Device Detected")
            .setMessage("Flyme OS has power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Enable Auto-start:\n" +
                       "   • Security → Permissions → Auto-start\n" +
                       "   • Enable VitalGuardDroid\n\n" +
                       "2. Disable Battery Optimization:\n" +
                       "   • Settings → Battery → Power saving mode\n" +
                       "   • Add VitalGuardDroid to whitelist\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    openMeizuPowerSettings();
                    prefs.edit().putBoolean("meizu_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("meizu_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Tries the listed Meizu components in order, then the platform battery saver screen.
     */
    private void openMeizuPowerSettings() {
        String[][] meizuIntents = {
            {"com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
            {"com.meizu.safe", "com.meizu.safe.SecurityMainActivity"},
            {"com.meizu.powersave", "com.meizu.powersave.PowerSaveActivity"}
        };
        
        for (String[] intentInfo : meizuIntents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.util.Log.i("MainActivity", "Opened Meizu settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                android.util.Log.v("MainActivity", "Meizu intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback
        try {
            // The toast is skipped if this screen also fails; the failure is only logged.
            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, "Please configure auto-start and battery settings", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to open settings", e);
        }
    }
    
    // Nokia/HMD: Evenwell power management
    private void checkNokiaPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        if (prefs.getBoolean("nokia_power_configured", false)) {
            android.util.Log.i("MainActivity", "Nokia power management already configured by user");
            return;
        }
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Nokia Device Detected")
            .setMessage("Nokia devices have Evenwell power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Disable Battery Optimization:\n" +
                       "   • Settings → Apps → VitalGuardDroid\n" +
                       "   • Battery → Don't optimize\n\n" +
                       "2. Disable DuraSpeed (if present):\n" +
                       "   • Settings → Battery → DuraSpeed → Off\n" +
                       "   • Or add VitalGuardDroid to exceptions\n\n" +
                       "3. Disable Adaptive Battery:\n" +
                       "   • Settings → Battery → Adaptive Battery → Off\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    openNokiaPowerSettings();
                    prefs.edit().putBoolean("nokia_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("nokia_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Both candidates belong to the same package, so a device without that package skips straight
     * to this app's detail page.
     */
    private void openNokiaPowerSettings() {
        String[][] nokiaIntents = {
            {"com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.PowerSavingActivity"},
            {"com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"}
        };
        
        for (String[] intentInfo : nokiaIntents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.util.Log.i("MainActivity", "Opened Nokia settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                android.util.Log.v("MainActivity", "Nokia intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback: Open app info
        try {
            // The fallback opens this app's own page, not the full optimization list, so the toast
            // names the entry to change directly.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Toast.makeText(this, "Please tap Battery → Don't optimize", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to open settings", e);
        }
    }
    
    // ZTE/Nubia: Power management
    private void checkZtePowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        if (prefs.getBoolean("zte_power_configured", false)) {
            android.util.Log.i("MainActivity", "ZTE power management already configured by user");
            return;
        }
        
        // Any manufacturer string containing "nubia" is titled Nubia. Every other caller of this
        // method, whatever its manufacturer, is titled ZTE.
        String brandName = android.os.Build.MANUFACTURER.toLowerCase().contains("nubia") ? "Nubia" : "ZTE";
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(brandName + " Device Detected")
            .setMessage(brandName + " devices have power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Enable Auto-start:\n" +
                       "   • Settings → Apps → App Management\n" +
                       "   • Auto-start → Enable VitalGuardDroid\n\n" +
                       "2. Disable Battery Optimization:\n" +
                       "   • Settings → Battery → Battery optimization\n" +
                       "   • Find VitalGuardDroid → Don't optimize\n\n" +
                       "3. For Red Magic: Check Game Space settings\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    openZtePowerSettings();
                    prefs.edit().putBoolean("zte_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("zte_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * The list mixes ZTE and Nubia packages. Whichever is installed first in array order is
     * opened, regardless of the brand name shown in the dialog.
     */
    private void openZtePowerSettings() {
        String[][] zteIntents = {
            {"com.zte.heartyservice", "com.zte.heartyservice.autostart.AutoStartManagerActivity"},
            {"cn.nubia.powersave", "cn.nubia.powersave.PowerModeActivity"},
            {"cn.nubia.gameboost", "cn.nubia.gameboost.GameBoostActivity"},
            {"com.zte.powersavemode", "com.zte.powersavemode.PowerSaveModeActivity"}
        };
        
        for (String[] intentInfo : zteIntents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.util.Log.i("MainActivity", "Opened ZTE settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                android.util.Log.v("MainActivity", "ZTE intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback: Battery optimization settings
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, "Please find VitalGuardDroid and disable optimization", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to open settings", e);
        }
    }
    
    // Tecno/Infinix/itel: HiOS power management
    private void checkTecnoPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        if (prefs.getBoolean("tecno_power_configured", false)) {
            android.util.Log.i("MainActivity", "Tecno power management already configured by user");
            return;
        }
        
        // The brand only changes the dialog text, not which settings screens are tried. Anything
        // not matching "infinix" or "itel" is titled Tecno.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        String brandName = "Tecno";
        if (manufacturer.contains("infinix")) {
            brandName = "Infinix";
        } else if (manufacturer.contains("itel")) {
            brandName = "itel";
        }
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(brandName + " Device Detected")
            .setMessage(brandName + " devices have HiOS/XOS power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Enable Auto-start:\n" +
                       "   • Phone Master → Auto-start Management\n" +
                       "   • Enable VitalGuardDroid\n\n" +
                       "2. Disable Battery Optimization:\n" +
                       "   • Settings → Battery → Battery optimization\n" +
                       "   • Find VitalGuardDroid → Don't optimize\n\n" +
                       "3. Add to Protected Apps:\n" +
                       "   • Phone Master → Protected Apps\n" +
                       "   • Add VitalGuardDroid\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    openTecnoPowerSettings();
                    prefs.edit().putBoolean("tecno_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("tecno_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * There are three stages: specific Phone Master screens, then Phone Master's launcher entry,
     * then the platform battery saver screen.
     */
    private void openTecnoPowerSettings() {
        // Try Phone Master first
        String[][] tecnoIntents = {
            {"com.transsion.phonemaster", "com.cxstar.autostart.AutoStartManagementActivity"},
            {"com.transsion.phonemaster", "com.transsion.phonemaster.MainActivity"},
            {"com.transsion.phonemaster", "com.cxstar.main.MainActivity"},
            {"com.transsion.phonemaster", "com.cxstar.powersave.PowerCenterActivity"}
        };
        
        for (String[] intentInfo : tecnoIntents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.util.Log.i("MainActivity", "Opened Tecno settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                android.util.Log.v("MainActivity", "Tecno intent not available: " + intentInfo[1]);
            }
        }
        
        // Try launching Phone Master
        try {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry. That case falls through to the fallback without throwing, so it needs the
            // null check as well as the catch.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.transsion.phonemaster");
            if (intent != null) {
                // setFlags replaces any flags already on the returned intent, leaving only
                // NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(this, "Please go to Auto-start Management", Toast.LENGTH_LONG).show();
                // Returning here keeps the fallback from opening a second screen on top of Phone
                // Master.
                return;
            }
        } catch (Exception e) {
            android.util.Log.v("MainActivity", "Phone Master not available");
        }
        
        // Fallback: Battery settings
        try {
            // Unlike the other fallbacks, this final screen shows no toast.
            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to open settings", e);
        }
    }
    
    // Nothing: Battery optimization
    private void checkNothingPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        if (prefs.getBoolean("nothing_power_configured", false)) {
            android.util.Log.i("MainActivity", "Nothing power management already configured by user");
            return;
        }
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Nothing Phone Detected")
            .setMessage("Nothing OS has battery optimization that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Disable Battery Optimization:\n" +
                       "   • Settings → Apps → VitalGuardDroid\n" +
                       "   • Battery → Unrestricted\n\n" +
                       "2. Disable Adaptive Battery:\n" +
                       "   • Settings → Battery → Adaptive preferences\n" +
                       "   • Adaptive Battery → Off\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    openNothingPowerSettings();
                    prefs.edit().putBoolean("nothing_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("nothing_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Opens this app's detail page and falls back to the battery saver screen.
     */
    private void openNothingPowerSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Toast.makeText(this, "Please tap Battery → Select 'Unrestricted'", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            try {
                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                startActivity(intent);
            } catch (Exception e2) {
                android.util.Log.e("MainActivity", "Failed to open settings", e2);
            }
        }
    }
    
    // LG: Power management
    private void checkLgPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        if (prefs.getBoolean("lg_power_configured", false)) {
            android.util.Log.i("MainActivity", "LG power management already configured by user");
            return;
        }
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("LG Device Detected")
            .setMessage("LG devices have power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Disable Battery Optimization:\n" +
                       "   • Settings → Battery → Battery optimization\n" +
                       "   • Find VitalGuardDroid → Don't optimize\n\n" +
                       "2. Disable Background Restrictions:\n" +
                       "   • Settings → Apps → VitalGuardDroid\n" +
                       "   • Battery → Allow background activity\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    openLgPowerSettings();
                    prefs.edit().putBoolean("lg_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("lg_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * The last candidate belongs to the platform Settings package rather than an LG one. It is
     * reached only after both LG packages have failed.
     */
    private void openLgPowerSettings() {
        String[][] lgIntents = {
            {"com.lge.smartdoctor", "com.lge.smartdoctor.MainActivity"},
            {"com.lge.powersavingmode", "com.lge.powersavingmode.PowerSavingModeSettingsActivity"},
            {"com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity"}
        };
        
        for (String[] intentInfo : lgIntents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.util.Log.i("MainActivity", "Opened LG settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                android.util.Log.v("MainActivity", "LG intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback
        try {
            // This runs only if all three components above failed to start, including the platform
            // Settings one.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, "Please find VitalGuardDroid and disable optimization", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to open settings", e);
        }
    }
    
    // HTC: Power management
    private void checkHtcPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        if (prefs.getBoolean("htc_power_configured", false)) {
            android.util.Log.i("MainActivity", "HTC power management already configured by user");
            return;
        }
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("HTC Device Detected")
            .setMessage("HTC devices have Boost+ and power management that may stop VitalGuardDroid.\n\n" +
                       "Please configure the following:\n\n" +
                       "1. Disable Battery Optimization:\n" +
                       "   • Settings → Power → Battery optimization\n" +
                       "   • Find VitalGuardDroid → Don't optimize\n\n" +
                       "2. Configure Boost+ (if installed):\n" +
                       "   • Open Boost+ → Smart Boost\n" +
                       "   • Add VitalGuardDroid to exceptions\n\n" +
                       "This ensures continuous patient monitoring.")
            .setPositiveButton("Open Settings", (dialog, which) -> 
                {
                    openHtcPowerSettings();
                    prefs.edit().putBoolean("htc_power_configured", true).apply();
                })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("htc_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Tries both HTC tools in order and falls back to the full battery optimization list.
     */
    private void openHtcPowerSettings() {
        String[][] htcIntents = {
            {"com.htc.pitroad", "com.htc.pitroad.MainActivity"},
            {"com.htc.htcpowermanager", "com.htc.htcpowermanager.PowerSaverActivity"}
        };
        
        for (String[] intentInfo : htcIntents) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.util.Log.i("MainActivity", "Opened HTC settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                android.util.Log.v("MainActivity", "HTC intent not available: " + intentInfo[1]);
            }
        }
        
        // Fallback
        try {
            // As with the other brands, this list shows every app, so the toast asks the user to
            // find this one.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, "Please find VitalGuardDroid and disable optimization", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to open settings", e);
        }
    }
}
