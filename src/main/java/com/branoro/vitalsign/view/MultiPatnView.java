/*
 * Draws one patient's seven-lead ECG as a sweeping display and maps touches to gain dialogs.
 * Packets enter through cacheData, which stores samples for every lead under mDrawData.mutex;
 * onDraw, repainting itself every 40 ms while the view is in use, takes the same lock, advances
 * all leads by one shared sample count and draws them. onSizeChanged computes every rectangle into
 * mMargin, and onDraw, onLayout and onTouchEvent all read that layout. Arrays indexed by lead
 * share one order, so row i, gain slot i and levelFactorsEx entry i are the same lead.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.branoro.vitalsign.data.GainMode;
import com.branoro.vitalsign.data.LevelFactor;
import com.branoro.vitalsign.data.PacketCargo;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.gain.GainAdjustInfo;
import com.branoro.vitalsign.ui.MultiPatnViewMargin;
import com.branoro.vitalsign.ui.ParamRegion;
import com.branoro.vitalsign.ui.VColor;
import com.branoro.vitalsign.ui.VGridColor;

import java.util.Arrays;

/**
 * One patient, seven ECG leads (portrait): caption on top, the parameter blocks in a row below
 * it, then the wave sheet with the leads I, II, III, aVR, aVL, aVF and V. The leads come from a
 * PacketCargo as MultiDataQueueMgr maps them: II is the packet's RAW, the others its payloads.
 */
public class MultiPatnView extends PatnView {
    public interface OnLayoutChangedListener {
        void onWaveSheetBottomChanged(int sheetBottom);
    }

    private static final int TOTAL_LEADS = 7;
    private static final String[] LEAD_NAMES = {"I", "II", "III", "aVR", "aVL", "aVF", "V"};
    /** Payload slot of each lead; -1 is the packet's RAW (MultiDataQueueMgr.addCargo). */
    private static final int[] LEAD_PAYLOAD = {2, -1, 0, 3, 4, 5, 1};

    private final MultiPatnViewMargin mMargin = new MultiPatnViewMargin();
    /**
     * Display gain for each lead, indexed like LEAD_NAMES; it starts at normal and changes only
     * through onGainAdjusted.
     */
    private final int[] mLeadGain = new int[TOTAL_LEADS];
    private OnLayoutChangedListener mOnLayoutChangedListener;

    public MultiPatnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Arrays.fill(mLeadGain, GainMode.GAIN_NORMAL);
        initLeads();
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        mOnLayoutChangedListener = listener;
    }

    @Override
    protected void initLeads() {
        // One LevelFactor per lead; onDraw draws no waves until the list holds exactly TOTAL_LEADS
        // entries.
        mDrawData.initLevelFactorsEx(TOTAL_LEADS, true);
    }

    @Override
    public void cacheData(PacketData pk) {
        cacheLeads(pk, null);
    }

    public void cacheData(PacketCargo cgo) {
        cacheLeads(cgo.packetData, cgo);
    }

    /** Without a cargo only lead II has samples; the other leads get a gap of the same length. */
    private void cacheLeads(PacketData pk, PacketCargo cgo) {
        // Holding the mutex keeps onDraw from sweeping while the seven leads take their samples,
        // so every lead gets the packet at the same point.
        synchronized (mDrawData.mutex) {
            // A view not in use drops the whole packet, vitals included, and schedules no repaint.
            if (!mDrawData.inUse)
                return;
            takeVitals(pk);
            for (int lead = 0; lead < TOTAL_LEADS; lead++) {
                // For example, lead 0 (I) reads payload 2, lead 1 (II) reads pk.RawData.RAW, and
                // lead 6 (V) reads payload 1.
                short[] wave = LEAD_PAYLOAD[lead] < 0 ? pk.RawData.RAW
                        : cgo == null ? null : cgo.getPayload(LEAD_PAYLOAD[lead]);
                cacheWave(mDrawData.levelFactorsEx.get(lead), wave, pk.Spike);
            }
        }
        // postInvalidate can be called from any thread, so caching need not run on the UI thread;
        // it sits outside the lock.
        postInvalidate();
    }

    @Override
    public void onGainAdjusted(GainAdjustInfo info) {
        // An out-of-range waveID changes no gain, but the view still redraws.
        if (info.waveID >= 0 && info.waveID < TOTAL_LEADS)
            mLeadGain[info.waveID] = info.gainOption;
        // invalidate, unlike postInvalidate, must be called on the UI thread.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        MultiPatnViewMargin mg = mMargin;
        // With w 800 and h 1400: the caption takes 100 pixels, and the parameter row runs from 100
        // to 300 in four columns 200 wide.
        int infoH = h / 14, paramH = h / 7;
        mg.margin.set(0, 0, w, h);
        layInfo(mg.infoRegion, mg.IDRect, mg.nameRect, w, infoH);
        mg.titleRect.set(mg.infoRegion.mainCaptionRect);

        ParamRegion pr = mg.paramRegion;
        pr.margin.set(0, infoH, w, infoH + paramH);
        pr.hrRect.set(0, infoH, w / 4, pr.margin.bottom);
        pr.rrRect.set(w / 4, infoH, w / 2, pr.margin.bottom);
        pr.btRect.set(w / 2, infoH, w * 3 / 4, pr.margin.bottom);
        pr.exRect.set(w * 3 / 4, infoH, w, pr.margin.bottom);
        layParams(pr);

        mg.waveSheet.set(0, pr.margin.bottom, w, h);
        // Continuing the example, the wave sheet runs from 300 to 1400, so rowH is 1100 / 7 = 157
        // and leadW is 80; the rows end at 1399, and the leftover pixel stays blank.
        int rowH = mg.waveSheet.height() / TOTAL_LEADS, leadW = w / 10;
        for (int i = 0; i < TOTAL_LEADS; i++) {
            int top = mg.waveSheet.top + i * rowH;
            mg.waveRect[i].set(leadW, top, w, top + rowH);
            mg.leadRect[i].set(0, top, leadW, top + rowH / 2);
            // In the example, the gain box starts 78 below the row top and is min(52, 40) = 40
            // tall, inset 4 pixels on each side of the label column.
            mg.gainRect[i].set(4, top + rowH / 2, leadW - 4, top + rowH / 2 + Math.min(rowH / 3, leadW / 2));
            mg.gainHitRect[i].set(0, top, leadW, top + rowH);
            mg.gainAdjustRect[i].set(mg.gainRect[i]);
        }
        // The centre icon is a square a quarter of the sheet's shorter side, 200 in the example.
        int icon = Math.min(w, mg.waveSheet.height()) / 4;
        mg.waveIconRect.set(mg.waveSheet.centerX() - icon / 2, mg.waveSheet.centerY() - icon / 2,
                mg.waveSheet.centerX() + icon / 2, mg.waveSheet.centerY() + icon / 2);
        // The grid covers the sheet to the right of the label column, with its big box sized from
        // the first lead row.
        makeGrid(new Rect(leadW, mg.waveSheet.top, w, mg.waveSheet.bottom), bigBox(mg.waveRect[0]));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onSizeChanged runs before onLayout in the same layout pass, so waveSheet already holds
        // the new size; adding top turns its bottom into the parent's coordinates.
        if (changed && mOnLayoutChangedListener != null)
            mOnLayoutChangedListener.onWaveSheetBottomChanged(top + mMargin.waveSheet.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MultiPatnViewMargin mg = mMargin;
        canvas.drawColor(VColor.Black);
        synchronized (mDrawData.mutex) {
            if (mDrawData.levelFactorsEx.size() == TOTAL_LEADS) {
                // The number of samples due is taken from lead II alone and applied to all seven
                // leads, so they stay aligned in time.
                int n = samplesDue(mDrawData.levelFactorsEx.get(1));
                for (LevelFactor lf : mDrawData.levelFactorsEx)
                    sweep(lf, n);
                // The insert position advances once per frame and wraps at maxSize; for example,
                // maxSize 1000, posToIns 990 and n 15 give 5.
                mDrawData.posToIns = (mDrawData.posToIns + n) % mDrawData.maxSize;
                drawGrid(canvas, new Rect(mg.waveRect[0].left, mg.waveSheet.top, mg.waveSheet.right, mg.waveSheet.bottom));
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                for (int i = 0; i < TOTAL_LEADS; i++) {
                    drawWave(canvas, mDrawData.levelFactorsEx.get(i), mg.waveRect[i], mLeadGain[i]);
                    mTextPaint.setColor(VGridColor.crMulti);
                    mTextPaint.setTextSize(mg.leadRect[i].height() * 0.6f);
                    canvas.drawText(LEAD_NAMES[i], mg.leadRect[i].left + 6, mg.leadRect[i].bottom - 4, mTextPaint);
                    drawGain(canvas, mg.gainRect[i], mLeadGain[i]);
                }
            }
            // Icon, caption and parameters are drawn even before the lead list is ready.
            drawWaveFore(canvas, mg.waveIconRect);
            drawInfo(canvas, mg.infoRegion, mg.IDRect, mg.nameRect);
            drawParams(canvas, mg.paramRegion);
        }
        // While in use the view repaints about every 40 ms, near 25 frames a second, and each
        // repaint moves the sweep on.
        if (mDrawData.inUse)
            postInvalidateDelayed(40);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view must claim ACTION_DOWN so that Android delivers the same gesture's ACTION_UP to
        // it.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            return true;
        // Moves, cancels and other actions are left unconsumed.
        if (event.getAction() != MotionEvent.ACTION_UP)
            return false;
        int x = (int) event.getX(), y = (int) event.getY();
        for (int i = 0; i < TOTAL_LEADS; i++) {
            // The hit area is the whole label column of a row, taller than the gain box drawn in
            // it.
            if (mMargin.gainHitRect[i].contains(x, y)) {
                showGainDialog(i);
                return true;
            }
        }
        // A touch outside every label column goes to onAreaTouched with the caption and parameter
        // regions.
        onAreaTouched(x, y, mMargin.infoRegion, mMargin.paramRegion);
        return true;
    }
}
