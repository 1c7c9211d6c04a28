package standin;

/**
 * Part of the stand-ins for the RF receiver and the central monitor (see README): the patient's
 * sensor whose signal they carry. Its ids and vitals come from the command line; its ECG is
 * sampled at 300 Hz and cut into frames of 240 samples (one each 0.8 s) in the layouts that the
 * app reads: from a TCP receiver and from the central monitor's signal stream (PacketRemote7) and
 * from a USB receiver (NXT frames). Like the device, it takes the RF commands meant for it: a
 * transfer gives it a new address, a nurse-call clear ends its nurse call.
 * <pre>
 * --sensor N/R/B   station, antenna and bed ids (decimal, default 1/0/1: ward A bed 01 as seeded)
 * --hr 72 --rr 18 --temp 36.5   heart rate, respiration rate, skin temperature (degrees C;
 *                  the frame carries whole degrees)
 * --wave ecg|sine|square|flat   the shape sent as the ECG, repeating at the heart rate
 * --leadoff        the electrodes are off       --lowbat   the battery is low
 * --leads 7        PacketRemote7 frames carry the six other leads (I, III, aVR, aVL, aVF, V)
 * --nurse-call     the patient has pressed the nurse call, until its clear command arrives
 * </pre>
 */
public class Sensor {
    public static final int RATE = 300;         // samples per second
    public static final int SAMPLES = 240;      // samples per frame
    public static final long FRAME_MS = 1000L * SAMPLES / RATE;
    // Each 8-bit sample is sent with the factor WAVE_FACTOR (WaveMeta) that makes it the app's
    // units, 1000 * 4096 / 2350 per mV (PatnView ADC_PER_MV).
    private static final int WAVE_FACTOR = 35;
    private static final double COUNTS_PER_MV = 1000.0 * 4096 / 2350 / WAVE_FACTOR;
    // An NXT sample becomes 16 * 1000 / 133 of those units (12 bits, then the software gain).
    private static final double NXT_COUNTS_PER_MV = 1000.0 * 4096 / 2350 / (16 * 1000.0 / 133);
    // The six other leads in PacketRemote7's payload order (III, V, I, aVR, aVL, aVF), as
    // multiples of lead II for a heart axis of 45 degrees; V is taken larger than II.
    private static final double[] LEADS = {0.268, 1.2, 0.732, -0.866, 0.232, 0.634};

    public volatile int nid, rid, bid;
    public final int hr, rr, leads;
    public final double temp;
    public final String wave;
    public final boolean leadOff, lowBattery;
    public volatile boolean nurseCall;
    private long sample = 0;
    private int seq = 0;

    public Sensor(Args a) {
        String[] ids = a.get("--sensor", "1/0/1").split("/");
        nid = Integer.parseInt(ids[0]);
        rid = Integer.parseInt(ids[1]);
        bid = Integer.parseInt(ids[2]);
        hr = a.getInt("--hr", 72);
        rr = a.getInt("--rr", 18);
        temp = a.getDouble("--temp", 36.5);
        wave = a.get("--wave", "ecg");
        leadOff = a.has("--leadoff");
        lowBattery = a.has("--lowbat");
        leads = a.getInt("--leads", 1);
        nurseCall = a.has("--nurse-call");
    }

    public String toString() {
        return String.format("sensor %02d/%02d/%02d HR %d RR %d %.1f C wave %s%s%s%s%s", nid, rid, bid,
                hr, rr, temp, wave, leads == 7 ? " 7 leads" : "", leadOff ? " lead-off" : "",
                lowBattery ? " low-battery" : "", nurseCall ? " nurse-call" : "");
    }

    /** The next 240 samples of lead II in mV. */
    private double[] nextWave() {
        double[] w = new double[SAMPLES];
        double beat = 60.0 / Math.max(hr, 1);
        for (int i = 0; i < SAMPLES; i++, sample++) {
            double t = (double) sample / RATE;
            double p = (t % beat) / beat;                   // phase in the beat, 0..1
            double mv;
            switch (wave) {
                case "sine": mv = Math.sin(2 * Math.PI * p); break;
                case "square": mv = p < 0.5 ? 0.5 : -0.5; break;
                case "flat": mv = 0; break;
                default: mv = ecg(t % beat);
            }
            // breathing lifts the baseline a little at the respiration rate
            mv += 0.1 * Math.sin(2 * Math.PI * t * rr / 60.0);
            w[i] = leadOff ? 0 : mv;
        }
        return w;
    }

    /** mV times k as unsigned 8-bit samples around 128, perMv counts to the mV, into f at pos. */
    private static void put(byte[] f, int pos, double[] mv, double k, double perMv) {
        for (int i = 0; i < SAMPLES; i++) {
            f[pos + i] = (byte) Math.max(0, Math.min(255, Math.round(128 + k * mv[i] * perMv)));
        }
    }

    /** A PQRST complex in mV, s seconds into the beat (R at 0.25 s). */
    private static double ecg(double s) {
        return g(s, 0.09, 0.025, 0.15) + g(s, 0.22, 0.008, -0.1) + g(s, 0.25, 0.012, 1.2)
                + g(s, 0.28, 0.01, -0.25) + g(s, 0.5, 0.045, 0.3);
    }

    private static double g(double s, double at, double width, double mv) {
        double d = (s - at) / width;
        return mv * Math.exp(-d * d / 2);
    }

    /**
     * One PacketRemote7 frame, 467 bytes: heads EB 90 and the frame's length (big endian),
     * Sensor (10: NID, RID, BID), Info (54: HR, sequence count at 25 and 35), ExtData (20: HR
     * lo/hi, pulse lo/hi, RR, skin temperature, ...), Limit, Status (Operation: 2 lead off, 1 low
     * battery; Severe: 8 nurse call), Arrhythmia, Compare, EventCount ([13] battery level 0..5),
     * Spike, 240 samples, WaveMeta (20 words, little endian: factor and minimum of wave k, 0 the
     * samples, 1-6 the leads), sum of bytes 4..465. With --leads 7, 1911 bytes: then HeadC, the
     * six other leads of 240 samples one after the other, SSCountA/B and the sum of 467..1909.
     */
    public synchronized byte[] remote7() {
        byte[] f = new byte[leads == 7 ? 1911 : 467];
        double[] w = nextWave();
        f[0] = (byte) 0xEB;
        f[1] = (byte) 0x90;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = (byte) nid;
        f[5] = (byte) rid;
        f[6] = (byte) bid;
        int info = 14, ext = 68, status = 108, events = 136, meta = 426;
        f[info] = (byte) hr;
        f[info + 25] = (byte) (seq >> 8);
        f[info + 35] = (byte) seq;
        f[ext] = (byte) hr;
        f[ext + 1] = (byte) (hr >> 8);
        f[ext + 4] = (byte) rr;
        f[ext + 5] = (byte) Math.round(temp);
        f[status] = (byte) ((leadOff ? 2 : 0) | (lowBattery ? 1 : 0));
        f[status + 2] = (byte) (nurseCall ? 8 : 0);
        f[events + 13] = (byte) (lowBattery ? 0 : 5);
        put(f, 186, w, 1, COUNTS_PER_MV);
        int min = -128 * WAVE_FACTOR;
        for (int k = 0; k < (leads == 7 ? 7 : 1); k++) {
            f[meta + 4 * k] = (byte) WAVE_FACTOR;
            f[meta + 4 * k + 2] = (byte) min;
            f[meta + 4 * k + 3] = (byte) (min >> 8);
        }
        f[466] = sum(f, 4, 466);
        if (leads == 7) {
            f[467] = (byte) 0xEB;
            for (int k = 0; k < 6; k++) put(f, 468 + k * SAMPLES, w, LEADS[k], COUNTS_PER_MV);
            f[1908] = (byte) (seq >> 8);
            f[1909] = (byte) seq;
            f[1910] = sum(f, 467, 1910);
        }
        seq++;
        return f;
    }

    /**
     * The NXT frames of 0.8 s (NxtPacketExtractorRT's format: EB 90 L, payload, RSSI, PER(2), sum
     * of payload..PER): each 4th time first a periodic info frame (Cmd 1: temperature in whole
     * degrees, battery ADC), then the wave frame (NID, RID, BID, SNL, SFR2, SFR (10 nurse call),
     * sequence count (big endian), HR, G-sensor x/y/z, SigSat (1 lead off), Gain (one lead),
     * 240 samples, spare).
     */
    public synchronized byte[] nxt() {
        byte[] wave = new byte[255];
        wave[0] = (byte) nid;
        wave[1] = (byte) rid;
        wave[2] = (byte) bid;
        wave[5] = (byte) (nurseCall ? 0x10 : 0);
        wave[6] = (byte) (seq >> 8);
        wave[7] = (byte) seq;
        wave[8] = (byte) hr;
        wave[12] = (byte) (leadOff ? 1 : 0);
        put(wave, 14, nextWave(), 1, NXT_COUNTS_PER_MV);
        byte[] f = nxtFrame(wave);
        if (seq++ % 4 == 0) {
            byte[] info = {(byte) nid, (byte) rid, (byte) bid, 0, 0, 0, 0, 0, 1,
                    (byte) Math.round(temp), (byte) (lowBattery ? 150 : 230), 0};
            byte[] i = nxtFrame(info);
            byte[] both = new byte[i.length + f.length];
            System.arraycopy(i, 0, both, 0, i.length);
            System.arraycopy(f, 0, both, i.length, f.length);
            return both;
        }
        return f;
    }

    private static byte[] nxtFrame(byte[] payload) {
        int len = payload.length;
        byte[] f = new byte[len + 7];
        f[0] = (byte) 0xEB;
        f[1] = (byte) 0x90;
        f[2] = (byte) len;
        System.arraycopy(payload, 0, f, 3, len);
        f[len + 3] = (byte) 0xC0;                           // RSSI
        f[len + 6] = sum(f, 3, len + 6);
        return f;
    }

    private static byte sum(byte[] f, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += f[i] & 0xFF;
        return (byte) s;
    }

    /**
     * Takes a 14-byte RF command as the device would: a transfer (26) from this sensor's address
     * gives it the new one, a nurse-call clear (25) for it ends its nurse call.
     */
    public synchronized void command(byte[] c) {
        if (c.length != 14 || (c[0] & 0xFF) != 0x41 || !is(c[4], c[5], c[6])) return;
        if (c[3] == 0x25) {
            nurseCall = false;
        } else if (c[3] == 0x26) {
            nid = c[9] & 0xFF;
            rid = c[10] & 0xFF;
            bid = c[11] & 0xFF;
            log("now " + this);
        }
    }

    public boolean is(int n, int r, int b) {
        return (n & 0xFF) == nid && (r & 0xFF) == rid && (b & 0xFF) == bid;
    }

    private static void log(String s) {
        System.out.println("[sensor] " + s);
    }
}
