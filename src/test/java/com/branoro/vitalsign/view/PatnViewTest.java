/*
 * Drives PatnView and MultiPatnView under Robolectric. Synthetic packets go in through cacheData,
 * the view is drawn to an off-screen bitmap, and pixel counts in fixed rectangles check what was
 * painted. packet builds a periodic spike waveform with chosen vitals and state bits. draw lays
 * the view out for a size and may save a PNG, and count tallies pixels near a colour. Other tests
 * check the DrawData sweep buffer length, the registration caption, and that taps reach their
 * callbacks in order.
 */
package com.branoro.vitalsign.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.data.DrawData;
import com.branoro.vitalsign.data.OperationMask;
import com.branoro.vitalsign.data.PacketCargo;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.SevereMask;
import com.branoro.vitalsign.register.IRegisterable;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics makes Robolectric rasterise real pixels, which the colour counts and getPixel
 * checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatnViewTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own activity taken through
     * setup.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A QRS-like spike every 250 samples (72 bpm at 300 Hz) of about 1 mV on a 2048 baseline. */
    static PacketData packet(int n, int hr, int rr, float tp, int op, int severe) {
        // Each packet holds 240 samples, and the spike repeats every 250, so it drifts 10 samples
        // later per packet relative to the packet start.
        PacketData p = new PacketData();
        for (int i = 0; i < 240; i++) {
            // The spike peaks where k is 0. For n=0, i=40 the sample is 2048+1700=3748, and k=±6
            // gives only about 2048+85. For n=1 the peak falls at i=50.
            int k = (n * 240 + i) % 250 - 40;
            p.RawData.RAW[i] = (short) (2048 + 1700 * Math.exp(-k * k / 12.0));
        }
        p.ExtData.HR = (short) hr;
        p.ExtData.RR = (byte) rr;
        p.ExtData.SurfTp = tp;
        p.ExtData.State.Operation = (byte) op;
        p.ExtData.State.Severe = (byte) severe;
        return p;
    }

    static Bitmap draw(View v, int w, int h, String png) throws Exception {
        // The view is measured and laid out only when its width differs, so repeated draws at the
        // same size reuse the first layout. A new view has width 0, so its first draw always lays
        // it out.
        if (v.getWidth() != w) {
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // A null path skips writing the PNG. The bitmap is returned either way.
        if (png != null)
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        return bmp;
    }

    /** Pixels of about this colour (each channel within 60) inside [x0,x1) x [y0,y1). */
    static int count(Bitmap b, int color, int x0, int y0, int x1, int y1) {
        // The region must have x1>x0 and y1>y0. The buffer is exactly its area, with stride x1-x0,
        // so rows pack without gaps.
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        b.getPixels(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        for (int p : px)
            if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                    && Math.abs(Color.blue(p) - Color.blue(color)) < 60) n++;
        return n;
    }

    @Test
    public void singleLeadViewShowsPatientVitalsAndSweep() throws Exception {
        PatnView v = new PatnView(activity, null);
        v.addUser("W3-12", "P0042", "Chen", 3, 1, 7);
        int green = Color.rgb(0, 255, 0);
        // Drawing before any data makes the zero-green check below a baseline for an empty
        // waveform area.
        Bitmap empty = draw(v, 1280, 640, null);
        assertEquals(0, count(empty, green, 0, 80, 896, 640));
        for (int n = 0; n < 6; n++)
            v.cacheData(packet(n, 72, 18, 36.5f, 0, 0));
        assertEquals(72, v.mDrawData.vitalSigns.hr.Value());
        assertEquals(18, v.mDrawData.vitalSigns.rr.Value());
        assertEquals("W3-12", v.mDrawData.WardName);
        assertEquals("Chen", v.mDrawData.patnName);
        Bitmap b = draw(v, 1280, 640, "/tmp/patnview.png");
        // Four of six packets are swept at once (two stay cached): about 960 of 1500 samples.
        assertTrue(count(b, green, 0, 80, 560, 640) > 100);
        assertEquals(0, count(b, green, 640, 80, 896, 640));
        // HR's value in its block, RR's in white below it, caption in the info strip.
        assertTrue(count(b, green, 920, 110, 1280, 200) > 200);
        assertTrue(count(b, Color.WHITE, 920, 250, 1280, 340) > 200);
        assertTrue(count(b, Color.WHITE, 0, 0, 700, 80) > 100);

        // Lead-off must blank HR to -1 and paint a yellow mark. The nurse-call bit must paint the
        // pink mark at the top right.
        v.cacheData(packet(6, 72, 18, 36.5f, OperationMask.BIT_LEAD_OFF, SevereMask.BIT_NSCALL));
        assertEquals(-1, v.mDrawData.vitalSigns.hr.Value());
        b = draw(v, 1280, 640, "/tmp/patnview_leadoff.png");
        assertEquals(Color.YELLOW, b.getPixel(448, 360));                  // leadoff mark
        assertEquals(Color.rgb(255, 105, 180), b.getPixel(1000, 40));      // nscall mark
    }

    @Test
    public void multiLeadViewSweepsSevenLeadsAndReportsSheetBottom() throws Exception {
        MultiPatnView v = new MultiPatnView(activity, null);
        // A one-element array lets the lambda write the reported bottom back to the test.
        int[] bottom = {0};
        v.setOnLayoutChangedListener(b -> bottom[0] = b);
        v.addUser("W3-12", "P0042", "Chen", 3, 1, 7);
        for (int n = 0; n < 6; n++) {
            PacketCargo c = new PacketCargo();
            c.packetData = packet(n, 80, 20, 36.8f, 0, 0);
            // Six extra leads plus the packet's own waveform make the seven rows checked below.
            // Lead s is a sine of amplitude (s+1)*200 with a period of about 251 samples.
            for (int s = 0; s < 6; s++) {
                short[] lead = new short[240];
                for (int i = 0; i < 240; i++)
                    lead[i] = (short) (2048 + (s + 1) * 200 * Math.sin((n * 240 + i) / 40.0));
                c.addPayload(lead);
            }
            v.cacheData(c);
        }
        Bitmap b = draw(v, 800, 1280, "/tmp/multipatnview.png");
        assertEquals(1280, bottom[0]);
        // sheetTop = 91 + 182 = 273 and rowH = 1007/7 = 143, so lead 6 spans 1131 to 1274.
        int sheetTop = 1280 / 14 + 1280 / 7, rowH = (1280 - sheetTop) / 7;
        for (int lead = 0; lead < 7; lead++)
            assertTrue("lead " + lead, count(b, Color.rgb(0, 255, 0), 80, sheetTop + lead * rowH,
                    400, sheetTop + (lead + 1) * rowH) > 5);
    }

    @Test
    public void sweepBufferFollowsDisplayTime() {
        DrawData dd = new DrawData();
        dd.initLevelFactorsEx(7, true);
        // 4 s at 250 samples per second gives 1000 slots. Both the main factor and the last of the
        // seven extra ones must match.
        dd.setDisplayTime(4f, 250);
        assertEquals(1000, dd.levelFactor.drawBuf.size());
        assertEquals(1000, dd.levelFactorsEx.get(6).drawBuf.size());
    }

    @Test
    public void registrationProgressThenFailureShowInCaption() throws Exception {
        PatnView v = new PatnView(activity, null);
        v.addUser("W3-12", "P0042", "Chen", 3, 1, 7);
        v.updateRegProgress(10, 5, 0, 1);
        Bitmap b = draw(v, 1280, 640, null);
        // The strip is 576 by 20 px, so more than 1000 cyan pixels means a visible progress bar.
        assertTrue(count(b, Color.CYAN, 320, 60, 896, 80) > 1000);
        v.updateRegProgress(10, 10, 2, 2);
        b = draw(v, 1280, 640, null);
        // Once the last call has run, the bar must be gone and red text must appear in the top
        // strip.
        assertEquals(0, count(b, Color.CYAN, 320, 60, 896, 80));
        assertTrue(count(b, Color.RED, 320, 0, 896, 40) > 50);
    }

    @Test
    public void touchesCallTheirCallbacks() throws Exception {
        PatnView v = new PatnView(activity, null);
        List<String> calls = new ArrayList<>();
        v.setRegisterAcceptor(new IRegisterable() {
            public int onRegTransferEvent(long t, Object o) { return 0; }
            public int onRegAdmitEvent(long t, Object o) { calls.add("admit " + t + " " + o); return 0; }
            public int onRegRetrieveEvent(long t, Object o) { return 0; }
            public int onRegDischargeEvent(long t, Object o) { return 0; }
            public int onRegNSCallEvent(long t, Object o) { calls.add("ns " + t + " " + o); return 0; }
            public int onRegSwapSensorEvent(long t, Object o) { return 0; }
        });
        v.setLimitAdjustRequestReceiver((panel, src, type) -> calls.add("limit " + panel + " " + src + " " + type));
        v.setAudioAlarmController((a, b, c, d) -> calls.add("audio " + a + " " + b + " " + c + " " + d));
        v.addUser("W3-12", "P0042", "Chen", 3, 1, 7);
        // The nurse-call bit is set so the mark tapped at (1000,40) is drawn.
        PacketData p = packet(0, 72, 18, 36.5f, 0, SevereMask.BIT_NSCALL);
        p.ExtData.SpO2 = 97;
        v.cacheData(p);
        // Drawing first lays the view out, so the tap areas exist before the touches are sent.
        draw(v, 1280, 640, null);
        int[][] at = {{300, 40}, {1000, 40}, {1100, 180}, {1100, 320}, {1100, 460}, {1100, 600}, {1260, 90}};
        for (int[] xy : at) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        }
        // One entry per tap in tap order. The four limit taps differ only in the last value (1,
        // 11, 21, 41). The audio call's first three values equal the last three arguments of
        // addUser.
        assertEquals("[admit 0 1, ns 0 1, limit 1 1 1, limit 1 1 11, limit 1 1 21, limit 1 1 41, audio 3 1 7 1]",
                calls.toString());
    }
}
