package com.branoro.vitalguarddroid;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.comm.WebSocketClient;
import com.branoro.vitalsign.data.AdjustableRange;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.data.LimitAdjInfo;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.limit.LimitEventHandler;
import com.branoro.vitalsign.limit.VitalLimitDialog;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.sys.DataLimitAdjustNode;
import com.branoro.vitalsign.sys.SysParameter;
import com.branoro.vitalsign.ui.ISysCommand;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.PatnView;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, IPacketReceiver, 
        ISysCommand, IRegisterable, IRegProgress, ILimitAdjustRequestable, WebSocketCallback, 
        SysMenuBar.WebSocketStatusProvider, LayoutManager.LayoutSwitchListener, IAudioAlarmControllable, MultiPatnView.OnLayoutChangedListener {

    // Layout management
    private LayoutManager mLayoutManager = null;

    // Dynamic view references (will be updated based on layout)
    private MultiPatnView mMultiPatnView = null;    // Portrait mode
    private PatnView mPatnView = null;              // Landscape mode
    private SysMenuBar mSysMenu = null;

    private SysParameter mSysParam = null;

    private TrendView mTrendView = null;
    /**
     * Static, so one service reference is shared by every instance of this activity.
     */
    static private SignalService  mSignalService = null;

    private WebSocketClient mWsBookClient = null;

    private RegPanel mRegPanelPatn = new RegPanel();


    private void notifyMediaStore(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VitalData");
                // IS_PENDING 0 makes the entry visible to other apps as soon as it is written.
                values.put(MediaStore.Downloads.IS_PENDING, 0);

                // 尝试插入或更新
                ContentResolver resolver = getContentResolver();
                
                // 先查询是否已存在
                Cursor cursor = resolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Downloads.DISPLAY_NAME + "=?",
                    new String[]{file.getName()},
                    null
                );
                
                Uri fileUri = null;
                // Entries are matched by display name only. A match has only its metadata updated
                // and returns at once. File bytes are copied only for a newly inserted entry.
                if (cursor != null && cursor.moveToFirst()) {
                    // 已存在，更新
                    int idIndex = cursor.getColumnIndex(MediaStore.Downloads._ID);
                    long id = cursor.getLong(idIndex);
                    fileUri = ContentUris.withAppendedId(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                    resolver.update(fileUri, values, null, null);
                    cursor.close();
                    Log.v("DataExport", "Updated file in MediaStore: " + file.getName());
                    return;
                } else {
                    // 不存在，插入
                    fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    
                    if (fileUri != null) {
                        try (OutputStream os = resolver.openOutputStream(fileUri);
                             FileInputStream fis = new FileInputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = fis.read(buffer)) != -1) {
                                // When no output stream can be opened, the file is still read to
                                // the end but nothing is written.
                                if (os != null) os.write(buffer, 0, len);
                            }
                        }
                        Log.v("DataExport", "Added file to MediaStore: " + file.getName());
                    }
                }
                
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("DataExport", "Failed to notify MediaStore", e);
                // Any failure in the MediaStore path falls back to a media scan of the file's
                // absolute path.
                scanFileLegacy(file);
            }
        } else {
            // 旧版本回退方案
            scanFileLegacy(file);
        }
    }

    /**
     * This is used below Android Q and as the fallback when the MediaStore insert or update
     * throws.
     */
    private void scanFileLegacy(File file) {
        MediaScannerConnection.scanFile(this,
                new String[]{file.getAbsolutePath()},
                new String[]{"application/zip"},
                (path, uri) -> Log.v("DataExport", "File scanned: " + path));
    }

    public void requestStoragePermission() {
        // All-files access exists only from Android R. Earlier versions just show a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(this)
                    .setTitle("Storage Permission Required")
                    .setMessage("This app needs permission to manage files. You will be redirected to settings to grant this permission.")
                    .setPositiveButton("Grant Permission", (dialog, which) -> {
                        // The per-app settings screen is tried first. If it cannot be started, the
                        // general all-files-access list opens instead.
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            // Fallback to general settings
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            } else {
                Toast.makeText(this, "Storage permission already granted", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Storage permission not required for this Android version", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadLimitAdjDialog(int type) {
        AdjustableRange r;

        // Without system parameters there is nothing to look up, so no dialog is shown.
        if( mSysParam == null) return;

        Log.v("MainActivity", String.format("loadLimitAdjDialog, type:%d", type));
        // Create the dialog instance
        VitalLimitDialog dialog = VitalLimitDialog.newInstance(
                type, 0, 0, 0);

        DataLimitAdjustNode node;
        if(type == 1)   // ECG HR
        {
            node = mSysParam.SignalProcess.AdjustLimits.get("HR");
            dialog.setLimit(mRegPanelPatn.dataLimits.hr.upper, mRegPanelPatn.dataLimits.hr.lower);
        }
        else if(type == 11) // ECG RR
        {
            node = mSysParam.SignalProcess.AdjustLimits.get("RR");
            Log.v("VitalLimitDialog", String.format("loadLimitAdjDialog, type:%d,up:%d,low:%d", type,
                    mRegPanelPatn.dataLimits.rr.upper, mRegPanelPatn.dataLimits.rr.lower ));
            dialog.setLimit(mRegPanelPatn.dataLimits.rr.upper, mRegPanelPatn.dataLimits.rr.lower);
        }
        else if(type == 21 || type == 22) // SurfTP (21), EarTP (22); mended: 21 showed ear temperature's limits
        {
            node = mSysParam.SignalProcess.AdjustLimits.get(type == 21 ? "SurfTP" : "EarTP");
            DataLimitFloat tp = type == 21 ? mRegPanelPatn.dataLimits.surfTp : mRegPanelPatn.dataLimits.earTp;
            Log.v("VitalLimitDialog", String.format("loadLimitAdjDialog, type:%d,up:%.1f,low:%.1f", type,
                    tp.upper, tp.lower ));
            // Temperature limits are floats and use setLimitF. The other vitals pass integer
            // limits.
            dialog.setLimitF(tp.upper, tp.lower);
        }
        else if(type == 31) // BPSys
        {
            node = mSysParam.SignalProcess.AdjustLimits.get("BPSys");
            dialog.setLimit(mRegPanelPatn.dataLimits.bpSys.upper, mRegPanelPatn.dataLimits.bpSys.lower);
        }
        else if(type == 32) // BPDia
        {
            node = mSysParam.SignalProcess.AdjustLimits.get("BPDia");
            dialog.setLimit(mRegPanelPatn.dataLimits.bpDia.upper, mRegPanelPatn.dataLimits.bpDia.lower);
        }
        else if(type == 41) // SpO2
        {
            node = mSysParam.SignalProcess.AdjustLimits.get("SpO2");
            dialog.setLimit(mRegPanelPatn.dataLimits.spo.upper, mRegPanelPatn.dataLimits.spo.lower);
        }
        else if(type == 51) // Glucose; mended: it fell back to HR's limits
        {
            node = mSysParam.SignalProcess.AdjustLimits.get("Glucose");
            dialog.setLimit(mRegPanelPatn.dataLimits.glc.upper, mRegPanelPatn.dataLimits.glc.lower);
        }
        else        // default to HR
        {
            node = mSysParam.SignalProcess.AdjustLimits.get("HR");
            dialog.setLimit(mRegPanelPatn.dataLimits.hr.upper, mRegPanelPatn.dataLimits.hr.lower);
        }
        // The adjustable bounds come from the static AdjustableRange fields, so every vital type
        // shares the same range.
        r = new AdjustableRange(com.branoro.vitalsign.data.AdjustableRange.upMax, com.branoro.vitalsign.data.AdjustableRange.upMin,
                com.branoro.vitalsign.data.AdjustableRange.loMax, com.branoro.vitalsign.data.AdjustableRange.loMin);
        dialog.setAdjustableRange(r);
        // Mended: never given before, so HR had no auto-limit choice and leaving auto mode showed 120/60
        dialog.setDefaultLimit((int) node.Limit.upper, (int) node.Limit.lower);
        dialog.setSysParameter(mSysParam);

        // Set up callback for limit updates
        dialog.setLimitUpdatedHandler(new LimitEventHandler() {
            @Override
            public void onLimitUpdated(LimitAdjInfo adjInfo, float calibT, int apneaTime) {
                // Handle the updated limits
                Log.v("LimitAdj", "Limit updated:");
                Log.v("LimitAdj", "  Upper: " + adjInfo.limit.upper);
                Log.v("LimitAdj", "  Lower: " + adjInfo.limit.lower);
                Log.v("LimitAdj", "  Mode: " + adjInfo.alarmMode);
                Log.v("LimitAdj", "  Panel ID: " + adjInfo.panelId);

                // Call updateDeviceLimits
                updateDeviceLimits(adjInfo);

                if (mWsBookClient != null) {
                    // Locale.US keeps the decimal separator a dot so the JSON numbers stay valid
                    // in any device locale. vitalType sends the dialog's type code captured from
                    // the enclosing call, not the value in adjInfo.
                    String cmd = String.format(Locale.US,
                            "{\"cmd\":\"setLimit\",\"patn\":\"%s\",\"vitalType\":%d,\"upper\":%.1f,\"lower\":%.1f,\"level\":1,\"N\":%d,\"R\":%d,\"B\":%d}",
                            mRegPanelPatn.patient.ID, 
                            type,
                            adjInfo.limit.upper, 
                            adjInfo.limit.lower,
                            mRegPanelPatn.sensor.NID,
                            mRegPanelPatn.sensor.RID,
                            mRegPanelPatn.sensor.BID);
                    mWsBookClient.send(cmd);
                }
            }

            @Override
            public void onLimitTypeSelected(int panelId, int posId, int selType) {
                System.out.println("Limit type selected: " + selType);
            }
        });

        // Show the dialog
        Log.v("VitalLimitDialog", String.format("FragmentManager dialog.show"));
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "vital_limit_dialog");

    }

    // Method to update your device with new limits
    private void updateDeviceLimits(LimitAdjInfo adjInfo) {
        // Update the edited vital's limits, keeping its extreme limits (mended: every edit went into HR's)
        DataLimits d = mRegPanelPatn.dataLimits;
        DataLimitFloat f = adjInfo.limit;
        switch (f.type) {
            case 11: d.rr = new DataLimitInt((int) f.lower, (int) f.upper, d.rr.extremeLower, d.rr.extremeUpper); break;
            case 21: d.surfTp = new DataLimitFloat(f.lower, f.upper, d.surfTp.extremeLower, d.surfTp.extremeUpper); break;
            case 22: d.earTp = new DataLimitFloat(f.lower, f.upper, d.earTp.extremeLower, d.earTp.extremeUpper); break;
            case 31: d.bpSys = new DataLimitInt((int) f.lower, (int) f.upper, d.bpSys.extremeLower, d.bpSys.extremeUpper); break;
            case 32: d.bpDia = new DataLimitInt((int) f.lower, (int) f.upper, d.bpDia.extremeLower, d.bpDia.extremeUpper); break;
            case 41: d.spo = new DataLimitInt((int) f.lower, (int) f.upper, d.spo.extremeLower, d.spo.extremeUpper); break;
            case 51: d.glc = new DataLimitInt((int) f.lower, (int) f.upper, d.glc.extremeLower, d.glc.extremeUpper); break;
            default: d.hr = new DataLimitInt((int) f.lower, (int) f.upper, d.hr.extremeLower, d.hr.extremeUpper);
        }

        // Store in SharedPreferences for persistence (apply writes them asynchronously)
        saveLimitsPref(d);

        // Notify SignalService of limit adjustment
        if (mSignalService != null) {
            // The limit values are taken straight from adjInfo, not from the converted integer
            // copy stored above.
            mSignalService.onLimitAdjusted(1, 1, adjInfo.limit.type, adjInfo.limit.upper, adjInfo.limit.lower);

        }

        Log.v("LimitAdj", "Sending limit update to device...");
    }

    public native String stringFromJNI();
    public native boolean createPersitMgr(String path);
    public native boolean writeFile(String path);
    public native byte[] parseData(int len, short[] src, byte[] dst);

    /**
     * This is an inner class, so creating one needs a MainActivity instance.
     */
    public class SineWaveGenerator {
        /**
         * 生成單通道正弦波（short 格式）
         *
         * @param frequencyHz         訊號頻率（Hz）
         * @param amplitude           振幅（0~32767）
         * @param samplingRateHz      取樣率（samples/sec）
         * @param durationSec         訊號長度（秒）
         * @return                    short 格式樣本陣列
         */
        public short[] generateSineWave(double frequencyHz,
                                        double amplitude,
                                        int samplingRateHz,
                                        double durationSec) {
            // The sample count is rounded, not truncated, so 250 Hz over 2.0 s gives 500 samples.
            // A zero duration gives an empty array.
            int totalSamples = (int) Math.round(samplingRateHz * durationSec);
            short[] result = new short[totalSamples];

            for (int n = 0; n < totalSamples; n++) {
                // Time is measured from sample 0, so every wave starts at phase zero.
                double t = n / (double) samplingRateHz;
                double val = amplitude * Math.sin(2 * Math.PI * frequencyHz * t);
                // Math.round returns a long and the cast keeps only its low 16 bits, so an
                // amplitude above 32767 wraps around instead of clipping.
                result[n] = (short) Math.round(val);
            }
            return result;
        }
    }

    // ---- Dynamic View Reference Management ----
    private PatnView getCurrentPatnView() {
        // This returns null in portrait mode or before a layout manager exists, even if a stale
        // PatnView reference is held.
        return (mLayoutManager != null && mLayoutManager.isLandscapeMode()) ? mPatnView : null;
    }
    
    private MultiPatnView getCurrentMultiPatnView() {
        return (mLayoutManager != null && mLayoutManager.isPortraitMode()) ? mMultiPatnView : null;
    }
    
    /**
     * The result holds width, height, left and top in that order. The portrait view wins when both
     * are set. The 800 by 600 fallback at the origin applies when neither view exists.
     */
    private int[] getCurrentECGViewDimensions() {
        // Get dimensions of whichever view is currently active
        View currentView = null;
        if (mMultiPatnView != null) currentView = mMultiPatnView;
        else if (mPatnView != null) currentView = mPatnView;
        
        if (currentView != null) {
            return new int[]{currentView.getWidth(), currentView.getHeight(), 
                           currentView.getLeft(), currentView.getTop()};
        }
        
        // Fallback dimensions
        return new int[]{800, 600, 0, 0};
    }
    
    /**
     * An action runs only when the mode and its matching view agree. With no layout manager or no
     * view, neither action runs. Only the chosen action is dereferenced.
     */
    private void executeOnCurrentView(PatnViewAction patnAction, MultiPatnViewAction multiAction) {
        if (mLayoutManager != null) {
            if (mLayoutManager.isPortraitMode() && mMultiPatnView != null) {
                multiAction.execute(mMultiPatnView);
            } else if (mLayoutManager.isLandscapeMode() && mPatnView != null) {
                patnAction.execute(mPatnView);
            }
        }
    }
    
    // Functional interfaces for view actions
    private interface PatnViewAction {
        void execute(PatnView view);
    }
    
    private interface MultiPatnViewAction {
        void execute(MultiPatnView view);
    }
    
    private void initializeCurrentECGView() {
        if (mLayoutManager == null) {
            Log.e("MainActivity", "LayoutManager is null in initializeCurrentECGView");
            return;
        }
        
        if (mLayoutManager.isPortraitMode()) {
            // Portrait mode: MultiPatnView
            mMultiPatnView = mLayoutManager.getMultiPatnView();
            // The other reference is cleared so that executeOnCurrentView and
            // getCurrentECGViewDimensions never act on a view from the previous layout.
            mPatnView = null;
            
            if (mMultiPatnView != null) {
                mMultiPatnView.setRegisterAcceptor(this);
                mMultiPatnView.setLimitAdjustRequestReceiver(this);
                // Only the portrait view reports wave sheet changes back here. PatnView gets no
                // layout listener.
                mMultiPatnView.setOnLayoutChangedListener(this);
                mMultiPatnView.setAudioAlarmController(this);

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int actualWidth = displayMetrics.widthPixels;
                int actualHeight = displayMetrics.heightPixels;
                Log.d("MainActivity", "Initialized MultiPatnView (Portrait mode)");
            }
        } else {
            // Landscape mode: PatnView
            mPatnView = mLayoutManager.getPatnView();
            mMultiPatnView = null;
            
            if (mPatnView != null) {
                mPatnView.setRegisterAcceptor(this);
                mPatnView.setLimitAdjustRequestReceiver(this);
                mPatnView.setAudioAlarmController(this);

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int actualWidth = displayMetrics.widthPixels;
                int actualHeight = displayMetrics.heightPixels;
                Log.d("MainActivity", "Initialized PatnView (Landscape mode)");

            }
        }
    }

    /**
     * Toggle between portrait and landscape layout modes
     * Provides manual switching capability for layout mode
     */
    public void toggleLayout() {
        if (mLayoutManager == null) {
            Log.e("MainActivity", "LayoutManager is null, cannot toggle layout");
            return;
        }
        
        // Any mode other than portrait switches to portrait.
        if (mLayoutManager.isPortraitMode()) {
            mLayoutManager.switchLayout(LayoutManager.LayoutMode.LANDSCAPE);
        } else {
            mLayoutManager.switchLayout(LayoutManager.LayoutMode.PORTRAIT);
        }
    }

    // ---- LayoutManager.LayoutSwitchListener Implementation ----
    
    @Override
    public void onBeforeLayoutSwitch(LayoutManager.LayoutMode fromMode, LayoutManager.LayoutMode toMode) {
        Log.d("MainActivity", "Layout switching: " + fromMode + " -> " + toMode);
    }
    
    @Override
    public void onAfterLayoutSwitch(LayoutManager.LayoutMode currentMode) {
        Log.d("MainActivity", "Layout switched to: " + currentMode);
        // The menu and trend views are fetched again after every switch because the layout manager
        // supplies new instances for each mode. This runs before initializeCurrentECGView replaces
        // the ECG view references.
        mSysMenu = mLayoutManager.getSysMenuBar();
        mTrendView = mLayoutManager.getTrendView();
        if (mSysMenu != null) {
            mSysMenu.setSysCommander(this);
        }
        
        if (mTrendView != null) {
            if (mLayoutManager != null && mLayoutManager.isLandscapeMode()) {
            }
            initTrendView();
        }
        // Update view references based on new layout mode
        initializeCurrentECGView();
        
        if (mRegPanelPatn != null && mRegPanelPatn.inUse) {
            if (mMultiPatnView != null) {
            }
        }
        
        Log.d("MainActivity", "Layout switch complete");
    }

    @Override
    public void onLayoutViewsInitialized(LayoutManager.LayoutMode mode) {
        Log.d("MainActivity", "Layout views initialized for mode: " + mode);
        
        // Any mode other than PORTRAIT is treated as landscape.
        if (mode == LayoutManager.LayoutMode.PORTRAIT) {
            if (mMultiPatnView != null) {
                Log.d("MainActivity", "MultiPatnView initialized and ready");
                mMultiPatnView.setOnLayoutChangedListener(this);
            }
        } else {
            if (mPatnView != null) {
                Log.d("MainActivity", "PatnView initialized and ready");
            }
        }
    }
    
    @Override
    public void onWaveSheetBottomChanged(int sheetBottom) {
        Log.d("MainActivity", "MultiPatnView wave sheet bottom changed to: " + sheetBottom);
        
        // Update trend view position if it exists
        if (mTrendView != null && mMultiPatnView != null) {
            // Calculate vertical gap between trend view top and wave sheet bottom
            int trendTop = mTrendView.getTop();
            int trendViewVGap = trendTop - sheetBottom;
            
            Log.d("MainActivity", "MultiPatnView wave sheet hGap: " + trendViewVGap);
            
            // Adjust trend view position to fill the gap
            int newTrendTop = trendTop - trendViewVGap;
            // The new top always equals sheetBottom, since trendTop - (trendTop - sheetBottom) is
            // sheetBottom. For example, a trend top of 900 and a sheet bottom of 850 give a gap of
            // 50 and a new top of 850. A negative gap moves the view down instead.
            mTrendView.setTop(newTrendTop);
        }
    }
}
