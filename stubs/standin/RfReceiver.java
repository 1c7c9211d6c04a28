package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the RF receiver (the antenna's base station, a device that is not here): a TCP
 * server on 127.0.0.1 at the seeded antenna's port that streams one sensor's frames (PacketRemote7,
 * the layout SignalService reads from TCP), built from the command-line values, at the sensor's
 * rate (one each 0.8 s), and prints each command that it receives:
 * the 14-byte RF commands of NxtRfCmdGenerator (admit, discharge, transfer, nurse-call clear),
 * which it hands on to the sensor, and AT commands.
 * <pre>java standin.RfReceiver [--port 4004] [Sensor options]</pre>
 */
public class RfReceiver {
    private final Sensor sensor;
    private final int port;
    private ServerSocket server;

    public RfReceiver(Args a) {
        sensor = new Sensor(a);
        port = a.getInt("--port", 4004);
    }

    public static void main(String[] args) throws Exception {
        new RfReceiver(new Args(args)).start();
        Thread.currentThread().join();
    }

    public RfReceiver start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        log("listening on 127.0.0.1:" + port + ", " + sensor);
        thread("rf-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    log("connected " + s.getRemoteSocketAddress());
                    thread("rf-send", () -> send(s));
                    thread("rf-read", () -> read(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void send(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            long next = System.currentTimeMillis();
            while (!s.isClosed()) {
                out.write(sensor.remote7());
                out.flush();
                next += Sensor.FRAME_MS;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            log("closed " + s.getRemoteSocketAddress());
        }
    }

    private void read(Socket s) {
        Commands cmd = new Commands(sensor, "RF receiver");
        try {
            InputStream in = s.getInputStream();
            int b;
            while ((b = in.read()) >= 0) cmd.add(b);
        } catch (IOException e) {
            // connection closed
        }
    }

    /**
     * Cuts the bytes that the app sends to a receiver into commands, prints each and hands the
     * RF commands to the sensor: a command starts 41 5E or 42 5E (RF, 14 bytes) or "AT" (up to
     * CR); other bytes are skipped.
     */
    static class Commands {
        private final ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        private final Sensor sensor;
        private final String who;

        Commands(Sensor sensor, String who) {
            this.sensor = sensor;
            this.who = who;
        }

        void add(int b) {
            if (cmd.size() == 0 && b != 0x41 && b != 0x42) return;
            if (cmd.size() == 1 && b != 0x5E && b != 'T') { cmd.reset(); return; }
            cmd.write(b);
            byte[] c = cmd.toByteArray();
            if (c.length > 1 && c[1] == 'T') {
                if (b == '\r' || c.length > 64) {
                    System.out.println("[" + who + "] AT command " + cmd.toString().trim());
                    cmd.reset();
                }
            } else if (c.length == 14) {
                System.out.println("[" + who + "] " + describe(c));
                sensor.command(c);
                cmd.reset();
            }
        }
    }

    /** Names a 14-byte RF command: 41 5E 0B cmd a1..a8 rnd sum(3..12). */
    static String describe(byte[] c) {
        int sum = 0;
        for (int i = 3; i < 13; i++) sum += c[i] & 0xFF;
        String ck = (sum & 0xFF) == (c[13] & 0xFF) ? "" : " (checksum wrong)";
        if ((c[0] & 0xFF) == 0x42) return "RF command (encrypted) " + hex(c) + ck;
        int[] a = new int[8];
        for (int i = 0; i < 8; i++) a[i] = c[4 + i] & 0xFF;
        switch (c[3]) {
            case 0x22: return String.format("RF command admit sensor %02d/%02d/%02d, channels A0 %d AW %d%s",
                    a[5], a[6], a[7], a[3], a[4], ck);
            case 0x24: return String.format("RF command discharge sensor %02d/%02d/%02d%s", a[0], a[1], a[2], ck);
            case 0x25: return String.format("RF command nurse-call clear sensor %02d/%02d/%02d%s", a[0], a[1], a[2], ck);
            case 0x26: return String.format("RF command transfer sensor %02d/%02d/%02d to %02d/%02d/%02d, channels %d %d%s",
                    a[0], a[1], a[2], a[5], a[6], a[7], a[3], a[4], ck);
            default: return "RF command " + hex(c) + ck;
        }
    }

    static String hex(byte[] c) {
        StringBuilder sb = new StringBuilder();
        for (byte x : c) sb.append(String.format("%02X ", x));
        return sb.toString().trim();
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String s) {
        System.out.println("[RF receiver] " + s);
    }
}
