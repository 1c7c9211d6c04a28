/*
 * Drives MainActivity and a real SignalService under Robolectric, from touches on the patient view
 * and its dialogs to what reaches the outside. A MockWebServer upgrades every request to a
 * websocket and records text frames by path and binary frames. A loopback ServerSocket accepts the
 * service's TCP link, and rf() reads 14-byte RF commands from it. Each test seeds shared
 * preferences for login, cloud, central monitor and a restored patient before calling start().
 * start() must come first: it creates the activity, hands the service its start intent and waits
 * for the links. Private state is read by reflection through field().
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.data.DrawData;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.SevereMask;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.ui.InfoRegion;
import com.branoro.vitalsign.view.ADTMgrDlg;
import com.branoro.vitalsign.view.NSCallDlg;
import com.branoro.vitalsign.view.PatnView;
import com.branoro.vitalsign.view.RegRetryDlg;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Admit, discharge, transfer, sensor swap, nurse call and central-monitor registration as the
 * user reaches them from the patient view. The seeded antenna (channel 0) is a loopback TCP
 * receiver, or with the central monitor on, a loopback websocket server that also plays the
 * central command and the cloud book servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AdtTest {
    /**
     * One registration for ward A bed 02 on sensor 1/0/2, matching the responsible ward and bed
     * that central() stores; the auto-sync tests expect it on the panel at index 1 of the
     * activity's list.
     */
    private static final String REGS = "{\"regs\":[{\"panel\":2,\"ward\":\"A\",\"bed\":\"02\",\"N\":1,\"R\":0,"
            + "\"B\":2,\"ts\":\"20250519160324\",\"patn\":\"P42\",\"name\":\"Chen\",\"dev\":\"22B9D0000086\","
            + "\"lead\":1,\"leadsel\":0,\"leadord\":0,\"gainopt\":0,\"spike\":0}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * The path prefix lets tests tell /cmd/ traffic from /book/ traffic.
     */
    private final List<String> texts = new CopyOnWriteArrayList<>();   // "path message"
    /**
     * Binary frames from the app; the auto-sync-off test finds its RF admit command here instead
     * of on the TCP peer.
     */
    private final List<byte[]> binaries = new CopyOnWriteArrayList<>();
    /**
     * Written on the server's thread when a /cmd/ socket opens and read by the test thread, hence
     * volatile; a reconnect replaces it.
     */
    private volatile WebSocket cmdSocket;
    /**
     * Every socket the server opened, closed in tearDown.
     */
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Sockets whose client began closing, used to see that a retried link dropped the old one.
     */
    private final List<WebSocket> closedSockets = new CopyOnWriteArrayList<>();
    /**
     * Channel values from RF_CHANNEL_UPDATE broadcasts, -1 where the extra is missing; start()
     * waits for the first.
     */
    private final List<Integer> rfChannel = new CopyOnWriteArrayList<>();
    /**
     * Loopback listener that the service's local TCP link connects to.
     */
    private ServerSocket receiver;
    /**
     * Accepted end of that link; stays null when the signal source is not local TCP.
     */
    private Socket peer;
    private ActivityController<MainActivity> controller;
    private SignalService service;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Every request, whatever its path, becomes a websocket; the path captured here labels its
        // text messages.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest req) {
                String path = req.getPath();
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response r) {
                        sockets.add(ws);
                        if (path.equals("/cmd/")) cmdSocket = ws;
                    }
                    // Echoing the close lets the client's close handshake complete.
                    @Override public void onClosing(WebSocket ws, int code, String why) {
                        closedSockets.add(ws);
                        ws.close(code, null);
                    }
                    @Override public void onMessage(WebSocket ws, String t) { texts.add(path + " " + t); }
                    @Override public void onMessage(WebSocket ws, ByteString b) { binaries.add(b.toByteArray()); }
                });
            }
        });
        // Port 0 picks a free port, read back through getPort() for the preferences.
        server.start(InetAddress.getLoopbackAddress(), 0);
        // Binds a free port and releases it at once, so the cloud signal port set below has no
        // listener.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        PreferenceUtils.saveBoolean(app, PrefKey.CLOUD_ENABLE, true);
        PreferenceUtils.saveString(app, PrefKey.CLOUD_UPLOAD_IP, "127.0.0.1");
        PreferenceUtils.saveInt(app, PrefKey.CLOUD_CMD_PORT, server.getPort());
        PreferenceUtils.saveInt(app, PrefKey.CLOUD_SIG_PORT, closed.getLocalPort());
        // Logged in by default; the logged-out test overrides this before start().
        login(true);
    }

    @After
    public void tearDown() throws Exception {
        // The closed-activity test destroys the activity itself and nulls controller so it is not
        // destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        if (peer != null) peer.close();
        if (receiver != null) receiver.close();
        // 1000 is the websocket normal-closure code.
        for (WebSocket ws : sockets) ws.close(1000, null);
        server.shutdown();
    }

    private void login(boolean in) {
        // commit() writes synchronously, so the flag is in place before the activity reads it.
        app.getSharedPreferences("auth_prefs", 0).edit().putBoolean("is_logged_in", in).commit();
    }

    private void central(boolean autoSync) {
        PreferenceUtils.saveBoolean(app, PrefKey.CENT_ENABLE, true);
        PreferenceUtils.saveBoolean(app, PrefKey.REG_AUTO_SYNC, autoSync);
        PreferenceUtils.saveString(app, PrefKey.CENT_IP, "127.0.0.1");
        PreferenceUtils.saveInt(app, PrefKey.CENT_SIG_PORT, server.getPort());
        PreferenceUtils.saveInt(app, PrefKey.CENT_CMD_PORT, server.getPort());
        // Responsible ward and bed A/02, which the REGS entry matches.
        regPrefs().edit().putString("Resp_Ward", "A").putString("Resp_Bed", "02").commit();
    }

    /** Patient P7 admitted to bed A01 (sensor 1/0/1), as MainActivity restores it at start. */
    private void admitted() {
        // The HR upper limit of 110 differs from the default 120, so the transfer test can see the
        // limits carried over.
        regPrefs().edit().putInt("N", 1).putInt("R", 0).putInt("B", 1).putString("Ward", "A")
                .putString("Bed", "01").putString("Patn", "P7").putString("Name", "Lin").putInt("LimitHRUpper", 110).commit();
    }

    private SharedPreferences regPrefs() {
        return app.getSharedPreferences("vtguard_reg", 0);
    }

    /** Starts MainActivity with the real SignalService bound; waits for its receiver link. */
    private void start() throws Exception {
        ShadowEnvironment.addExternalDir("primary");
        // Registered before the service starts so no channel broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { rfChannel.add(i.getIntExtra("rf_channel", -1)); }
        }, new IntentFilter("com.branoro.vitalsign.RF_CHANNEL_UPDATE"));
        receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        service = Robolectric.setupService(SignalService.class);
        // Makes the activity's bindService hand back this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignalService.class), service.onBind(new Intent()));
        // create() makes the activity start the service; the captured intent gets the receiver's
        // port and is delivered to onStartCommand by hand, since Robolectric does not run started
        // services on its own.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        started.putExtra("local_tcp_port", receiver.getLocalPort());
        service.onStartCommand(started, 0, 1);
        controller.start().resume().visible();
        a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the local TCP source opens a link to the receiver; with the central monitor on,
        // peer stays null and rf() cannot be used.
        if (started.getSerializableExtra("signal_source") == SignalSource.LOCAL_TCP) {
            peer = SignalServiceTest.liveLink(service, receiver);
            peer.setSoTimeout(10000);
            await(() -> !rfChannel.isEmpty());
        }
        // Every test enables the cloud in setUp, so the book client connecting marks start-up as
        // finished.
        await(() -> connected("mWsBookClient"));
    }

    /**
     * Polls for up to ten seconds of wall time, draining the paused main looper on each pass so
     * callbacks posted from network threads run; running out fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private boolean connected(String client) {
        try {
            // A client not yet created reads as not connected; reflection failures become an
            // AssertionError so await stops at once instead of polling.
            Object ws = field(a, MainActivity.class, client);
            return ws != null && ((com.branoro.vitalsign.comm.WebSocketClient) ws).isConnected();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private RegPanel panel(int index) throws Exception {
        return ((List<RegPanel>) field(a, MainActivity.class, "mRegPanels")).get(index);
    }

    private DrawData view() throws Exception {
        return field(a.findViewById(R.id.patnview), PatnView.class, "mDrawData");
    }

    /** A touch on a region of the patient view's info strip. */
    private void touchInfo(String region) throws Exception {
        PatnView v = a.findViewById(R.id.patnview);
        // Walks PatnView's margin to its info region and reads the named Rect, then presses and
        // releases at its centre.
        InfoRegion ir = field(field(v, PatnView.class, "mMargin"), com.branoro.vitalsign.ui.PatnViewMargin.class, "infoRegion");
        Rect r = field(ir, InfoRegion.class, region);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        // Draining the looper lets any dialog the touch opens appear before the caller looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down and up at one point and time make a tap; callers drain the looper themselves.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void click(Dialog d, String button) throws Exception {
        // The button is looked up on the dialog's runtime class, so it must be declared there.
        View b = field(d, d.getClass(), button);
        // performClick would run even on a hidden button, so visibility is checked first.
        assertTrue(button + " shown", b.isShown());
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ADTMgrDlg adtDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is an ADT dialog that is showing.
        assertTrue(d instanceof ADTMgrDlg && d.isShowing());
        return (ADTMgrDlg) d;
    }

    /** The next 14-byte RF command: first 12 bytes as given, byte 12 random, 13 the sum of 3..12. */
    private static void assertRf(byte[] got, int... head) {
        // Example: the admit bytes 0x22,0,0,0,0,0,1,0,1 at indices 3 to 11 plus the random byte r
        // at index 12 sum to 36 + r, so byte 13 must be (byte)(36 + r).
        for (int i = 0; i < 12; i++) assertEquals("byte " + i, (byte) head[i], got[i]);
        int sum = 0;
        for (int i = 3; i < 13; i++) sum += got[i] & 0xFF;
        assertEquals((byte) sum, got[13]);
    }

    private byte[] rf() throws Exception {
        // readFully blocks until all 14 bytes arrive, bounded by the ten-second read timeout set
        // in start().
        byte[] b = new byte[14];
        new DataInputStream(peer.getInputStream()).readFully(b);
        return b;
    }

    /** A PacketRemote7 frame of sensor n/r/b whose bytes 2-3 give its length. */
    private static byte[] frame(int n, int r, int b) {
        // 467 is split big-endian into bytes 2 and 3 (1 and 0xD3); the last byte holds the low
        // byte of the sum of bytes 4 through 465, which include the sensor in bytes 4 to 6.
        byte[] f = new byte[467];
        f[2] = (byte) (467 >> 8); f[3] = (byte) 467;
        f[4] = (byte) n; f[5] = (byte) r; f[6] = (byte) b;
        f[14 + 35] = 1;
        int sum = 0;
        for (int i = 4; i < 466; i++) sum += f[i] & 0xFF;
        f[466] = (byte) sum;
        return f;
    }

    private JSONObject book(String cmd) throws Exception {
        // Waits for a /book/ message containing the quoted command, then parses the first recorded
        // /book/ message after its seven-character "/book/ " prefix.
        await(() -> texts.stream().anyMatch(t -> t.startsWith("/book/ ") && t.contains("\"" + cmd + "\"")));
        for (String t : texts) if (t.startsWith("/book/ ")) return new JSONObject(t.substring(7));
        throw new AssertionError();
    }

    /** Admits P1001 to the first free bed (A01) up to the RF admit command. */
    private ADTMgrDlg admitThroughDialog(String id) throws Exception {
        // Only the patient ID varies and the name is fixed, which lets the empty-ID test reuse
        // this path.
        touchInfo("margin");
        ADTMgrDlg d = adtDialog();
        ((EditText) field(d, ADTMgrDlg.class, "_txtPatient")).setText(id);
        ((EditText) field(d, ADTMgrDlg.class, "_txtName")).setText("Wang");
        click(d, "_btnAdmit");
        click(d, "_btnAdmitConfirm");
        return d;
    }

    @Test
    public void admitSendsAdmitCommandAndSavesWhenTheSensorAnswers() throws Exception {
        start();
        admitThroughDialog("P1001");
        // Bytes 4 to 6 stay zero for a fresh admission, while bytes 9 to 11 hold the bed's sensor
        // 1/0/1.
        assertRf(rf(), 0x41, 0x5E, 0x0B, 0x22, 0, 0, 0, 0, 0, 1, 0, 1);
        // The panel and the view take the admission as soon as the command is sent, before any
        // sensor frame.
        assertTrue(panel(0).inUse);
        assertEquals(1, view().BID);
        assertEquals(120, view().limits.hr.upper);     // the default limits in the HR block
        assertEquals(50, view().limits.hr.lower);
        // Only after the frame from sensor 1/0/1 do the book server and the preferences get the
        // admission.
        peer.getOutputStream().write(frame(1, 0, 1));
        JSONObject b = book("admit");
        assertEquals("P1001", b.getString("patn"));
        assertEquals("A", b.getString("ward"));
        assertEquals(1, b.getInt("B"));
        assertEquals("P1001", regPrefs().getString("Patn", ""));
        assertEquals("01", regPrefs().getString("Bed", ""));
        assertEquals(1, regPrefs().getInt("B", 0));
        assertEquals(120, regPrefs().getInt("LimitHRUpper", 0));
    }

    @Test
    public void dischargeSendsDischargeCommandAndFreesThePanel() throws Exception {
        admitted();
        start();
        touchInfo("margin");
        ADTMgrDlg d = adtDialog();
        click(d, "_btnDischarge");
        click(d, "_btnDischargeConfirm");
        // Here the discharged sensor 1/0/1 sits in bytes 4 to 6.
        assertRf(rf(), 0x41, 0x5E, 0x0B, 0x24, 1, 0, 1, 0, 0, 0, 0, 0);
        assertFalse(panel(0).inUse);
        assertFalse(view().inUse);
        // The default -1 would show a missing key; the discharge writes 0.
        assertEquals(0, regPrefs().getInt("N", -1));
        JSONObject b = book("dc");
        assertEquals("P7", b.getString("patn"));
        assertEquals(1, b.getInt("B"));
    }

    /** The next ward's free bed B01 (sensor 1/0/3); the view follows the new sensor. */
    @Test
    public void transferSendsChangeRoomCommandAndShowsTheNewSensor() throws Exception {
        admitted();
        start();
        touchInfo("margin");
        ADTMgrDlg d = adtDialog();
        View selector = field(d, ADTMgrDlg.class, "_wardBedSelector");
        Rect ward = field(selector, selector.getClass(), "_rcWard");
        // A tap two pixels inside the bottom-right corner of the ward area moves the selector to
        // the next ward, whose free bed is B01.
        tap(selector, ward.right - 2, ward.bottom - 2);
        click(d, "_btnShift");
        click(d, "_btnShiftConfirm");
        // Old sensor 1/0/1 in bytes 4 to 6, new sensor 1/0/3 in bytes 9 to 11.
        assertRf(rf(), 0x41, 0x5E, 0x0B, 0x26, 1, 0, 1, 0, 0, 1, 0, 3);
        assertEquals("B01", view().WardName);
        assertEquals(3, view().BID);
        assertEquals(110, view().limits.hr.upper);     // the patient keeps the limits, shown in the HR block
        assertEquals(3, panel(0).sensor.BID);
        assertEquals("B", regPrefs().getString("Ward", ""));
        assertEquals(3, regPrefs().getInt("B", 0));
        assertEquals("P7", regPrefs().getString("Patn", ""));
    }

    @Test
    public void swapSensorAdmitsTheBedsSensorAgain() throws Exception {
        admitted();
        start();
        touchInfo("margin");
        ADTMgrDlg d = adtDialog();
        View selector = field(d, ADTMgrDlg.class, "_wardBedSelector");
        Rect bed = field(selector, selector.getClass(), "_rcBed");
        // A tap in the middle of the bed area comes before Replace; the command that follows
        // re-admits sensor 1/0/1.
        tap(selector, bed.centerX(), bed.centerY());
        click(d, "_btnReplace");
        click(d, "_btnReplaceConfirm");
        assertRf(rf(), 0x41, 0x5E, 0x0B, 0x22, 0, 0, 0, 0, 0, 1, 0, 1);
        assertTrue(panel(0).inUse);
        assertEquals("P7", regPrefs().getString("Patn", ""));
    }

    @Test
    public void failedRegistrationOffersRetryThenAbortFreesThePanel() throws Exception {
        start();
        admitThroughDialog("P1001");
        // Consumes the first admit command, so the next read gets the retry's command.
        rf();
        // 21 seconds of looper time pass with no sensor frame, letting the registration time out
        // and the retry dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry instanceof RegRetryDlg && retry.isShowing());
        click(retry, "btnRetry");
        assertRf(rf(), 0x41, 0x5E, 0x0B, 0x22, 0, 0, 0, 0, 0, 1, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Dialog again = ShadowDialog.getLatestDialog();
        // The second timeout shows a new retry dialog rather than the first one again.
        assertTrue(again != retry && again instanceof RegRetryDlg);
        click(again, "btnAbort");
        assertFalse(panel(0).inUse);
        assertFalse(view().inUse);
        assertEquals("", regPrefs().getString("Patn", ""));
    }

    @Test
    public void nurseCallIsClearedFromItsDialog() throws Exception {
        admitted();
        start();
        // The nurse-call bit goes straight into the activity's packet handler, so no frame has to
        // cross the TCP link.
        PacketData pk = new PacketData();
        pk.ExtData.State.Severe = SevereMask.BIT_NSCALL;
        a.onPacketReceived(pk);
        touchInfo("nsCallRect");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof NSCallDlg && d.isShowing());
        click(d, "btnOk");
        // OK sends an RF command for sensor 1/0/1 and closes the dialog.
        assertRf(rf(), 0x41, 0x5E, 0x0B, 0x25, 1, 0, 1, 0, 0, 0, 0, 0);
        assertFalse(d.isShowing());
    }

    /** Central auto sync: the app asks for "regs" and admits the responsible bed A02 by itself. */
    @Test
    public void centralRegsAdmitTheResponsibleBed() throws Exception {
        central(true);
        start();
        // With auto sync on, the app asks /cmd/ for regs by itself once connected.
        await(() -> texts.contains("/cmd/ regs"));
        cmdSocket.send(REGS);
        // The admission happens without any touch; B turning 2 marks it as saved.
        await(() -> regPrefs().getInt("B", 0) == 2);
        assertEquals("P42", regPrefs().getString("Patn", ""));
        assertEquals("A", regPrefs().getString("Ward", ""));
        assertTrue(panel(1).inUse);
        assertEquals("Chen", view().patnName);
        assertEquals(2, view().BID);
        // The central entry carries no limits, so the view shows the default HR upper limit of
        // 120.
        assertEquals(120, view().limits.hr.upper);
        assertEquals("P42", book("admit").getString("patn"));
    }

    /** Auto sync off: the central list is offered; picking its bed admits it over the signal link. */
    @Test
    public void autoSyncOffOffersTheCentralListToPickFrom() throws Exception {
        central(false);
        start();
        // Both the activity's command client and the service's websocket are awaited before the
        // touch.
        await(() -> connected("mWsCmdClient") && service.isWSConnected());
        touchInfo("margin");
        // With auto sync off, the regs request follows the touch instead of the connection.
        await(() -> texts.contains("/cmd/ regs"));
        cmdSocket.send(REGS);
        await(() -> ShadowDialog.getLatestDialog() instanceof ADTMgrDlg);
        ADTMgrDlg d = adtDialog();
        assertEquals("P42", ((EditText) field(d, ADTMgrDlg.class, "_txtPatient")).getText().toString());
        click(d, "_btnAdmit");
        click(d, "_btnAdmitConfirm");
        await(() -> !binaries.isEmpty());
        // The RF admit goes out as a websocket binary frame, with the central entry's sensor 1/0/2
        // in bytes 9 to 11.
        assertRf(binaries.get(0), 0x41, 0x5E, 0x0B, 0x22, 0, 0, 0, 0, 0, 1, 0, 2);
        assertEquals("Chen", view().patnName);
        assertTrue(panel(0).inUse);
    }

    /** A reply that is no regs table (a book answer) leaves the admitted patient alone. */
    @Test
    public void otherCentralMessageDoesNotDischarge() throws Exception {
        central(true);
        admitted();
        start();
        await(() -> texts.contains("/cmd/ regs"));
        // A book-style reply on /cmd/ has no regs array.
        cmdSocket.send("{\"cmd\":\"admit\",\"res\":\"ok\"}");
        // Looper time, a real pause for network threads and a final drain give any discharge time
        // to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view().inUse);
        assertEquals("P7", regPrefs().getString("Patn", ""));
        // No discharge reached the book server either.
        assertFalse(texts.stream().anyMatch(t -> t.contains("\"dc\"")));
    }

    /** Logged out, the auto admission is refused with a Toast, shown from the main thread. */
    @Test
    public void centralRegsWhileLoggedOutToastsTheRefusal() throws Exception {
        central(true);
        login(false);
        start();
        await(() -> texts.contains("/cmd/ regs"));
        cmdSocket.send(REGS);
        // Awaited because the refusal comes from the network side and is posted to the main
        // looper.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please log in first to permit patient registration", ShadowToast.getTextOfLatestToast());
        assertFalse(view().inUse);
    }

    /** The central's next table without the bed discharges it from the slot it was admitted to. */
    @Test
    public void centralDischargeFreesThePanelItAdmitted() throws Exception {
        central(true);
        start();
        await(() -> texts.contains("/cmd/ regs"));
        cmdSocket.send(REGS);
        await(() -> regPrefs().getInt("B", 0) == 2);
        // An empty regs table leaves out the bed admitted a moment ago.
        cmdSocket.send("{\"regs\":[]}");
        // A default of -1 keeps a missing key from passing as 0.
        await(() -> regPrefs().getInt("B", -1) == 0);
        assertFalse(panel(1).inUse);
        assertFalse(view().inUse);
    }

    @Test
    public void emptyPatientIdIsRefused() throws Exception {
        start();
        ADTMgrDlg d = admitThroughDialog("");
        // The dialog stays open, the panel stays free, and no byte reaches the receiver within 300
        // ms.
        assertTrue(d.isShowing());
        assertFalse(panel(0).inUse);
        peer.setSoTimeout(300);
        assertEquals(-1, readOrTimeout());
    }

    private int readOrTimeout() {
        try {
            // -1 comes back both at end of stream and, through the catch, on timeout; either
            // passes the check.
            return peer.getInputStream().read();
        } catch (java.net.SocketTimeoutException e) {
            return -1;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Retry in the connection status dialog opens a new command link and closes the old one. */
    @Test
    public void retryConnectionReplacesTheCommandLink() throws Exception {
        central(true);
        start();
        await(() -> connected("mWsCmdClient"));
        WebSocket first = cmdSocket;
        // The menu command used here opens an AlertDialog whose neutral button retries the
        // connection.
        a.onSysMenuCommand(90, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Done once a new /cmd/ socket has opened and the client has closed the first one.
        await(() -> cmdSocket != first && closedSockets.contains(first));
    }

    /** Leaving the monitor closes the central command link for good. */
    @Test
    public void closedActivityDoesNotReconnectToTheCentral() throws Exception {
        central(true);
        start();
        await(() -> connected("mWsCmdClient") && service.isWSConnected());
        // Nulled so tearDown does not destroy the activity twice.
        controller.pause().stop().destroy();
        controller = null;
        // Five rounds of real and looper time give any reconnect timer a chance to fire; an
        // unchanged request count means no new upgrade request arrived.
        int before = server.getRequestCount();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(before, server.getRequestCount());
    }
}
