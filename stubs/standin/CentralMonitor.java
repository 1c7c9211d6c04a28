package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the central monitor (the nurse station's server that commands the bedside
 * monitors): websockets on 127.0.0.1 with the endpoints the app uses.
 * <ul>
 * <li>ws://127.0.0.1:3003 (signal port): the sensor's frames as binary messages at its rate;
 * binary it receives is printed as RF commands and handed on to the sensor.</li>
 * <li>ws://127.0.0.1:3004/cmd/ (command port): answers "regs" with the registration table
 * (ADTJsonParser's format).</li>
 * <li>ws://127.0.0.1:3004/book/ (the cloud's command port): prints the admit, dc and setLimit
 * messages it receives; admit and dc change the registration table.</li>
 * <li>ws://127.0.0.1:3002 (patient list port): every 5 s and on connecting, the list of
 * registered beds with their vitals (PatientVitalsParser's format).</li>
 * </ul>
 * Registrations: --reg ward,bed,N/R/B,patientId[,name], repeated for more beds.
 * <pre>java standin.CentralMonitor [--reg ...] [--signal-port 3003] [--cmd-port 3004]
 *     [--list-port 3002] [Sensor options]</pre>
 */
public class CentralMonitor {
    private final Sensor sensor;
    private final int signalPort, cmdPort, listPort;
    private final List<JsonObject> regs = new ArrayList<>();
    private final List<Endpoint> endpoints = new ArrayList<>();
    private final Timer timer = new Timer("central-monitor", true);

    public CentralMonitor(Args a) {
        sensor = new Sensor(a);
        signalPort = a.getInt("--signal-port", 3003);
        cmdPort = a.getInt("--cmd-port", 3004);
        listPort = a.getInt("--list-port", 3002);
        String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        for (String r : a.all("--reg")) {
            String[] f = r.split(",", 5);
            String[] id = f[2].split("/");
            regs.add(reg(f[0], f[1], Integer.parseInt(id[0]), Integer.parseInt(id[1]),
                    Integer.parseInt(id[2]), f[3], f.length > 4 ? f[4] : "", 1, ts));
        }
    }

    public static void main(String[] args) throws Exception {
        new CentralMonitor(new Args(args)).start();
        Thread.currentThread().join();
    }

    public CentralMonitor start() {
        for (int port : new int[]{signalPort, cmdPort, listPort}) {
            if (endpoints.stream().noneMatch(e -> e.getPort() == port)) {
                Endpoint e = new Endpoint(port);
                e.start();
                endpoints.add(e);
            }
        }
        log("listening on 127.0.0.1 ports " + signalPort + " (signal), " + cmdPort
                + " (/cmd/, /book/), " + listPort + " (patient list); " + sensor + "; registrations "
                + regsJson());
        timer.scheduleAtFixedRate(task(() -> send("signal", sensor.remote7())), 0, Sensor.FRAME_MS);
        timer.scheduleAtFixedRate(task(() -> send("list", patientList())), 5000, 5000);
        return this;
    }

    public void stop() throws InterruptedException {
        timer.cancel();
        for (Endpoint e : endpoints) e.stop();
    }

    private static JsonObject reg(String ward, String bed, int n, int r, int b, String patn,
                                  String name, int lead, String ts) {
        JsonObject o = new JsonObject();
        o.addProperty("ward", ward);
        o.addProperty("bed", bed);
        o.addProperty("N", n);
        o.addProperty("R", r);
        o.addProperty("B", b);
        o.addProperty("ts", ts);
        o.addProperty("patn", patn);
        o.addProperty("name", name);
        o.addProperty("dev", String.format("%02X%02X%02X_000000000000", n, r, b));
        o.addProperty("lead", lead);
        o.addProperty("leadsel", 0);
        o.addProperty("leadord", 0);
        o.addProperty("gainopt", 0);
        o.addProperty("spike", 0);
        return o;
    }

    /**
     * The registration table. "panel" is the panel of the bedside monitor that shows the bed;
     * each bedside monitor has one, so it is 1 for every entry.
     */
    private synchronized String regsJson() {
        JsonArray a = new JsonArray();
        for (JsonObject r : regs) {
            JsonObject o = r.deepCopy();
            o.addProperty("panel", 1);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("regs", a);
        return o.toString();
    }

    /** Each registered bed with the vitals of its sensor (zeros for a sensor not heard). */
    private synchronized String patientList() {
        JsonArray a = new JsonArray();
        for (JsonObject r : regs) {
            boolean live = r.get("N").getAsInt() == sensor.nid && r.get("R").getAsInt() == sensor.rid
                    && r.get("B").getAsInt() == sensor.bid;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"ward", "bed", "N", "R", "B"}) o.add(k, r.get(k));
            o.addProperty("hr", live && !sensor.leadOff ? sensor.hr : 0);
            o.addProperty("op", live ? (sensor.leadOff ? 2 : 0) | (sensor.lowBattery ? 1 : 0) : 0);
            o.addProperty("rr", live ? sensor.rr : 0);
            o.addProperty("severe", 0);
            o.addProperty("surfTp", live ? sensor.temp : 0.0);
            o.addProperty("earTp", 0.0);
            o.addProperty("bpSys", 0);
            o.addProperty("bpDia", 0);
            o.addProperty("spo2", 0);
            o.addProperty("warning", 0);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("cmd", "vitals");
        o.add("data", a);
        return o.toString();
    }

    /** A message to /book/: admit adds (or replaces) the bed's registration, dc removes it. */
    private synchronized void book(String msg) {
        JsonObject m;
        try {
            m = JsonParser.parseString(msg).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String cmd = m.has("cmd") ? m.get("cmd").getAsString() : "";
        if (cmd.equals("admit") || cmd.equals("dc")) {
            int n = m.get("N").getAsInt(), r = m.get("R").getAsInt(), b = m.get("B").getAsInt();
            String ward = m.get("ward").getAsString(), bed = m.get("bed").getAsString();
            regs.removeIf(o -> (o.get("N").getAsInt() == n && o.get("R").getAsInt() == r
                    && o.get("B").getAsInt() == b) || (o.get("ward").getAsString().equals(ward)
                    && o.get("bed").getAsString().equals(bed)));
            if (cmd.equals("admit")) {
                regs.add(reg(ward, bed, n, r, b, m.get("patn").getAsString(),
                        m.get("name").getAsString(), m.get("lead").getAsInt(), m.get("ts").getAsString()));
            }
            log("registrations now " + regsJson());
        }
    }

    private void send(String role, Object msg) {
        for (Endpoint e : endpoints) {
            for (WebSocket c : e.getConnections()) {
                if (!role.equals(e.role(c))) continue;
                if (msg instanceof byte[]) c.send((byte[]) msg);
                else c.send((String) msg);
            }
        }
    }

    private static TimerTask task(Runnable r) {
        return new TimerTask() {
            @Override
            public void run() {
                r.run();
            }
        };
    }

    private static void log(String s) {
        System.out.println("[central monitor] " + s);
    }

    private class Endpoint extends WebSocketServer {
        Endpoint(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            setReuseAddr(true);
        }

        /** What a connection is for, by its path and this endpoint's port. */
        String role(WebSocket c) {
            String path = c.getResourceDescriptor();
            if (path.startsWith("/cmd")) return "cmd";
            if (path.startsWith("/book")) return "book";
            if (getPort() == signalPort) return "signal";
            if (getPort() == listPort) return "list";
            return "";
        }

        @Override
        public void onOpen(WebSocket c, ClientHandshake h) {
            log("connected " + role(c) + " " + c.getRemoteSocketAddress() + h.getResourceDescriptor());
            if (role(c).equals("list")) c.send(patientList());
        }

        @Override
        public void onMessage(WebSocket c, String msg) {
            log(role(c) + " received " + msg);
            if (role(c).equals("cmd") && msg.trim().equals("regs")) {
                String answer = regsJson();
                log("cmd answered " + answer);
                c.send(answer);
            } else if (role(c).equals("book")) {
                book(msg);
            }
        }

        @Override
        public void onMessage(WebSocket c, ByteBuffer msg) {
            byte[] b = new byte[msg.remaining()];
            msg.get(b);
            log(role(c) + " received " + (b.length == 14 ? RfReceiver.describe(b) : RfReceiver.hex(b)));
            sensor.command(b);
        }

        @Override
        public void onClose(WebSocket c, int code, String reason, boolean remote) {
            log("closed " + role(c) + " " + code + " " + reason);
        }

        @Override
        public void onError(WebSocket c, Exception e) {
            log("error " + e);
        }

        @Override
        public void onStart() {
        }
    }
}
