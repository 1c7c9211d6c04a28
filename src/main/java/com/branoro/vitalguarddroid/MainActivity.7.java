package com.branoro.vitalguarddroid;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.comm.WebSocketClient;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;
import com.branoro.vitalsign.ui.ISysCommand;
import com.branoro.vitalsign.view.ADTMgrDlg;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.NSCallDlg;
import com.branoro.vitalsign.view.RegRetryDlg;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity hosting the patient views and routing registration events (admit, transfer, discharge,
 * sensor swap, NS call) to the signal service, the web socket clients and stored preferences.
 * Every registration callback returns 0, whether it acted or not.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, IPacketReceiver, ISysCommand, IRegisterable, IRegProgress, ILimitAdjustRequestable, WebSocketCallback, SysMenuBar.WebSocketStatusProvider, LayoutManager.LayoutSwitchListener, IAudioAlarmControllable, MultiPatnView.OnLayoutChangedListener {

    /**
     * Static, so every instance of this activity shares one service reference. Every use checks it
     * for null first.
     */
    private static SignalService mSignalService;
    private List<RegPanel> mRegPanels;
    private List<WardGroup> mWardGroups;
    private LayoutManager mLayoutManager = null;
    private TrendView mTrendView = null;
    private boolean mIsCentralTransmitEnable = false;
    private boolean mIsAutoSyncRegFromCentral = true;
    private WebSocketClient mWsCmdClient = null;
    private WebSocketClient mWsBookClient = null;
    private int mECGLeadCount = 1;
    /**
     * Panel IDs are 1-based. Slot i of mRegPanels holds panel ID i+1, so this must stay between 1
     * and mRegPanels.size().
     */
    private int mPanelId = 1;
    /**
     * The registration shown on screen. Admit, transfer, discharge and abort replace it with a new
     * object rather than editing it.
     */
    private RegPanel mRegPanelPatn = new RegPanel();
    ADTMgrDlg mPatnRegDlg = null;

    /**
     * Returns 0 when the platform defines no "navigation_bar_height" dimen, because getIdentifier
     * reports a missing resource as 0.
     */
    public int getNavigationBarHeightLegacy(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

private void loadADTMgrDialog() {
    Log.v("ADTMgrDlg", "loadADTMgrDialog");
    // Reads slot mPanelId - 1, so mRegPanels must already be filled before the dialog opens.
    Log.v("ADTMgrDlg", String.format("mPanelId:%d,mRegPanels[0].inUser:%d", mPanelId, mRegPanels.get(mPanelId - 1).inUse ? 1 : 0));
    Log.v("ADTMgrDlg", String.format("mWardGroups.size:%d",mWardGroups.size()));
    for (WardGroup wg : mWardGroups) {
        for (RegPanel bed : wg.beds) {
            Log.v("ADTMgrDlg", String.format("wg.inUse:%b, name:%s", bed.inUse, bed.wardBed.WardName+bed.wardBed.BedLabel));
        }
    }

    int[] dims = this.getCurrentECGViewDimensions();
    int patnViewWidth = dims[0];
    int patnViewHeight = dims[1];
    int extraDim2 = dims[2];
    int extraDim3 = dims[3];
    int dialogWidth, dialogHeight;
    // Portrait sizes the dialog at full view width and one eighth of the height, e.g. 1080x1920
    // gives 1080x240. Landscape uses 95% of the width, truncated, and the full height, e.g. 1920
    // wide gives 1824.
    if (mLayoutManager.isPortraitMode()) {
        //portrait mode
        dialogWidth = patnViewWidth;
        dialogHeight = patnViewHeight/8;
    } else {
        //landscape mode
        dialogWidth =(int)( patnViewWidth * 0.95);
        dialogHeight = patnViewHeight;
    }

    mPatnRegDlg = new ADTMgrDlg(this);
    mPatnRegDlg.setRegisterAcceptor(this);
    List<String> lstDetect = new ArrayList<String>();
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
    mPatnRegDlg.setWardGroups(mWardGroups);
    mPatnRegDlg.setIsExternPatnIdProvided(false);
    Log.v("ADTMgrDlg", String.format("mPanelId:%d,mRegPanels[0].inUser:%d", mPanelId, mRegPanels.get(mPanelId - 1).inUse ? 1 : 0));
    mPatnRegDlg.setRegPanelList(mRegPanels);
    mPatnRegDlg.setPanelID(mPanelId);
    // The window is sized and placed only after show(), so the values apply to the window the
    // dialog has created.
    mPatnRegDlg.show();

    Window window = mPatnRegDlg.getWindow();
    if (window != null) {
        // Set the desired width and height
        window.setLayout(dialogWidth, dialogHeight);

        // Place the dialog at the top-left corner
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner, so 0,0 pins the
        // dialog there.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0; // X position
        layoutParams.y = 0; // Y position
        // Apply the updated layout parameters
        window.setAttributes(layoutParams);
    }
}

    private void showRegRetryDialog(RegPanel regPanel) {
        int[] dims = getCurrentECGViewDimensions();
        int ecgViewWidth = dims[0];
        int ecgViewHeight = dims[1];
        RegRetryDlg retryDlg;
        if (mLayoutManager.isPortraitMode()) {
            // Portrait gives a 2:1 box from the view width, e.g. 1080 gives 360x180. Landscape
            // gives a 2:1 box from the view height.
            retryDlg = new RegRetryDlg(this, ecgViewWidth / 3, ecgViewWidth / 6);
        } else {
            retryDlg = new RegRetryDlg(this, ecgViewHeight * 2, ecgViewHeight);
        }
        retryDlg.setRegisterAcceptor(this);
        retryDlg.setRegPanel(regPanel);
        retryDlg.show();
    }

    private void showNSCallDialog(RegPanel regPanel) {
        int[] dims = getCurrentECGViewDimensions();
        // NSWidth is twice the height. In landscape NSWidth/2 equals the height, so the dialog is
        // square. In portrait a height of 1920 gives 768x240.
        int NSWidth = dims[1] * 2;
        int NSHeight = dims[1];
        NSCallDlg nsCallDlg;
        if (mLayoutManager.isPortraitMode()) {
            nsCallDlg = new NSCallDlg(this, NSWidth / 5, NSHeight / 8);
        } else {
            nsCallDlg = new NSCallDlg(this, NSWidth / 2, NSHeight);
        }
        nsCallDlg.setRegisterAcceptor(this);
        nsCallDlg.setRegPanel(regPanel);
        nsCallDlg.show();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == com.branoro.vitalguarddroid.R.id.btnOpen) {
            Toast.makeText(this, "Open", Toast.LENGTH_SHORT).show();
            if (mSignalService != null) {
                mSignalService.openPort();
            }
        } else if (vid == com.branoro.vitalguarddroid.R.id.btnClose) {
            Toast.makeText(this, "Close", Toast.LENGTH_SHORT).show();
            if (mSignalService != null) {
                mSignalService.closePort();
            }
        } else if (vid == com.branoro.vitalguarddroid.R.id.btnAdmit) {
            Toast.makeText(this, "Admit", Toast.LENGTH_SHORT).show();
            // AT command strings end with a carriage return as the line terminator.
            String cmd = "AT^SA0000001616010A03\r";
            cmd.getBytes();
            if (mSignalService != null) {
                mSignalService.send(cmd);
            }
        } else if (vid == com.branoro.vitalguarddroid.R.id.btnDischarge) {
            Toast.makeText(this, "Discharge", Toast.LENGTH_SHORT).show();
            String cmd = "AT^BDS010A030100000000\r";
            if (mSignalService != null) {
                mSignalService.send(cmd);
            }
        } else if (vid == com.branoro.vitalguarddroid.R.id.btnMisc) {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.v("MainActivity", e.getMessage());
            }
            String dataDir = packageInfo.applicationInfo.dataDir;
            Log.v("MainActivity", dataDir);
            // This path is only logged here; no directory is created.
            String vitalPath = dataDir + "/VitalData";
            Log.v("MainActivity", "vitalPath=" + vitalPath);
        }
    }

    // Copies vtguard.xml from the assets into the files dir once and returns its path
    public String getVtguardXmlPath() {
        String assetFileName = "vtguard.xml";
        File outputFile = new File(getFilesDir(), assetFileName);
        // An existing copy always wins. An updated asset is not seen until refreshVtguardXml()
        // removes the old file.
        if (outputFile.exists()) {
            return outputFile.getAbsolutePath();
        }
        try (InputStream inputStream = getAssets().open(assetFileName);
             OutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read() returns -1 at end of stream.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            Log.v("MainActivity", "vtguard.xml copied to: " + outputFile.getAbsolutePath());
            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("MainActivity", "Failed to copy vtguard.xml from assets: " + e.getMessage());
            // Callers get null when the asset cannot be read or the file cannot be written.
            return null;
        }
    }

    public String refreshVtguardXml() {
        String assetFileName = "vtguard.xml";
        File outputFile = new File(getFilesDir(), assetFileName);
        if (outputFile.exists()) {
            // The result of delete() is not checked. If the file is still there afterwards,
            // getVtguardXmlPath() returns it unchanged.
            outputFile.delete();
        }
        return getVtguardXmlPath();
    }

    @Override
    public int onRegRetrieveEvent(long cmdId, Object paramId) {
        return 0;
    }

    @Override
    public int onRegSwapSensorEvent(long cmdId, Object paramId) {
        // Each registration handler refuses to act and returns 0 unless a user is logged in.
        if (!LoginDialogFrag.isLoggedIn(this)) {
            Toast.makeText(this, "Please log in first to permit sensor swap ", Toast.LENGTH_SHORT).show();
            return 0;
        }
        switch ((int)cmdId) {
            case 2: //confirm
                Log.v("RegProgress", "onRegSwapSensorEvent confirm");
                if (mSignalService!=null) {
                    // Only confirmation (2) is forwarded. The service always gets the displayed
                    // panel, not paramId.
                    mSignalService.onRegSwapSensorEvent(cmdId, mRegPanelPatn);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public int onRegNSCallEvent(long cmdId, Object paramId) {
        if (!LoginDialogFrag.isLoggedIn(this)) {
            Toast.makeText(this, "Please log in first to permit unlock NS Call ", Toast.LENGTH_SHORT).show();
            return 0;
        }
        switch ((int)cmdId) {
            case 0: //show the NS call dialog
                // The dialog must be shown on the UI thread, and this callback may arrive on
                // another one.
                runOnUiThread(() -> showNSCallDialog(mRegPanelPatn));
                break;
            case 2: //confirm
                Log.v("RegProgress", "NS confirm" );
                if (mSignalService!=null) {
                    mSignalService.onRegNSCallEvent(cmdId,mRegPanelPatn);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public int onRegTransferEvent(long cmdId, Object paramId) {
        if (!LoginDialogFrag.isLoggedIn(this)) {
            Toast.makeText(this, "Please log in first to permit patient registration", Toast.LENGTH_SHORT).show();
            return 0;
        }
        RegPanel r =(RegPanel)paramId;
        // A transfer goes ahead only when the target sensor has positive NID and BID. Otherwise
        // nothing changes.
        if (r.sensor.NID>0 &&r.sensor.BID>0) {
            //set PreSensor for r;
            r.sensor.preNID=mRegPanelPatn.sensor.NID;
            r.sensor.preRID=mRegPanelPatn.sensor.RID;
            r.sensor.preBID=mRegPanelPatn.sensor.BID;

            executeOnCurrentView(
                    patnView -> {
                        patnView.removeUser();
                        // The view shows r's ward, bed and patient with the sensor IDs of the
                        // panel displayed before the transfer, since mRegPanelPatn is replaced
                        // only afterwards.
                        patnView.addUser(r.wardBed.WardName + r.wardBed.BedLabel, r.patient.ID, r.patient.Name,
                                mRegPanelPatn.sensor.NID, mRegPanelPatn.sensor.RID, mRegPanelPatn.sensor.BID);
                    },
                    multiPatnView -> {
                        multiPatnView.removeUser();
                        multiPatnView.addUser(r.wardBed.WardName + r.wardBed.BedLabel, r.patient.ID, r.patient.Name,
                                mRegPanelPatn.sensor.NID, mRegPanelPatn.sensor.RID, mRegPanelPatn.sensor.BID);
                    }
            );
            if (mTrendView!=null) mTrendView.UpdateView();
            if (mSignalService!=null) {
                mSignalService.onRegTransferEvent(cmdId,r);
            }
            mRegPanelPatn = new RegPanel(r);
            // update mregpanels
            mRegPanels.set(mRegPanelPatn.panelID - 1, mRegPanelPatn);
            //save mpanel to internal memory
            updateRegPref(mRegPanelPatn);
        }
        return 0;
    }

    @Override
    public int onRegDischargeEvent(long cmdId, Object paramId) {
        if (!LoginDialogFrag.isLoggedIn(this)) {
            Toast.makeText(this, "Please log in first to permit patient registration", Toast.LENGTH_SHORT).show();
            return 0;
        }
        RegPanel rOld = (RegPanel) paramId;
        // The blank panel keeps the old panel ID and inUse=false, so the slot stays addressed but
        // free.
        mRegPanelPatn =new RegPanel();
        mRegPanelPatn.panelID=rOld.panelID;
        mRegPanelPatn.inUse=false;
        if (mSignalService!=null) {
            mSignalService.onRegDischargeEvent(cmdId, rOld);
        }
        executeOnCurrentView(
                patnView -> patnView.removeUser(),
                multiPatnView -> multiPatnView.removeUser()
        );
        if ( mTrendView!=null) {
            clearTrendView();
            mTrendView.UpdateView();
        }

        // Stored at the mPanelId slot, not at rOld.panelID.
        mRegPanels.set(mPanelId-1, mRegPanelPatn);
        //save mpanel to internal memory
        updateRegPref(mRegPanelPatn);
        //notify web socket server
        if (mWsBookClient !=null) {
            //send dc to web socket
            String bookCmd = getBookCmd4Discharge(rOld, mECGLeadCount);
            mWsBookClient.send(bookCmd);
        }
        return 0;
    }

    @Override
    public int onRegAdmitEvent(long cmdId, Object paramId) {
        if (!LoginDialogFrag.isLoggedIn(this)) {
            Toast.makeText(this, "Please log in first to permit patient registration", Toast.LENGTH_SHORT).show();
            return 0;
        }
        switch ((int)cmdId) {
            case 0: //registration request
                // Central transmit with auto-sync opens the dialog. Central transmit without
                // auto-sync only requests a sync, and only while the command socket is connected.
                // Without central transmit the local dialog opens.
                if (mIsCentralTransmitEnable) {
                    if (mIsAutoSyncRegFromCentral) {
                        loadADTMgrDialog();
                    }
                    else {
                        Log.v("MainActivity", "onRegAdmitEvent, send regs to ws server");
                        if (mWsCmdClient!=null
                                && mWsCmdClient.isConnected())
                        {
                            mWsCmdClient.send("regs"); //regs: register sync requests
                        }
                    }
                }
                else {
                    //call local registration dialog
                    loadADTMgrDialog();
                }
                break;
            case 2: { //user confirmed patient and sensor
                RegPanel r=(RegPanel)paramId;
                r.inUse=true;
                // 14-digit local timestamp, also sent as "ts" in the admit book command.
                r.regTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                Log.v("RegProgress", String.format("Confirm.NRB=%d,%d,%d", r.sensor.NID, r.sensor.RID, r.sensor.BID));
                // inUse, regTime and default limits are set even when the sensor IDs turn out not
                // to be positive below.
                assignDefaultLimit(r);
                if (r.sensor.NID>0 && r.sensor.BID>0) {
                    executeOnCurrentView(
                            patnView -> patnView.addUser(r.wardBed.WardName + r.wardBed.BedLabel, r.patient.ID,
                                    r.patient.Name, r.sensor.NID, r.sensor.RID, r.sensor.BID),
                            multiPatnView -> multiPatnView.addUser(r.wardBed.WardName + r.wardBed.BedLabel, r.patient.ID,
                                    r.patient.Name, r.sensor.NID, r.sensor.RID, r.sensor.BID)
                    );
                    if (mTrendView!=null) mTrendView.UpdateView();
                    if (mSignalService!=null) {
                        mSignalService.onRegAdmitEvent(cmdId, r);
                    }
                    mRegPanelPatn = new RegPanel(r);
                    // The list keeps r itself, while mRegPanelPatn holds a copy.
                    mRegPanels.set(r.panelID - 1, r);
                }
                break;
            }
            case 3: { //registration complete
                Log.v("RegProgress", "MainActicvity reg complete" );
                RegPanel r=(RegPanel)paramId;
                // Limits and registration are saved here, at completion, not at confirmation.
                updateRegPref(r);
                saveLimitsPref(r.dataLimits);

                //publish to web
                if (mWsBookClient !=null) {
                    // Uses the copy made at confirmation, not paramId.
                    String bookCmd = getBookCmd4Admit(mRegPanelPatn, mECGLeadCount);
                    mWsBookClient.send(bookCmd);
                }
                break;
            }
            case 4: { //show retry dialog
                RegPanel r=(RegPanel)paramId;
                runOnUiThread(() -> showRegRetryDialog(r));
                break;
            }
            case 5: { //retry registration
                RegPanel r=(RegPanel)paramId;
                // NID, RID and BID are logged as two-digit hex each.
                Log.v("RegProgress", String.format("Reg Retry,NRB:%02X%02X%02X", r.sensor.NID, r.sensor.RID, r.sensor.BID));
                if (mSignalService!=null) {
                    mSignalService.onRegAdmitEvent(cmdId, r);
                }
                break;
            }
            case 6: { //abort registration
                Log.v("RegProgress", "Reg Abort");
                RegPanel rOld = (RegPanel) paramId;
                // Same reset as discharge, but without saving preferences or notifying the book
                // server.
                mRegPanelPatn =new RegPanel();
                mRegPanelPatn.panelID=rOld.panelID;
                mRegPanelPatn.inUse=false;
                if (mSignalService!=null) {
                    mSignalService.onRegAdmitEvent(cmdId, rOld);
                }
                executeOnCurrentView(
                        patnView -> patnView.removeUser(),
                        multiPatnView -> multiPatnView.removeUser()
                );
                if ( mTrendView!=null) {
                    clearTrendView();
                    mTrendView.UpdateView();
                }
                mRegPanels.set(mRegPanelPatn.panelID - 1, mRegPanelPatn);
                break;
            }
            case 10: //request register sync from ws server
                if (mWsCmdClient!=null) {
                    Log.v("MainActivity", "onRegAdmitEvent, send regs to ws server");
                    // Sent whenever the client exists. The connection state is not checked here.
                    mWsCmdClient.send("regs");
                }
                break;
            // Does the work of confirmation (2) and completion (3) in one step. Preferences are
            // saved even if the sensor IDs are not positive, and the book command then uses the
            // panel that was displayed before.
            case 11: { //register without confirmation
                Log.v("RegProgress", "MainActicvity REGISTER_TYPE_NO_CONFIRM");
                RegPanel r=(RegPanel)paramId;
                r.inUse=true;
                Log.v("RegProgress", String.format("Without Confirm.NRB=%d,%d,%d", r.sensor.NID, r.sensor.RID, r.sensor.BID));
                assignDefaultLimit(r);
                if (r.sensor.NID>0 && r.sensor.BID>0) {
                    executeOnCurrentView(
                            patnView -> patnView.addUser(r.wardBed.WardName + r.wardBed.BedLabel, r.patient.ID,
                                    r.patient.Name, r.sensor.NID, r.sensor.RID, r.sensor.BID),
                            multiPatnView -> multiPatnView.addUser(r.wardBed.WardName + r.wardBed.BedLabel, r.patient.ID,
                                    r.patient.Name, r.sensor.NID, r.sensor.RID, r.sensor.BID)
                    );
                    if (mTrendView!=null) mTrendView.UpdateView();
                    if (mSignalService!=null) {
                        mSignalService.onRegAdmitEvent(cmdId, r);
                    }
                    mRegPanelPatn = new RegPanel(r);
                    mRegPanels.set(r.panelID - 1, r);
                }
                updateRegPref(r);
                saveLimitsPref(r.dataLimits);

                //publish to web
                if (mWsBookClient !=null) {
                    String bookCmd = getBookCmd4Admit(mRegPanelPatn, mECGLeadCount);
                    mWsBookClient.send(bookCmd);
                }
                break;
            }
            default:
                break;
        }

        return 0;
    }


    /**
     * Admit and discharge messages share the same fields and differ only in "cmd". Field names are
     * single letters or short words.
     */
    private String getBookCmd4Admit(RegPanel rp, int leadCnt) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", "admit");
        json.addProperty("patn", rp.patient.ID);
        json.addProperty("name", rp.patient.Name);
        json.addProperty("lead", leadCnt);
        json.addProperty("N", rp.sensor.NID);
        json.addProperty("R", rp.sensor.RID);
        json.addProperty("B", rp.sensor.BID);
        json.addProperty("ward", rp.wardBed.WardName);
        json.addProperty("bed", rp.wardBed.BedLabel);
        json.addProperty("ts", rp.regTime);
        return json.toString();
    }


    private String getBookCmd4Discharge(RegPanel rp, int leadCnt) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", "dc");
        json.addProperty("patn", rp.patient.ID);
        json.addProperty("name", rp.patient.Name);
        json.addProperty("lead", leadCnt);
        json.addProperty("N", rp.sensor.NID);
        json.addProperty("R", rp.sensor.RID);
        json.addProperty("B", rp.sensor.BID);
        json.addProperty("ward", rp.wardBed.WardName);
        json.addProperty("bed", rp.wardBed.BedLabel);
        json.addProperty("ts", rp.regTime);
        return json.toString();
    }
}
