package standin;

/**
 * Part of the stand-ins for the RF receiver and the central monitor (see README): the patient's
 * sensor whose signal they carry. Its ids and vitals come from the command line; its ECG is
 * sampled at 300 Hz and cut into the frames of 240 samples (one each 0.8 s) that the app reads.
 * <pre>
 * --sensor N/R/B   station, antenna and bed ids (decimal, default 1/2/3)
 * --hr 72 --rr 18 --temp 36.5   heart rate, respiration rate, skin temperature (degrees C)
 * --wave ecg|sine|square|flat   the shape sent as the ECG, repeating at the heart rate
 * --leadoff        the electrodes are off       --lowbat   the battery is low
 * </pre>
 */
public class Sensor {
    public static final int RATE = 300;         // samples per second
    public static final int SAMPLES = 240;      // samples per frame
    public static final long FRAME_MS = 1000L * SAMPLES / RATE;
    // 8-bit counts per millivolt: the app widens a sample to 12 bits (x16) and scales it by
    // 1000/133, then draws 1743 units per mV (MainActivity mAdcPerMV).
    private static final double COUNTS_PER_MV = 1743.0 / 16 / (1000.0 / 133);

    public final int nid, rid, bid, hr, rr;
    public final double temp;
    public final String wave;
    public final boolean leadOff, lowBattery;
    private long sample = 0;
    private int seq = 0;

    public Sensor(Args a) {
        String[] ids = a.get("--sensor", "1/2/3").split("/");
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
    public synchronized byte[] nextWave() {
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

    /** Temperature as the sensor reports it: tenths of a degree above 20.0 C, one byte. */
    public int tempByte() {
        return (int) Math.max(0, Math.min(255, Math.round((temp - 20.0) * 10)));
    }

    /** Battery ADC reading (BatLevelMgr: 184 or less is empty, 217 and up full). */
    public int batteryAdc() {
        return lowBattery ? 180 : 230;
    }

    /**
     * NXT wave frame (NxtPacketExtractorRT): EB 90 FF, 255 payload bytes, RSSI, PER (2), checksum
     * of the bytes from the payload to PER.
     */
    public byte[] nxtWave() {
        byte[] p = new byte[255];
        byte[] w = nextWave();
        header(p);
        p[5] = (byte) (lowBattery ? 0x01 : 0x00);       // SFR bit 0: low battery
        p[8] = (byte) hr;
        p[12] = (byte) (leadOff ? 0x01 : 0x00);         // SigSat: RA off (one lead)
        p[13] = 0x00;                                   // Gain: wave type 0, one lead
        System.arraycopy(w, 0, p, 14, SAMPLES);
        return nxtFrame(0xEB, p);
    }

    /** NXT periodic info frame (Cmd 1): Content[0] temperature, [1] battery, [15..20] SN. */
    public byte[] nxtPeriodic() {
        byte[] p = new byte[9 + 29 + 1];
        header(p);
        p[8] = 1;
        p[9] = (byte) tempByte();
        p[10] = (byte) batteryAdc();
        p[9 + 15] = (byte) nid;
        p[9 + 16] = (byte) rid;
        p[9 + 17] = (byte) bid;
        return nxtFrame(0xEB, p);
    }

    private void header(byte[] p) {
        p[0] = (byte) nid;
        p[1] = (byte) rid;
        p[2] = (byte) bid;
        p[3] = (byte) bid;                              // SNL: last byte of the serial number
        p[6] = (byte) (seq >> 8);                       // SSCnt
        p[7] = (byte) seq++;
    }

    private static byte[] nxtFrame(int head, byte[] payload) {
        int l = payload.length;
        byte[] f = new byte[l + 7];
        f[0] = (byte) head;
        f[1] = (byte) 0x90;
        f[2] = (byte) l;
        System.arraycopy(payload, 0, f, 3, l);
        f[l + 3] = (byte) 0xC0;                         // RSSI
        int sum = 0;
        for (int i = 3; i < l + 6; i++) sum += f[i] & 0xFF;
        f[l + 6] = (byte) sum;
        return f;
    }

    /**
     * Legacy VT frame (PacketExtractor), 306 bytes: EB 90, checksum, NID RID BID SFR, length,
     * 54 info bytes (HR, temperature, lead-off, battery), 240 samples, PER (2), sum of bytes 0..303.
     */
    public byte[] vtFrame() {
        byte[] f = new byte[306];
        byte[] w = nextWave();
        f[0] = (byte) 0xEB;
        f[1] = (byte) 0x90;
        f[3] = (byte) nid;
        f[4] = (byte) rid;
        f[5] = (byte) bid;
        f[7] = (byte) 54;
        f[8] = (byte) hr;                               // Info[INFO_HR]
        f[9] = (byte) tempByte();                       // Info[INFO_TP]
        f[10] = (byte) (leadOff ? 0x00 : 0xFF);         // Info[INFO_LEAD_OFF]
        f[8 + 49] = (byte) batteryAdc();                // Info[BAT_ADC]
        System.arraycopy(w, 0, f, 62, SAMPLES);
        int sum = 0;
        for (int i = 0; i < 304; i++) sum += f[i] & 0xFF;
        f[304] = (byte) (sum >> 8);
        f[305] = (byte) sum;
        return f;
    }

    /**
     * Central monitor frame (PacketRemote7), 467 bytes: heads and length (4), Sensor (10: NID,
     * RID, BID), Info (54, as the VT frame's), ExtData (20: HR lo/hi, pulse lo/hi, RR, skin
     * temperature, ...), Limit, Status, Arrhythmia, Compare, EventCount, Spike, 240 samples,
     * WaveMeta (20 words, little endian: factor, minimum), sum of bytes 4..465.
     */
    public byte[] remote7() {
        byte[] f = new byte[467];
        byte[] w = nextWave();
        f[0] = (byte) 0xEB;
        f[1] = (byte) 0x90;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = (byte) nid;
        f[5] = (byte) rid;
        f[6] = (byte) bid;
        int info = 14, ext = 68;
        f[info] = (byte) hr;
        f[info + 1] = (byte) tempByte();
        f[info + 2] = (byte) (leadOff ? 0x00 : 0xFF);
        f[info + 49] = (byte) batteryAdc();
        f[ext] = (byte) hr;
        f[ext + 1] = (byte) (hr >> 8);
        f[ext + 4] = (byte) rr;
        f[ext + 5] = (byte) tempByte();
        System.arraycopy(w, 0, f, 186, SAMPLES);
        f[426] = 16;                                    // WaveMeta[0]: factor
        int sum = 0;
        for (int i = 4; i < 466; i++) sum += f[i] & 0xFF;
        f[466] = (byte) sum;
        return f;
    }
}
