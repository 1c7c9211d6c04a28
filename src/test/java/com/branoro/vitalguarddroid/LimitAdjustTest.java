/*
 * Restores a patient with saved alarm limits, starts MainActivity with a SignalService bound on a
 * loopback port, and opens the limit dialog by tapping the patient view's parameter blocks at
 * computed points. Edits go through the dialog's digit editor and decrement button. The tests read
 * results back from the vtguard_reg preferences and from the view's draw data. Every MediaPlayer
 * the app creates is recorded, so the alarm test can wait on one after sending a frame over a link
 * it opens itself.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.branoro.vitalsign.data.DrawData;
import com.branoro.vitalsign.limit.LimitEditor;
import com.branoro.vitalsign.limit.VitalLimitDialog;
import com.branoro.vitalsign.view.PatnView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The alarm limit dialog as a touch on the patient view opens it in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LimitAdjustTest {
    /**
     * Loopback listener the service connects to in place of the antenna port.
     */
    private ServerSocket server;
    private ServiceController<SignalService> service;
    private ActivityController<MainActivity> activity;
    private SharedPreferences reg;
    /**
     * Players in creation order; the alarm test relies on index 1.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Links opened by tests, closed in tearDown.
     */
    private final List<Socket> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("primary");   // read by the storage check at start
        // A patient admitted earlier on panel 1 (restored from vtguard_reg), with saved limits.
        reg = app.getSharedPreferences("vtguard_reg", 0);
        // The sensor comes from SignalServiceTest, so frames built there belong to this restored
        // patient.
        reg.edit().putInt("N", SignalServiceTest.N).putInt("R", SignalServiceTest.R).putInt("B", SignalServiceTest.B)
                .putString("Ward", "A").putString("Bed", "01").putString("Patn", "P1").putString("Name", "Ann")
                .putInt("LimitHRUpper", 110).putInt("LimitHRLower", 55).putInt("LimitRRUpper", 30).putInt("LimitRRLower", 8)
                .putFloat("LimitSurfTpUpper", 38.5f).putFloat("LimitSurfTpLower", 34f)
                .putInt("LimitGlcUpper", 160).putInt("LimitGlcLower", 75).commit();
        // Every data source reports a 1000 ms duration and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // The service that MainActivity starts and binds, on a loopback TCP peer in place of the
        // seeded antenna's port.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Created but not started; the start intent the activity sends is delivered by hand with
        // the listener's port.
        service = Robolectric.buildService(SignalService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignalService.class), service.get().onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        service.get().onStartCommand(started.putExtra("local_tcp_port", server.getLocalPort()), 0, 1);
        activity.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) activity.pause().stop().destroy();
        service.destroy();
        for (Socket p : peers) p.close();
        server.close();
    }

    static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches the n-th parameter block (0 HR, 1 RR, 2 temperature) of the patient view; returns the dialog's view. */
    private View touchBlock(int n) {
        PatnView v = activity.get().findViewById(R.id.patnview);
        // x is 85% across; y skips the top eighth and splits the remaining seven eighths into four
        // rows, hitting the centre of row n. Example: height 800 and n 1 give 100 + 700 × 1.5 / 4
        // = 362.5.
        tap(v, v.getWidth() * 0.85f, v.getHeight() / 8f + v.getHeight() * 7 / 8f * (n + 0.5f) / 4);
        shadowOf(Looper.getMainLooper()).idle();
        VitalLimitDialog dlg = (VitalLimitDialog) activity.get().getSupportFragmentManager()
                .findFragmentByTag("vital_limit_dialog");
        // A missing dialog fails at once.
        assertNotNull(dlg);
        return dlg.getView();
    }

    /** What the patient view draws. */
    private DrawData drawData() {
        return ReflectionHelpers.getField(activity.get().findViewById(R.id.patnview), "mDrawData");
    }

    static LimitEditor limitEditor(View root) {
        ViewGroup editors = root.findViewById(R.id.editor_container);
        // The last editor in the container is the one edited.
        return (LimitEditor) editors.getChildAt(editors.getChildCount() - 1);
    }

    /** Touches RR's block, then in the dialog lowers RR's upper limit by the given steps. */
    private View editRRUpper(int steps) {
        View root = touchBlock(1);
        View editor = limitEditor(root);
        int w = editor.getWidth(), h = editor.getHeight();
        // Digit width is the smaller of a twelfth of the width and a third of the height, times
        // 0.75. Example: 600 by 90 gives min(50, 30) × 0.75, cast to 22, so the tap lands at x 600
        // - 5 - 11 = 584.
        int dw = (int) (Math.min(w / 12, h / 3) * 0.75);
        tap(editor, w - 5 - dw / 2f, h / 2f);            // the upper limit's ones digit
        for (int i = 0; i < steps; i++)
            root.findViewById(R.id.btn_dec).performClick();
        return root;
    }

    @Test
    public void editingRRLimitsChangesOnlyRR() {
        editRRUpper(5).findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only RR's upper limit moves; its lower limit and HR's saved pair stay.
        assertEquals(25, reg.getInt("LimitRRUpper", 0));
        assertEquals(8, reg.getInt("LimitRRLower", 0));
        assertEquals(110, reg.getInt("LimitHRUpper", 0));
        assertEquals(55, reg.getInt("LimitHRLower", 0));
        assertEquals(25, drawData().limits.rr.upper);       // at once in RR's block
    }

    @Test
    public void savedLimitsShowInTheBlocks() {
        assertEquals(110, drawData().limits.hr.upper);
        assertEquals(55, drawData().limits.hr.lower);
    }

    @Test
    public void valueBeyondNewLimitRaisesAlarm() throws Exception {
        editRRUpper(5).findViewById(R.id.btn_ok).performClick();   // RR upper 30 -> 25
        // RR 28 lies above the new 25 but below the old 30, so an alarm can only come from the
        // edited limit.
        byte[] f = SignalServiceTest.frame(1, 72, 28, SignalServiceTest.wave(0), 4, 10);  // RR 28
        // The link is opened only now, after the edit is saved.
        Socket peer = SignalServiceTest.liveLink(service.get(), server);
        peers.add(peer);
        peer.getOutputStream().write(f);
        // Up to 300 rounds of 100 ms looper time plus a short real sleep, until the second player
        // plays.
        for (int i = 0; i < 300 && !players.get(1).isPlaying(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(players.get(1).isPlaying());       // cardmed: a level-1 limit alarm
    }

    @Test
    public void cancelChangesNothing() {
        View root = editRRUpper(5);
        root.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel detaches the dialog and saves nothing.
        assertFalse(root.isAttachedToWindow());
        assertEquals(30, reg.getInt("LimitRRUpper", 0));
        assertEquals(8, reg.getInt("LimitRRLower", 0));
    }

    /** Skin temperature showed ear temperature's limits and glucose HR's. */
    @Test
    public void skinTemperatureAndGlucoseShowTheirOwnLimits() {
        // The temperature block's editor must show the skin limits 38.5 and 34 restored in setUp.
        LimitEditor tp = limitEditor(touchBlock(2));        // no ear temperature: skin temperature's block
        assertEquals(38.5f, tp.getLimitUp(), 0.01f);
        assertEquals(34f, tp.getLimitLow(), 0.01f);
        // The next dialog is opened straight through the activity's request method, and its editor
        // must show the glucose limits 160 and 75.
        activity.get().onLimitAdjustRequest(1, 1, 51);
        shadowOf(Looper.getMainLooper()).idle();
        VitalLimitDialog glc = (VitalLimitDialog) activity.get().getSupportFragmentManager()
                .findFragmentByTag("vital_limit_dialog");
        assertEquals(160f, limitEditor(glc.getView()).getLimitUp(), 0f);
        assertEquals(75f, limitEditor(glc.getView()).getLimitLow(), 0f);
    }

    /** HR's dialog got no SysParameter (no auto-limit choice) nor default limits; OK then threw. */
    @Test
    public void hrOffersAutoLimitAndReturnsToDefaultLimits() {
        View root = touchBlock(0);
        ViewGroup modes = root.findViewById(R.id.mode_selector_container);
        View selector = modes.getChildAt(0);
        // The lower quarter of the mode selector picks auto, then the upper quarter picks manual
        // again.
        tap(selector, selector.getWidth() / 2f, selector.getHeight() * 0.75f);   // auto
        tap(selector, selector.getWidth() / 2f, selector.getHeight() * 0.25f);   // manual: vtguard.xml's 120/50
        root.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK saves the defaults 120 and 50 over the restored 110 and 55.
        assertEquals(120, reg.getInt("LimitHRUpper", 0));
        assertEquals(50, reg.getInt("LimitHRLower", 0));
    }
}
