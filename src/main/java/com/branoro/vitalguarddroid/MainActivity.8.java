package com.branoro.vitalguarddroid;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.comm.WebSocketClient;
import com.branoro.vitalsign.data.DataLimitFloat;
import com.branoro.vitalsign.data.DataLimitInt;
import com.branoro.vitalsign.data.DataLimits;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.persist.FileProviderHelper;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;
import com.branoro.vitalsign.sys.DataLimitAdjustNode;
import com.branoro.vitalsign.sys.SysParameter;
import com.branoro.vitalsign.ui.ISysCommand;
import com.branoro.vitalsign.view.ADTJsonParser;
import com.branoro.vitalsign.view.ADTOptDialog;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.SysMenuBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.ByteString;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, IPacketReceiver, ISysCommand, IRegisterable, IRegProgress, ILimitAdjustRequestable, WebSocketCallback, SysMenuBar.WebSocketStatusProvider, LayoutManager.LayoutSwitchListener, IAudioAlarmControllable, MultiPatnView.OnLayoutChangedListener {

    // ============================================================
    // Private Members
    // ============================================================

    private SysMenuBar mSysMenu = null;
    private SysParameter mSysParam = null;

    /**
     * This flag controls both the handling of incoming text frames and the "regs" request sent on
     * open.
     */
    private boolean mIsCentralTransmitEnable = false;
    // In central-transmit mode, auto-register patients from incoming
    // WebSocket "regs" updates instead of waiting for manual ADT selection.
    private boolean mIsAutoSyncRegFromCentral = true;

    // Cloud transmission
    private WebSocketClient mWsCmdClient = null;
    private WebSocketClient mWsBookClient = null;
    private String mWsCmdServiceUrl;
    private String mWsBookServiceUrl;
    private static SignalService mSignalService;

    // Patient registration
    private RegPanel mRegPanelPatn = new RegPanel();
    // Registration panel whose sensor is matched against central registrations for auto-registration
    private RegPanel mResponsibleRegPanel = new RegPanel();
    ADTOptDialog mADTOptDlg = null;

    // Ward groups
    private List<WardGroup> mWardGroups;
    /**
     * Stays null until the first central registration table is parsed.
     */
    private List<WardGroup> mWardGroupFromCentral = null;

    /**
     * Each cast truncates toward zero, so 37.9 becomes 37 and -0.5 becomes 0. Fractional limits
     * from SysParameter lose their decimals.
     */
    private DataLimitInt toLimitInt(DataLimitFloat f) {
        DataLimitInt i = new DataLimitInt();
        i.upper = (int)f.upper;
        i.lower = (int)f.lower;
        i.extremeLower = (int)f.extremeLower;
        i.extremeUpper = (int)f.extremeUpper;
        return i;
    }

    /**
     * These hardcoded values are used only while SysParameter or its SignalProcess section is
     * null.
     */
    private void assignDefaultLimit(RegPanel rp) {
        if (mSysParam == null || mSysParam.SignalProcess == null) {
            Log.w("MainActivity", "assignDefaultLimit: SysParameter not ready, using hardcoded defaults");
            rp.dataLimits.hr = new DataLimitInt(50, 120, 40, 200);
            rp.dataLimits.rr = new DataLimitInt(5, 40, 0, 9999);
            rp.dataLimits.surfTp = new DataLimitFloat(34, 38, 0, 9999);
            rp.dataLimits.earTp = new DataLimitFloat(35, 38, 0, 9999);
            rp.dataLimits.spo = new DataLimitInt(90, 100, 0, 9999);
            rp.dataLimits.bpSys = new DataLimitInt(90, 140, 0, 9999);
            rp.dataLimits.bpDia = new DataLimitInt(50, 90, 0, 9999);
            rp.dataLimits.glc = new DataLimitInt(0, 20, 0, 9999);
            return;
        }
        Map<String, DataLimitAdjustNode> limits = mSysParam.SignalProcess.AdjustLimits;

        // Once SysParameter is loaded, every key from HR to Glucose must be present in
        // AdjustLimits. A missing key throws NullPointerException here and is not replaced by a
        // default.
        rp.dataLimits.hr = toLimitInt(Objects.requireNonNull(limits.get("HR")).Limit);
        rp.dataLimits.rr = toLimitInt(Objects.requireNonNull(limits.get("RR")).Limit);

        // The temperature limits are already floats, so they are assigned directly. The panel then
        // holds the same DataLimitFloat object as the SysParameter map entry, and a change made
        // through either one shows in both.
        rp.dataLimits.surfTp = Objects.requireNonNull(limits.get("SurfTP")).Limit;
        rp.dataLimits.earTp = Objects.requireNonNull(limits.get("EarTP")).Limit;

        rp.dataLimits.spo = toLimitInt(Objects.requireNonNull(limits.get("SpO2")).Limit);

        rp.dataLimits.bpSys = toLimitInt(Objects.requireNonNull(limits.get("BPSys")).Limit);
        rp.dataLimits.bpDia = toLimitInt(Objects.requireNonNull(limits.get("BPDia")).Limit);

        rp.dataLimits.glc = toLimitInt(Objects.requireNonNull(limits.get("Glucose")).Limit);
    }

    /**
     * apply writes asynchronously. Registration keys share the "vtguard_reg" file with the saved
     * limits.
     */
    private void updateRegPref(RegPanel rp) {
        SharedPreferences sharedPref = getSharedPreferences("vtguard_reg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("Panel", rp.panelID);
        editor.putInt("N", rp.sensor.NID);
        editor.putInt("R", rp.sensor.RID);
        editor.putInt("B", rp.sensor.BID);
        editor.putString("Ward", rp.wardBed.WardName);
        editor.putString("Bed", rp.wardBed.BedLabel);
        editor.putString("Patn", rp.patient.ID);
        editor.putString("Name", rp.patient.Name);
        editor.putString("Admit", rp.regTime);

        Log.v("MainReg",String.format("updateRegPref,admit:%s",rp.regTime));

        editor.apply();
    }

    /**
     * Save all data limits to SharedPreferences
     */
    private void saveLimitsPref(DataLimits limits) {
        // Only upper and lower bounds are stored for each vital sign.
        SharedPreferences sharedPref = getSharedPreferences("vtguard_reg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // HR limits
        editor.putInt("LimitHRUpper", limits.hr.upper);
        editor.putInt("LimitHRLower", limits.hr.lower);

        // RR limits
        editor.putInt("LimitRRUpper", limits.rr.upper);
        editor.putInt("LimitRRLower", limits.rr.lower);

        // Surface Temperature limits
        editor.putFloat("LimitSurfTpUpper", limits.surfTp.upper);
        editor.putFloat("LimitSurfTpLower", limits.surfTp.lower);

        // Ear Temperature limits
        editor.putFloat("LimitEarTpUpper", limits.earTp.upper);
        editor.putFloat("LimitEarTpLower", limits.earTp.lower);

        // SpO2 limits
        editor.putInt("LimitSpOUpper", limits.spo.upper);
        editor.putInt("LimitSpOLower", limits.spo.lower);

        // BP Systolic limits
        editor.putInt("LimitBPSysUpper", limits.bpSys.upper);
        editor.putInt("LimitBPSysLower", limits.bpSys.lower);

        // BP Diastolic limits
        editor.putInt("LimitBPDiaUpper", limits.bpDia.upper);
        editor.putInt("LimitBPDiaLower", limits.bpDia.lower);

        // Glucose limits
        editor.putInt("LimitGlcUpper", limits.glc.upper);
        editor.putInt("LimitGlcLower", limits.glc.lower);

        editor.apply();
        Log.v("MainReg", "saveLimitsPref: limits saved to SharedPreferences");
    }

    /**
     * Only LimitHRUpper is checked. If it exists, every other key is read, and any that is missing
     * falls back to the default written here. Extreme bounds are never saved or loaded, so they
     * keep whatever value limits already holds.
     */
    private void loadLimitsPref(SharedPreferences sharedPref, DataLimits limits) {
        // Check if any limits are saved (use HR upper as indicator)
        if (!sharedPref.contains("LimitHRUpper")) {
            Log.v("MainReg", "loadLimitsPref: no saved limits found");
            return;
        }

        // Load each vital sign's limits
        limits.hr.upper = sharedPref.getInt("LimitHRUpper", 120);
        limits.hr.lower = sharedPref.getInt("LimitHRLower", 60);

        limits.rr.upper = sharedPref.getInt("LimitRRUpper", 30);
        limits.rr.lower = sharedPref.getInt("LimitRRLower", 8);

        limits.surfTp.upper = sharedPref.getFloat("LimitSurfTpUpper", 37.5f);
        limits.surfTp.lower = sharedPref.getFloat("LimitSurfTpLower", 35.0f);

        limits.earTp.upper = sharedPref.getFloat("LimitEarTpUpper", 37.5f);
        limits.earTp.lower = sharedPref.getFloat("LimitEarTpLower", 35.0f);

        limits.spo.upper = sharedPref.getInt("LimitSpOUpper", 100);
        limits.spo.lower = sharedPref.getInt("LimitSpOLower", 90);

        limits.bpSys.upper = sharedPref.getInt("LimitBPSysUpper", 140);
        limits.bpSys.lower = sharedPref.getInt("LimitBPSysLower", 90);

        limits.bpDia.upper = sharedPref.getInt("LimitBPDiaUpper", 90);
        limits.bpDia.lower = sharedPref.getInt("LimitBPDiaLower", 60);

        limits.glc.upper = sharedPref.getInt("LimitGlcUpper", 180);
        limits.glc.lower = sharedPref.getInt("LimitGlcLower", 70);

        Log.v("MainReg",String.format("limits loaded sharePref,limits.hr.upper:%d",limits.hr.upper));
    }

    public static String getTimeStamp(String format) {
        try {
                // Formats the current time in the device's default locale.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                Date now = new Date();
                return sdf.format(now);
            }
        catch (IllegalArgumentException e) {
            System.err.println("Error: Invalid date format string provided: " + format);
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Groups only consecutive panels with the same ward name; the list is not sorted first. For
     * example, wards A, A, B, A give three groups: A(2), B(1), A(1). The g == null test makes the
     * first panel open a group even when its ward name is the empty string that preWardName starts
     * with.
     */
    private List<WardGroup> getWardGroups(List<RegPanel> rps) {
        List<WardGroup> list = new ArrayList<>();
        String preWardName = "";
        WardGroup g = null;
        for( RegPanel rp: rps ) {
            String wardName = rp.wardBed.WardName;
            if( g == null || !preWardName.equals(wardName) ) {
                g = new WardGroup();
                g.ward.Name = wardName;
                list.add(g);
            }
            preWardName = wardName;
            g.beds.add(rp);
        }
        return list;
    }

    private void initCmdWs2Central() {
        // Both clients report to this activity through the same callbacks, so those callbacks
        // cannot tell which connection they concern.
        mWsCmdClient = new WebSocketClient(mWsCmdServiceUrl, this);
        mWsCmdClient.setIsAlwaysAttemptReconnect(true);  // Enable auto-reconnect
    }

    private void initBookWs2Cloud() {
        mWsBookClient = new WebSocketClient(mWsBookServiceUrl, this);
        mWsBookClient.setIsAlwaysAttemptReconnect(true);  // Enable auto-reconnect
    }


    private void parseWsRegisTable4ADT(String message) {
        List<RegPanel> regs = ADTJsonParser.parseRegsData(message);

        if( mADTOptDlg!=null ) mADTOptDlg.updateRegPanels(regs);

        mWardGroupFromCentral = getWardGroups(regs);
        Log.v("MainActivity","--------mWardGroupFromCentral ");
        for( WardGroup x: mWardGroupFromCentral) {
            Log.v("MainActivity",String.format("Ward:%s, bed.size=%d ------- ",x.ward.Name, x.beds.size()));
            for (RegPanel y : x.beds) {
                Log.v("MainActivity", String.format("bed: %s,NRB=%02X%02X%02X,panel=%d,wardBed=%s,use=%b",
                        y.wardBed.BedLabel,y.sensor.NID,y.sensor.RID,y.sensor.BID,y.panelID,y.wardBed.WardName+y.wardBed.BedLabel,y.inUse));
                // inUse is reset after the log line, so the log shows the flags as parsed and the
                // dialog receives every bed as unused.
                y.inUse = false;
            }
        }
        Log.v("MainActivity","--------mWardGroups ");
        // mWardGroups must be set before a central table arrives, or this loop throws.
        for( WardGroup x: mWardGroups) {
            Log.v("MainActivity",String.format("Ward:%s, bed.size=%d ------- ",x.ward.Name, x.beds.size()));
            for (RegPanel y : x.beds) {
                Log.v("MainActivity", String.format("bed: %s,NRB=%02X%02X%02X,panel=%d,wardBed=%s,use=%b",
                        y.wardBed.BedLabel,y.sensor.NID,y.sensor.RID,y.sensor.BID,y.panelID,y.wardBed.WardName+y.wardBed.BedLabel,y.inUse));
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This reads the field when the UI runnable runs, so a newer table parsed
                        // in the meantime is what gets shown. The dialog is not opened when the
                        // central table is empty.
                        if (!mWardGroupFromCentral.isEmpty()) {
                            loadADTMgrDialog(mWardGroupFromCentral);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Auto-registration works by matching the responsible panel's sensor NID/RID/BID against each
     * central registration, and the first match wins. The match is copied before it is admitted. A
     * match while mRegPanelPatn is already in use changes nothing. No match at all discharges
     * mRegPanelPatn.
     */
    private void parseWsContent4AutoReg(String message) {
        if (mResponsibleRegPanel == null) {
            return;
        }
        boolean isHit = false;
        List<RegPanel> regs = ADTJsonParser.parseRegsData(message);
        RegPanel rp2Reg = null;

        for(RegPanel rg: regs ) {
            Log.v("Regist",String.format("panel:%d, NRG:%02X%02X%02X,WardBed:%s_%s",
                    rg.panelID,rg.sensor.NID,rg.sensor.RID,rg.sensor.BID,
                    rg.wardBed.WardName,rg.wardBed.BedLabel));

            if( mResponsibleRegPanel.sensor.NID==rg.sensor.NID &&
                mResponsibleRegPanel.sensor.RID==rg.sensor.RID &&
                mResponsibleRegPanel.sensor.BID==rg.sensor.BID ) {
                Log.v("Regist","Responsible NRB/WardBed is matched =>auto-registration");
                isHit = true;
                rp2Reg = new RegPanel(rg);
                break;
            }
        }

        if( isHit && rp2Reg!=null ){
            if( !mRegPanelPatn.inUse ) {
                rp2Reg.inUse = true;
                // The admitted copy is marked in use before it is passed to onRegAdmitEvent.
                onRegAdmitEvent(11L, rp2Reg);
            }
        }
        else
            onRegDischargeEvent(2L,mRegPanelPatn);
    }


    @Override
    public void onWSMessage(String message) {
        Log.v("Regist",message);
        // Text frames are logged first and then ignored unless central transmit is enabled.
        if( !mIsCentralTransmitEnable )
            return;

        if( mIsAutoSyncRegFromCentral ) {
            parseWsContent4AutoReg(message);
        }
    }

    @Override
    public void onWSMessage(ByteString byteString) {
        Log.v("WS Connection Try", "onWSMessage@MainActivity");
    }

    @Override
    public void onWSClosed(int code, String reason) {
        Log.v("WS Connection Try", "onWSClosed@MainActivity");
    }

    @Override
    public void onWSFailure(Throwable throwable) {
        Log.v("WS Connection Try", "onWSFailure@MainActivity");
        // mSysMenu must already be set when a socket callback fires.
        mSysMenu.setIsWsConnected(false);
    }

    @Override
    public void onWSOpen() {
        Log.v("WS Connection Try", "onWSOpen@MainActivity");
        mSysMenu.setIsWsConnected(true);

        // If connected to central and auto-sync is enabled, request registration list
        if (mIsCentralTransmitEnable && mIsAutoSyncRegFromCentral && mWsCmdClient != null) {
            // Send request for registration table
            mWsCmdClient.send("regs");
        }
    }

    @Override
    public void onWSReconnecting(int attempt) {
        Log.v("WS Connection Try", "onWSReconnecting@MainActivity");
    }

    @Override
    public void onWSMaxReconnectAttemptsReached() {
        Log.v("WS Connection Try", "onWSMaxReconnectAttemptsReached@MainActivity");
    }

    @Override
    public boolean isWebSocketConnected() {
        // Only the command client and the signal service count as connected. The book client is
        // not checked.
        return (mWsCmdClient != null && mWsCmdClient.isConnected()) ||
               (mSignalService != null && mSignalService.isWSConnected());
    }

    /**
     * Get the base directory for vital data storage
     */
    private File getVitalDataDirectory() {
        // Try public Documents folder first
        File publicDocsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (publicDocsDir != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new File(publicDocsDir, "vitaldata");
        }
        // Fallback to app-specific external directory
        File externalDir = getExternalFilesDir(null);
        if (externalDir != null) {
            return new File(externalDir, "vitaldata");
        }
        // Final fallback to internal storage
        return new File(getFilesDir(), "vitaldata");
    }

    /**
     * Show the path where files are stored
     */
    public void showStoragePath() {
        File vitalDir = getVitalDataDirectory();
        String path = vitalDir.getAbsolutePath();

        // Copy path to clipboard
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Storage Path", path);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }

        // Show dialog with path
        new AlertDialog.Builder(this)
                .setTitle("VitalData Storage Location")
                .setMessage("Files are saved at:\n\n" + path + "\n\n(Path copied to clipboard)")
                .setPositiveButton("Open Folder", (dialog, which) -> openFilesLocation())
                .setNegativeButton("Close", null)
                .show();

        Log.v("Storage", "VitalData path: " + path);
    }

    /**
     * Open the vitaldata folder in file manager
     */
    public void openFilesLocation() {
        File vitalDir = getVitalDataDirectory();

        // Create directory if it doesn't exist
        if (!vitalDir.exists()) {
            // A failed mkdirs is only logged. Opening the folder still goes ahead, and any error
            // is reported by the toast in the catch block.
            boolean created = vitalDir.mkdirs();
            Log.v("Storage", "Directory created: " + created);
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProviderHelper.getUriForFile(this, vitalDir);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // "resource/folder" is a MIME type that only some file managers handle. When none
            // resolves, a chooser is tried, and a failure there falls through to the toast.
            intent.setDataAndType(uri, "resource/folder");

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // Try alternative approach - open with a chooser
                Intent chooserIntent = Intent.createChooser(intent, "Open folder with");
                startActivity(chooserIntent);
            }
        } catch (Exception e) {
            Log.e("Storage", "Failed to open files location", e);
            // Fallback: show toast with path
            Toast.makeText(this, "Could not open folder. Path: " + vitalDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Export VitalData directory as a ZIP file
     */
    private void exportVitalDataToZip() {
        Toast.makeText(this, "Exporting vital data...", Toast.LENGTH_SHORT).show();

        // Export runs off the UI thread, so every toast and the result screen must be posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                // Get source directory
                File sourceDir = getVitalDataDirectory();
                if (!sourceDir.exists() || !sourceDir.isDirectory()) {
                    runOnUiThread(() -> Toast.makeText(this, "No data directory found to export", Toast.LENGTH_SHORT).show());
                    return;
                }

                // Check if directory has any files
                File[] files = sourceDir.listFiles();
                if (files == null || files.length == 0) {
                    runOnUiThread(() -> Toast.makeText(this, "No files to export", Toast.LENGTH_SHORT).show());
                    return;
                }

                // Create export directory
                File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VitalData");
                if (!exportDir.exists()) {
                    boolean created = exportDir.mkdirs();
                    if (!created) {
                        runOnUiThread(() -> Toast.makeText(this, "Failed to create export directory", Toast.LENGTH_SHORT).show());
                        return;
                    }
                }

                // Generate zip file name with patient ID and timestamp
                String patientId;
                // Falls back to "Unknown" when the ID is null or empty, so the file name always
                // has a patient part.
                if (mRegPanelPatn.patient.ID != null && !mRegPanelPatn.patient.ID.isEmpty()) {
                    patientId = mRegPanelPatn.patient.ID;
                } else {
                    patientId = "Unknown";
                }
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The name has one-second resolution, and FileOutputStream truncates an existing
                // file. Two exports for the same patient within one second therefore leave only
                // the second file.
                File zipFile = new File(exportDir, "VitalData_" + patientId + "_" + timestamp + ".zip");

                // Create ZIP file
                ZipOutputStream zos = new ZipOutputStream(
                        new FileOutputStream(zipFile));

                // Recursively add files to zip
                zipDirectory(sourceDir, sourceDir.getName(), zos);

                // The stream must be closed before length() is read and before MediaStore is
                // notified, because the ZIP central directory is only written on close.
                zos.close();

                // Get file info
                String zipPath = zipFile.getAbsolutePath();
                long zipSize = zipFile.length();

                // Notify MediaStore
                notifyMediaStore(zipFile);

                // Show result on UI thread
                runOnUiThread(() -> ExportResultActivity.start(this, zipPath, zipSize));

                Log.v("DataExport", "Successfully exported to: " + zipPath);

            } catch (Exception e) {
                Log.e("DataExport", "Failed to export data", e);
                runOnUiThread(() -> Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Recursively zip a directory
     */
    private void zipDirectory(File dir, String baseName, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;

        byte[] buffer = new byte[4096];

        // Entry names use "/" as the ZIP format requires. An empty subdirectory produces no entry.
        // A directory whose listFiles returns null is skipped silently.
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursively zip subdirectory
                zipDirectory(file, baseName + "/" + file.getName(), zos);
            } else {
                FileInputStream fis = new FileInputStream(file);
                ZipEntry zipEntry = new ZipEntry(baseName + "/" + file.getName());
                zos.putNextEntry(zipEntry);

                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                fis.close();
            }
        }
    }

    /**
     * Open the Downloads view
     */
    private void openExportFolder(File folder) {
        try {
            // Opens the Downloads view in general. The folder argument is used only in the
            // fallback toast.
            Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("DataExport", "Failed to open Downloads", e);
            Toast.makeText(this, "Folder: " + folder.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }
}
