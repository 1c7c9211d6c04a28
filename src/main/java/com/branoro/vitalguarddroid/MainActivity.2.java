package com.branoro.vitalguarddroid;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.db.VTDbMgr;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.register.Ant;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;
import com.branoro.vitalsign.ui.ISysCommand;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity for the Vital Guard Droid application.
 *
 * Hosts the patient views, the trend view and the system menu bar (via {@link LayoutManager}),
 * restores the cached patient session, loads ward/panel/antenna data from {@link VTDbMgr},
 * chooses the signal source and starts the {@link SignalService}.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, IPacketReceiver,
        ISysCommand, IRegisterable, IRegProgress, ILimitAdjustRequestable, WebSocketCallback,
        SysMenuBar.WebSocketStatusProvider, LayoutManager.LayoutSwitchListener,
        IAudioAlarmControllable, MultiPatnView.OnLayoutChangedListener {

    // ========== Layout Management ==========
    private LayoutManager mLayoutManager = null;                     // Layout and view management system

    // ========== System Commands & Services ==========
    private static SignalService mSignalService;                    // Service for biosignal processing

    // ========== UI Components ==========
    private SysMenuBar mSysMenu = null;                             // System menu bar with control buttons
    private TrendView mTrendView = null;                            // Trend data visualization canvas

    // ========== Configuration Settings ==========

    // Signal Source Configuration
    private SignalSource mMainSignalSource = SignalSource.LOCAL_TCP; // Current primary data source type
    private String mRemoteTcpIp = "192.168.1.150";                  // Remote TCP server IP address
    private boolean mIsCentralTransmitEnable = false;
    private boolean mIsAutoSyncRegFromCentral = true;
    private int mRemoteTcpPort = 4001;                              // Remote TCP server port number

    private String mLocalTcpIp = "192.168.56.1";                    // Local TCP server IP address
    /**
     * This default equals the port value that selects LOCAL_TCP in onCreate.
     */
    private int mLocalTcpPort = 4004;                               // Local TCP server port number
    private boolean mCloudTransmitEnable = true;
    private String mCloudIp = "192.168.1.175";
    private int mCloudCmdPort = 3004;
    private int mCloudSigPort = 5001;
    private String mECGLeadMode = "single";
    private int mECGLeadCount = 1;
    private boolean mEnableHopping = false;                          // RF channel hopping enabled
    /**
     * The list is final; loading clears and refills it in place rather than replacing it.
     */
    private final List<Integer> mHoppingChannels = new ArrayList<>();// Configured RF hopping channels

    // WebSocket Service URLs
    private String mWsSignalServiceUrl;                             // Real-time biosignal streaming endpoint
    private String mWsCmdServiceUrl;                                // Control command transmission endpoint
    private String mWsBookServiceUrl;                               // Patient boarding data endpoint

    // ========== Hospital Workflow Data ==========
    private List<WardGroup> mWardGroups;                            // Hospital ward configurations
    private List<RegPanel> mRegPanels;                              // Patient admission panels
    /**
     * Starts as an empty list so the channel merge and the isEmpty() check work when the database
     * read fails.
     */
    private List<Ant> mAnts = new ArrayList<>();                    // Registered signal acquisition antennas

    // Current Session Patient Information
    private int mPanelId = 1;                                       // Current patient panel ID
    /**
     * Starts non-null so its fields can be read before any session is restored.
     */
    private RegPanel mRegPanelPatn = new RegPanel();                // Active patient session data
    private RegPanel mResponsibleRegPanel = new RegPanel();         // Responsible ward/bed panel

    // ========== Database Management ==========
    private VTDbMgr mDbManager;                                     // Database manager for local data persistence

    // ========== Lifecycle ==========

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded before the layout is built because the lead mode read there picks
        // the initial orientation.
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // loadSysPreference() must run first: mECGLeadMode decides the initial
        // orientation below and is only populated by loadSysPreference().
        loadSysPreference();

        // Initialize LayoutManager for ECG view management
        mLayoutManager = new LayoutManager(this);
        mLayoutManager.setLayoutSwitchListener(this);

        // Initial layout mode: landscape by default
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        LayoutManager.LayoutMode initialLayoutMode = LayoutManager.LayoutMode.LANDSCAPE;

        // multiple leadmode: portrait display
        if ("multiple".equals(mECGLeadMode)) {
            initialLayoutMode = LayoutManager.LayoutMode.PORTRAIT;
        }

        if (initialLayoutMode == LayoutManager.LayoutMode.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The view and button getters below run only after initialize() has built the layout.
        mLayoutManager.initialize(initialLayoutMode);

        // Get references to UI components from LayoutManager
        mSysMenu = mLayoutManager.getSysMenuBar();
        mTrendView = mLayoutManager.getTrendView();

        // Get control buttons
        btnOpen = mLayoutManager.getBtnOpen();
        btnClose = mLayoutManager.getBtnClose();
        btnAdmit = mLayoutManager.getBtnAdmit();
        btnDischarge = mLayoutManager.getBtnDischarge();
        btnMisc = mLayoutManager.getBtnMisc();

        // This must follow the button lookups; buttons the layout does not provide stay null and
        // are skipped.
        InitButton();

        // Set SysCommander for SysMenuBar
        if (mSysMenu != null) {
            mSysMenu.setSysCommander(this);
        }

        initializeCurrentECGView();

        // Initialize TrendView after all variables are loaded
        initTrendView();

        if (savedInstanceState == null) {
            Log.w(getClass().getName(), "SIS is null");
        } else {
            Log.w(getClass().getName(), "SIS is nonnull");
        }
        Log.v("MainActivity", "MainActivity,OnCreate Step 100");
        // Keep screen on during monitoring
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Register broadcast receiver for WebSocket messages
        IntentFilter filter = new IntentFilter();
        // These actions arrive through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach the receiver.
        filter.addAction("com.branoro.vitalsign.WEBSOCKET_CONNECTED");
        filter.addAction("com.branoro.vitalsign.WEBSOCKET_DISCONNECTED");
        filter.addAction("com.branoro.vitalsign.WEBSOCKET_MESSAGE");
        filter.addAction("com.branoro.vitalsign.WEBSOCKET_RECONNECTING");
        filter.addAction("com.branoro.vitalsign.WEBSOCKET_MAX_ATTEMPTS_REACHED");
        filter.addAction("com.branoro.vitalsign.RF_CONFIG_FAILED");
        filter.addAction("com.branoro.vitalsign.RF_CHANNEL_UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mSignalServiceBroadcastReceiver, filter);

        // Check and request battery optimization exemption for USB
        checkAndRequestBatteryOptimizationExemption();

        // Initialize database manager
        Log.v("MainActivity", "MainActivity,OnCreate Step 105");
        mDbManager = new VTDbMgr(this);

        // test whether database file exists
        File dbFile = getDatabasePath("vtguard_install");
        if (!dbFile.exists()) {
            Log.w("MainActivity", "Database file does not exist: " + dbFile.getAbsolutePath());
        } else {
            Log.v("MainActivity", "Database file exists: " + dbFile.getAbsolutePath());
        }

        // On SQLException the lists keep their initial values: mAnts stays the empty list, so the
        // source choice below takes the no-antenna branch.
        try {
            // Open database and retrieve ward groups
            mDbManager.open();
            mWardGroups = mDbManager.getWardGroups();
            mRegPanels = mDbManager.getRegPanels();
            mAnts = mDbManager.getAnts();
            mDbManager.close();
        } catch (SQLException e) {
            // Handle database access errors gracefully
            Log.e("MainActivity", "Failed to open or operate on database: " + e.getMessage());
        }

        // Merge solidified Ant RF channels into hopping list
        mergeAntRfChannelsIntoHopping();
        // This merge is the one that adds antenna channels, because mAnts was still empty when
        // loadSysPreference() ran.
        Log.v("SysPref", String.format("mHoppingChannels after merging mAnts:%s",mHoppingChannels));

        // Restore cached patient session if app was previously terminated
        SharedPreferences sharedPref = getSharedPreferences("vtguard_reg", MODE_PRIVATE);

        // If central transmit enabled, find the responsible panel's sensor info
        if (mIsCentralTransmitEnable && mIsAutoSyncRegFromCentral && mResponsibleRegPanel != null) {
            // When nothing is stored, the defaults are ward "000" and bed "0".
            mResponsibleRegPanel.wardBed.WardName = sharedPref.getString("Resp_Ward", "000");
            mResponsibleRegPanel.wardBed.BedLabel = sharedPref.getString("Resp_Bed", "0");
            // The lookup key is the ward name followed by the bed label, e.g. "A" and "12" give
            // "A12".
            String wardBedKey = mResponsibleRegPanel.wardBed.WardName + mResponsibleRegPanel.wardBed.BedLabel;
            for (WardGroup w : mWardGroups) {
                for (RegPanel b : w.beds) {
                    if (wardBedKey.equals(b.wardBed.WardName + b.wardBed.BedLabel)) {
                        // Only the sensor IDs are copied from the matching bed; the ward and bed
                        // come from preferences.
                        mResponsibleRegPanel.sensor.NID = b.sensor.NID;
                        mResponsibleRegPanel.sensor.RID = b.sensor.RID;
                        mResponsibleRegPanel.sensor.BID = b.sensor.BID;
                        // This break leaves only the bed loop, so later ward groups are still
                        // scanned and a later match overwrites these IDs.
                        break;
                    }
                }
            }
        }
        Log.v("Regist",String.format("resp_Ward:%s,Bed:%s",mResponsibleRegPanel.wardBed.WardName,
                mResponsibleRegPanel.wardBed.BedLabel));

        //restore patient session from SharedPreferences, if the app was terminated and relaunched
        int nNID = sharedPref.getInt("N", 0);
        int nRID = sharedPref.getInt("R", 0);
        int nBID = sharedPref.getInt("B", 0);
        String sWard = sharedPref.getString("Ward", "");
        String sBed = sharedPref.getString("Bed", "");
        String sPatn = sharedPref.getString("Patn", "");
        String sName = sharedPref.getString("Name", "");
        String sAdmit = sharedPref.getString("Admit", "");

        Log.v("MainActivity", "MainActivity,OnCreate Step 104");
        // A session is restored only with a nonzero NID and BID and a non-empty ward; RID may be
        // 0.
        if ((nNID > 0) && (nBID > 0) && (!sWard.isEmpty()) && (mPanelId > 0)) {
            // Each ID is printed as two hex digits, e.g. NID 1, RID 0, BID 10 log as "01000A".
            Log.v("MainActivity", String.format("add user on created,NRB=%02X%02X%02X,panel:%d", nNID, nRID, nBID, mPanelId));
            mRegPanelPatn = new RegPanel();
            mRegPanelPatn.panelID = mPanelId;
            mRegPanelPatn.inUse = true;
            mRegPanelPatn.status = 1;
            mRegPanelPatn.sensor.NID = nNID;
            mRegPanelPatn.sensor.RID = nRID;
            mRegPanelPatn.sensor.BID = nBID;
            mRegPanelPatn.wardBed.WardName = sWard;
            mRegPanelPatn.wardBed.BedLabel = sBed;
            mRegPanelPatn.patient.ID = sPatn;
            mRegPanelPatn.patient.Name = sName;
            mRegPanelPatn.regTime = sAdmit;

            //Add limit
            loadLimitsPref(sharedPref, mRegPanelPatn.dataLimits);

            // Panel IDs are 1-based, so panel 1 goes to index 0; the list must already hold at
            // least mPanelId entries.
            mRegPanels.set(mPanelId - 1, mRegPanelPatn);

            // Restore patient data in current view
            final String capturedName = sName;
            final int capturedNid = nNID;
            final String capturedWard = sWard;
            final int capturedRid = nRID;
            final int capturedBid = nBID;
            final String capturedBed = sBed;
            final String capturedPatn = sPatn;
            // Both callbacks make the same addUser call, keyed by ward plus bed.
            executeOnCurrentView(
                    view -> view.addUser(capturedWard + capturedBed, capturedPatn, capturedName, capturedNid, capturedRid, capturedBid),
                    view -> view.addUser(capturedWard + capturedBed, capturedPatn, capturedName, capturedNid, capturedRid, capturedBid)
            );

            // let sensor's ECG tracking start, via signalService
            if (mSignalService != null) {
                // The service is started and bound later in this method, so this branch depends on
                // a value already in the static field.
                Log.v("mSignalService", String.format("setRegPanel to signalService,%02X%02X%02X", nNID, nRID, nBID));
                mSignalService.setRegPanel(mRegPanelPatn);
            } else {
                // In this case the restored panel is not passed to the service from here.
                Log.v("mSignalService", "mSignalService does not instantiate@MainActivity@onCreate !");
            }
        }

        // decide the signal source precedence
        if (mIsCentralTransmitEnable) {
            // Central transmit takes precedence over any antenna setting.
            mMainSignalSource = SignalSource.REMOTE_WEBSOCKET;
        } else if (!mAnts.isEmpty()) {
            // Only the first antenna decides the source; its port selects the transport.
            Ant ant0 = mAnts.get(0);
            if (ant0.net.port == 0) {
                // Port 0 marks a USB-attached antenna.
                mMainSignalSource = SignalSource.USB_NATIVE;  // OS-NATIVE USB (use android usb library)
            } else if (ant0.net.port == 9999) {
                // Port 9999 selects the websocket source rather than a TCP port.
                mMainSignalSource = SignalSource.REMOTE_WEBSOCKET;
            } else if (ant0.net.port == 4004) {
                // Port 4004 selects local TCP and takes the antenna's IP as well.
                mMainSignalSource = SignalSource.LOCAL_TCP;
                mLocalTcpPort = ant0.net.port;
                mLocalTcpIp = ant0.net.ip;
            } else {
                // Any other port is a remote TCP server at the antenna's address.
                mMainSignalSource = SignalSource.REMOTE_TCP;
                mRemoteTcpPort = ant0.net.port;
                mRemoteTcpIp = ant0.net.ip;
            }
        } else {
            // With no antennas, the fixed remote TCP defaults are used.
            mMainSignalSource = SignalSource.REMOTE_TCP;
            mRemoteTcpPort = 4001;
            mRemoteTcpIp = "192.168.1.100";
        }
        // The logged number is the enum ordinal, so it changes if SignalSource constants are
        // reordered.
        Log.v("signalSource", String.format("mMainSignalSource:%d",mMainSignalSource.ordinal()));

        if (mIsCentralTransmitEnable) {
            // initialize websocket connection for command transmission(将当前监测内容上传远程中央监护服务器)
            initCmdWs2Central();
        }

        if (mCloudTransmitEnable) {
            // initialize websocket connection for book Request transmission(将病患入科信息上传云服务器)
            initBookWs2Cloud();
        }

        //create&bind SignalService
        startAndBindSignalService();
        Log.v("MainActivity","ready to start");

        // Check and request storage permissions
        checkStoragePermission();

        checkBatteryOptimization();

        ensureDeviceAdmin();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent() makes later getIntent() calls return this intent instead of the launch
        // intent.
        setIntent(intent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Checks and requests storage permissions based on Android version.
     * For Android 11+ (API 30+), requests MANAGE_EXTERNAL_STORAGE permission.
     * For older versions, requests traditional WRITE/READ_EXTERNAL_STORAGE.
     */
    private void checkStoragePermission() {
        // API 30 and up use the all-files access screen; older versions use runtime permission
        // requests.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Android 11+ (API 30+): Check for MANAGE_EXTERNAL_STORAGE
            if (!android.os.Environment.isExternalStorageManager()) {
                Log.w("MainActivity", "MANAGE_EXTERNAL_STORAGE permission not granted, requesting...");
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    // Request code 100 is matched in onActivityResult().
                    startActivityForResult(intent, 100);
                } catch (Exception e) {
                    Log.e("MainActivity", "Failed to open app-specific settings, opening general settings", e);
                    // If the package-specific screen cannot open, the general all-files access
                    // list is shown instead.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, 100);
                }
            } else {
                Log.v("MainActivity", "MANAGE_EXTERNAL_STORAGE permission already granted");
            }
        } else {
            // Android 10 and below: Check for WRITE_EXTERNAL_STORAGE
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.w("MainActivity", "WRITE_EXTERNAL_STORAGE permission not granted, requesting...");
                // This also uses code 100, but its result comes back through
                // onRequestPermissionsResult().
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        100);
            } else {
                Log.v("MainActivity", "Storage permissions already granted");
            }
        }
    }

    /**
     * Checks battery optimization status and requests exemption if needed.
     *
     * Battery optimization (Doze mode) can block USB data reception when the screen is off.
     * This is particularly critical for continuous medical monitoring applications.
     */
    private void checkBatteryOptimization() {
        // Log current power status
        PowerManagementHelper.logPowerStatus(this);

        // Check if already exempted
        if (!PowerManagementHelper.isIgnoringBatteryOptimizations(this)) {
            Log.w("PowerMan", "Battery optimization enabled - USB may be throttled when screen off");

            Intent intent = PowerManagementHelper.getBatteryOptimizationExemptionIntent(this);
            // A null intent means no exemption request is made.
            if (intent != null) {
                try {
                    // Request code 101 is matched in onActivityResult().
                    startActivityForResult(intent, 101);
                    Log.i("PowerMan", "Requesting battery optimization exemption");
                } catch (Exception e) {
                    Log.e("PowerMan", "Failed to request battery optimization exemption", e);
                    // Fallback: open battery optimization settings directly
                    PowerManagementHelper.openBatteryOptimizationSettings(this);
                }
            }
        } else {
            Log.i("MainActivity", "Battery optimization already disabled - USB will work when screen off");
        }
    }

    /**
     * Handles the results of the storage permission (Android 11+), battery optimization
     * exemption and device admin requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // resultCode is not consulted here; the current grant state is checked directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (android.os.Environment.isExternalStorageManager()) {
                    Log.v("MainActivity", "MANAGE_EXTERNAL_STORAGE permission granted");
                    android.widget.Toast.makeText(this, "Storage permission granted", android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    Log.w("MainActivity", "MANAGE_EXTERNAL_STORAGE permission denied");
                    android.widget.Toast.makeText(this, "Storage permission is required for data persistence", android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 101) {
            // Handle battery optimization exemption result
            if (PowerManagementHelper.isIgnoringBatteryOptimizations(this)) {
                Log.i("MainActivity", "Battery optimization exemption granted - USB will work when screen off");
                android.widget.Toast.makeText(this, "Battery optimization disabled - USB will work properly", android.widget.Toast.LENGTH_SHORT).show();
            } else {
                Log.w("MainActivity", "Battery optimization exemption denied - USB may be throttled");
                android.widget.Toast.makeText(this, "Warning: USB may not work properly when screen is off", android.widget.Toast.LENGTH_LONG).show();

                // Show manufacturer-specific guidance
                showBatteryOptimizationGuidance();
            }
        } else if (requestCode == 102) {
            // Only the device admin request (code 102) relies on resultCode.
            if (resultCode == RESULT_OK) {
                Log.i("MainActivity", "Device admin enabled — screen-off capability active");
            } else {
                Log.w("MainActivity", "Device admin not enabled — auto screen-off will use fallback");
            }
        }
    }

    /**
     * Shows AlertDialog with manufacturer-specific battery optimization instructions.
     */
    private void showBatteryOptimizationGuidance() {
        String guidance = PowerManagementHelper.getManufacturerSpecificGuidance();

        new AlertDialog.Builder(this)
                .setTitle("Battery Optimization Required")
                .setMessage(android.text.Html.fromHtml(
                    "To ensure USB data works when screen is off, please disable battery optimization:<br><br>" +
                    guidance, android.text.Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    PowerManagementHelper.openBatteryOptimizationSettings(this);
                })
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Handles the result of runtime permission requests (Android 10 and below).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Only the first result, WRITE_EXTERNAL_STORAGE, decides the outcome; the READ result
            // is ignored.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.v("MainActivity", "Storage permissions granted");
                android.widget.Toast.makeText(this, "Storage permission granted", android.widget.Toast.LENGTH_SHORT).show();
            } else {
                Log.w("MainActivity", "Storage permissions denied");
                android.widget.Toast.makeText(this, "Storage permission is required for data persistence", android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads system configuration from shared preferences via PreferenceUtils and PrefKey.
     */
    private void loadSysPreference() {
        // Load WebSocket service configuration and construct service URLs
        int port1, port2;
        String centIP = PreferenceUtils.getString(this, PrefKey.CENT_IP, "192.168.1.2");
        mIsCentralTransmitEnable = PreferenceUtils.getBoolean(this, PrefKey.CENT_ENABLE, false);
        port1 = PreferenceUtils.getInt(this, PrefKey.CENT_SIG_PORT, 3003);
        port2 = PreferenceUtils.getInt(this, PrefKey.CENT_CMD_PORT, 3004);

        mWsSignalServiceUrl = String.format("ws://%s:%d", centIP, port1);
        mWsCmdServiceUrl = String.format("ws://%s:%d/cmd/", centIP, port2);
        Log.v("SysPref", String.format("IsCentralON:%b,mWsSignalServiceUrl:%s,mWsCmdServiceUrl:%s"
                ,mIsCentralTransmitEnable,mWsSignalServiceUrl,mWsCmdServiceUrl));

        mCloudTransmitEnable = PreferenceUtils.getBoolean(this, PrefKey.CLOUD_ENABLE, false);
        mCloudIp = PreferenceUtils.getString(this, PrefKey.CLOUD_UPLOAD_IP, "192.168.1.2");
        mCloudCmdPort = PreferenceUtils.getInt(this, PrefKey.CLOUD_CMD_PORT, 3004);
        mCloudSigPort = PreferenceUtils.getInt(this, PrefKey.CLOUD_SIG_PORT, 5001);

        // The book URL uses the cloud command port; mCloudSigPort is only logged here.
        mWsBookServiceUrl = String.format("ws://%s:%d/book/", mCloudIp, mCloudCmdPort);
        Log.v("SysPref", String.format("mCloudTransmitEnable:%b,mCloudSigPort:%s,mWsBookServiceUrl:%s"
                ,mCloudTransmitEnable,mCloudSigPort,mWsBookServiceUrl));

        // ECG Lead configuration
        mECGLeadMode = PreferenceUtils.getString(this, PrefKey.ECG_LEAD_MODE, "single");
        // Lead count is 3 for "multiple" in any letter case and 1 for every other value.
        mECGLeadCount = ("multiple".equalsIgnoreCase(mECGLeadMode)) ? 3 : 1;

        // RF Hopping configuration
        loadHoppingPreference();

        // Log WebSocket service URLs for debugging
        Log.v("MainActivity", "mWsSignalServiceUrl:" + mWsSignalServiceUrl);
        Log.v("MainActivity", "mWsCmdServiceUrl:" + mWsCmdServiceUrl);
        Log.v("MainActivity", "mWsBookServiceUrl:" + mWsBookServiceUrl);
    }

    /**
     * Loads RF hopping configuration from shared preferences.
     */
    private void loadHoppingPreference() {
        SharedPreferences hopPrefs = getSharedPreferences("rf_hopping_settings", Context.MODE_PRIVATE);
        mEnableHopping = hopPrefs.getBoolean("hopping_enabled", false);
        // The list is cleared first so reloading does not append duplicate channels.
        mHoppingChannels.clear();
        String channelsList = hopPrefs.getString("hopping_channels", "");
        if (channelsList != null && !channelsList.trim().isEmpty()) {
            // Blank and non-numeric entries are skipped silently, e.g. " 3, 7,,abc" yields [3, 7].
            for (String chStr : channelsList.split(",")) {
                chStr = chStr.trim();
                if (!chStr.isEmpty()) {
                    try {
                        mHoppingChannels.add(Integer.parseInt(chStr));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // When reached through onCreate's loadSysPreference(), mAnts is still the empty initial
        // list, so this adds nothing.
        mergeAntRfChannelsIntoHopping();
        Log.v("SysPref", String.format("mEnableHopping:%b, mHoppingChannels:%s", mEnableHopping, mHoppingChannels));
    }

    /**
     * Merges RF frequencies from mAnts into mHoppingChannels.
     */
    private void mergeAntRfChannelsIntoHopping() {
        for (com.branoro.vitalsign.register.Ant ant : mAnts) {
            if (ant != null && ant.rf != null) {
                int ch = ant.rf.channel;
                // Preference channels keep their order and any repeats; antenna channels are
                // appended only when absent, e.g. [5, 12, 5] plus antenna channel 12 stays
                // unchanged.
                if (!mHoppingChannels.contains(ch)) {
                    mHoppingChannels.add(ch);
                }
            }
        }
    }

    // ========== UI Control Buttons ==========
    private Button btnOpen;                                         // Open new patient session
    private Button btnClose;                                        // Close current patient session
    private Button btnAdmit;                                        // Patient admission process
    private Button btnDischarge;                                    // Patient discharge process
    private Button btnMisc;                                         // Miscellaneous functions

    private void InitButton() {
        // Initialize all UI control buttons with click handlers
        if (btnOpen != null) {
            btnOpen.setOnClickListener(this);
            // Every control button starts invisible.
            btnOpen.setVisibility(View.INVISIBLE);
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(this);
            btnClose.setVisibility(View.INVISIBLE);
        }

        if (btnAdmit != null) {
            btnAdmit.setOnClickListener(this);
            btnAdmit.setVisibility(View.INVISIBLE);
        }

        if (btnDischarge != null) {
            // This button's layout label is replaced by "ActiveMode".
            btnDischarge.setText("ActiveMode");
            btnDischarge.setOnClickListener(this);
            btnDischarge.setVisibility(View.INVISIBLE);
        }

        if (btnMisc != null) {
            btnMisc.setText("Misc");
            btnMisc.setOnClickListener(this);
            btnMisc.setVisibility(View.INVISIBLE);
        }
    }

    private void clearTrendView() {
        mTrendView.clearAllScale();
    }
}
