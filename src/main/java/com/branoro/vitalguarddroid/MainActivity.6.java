package com.branoro.vitalguarddroid;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.comm.WebSocketClient;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.data.PacketCargo;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.StatusData;
import com.branoro.vitalsign.db.VTDbMgr;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.print.VTPdfPrinter;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.RegProgressData;
import com.branoro.vitalsign.register.WardGroup;
import com.branoro.vitalsign.ui.ISysCommand;
import com.branoro.vitalsign.ui.TrendQueue;
import com.branoro.vitalsign.view.ADTMgrDlg;
import com.branoro.vitalsign.view.ADTOptDialog;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.PatnView;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        IPacketReceiver,
        ISysCommand,
        IRegisterable,
        IRegProgress,
        ILimitAdjustRequestable,
        WebSocketCallback ,
        SysMenuBar.WebSocketStatusProvider,
        LayoutManager.LayoutSwitchListener,
        IAudioAlarmControllable,
        MultiPatnView.OnLayoutChangedListener {

    /**
     * Static, so the bound service reference is shared by every instance of this activity and
     * outlives any single one of them.
     */
    private static SignalService mSignalService;
    private VTDbMgr mDbManager;
    private List<RegPanel> mRegPanels;
    private String mWsBookServiceUrl;
    private String mWsCmdServiceUrl;
    private TrendQueue m_tqHR;
    private TrendQueue m_tqRR;
    private TrendQueue m_tqTP;
    private MultiPatnView mMultiPatnView = null;
    private PatnView mPatnView = null;
    private SysMenuBar mSysMenu = null;
    private boolean serviceBound = false;
    private TrendView mTrendView = null;
    private SignalSource mMainSignalSource = SignalSource.LOCAL_TCP;
    private boolean mCloudTransmitEnable = true;
    private WebSocketClient mWsCmdClient = null;
    private int mCounterTrendChart = 0;
    private int mPanelId = 1;
    /**
     * This is evaluated once, when the activity is constructed. Later changes to mSwGain or
     * mHwGain do not update it. With both gains at 1 it is 4096 / 2350 ≈ 1.743.
     */
    private float mAdcPerMV = mSwGain * 4096.0F / 2350.0F * mHwGain;
    private RegPanel mRegPanelPatn = new RegPanel();
    private boolean isConnected = false;
    private int _PkCount = 1;
    ADTOptDialog mADTOptDlg = null;
    ADTMgrDlg mPatnRegDlg = null;

    public class SineWaveGenerator {
        /**
         * Example: 300 Hz for 64 s gives round(19200) = 19200 samples. Each sample is rounded and
         * narrowed to short, so amplitudes beyond ±32767 wrap around instead of clipping.
         */
        public short[] generateSineWave(double frequencyHz, double amplitude, int samplingHz, double durationSec) {
            int nSamples = (int) Math.round(samplingHz * durationSec);
            short[] data = new short[nSamples];
            for (int n = 0; n < nSamples; n++) {
                double t = (double) n / samplingHz;          // 時間 [秒]
                double y = amplitude * Math.sin(2 * Math.PI * frequencyHz * t);
                data[n] = (short) Math.round(y);
            }
            return data;
        }
    }

    private void initAlgorithm() {
        PackageManager m = null;
        m = getPackageManager();
        String s = getPackageName();
        PackageInfo p = null;
        try {
            p = m.getPackageInfo(s, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.v("MainActivity", e.getMessage());
        }
        s = p.applicationInfo.dataDir;
        Log.v("MainActivity", s);
        String vitalPath = s + "/VitalData";
        Log.v("MainActivity", "vitalPath=" + vitalPath);
    }

@Override
    protected void onResume() {
        Log.d("MainActivity", String.format("onResume,isConnected:%b", isConnected));
        loadSysPreference();

        // The flag is set right after the bind request, not in the connection callback. Returning
        // to the activity therefore never binds a second time. onDestroy is the only place that
        // clears it.
        if (!isConnected) {
            Log.d("MainActivity", "signal service is not connected, doBindSignalService");
            startAndBindSignalService();
            isConnected = true;
        } else {
            Log.d("MainActivity", "service is already connected!");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("MainActivity", "onPause");
        // Waveforms are cleared while hidden so they do not resume from stale data. The
        // registration dialog is closed so it does not outlive a paused screen.
        executeOnCurrentView(PatnView::resetWave, MultiPatnView::resetWave);
        if (mPatnRegDlg != null && mPatnRegDlg.isShowing()) {
            mPatnRegDlg.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "onDestroy");

        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSignalServiceBroadcastReceiver);

        // Unbinding happens only if onResume bound the service. Both flags are reset so the state
        // matches the unbound service.
        if (isConnected) {
            unbindService(mServiceConn);
            isConnected = false;
            serviceBound = false;
        }

        // Close WebSocket connection
        if (mWsCmdClient != null) {
            // 1000 is the WebSocket protocol's normal-closure status code.
            mWsCmdClient.close(1000, "client closed");
        }

        if (mDbManager != null) {
            mDbManager.close();
            Log.d("MainActivity", "Database closed in onDestroy.");
        }
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed first.
        if (mPatnRegDlg != null && mPatnRegDlg.isShowing()) {
            mPatnRegDlg.dismiss();
            mPatnRegDlg = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int onRegProgressAccept(Object obj1, Object obj2) {
        RegProgressData pgrs = (RegProgressData) obj1;
        Log.v("RegProgress", String.format("MainActivity,step:%d,res:%d", pgrs.step, pgrs.result));
        // Step 1 only reports progress. Step 2 reports the outcome: result 1 raises admit event 3
        // and result 2 raises event 4. Any other result raises no event, but the views are still
        // updated.
        if (pgrs.step == 1) {
            Log.v("RegProgress", String.format("MainActivity,onRegProgressAccept,max:%d,count:%d,res:%d,step:%d", pgrs.max, pgrs.count, pgrs.result, pgrs.step));

            executeOnCurrentView(
                    v -> v.updateRegProgress(pgrs.max, pgrs.count, pgrs.result, pgrs.step),
                    v -> v.updateRegProgress(pgrs.max, pgrs.count, pgrs.result, pgrs.step)
            );

        } else if (pgrs.step == 2) {
            if (pgrs.result == 1) {
                onRegAdmitEvent(3L, mRegPanelPatn);
            } else if (pgrs.result == 2) {
                Log.v("RegProgress", "Reg Progress Failed");
                onRegAdmitEvent(4L, mRegPanelPatn);
            }

            executeOnCurrentView(
                    v -> v.updateRegProgress(pgrs.max, pgrs.count, pgrs.result, pgrs.step),
                    v -> v.updateRegProgress(pgrs.max, pgrs.count, pgrs.result, pgrs.step)
            );
        }
        return 0;
    }

    @Override
    public void onPacketReceived(PacketCargo cgo) {
        // The PacketCargo form is handled only when the multi-patient view exists. Otherwise it is
        // dropped.
        if (mMultiPatnView != null) {
            _PkCount++;
            mMultiPatnView.cacheData(cgo);
            executeDraw(cgo.packetData);
        }
    }

    @Override
    public void onPacketReceived(PacketData pk) {
        // When both views exist, the multi-patient view takes the packet and the single view gets
        // nothing.
        if (mMultiPatnView != null) {
            _PkCount++;
            mMultiPatnView.cacheData(pk);
            executeDraw(pk);
        } else if (mPatnView != null) {
            _PkCount++;
            mPatnView.cacheData(pk);
            executeDraw(pk);
        }
    }

    private void executeDraw(PacketData pk) {
        if (mTrendView == null) return;

        int hr = pk.ExtData.HR;
        int rr = pk.ExtData.RR;
        float tp = pk.ExtData.SurfTp;
        StatusData st = pk.ExtData.State;

        int statusHR = 0;
        int statusRR = 0;
        int statusTP = 0;

        // 1) 解析目前狀態
        if ((st.Operation & 0x20) > 0 || (st.Operation & 0x04) > 0 || (st.Operation & 0x02) > 0) {
            // 一律沿用上一值
            statusHR = 2;
            statusRR = 2;
            statusTP = 2;
            // 取上一值（如果 buffer 為空就給預設）
            hr = (m_tqHR.DataSize() > 0) ? (int) m_tqHR.GetLast().val : 70;
            rr = (m_tqRR.DataSize() > 0) ? (int) m_tqRR.GetLast().val : 0;
            tp = (m_tqTP.DataSize() > 0) ? m_tqTP.GetLast().val : 25f;
        } else {
            // ---- HR 有效性判斷 ----
            if (hr >= 0 && hr < 400) {
                statusHR = 1; // in range
            } else {
                // 讀上一值，buffer 為空則用 default
                hr = (m_tqHR.DataSize() > 0) ? (int) m_tqHR.GetLast().val : 70;
                statusHR = 2; // out of range
            }

            // ---- RR ----
            if (rr >= 0 && rr < 100) {
                statusRR = 1;
            } else {
                rr = (m_tqRR.DataSize() > 0) ? (int) m_tqRR.GetLast().val : 0;
                statusRR = 2;
            }

            // ---- TP / SurfTp ----
            if (tp > 0 && tp < 100) {
                statusTP = 1;
            } else {
                tp = (m_tqTP.DataSize() > 0) ? m_tqTP.GetLast().val : 25f;
                statusTP = 2;
            }
        }

        // 2) 寫回 buffer
        m_tqHR.AddData(hr, statusHR, 1);
        m_tqRR.AddData(rr, statusRR, 1);
        m_tqTP.AddData(tp, statusTP, 1);


        // ============ Render trend chart ==============
        boolean isChartUpdate3 = false;
        int REFRESH_CNT = 16;
        // The counter is tested before it increments, so the chart redraws on every 18th call (0
        // through 17, then reset) and not on every packet. isChartUpdate3 is always false here, so
        // only the counter triggers a redraw.
        if (mCounterTrendChart++ > REFRESH_CNT || isChartUpdate3) {
            Log.v("MainActivity", "mCounterTrendChart=" + mCounterTrendChart);
            mCounterTrendChart = 0;
            mTrendView.UpdateView();
        }
    }

    private void analyze(PacketData pk) {
        // This runs only when the single-patient view exists. Even then, the multi-patient view
        // gets the cached packet first if it also exists. State is reset to a fresh StatusData
        // before the raw data is parsed.
        if (mPatnView != null) {
            pk.ExtData.State = new StatusData();
            parseData(pk.RawData.Per, pk.RawData.RAW, pk.RawData.Info);
            _PkCount++;

            if (mMultiPatnView != null) {
                mMultiPatnView.cacheData(pk);

            } else if (mPatnView != null) {
                mPatnView.cacheData(pk);
            }
            return;
        }


    }

    @Override
    public void onLimitAdjustRequest(int panel, int src, int type) {
        loadLimitAdjDialog(type);
    }

    @Override
    public void onSysMenuCommand(int cmdId, int paramId) {
        // Commands 0 and 1 only log. Unlisted ids are ignored without any message.
        switch (cmdId) {
            case 0:
                Log.v("MainActivity", "OnSysCmd Home");
                break;
            case 1:
                Log.v("MainActivity", "OnSysCmd Print");
                break;
            case 2:
                Log.v("MainActivity", "OnSysCmd HELP");
                PdfViewerActivity.start(this, "help/QuickGuide.pdf", getString(R.string.title_help));
                break;
            case 99:
                Log.v("MainActivity", "OnSysCmd Exit");
                showExitConfirmationDialog();
                break;
            case 3:
                Log.v("MainActivity", "OnSysCmd Auth");
                showLoginDialog();
                break;
            case 4:
                Log.v("SysMenuBar", "OnSysCmd Admin");
                // Admin settings open only for a logged-in user. Otherwise a Toast is shown and
                // nothing else happens.
                if (LoginDialogFrag.isLoggedIn(this)) {
                    showSettingsDialog();
                } else {
                    Toast.makeText(this, "Please log in first to access admin settings", Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                Log.v("MainActivity", "OnSysCmd Data Export");
                exportVitalDataToZip();
                break;
            case 7:
                printOutECG();
                break;
            case 90:
                Log.v("MainActivity", "OnSysCmd WebSocket Status");
                showWebSocketStatusDialog();
                break;
            case 91:
                showStoragePath();
                break;
        }
    }

    // Print ECG waveform
    private void printOutECG() {
        Log.v("Print", "printOutECG");
        
        // Check current ECG lead mode setting
        String leadMode = PreferenceUtils.getString(this, PrefKey.ECG_LEAD_MODE, "single");
        
        if ("multiple".equals(leadMode)) {
            // Multiple lead mode: print all leads with mAdcPerMV
            Log.v("Print", "printOutMultiLeadECG");
            printOutMultiLeadECG();
        } else {
            // Single lead mode: print one lead
            printOutSingleLeadECG();
        }
    }
    
    private void printOutSingleLeadECG() {
        // Patient fields are read here on the UI thread, and null becomes an empty string. The
        // worker thread only sees these captured copies, never mRegPanelPatn itself.
        String patientName = (mRegPanelPatn.patient.Name != null) ? mRegPanelPatn.patient.Name : "";
        String patientId = (mRegPanelPatn.patient.ID != null) ? mRegPanelPatn.patient.ID : "";
        String wardName = (mRegPanelPatn.wardBed.WardName != null) ? mRegPanelPatn.wardBed.WardName : "";
        String bedNumber = (mRegPanelPatn.wardBed.BedLabel != null) ? mRegPanelPatn.wardBed.BedLabel : "";

        short[] ecgData = getECGData();
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        // File names have one-second resolution, so two reports started within the same second get
        // the same path.
        String timestamp = now.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String timestampReport = now.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String filePath = String.format("/sdcard/Documents/ECG_Report_%s.pdf", timestamp);

        android.widget.Toast.makeText(this, "Generating ECG report...", android.widget.Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            VTPdfPrinter printer = new VTPdfPrinter();
            VTPdfPrinter.PrintLegend legend = new VTPdfPrinter.PrintLegend(
                    "Patient: " + patientName,
                    "ID: " + patientId,
                    "Ward: " + wardName + " Bed: " + bedNumber,
                    "Date: " + timestampReport
            );
            printer.setLegend(legend);
            float adcPerMV = mAdcPerMV;
            float mmPerSecond = 300;
            int samplingRate = 4096;
            boolean success = printer.printOne(ecgData, mmPerSecond, samplingRate, filePath, adcPerMV);
            String outputPath = filePath;
            // Starting an activity and showing a Toast must happen on the main thread, so the
            // result is handed back from the worker.
            runOnUiThread(() -> {
                if (success) {
                    PdfViewerActivity.startFromFile(this, outputPath, "ECG Report");
                } else {
                    android.widget.Toast.makeText(this, "Failed to generate ECG report", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
    
    private void printOutMultiLeadECG() {
        String patientName = (mRegPanelPatn.patient.Name != null) ? mRegPanelPatn.patient.Name : "";
        String patientId = (mRegPanelPatn.patient.ID != null) ? mRegPanelPatn.patient.ID : "";
        
        short[][] leadData = getMultiLeadData();
        
        // Generate PDF with multiple leads using mAdcPerMV
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        String timestamp = now.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String timestampReport = now.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String filePath = String.format("/sdcard/Documents/ECG_MultiLead_%s.pdf", timestamp);

        android.widget.Toast.makeText(this, "Generating multi-lead ECG report...", android.widget.Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            VTPdfPrinter printer = new VTPdfPrinter();
            VTPdfPrinter.PrintLegend legend = new VTPdfPrinter.PrintLegend(
                    "Patient: " + patientName,
                    "ID: " + patientId,
                    "",
                    "Date: " + timestampReport
            );
            printer.setLegend(legend);
            float adcPerMV = mAdcPerMV;
            float mmPerSecond = 300;
            int samplingRate = 4096;
            boolean success = printer.printMultiLead(leadData, mmPerSecond, samplingRate, filePath, adcPerMV);
            String outputPath = filePath;
            runOnUiThread(() -> {
                if (success) {
                    PdfViewerActivity.startFromFile(this, outputPath, "Multi-Lead ECG");
                } else {
                    android.widget.Toast.makeText(this, "Failed to generate multi-lead ECG report", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
    
    /**
     * 從 SignalService 取得多導程數據，無服務時產生 7 導程測試數據
     */
    private short[][] getMultiLeadData() {
        if (mSignalService != null) {
            // With a service the lead count comes from the service's result. The fallback below
            // always builds 7 leads, so callers must not assume a fixed number of rows.
            short[][] multiLeadData = mSignalService.getMultiLeadQueuedWave(8);
            return multiLeadData;
        } else {
            // Fallback: 產生測試數據
            short[][] multiLeadData = new short[7][];
            for (int i = 0; i < 7; i++) {
                short[] leadData = new short[2400];
                for (int j = 0; j < leadData.length; j++) {
                    // Each fallback lead has 2400 samples (8 s at 300 Hz). Frequency steps from
                    // 1.0 Hz for lead 0 up to 4.0 Hz for lead 6.
                    double freq = 1.0 + (i * 0.5);
                    double t = j / (double) 300;
                    leadData[j] = (short) Math.round(6 * Math.sin(2 * Math.PI * freq * t));
                }
                multiLeadData[i] = leadData;
            }
            return multiLeadData;
        }
    }

    // Helper Method：取得 ECG 資料
    private short[] getECGData() {
        short[] ecgData;
        if (mSignalService != null) {
            // 19200 samples, the same count the fallback generator below produces at 300 Hz for 64
            // s.
            int laskSamples = 300 * 64;
            ecgData = mSignalService.getQueuedWave(laskSamples);
        } else {
            // Without a service, a 16 Hz sine of amplitude 6 sampled at 300 Hz takes the place of
            // recorded ECG.
            SineWaveGenerator wg = new SineWaveGenerator();
            double frequencyHz = 16;
            double amplitude = 6.0;
            int samplingHz = 300;
            double durationSec = 64;
            ecgData = wg.generateSineWave(frequencyHz, amplitude, samplingHz, durationSec);
        }
        return ecgData;
    }

    @Override
    public void onAudioQueueCancelEvent(int NID, int RID, int BID, int isOff) {
        // Cancel events that arrive before the service is bound are dropped, not queued.
        if(mSignalService != null) {
            mSignalService.onAudioQueueCancelEvent(NID,RID,BID,isOff);
        }
    }


    private void loadADTOptDialog() {

        mADTOptDlg = new ADTOptDialog(this, 1280, 200, 0, 0);
        mADTOptDlg.setRegisterAcceptor(this);
        mADTOptDlg.show();
    }

    private void showSettingsDialog() {
        SettingsActivity.start(this);
    }
    
    private void showLoginDialog() {
        LoginDialogFrag loginDialog = new LoginDialogFrag();
        loginDialog.setAuthStateListener(new LoginDialogFrag.AuthStateListener() {
            @Override
            public void onAuthStateChanged(boolean loggedIn) {
                if (loggedIn) {
                    Toast.makeText(MainActivity.this, "Authentication successful", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Logged out", Toast.LENGTH_SHORT).show();
                }
                // Update UI based on auth state
                if (mSysMenu != null) {
                    mSysMenu.refreshAuthState();
                }
            }
        });
        loginDialog.show(getSupportFragmentManager(), "LoginDialog");
    }

    private void showWebSocketStatusDialog() {
        String title = "WebSocket Connection Status";
        String status;
        // This local value shadows the isConnected field and refers only to the WebSocket, not to
        // the service binding.
        boolean isConnected = isWebSocketConnected();
        if (isConnected) {
            status = "Connected";
        } else {
            status = "Disconnected - Check network settings";

            // The remote signal source shows the command URL. Otherwise, if cloud transmit is on,
            // the book URL is shown. If neither applies, no URL appears.
            if (mMainSignalSource == SignalSource.REMOTE_WEBSOCKET) {
                status = String.format("Disconnected - Check network settings :%s", mWsCmdServiceUrl);
            } else if (mCloudTransmitEnable) {
                status = String.format("Disconnected - Check network settings :%s", mWsBookServiceUrl);
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("Status: " + status)
                .setPositiveButton("OK", null)
                .setNeutralButton("Retry Connection", (dialog, which) -> {
                    // Retry only re-runs the setup when a command client already exists.
                    if (mWsCmdClient != null) {
                        initCmdWs2Central();
                    }
                    if (mSysMenu != null) {
                        mSysMenu.refreshWebSocketStatus();
                    }
                })
                .show();
    }
   
    private void showExitConfirmationDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Exit Application")
            .setMessage("Are you sure you want to close the application?")
            .setPositiveButton("Yes", (dialog, which) -> {
                //  停止 SignalService
                Intent serviceIntent = new Intent(this, SignalService.class);
                // The service is stopped explicitly first because finishing the activities alone
                // does not end a started service.
                stopService(serviceIntent);
                Log.d("MainActivity", "SignalService stopped by user exit");
                // 結束主程式
                finishAffinity(); // 關閉所有 Activity
                // This ends the process at once, so the cleanup in onDestroy may not get to run.
                System.exit(0);   // 結束整個 App process
            })
            .setNegativeButton("No", (dialog, which) -> {
                // Just dismiss the dialog
                dialog.dismiss();
            })
            .setCancelable(true)
            .show();
    }

    private void loadADTMgrDialog(List<WardGroup> wgs)
    {
        // dims is read as width, height, start X, start Y in that order.
        int[] dims = getCurrentECGViewDimensions();
        int patnViewWidth = dims[0];
        int patnViewHeight = dims[1];
        int patnViewStartX = dims[2];
        int patnViewStartY = dims[3];
        int PatnViewWidth = (int)(patnViewWidth * 0.95);
        mPatnRegDlg = new ADTMgrDlg(this);

        List<String> lstDetect = new ArrayList<>();
        lstDetect.add("11101");
        lstDetect.add("11102");
        lstDetect.add("11104");
        lstDetect.add("12204");

        lstDetect.add("32302");
        lstDetect.add("32303");
        lstDetect.add("32105");
        lstDetect.add("34000");
        lstDetect.add("31000");
        lstDetect.add("43000");
        lstDetect.add("42000");
        lstDetect.add("44000");
        mPatnRegDlg.setDetectList(lstDetect);
        mPatnRegDlg.setRegisterAcceptor(this);
        mPatnRegDlg.setWardGroups(wgs);
        mPatnRegDlg.setIsExternPatnIdProvided(true);
        mPatnRegDlg.setRegPanelList(mRegPanels);
        mPatnRegDlg.setPanelID(mPanelId);
        // getWindow() can return null. The layout is set before show(), so the dialog opens full
        // width with height wrapping its content.
        Window window = mPatnRegDlg.getWindow();
        Log.v("MainActivity", String.format("to get windows for patnRegDlg"));
        if (window != null) {
            Log.v("MainActivity", String.format("set Layout for ADTMgr MATCH_PARENT"));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            Log.v("MainActivity", String.format("No Windows instance found for MATCH_PARENT"));

        }

        mPatnRegDlg.show();
    }

    /**
     * 根據系統版本獲取 navigation bar 高度
     */
    public int getNavigationBarHeight(android.view.View rootView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+ 使用新的 WindowInsets API
            android.view.WindowInsets insets = rootView.getRootWindowInsets();
            // Insets are null while the view is not attached to a window. In that case the legacy
            // method below is used even on API 30+.
            if (insets != null) {
                android.graphics.Insets navInsets = insets.getInsets(
                        android.view.WindowInsets.Type.navigationBars());
                return navInsets.bottom;
            }
        }
        
        // API < 30 使用備用方法
        return getNavigationBarHeightLegacy(rootView.getContext());
    }

}
