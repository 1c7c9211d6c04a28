/*
 * Renders one patient's monitor panel from packets handed in by cacheData, which may run on
 * another thread. cacheData turns each packet into vital values, alarm-status levels and a queue
 * of wave samples, all under mDrawData.mutex. onDraw takes the same lock, drains that queue into a
 * circular sweep buffer at a fixed sample rate, and then paints the grid, wave, gain label,
 * caption strip and parameter blocks. onSizeChanged computes every rectangle that drawing and
 * touch hit-testing reuse, so layout must happen before either one gives sensible results. Touch
 * releases go to the gain dialog or to the callbacks installed by the three setters.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.audio.IAudioAlarmControllable;
import com.branoro.vitalsign.data.AttrVal;
import com.branoro.vitalsign.data.DataLimits;
import com.branoro.vitalsign.data.DataLimitInt;
import com.branoro.vitalsign.data.DataSource;
import com.branoro.vitalsign.data.DisplayLoopItem;
import com.branoro.vitalsign.data.DrawData;
import com.branoro.vitalsign.data.DrawGrid;
import com.branoro.vitalsign.data.DrawKit;
import com.branoro.vitalsign.data.GainMode;
import com.branoro.vitalsign.data.LevelFactor;
import com.branoro.vitalsign.data.LimitMask;
import com.branoro.vitalsign.data.OperationMask;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.PacketEventCountPos;
import com.branoro.vitalsign.data.PanelStatus;
import com.branoro.vitalsign.data.ParamLoopMgr;
import com.branoro.vitalsign.data.RegionStatus;
import com.branoro.vitalsign.data.SevereMask;
import com.branoro.vitalsign.data.StatusData;
import com.branoro.vitalsign.data.TPDispMgr;
import com.branoro.vitalsign.data.VTExtData;
import com.branoro.vitalsign.data.VitalType;
import com.branoro.vitalsign.data.WarningMask;
import com.branoro.vitalsign.gain.GainAdjustInfo;
import com.branoro.vitalsign.gain.IGainAdjustable;
import com.branoro.vitalsign.limit.ILimitAdjustRequestable;
import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.type.BloodPressure;
import com.branoro.vitalsign.type.VitalSigns;
import com.branoro.vitalsign.ui.DrawUtil;
import com.branoro.vitalsign.ui.InfoRegion;
import com.branoro.vitalsign.ui.ParamRegion;
import com.branoro.vitalsign.ui.PatnViewMargin;
import com.branoro.vitalsign.ui.StandardTheme;
import com.branoro.vitalsign.ui.VColor;
import com.branoro.vitalsign.ui.VGridColor;
import com.branoro.vitalsign.ui.VitalFont;
import com.branoro.vitalsign.ui.WaveForeStatus;

import java.util.Locale;

/**
 * One patient, one ECG lead (landscape): caption on top, the sweeping wave on the left, HR, RR,
 * temperature and one extra vital on the right. Packets come in on any thread through cacheData;
 * the wave is swept out of the cache at SAMPLE_RATE while the view draws.
 */
public class PatnView extends View implements IGainAdjustable {
    /**
     * Samples per second that samplesDue drains from the cache into the sweep.
     */
    protected static final int SAMPLE_RATE = 300;
    /**
     * Samples per packet: cacheWave reads this many raw values and PACKET_LEN / 8 = 30 pace bytes.
     * At SAMPLE_RATE one packet lasts 240 / 300 = 0.8 s.
     */
    protected static final int PACKET_LEN = 240;
    /** The one panel MainActivity shows (its mPanelId). */
    protected static final int PANEL_ID = 1;
    /** 12-bit ADC counts per mV, as MainActivity's mAdcPerMV: 1000 * 4096 / 2350. */
    protected static final float ADC_PER_MV = 1000f * 4096 / 2350;
    /** Packets an ear temperature or an extra vital stays on screen after it is measured. */
    private static final int TP_HOLD = 450;
    private static final int EX_HOLD = 450;
    /** Packets each extra vital shows before the next one in the loop. */
    private static final int EX_TOGGLE = 3;

    protected final DrawData mDrawData = new DrawData();
    protected final StandardTheme mTheme = new StandardTheme();
    protected final DrawKit mWaveKit = new DrawKit();
    protected final DrawGrid mGrid = new DrawGrid();
    protected final VitalFont mValueFont = new VitalFont();
    protected final VitalFont mSmallFont = new VitalFont();
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PatnViewMargin mMargin = new PatnViewMargin();
    /**
     * Built over mDrawData.exDisplayLoop, so this field must stay declared after mDrawData; field
     * initialisers run in source order.
     */
    protected final ParamLoopMgr mExLoop = new ParamLoopMgr(PANEL_ID, mDrawData.exDisplayLoop);
    protected final TPDispMgr mTPDisp = new TPDispMgr(PANEL_ID);
    /** Last status bits and extra values seen, read when drawing. */
    protected int mOperation, mSevere, mWarning, mLimit;
    /**
     * The previous packet's SpO2, systolic and glucose values, kept so that takeVitals queues an
     * extra vital only when its reading changes.
     */
    private int mLastSpO2, mLastBPSys, mLastGlc;

    protected IRegisterable mRegisterAcceptor;
    protected ILimitAdjustRequestable mLimitAdjustRequestReceiver;
    protected IAudioAlarmControllable mAudioAlarmController;

    /**
     * Uptime of the previous frame; 0 means no frame has swept yet, so the first frame sweeps
     * nothing for elapsed time.
     */
    private long mLastTick;
    /**
     * Fractional samples carried from frame to frame, so a rate that does not divide evenly into
     * frame times still averages SAMPLE_RATE.
     */
    private float mSampleDebt;

    public PatnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDrawData.PanelID = PANEL_ID;
        // pen draws the trace and brush draws the white pace ticks. The grid paint gets its colour
        // on every drawGrid call.
        mWaveKit.pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWaveKit.pen.setColor(VColor.HR);
        mWaveKit.pen.setStrokeWidth(2f);
        mWaveKit.grid = new Paint();
        mWaveKit.brush = new Paint();
        mWaveKit.brush.setColor(VColor.White);
        mWaveKit.brush.setStrokeWidth(2f);
        mValueFont.font.setAntiAlias(true);
        mSmallFont.font.setAntiAlias(true);
    }

    // ---- What MainActivity calls ----

    public void setRegisterAcceptor(IRegisterable acceptor) {
        mRegisterAcceptor = acceptor;
    }

    public void setLimitAdjustRequestReceiver(ILimitAdjustRequestable receiver) {
        mLimitAdjustRequestReceiver = receiver;
    }

    public void setAudioAlarmController(IAudioAlarmControllable controller) {
        mAudioAlarmController = controller;
    }

    public void addUser(String wardBed, String patnId, String name, int nid, int rid, int bid) {
        // resetUser runs first so that nothing from a previous patient survives. The new identity
        // and inUse are set inside the same lock, so onDraw never sees half of them.
        synchronized (mDrawData.mutex) {
            resetUser();
            mDrawData.WardName = wardBed;
            mDrawData.patnID = patnId;
            mDrawData.patnName = name;
            mDrawData.NID = nid;
            mDrawData.RID = rid;
            mDrawData.BID = bid;
            mDrawData.inUse = true;
        }
        // postInvalidate rather than invalidate, because this may be called off the UI thread. The
        // first frame also starts onDraw's self-reposting loop, which runs only while inUse is
        // set.
        postInvalidate();
    }

    /** The patient's alarm limits for the parameter blocks; a copy, handed again after each edit. */
    public void setLimits(DataLimits limits) {
        synchronized (mDrawData.mutex) {
            // The copy is swapped in under the lock, so a draw reads either the old limits or the
            // new ones, never a mix.
            mDrawData.limits = new DataLimits(limits);
        }
        postInvalidate();
    }

    public void removeUser() {
        synchronized (mDrawData.mutex) {
            resetUser();
        }
        postInvalidate();
    }

    /**
     * Callers must hold mDrawData.mutex, as both callers here do. It clears the draw data, puts
     * back empty limits, re-creates the leads, empties the extra-vital loop and the temperature
     * hold, and zeroes every cached status bit and extra value.
     */
    private void resetUser() {
        mDrawData.clear();
        mDrawData.limits = new DataLimits();
        initLeads();
        mExLoop.clear();
        mTPDisp.reset();
        mOperation = mSevere = mWarning = mLimit = 0;
        mLastSpO2 = mLastBPSys = mLastGlc = 0;
        mDrawData.NurseCall = 0;
        mDrawData.BatteryState = PanelStatus.NORMAL;
        mDrawData.inRegTrial = false;
        mDrawData.hintDisp = null;
        mDrawData.audioState = false;
    }

    public void resetWave() {
        synchronized (mDrawData.mutex) {
            // Saved first, because mDrawData.resetWave also resets the gain mode.
            int gainMode = mDrawData.gainMode;
            mDrawData.resetWave();
            // resetWave puts the gain back to normal; the gain the user chose stays.
            mDrawData.gainMode = gainMode;
        }
        postInvalidate();
    }

    /** step 1: count of max tries so far; step 2: the end, result 1 registered, 2 failed. */
    public void updateRegProgress(int max, int count, int result, int step) {
        synchronized (mDrawData.mutex) {
            mDrawData.regTrialMax = max;
            mDrawData.regTrialCount = count;
            // Any step other than 1 hides the progress bar. On step 2, a result of 1 clears the
            // hint, and any other result shows the failure text in the caption.
            mDrawData.inRegTrial = step == 1;
            if (step == 2) {
                mDrawData.isRegSuccess = result == 1;
                mDrawData.hintDisp = result == 1 ? null : "REGISTRATION FAILED";
            }
        }
        postInvalidate();
    }

    public void cacheData(PacketData pk) {
        synchronized (mDrawData.mutex) {
            // Packets for a panel with no patient are dropped whole: no vitals, no status, no
            // samples.
            if (!mDrawData.inUse)
                return;
            // Vitals and status come before the wave, so the frame posted next reads status that
            // matches the newest samples.
            takeVitals(pk);
            cacheWave(mDrawData.levelFactor, pk.RawData.RAW, pk.Spike);
        }
        postInvalidate();
    }

    @Override
    public void onGainAdjusted(GainAdjustInfo info) {
        // The dialog's options 0..3 are GAIN_AUTO, GAIN_NORMAL, GAIN_DOUBLE and GAIN_HALF.
        mDrawData.gainMode = info.gainOption;
        invalidate();
    }

    // ---- Data ----

    /** PatnView sweeps one lead; MultiPatnView adds its seven. */
    protected void initLeads() {
    }

    /** Appends one packet's samples to a lead's cache; -1 (or no wave) is a gap. */
    protected void cacheWave(LevelFactor lf, short[] raw, byte[] spike) {
        // Each call appends exactly PACKET_LEN samples. A non-null raw must therefore hold at
        // least 240 values, and a non-null spike at least 30 bytes.
        for (int i = 0; i < PACKET_LEN; i++) {
            AttrVal av = new AttrVal();
            // A null raw array turns every sample of the packet into -1, which drawWave treats as
            // a gap that lifts the pen.
            av.raw = raw == null ? -1 : raw[i];
            if (av.raw == -1) {
                av.disconn = 1;
            } else {
                // Running baseline over a sliding window: the oldest sample leaves the sum as the
                // new one enters, so the window length never changes and it must already hold
                // values. For example, a window of 4 with sum 400, new raw 120 and oldest 100
                // gives sum 420, mean 105 and baseFree 15.
                lf.baselineSum += av.raw - lf.dqBaseline.pollFirst();
                lf.dqBaseline.addLast(av.raw);
                lf.baselineMean = lf.baselineSum / lf.dqBaseline.size();
                av.baseline = lf.baselineMean;
                av.baseFree = av.raw - av.baseline;
            }
            // Pace bits, one per sample, bit 0 first; 2 where two neighbours are set (DataQueueMgr).
            int bits = spike == null ? 0 : spike[i >> 3] & 0xFF;
            int bit = 1 << (i & 7);
            if ((bits & bit) != 0)
                av.attr = (byte) ((bits & (bit << 1 | bit >> 1)) != 0 ? 2 : 1);
            lf.cache.addLast(av);
        }
    }

    protected void takeVitals(PacketData pk) {
        VTExtData ex = pk.ExtData;
        StatusData st = ex.State;
        // Operation, Severe and Warning are treated as unsigned bytes; Limit is used as given.
        mOperation = st.Operation & 0xFF;
        mSevere = st.Severe & 0xFF;
        mWarning = st.Warning & 0xFF;
        mLimit = st.Limit;
        // Lead-off or disconnection blanks HR and RR (stored as -1 and drawn as "---"), greys
        // their blocks and greys the wave grid.
        boolean noSignal = (mOperation & (OperationMask.BIT_LEAD_OFF | OperationMask.BIT_DISCONN)) != 0;

        VitalSigns vs = mDrawData.vitalSigns;
        vs.hr.Value(noSignal ? -1 : (int) ex.HR);
        vs.rr.Value(noSignal ? -1 : (int) ex.RR);
        vs.surfTp.Value(ex.SurfTp);
        // The stored value is compared before being overwritten, so only a new positive ear
        // reading starts a TP_HOLD display; repeats of the same value do not restart it.
        if (ex.EarTp > 0 && ex.EarTp != (Float) vs.earTp.Value()) {
            DisplayLoopItem item = new DisplayLoopItem();
            item.type = VitalType.EarTp;
            item.timeRemain = TP_HOLD;
            mTPDisp.setItem(item);
        }
        vs.earTp.Value(ex.EarTp);
        // Called once per packet, so hold times here are counted in packets, not in seconds.
        mTPDisp.timeElapsed();

        // Each new positive reading queues one item; the last values are stored only after all
        // three comparisons.
        if (ex.SpO2 > 0 && ex.SpO2 != mLastSpO2)
            addExItem(VitalType.SpO2);
        if (ex.BPSystolic > 0 && ex.BPSystolic != mLastBPSys)
            addExItem(VitalType.BPSys);
        if (ex.Glucose > 0 && ex.Glucose != mLastGlc)
            addExItem(VitalType.Glucose);
        mLastSpO2 = ex.SpO2;
        mLastBPSys = ex.BPSystolic;
        mLastGlc = ex.Glucose;
        vs.spo2.Value(ex.SpO2);
        BloodPressure bp = new BloodPressure();
        bp.systolic = ex.BPSystolic;
        bp.diastolic = ex.BPDiastolic;
        vs.bp.Value(bp);
        vs.glc.Value((int) ex.Glucose);
        mExLoop.timeElapsed();
        // The extra-vital block moves to the next queued vital after every EX_TOGGLE packets, here
        // 3 packets or 2.4 s of wave.
        if (++mDrawData.exDisplayToggleCounter >= EX_TOGGLE) {
            mDrawData.exDisplayToggleCounter = 0;
            mExLoop.moveNext();
        }

        mDrawData.BatteryLevel = pk.EventCount[PacketEventCountPos.BatteryLevel];
        // No-battery (severe) wins over low-battery (warning), which wins over normal.
        mDrawData.BatteryState = (mSevere & SevereMask.BIT_NO_BAT) != 0 ? PanelStatus.SEVERE
                : (mOperation & OperationMask.BIT_LO_BAT) != 0 ? PanelStatus.WARNING : PanelStatus.NORMAL;
        mDrawData.NurseCall = (mSevere & SevereMask.BIT_NSCALL) != 0 ? 1 : 0;

        RegionStatus rs = mDrawData.curRegionStatus, prev = mDrawData.prevRegionStatus;
        // The current region statuses are copied to prev before recomputing; paramEX is not copied
        // here, since drawEx sets it.
        prev.wave = rs.wave; prev.waveFore = rs.waveFore; prev.info = rs.info;
        prev.paramHR = rs.paramHR; prev.paramRR = rs.paramRR; prev.paramTP = rs.paramTP;
        // Icon priority is lead off, then RF break, then no battery, otherwise blank.
        rs.waveFore = (mOperation & OperationMask.BIT_LEAD_OFF) != 0 ? WaveForeStatus.LEAD_OFF
                : (mOperation & OperationMask.BIT_DISCONN) != 0 ? WaveForeStatus.RF_BREAK
                : (mSevere & SevereMask.BIT_NO_BAT) != 0 ? WaveForeStatus.LOW_BAT : WaveForeStatus.BLANK;
        rs.wave = (mSevere & SevereMask.BIT_EKG_SEVERE) != 0 ? PanelStatus.SEVERE
                : (mWarning & WarningMask.BIT_EKG_WARNING) != 0 ? PanelStatus.WARNING
                : noSignal ? PanelStatus.NOSIGNAL : PanelStatus.NORMAL;
        rs.paramHR = noSignal ? PanelStatus.NOSIGNAL : level(mSevere & SevereMask.BIT_EKG_SEVERE,
                mLimit & LimitMask.BITS_HR_HI_LO, mWarning & WarningMask.BIT_EKG_WARNING);
        rs.paramRR = noSignal ? PanelStatus.NOSIGNAL : level(mSevere & SevereMask.BIT_APNEA,
                mLimit & LimitMask.BITS_RR_HI_LO, 0);
        // The temperature status tests the ear limit bits while an ear reading is on hold, and the
        // surface bits otherwise, matching what drawParams shows.
        rs.paramTP = level(0, mLimit & (showEarTp() ? LimitMask.BITS_EAR_TP_HI_LO : LimitMask.BITS_SURF_TP_HI_LO), 0);
        // The caption turns severe for a nurse call or a missing battery, and warning for a low
        // battery.
        rs.info = mDrawData.NurseCall != 0 || mDrawData.BatteryState == PanelStatus.SEVERE ? PanelStatus.SEVERE
                : mDrawData.BatteryState == PanelStatus.WARNING ? PanelStatus.WARNING : PanelStatus.NORMAL;
    }

    private void addExItem(int type) {
        DisplayLoopItem item = new DisplayLoopItem();
        item.type = type;
        item.timeRemain = EX_HOLD;
        mExLoop.addItem(item);
    }

    /**
     * Priority is severe over limit (ALERT) over warning. For example, level(0, 3, 1) gives ALERT.
     */
    private static int level(int severe, int limit, int warning) {
        return severe != 0 ? PanelStatus.SEVERE : limit != 0 ? PanelStatus.ALERT
                : warning != 0 ? PanelStatus.WARNING : PanelStatus.NORMAL;
    }

    private boolean showEarTp() {
        // getItem must not return null. The ear reading shows only while the held item is an ear
        // temperature with time left.
        DisplayLoopItem tp = mTPDisp.getItem();
        return tp.type == VitalType.EarTp && tp.timeRemain > 0;
    }

    /** Samples to sweep now: SAMPLE_RATE per second, more when the cache runs two packets behind. */
    protected int samplesDue(LevelFactor lf) {
        // Example: a 40 ms frame adds 40 * 300 / 1000 = 12 samples. At 45 ms it adds 13.5, returns
        // 13 and carries 0.5 to the next frame.
        long now = SystemClock.uptimeMillis();
        if (mLastTick == 0)
            mLastTick = now;
        mSampleDebt += (now - mLastTick) * SAMPLE_RATE / 1000f;
        mLastTick = now;
        int n = (int) mSampleDebt;
        mSampleDebt -= n;
        // Catch-up: if the cache holds 600 samples, more than 2 * 240 = 480, at least 120 are
        // swept so that the lag stays near two packets.
        n = Math.max(n, lf.cache.size() - 2 * PACKET_LEN);
        // Capped at the cache size, so sweep never polls an empty cache.
        return Math.min(n, lf.cache.size());
    }

    /** Moves n cached samples of a lead into its sweep, from posToIns on. */
    protected void sweep(LevelFactor lf, int n) {
        // drawBuf must already hold maxSize entries, because set replaces and does not append.
        // posToIns is not moved here; onDraw advances it by n after this call.
        int pos = mDrawData.posToIns;
        for (int i = 0; i < n; i++) {
            lf.drawBuf.set(pos, lf.cache.pollFirst());
            pos = (pos + 1) % mDrawData.maxSize;
        }
    }

    // ---- Layout ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PatnViewMargin mg = mMargin;
        // Example at 1280 x 800: the caption is 100 px high and the wave spans x 0..896 and y
        // 100..800. The gain box is 8..108 by 108..158, and its touch area widens to 0..124 by
        // 100..174.
        int infoH = h / 8;
        mg.margin.set(0, 0, w, h);
        layInfo(mg.infoRegion, mg.IDRect, mg.nameRect, w, infoH);
        mg.waveRect.set(0, infoH, w * 7 / 10, h);
        mg.gainRect.set(8, infoH + 8, 8 + infoH, infoH + 8 + infoH / 2);
        mg.gainHitRect.set(0, infoH, mg.gainRect.right + 16, mg.gainRect.bottom + 16);
        mg.gainAdjustRect.set(mg.gainRect);
        // The status icon is a centred square a quarter of the wave's shorter side: 700 / 4 = 175
        // px in the example.
        int icon = Math.min(mg.waveRect.width(), mg.waveRect.height()) / 4;
        mg.waveIconRect.set(mg.waveRect.centerX() - icon / 2, mg.waveRect.centerY() - icon / 2,
                mg.waveRect.centerX() + icon / 2, mg.waveRect.centerY() + icon / 2);
        makeGrid(mg.waveRect, bigBox(mg.waveRect));

        ParamRegion pr = mg.paramRegion;
        pr.margin.set(mg.waveRect.right, infoH, w, h);
        // The right column is cut into four equal blocks of 700 / 4 = 175 px in the example: HR at
        // y 100..275, RR at 275..450, temperature at 450..625, and the extra vital from 625 down
        // to the bottom.
        int bh = pr.margin.height() / 4;
        pr.hrRect.set(pr.margin.left, infoH, w, infoH + bh);
        pr.rrRect.set(pr.margin.left, infoH + bh, w, infoH + 2 * bh);
        pr.btRect.set(pr.margin.left, infoH + 2 * bh, w, infoH + 3 * bh);
        pr.exRect.set(pr.margin.left, infoH + 3 * bh, w, h);
        layParams(pr);
    }

    /** Caption strip: ward/bed, patient id and name, then nurse call and battery at the right. */
    protected void layInfo(InfoRegion ir, Rect idRect, Rect nameRect, int w, int infoH) {
        ir.margin.set(0, 0, w, infoH);
        ir.mainCaptionRect.set(8, 0, w / 4, infoH);
        // The sub caption covers the same span as the id and name rects, so the registration bar
        // and the hint draw over that space.
        ir.subCaptionRect.set(w / 4, 0, w * 7 / 10, infoH);
        idRect.set(w / 4, 0, w * 2 / 5, infoH);
        nameRect.set(w * 2 / 5, 0, w * 7 / 10, infoH);
        int pad = infoH / 8;
        // With w 1280 and infoH 100, pad is 12, so the nurse-call square is 960..1036 by 12..88
        // and the battery is 1120..1220 by 25..75.
        ir.nsCallRect.set(w * 3 / 4, pad, w * 3 / 4 + infoH - 2 * pad, infoH - pad);
        ir.batteryRect.set(w * 7 / 8, infoH / 4, w * 7 / 8 + infoH, infoH * 3 / 4);
    }

    /** Each block: a head (icon, name), a body (value) and a foot (unit); the bell on HR's head. */
    protected void layParams(ParamRegion pr) {
        layBlock(pr.hrRect, pr.hrHeadRect, pr.hrBodyRect, pr.hrFootRect, pr.hrImgRect);
        layBlock(pr.rrRect, pr.rrHeadRect, pr.rrBodyRect, pr.rrFootRect, pr.rrImgRect);
        layBlock(pr.btRect, pr.btHeadRect, pr.btBodyRect, pr.btFootRect, pr.btImgRect);
        layBlock(pr.exRect, pr.exHeadRect, pr.exBodyRect, pr.exFootRect, null);
        pr.exUpRect.set(pr.exBodyRect.left, pr.exBodyRect.top, pr.exBodyRect.right, pr.exBodyRect.centerY() - 3);
        pr.exDownRect.set(pr.exBodyRect.left, pr.exBodyRect.centerY() + 3, pr.exBodyRect.right, pr.exBodyRect.bottom);
        Rect head = pr.hrHeadRect;
        pr.bellRect.set(head.right - head.height(), head.top, head.right, head.bottom);
        pr.bellActiveRect.set(pr.bellRect);
        // The bell's touch area reaches 16 px left of the bell and 16 px below it, which makes it
        // easier to hit.
        pr.bellHitRect.set(pr.bellRect.left - 16, pr.bellRect.top, pr.bellRect.right, pr.bellRect.bottom + 16);
        // One value font size fits "888" in the HR body and is shared by all four blocks; the
        // small font used for limits and units is a quarter of it.
        mValueFont.size = DrawUtil.getAdjustFont(null, mValueFont.font, "888", pr.hrBodyRect);
        mSmallFont.size = mValueFont.size / 4;
    }

    private static void layBlock(Rect r, Rect head, Rect body, Rect foot, Rect img) {
        // Example at height 175: the head is 35 px and the foot 29 px. With the 4 px insets, the
        // head is top+4..top+35, the foot bottom-29..bottom-4, and the body fills the space
        // between.
        int headH = r.height() / 5, footH = r.height() / 6;
        head.set(r.left + 4, r.top + 4, r.right - 4, r.top + headH);
        foot.set(r.left + 4, r.bottom - footH, r.right - 4, r.bottom - 4);
        body.set(r.left + 4, head.bottom, r.right - 4, foot.top);
        if (img != null)
            img.set(head.left, head.top, head.left + head.height(), head.bottom);
    }

    /** Grid lines every big box (0.2 s, and 0.5 mV on the same pixels). */
    protected void makeGrid(Rect area, float box) {
        mGrid.X.clear();
        mGrid.Y.clear();
        // Lines fall at area.left plus whole multiples of box, up to and including the far edge.
        // box must be positive, or these loops do not end.
        for (float x = area.left; x <= area.right; x += box)
            mGrid.X.add(x);
        for (float y = area.top; y <= area.bottom; y += box)
            mGrid.Y.add(y);
    }

    protected float bigBox(Rect waveRect) {
        // Five big boxes per second of displayTime. For example, 900 px over 6 s gives 900 / 30 =
        // 30 px per box.
        return waveRect.width() / (mDrawData.displayTime * 5);
    }

    // ---- Drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PatnViewMargin mg = mMargin;
        canvas.drawColor(VColor.Black);
        synchronized (mDrawData.mutex) {
            LevelFactor lf = mDrawData.levelFactor;
            // The sweep runs before any painting, so each frame shows the samples due by now.
            int n = samplesDue(lf);
            sweep(lf, n);
            // posToIns advances only after sweep, because sweep starts writing at its old value.
            mDrawData.posToIns = (mDrawData.posToIns + n) % mDrawData.maxSize;
            drawGrid(canvas, mg.waveRect);
            drawWave(canvas, lf, mg.waveRect, mDrawData.gainMode);
            drawGain(canvas, mg.gainRect, mDrawData.gainMode);
            drawWaveFore(canvas, mg.waveIconRect);
            drawInfo(canvas, mg.infoRegion, mg.IDRect, mg.nameRect);
            drawParams(canvas, mg.paramRegion);
        }
        // Keeps a frame roughly every 40 ms while a patient is on the panel. samplesDue measures
        // real time, so a late frame sweeps more samples.
        if (mDrawData.inUse)
            postInvalidateDelayed(40);
    }

    protected void drawGrid(Canvas canvas, Rect area) {
        int st = mDrawData.curRegionStatus.wave;
        Paint grid = mWaveKit.grid;
        grid.setColor(st == PanelStatus.NORMAL ? VGridColor.crNORMAL
                : st == PanelStatus.NOSIGNAL ? VGridColor.crNOSIGNAL : mTheme.Grid(0, st));
        for (float x : mGrid.X)
            canvas.drawLine(x, area.top, x, area.bottom, grid);
        for (float y : mGrid.Y)
            canvas.drawLine(area.left, y, area.right, y, grid);
    }

    protected void drawWave(Canvas canvas, LevelFactor lf, Rect rc, int gainMode) {
        int size = lf.drawBuf.size();
        if (size == 0)
            return;
        float scale;
        if (gainMode == GainMode.GAIN_AUTO) {
            // Starting at 1 keeps the division safe when every sample is a gap or the trace is
            // flat.
            int peak = 1;
            for (AttrVal av : lf.drawBuf)
                if (av.raw != -1)
                    peak = Math.max(peak, Math.abs(av.baseFree));
            // Auto gain puts the largest deviation at 40% of the height from centre. For example,
            // a height of 700 with a peak of 500 gives a scale of 0.56, so the peak lands 280 px
            // from the centre line.
            scale = rc.height() * 0.4f / peak;
        } else {
            float g = gainMode == GainMode.GAIN_DOUBLE ? 2f : gainMode == GainMode.GAIN_HALF ? 0.5f
                    : gainMode == GainMode.GAIN_QUARTER ? 0.25f : 1f;
            // Example: 30 px boxes give 60 / 1743, or about 0.034 px per count, so 1 mV spans 60
            // px. A gain mode not matched here falls back to a factor of 1.
            scale = 2 * bigBox(rc) / ADC_PER_MV * g;   // 1 mV = two big boxes
        }
        float dx = rc.width() / (float) size;
        // A blank run of size / 40 samples starting at posToIns (45 samples when size is 1800)
        // forms the erase bar ahead of the newest sample.
        int gap = size / 40;
        float px = 0, py = 0;
        boolean pen = false;
        for (int i = 0; i < size; i++) {
            AttrVal av = lf.drawBuf.get(i);
            // Distance from the write position, wrapped. For example, with size 1800 and posToIns
            // 1790, i = 5 is (5 - 1790 + 1800) % 1800 = 15 ahead, so it is blanked.
            int ahead = (i - mDrawData.posToIns + size) % size;
            if (av.raw == -1 || ahead < gap) {
                // Lifting the pen keeps a line from bridging across a gap or the erase bar.
                pen = false;
                continue;
            }
            float x = rc.left + i * dx;
            // Values are clamped into the wave rect so a large swing cannot draw over the caption
            // or the parameter column.
            float y = Math.max(rc.top, Math.min(rc.bottom, rc.centerY() - av.baseFree * scale));
            if (pen)
                canvas.drawLine(px, py, x, y, mWaveKit.pen);
            if (av.attr != 0)
                canvas.drawLine(x, rc.top + rc.height() / 8f, x, rc.top + rc.height() / 4f, mWaveKit.brush);
            px = x;
            py = y;
            pen = true;
        }
    }

    protected void drawGain(Canvas canvas, Rect rc, int gainMode) {
        String s = gainMode == GainMode.GAIN_AUTO ? "AUTO" : gainMode == GainMode.GAIN_DOUBLE ? "x2"
                : gainMode == GainMode.GAIN_HALF ? "x1/2" : gainMode == GainMode.GAIN_QUARTER ? "x1/4" : "x1";
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(VColor.Gray);
        canvas.drawRect(rc, mTextPaint);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(VColor.White);
        mTextPaint.setTextSize(rc.height() * 0.6f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s, rc.centerX(), rc.centerY() + rc.height() * 0.2f, mTextPaint);
        // mTextPaint is shared by every draw method, so the alignment goes back to LEFT, which the
        // other text calls rely on.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** Lead-off, RF break or no-battery mark over the wave. */
    protected void drawWaveFore(Canvas canvas, Rect rc) {
        int fore = mDrawData.curRegionStatus.waveFore;
        int id = fore == WaveForeStatus.LEAD_OFF ? R.drawable.leadoff : fore == WaveForeStatus.RF_BREAK
                ? R.drawable.disconn : fore == WaveForeStatus.LOW_BAT ? R.drawable.nobat_severe : 0;
        // Drawn only while a patient is on the panel, so a free panel shows no alarm icon.
        if (id != 0 && mDrawData.inUse)
            drawIcon(canvas, id, rc);
    }

    protected void drawIcon(Canvas canvas, int id, Rect rc) {
        // The drawable is loaded on every call; a missing one is skipped.
        Drawable d = getContext().getDrawable(id);
        if (d == null)
            return;
        d.setBounds(rc);
        d.draw(canvas);
    }

    protected void drawInfo(Canvas canvas, InfoRegion ir, Rect idRect, Rect nameRect) {
        DrawData dd = mDrawData;
        canvas.drawRect(ir.margin, mTheme.BackgndPaint(0, dd.curRegionStatus.info));
        int cr = VColor.White;
        float ty = ir.margin.centerY() + ir.margin.height() * 0.15f;
        mTextPaint.setColor(cr);
        mTextPaint.setTextSize(ir.margin.height() * 0.45f);
        canvas.drawText(dd.inUse ? dd.WardName : "---", ir.mainCaptionRect.left, ty, mTextPaint);
        mTextPaint.setTextSize(ir.margin.height() * 0.35f);
        if (dd.inUse) {
            canvas.drawText(dd.patnID, idRect.left, ty, mTextPaint);
            canvas.drawText(dd.patnName, nameRect.left, ty, mTextPaint);
        }
        // regTrialMax > 0 keeps the division safe, and the count is capped at max, so the bar
        // never passes the sub caption. For example, 3 of 10 on a 640 px span gives 192 px.
        if (dd.inRegTrial && dd.regTrialMax > 0) {
            Rect bar = new Rect(ir.subCaptionRect.left, ir.margin.bottom - ir.margin.height() / 6,
                    ir.subCaptionRect.left + ir.subCaptionRect.width() * Math.min(dd.regTrialCount, dd.regTrialMax) / dd.regTrialMax,
                    ir.margin.bottom - 2);
            mTextPaint.setColor(VColor.Aqua);
            canvas.drawRect(bar, mTextPaint);
            canvas.drawText(String.format(Locale.US, "REG %d/%d", dd.regTrialCount, dd.regTrialMax),
                    ir.subCaptionRect.left, ir.margin.top + ir.margin.height() * 0.35f, mTextPaint);
        } else if (dd.hintDisp != null) {
            mTextPaint.setColor(VColor.Red);
            canvas.drawText(dd.hintDisp, ir.subCaptionRect.left, ir.margin.top + ir.margin.height() * 0.35f, mTextPaint);
        }
        if (dd.NurseCall != 0)
            drawIcon(canvas, R.drawable.nscall, ir.nsCallRect);
        if (dd.inUse)
            drawBattery(canvas, ir.batteryRect);
    }

    private void drawBattery(Canvas canvas, Rect rc) {
        // A low or missing battery shows an icon instead of the level bars.
        if (mDrawData.BatteryState != PanelStatus.NORMAL) {
            drawIcon(canvas, mDrawData.BatteryState == PanelStatus.SEVERE ? R.drawable.nobat_severe
                    : R.drawable.nobat_warning, rc);
            return;
        }
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(VColor.White);
        canvas.drawRect(rc, mTextPaint);
        mTextPaint.setStyle(Paint.Style.FILL);
        // The level is clamped to 0..5 bars. With a 100 px outline each bar is (100 - 4) / 5 =
        // 19.2 px wide, minus 1 px on each side, and bars turn yellow at level 1 or below.
        int level = Math.max(0, Math.min(5, mDrawData.BatteryLevel));
        float w = (rc.width() - 4) / 5f;
        mTextPaint.setColor(level > 1 ? VColor.HR : VColor.Yellow);
        for (int i = 0; i < level; i++)
            canvas.drawRect(rc.left + 2 + i * w + 1, rc.top + 3, rc.left + 2 + (i + 1) * w - 1, rc.bottom - 3, mTextPaint);
    }

    protected void drawParams(Canvas canvas, ParamRegion pr) {
        VitalSigns vs = mDrawData.vitalSigns;
        RegionStatus rs = mDrawData.curRegionStatus;
        DataLimitInt lim = mDrawData.limits.hr;
        // Both values must be Integer. takeVitals stores -1 for no signal, which shows as "---".
        int hr = (Integer) vs.hr.Value(), rr = (Integer) vs.rr.Value();
        drawBlock(canvas, pr.hrRect, pr.hrHeadRect, pr.hrBodyRect, pr.hrFootRect, pr.hrImgRect, R.drawable.paramhr,
                "HR", hr < 0 ? "---" : String.valueOf(hr), "bpm", lim.lower, lim.upper, VColor.HR, rs.paramHR);
        lim = mDrawData.limits.rr;
        drawBlock(canvas, pr.rrRect, pr.rrHeadRect, pr.rrBodyRect, pr.rrFootRect, pr.rrImgRect, R.drawable.paramrr,
                "RR", rr < 0 ? "---" : String.valueOf(rr), "rpm", lim.lower, lim.upper, VColor.RR, rs.paramRR);
        boolean ear = showEarTp();
        // The value and the limits both come from the ear reading while it is on hold, and from
        // the surface reading otherwise. A reading of 0 or below shows "---".
        float tp = (Float) (ear ? vs.earTp.Value() : vs.surfTp.Value());
        drawBlock(canvas, pr.btRect, pr.btHeadRect, pr.btBodyRect, pr.btFootRect, pr.btImgRect, R.drawable.parambt,
                ear ? "EAR TP" : "TP", tp > 0 ? String.format(Locale.US, "%.1f", tp) : "---", "\u00b0C",
                (int) (ear ? mDrawData.limits.earTp : mDrawData.limits.surfTp).lower,
                (int) (ear ? mDrawData.limits.earTp : mDrawData.limits.surfTp).upper, ear ? VColor.EarTP : VColor.TP, rs.paramTP);
        drawEx(canvas, pr);
        drawBell(canvas, pr.bellRect);
    }

    private void drawEx(Canvas canvas, ParamRegion pr) {
        VitalSigns vs = mDrawData.vitalSigns;
        DisplayLoopItem item = mExLoop.getCurDisp();
        int type = item == null ? 0 : item.type;
        int st = PanelStatus.NORMAL;
        if (type == VitalType.SpO2)
            st = level(0, mLimit & LimitMask.BITS_SPO_HI_LO, 0);
        else if (type == VitalType.BPSys)
            st = level(mSevere & SevereMask.BIT_BP, mLimit & LimitMask.BITS_BP_HI_LO, 0);
        else if (type == VitalType.Glucose)
            st = level(0, mLimit & (LimitMask.BIT_GLC_LO | LimitMask.BIT_GLC_HI), 0);
        // Stored here, during drawing, because the extra block's status depends on which vital the
        // loop is showing now.
        mDrawData.curRegionStatus.paramEX = st;
        if (type == VitalType.BPSys) {
            BloodPressure bp = (BloodPressure) vs.bp.Value();
            int cr = blockBackground(canvas, pr.exRect, pr.exHeadRect, "BP", 0, VColor.BP, st);
            // Systolic and diastolic share one body, so each is drawn at 45% of the normal value
            // size.
            mValueFont.font.setTextSize(mValueFont.size * 0.45f);
            mSmallFont.font.setTextSize(mSmallFont.size);
            DataLimitInt sys = mDrawData.limits.bpSys, dia = mDrawData.limits.bpDia;
            DrawUtil.DrawEXPair(canvas, cr, mValueFont.font, mSmallFont.font, mSmallFont.font, pr,
                    String.valueOf(bp.systolic), String.valueOf(bp.diastolic), limit(sys.lower), limit(sys.upper),
                    limit(dia.lower), limit(dia.upper), "mmHg");
            return;
        }
        // With no current item the type is 0, so the block shows "EX" with "---", using the
        // glucose limits and colour.
        String name = type == VitalType.SpO2 ? "SpO2" : type == VitalType.Glucose ? "GLU" : "EX";
        String val = type == VitalType.SpO2 ? vs.spo2.ValueString() : type == VitalType.Glucose ? vs.glc.ValueString() : "---";
        String unit = type == VitalType.SpO2 ? "%" : type == VitalType.Glucose ? "mg/dL" : "";
        DataLimitInt lim = type == VitalType.SpO2 ? mDrawData.limits.spo : mDrawData.limits.glc;
        drawBlock(canvas, pr.exRect, pr.exHeadRect, pr.exBodyRect, pr.exFootRect, null, R.drawable.paramex, name, val, unit,
                lim.lower, lim.upper, type == VitalType.SpO2 ? VColor.SpO : VColor.Glc, st);
    }

    private static String limit(int v) {
        // A limit of 0 or below is shown as empty text.
        return v > 0 ? String.valueOf(v) : "";
    }

    /** Fills a block with its status colour, writes its name; returns the colour for its text. */
    protected int blockBackground(Canvas canvas, Rect r, Rect head, String name, int icon, int color, int st) {
        // No-signal blocks keep the normal background but get grey text. Alert blocks get black
        // text, and other alarm states white.
        canvas.drawRect(r, mTheme.BackgndPaint(0, st == PanelStatus.NOSIGNAL ? PanelStatus.NORMAL : st));
        int cr = st == PanelStatus.NORMAL ? color : st == PanelStatus.NOSIGNAL ? VColor.Gray
                : st == PanelStatus.ALERT ? VColor.Black : VColor.White;
        mTextPaint.setColor(cr);
        mTextPaint.setTextSize(head.height() * 0.7f);
        // The name starts past the icon square plus 6 px when an icon is present.
        canvas.drawText(name, head.left + (icon != 0 ? head.height() + 6 : 0), head.bottom - head.height() * 0.2f, mTextPaint);
        return cr;
    }

    private void drawBlock(Canvas canvas, Rect r, Rect head, Rect body, Rect foot, Rect img, int icon,
                           String name, String val, String unit, float lo, float hi, int color, int st) {
        int cr = blockBackground(canvas, r, head, name, img != null ? icon : 0, color, st);
        if (img != null)
            drawIcon(canvas, icon, img);
        mValueFont.font.setTextSize(mValueFont.size);
        mValueFont.font.setTextAlign(Paint.Align.LEFT);
        mSmallFont.font.setTextSize(mSmallFont.size);
        // Unit at the body's top left, upper limit at its top right, lower limit above the foot.
        Rect rcHi = new Rect(body.left, body.top, body.right, body.top);
        Rect rcLo = new Rect(foot.left, foot.bottom, foot.right, foot.bottom);
        DrawUtil.DrawSingle(canvas, cr, mValueFont.font, mSmallFont.font, mSmallFont.font, body, rcLo, rcHi, foot,
                val, limit((int) lo), limit((int) hi), unit, false, true);
    }

    private void drawBell(Canvas canvas, Rect rc) {
        // Grey with a red slash means alarms are paused; yellow means they are active.
        mTextPaint.setColor(mDrawData.audioState ? VColor.Gray : VColor.Yellow);
        float cx = rc.centerX(), w = rc.width() * 0.35f;
        canvas.drawCircle(cx, rc.top + rc.height() * 0.45f, w, mTextPaint);
        canvas.drawRect(cx - w, rc.top + rc.height() * 0.45f, cx + w, rc.top + rc.height() * 0.75f, mTextPaint);
        canvas.drawCircle(cx, rc.top + rc.height() * 0.85f, w / 3, mTextPaint);
        if (mDrawData.audioState) {
            mTextPaint.setColor(VColor.Red);
            mTextPaint.setStrokeWidth(3f);
            canvas.drawLine(rc.left, rc.bottom, rc.right, rc.top, mTextPaint);
            // Stroke width goes back to 0 (hairline) because mTextPaint is shared by the other
            // draw methods.
            mTextPaint.setStrokeWidth(0f);
        }
    }

    // ---- Touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming the down event is what makes the matching up event reach this view; actions run
        // only on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            return true;
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);
        int x = (int) event.getX(), y = (int) event.getY();
        // The gain area is tested first, so a tap there never reaches the caption or parameter
        // checks.
        if (mMargin.gainHitRect.contains(x, y))
            showGainDialog(0);
        else
            onAreaTouched(x, y, mMargin.infoRegion, mMargin.paramRegion);
        return true;
    }

    /** The info strip admits, the nurse-call mark answers it, the bell pauses alarms, a block adjusts its limits. */
    protected void onAreaTouched(int x, int y, InfoRegion ir, ParamRegion pr) {
        DrawData dd = mDrawData;
        // The nurse-call mark lies inside the caption strip, so it is tested before the strip
        // itself: a tap on the mark answers the call instead of admitting.
        if (dd.NurseCall != 0 && ir.nsCallRect.contains(x, y)) {
            if (mRegisterAcceptor != null)
                mRegisterAcceptor.onRegNSCallEvent(0, dd.PanelID);
        } else if (ir.margin.contains(x, y)) {
            if (mRegisterAcceptor != null)
                mRegisterAcceptor.onRegAdmitEvent(0, dd.PanelID);
        } else if (pr.bellHitRect.contains(x, y)) {
            // The pause is toggled locally and reported as 1 when paused, for this patient's NID,
            // RID and BID.
            dd.audioState = !dd.audioState;
            if (mAudioAlarmController != null)
                mAudioAlarmController.onAudioQueueCancelEvent(dd.NID, dd.RID, dd.BID, dd.audioState ? 1 : 0);
            invalidate();
        } else if (mLimitAdjustRequestReceiver != null) {
            int type = 0;
            if (pr.hrRect.contains(x, y))
                type = VitalType.HR;
            else if (pr.rrRect.contains(x, y))
                type = VitalType.RR;
            else if (pr.btRect.contains(x, y))
                type = showEarTp() ? VitalType.EarTp : VitalType.SurfTp;
            else if (pr.exRect.contains(x, y) && mExLoop.getCurDisp() != null)
                type = mExLoop.getCurDisp().type;
            // A type of 0 (no block hit, or an empty extra loop) sends no request.
            if (type != 0)
                mLimitAdjustRequestReceiver.onLimitAdjustRequest(dd.PanelID, DataSource.BUILD_IN, type);
        }
    }

    protected void showGainDialog(int waveID) {
        GainSettingDialog dlg = new GainSettingDialog(getContext());
        // Wave 0 is the single lead this view shows. The dialog is given this view as its gain
        // adjustor, and onGainAdjusted takes the chosen option.
        dlg.setWaveID(waveID);
        dlg.setGainAdjustor(this);
        dlg.show();
    }
}
