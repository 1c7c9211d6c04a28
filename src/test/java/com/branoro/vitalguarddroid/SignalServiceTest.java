/*
 * Exercises SignalService directly through a started and bound controller, feeding it sensor data
 * over three transports: a loopback TCP peer, a MockWebServer WebSocket and an attached FTDI
 * device. frame and wave build the binary packets, bind replays the calls MainActivity makes once
 * connected, and every decoded packet lands in got through the packet receiver. await idles the
 * main looper while polling, so tests can wait on background readers and main-thread callbacks
 * alike. The tests cover decoding, the admit command written back to the peer, limit alarms, the
 * queued wave buffer and decimal limits from the bundled parameters.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.branoro.vitalsign.comm.NxtFrameTest;
import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.data.PacketCargo;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.register.NxtRfCmdGenerator;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.sys.SysParameter;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignalServiceTest {
    /**
     * Station, receiver and bed IDs written into every frame and panel, plus the RF channel passed
     * to the service as a0_ch.
     */
    static final int N = 1, R = 2, B = 3, CH = 0x16;

    /**
     * Collects every packet the receiver callback delivers, in arrival order.
     */
    private final List<PacketData> got = new ArrayList<>();
    private ServiceController<SignalService> controller;
    private ServerSocket server;

    /** A PacketRemote7 frame (467 bytes; LenA/LenB = its length) of sensor N/R/B. */
    static byte[] frame(int count, int hr, int rr, int[] wave, int factor, int min) {
        byte[] f = new byte[467];
        // Bytes 2 and 3 hold the length big-endian: 467 is 0x01D3, so f[2] is 1 and f[3] is 0xD3.
        f[2] = (byte) (467 >> 8); f[3] = (byte) 467;
        f[4] = N; f[5] = R; f[6] = B;
        f[14 + 35] = (byte) count;                  // Info SSCNT0
        // HR is little-endian over two bytes and RR takes one byte; for example, hr 72 gives f[68]
        // = 72 and f[69] = 0.
        f[68] = (byte) hr; f[69] = (byte) (hr >> 8); f[72] = (byte) rr;
        // The 240 samples fill bytes 186 to 425, just before the wave metadata at 426.
        for (int i = 0; i < 240; i++) f[186 + i] = (byte) wave[i];
        f[426] = (byte) factor; f[428] = (byte) min; // WaveMeta[0] factor, [1] minimum, little-endian
        int sum = 0;
        // The checksum is the low byte of the unsigned sum of bytes 4 to 465, stored in the last
        // byte; for example, a sum of 0x1234 stores 0x34.
        for (int i = 4; i < 466; i++) sum += f[i] & 0xFF;
        f[466] = (byte) sum;
        return f;
    }

    static int[] wave(int start) {
        int[] w = new int[240];
        // Values wrap at 200, so wave(240) continues wave(0): its first value is 240 % 200 = 40,
        // the same as position 240 of one 480-sample run taken modulo 200.
        for (int i = 0; i < 240; i++) w[i] = (start + i) % 200;
        return w;
    }

    /**
     * The panel matches the frames' N/R/B on panel 1; the alarm test lowers its HR upper limit of
     * 120.
     */
    static RegPanel panel() {
        RegPanel r = new RegPanel();
        r.panelID = 1;
        r.inUse = true;
        r.sensor.NID = N; r.sensor.RID = R; r.sensor.BID = B; r.sensor.leadCount = 1;
        r.dataLimits.hr.lower = 50; r.dataLimits.hr.upper = 120;
        r.dataLimits.hr.extremeLower = 40; r.dataLimits.hr.extremeUpper = 150;
        return r;
    }

    /** Starts and binds the service with MainActivity's intent, then makes its onServiceConnected calls. */
    private SignalService bind(SignalSource src, String wsUrl) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A free loopback port with backlog 1 acts as the local TCP peer the service connects to,
        // and the tests accept on it.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Intent i = new Intent(ctx, SignalService.class)
                .putExtra("signal_source", src)
                .putExtra("ws_server_url", wsUrl)
                .putExtra("local_tcp_ip", "127.0.0.1")
                .putExtra("local_tcp_port", server.getLocalPort())
                .putExtra("cloud_enable", false)
                .putExtra("a0_ch", CH)
                .putExtra("enable_hopping", false)
                .putExtra("hopping_channels", new int[0]);
        // startCommand delivers the intent's extras, and onBind with the same intent returns the
        // binder used to reach the service.
        controller = Robolectric.buildService(SignalService.class, i).create().startCommand(0, 1);
        SignalService s = ((SignalService.SignalBinder) controller.get().onBind(i)).getService();
        // The calls below follow the order of MainActivity's connection callback: persistence,
        // port, panel, user task, cloud and then receivers; persistence is off only for the
        // WebSocket source.
        s.setIsPersistEnable(src != SignalSource.REMOTE_WEBSOCKET);
        s.openPort();
        s.setRegPanel(panel());
        s.startUserTask();
        s.connectCloudIfEnable();
        s.setPacketReceiver(new IPacketReceiver() {
            @Override public void onPacketReceived(PacketData p) { got.add(p); }
            @Override public void onPacketReceived(PacketCargo c) { got.add(c.packetData); }
        });
        // The registration progress callback just returns 0.
        s.setRegPorgressReceiver((a, b) -> 0);
        return s;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper each round so callbacks posted there
        // run, and sleeping 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The service's live link as the receiver accepts it. MainActivity binds in onCreate and again
     * in onResume, and each bind reopens the link after closing the one before. Once the service's
     * current stream is connected, every link made is queued: the last is the live one.
     */
    static Socket liveLink(SignalService s, ServerSocket receiver) throws Exception {
        // Waits until the service's TCP stream field is set and connected, so links accepted
        // afterwards belong to that stream.
        await(() -> {
            NativeStream tcp = ReflectionHelpers.getField(s, "mTcpStream");
            return tcp != null && tcp.isConnected();
        });
        // A 200 ms timeout marks the accept queue as empty and ends the loop.
        receiver.setSoTimeout(200);
        Socket live = receiver.accept();
        try {
            while (true) {
                // Each newer link replaces and closes the one before, leaving the last queued
                // link, which is the live one.
                Socket next = receiver.accept();
                live.close();
                live = next;
            }
        } catch (SocketTimeoutException queueEmpty) {
            return live;
        }
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the service and closing the socket after each test leave the next test with
        // no running service and a fresh port.
        if (controller != null) controller.destroy();
        if (server != null) server.close();
    }

    private static void assertFrameValues(PacketData p, int hr, int rr, int[] wave) {
        assertEquals(N, p.RawData.NStationID);
        assertEquals(R, p.RawData.RAntennaID);
        assertEquals(B, p.RawData.BSlaveID);
        assertEquals(hr, p.ExtData.HR);
        assertEquals(rr, p.ExtData.RR);
        // Samples decode as value times factor plus minimum: with factor 4 and minimum 10, a
        // sample of 5 becomes 30.
        for (int i = 0; i < 240; i++) assertEquals(wave[i] * 4 + 10, p.RawData.RAW[i]);
    }

    @Test
    public void tcpFrameReachesReceiver() throws Exception {
        bind(SignalSource.LOCAL_TCP, null);
        // The accepted socket is the service's outgoing connection, and writing the frame there
        // feeds the service's reader.
        try (Socket peer = server.accept()) {
            peer.getOutputStream().write(frame(1, 72, 18, wave(0), 4, 10));
            await(() -> got.size() == 1);
        }
        assertFrameValues(got.get(0), 72, 18, wave(0));
    }

    @Test
    public void websocketFrameReachesReceiver() throws Exception {
        try (MockWebServer ws = new MockWebServer()) {
            ws.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override public void onOpen(WebSocket w, Response r) {
                    w.send(ByteString.of(frame(1, 88, 20, wave(5), 4, 10)));
                }
            }));
            ws.start(InetAddress.getByName("127.0.0.1"), 0);
            SignalService s = bind(SignalSource.REMOTE_WEBSOCKET, "ws://127.0.0.1:" + ws.getPort() + "/");
            await(() -> got.size() == 1);
            assertTrue(s.isWSConnected());
        }
        assertFrameValues(got.get(0), 88, 20, wave(5));
    }

    /** USB_NATIVE: the temperature of the sensor's periodic info frame goes with its next wave frame. */
    @Test
    public void nxtInfoTemperatureReachesReceiver() throws Exception {
        FT_Device dev = new FT_Device();
        // Attaching the device before bind lets the USB_NATIVE source find it when the port opens.
        D2xxManager.attach(dev);
        bind(SignalSource.USB_NATIVE, null);
        byte[] info = new byte[20];
        info[0] = N; info[1] = R; info[2] = B; info[8] = 1; info[9] = 36;   // Cmd 1 (periodic): 36 °C
        dev.receive(NxtFrameTest.frame(info, 0, 0, 0));
        dev.receive(NxtFrameTest.frame(NxtFrameTest.wave(N, R, B, 72), 0, 0, 0));
        // The first delivered packet is the wave frame's, and it carries the info frame's
        // temperature as SurfTp.
        await(() -> got.size() == 1);
        assertEquals(36f, got.get(0).ExtData.SurfTp, 0f);
    }

    @Test
    public void admitSendsTheRfCommand() throws Exception {
        List<Integer> channel = new ArrayList<>();
        // The receiver is registered before bind, so the channel broadcast sent as the TCP link
        // comes up is not missed; -1 marks a missing extra.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) { channel.add(i.getIntExtra("rf_channel", -1)); }
                }, new IntentFilter("com.branoro.vitalsign.RF_CHANNEL_UPDATE"));
        SignalService s = bind(SignalSource.LOCAL_TCP, null);
        try (Socket peer = server.accept()) {
            await(() -> !channel.isEmpty());
            assertEquals(CH, (int) channel.get(0));
            RegPanel r = panel();
            // Admitting the test sensor makes the service write a 14-byte admit command to the TCP
            // peer, which is compared with one built for the same channel and IDs.
            s.onRegAdmitEvent(2, r);
            byte[] sent = new byte[14];
            new DataInputStream(peer.getInputStream()).readFully(sent);
            NxtRfCmdGenerator gen = new NxtRfCmdGenerator();
            byte[] want = gen.toByteArray(gen.getAdmitCmd((byte) CH, (byte) CH, (byte) N, (byte) R, (byte) B, (byte) 1));
            // Byte 12 is random; byte 13 is the sum of bytes 3..12.
            assertArrayEquals(Arrays.copyOf(want, 12), Arrays.copyOf(sent, 12));
            int sum = 0;
            // Example: if bytes 3 to 12 sum to 300, byte 13 holds 300 & 0xFF = 44.
            for (int i = 3; i < 13; i++) sum += sent[i] & 0xFF;
            assertEquals((byte) sum, sent[13]);
        }
    }

    @Test
    public void valueBeyondLimitSoundsAlarmUntilCancelled() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Each player gets 1000 ms of media info so that preparing it succeeds, and the create
        // listener records the players in creation order, which is how index 1 is found.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        SignalService s = bind(SignalSource.LOCAL_TCP, null);
        // The lower upper limit makes the frame's HR of 110 an alarm, though 110 is still inside
        // the panel's original 120.
        s.onLimitAdjusted(1, 1, 1, 100f, 50f);           // as MainActivity: HR upper 120 -> 100
        try (Socket peer = server.accept()) {
            peer.getOutputStream().write(frame(1, 110, 18, wave(0), 4, 10)); // HR 110 > 100
            await(() -> got.size() == 1);
        }
        // Lets the alarm playback posted on the main looper start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, players.size());
        assertTrue(players.get(1).isPlaying());        // cardmed: a level-1 limit alarm
        // Cancelling the level-1 alarm for this sensor stops the playing player.
        s.onAudioQueueCancelEvent(N, R, B, 1);
        assertFalse(players.get(1).isPlaying());
    }

    @Test
    public void queuedWaveReturnsReceivedSamples() throws Exception {
        SignalService s = bind(SignalSource.LOCAL_TCP, null);
        try (Socket peer = server.accept()) {
            OutputStream out = peer.getOutputStream();
            out.write(frame(1, 72, 18, wave(0), 4, 10));
            out.write(frame(2, 72, 18, wave(240), 4, 10));
            await(() -> got.size() == 2);
        }
        // Two frames give 480 samples; for example, index 300 reads (300 % 200) * 4 + 10 = 410.
        short[] q = s.getQueuedWave(480);
        assertEquals(480, q.length);
        for (int i = 0; i < 480; i++) assertEquals(((i % 200) * 4 + 10), q[i]);
        assertEquals(480, s.getMultiLeadQueuedWave(8)[1].length);
    }

    /** vtguard.xml's limits with decimals (EarTP 35.5..37.5) are read as given. */
    @Test
    public void systemParameterKeepsDecimalLimits() {
        // Only create runs, with no start intent or bind, and that is enough for the system
        // parameters to be loaded.
        controller = Robolectric.buildService(SignalService.class).create();
        SysParameter p = controller.get().getSystemParameter();
        assertEquals(35.5f, p.SignalProcess.AdjustLimits.get("EarTP").Limit.lower, 0f);
        assertEquals(37.5f, p.SignalProcess.AdjustLimits.get("EarTP").Limit.upper, 0f);
    }
}
