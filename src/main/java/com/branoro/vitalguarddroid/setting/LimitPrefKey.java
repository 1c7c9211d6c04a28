package com.branoro.vitalguarddroid.setting;

/**
 * Preference keys for the vital-sign upper/lower alarm limits.
 *
 * Each vital has a matching triple:
 *   &lt;TYPE&gt;_ENABLED  – boolean  – whether the limit check is active
 *   &lt;TYPE&gt;_UPPER    – int/float – upper threshold
 *   &lt;TYPE&gt;_LOWER    – int/float – lower threshold
 */
public class LimitPrefKey {

    // ── Heart Rate ────────────────────────────────────────────────────────────
    public static final String HR_ENABLED = "LimitHREnabled";
    /**
     * Thresholds are stored in "vtguard_reg" as the monitor reads them: int, temperatures float.
     * The key strings are what gets persisted, so renaming one means values saved under the old
     * string are no longer read.
     */
    public static final String HR_UPPER = "LimitHRUpper";
    public static final String HR_LOWER = "LimitHRLower";

    // ── Respiratory Rate ──────────────────────────────────────────────────────
    public static final String RR_ENABLED = "LimitRREnabled";
    public static final String RR_UPPER = "LimitRRUpper";
    public static final String RR_LOWER = "LimitRRLower";

    // ── Surface / Skin Temperature ────────────────────────────────────────────
    public static final String SURFTP_ENABLED = "LimitSurfTpEnabled";
    /**
     * These SURFTP keys back the rowSkinTP row in LimitSettingsFrag.
     */
    public static final String SURFTP_UPPER = "LimitSurfTpUpper";
    public static final String SURFTP_LOWER = "LimitSurfTpLower";

    // ── Ear Temperature ───────────────────────────────────────────────────────
    public static final String EARTP_ENABLED = "LimitEarTpEnabled";
    public static final String EARTP_UPPER = "LimitEarTpUpper";
    public static final String EARTP_LOWER = "LimitEarTpLower";

    // ── Blood Pressure – Systolic ─────────────────────────────────────────────
    public static final String BPSYS_ENABLED = "LimitBPSysEnabled";
    public static final String BPSYS_UPPER = "LimitBPSysUpper";
    public static final String BPSYS_LOWER = "LimitBPSysLower";

    // ── Blood Pressure – Diastolic ────────────────────────────────────────────
    public static final String BPDIA_ENABLED = "LimitBPDiaEnabled";
    public static final String BPDIA_UPPER = "LimitBPDiaUpper";
    public static final String BPDIA_LOWER = "LimitBPDiaLower";

    // ── Blood Pressure – Mean ─────────────────────────────────────────────────
    public static final String BPMEAN_ENABLED = "LimitBPMeanEnabled";
    public static final String BPMEAN_UPPER = "LimitBPMeanUpper";
    public static final String BPMEAN_LOWER = "LimitBPMeanLower";

    // ── SpO₂ ──────────────────────────────────────────────────────────────────
    public static final String SPO_ENABLED = "LimitSpOEnabled";
    /**
     * The SPO keys back the rowSpO2 row in LimitSettingsFrag.
     */
    public static final String SPO_UPPER = "LimitSpOUpper";
    public static final String SPO_LOWER = "LimitSpOLower";

    // ── Blood Glucose ─────────────────────────────────────────────────────────
    public static final String GLC_ENABLED = "LimitGlcEnabled";
    public static final String GLC_UPPER = "LimitGlcUpper";
    public static final String GLC_LOWER = "LimitGlcLower";
}
