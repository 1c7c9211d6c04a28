/*
 * Holds the drawing and monitoring state of one display: vital-sign readings, waveform buffer
 * sizing, draw positions, limits, gain and many status fields. The constructor sets a 5-second
 * display at 300 samples per second (maxSize 1500), creates the objects it owns, then calls
 * clear(). clear() wipes readings, patient strings, gain and all level factors before calling
 * resetWave(), so initLevelFactorsEx must be called again afterwards to rebuild the per-lead
 * factors. setDisplayTime resizes only the factors that exist when it runs.
 */
package com.branoro.vitalsign.data;

import android.hardware.Sensor;

import com.branoro.vitalsign.type.BloodPressure;
import com.branoro.vitalsign.type.VitalSigns;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class DrawData {
    public int condensedTrendLen;
    public RegionStatus curRegionStatus;
    public RegionStatus prevRegionStatus;
    public int pCondensedTrend;
    public VitalSigns vitalSigns;

    /* External device display loop. */
    public DisplayLoop exDisplayLoop;
    public int exTpDataElapsed;
    public int exDisplayToggleCounter;
    public int exMiscDataElapsed;

    public float displayTime;

    /**
     * Created empty by the constructor; neither clear() nor resetWave() empties it.
     */
    public ArrayDeque<Byte> warningLevelTrend;
    public int warningLevelDataStatus;

    /* Basic elements. */
    public int maxSize;
    public int prevCacheLen;
    /**
     * resetWave() sets these three positions back to 0.
     */
    public int posDrawFrom;
    public int posDrawTo;
    public int posToIns;
    public int BID;
    public int RID;
    public int regType;
    public int roamLocState;
    public int BedsideState;
    public String WardName;
    public String bstSN;
    public String regSN;
    public int roamFileState;
    public int roamDeviceType;
    public byte prevExDataState;

    /**
     * Set by initLevelFactorsEx; clear() empties levelFactorsEx but leaves this count unchanged.
     */
    public int leadCount;
    public int leadSelect;
    public int changeLead;

    public int disconnCount;
    public int isTransparent;
    public int isBlank;

    /* Level factors. */
    public LevelFactor levelFactor;
    /**
     * One LevelFactor per lead after initLevelFactorsEx; empty after construction or clear().
     */
    public List<LevelFactor> levelFactorsEx;

    public boolean preAllocateSize;	// If to allocate the waveform buffer or not.

    public int posture;

    public int NID;

    /**
     * -1 from the constructor; neither clear() nor resetWave() touches it.
     */
    public int contextSwitchFrom;

    public int NurseCall;

    public String aliasID;
    public int spike;
    public long lostConnCount;
    public long lostConnTs;
    public String lostConnDisplay;
    public boolean inUse;
    public boolean refresh;

    public String patnID;
    public String patnName;

    public Object mutex;		// For synchronization.

    /* Limit U, L, UU, LL. */
    public DataLimits limits;
    public int limitMode;

    public boolean isRegSuccess;

    /**
     * clear() and resetWave() both restore gain and displayGain to 1, gainMode to GAIN_NORMAL and
     * autoGain to 0.
     */
    public float gain;
    public float displayGain;
    public int autoGain;
    public int gainMode;

    public int PanelID;

    public int showLeadOptsCount;
    public String roamName;

    public int BatteryLevel;
    public int BatteryState;
    public int BatteryDispToggle;

    public boolean inRegTrial;
    public int regTrialMax;
    public int regTrialCount;

    public int flashTP;
    public int flashTPCount;

    public int alarmSoundCount;
    public int alarmLevel;

    public boolean inShift;
    public boolean ghostDetected;
    public String ghostName;
    public String hintDisp;
    public int toHint;
    public long hintStart;
    public String wardBedShiftFrom;
    public String wardBedShiftTo;

    public Sensor sensorInShift;

    public int tpDispStatus;
    public int dispSurfTP;
    public int prevTPInputToggle;

    public int beat;

    public boolean audioState;
    public int audioPauseCount;

    public int vpcCount;

    /**
     * Construction function.
     */
    public DrawData() {
        // Every object below must exist before the closing clear() call, which dereferences
        // vitalSigns, exDisplayLoop, levelFactor, levelFactorsEx and both region statuses.
        levelFactor  = new LevelFactor();
        levelFactorsEx   = new ArrayList<LevelFactor>();
        displayTime = 5.0f;
        // Default rate of 300 samples per second, so 5.0 s gives 1500 samples; setDisplayTime
        // recomputes this.
        maxSize     = (int) (displayTime * 300);
        prevCacheLen = 0;
        vitalSigns  = new VitalSigns();
        posDrawFrom = 0;
        posDrawTo   = 0;
        posToIns    = 0;
        contextSwitchFrom   = -1;
        mutex       = new Object();
        curRegionStatus = new RegionStatus();
        prevRegionStatus = new RegionStatus();
        warningLevelTrend = new ArrayDeque<Byte>();
        lostConnCount = 0;
        lostConnTs = 0;
        inUse = false;
        refresh = false;
        limits      = new DataLimits();
        exDisplayLoop   = new DisplayLoop();

        /* Clear all data. */
        clear();
    }

    /**
     * Sets display time and determine the proper size of waveform arrays.
     * @param time Time to be displayed.
     * @param sampleRate Sampling rate.
     */
    public void setDisplayTime(float time, int sampleRate) {
        /* Cache them. */
        displayTime = time;
        // The product is truncated to int, e.g. 250 samples per second for 4.0 s gives 1000
        // samples.
        maxSize     = (int)(sampleRate * time);

        levelFactor.resetWave (maxSize);

        // Only factors already in levelFactorsEx are resized; ones added later by
        // initLevelFactorsEx follow its preAllocateSize flag.
        for(LevelFactor lf: levelFactorsEx)
            lf.resetWave (maxSize);
    }

    /**
     * Initializes internal LevelFactor data structure.
     * @param leadCount (Number of leads that is supported).
     */
    public void initLevelFactorsEx(int leadCount, boolean preAllocateSize) {
        this.preAllocateSize = preAllocateSize;
        this.leadCount = leadCount;

        // Previous per-lead factors are dropped; a leadCount of zero or less leaves the list
        // empty.
        levelFactorsEx.clear();
        LevelFactor lf;
        for (int lead = 0; lead < leadCount; lead++) {
            lf = new LevelFactor();
            // Without preallocation the new factors get no resetWave call here, so they stay as a
            // fresh LevelFactor until setDisplayTime or resetWave runs.
            if (preAllocateSize)
                lf.resetWave(maxSize);
            levelFactorsEx.add(lf);
        }
    }

    /**
     * Resets all building elements.
     */
    public void resetWave() {
        // Uses the current maxSize, so call setDisplayTime first to change the buffer length.
        levelFactor.resetWave (maxSize);

        for(LevelFactor lf : levelFactorsEx)
            lf.resetWave (maxSize);

        posDrawFrom = 0;
        posDrawTo   = 0;
        posToIns    = 0;

        // Both region statuses are zeroed field by field, so current and previous compare equal
        // after a reset.
        curRegionStatus.wave     = 0;
        curRegionStatus.waveFore = 0;
        curRegionStatus.paramHR  = 0;
        curRegionStatus.paramRR  = 0;
        curRegionStatus.paramTP  = 0;
        curRegionStatus.paramEX  = 0;
        curRegionStatus.info     = 0;

        prevRegionStatus.wave     = 0;
        prevRegionStatus.waveFore = 0;
        prevRegionStatus.paramHR  = 0;
        prevRegionStatus.paramRR  = 0;
        prevRegionStatus.paramTP  = 0;
        prevRegionStatus.paramEX  = 0;
        prevRegionStatus.info     = 0;

        gain = 1;
        displayGain = 1;
        gainMode = GainMode.GAIN_NORMAL;
        autoGain = 0;
    }

    /**
     * Clears all the data.
     */
    public void clear() {
        inUse = false; // 清除時改回 false

        // Each tracked reading is set to -1 in the int or float form its setter takes; blood
        // pressure gets a new object with both pressures -1.
        vitalSigns.hr.Value(-1);
        vitalSigns.rr.Value(-1);
        vitalSigns.earTp.Value(-1.0f);
        vitalSigns.surfTp.Value(-1.0f);
        vitalSigns.spo2.Value(-1);
        BloodPressure bp = new BloodPressure();
        bp.systolic = -1;
        bp.diastolic = -1;
        vitalSigns.bp.Value(bp);
        exDisplayLoop.items.clear();

        gain = 1;
        displayGain = 1;
        gainMode = GainMode.GAIN_NORMAL;
        autoGain = 0;

        levelFactor.clear();
        // Emptying levelFactorsEx before resetWave() means that call resets only levelFactor.
        levelFactorsEx.clear();

        // Patient and ward strings become empty rather than null.
        patnID = "";
        patnName = "";
        WardName="";

        resetWave();
    }
}
