/*
 * Checks MainActivity's start-up layout, packet path and menu bar under Robolectric. start() wires
 * the real SignalService the same way LoginTest does for any MainActivity subclass, and first
 * checks that the start intent names the local TCP source at 127.0.0.1. Patient state is seeded in
 * the "vtguard_reg" preferences before the activity starts. Packets are pushed straight into
 * onPacketReceived, and results are read back from the views, with reflection used to reach
 * private fields. MenuProbe records menu commands instead of running them, so menu touches can be
 * checked without their effects.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.data.DrawData;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.ui.TrendQueue;
import com.branoro.vitalsign.ui.VitalTrend;
import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.PatnView;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket receiver;
    private ActivityController<? extends MainActivity> controller;

    /** Records the menu commands instead of acting on them. */
    public static class MenuProbe extends MainActivity {
        /**
         * Command ids in the order received; repeats are kept.
         */
        final List<Integer> commands = new ArrayList<>();

        @Override
        public void onSysMenuCommand(int cmdId, int paramId) {
            commands.add(cmdId);
        }
    }

    /**
     * Starts the activity with the real SignalService bound as bindService hands it over. The
     * service reads the extras that MainActivity starts it with (the seeded antenna's local TCP
     * source), pointed at a silent loopback port of this test.
     */
    private <T extends MainActivity> T start(Class<T> cls) throws Exception {
        receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The storage check at start reads the primary external volume, which Robolectric lacks.
        ShadowEnvironment.addExternalDir("primary");
        SignalService service = Robolectric.setupService(SignalService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignalService.class), service.onBind(new Intent()));
        ActivityController<T> c = Robolectric.buildActivity(cls).create();
        // Stored before the assertions below, so tearDown still destroys the activity if one of
        // them fails.
        controller = c;
        Intent started = shadowOf(app).getNextStartedService();
        // The seeded antenna is expected to be the local TCP source on loopback; only its port is
        // overridden.
        assertEquals(SignalSource.LOCAL_TCP, started.getSerializableExtra("signal_source"));
        assertEquals("127.0.0.1", started.getStringExtra("local_tcp_ip"));
        started.putExtra("local_tcp_port", receiver.getLocalPort());
        service.onStartCommand(started, 0, 1);
        c.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @After
    public void tearDown() throws Exception {
        // Both fields may be null if a test failed before or inside start().
        if (controller != null) controller.pause().stop().destroy();
        if (receiver != null) receiver.close();
    }

    /** An admitted patient as MainActivity restores it at start. */
    private void admitted() {
        // commit() writes synchronously, so the activity's create step already sees the patient.
        // The key names are used as the activity reads them.
        app.getSharedPreferences("vtguard_reg", 0).edit().putInt("N", 1).putInt("R", 1).putInt("B", 1)
                .putString("Ward", "A").putString("Bed", "01").putString("Patn", "P7")
                .putString("Name", "Lin").commit();
    }

    private static PacketData packet(int hr, int rr, float tp) {
        PacketData pk = new PacketData();
        // All 240 raw samples are set to the same value; only the extended vitals vary between
        // calls.
        for (int i = 0; i < 240; i++) pk.RawData.RAW[i] = 2048;
        pk.ExtData.HR = (short) hr;
        // The casts narrow the values: RR is a byte, so an argument of 200 would be stored as -56.
        pk.ExtData.RR = (byte) rr;
        pk.ExtData.SurfTp = tp;
        return pk;
    }

    private static DrawData drawData(PatnView v) throws Exception {
        // Reads the private mDrawData field, so renaming that field breaks these tests.
        Field f = PatnView.class.getDeclaredField("mDrawData");
        f.setAccessible(true);
        return (DrawData) f.get(v);
    }

    /** Gives the menu bar a surface to draw on (Robolectric's holder has no canvas). */
    private static SysMenuBar drawn(SysMenuBar bar) throws Exception {
        // The bitmap takes the bar's laid-out size; createBitmap throws if the width or height is
        // 0, so the bar must already be measured.
        Bitmap bmp = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // Each lock returns a fresh canvas over the same bitmap.
                return new Canvas(bmp);
            }
        };
        Field f = SysMenuBar.class.getDeclaredField("mHolder");
        f.setAccessible(true);
        f.set(bar, holder);
        // Called by hand because Robolectric never creates the surface, and drawing starts from
        // this callback.
        bar.surfaceCreated(holder);
        return bar;
    }

    private static void touch(SysMenuBar bar, int x) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the bar's vertical middle; no UP event is sent, because the bar
        // acts on the down event.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void startsInLandscapeWithPatientViewTrendChartAndMenuBar() throws Exception {
        MainActivity a = start(MainActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(a.findViewById(R.id.patnview) instanceof PatnView);
        assertTrue(a.findViewById(R.id.patnview).isShown());
        assertNull(a.findViewById(R.id.multipatnview));
        TrendView<?, ?> trend = a.findViewById(R.id.trendview);
        assertTrue(trend.isShown());
        assertTrue(trend.GetTrendQueue(VitalTrend.TREND_HR) != null);
        assertTrue(a.findViewById(R.id.sysmenubar).isShown());
        // The activity's connection must be among those bound, which shows the bind went to the
        // registered service.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(a.mServiceConn));
    }

    @Test
    public void multipleLeadModeStartsInPortraitWithSevenLeadView() throws Exception {
        // Saved before start because the lead mode is read at create; it switches both the
        // orientation and the patient view.
        PreferenceUtils.saveString(app, PrefKey.ECG_LEAD_MODE, "multiple");
        MainActivity a = start(MainActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(a.findViewById(R.id.multipatnview) instanceof MultiPatnView);
        assertNull(a.findViewById(R.id.patnview));
    }

    @Test
    public void sevenLeadViewShowsTheSavedLimits() throws Exception {
        PreferenceUtils.saveString(app, PrefKey.ECG_LEAD_MODE, "multiple");
        admitted();
        // The heart-rate limit is read from the same preferences file as the patient.
        app.getSharedPreferences("vtguard_reg", 0).edit().putInt("LimitHRUpper", 110).commit();
        MainActivity a = start(MainActivity.class);
        assertEquals(110, drawData(a.findViewById(R.id.multipatnview)).limits.hr.upper);
    }

    @Test
    public void packetReachesPatientViewAndTrendQueues() throws Exception {
        admitted();
        MainActivity a = start(MainActivity.class);
        // Delivered directly, bypassing the socket; the patient name comes from the seeded
        // preferences.
        a.onPacketReceived(packet(72, 18, 36.5f));
        DrawData dd = drawData(a.findViewById(R.id.patnview));
        assertEquals("Lin", dd.patnName);
        assertEquals(72, dd.vitalSigns.hr.Value());
        TrendView<?, ?> trend = a.findViewById(R.id.trendview);
        assertEquals(72f, trend.GetTrendQueue(VitalTrend.TREND_HR).GetLast().val, 0f);
        assertEquals(18f, trend.GetTrendQueue(VitalTrend.TREND_RR).GetLast().val, 0f);
        assertEquals(36.5f, trend.GetTrendQueue(VitalTrend.TREND_TP).GetLast().val, 0f);
    }

    @Test
    public void eachMenuBarButtonSendsItsCommand() throws Exception {
        MenuProbe a = start(MenuProbe.class);
        SysMenuBar bar = drawn(a.findViewById(R.id.sysmenubar));
        // Six square buttons of side h are centred in the bar. With a width of 1000 and a height
        // of 50, left is 350 and the touches land at 375, 425, and so on up to 625.
        int h = bar.getHeight(), left = (bar.getWidth() - h * 6) / 2;
        for (int i = 0; i < 6; i++) touch(bar, left + i * h + h / 2);
        // The exit button sits at the right edge, half a button in from it.
        touch(bar, bar.getWidth() - h / 2);
        // print, export, (home sends nothing), login, help, admin, exit
        assertEquals(List.of(7, 5, 3, 2, 4, 99), a.commands);
    }

    @Test
    public void websocketDropShowsTheDisconnectButton() throws Exception {
        MenuProbe a = start(MenuProbe.class);
        SysMenuBar bar = drawn(a.findViewById(R.id.sysmenubar));
        // sendBroadcastSync delivers the broadcast before returning, so the disconnect button
        // already exists when the touch below arrives.
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(
                new Intent("com.branoro.vitalsign.WEBSOCKET_DISCONNECTED"));
        // Width minus 1.5 h is the centre of the second square from the right, beside the exit
        // button.
        touch(bar, bar.getWidth() - bar.getHeight() * 3 / 2);
        assertEquals(List.of(90), a.commands);
    }

    @Test
    public void layoutSwitchKeepsPatientAndTrend() throws Exception {
        admitted();
        MainActivity a = start(MainActivity.class);
        a.onPacketReceived(packet(72, 18, 36.5f));
        // Switching layout swaps in the multi-lead view; the patient and the trend queue carry
        // across.
        a.toggleLayout();
        MultiPatnView multi = a.findViewById(R.id.multipatnview);
        assertEquals("Lin", drawData(multi).patnName);
        TrendQueue hr = ((TrendView<?, ?>) a.findViewById(R.id.trendview)).GetTrendQueue(VitalTrend.TREND_HR);
        assertEquals(72f, hr.GetLast().val, 0f);
    }
}
