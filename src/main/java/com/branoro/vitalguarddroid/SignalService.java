/*
 * Takes sensor frames from one connection at a time (an FTDI USB receiver read in Java or in
 * native code, a TCP socket, or a websocket), turns each frame into PacketData or PacketCargo, and
 * routes it by sensor key to that sensor's LogicCore. Reader threads and socket callbacks only cut
 * and copy bytes, and the frame paths post their core work to the main-thread handler. On that
 * thread, handlePacket counts, queues, compares limits, collects alarm events and passes the
 * packet on. Registration events from the bound activity add or remove cores and send RF commands
 * back down the same connection. readExtras has to run before openPort, because the addresses,
 * ports and channels come from the intent. startUserTask starts the once-a-second loop that drives
 * disconnect checks, admission progress and audio.
 */
package com.branoro.vitalguarddroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.audio.AudioAlarmCenter;
import com.branoro.vitalsign.audio.AudioEventCollector;
import com.branoro.vitalsign.comm.IPacketCorrectable;
import com.branoro.vitalsign.comm.NxtPacketExtractorRT;
import com.branoro.vitalsign.comm.NxtStruct;
import com.branoro.vitalsign.comm.SerialMgr;
import com.branoro.vitalsign.comm.VMFrameReceiver;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.comm.WebSocketClient;
import com.branoro.vitalsign.data.DataLimits;
import com.branoro.vitalsign.data.IOriRawReceivable;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.data.PacketCargo;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.PacketExtractor;
import com.branoro.vitalsign.data.PacketRemote;
import com.branoro.vitalsign.data.PacketRemote2;
import com.branoro.vitalsign.data.PacketRemote7;
import com.branoro.vitalsign.data.PacketRemotePos;
import com.branoro.vitalsign.data.StatusData;
import com.branoro.vitalsign.data.VTInfoPos;
import com.branoro.vitalsign.logic.DataQueueMgr;
import com.branoro.vitalsign.logic.LimitCmpMgr;
import com.branoro.vitalsign.logic.LogicCore;
import com.branoro.vitalsign.logic.MultiDataQueueMgr;
import com.branoro.vitalsign.logic.SensorCountMgr;
import com.branoro.vitalsign.register.IRegProgress;
import com.branoro.vitalsign.register.NxtRfCmdGenerator;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.RegProgressData;
import com.branoro.vitalsign.register.RegProgressResult;
import com.branoro.vitalsign.register.RegProgressStep;
import com.branoro.vitalsign.sys.SysParamMgr;
import com.branoro.vitalsign.sys.SysParameter;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okio.ByteString;

/**
 * The bound, foreground service that receives the sensors' signal from the chosen source, runs it
 * through each registered panel's LogicCore (limits, queues, alarms) and hands every packet to the
 * packet receiver on the main thread. It also sends the RF registration commands and keeps the
 * periodic wake-up going.
 *
 * Frames by source: USB (SerialMgr) legacy VT frames; USB_NATIVE NXT frames; LOCAL_TCP and
 * REMOTE_TCP legacy VT frames or PacketRemote2/7 frames whose LenA/LenB give the whole frame's
 * length, big-endian; REMOTE_WEBSOCKET one PacketRemote, PacketRemote2 or PacketRemote7 frame per
 * binary message. Packets of sensors without a registered panel are dropped.
 */
public class SignalService extends Service implements VMFrameReceiver, IPacketReceiver,
        IOriRawReceivable, IPacketCorrectable, WebSocketCallback {

    private static final String TAG = "SignalService";
    /**
     * A start intent with this action runs onPeriodicWakeup and leaves the connection settings
     * untouched.
     */
    public static final String ACTION_PERIODIC_WAKEUP = "com.branoro.vitalguarddroid.PERIODIC_WAKEUP";
    /**
     * Prefix of every local broadcast action sent here, e.g. RF_CHANNEL_UPDATE is sent as
     * com.branoro.vitalsign.RF_CHANNEL_UPDATE.
     */
    private static final String BROADCAST_PREFIX = "com.branoro.vitalsign.";
    /**
     * Channel and id of the ongoing foreground notification, which each onStartCommand posts again
     * under the same id.
     */
    private static final String CHANNEL_ID = "signal_service";
    private static final int NOTIFICATION_ID = 1;
    /** Software gain that goes with the 133x hardware gain (MainActivity's mSwGain). */
    private static final float SW_GAIN = 1000f / 133f;
    /**
     * ECG sample rate that getMultiLeadQueuedWave uses to turn seconds into sample counts.
     */
    private static final int SAMPLES_PER_SECOND = 300;
    private static final int LEAD_COUNT = 7;
    /**
     * Buffer capacity, 64 KiB, given to every NativeStream and NativeFTDIStream.
     */
    private static final int STREAM_CAPACITY = 64 * 1024;
    private static final long USER_TASK_MS = 1000;
    /**
     * Pause between a dropped TCP socket and the next connect attempt.
     */
    private static final long RECONNECT_MS = 1000;
    /**
     * How long a TCP or cloud connect attempt may stay unconnected before it is given up and
     * retried.
     */
    private static final long CONNECT_WAIT_MS = 3000;
    /** Seconds (user task ticks) that an admission waits for the sensor's first packet. */
    private static final int REG_PROGRESS_MAX = 20;
    /**
     * Ten minutes between periodic wake-up alarms.
     */
    private static final long WAKEUP_INTERVAL_MS = 10 * 60 * 1000L;
    /**
     * Delay after a wake-up before the screen is locked again, unless cancelAutoLock removes the
     * lock first.
     */
    private static final long AUTO_LOCK_MS = 30 * 1000L;

    /**
     * Chooses which create method openPort runs; it keeps its value when the intent has no
     * signal_source extra.
     */
    public SignalSource mDataSource = SignalSource.LOCAL_TCP;

    private String mWsServerUrl;
    private String mRemoteTcpIp;
    private int mRemoteTcpPort;
    private String mLocalTcpIp;
    private int mLocalTcpPort;
    private boolean mCloudEnable;
    private String mCloudIp;
    private int mCloudSigPort;
    /**
     * Receiver RF channel, used in the admit and room-change commands and broadcast when hopping
     * is off.
     */
    private int mA0Channel;
    private boolean mEnableHopping;
    /**
     * An empty array turns hopping off even when mEnableHopping is set.
     */
    private int[] mHoppingChannels = new int[0];
    /**
     * Grows by one at each preCorrectPacket and is taken modulo the channel count, so the choice
     * wraps round the list.
     */
    private int mHopIndex = 0;

    private final IBinder mBinder = new SignalBinder();
    /**
     * Main-thread handler that runs packet handling, the user task and the auto-lock, so the frame
     * paths touch mCores only from this thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IPacketReceiver mPacketReceiver;
    private IRegProgress mRegProgress;

    // The open connection: one of these at a time.
    private volatile boolean mReading = false;
    private Thread mReadThread;
    /**
     * Set by the TCP read thread while a socket is open and read by sendBytes on other threads,
     * hence volatile.
     */
    private volatile NativeStream mTcpStream;
    private NativeFTDIStream mFtdiStream;
    private SerialMgr mSerialMgr;
    private WebSocketClient mWsClient;
    /**
     * Volatile because reader threads relay raw bytes through it while connectCloudIfEnable and
     * onDestroy replace it.
     */
    private volatile NativeStream mCloudStream;
    /**
     * Time of the last cloud connect attempt, the start of its CONNECT_WAIT_MS grace period.
     */
    private long mCloudConnectMs;

    /**
     * Extractor for legacy VT frames, with this service as its receiver; SerialMgr feeds it on USB
     * and splitTcp feeds it on TCP.
     */
    private PacketExtractor mVtExtractor;
    /**
     * Holds the bytes of a partial frame between TCP reads; only the TCP read thread touches it,
     * and it grows when a read would overflow it.
     */
    private byte[] mTcpBuf = new byte[4096];
    /**
     * Count of valid bytes at the start of mTcpBuf; openTcp resets it so a new connection does not
     * resume an old partial frame.
     */
    private int mTcpLen = 0;

    /** One LogicCore per registered sensor (key NNRRBB), and the sensor key of each panel. */
    private final Map<String, LogicCore> mCores = new HashMap<>();
    /**
     * Maps panel id to sensor key; two panels can share a key, and a panel whose key changes has
     * its old core dropped in setRegPanel.
     */
    private final Map<Integer, String> mPanelKeys = new HashMap<>();
    /**
     * Key of the panel last passed to setRegPanel; the wave getters read this sensor's queues.
     */
    private String mCurKey;
    private AudioAlarmCenter mAudioCenter;
    private final NxtRfCmdGenerator mRfCmd = new NxtRfCmdGenerator();

    /**
     * Key of the sensor under admission, or null when none; handlePacket compares each valid
     * packet's key with it.
     */
    private String mRegKey;
    /**
     * Lead count of that admission, sent with each progress report together with mRegCount.
     */
    private int mRegLead;
    private int mRegCount;

    /**
     * When true, raw bytes go to the raw log, and turning it off closes the current file.
     */
    private boolean mIsPersistEnable = false;
    /**
     * The open raw log file, or null; it is opened lazily on the first write.
     */
    private OutputStream mRawLog;

    /**
     * Returned by onBind, so a bound client can call the service's public methods directly.
     */
    public class SignalBinder extends Binder {
        public SignalService getService() {
            return SignalService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The audio center plays the alarm sounds, and setRegPanel adds each tracked sensor to it
        // as a user.
        mAudioCenter = new AudioAlarmCenter(this);
        mAudioCenter.setSoundResources(R.raw.cardhi, R.raw.cardmed, R.raw.powerhi);
        // Scheduled on every create; the fixed request code and FLAG_UPDATE_CURRENT make the new
        // alarm replace the previous one instead of adding a second.
        scheduleWakeup();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered on every start, wake-ups included, so the notification is up
        // before any other work.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A wake-up start only lights the screen and leaves the connection settings as they are.
        if (intent != null && ACTION_PERIODIC_WAKEUP.equals(intent.getAction())) {
            onPeriodicWakeup();
        } else if (intent != null) {
            readExtras(intent);
        }
        // START_STICKY lets the system recreate the service after it is killed, and the recreated
        // service receives a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also applies the intent's extras, so a client can pass the settings in its bind
        // intent.
        readExtras(intent);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Drops the user task, a pending auto-lock and any packets still queued for the main
        // thread.
        mHandler.removeCallbacksAndMessages(null);
        closePort();
        NativeStream cloud = mCloudStream;
        // The field is cleared before the close, so a reader thread relaying raw bytes sees null
        // instead of a closed stream.
        mCloudStream = null;
        if (cloud != null) {
            cloud.close();
        }
        mAudioCenter.release();
        // Flushes and closes the raw log if persisting had opened one.
        closeRawLog();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void readExtras(Intent intent) {
        // signal_source keeps its old value when absent, but every other extra below overwrites
        // its field, with null, 0 or false when absent.
        SignalSource src = (SignalSource) intent.getSerializableExtra("signal_source");
        if (src != null) {
            mDataSource = src;
        }
        mWsServerUrl = intent.getStringExtra("ws_server_url");
        mRemoteTcpIp = intent.getStringExtra("remote_tcp_ip");
        mRemoteTcpPort = intent.getIntExtra("remote_tcp_port", 0);
        mLocalTcpIp = intent.getStringExtra("local_tcp_ip");
        mLocalTcpPort = intent.getIntExtra("local_tcp_port", 0);
        mCloudEnable = intent.getBooleanExtra("cloud_enable", false);
        mCloudIp = intent.getStringExtra("cloud_ip");
        mCloudSigPort = intent.getIntExtra("cloud_sig_port", 0);
        mA0Channel = intent.getIntExtra("a0_ch", 0);
        mEnableHopping = intent.getBooleanExtra("enable_hopping", false);
        int[] channels = intent.getIntArrayExtra("hopping_channels");
        // A missing array becomes empty, which disables hopping.
        mHoppingChannels = channels != null ? channels : new int[0];
        RegPanel r = intent.getParcelableExtra("reg_panel");
        // A panel that is not in use is ignored, and one in use starts or refreshes its sensor's
        // tracking.
        if (r != null && r.inUse) {
            setRegPanel(r);
        }
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel again on each start updates the existing one, and low importance
        // keeps the notification silent.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    // ---- Members called by MainActivity ----

    /** vtguard.xml from the assets, copied once into the files dir; null when it cannot be read. */
    public SysParameter getSystemParameter() {
        File f = new File(getFilesDir(), "vtguard.xml");
        // Once the copy exists, later calls read it and do not copy the asset again.
        if (!f.exists()) {
            try (InputStream in = getAssets().open("vtguard.xml");
                 OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[1024];
                int n;
                // read returns -1 at the end of the asset, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                Log.e(TAG, "vtguard.xml not available: " + e.getMessage());
                // A partial copy is deleted so the next call copies the asset again instead of
                // reading a broken file.
                f.delete();
                return null;
            }
        }
        return SysParamMgr.GetInstance(f.getAbsolutePath()).GetParameter();
    }

    public boolean isWSConnected() {
        // False when no websocket was created, as with the TCP and USB sources.
        return mWsClient != null && mWsClient.isConnected();
    }

    public String getWSUrl() {
        return mWsServerUrl;
    }

    public void setIsPersistEnable(boolean enable) {
        mIsPersistEnable = enable;
        // Disabling closes the current log, and enabling again opens a new time-stamped file on
        // the next write.
        if (!enable) {
            closeRawLog();
        }
    }

    public void setPacketReceiver(IPacketReceiver receiver) {
        mPacketReceiver = receiver;
    }

    public void setRegPorgressReceiver(IRegProgress receiver) {
        mRegProgress = receiver;
    }

    public void createRemoteWSConnection() {
        closePort();
        // The client gets this service as its callback, and the onWS methods below receive its
        // state changes and frames.
        mWsClient = new WebSocketClient(mWsServerUrl, this);
    }

    public void createLocalTcpConnection() {
        // Both TCP sources go through openTcp and differ only in which address and port from the
        // extras they use.
        openTcp(mLocalTcpIp, mLocalTcpPort);
    }

    public void createRemoteTcpConnection() {
        openTcp(mRemoteTcpIp, mRemoteTcpPort);
    }

    /** The FTDI receiver read by SerialMgr in Java; it delivers legacy VT frames. */
    public void createUSBConnection() {
        // Any open connection is closed first so only one source feeds the extractors.
        closePort();
        FT_Device dev = openFtdiDevice();
        if (dev == null) {
            Log.e(TAG, "createUSBConnection: no FTDI device");
            return;
        }
        // A fresh extractor for each connection, so bytes left from an old connection are not
        // joined to new ones.
        mVtExtractor = new PacketExtractor();
        mVtExtractor.setPacketReceiver(this);
        mSerialMgr = new SerialMgr(dev);
        mSerialMgr.setExtractor(mVtExtractor);
        mSerialMgr.open();
        // Posted rather than called, so the RF channel step runs on the main thread like the rest
        // of the handler work.
        mHandler.post(this::onStreamOpened);
    }

    /** The FTDI receiver read by native code; it delivers NXT frames. */
    public void createNativeUSBConnection() {
        closePort();
        FT_Device dev = openFtdiDevice();
        // The stream is created before the device check so the failure path can close it in one
        // place.
        NativeFTDIStream stream = new NativeFTDIStream(STREAM_CAPACITY);
        if (dev == null || !stream.open(dev)) {
            Log.e(TAG, "createNativeUSBConnection: FTDI device not opened");
            stream.close();
            return;
        }
        mFtdiStream = stream;
        NxtPacketExtractorRT nxt = newNxtExtractor();
        mReading = true;
        // The reader hands each chunk to the NXT extractor, and a read of zero or less sleeps 10
        // ms so the loop does not spin.
        mReadThread = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (mReading) {
                int n = stream.read(buf);
                if (n > 0) {
                    nxt.addRawData(buf, n);
                } else {
                    pause(10);
                }
            }
        }, "SignalService-usb");
        mReadThread.start();
        mHandler.post(this::onStreamOpened);
    }

    public void openPort() {
        // A source not listed here opens nothing.
        switch (mDataSource) {
            case USB: createUSBConnection(); break;
            case USB_NATIVE: createNativeUSBConnection(); break;
            case REMOTE_TCP: createRemoteTcpConnection(); break;
            case LOCAL_TCP: createLocalTcpConnection(); break;
            case REMOTE_WEBSOCKET: createRemoteWSConnection(); break;
        }
    }

    public void closePort() {
        // Cleared first so each read loop stops at its next check; the join then waits up to 2 s
        // for the thread.
        mReading = false;
        Thread t = mReadThread;
        mReadThread = null;
        if (t != null) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
        // The native USB stream is closed only after its reader has stopped or the wait ran out;
        // the TCP socket is closed by its own thread when its loop ends.
        if (mFtdiStream != null) {
            mFtdiStream.close();
            mFtdiStream = null;
        }
        if (mSerialMgr != null) {
            mSerialMgr.close();
            mSerialMgr = null;
        }
        if (mWsClient != null) {
            // Reconnecting is switched off before the close with code 1000, the normal-closure
            // code of the websocket standard.
            mWsClient.setIsAlwaysAttemptReconnect(false);
            mWsClient.close(1000, "port closed");
            mWsClient = null;
        }
    }

    /** Sends a text command (AT commands) as ASCII over the open connection. */
    public void send(String cmd) {
        // US-ASCII turns each non-ASCII character into '?', and an empty string sends nothing
        // because sendBytes rejects zero length.
        sendBytes(cmd.getBytes(StandardCharsets.US_ASCII));
    }

    /** The user task: sensor disconnect checks, registration progress and the alarm sound, each second. */
    public void startUserTask() {
        // Removing first means repeated calls keep a single chain of ticks instead of starting
        // another.
        mHandler.removeCallbacks(mUserTask);
        mHandler.postDelayed(mUserTask, USER_TASK_MS);
    }

    /** Opens the cloud signal link (cloud_ip:cloud_sig_port), which gets the raw bytes received. */
    public void connectCloudIfEnable() {
        // Returns when the cloud is off, has no address, or the current stream is connected or
        // still within 3 s of its attempt; e.g. an attempt made at t and still unconnected at t+2
        // s is kept, while at t+3.5 s it is closed and replaced.
        NativeStream old = mCloudStream;
        if (!mCloudEnable || mCloudIp == null || (old != null && (old.isConnected()
                || System.currentTimeMillis() - mCloudConnectMs <= CONNECT_WAIT_MS))) {
            return;
        }
        if (old != null) {
            // Cleared before the close so readers relaying raw data stop using the old stream.
            mCloudStream = null;
            old.close();
        }
        NativeStream s = new NativeStream(STREAM_CAPACITY);
        // The time is taken before connect, which starts the 3 s grace period.
        mCloudConnectMs = System.currentTimeMillis();
        s.connect(mCloudIp, mCloudSigPort);
        // Published only after connect has been called, so relays never use a stream that has not
        // started connecting.
        mCloudStream = s;
    }

    public void cancelAutoLock() {
        // Only removes a pending lock; a later wake-up posts a new one.
        mHandler.removeCallbacks(mAutoLock);
    }

    /** Starts (or updates) tracking of a panel's sensor: its LogicCore, limits and alarm user. */
    public void setRegPanel(RegPanel r) {
        // sensorKey masks the ids to 0..255, so this key matches the one taken from packets.
        String key = sensorKey(r.sensor.NID, r.sensor.RID, r.sensor.BID);
        String old = mPanelKeys.get(r.panelID);
        // The panel now shows a different sensor, so the old sensor's core and audio user are
        // removed and its packets are dropped from then on.
        if (old != null && !old.equals(key)) {
            removeCore(old);
        }
        LogicCore core = mCores.get(key);
        // A core already tracked for this key, for example through another panel, is reused with
        // its queues and counters.
        if (core == null) {
            core = new LogicCore(r.panelID, r.sensor.NID, r.sensor.RID, r.sensor.BID, r.sensor.timeSlot);
            core.LimitCmpMgr(new LimitCmpMgr());
            SensorCountMgr counter = new SensorCountMgr(r.sensor.NID, r.sensor.RID, r.sensor.BID);
            // The counter can call back preCorrectPacket and correctPacket on this service.
            counter.setPacketDisconnCorrector(this);
            core.SensorCountMgr(counter);
            core.DataQueueMgr(new DataQueueMgr());
            core.MultiDataQueueMgr(new MultiDataQueueMgr());
            core.AudioEventCollector(new AudioEventCollector());
            mCores.put(key, core);
            mAudioCenter.addUser(key);
        }
        // Limits are applied on every call, so updating a panel also replaces its edited limits
        // with r.dataLimits.
        setLimits(core.LimitCmpMgr(), r.dataLimits);
        mPanelKeys.put(r.panelID, key);
        mCurKey = key;
    }

    public void onRegAdmitEvent(long cmdId, RegPanel r) {
        // Event ids not listed here are ignored.
        switch ((int) cmdId) {
            case 2: // confirmed
            case 5: // retry
                setRegPanel(r);
                sendAdmitCmd(r);
                // Starts the admission: handlePacket ends it with SUCCESS on the sensor's first
                // valid packet, and the user task ends it with FAILED after REG_PROGRESS_MAX
                // ticks.
                mRegKey = sensorKey(r.sensor.NID, r.sensor.RID, r.sensor.BID);
                mRegLead = r.sensor.leadCount;
                // A retry restarts the count from zero.
                mRegCount = 0;
                break;
            case 6: // aborted
                mRegKey = null;
                // Clearing mRegKey stops the user task from reporting this admission any further.
                removePanel(r.panelID);
                break;
            case 11: // registered elsewhere (central monitor), no RF command
                setRegPanel(r);
                break;
        }
    }

    public void onRegDischargeEvent(long cmdId, RegPanel r) {
        // The discharge command goes out before the panel and its core are dropped.
        sendBytes(mRfCmd.toByteArray(mRfCmd.getDischageCmd(
                (byte) r.sensor.NID, (byte) r.sensor.RID, (byte) r.sensor.BID)));
        removePanel(r.panelID);
    }

    public void onRegTransferEvent(long cmdId, RegPanel r) {
        // The move command names the sensor's previous ids, the receiver channel twice and then
        // the new ids.
        sendBytes(mRfCmd.toByteArray(mRfCmd.getChangeRoomCmd(
                (byte) r.sensor.preNID, (byte) r.sensor.preRID, (byte) r.sensor.preBID,
                (byte) mA0Channel, (byte) mA0Channel,
                (byte) r.sensor.NID, (byte) r.sensor.RID, (byte) r.sensor.BID)));
        // With the new ids the key differs from the panel's stored one, so setRegPanel drops the
        // old core and creates one for the new key.
        setRegPanel(r);
    }

    public void onRegNSCallEvent(long cmdId, RegPanel r) {
        sendBytes(mRfCmd.toByteArray(mRfCmd.getClearNSCallCmd(
                (byte) r.sensor.NID, (byte) r.sensor.RID, (byte) r.sensor.BID)));
    }

    /** A new sensor takes over the panel's bed: it is admitted under the panel's ids. */
    public void onRegSwapSensorEvent(long cmdId, RegPanel r) {
        // Only the RF command is sent, and the panel's core and limits stay as they are.
        sendAdmitCmd(r);
    }

    /** An edited level-1 limit (type = LimitCmpMgr item code) of a panel. */
    public void onLimitAdjusted(int panel, int src, int type, float upper, float lower) {
        // An unknown panel gives a null key, for which the HashMap lookup returns null, so nothing
        // changes.
        LogicCore core = mCores.get(mPanelKeys.get(panel));
        if (core != null) {
            // The level passed is fixed at 1.
            core.LimitCmpMgr().updateLimit(src, type, 1, upper, lower);
        }
    }

    /** The bell of a sensor: isOff != 0 silences all its alarms, otherwise the oldest one. */
    public void onAudioQueueCancelEvent(int NID, int RID, int BID, int isOff) {
        String key = sensorKey(NID, RID, BID);
        LogicCore core = mCores.get(key);
        if (core == null) {
            return;
        }
        if (isOff != 0) {
            core.AudioEventCollector().cancelAll();
        } else {
            core.AudioEventCollector().cancelFront();
        }
        // The alarm item is rebuilt and the sound updated at once, not on the next user-task tick.
        updateAlarmItem(key, core);
        mAudioCenter.invokeAudio();
    }

    /** The last n samples of the current panel's ECG (300 per second). */
    public short[] getQueuedWave(int n) {
        LogicCore core = mCurKey != null ? mCores.get(mCurKey) : null;
        // Returns an empty array when no panel is current or its core is gone.
        return core != null ? core.DataQueueMgr().getDataArray(n) : new short[0];
    }

    /** The last seconds of the seven leads of the current panel, one row each. */
    public short[][] getMultiLeadQueuedWave(int seconds) {
        LogicCore core = mCurKey != null ? mCores.get(mCurKey) : null;
        // Seven rows come back even without a core, each then empty; e.g. seconds = 4 asks each
        // lead for 4 * 300 = 1200 samples.
        short[][] leads = new short[LEAD_COUNT][];
        for (int i = 0; i < LEAD_COUNT; i++) {
            leads[i] = core != null ? core.MultiDataQueueMgr().getLeadDataArray(i, seconds * SAMPLES_PER_SECOND)
                    : new short[0];
        }
        return leads;
    }

    // ---- Connections ----

    private void openTcp(String ip, int port) {
        // The previous connection is closed and its thread joined before a new thread starts, so
        // two readers never share mTcpBuf.
        closePort();
        PacketExtractor vt = new PacketExtractor();
        vt.setPacketReceiver(this);
        mVtExtractor = vt;
        // Bytes left from a previous connection are discarded.
        mTcpLen = 0;
        mReading = true;
        mReadThread = new Thread(() -> {
            byte[] buf = new byte[4096];
            // The outer loop opens one socket per pass and reconnects after RECONNECT_MS until
            // closePort clears mReading.
            while (mReading) {
                NativeStream s = new NativeStream(STREAM_CAPACITY);
                s.connect(ip, port);
                // Published so sendBytes can write to this socket.
                mTcpStream = s;
                boolean connected = false;
                long start = System.currentTimeMillis();
                while (mReading) {
                    int n = s.read(buf);
                    if (n > 0) {
                        // The raw log and the cloud get a copy, because buf is reused by the next
                        // read.
                        onOriRawDataReceived(Arrays.copyOf(buf, n));
                        splitTcp(buf, n);
                        continue;
                    }
                    boolean c = s.isConnected();
                    // The first idle read that finds the socket connected posts onStreamOpened,
                    // which happens once per socket.
                    if (c && !connected) {
                        mHandler.post(this::onStreamOpened);
                    }
                    // Leaves this socket when a connected socket drops, or when it never connected
                    // within CONNECT_WAIT_MS; e.g. a socket still unconnected 3.2 s after connect
                    // is closed and retried after RECONNECT_MS.
                    if (!c && (connected || System.currentTimeMillis() - start > CONNECT_WAIT_MS)) {
                        break;
                    }
                    // Updated only on idle reads, the only place where the connection state is
                    // checked.
                    connected = c;
                    pause(10);
                }
                // Cleared before the close so sendBytes stops writing to this socket.
                mTcpStream = null;
                s.close();
                // Skips the wait when closePort ended the loop, so the join is not held up.
                if (mReading) {
                    pause(RECONNECT_MS);
                }
            }
        }, "SignalService-tcp");
        mReadThread.start();
    }

    /** Cuts the TCP byte stream into legacy VT frames and PacketRemote2/7 frames. */
    private void splitTcp(byte[] b, int n) {
        // Grows to twice the size or to the needed size, whichever is larger; e.g. 4096 bytes with
        // 4000 held and 200 new grows to 8192.
        if (mTcpLen + n > mTcpBuf.length) {
            mTcpBuf = Arrays.copyOf(mTcpBuf, Math.max(mTcpBuf.length * 2, mTcpLen + n));
        }
        System.arraycopy(b, 0, mTcpBuf, mTcpLen, n);
        mTcpLen += n;
        int pos = 0;
        // Four bytes are needed to read both header bytes and the two length bytes.
        while (mTcpLen - pos >= 4) {
            // Bytes 2 and 3 read as a big-endian length, e.g. 0x01 0xBF gives 447.
            int len = ((mTcpBuf[pos + 2] & 0xFF) << 8) | (mTcpBuf[pos + 3] & 0xFF);
            int headB = mTcpBuf[pos + 1] & 0xFF;
            // A VT frame starts with 0xEB and a second byte from 0x90 to 0x9F; 0x90 and 0x98 mark
            // 306-byte frames and the rest mark 66-byte ones.
            boolean vt = (mTcpBuf[pos] & 0xFF) == 0xEB && headB >= 0x90 && headB <= 0x9F;
            int vtLen = (headB == 0x90 || headB == 0x98) ? 306 : 66;
            // Remote frame lengths are tried first: a match waits until the whole frame is
            // buffered, and a frame that fails to parse falls through to the VT test.
            if (len == 447 || len == 467 || len == 1911) {
                if (mTcpLen - pos < len) {
                    break;
                }
                PacketCargo cgo = fromRemote(Arrays.copyOfRange(mTcpBuf, pos, pos + len));
                if (cgo != null) {
                    // The parsed cargo is posted so handlePacket runs on the main thread.
                    mHandler.post(() -> handlePacket(cgo));
                    pos += len;
                    continue;
                }
            }
            if (vt) {
                if (mTcpLen - pos < vtLen) {
                    break;
                }
                // The extractor gets a copy of exactly one frame.
                mVtExtractor.addRawData(Arrays.copyOfRange(mTcpBuf, pos, pos + vtLen), vtLen);
                pos += vtLen;
                continue;
            }
            // Neither frame kind starts at this byte, so one byte is skipped to find the next
            // frame start.
            pos++;
        }
        // The unconsumed tail moves to the front for the next read.
        System.arraycopy(mTcpBuf, pos, mTcpBuf, 0, mTcpLen - pos);
        mTcpLen -= pos;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private FT_Device openFtdiDevice() {
        D2xxManager mgr = D2xxManager.getInstance(this);
        // Opens the first FTDI device found, or returns null when the list is empty.
        return mgr.createDeviceInfoList(this) > 0 ? mgr.openByIndex(this, 0) : null;
    }

    private NxtPacketExtractorRT newNxtExtractor() {
        NxtPacketExtractorRT nxt = new NxtPacketExtractorRT();
        // This service receives both the extractor's frames and its raw bytes.
        nxt.setVMFrameReceiver(this);
        nxt.setOriRawReceiver(this);
        return nxt;
    }

    private boolean sendBytes(byte[] data) {
        // An empty array is not sent and counts as a failure.
        if (data.length == 0) {
            return false;
        }
        // Tried in the order TCP, native USB, Java USB, websocket; closePort leaves at most one of
        // them open, so the first one found is the live one.
        NativeStream tcp = mTcpStream;
        if (tcp != null) {
            return tcp.send(data);
        }
        if (mFtdiStream != null) {
            return mFtdiStream.write(data) > 0;
        }
        if (mSerialMgr != null) {
            return mSerialMgr.write(data) > 0;
        }
        // A websocket that is not connected counts as no connection, and a websocket send is
        // reported as success.
        if (mWsClient != null && mWsClient.isConnected()) {
            mWsClient.send(ByteString.of(data));
            return true;
        }
        Log.e(TAG, "sendBytes: no open connection");
        return false;
    }

    /** The receiver's RF channel: the configured one, or the first hopping channel. */
    private void onStreamOpened() {
        // With hopping, the receiver is set to the channel at the current index; e.g. channels {3,
        // 7, 11} and mHopIndex 4 give 4 % 3 = 1, channel 7.
        if (mEnableHopping && mHoppingChannels.length > 0) {
            setRfChannel(mHoppingChannels[mHopIndex % mHoppingChannels.length]);
        } else {
            // Without hopping no command is sent, and the configured channel is only broadcast.
            Intent i = new Intent(BROADCAST_PREFIX + "RF_CHANNEL_UPDATE");
            i.putExtra("rf_channel", mA0Channel);
            broadcast(i);
        }
    }

    private void setRfChannel(int ch) {
        // A successful send is followed by the update broadcast; a failed send reports the wanted
        // channel with -1 as the reported one.
        if (sendBytes(mRfCmd.toByteArray(mRfCmd.getAntCHCmd(ch)))) {
            Intent i = new Intent(BROADCAST_PREFIX + "RF_CHANNEL_UPDATE");
            i.putExtra("rf_channel", ch);
            broadcast(i);
        } else {
            Intent i = new Intent(BROADCAST_PREFIX + "RF_CONFIG_FAILED");
            i.putExtra("rf_configured", ch);
            i.putExtra("rf_reported", -1);
            broadcast(i);
        }
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ---- Frames in ----

    @Override
    public void receiveGenericPacket(Object p, int dataSourceId) {
        // Each packet is posted so its core work runs on the main thread and not on the
        // extractor's thread.
        if (p instanceof NxtStruct.NxtPacket) {
            NxtStruct.NxtPacket nxt = (NxtStruct.NxtPacket) p;
            mHandler.post(() -> {
                // Only the low four bits of BID form the key, e.g. 0x23 looks up BID 3.
                LogicCore core = mCores.get(sensorKey(nxt.Payload.NID, nxt.Payload.RID, nxt.Payload.BID & 0x0F));
                if (core == null) {
                    return;
                }
                PacketData pk = new PacketData();
                // The packet is rebuilt into PacketData with the software gain, and the periodic,
                // device and registration info kept by the core is then restored into it.
                core.fromNxtPacket(pk, nxt, SW_GAIN);
                core.NxtReqKeeper().restorePeriodicInfo(pk);
                // The periodic info's temperature, whole degrees as fromRemote's SurfTp.
                pk.ExtData.SurfTp = pk.RawData.Info[VTInfoPos.INFO_TP] & 0xFF;
                core.NxtReqKeeper().restoreExtDevInfo(pk);
                core.NxtReqKeeper().restoreRegInfo(pk);
                // Status and battery are taken before handlePacket, which reads pk.ExtData.State.
                core.obtainSensorStatus(pk, true);
                core.obtainBatteryData(pk);
                handlePacket(wrap(pk));
            });
        } else if (p instanceof NxtStruct.NxtInfo) {
            NxtStruct.NxtInfo info = (NxtStruct.NxtInfo) p;
            mHandler.post(() -> {
                LogicCore core = mCores.get(sensorKey(info.Payload.NID, info.Payload.RID, info.Payload.BID & 0x0F));
                if (core != null) {
                    // Info frames only update the core's stored values, and nothing is handed on.
                    core.convertRawInfos(info);
                }
            });
        }
    }

    /** A legacy VT frame from PacketExtractor, which reuses its PacketData: copied first. */
    @Override
    public void onPacketReceived(PacketData p) {
        PacketData pk = new PacketData();
        pk.RawData.headA = p.RawData.headA;
        pk.RawData.headB = p.RawData.headB;
        pk.RawData.ChkSum = p.RawData.ChkSum;
        pk.RawData.NStationID = p.RawData.NStationID;
        pk.RawData.RAntennaID = p.RawData.RAntennaID;
        pk.RawData.BSlaveID = p.RawData.BSlaveID;
        pk.RawData.SFR = p.RawData.SFR;
        pk.RawData.length = p.RawData.length;
        pk.RawData.Per = p.RawData.Per;
        pk.RawData.LongCks = p.RawData.LongCks;
        // Each array copy uses the new object's length, so the source arrays must be at least that
        // long; the posted task then owns pk alone.
        System.arraycopy(p.RawData.Info, 0, pk.RawData.Info, 0, pk.RawData.Info.length);
        System.arraycopy(p.RawData.RAW, 0, pk.RawData.RAW, 0, pk.RawData.RAW.length);
        System.arraycopy(p.RawData.ErrCk, 0, pk.RawData.ErrCk, 0, pk.RawData.ErrCk.length);
        System.arraycopy(p.RAW16, 0, pk.RAW16, 0, pk.RAW16.length);
        // A sensor without a core still reaches handlePacket, which drops it.
        mHandler.post(() -> {
            LogicCore core = mCores.get(keyOf(pk));
            if (core != null) {
                core.obtainSensorStatus(pk, true);
                core.obtainBatteryData(pk);
            }
            handlePacket(wrap(pk));
        });
    }

    @Override
    public void onPacketReceived(PacketCargo cargo) {
    }

    /** Raw bytes as received: kept in the raw log when persisting, and relayed to the cloud link. */
    @Override
    public void onOriRawDataReceived(byte[] rawData) {
        // Called from reader threads and websocket callbacks; writeRawLog and closeRawLog are
        // synchronized against each other.
        if (mIsPersistEnable) {
            writeRawLog(rawData);
        }
        // The volatile field is read once, so a concurrent swap cannot leave a null between the
        // check and the send.
        NativeStream cloud = mCloudStream;
        if (cloud != null && cloud.isConnected()) {
            cloud.send(rawData);
        }
    }

    /** A sensor silent for about 7 s: with hopping on, the receiver moves to the next channel. */
    @Override
    public void preCorrectPacket(Object obDataCube) {
        if (mEnableHopping && mHoppingChannels.length > 0) {
            // The index only grows, and the modulo keeps it in range; e.g. index 3 in a
            // three-channel list selects 3 % 3 = 0.
            mHopIndex++;
            setRfChannel(mHoppingChannels[mHopIndex % mHoppingChannels.length]);
        }
    }

    /** The filler packet SensorCountMgr makes while a sensor is silent (Operation bit 4). */
    @Override
    public void correctPacket(PacketData pkData) {
        // handlePacket treats the Operation bit value 4 as invalid, so a filler skips counting and
        // limit checks but still reaches the queues, the alarm collector and the packet receiver.
        handlePacket(wrap(pkData));
    }

    /**
     * One PacketRemote (383 bytes), PacketRemote2 (447) or PacketRemote7 (467, or 1911 with six
     * more leads) frame as a PacketCargo; null when too short or its checksum fails. Sensor[0..2]
     * are NID, RID, BID; Status is Operation, Warning, Severe; Compare is the Limit bits,
     * big-endian; WaveMeta pair k (factor, minimum) scales wave k (0 the Raw, then the leads).
     */
    private PacketCargo fromRemote(byte[] d) {
        // All three formats fill sensor, info, ext, status, compare, spike and raw; events,
        // arrhythmia, WaveMeta and the extra leads stay null for formats without them.
        byte[] sensor, info, ext, status, compare, spike, events = null;
        short[] raw, arrhythmia = null, meta = null;
        short[][] leads = null;
        // The longest format is tested first, so a 1911-byte frame is read as PacketRemote7 with
        // its lead payload.
        if (d.length >= 467) {
            PacketRemote7 r = new PacketRemote7(d);
            if (!r.isValid) return null;
            sensor = r.Sensor; info = r.Info; ext = r.ExtData; status = r.Status; compare = r.Compare;
            spike = r.Spike; raw = r.Raw; events = r.EventCount; arrhythmia = r.Arrhythmia; meta = r.WaveMeta;
            leads = d.length >= 1911 ? r.Payload : null;
        } else if (d.length >= 447) {
            PacketRemote2 r = new PacketRemote2(d);
            if (!r.isValid) return null;
            sensor = r.Sensor; info = r.Info; ext = r.ExtData; status = r.Status; compare = r.Compare;
            spike = r.Spike; raw = r.Raw; events = r.EventCount; arrhythmia = r.Arrhythmia; meta = r.WaveMeta;
        } else if (d.length >= 383) {
            PacketRemote r = new PacketRemote(d);
            sensor = r.Sensor; info = r.Info; ext = r.ExtData; status = r.Status; compare = r.Compare;
            spike = r.Spike; raw = r.Raw;
        } else {
            return null;
        }
        PacketCargo cgo = new PacketCargo();
        PacketData pk = cgo.packetData;
        pk.RawData.headA = (byte) 0xEB;
        pk.RawData.headB = (byte) 0x90;
        pk.RawData.NStationID = sensor[0];
        pk.RawData.RAntennaID = sensor[1];
        pk.RawData.BSlaveID = sensor[2];
        System.arraycopy(info, 0, pk.RawData.Info, 0, info.length);
        // A little-endian pair, e.g. low 0x48 and high 0x00 give 72.
        pk.ExtData.HR = (short) ((ext[PacketRemotePos.EXT_POS_HR_LO] & 0xFF) | (ext[PacketRemotePos.EXT_POS_HR_HI] & 0xFF) << 8);
        pk.ExtData.HROxi = (short) ((ext[PacketRemotePos.EXT_POS_PULSE_LO] & 0xFF) | (ext[PacketRemotePos.EXT_POS_PULSE_HI] & 0xFF) << 8);
        pk.ExtData.RR = ext[PacketRemotePos.EXT_POS_RESP];
        pk.ExtData.SurfTp = ext[PacketRemotePos.EXT_POS_SURFTP] & 0xFF;
        pk.ExtData.EarTp = ext[PacketRemotePos.EXT_POS_EARTP] & 0xFF;
        // Single bytes are masked to 0..255, so 0xC8 reads as 200, not -56.
        pk.ExtData.SpO2 = (short) (ext[PacketRemotePos.EXT_POS_SPO] & 0xFF);
        pk.ExtData.BPSystolic = (short) (ext[PacketRemotePos.EXT_POS_BP_SYS] & 0xFF);
        pk.ExtData.BPDiastolic = (short) (ext[PacketRemotePos.EXT_POS_BP_DIA] & 0xFF);
        pk.ExtData.State.Operation = status[0];
        pk.ExtData.State.Warning = status[1];
        pk.ExtData.State.Severe = status[2];
        // Big-endian, e.g. bytes 00 00 01 02 give 0x0102 = 258.
        pk.ExtData.State.Limit = (compare[0] & 0xFF) << 24 | (compare[1] & 0xFF) << 16
                | (compare[2] & 0xFF) << 8 | (compare[3] & 0xFF);
        // Left at the PacketData defaults for the 383-byte format.
        if (arrhythmia != null) {
            pk.ExtData.Arrhythmia.Rhythm = arrhythmia[0];
            pk.ExtData.Arrhythmia.Supraventricular = arrhythmia[1];
            pk.ExtData.Arrhythmia.Ventricular = arrhythmia[2];
            pk.ExtData.Arrhythmia.ConductionBlock = arrhythmia[3];
            pk.ExtData.Arrhythmia.Preexcitation = arrhythmia[4];
            pk.ExtData.Arrhythmia.Myocardial = arrhythmia[5];
            pk.ExtData.Arrhythmia.STSegment = arrhythmia[6];
            pk.ExtData.Arrhythmia.Disease = arrhythmia[7];
            pk.ExtData.Arrhythmia.Pacer = arrhythmia[8];
        }
        if (events != null) {
            System.arraycopy(events, 0, pk.EventCount, 0, events.length);
        }
        System.arraycopy(spike, 0, pk.Spike, 0, spike.length);
        // The scaled main wave fills both RawData.RAW and RAW16.
        short[] wave = scale(raw, meta, 0);
        System.arraycopy(wave, 0, pk.RawData.RAW, 0, wave.length);
        for (int i = 0; i < wave.length; i++) {
            pk.RAW16[i] = wave[i];
        }
        if (leads != null) {
            for (int k = 0; k < leads.length; k++) {
                // Lead k uses WaveMeta pair k + 1, because pair 0 belongs to the main wave.
                cgo.addPayload(scale(leads[k], meta, k + 1));
            }
        }
        return cgo;
    }

    private static short[] scale(short[] v, short[] meta, int k) {
        // With no meta or a factor of 0, the values are returned unchanged as a copy.
        if (meta == null || meta[2 * k] == 0) {
            return v.clone();
        }
        short[] out = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            // Each value becomes value * factor + minimum, cut to 16 bits; e.g. 50 with factor 2
            // and minimum -100 gives 0.
            out[i] = (short) (v[i] * meta[2 * k] + meta[2 * k + 1]);
        }
        return out;
    }

    private static PacketCargo wrap(PacketData pk) {
        // An empty cargo holding the single packet, so handlePacket hands the receiver the
        // PacketData alone.
        PacketCargo cgo = new PacketCargo(0);
        cgo.packetData = pk;
        return cgo;
    }

    // ---- The per-panel path ----

    /**
     * Runs a packet of a registered sensor through its LogicCore and hands it to the packet
     * receiver: as a PacketCargo when it carries the other leads, else as its PacketData.
     */
    private void handlePacket(PacketCargo cgo) {
        PacketData pk = cgo.packetData;
        String key = keyOf(pk);
        LogicCore core = mCores.get(key);
        if (core == null) {
            return;
        }
        StatusData st = pk.ExtData.State;
        boolean valid = (st.Operation & 4) == 0;
        if (valid) {
            SensorCountMgr counter = core.SensorCountMgr();
            // The counter sees the packet before the duplicate check, and a redundant packet
            // leaves without reaching the queues or the receiver.
            counter.keepPacket(pk);
            if (counter.isRedundant(pk.SensorCount)) {
                return;
            }
            // The first valid packet of the sensor under admission ends it as a success.
            if (key.equals(mRegKey)) {
                endRegProgress(RegProgressResult.SUCCESS);
            }
        }
        DataQueueMgr queue = core.DataQueueMgr();
        // Every packet that gets this far, valid or not, enters the single and multi-lead queues
        // in this order.
        queue.sieveExtData(pk);
        queue.addPacket(pk);
        queue.keepIntact(pk);
        core.MultiDataQueueMgr().addCargo(cgo);
        if (valid) {
            LimitCmpMgr limits = core.LimitCmpMgr();
            // Source 0 and the item codes match those in setLimits; st is passed in, and the alarm
            // collector reads it right after.
            limits.compare(0, 1, pk.ExtData.HR, st);
            limits.compare(0, 11, pk.ExtData.RR, st);
            limits.compare(0, 21, pk.ExtData.SurfTp, st);
            limits.compare(0, 22, pk.ExtData.EarTp, st);
            limits.compare(0, 31, pk.ExtData.BPSystolic, st);
            limits.compare(0, 32, pk.ExtData.BPDiastolic, st);
            limits.compare(0, 41, pk.ExtData.SpO2, st);
        }
        // The collector gets the status of every packet, invalid ones included.
        core.AudioEventCollector().addStatusData(st, pk.ExtData.Arrhythmia);
        updateAlarmItem(key, core);
        if (mPacketReceiver != null) {
            // A cargo with lead payloads is handed on whole; otherwise only its PacketData goes
            // on.
            if (cgo.getPayloadCount() > 0) {
                mPacketReceiver.onPacketReceived(cgo);
            } else {
                mPacketReceiver.onPacketReceived(pk);
            }
        }
    }

    private void updateAlarmItem(String key, LogicCore core) {
        AudioEventCollector events = core.AudioEventCollector();
        // A new item is built on each call from the collector's current events, level, count and
        // connection state.
        AudioAlarmCenter.AlarmItem item = new AudioAlarmCenter.AlarmItem();
        item.codes = events.listEvents();
        item.level = events.getHighestLevel();
        item.eventCount = events.getEventCount();
        item.connState = events.getConnStatus();
        mAudioCenter.updateUserItem(key, item);
    }

    private static void setLimits(LimitCmpMgr m, DataLimits l) {
        // Item codes are 1 HR, 11 RR, 21 surface and 22 ear temperature, 31 and 32 systolic and
        // diastolic pressure, 41 SpO2 and 51 glucose, each with upper, lower and two extreme
        // bounds.
        m.setLimit(0, 1, l.hr.upper, l.hr.lower, l.hr.extremeUpper, l.hr.extremeLower);
        m.setLimit(0, 11, l.rr.upper, l.rr.lower, l.rr.extremeUpper, l.rr.extremeLower);
        m.setLimit(0, 21, l.surfTp.upper, l.surfTp.lower, l.surfTp.extremeUpper, l.surfTp.extremeLower);
        m.setLimit(0, 22, l.earTp.upper, l.earTp.lower, l.earTp.extremeUpper, l.earTp.extremeLower);
        m.setLimit(0, 31, l.bpSys.upper, l.bpSys.lower, l.bpSys.extremeUpper, l.bpSys.extremeLower);
        m.setLimit(0, 32, l.bpDia.upper, l.bpDia.lower, l.bpDia.extremeUpper, l.bpDia.extremeLower);
        m.setLimit(0, 41, l.spo.upper, l.spo.lower, l.spo.extremeUpper, l.spo.extremeLower);
        m.setLimit(0, 51, l.glc.upper, l.glc.lower, l.glc.extremeUpper, l.glc.extremeLower);
    }

    private void removePanel(int panelId) {
        String key = mPanelKeys.remove(panelId);
        if (key != null) {
            removeCore(key);
        }
    }

    private void removeCore(String key) {
        mCores.remove(key);
        mAudioCenter.removeUser(key);
        // Audio is recomputed at once so a removed sensor's alarm ends now.
        mAudioCenter.invokeAudio();
    }

    private static String sensorKey(int nid, int rid, int bid) {
        // Masking keeps byte ids in 0..255, e.g. (byte) 0xC8 becomes 200 rather than -56, so keys
        // from packets and from RegPanel agree.
        return AudioAlarmCenter.getSensorKey(nid & 0xFF, rid & 0xFF, bid & 0xFF);
    }

    private static String keyOf(PacketData pk) {
        return sensorKey(pk.RawData.NStationID, pk.RawData.RAntennaID, pk.RawData.BSlaveID);
    }

    // ---- Registration ----

    private void sendAdmitCmd(RegPanel r) {
        // The receiver channel is passed twice, followed by the sensor ids and its lead count.
        sendBytes(mRfCmd.toByteArray(mRfCmd.getAdmitCmd((byte) mA0Channel, (byte) mA0Channel,
                (byte) r.sensor.NID, (byte) r.sensor.RID, (byte) r.sensor.BID, (byte) r.sensor.leadCount)));
    }

    private void reportRegProgress(int step, int result) {
        RegProgressData d = new RegProgressData();
        d.step = step;
        d.result = result;
        // max and count give the progress, e.g. count 5 of 20 ticks.
        d.max = REG_PROGRESS_MAX;
        d.count = mRegCount;
        d.lead = mRegLead;
        // Without a receiver the report is dropped, but the admission still runs and ends.
        if (mRegProgress != null) {
            mRegProgress.onRegProgressAccept(d, null);
        }
    }

    private void endRegProgress(int result) {
        // Cleared before reporting so later packets and ticks do not end the admission again.
        mRegKey = null;
        reportRegProgress(RegProgressStep.END, result);
    }

    private final Runnable mUserTask = new Runnable() {
        @Override
        public void run() {
            // Iterates over a copy of the cores, so changes to the map during the pass do not
            // break the loop.
            for (LogicCore core : mCores.values().toArray(new LogicCore[0])) {
                core.SensorCountMgr().checkDisconnect();
            }
            if (mRegKey != null) {
                // Each tick adds one; ticks 1 to 19 report progress, and tick 20 ends the
                // admission as failed, about 20 s after it started.
                if (++mRegCount >= REG_PROGRESS_MAX) {
                    endRegProgress(RegProgressResult.FAILED);
                } else {
                    reportRegProgress(RegProgressStep.PROGRESSING, RegProgressResult.INIT);
                }
            }
            // Updates the sound each tick from the items that handlePacket set.
            mAudioCenter.invokeAudio();
            // The task reposts itself, and onDestroy's removeCallbacksAndMessages ends the chain.
            mHandler.postDelayed(this, USER_TASK_MS);
        }
    };

    // ---- Raw log ----

    private synchronized void writeRawLog(byte[] data) {
        try {
            // Opened on the first write after enabling or closing, named raw_ plus the local time
            // as yyyyMMdd_HHmmss, in append mode, so a reopen within the same second continues
            // that file.
            if (mRawLog == null) {
                File dir = MainActivity.getVitalDataDirectory(this);
                dir.mkdirs();
                String name = "raw_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".bin";
                mRawLog = new FileOutputStream(new File(dir, name), true);
            }
            mRawLog.write(data);
        } catch (IOException e) {
            // A failed write is logged and its bytes are lost, and the next write tries the same
            // stream again.
            Log.e(TAG, "raw log: " + e.getMessage());
        }
    }

    private synchronized void closeRawLog() {
        if (mRawLog != null) {
            try {
                mRawLog.close();
            } catch (IOException e) {
                Log.e(TAG, "raw log: " + e.getMessage());
            }
            // Cleared even when close fails, so the next write opens a new file.
            mRawLog = null;
        }
    }

    // ---- Periodic wake-up and auto-lock ----

    private void scheduleWakeup() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same intent yields the same PendingIntent each time, which
        // FLAG_UPDATE_CURRENT updates.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, WakeupReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Repeating, so an alarm that WakeupReceiver skips (screen on) does not end the chain.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WAKEUP_INTERVAL_MS,
                WAKEUP_INTERVAL_MS, pi);
    }

    /** Lights the screen, lets WakeupReceiver's lock go, locks again later. */
    @SuppressWarnings("deprecation")
    private void onPeriodicWakeup() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock times out on its own after 3 s; ACQUIRE_CAUSES_WAKEUP turns the screen on,
        // and ON_AFTER_RELEASE keeps it on for a while after release.
        pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "VitalGuard:PeriodicWakeup").acquire(3000L);
        // The receiver's own lock can be released once this one holds the device awake.
        WakeupReceiver.releaseWakeLock();
        // Removing first restarts the 30 s countdown when a wake-up comes while a lock is still
        // pending.
        mHandler.removeCallbacks(mAutoLock);
        mHandler.postDelayed(mAutoLock, AUTO_LOCK_MS);
    }

    private final Runnable mAutoLock = () -> {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Locking needs this app's device admin to be active; otherwise nothing happens.
        if (dpm.isAdminActive(new ComponentName(this, ScreenOffAdminReceiver.class))) {
            dpm.lockNow();
        }
    };

    // ---- The signal websocket ----

    @Override
    public void onWSOpen() {
        broadcast(new Intent(BROADCAST_PREFIX + "WEBSOCKET_CONNECTED"));
        // Posted so the channel step runs on the main thread.
        mHandler.post(this::onStreamOpened);
    }

    @Override
    public void onWSMessage(String message) {
        // Text messages are only broadcast, while binary ones carry the frames.
        Intent i = new Intent(BROADCAST_PREFIX + "WEBSOCKET_MESSAGE");
        i.putExtra("message", message);
        broadcast(i);
    }

    @Override
    public void onWSMessage(ByteString bytes) {
        byte[] d = bytes.toByteArray();
        // Raw bytes are logged and relayed before parsing, so frames that fail to parse are kept
        // too.
        onOriRawDataReceived(d);
        PacketCargo cgo = fromRemote(d);
        if (cgo != null) {
            mHandler.post(() -> handlePacket(cgo));
        }
    }

    @Override
    public void onWSClosed(int code, String reason) {
        Intent i = new Intent(BROADCAST_PREFIX + "WEBSOCKET_DISCONNECTED");
        i.putExtra("close_code", code);
        i.putExtra("close_reason", reason);
        broadcast(i);
    }

    @Override
    public void onWSFailure(Throwable t) {
        // A failure is reported as a close with code -1 and the message, and a null message
        // becomes the text "null".
        onWSClosed(-1, String.valueOf(t.getMessage()));
    }

    @Override
    public void onWSReconnecting(int attempt) {
        Intent i = new Intent(BROADCAST_PREFIX + "WEBSOCKET_RECONNECTING");
        i.putExtra("reconnect_attempt", attempt);
        broadcast(i);
    }

    @Override
    public void onWSMaxReconnectAttemptsReached() {
        broadcast(new Intent(BROADCAST_PREFIX + "WEBSOCKET_MAX_ATTEMPTS_REACHED"));
    }
}
