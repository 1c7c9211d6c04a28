package com.branoro.vitalguarddroid;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.register.Ant;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.ui.AxisScale;
import com.branoro.vitalsign.ui.ISysCommand;
import com.branoro.vitalsign.ui.TrendChartAxisFactory;
import com.branoro.vitalsign.ui.TrendQueue;
import com.branoro.vitalsign.ui.VitalTrend;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the vital-sign trend chart, starts SignalService with the connection settings as intent
 * extras, and walks the user through battery and manufacturer power settings so monitoring keeps
 * running in the background.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, IPacketReceiver, ISysCommand, IRegisterable, IRegProgress, ILimitAdjustRequestable, WebSocketCallback, SysMenuBar.WebSocketStatusProvider, LayoutManager.LayoutSwitchListener, IAudioAlarmControllable, MultiPatnView.OnLayoutChangedListener {

    // Trend queues
    private TrendQueue m_tqHR;
    private TrendQueue m_tqRR;
    private TrendQueue m_tqTP;

    // Trend view
    private TrendView mTrendView = null;

    // local signal source
    private SignalSource mMainSignalSource = SignalSource.LOCAL_TCP;

    private String mWsSignalServiceUrl;

    private String mRemoteTcpIp = "192.168.1.150";
    private int mRemoteTcpPort = 4001;

    private String mLocalTcpIp = "192.168.56.1";
    private int mLocalTcpPort = 4004;

    /**
     * Cloud transmit is on unless changed before the service starts.
     */
    private boolean mCloudTransmitEnable = true;

    private String mCloudIp = "192.168.1.175";
    private int mCloudCmdPort = 3004;
    private int mCloudSigPort = 5001;

    private boolean mEnableHopping = false; // RF channel hopping disabled by default
    /**
     * Empty by default, so the service receives a zero-length "hopping_channels" array.
     */
    private final List<Integer> mHoppingChannels = new ArrayList<>();

    private List<Ant> mAnts = new ArrayList<>(); // Start empty
    private RegPanel mRegPanelPatn = new RegPanel();

    /**
     * Builds five scales and three trend queues (HR, RR, TP).
     */
    private void initTrendView() {

        // create queues
        m_tqHR = new TrendQueue();
        m_tqRR = new TrendQueue();
        m_tqTP = new TrendQueue();

        // add 5 Scales (HR, RR, TP, BP, SpO2)
        int channelHR = 0;
        Pair<Integer,AxisScale> axHR = TrendChartAxisFactory.Generate(channelHR, 200.0F, 0.0F, true);
        mTrendView.AddScale(axHR.first, axHR.second);

        int channelRR = 10;
        Pair<Integer,AxisScale> axRR = TrendChartAxisFactory.Generate(channelRR, 40.0F, 0.0F, true);
        mTrendView.AddScale(axRR.first, axRR.second);

        int channelTP = 20;
        Pair<Integer,AxisScale> axTP = TrendChartAxisFactory.Generate(channelTP, 41.0F, 25.0F, true);
        mTrendView.AddScale(axTP.first, axTP.second);

        int channelBP = 30;
        Pair<Integer,AxisScale> axBP = TrendChartAxisFactory.Generate(channelBP, 200.0F, 0.0F, true);
        mTrendView.AddScale(axBP.first, axBP.second);

        int channelSpO = 40;
        Pair<Integer,AxisScale> axSpO = TrendChartAxisFactory.Generate(channelSpO, 100.0F, 60.0F, true);
        mTrendView.AddScale(axSpO.first, axSpO.second);

        // add 3 Trends and connect to existing Scales
        mTrendView.AddTrendQueue(VitalTrend.TREND_HR, m_tqHR, VitalTrend.TREND_HR);
        mTrendView.AddTrendQueue(VitalTrend.TREND_RR, m_tqRR, VitalTrend.TREND_RR);
        mTrendView.AddTrendQueue(VitalTrend.TREND_TP, m_tqTP, VitalTrend.TREND_TP);

        // Initialize data
        final int totalTime = 36384;
        final int drawSize = 4548;
        m_tqHR.Capacity(totalTime);
        m_tqHR.DrawSize(drawSize);

        m_tqRR.Capacity(totalTime);
        m_tqRR.DrawSize(drawSize);

        m_tqTP.Capacity(totalTime);
        m_tqTP.DrawSize(drawSize);

        // initialize View
        mTrendView.UpdateView();
    }

    /**
     * mTrendView starts as null, so it must be assigned before this runs, or initTrendView throws
     * on the first AddScale.
     */
    private void createTrendView() {
        // create trend view components (Scales, Queues and Trends)
        initTrendView();
    }

    /**
     * Every connection setting below is read from fields at call time, so they must be final
     * before this runs.
     */
    private void startAndBindSignalService() {

        Intent signalServiceIntent = new Intent(this, SignalService.class);

        // tell signal service to use which signal source
        signalServiceIntent.putExtra("signal_source", mMainSignalSource);

        // WebSocket server URL
        signalServiceIntent.putExtra("ws_server_url", mWsSignalServiceUrl);

        // tell signal service remote tcp ip/port
        signalServiceIntent.putExtra("remote_tcp_ip", mRemoteTcpIp);
        signalServiceIntent.putExtra("remote_tcp_port", mRemoteTcpPort);

        // tell signal service local tcp ip/port
        signalServiceIntent.putExtra("local_tcp_ip", mLocalTcpIp);
        signalServiceIntent.putExtra("local_tcp_port", mLocalTcpPort);

        // cloud control
        signalServiceIntent.putExtra("cloud_enable", mCloudTransmitEnable);
        signalServiceIntent.putExtra("cloud_ip", mCloudIp);
        signalServiceIntent.putExtra("cloud_cmd_port", mCloudCmdPort);
        signalServiceIntent.putExtra("cloud_sig_port", mCloudSigPort);

        // registration panel
        signalServiceIntent.putExtra("reg_panel", mRegPanelPatn);

        // parameters from Ant0
        if (mAnts.size() > 0) {
            Ant a0 = mAnts.get(0);
            signalServiceIntent.putExtra("a0_ch", a0.rf.channel);
            signalServiceIntent.putExtra("a0_ip", a0.net.ip);
            signalServiceIntent.putExtra("a0_port", a0.net.port);
        }

        // Pass hopping configuration
        signalServiceIntent.putExtra("enable_hopping", mEnableHopping);
        // Intent extras take int[] but not List<Integer>, so the list is unboxed into an array; an
        // empty list gives a zero-length array, never null.
        int[] channels = new int[mHoppingChannels.size()];
        for (int k = 0; k < channels.length; k++) {
            channels[k] = mHoppingChannels.get(k);
        }
        signalServiceIntent.putExtra("hopping_channels", channels);

        // Started before binding so the service keeps running on its own after the activity
        // unbinds; startForegroundService obliges the service to call startForeground soon after
        // it starts, or the platform stops it.
        startForegroundService(signalServiceIntent);
        // The same intent is used for binding, so the service sees identical extras whether it is
        // reached through onStartCommand or onBind.
        bindService(signalServiceIntent, mServiceConn, BIND_AUTO_CREATE);
    }

    /**
     * Request battery optimization exemption on startup
     * This allows VitalGuardDroid to run continuously without Android Doze mode killing USB receiving
     */
    private void checkAndRequestBatteryOptimizationExemption() {
        // getSystemService may return null, in which case the exemption dialog is skipped and only
        // the manufacturer check runs.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            new AlertDialog.Builder(this)
                .setTitle("Battery Optimization")
                .setMessage(
                    "VitalGuardDroid needs to run continuously to monitor patient vital signs.\n\n" +
                    "Please disable battery optimization to prevent data loss when the screen is off.\n\n" +
                    "Tap 'Allow' on the next screen."
                )
                .setPositiveButton("Continue", (dialog, which) -> {
                    try {
                        // This action needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission in
                        // the manifest. It throws if no activity handles it, which the catch below
                        // turns into the generic settings fallback.
                        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Failed to request battery optimization exemption", e);
                        // Fallback
                        PowerManagementHelper.openBatteryOptimizationSettings(this);
                    }

                    // Also check for manufacturer-specific power management
                    checkManufacturerPowerManagement();
                })
                .setNegativeButton("Later", null)
                .show();
        } else {
            // When the exemption is already granted, no dialog is shown and only the manufacturer
            // check remains.
            Log.i("MainActivity", "Battery optimization already disabled - USB receiving will work reliably");
            // Still check manufacturer-specific settings even if standard optimization is disabled
            checkManufacturerPowerManagement();
        }
    }

    /**
     * Check for manufacturer-specific power management and guide user to configure
     */
    private void checkManufacturerPowerManagement() {
        // Matching uses substrings and the first branch that matches wins, so the order of the
        // branches decides which guide a device gets.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();

        if (manufacturer.contains("samsung")) {
            checkSamsungPowerManagement();
        } else if (manufacturer.contains("xiaomi") ||
                   manufacturer.contains("redmi") ||
                   manufacturer.contains("poco")) {
            checkXiaomiPowerManagement();
        } else if (manufacturer.contains("huawei") ||
                   manufacturer.contains("honor")) {
            checkHuaweiPowerManagement();
        } else if (manufacturer.contains("oppo") ||
                   manufacturer.contains("realme") ||
                   manufacturer.contains("oneplus")) {
            checkOppoPowerManagement();
        } else if (manufacturer.contains("vivo") ||
                   manufacturer.contains("iqoo")) {
            checkVivoPowerManagement();
        } else if (manufacturer.contains("sony")) {
            checkSonyPowerManagement();
        } else if (manufacturer.contains("asus")) {
            checkAsusPowerManagement();
        } else if (manufacturer.contains("motorola") ||
                   manufacturer.contains("lenovo")) {
            checkMotorolaPowerManagement();
        } else if (manufacturer.contains("google")) {
            checkGooglePowerManagement();
        } else if (manufacturer.contains("meizu")) {
            checkMeizuPowerManagement();
        } else if (manufacturer.contains("nokia") ||
                   manufacturer.contains("hmd")) {
            checkNokiaPowerManagement();
        } else if (manufacturer.contains("zte") ||
                   manufacturer.contains("nubia")) {
            checkZtePowerManagement();
        } else if (manufacturer.contains("tecno") ||
                   manufacturer.contains("infinix") ||
                   manufacturer.contains("itel")) {
            checkTecnoPowerManagement();
        } else if (manufacturer.contains("nothing")) {
            checkNothingPowerManagement();
        } else if (manufacturer.contains("lg") ||
                   manufacturer.contains("lge")) {
            checkLgPowerManagement();
        } else if (manufacturer.contains("htc")) {
            checkHtcPowerManagement();
        }
        // For other manufacturers, standard battery optimization is enough
    }

    /**
     * Check Samsung-specific "Put app to sleep" feature
     */
    private void checkSamsungPowerManagement() {
        // All brand flags live in the one "power_settings" file under separate keys. Once a flag
        // is true its dialog is never shown again unless app data is cleared.
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean samsungConfigured = prefs.getBoolean("samsung_power_configured", false);

        if (samsungConfigured) {
            Log.i("MainActivity", "Samsung power management already configured by user");
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("Samsung Device Detected")
            .setMessage(
                "Samsung devices have additional power management that may stop VitalGuardDroid.\n\n" +
                "Please configure the following:\n\n" +
                "1. Open 'Device care' → 'Battery'\n" +
                "2. Tap 'Background usage limits'\n" +
                "3. Tap 'Never sleeping apps'\n" +
                "4. Add 'VitalGuardDroid' to the list\n\n" +
                "This ensures continuous patient monitoring."
            )
            .setPositiveButton("Open Settings", (dialog, which) -> {
                // The flag is set whether or not any settings screen actually opened. "Later"
                // leaves it false, so the dialog returns on the next call.
                openSamsungBatterySettings();
                // Mark as configured so we don't ask again
                prefs.edit().putBoolean("samsung_power_configured", true).apply();
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("samsung_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }

    /**
     * Open Samsung battery settings with multiple fallback intents
     */
    private void openSamsungBatterySettings() {
        // Try multiple Samsung-specific intents
        String[][] samsungIntents = {
            {"com.samsung.android.lool", "com.samsung.android.lool.BatteryActivity"},
            {"com.samsung.android.lool", "com.samsung.android.lool.settings.BatterySettings"},
            {"com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"},
            {"com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"},
        };

        // Candidates are tried in order. startActivity throws when the component is missing on
        // this device, so the loop moves on, and the first screen that opens ends the method.
        for (String[] intentInfo : samsungIntents) {
            try {
                android.content.Intent intent = new android.content.Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                // NEW_TASK lets the other app's screen open in its own task.
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Samsung battery settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                // Try next intent
                Log.v("MainActivity", "Samsung intent not available: " + intentInfo[1]);
            }
        }

        // Fallback: Try to open Device Care directly
        try {
            android.content.Intent intent = new android.content.Intent();
            intent.setComponent(new android.content.ComponentName(
                "com.samsung.android.lool",
                "com.samsung.android.lool.DeviceCareMainActivity"
            ));
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i("MainActivity", "Opened Samsung Device Care");
            return;
        } catch (Exception e) {
            // Last resort: standard settings
            Log.v("MainActivity", "Samsung Device Care not available");
        }

        // Ultimate fallback
        try {
            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            Log.i("MainActivity", "Opened standard battery settings as fallback");
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open any battery settings", e);
            // No screen could be opened, so the user gets the path to follow by hand.
            Toast.makeText(this, "Please open Settings → Device care → Battery manually", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Check Xiaomi/MIUI-specific aggressive power management
     */
    private void checkXiaomiPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean xiaomiConfigured = prefs.getBoolean("xiaomi_power_configured", false);

        if (xiaomiConfigured) {
            Log.i("MainActivity", "Xiaomi power management already configured by user");
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("Xiaomi/MIUI Device Detected")
            .setMessage(
                "MIUI has aggressive power management that may stop VitalGuardDroid.\n\n" +
                "Please configure the following:\n\n" +
                "Step 1 - Enable AutoStart:\n" +
                "• Security → Permissions → AutoStart\n" +
                "• Enable VitalGuardDroid\n\n" +
                "Step 2 - Disable Battery Saver:\n" +
                "• Settings → Battery → App battery saver\n" +
                "• Find VitalGuardDroid → Select 'No restrictions'\n\n" +
                "This ensures continuous patient monitoring."
            )
            .setPositiveButton("AutoStart Settings", (dialog, which) -> {
                // The second dialog belongs to this activity, so it is waiting when the user comes
                // back from the AutoStart screen. The configured flag is set only from that
                // dialog.
                openXiaomiAutoStartSettings();
                showXiaomiBatterySettingsDialog(prefs);
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("xiaomi_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }

    /**
     * Show dialog to guide user to Xiaomi battery settings after AutoStart
     */
    private void showXiaomiBatterySettingsDialog(android.content.SharedPreferences prefs) {
        new AlertDialog.Builder(this)
            .setTitle("Xiaomi Battery Settings")
            .setMessage(
                "Now please configure battery settings:\n\n" +
                "• Find VitalGuardDroid in the list\n" +
                "• Select 'No restrictions'\n\n" +
                "This prevents MIUI from limiting background activity."
            )
            .setPositiveButton("Open Battery Settings", (dialog, which) -> {
                openXiaomiBatterySettings();
                prefs.edit().putBoolean("xiaomi_power_configured", true).apply();
            })
            .setNegativeButton("Skip", (dialog, which) -> {
                prefs.edit().putBoolean("xiaomi_power_configured", true).apply();
            })
            .show();
    }

    /**
     * Open Xiaomi AutoStart settings with multiple fallback intents
     */
    private void openXiaomiAutoStartSettings() {
        // Try multiple MIUI-specific intents for AutoStart
        String[][] xiaomiAutoStartIntents = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"},
            {"com.miui.securitycenter", "com.miui.permcenter.MainAc498tivity"},
            {"com.miui.securitycenter", "com.miui.securitycenter.MainActivity"},
        };

        for (String[] intentInfo : xiaomiAutoStartIntents) {
            try {
                android.content.Intent intent = new android.content.Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Xiaomi AutoStart settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                // Try next intent
                Log.v("MainActivity", "Xiaomi AutoStart intent not available: " + intentInfo[1]);
            }
        }

        // Fallback: Try to open MIUI Security Center
        try {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry, in which case execution falls through to the app details page.
            android.content.Intent intent = getPackageManager().getLaunchIntentForPackage("com.miui.securitycenter");
            if (intent != null) {
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Xiaomi Security Center");
                Toast.makeText(this, "Please navigate to: Permissions → AutoStart", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Log.v("MainActivity", "Xiaomi Security Center not available");
        }

        // Ultimate fallback: open application settings
        try {
            // The package: URI opens this app's own details page, since there is no standard
            // action for AutoStart.
            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Log.i("MainActivity", "Opened app settings as fallback");
            Toast.makeText(this, "Please enable AutoStart permission for VitalGuardDroid", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open any settings", e);
        }
    }

    /**
     * Open Xiaomi battery saver settings
     */
    private void openXiaomiBatterySettings() {
        // Try multiple MIUI-specific battery intents
        String[][] xiaomiBatteryIntents = {
            {"com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"},
            {"com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"},
            {"com.miui.securitycenter", "com.miui.powercenter.PowerSettings"},
            {"com.miui.powerkeeper", "com.miui.powerkeeper.ui.PowerMainActivity"},
        };

        for (String[] intentInfo : xiaomiBatteryIntents) {
            try {
                android.content.Intent intent = new android.content.Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Xiaomi battery settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                // Try next intent
                Log.v("MainActivity", "Xiaomi battery intent not available: " + intentInfo[1]);
            }
        }

        // Fallback: Try to open MIUI PowerKeeper
        try {
            // A null intent falls through to the standard battery saver settings below.
            android.content.Intent intent = getPackageManager().getLaunchIntentForPackage("com.miui.powerkeeper");
            if (intent != null) {
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Xiaomi PowerKeeper");
                Toast.makeText(this, "Please find VitalGuardDroid and select 'No restrictions'", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Log.v("MainActivity", "Xiaomi PowerKeeper not available");
        }

        // Ultimate fallback: standard battery settings
        try {
            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            Log.i("MainActivity", "Opened standard battery settings as fallback");
            Toast.makeText(this, "Please find VitalGuardDroid and disable battery optimization", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open any battery settings", e);
            Toast.makeText(this, "Please open Settings → Battery → App battery saver manually", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Check Huawei/EMUI-specific app launch management
     */
    private void checkHuaweiPowerManagement() {
        android.content.SharedPreferences prefs = getSharedPreferences("power_settings", MODE_PRIVATE);
        boolean huaweiConfigured = prefs.getBoolean("huawei_power_configured", false);

        if (huaweiConfigured) {
            Log.i("MainActivity", "Huawei power management already configured by user");
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("Huawei/Honor Device Detected")
            .setMessage(
                "EMUI has app launch management that may stop VitalGuardDroid.\n\n" +
                "Please configure the following:\n\n" +
                "1. Open 'Settings' → 'Battery' → 'App launch'\n" +
                "2. Find 'VitalGuardDroid'\n" +
                "3. Disable automatic management (toggle off)\n" +
                "4. Enable all three options:\n" +
                "   • Auto-launch\n" +
                "   • Secondary launch\n" +
                "   • Run in background\n\n" +
                "This ensures continuous patient monitoring."
            )
            .setPositiveButton("Open Settings", (dialog, which) -> {
                openHuaweiBatterySettings();
                // As with Samsung, the flag is set right after the attempt to open settings,
                // whatever its outcome.
                prefs.edit().putBoolean("huawei_power_configured", true).apply();
            })
            .setNeutralButton("Already Done", (dialog, which) -> {
                prefs.edit().putBoolean("huawei_power_configured", true).apply();
            })
            .setNegativeButton("Later", null)
            .show();
    }

    /**
     * Open Huawei battery settings with multiple fallback intents
     */
    private void openHuaweiBatterySettings() {
        // Try multiple Huawei-specific intents for app launch management
        String[][] huaweiIntents = {
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.mainscreen.MainScreenActivity"},
        };

        // Same try-in-order scheme as the other brands. The last entry is the general System
        // Manager screen, which is tried only after the more specific ones.
        for (String[] intentInfo : huaweiIntents) {
            try {
                android.content.Intent intent = new android.content.Intent();
                intent.setComponent(new android.content.ComponentName(intentInfo[0], intentInfo[1]));
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Huawei settings: " + intentInfo[1]);
                return;
            } catch (Exception e) {
                // Try next intent
                Log.v("MainActivity", "Huawei intent not available: " + intentInfo[1]);
            }
        }

        // Fallback: Try to open Huawei System Manager
        try {
            android.content.Intent intent = getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
            if (intent != null) {
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i("MainActivity", "Opened Huawei System Manager");
                Toast.makeText(this, "Please navigate to: Battery → App launch", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Log.v("MainActivity", "Huawei System Manager not available");
        }

        // Ultimate fallback: standard battery settings
        try {
            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            startActivity(intent);
            Log.i("MainActivity", "Opened standard battery settings as fallback");
            Toast.makeText(this, "Please find 'App launch' and configure VitalGuardDroid", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to open any battery settings", e);
            Toast.makeText(this, "Please open Settings → Battery → App launch manually", Toast.LENGTH_LONG).show();
        }
    }

}
