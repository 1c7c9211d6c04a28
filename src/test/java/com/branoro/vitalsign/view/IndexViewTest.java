/*
 * Checks that IndexActivity has its own launcher entry beside MainActivity. It also checks that
 * its IndexView fills its boxes from JSON "index" messages sent over a WebSocket at the URL saved
 * under INDEX_URL, that a later list replaces an earlier one, and that destroying the activity
 * closes the socket without reconnecting. MockWebServer upgrades the single queued request to a
 * WebSocket; bed builds one entry and shown reads back the first three boxes' labels.
 */
package com.branoro.vitalsign.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.branoro.vitalguarddroid.IndexActivity;
import com.branoro.vitalguarddroid.MainActivity;
import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;
import com.branoro.vitalguarddroid.setting.PrefKey;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IndexViewTest {

    /**
     * Vitals are fixed and only ward, bed, N and B vary; the list test expects an entry with N 0
     * and B 0 to get no box.
     */
    static String bed(String ward, String bed, int n, int b) {
        return "{\"ward\":\"" + ward + "\",\"bed\":\"" + bed + "\",\"N\":" + n + ",\"R\":1,\"B\":" + b
                + ",\"hr\":72,\"op\":0,\"rr\":18,\"severe\":0,\"surfTp\":36.5,\"earTp\":0,\"bpSys\":0,"
                + "\"bpDia\":0,\"spo2\":0,\"warning\":0}";
    }

    /** The boxes' labels in order, "" for a box without a panel in use. */
    static String shown(IndexView v) {
        StringBuilder s = new StringBuilder();
        // Reads the first three boxes only, each adding its label or "" and then '|', as in
        // "A01|B03||".
        for (RegBox b : v.mRegBoxes.subList(0, 3))
            s.append(b.regpanel.inUse ? b.regpanel.wardBed.WardName + b.regpanel.wardBed.BedLabel : "").append('|');
        return s.toString();
    }

    static String await(IndexView v, String expected) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s because messages arrive on another thread; it returns
        // the last seen value, so a failing assertEquals shows what was on screen.
        for (int i = 0; i < 100 && !shown(v).equals(expected); i++) Thread.sleep(50);
        return shown(v);
    }

    @Test
    public void bedOverviewHasItsOwnLauncherEntryBesideMainActivity() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        StringBuilder entries = new StringBuilder();
        // Collects every MAIN/LAUNCHER activity in this package with its label, in the order the
        // package manager returns them.
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0))
            entries.append(r.activityInfo.name).append(' ').append(r.loadLabel(pm)).append('|');
        assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage(pkg).getComponent().getClassName());
        assertEquals(MainActivity.class.getName() + " VitalGuardDroid|" + IndexActivity.class.getName()
                + " Bed Overview|", entries.toString());
    }

    @Test
    public void listFromWebsocketShowsItsBedsAndALaterListReplacesIt() throws Exception {
        BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
        CountDownLatch closing = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        // Only one response is queued, so only one upgrade can succeed. onClosing answers the
        // client's close to finish the handshake, then counts down.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) { opened.add(ws); }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, reason); closing.countDown(); }
        }));
        // Port 0 lets the server pick a free port, which goes into the saved URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        PreferenceUtils.saveString(RuntimeEnvironment.getApplication(), PrefKey.INDEX_URL,
                "ws://127.0.0.1:" + server.getPort());

        ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class);
        c.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); // until the manifest gives the app's theme
        c.setup();
        IndexView v = c.get().findViewById(R.id.indexview);
        // Robolectric gives the SurfaceView a fake holder, and the test emits surfaceChanged with
        // the view's current size, as a real surface would.
        shadowOf(v).getFakeSurfaceHolder().emitSurfaceChanged(0, v.getWidth(), v.getHeight());
        // The activity connects by itself from the saved URL; this waits up to 5 s for the server
        // to see the socket open.
        WebSocket ws = opened.poll(5, TimeUnit.SECONDS);

        // The middle entry has N 0 and B 0 and is expected to be left out, so the boxes show A01
        // and B03.
        ws.send("{\"cmd\":\"index\",\"data\":[" + bed("A", "01", 1, 1) + "," + bed("A", "02", 0, 0) + ","
                + bed("B", "03", 1, 3) + "]}");
        assertEquals("A01|B03||", await(v, "A01|B03||"));
        // A one-bed list leaves the other boxes empty, showing that the new list replaces the old
        // one rather than merging with it.
        ws.send("{\"cmd\":\"index\",\"data\":[" + bed("B", "05", 1, 5) + "]}");
        assertEquals("B05|||", await(v, "B05|||"));

        // Closing the activity closes the connection for good: no reconnect follows.
        c.pause().stop().destroy();
        // The server's onClosing fires only after the client sends a close, so the count-down
        // proves the activity closed the socket.
        assertEquals(true, closing.await(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        // Advances the main looper by 5 s between short real sleeps so any scheduled reconnect
        // would run; a request count of 1 shows none was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }
}
