package standin;

/**
 * Part of the stand-ins for the RF receiver and the central monitor (see README): the patient's
 * sensor whose signal they carry. Its ids and vitals come from the command line; its ECG is
 * sampled at 300 Hz and cut into frames of 240 samples (one each 0.8 s) in the layout that the
 * app reads from a TCP receiver and from the central monitor's signal stream (PacketRemote7).
 * <pre>
 * --sensor N/R/B   station, antenna and bed ids (decimal, default 1/0/1: ward A bed 01 as seeded)
 * --hr 72 --rr 18 --temp 36.5   heart rate, respiration rate, skin temperature (degrees C;
 *                  the frame carries whole degrees)
 * --wave ecg|sine|square|flat   the shape sent as the ECG, repeating at the heart rate
 * --leadoff        the electrodes are off       --lowbat   the battery is low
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

    public final int nid, rid, bid, hr, rr;
    public final double temp;
    public final String wave;
    public final boolean leadOff, lowBattery;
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
    }

    public String toString() {
        return String.format("sensor %02d/%02d/%02d HR %d RR %d %.1f C wave %s%s%s", nid, rid, bid,
                hr, rr, temp, wave, leadOff ? " lead-off" : "", lowBattery ? " low-battery" : "");
    }

    /** The next 240 samples, unsigned 8-bit around 128. */
    private byte[] nextWave() {
        byte[] w = new byte[SAMPLES];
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
            if (leadOff) mv = 0;
            w[i] = (byte) Math.max(0, Math.min(255, Math.round(128 + mv * COUNTS_PER_MV)));
        }
        return w;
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
     * battery), Arrhythmia, Compare, EventCount ([13] battery level 0..5), Spike, 240 samples,
     * WaveMeta (20 words, little endian: factor and minimum of the samples), sum of bytes 4..465.
     */
    public synchronized byte[] remote7() {
        byte[] f = new byte[467];
        byte[] w = nextWave();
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
        f[info + 35] = (byte) seq++;
        f[ext] = (byte) hr;
        f[ext + 1] = (byte) (hr >> 8);
        f[ext + 4] = (byte) rr;
        f[ext + 5] = (byte) Math.round(temp);
        f[status] = (byte) ((leadOff ? 2 : 0) | (lowBattery ? 1 : 0));
        f[events + 13] = (byte) (lowBattery ? 0 : 5);
        System.arraycopy(w, 0, f, 186, SAMPLES);
        int min = -128 * WAVE_FACTOR;
        f[meta] = (byte) WAVE_FACTOR;
        f[meta + 2] = (byte) min;
        f[meta + 3] = (byte) (min >> 8);
        int sum = 0;
        for (int i = 4; i < 466; i++) sum += f[i] & 0xFF;
        f[466] = (byte) sum;
        return f;
    }
}
