/*
 * Keeps one LimitComparer per vital item and turns its out-of-range results into bit flags on a
 * StatusData. setLimit builds a comparer for an item, updateLimit adjusts its level-1 band,
 * getLimit reads its limits back, and compare feeds readings through it. Until setLimit has run
 * for an item, its comparer is null, and updateLimit, compare and getLimit do nothing for that
 * item. Flags are only ever OR'd into StatusData here and never cleared; ArrhythmiaType is the one
 * exception, as it is assigned.
 */
package com.branoro.vitalsign.logic;

import com.branoro.vitalsign.data.LimitAdjInfo;
import com.branoro.vitalsign.data.StatusData;
import com.branoro.vitalsign.data.VitalType;

/**
 * Manages threshold comparisons across multiple vital sign parameters.
 * <p>
 * This manager holds a set of {@link LimitComparer} instances
 * for different vital signs (HR, RR, SpO2, etc). It allows normal
 * limits to be set and warnings to be produced when data falls outside
 * the configured range.
 * </p>
 */
public class LimitCmpMgr
{
    public LimitCmpMgr()
    {
        // Starts every item with no comparer, so no reading is judged until setLimit supplies
        // limits for that item.
        init();
    }

    private void init()
    {
        this.limitCmpHR = null;
        this.limitCmpRR = null;
        this.limitCmpSurfTP = null;
        this.limitCmpEarTP = null;
        this.limitCmpSpO = null;
        this.limitCmpBPSys = null;
        this.limitCmpBPDia = null;
        this.limitCmpGlc = null;
        this.limitCmpChol = null;
    }

    /**
     * Sets an initial limit for a measurement item.
     *
     * @param md   measurement mode (ignored)
     * @param item measurement item constant
     * @param upL1 upper warning limit
     * @param loL1 lower warning limit
     * @param upL2 upper severe limit
     * @param loL2 lower severe limit
     */
    public void setLimit(int md, int item, float upL1, float loL1, float upL2, float loL2)
    {
        // Each call replaces the item's comparer with a new one, which drops any earlier
        // updateLimit change and the last compare result. md is not read. An item matching no case
        // is ignored. LimitComparer turns a level on only when both of that level's limits are
        // above zero, so passing 0 or a negative value for a pair switches that level off.
        switch (item) {
            case VitalType.HR:
                this.limitCmpHR = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.RR:
                this.limitCmpRR = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.SurfTp:
                this.limitCmpSurfTP = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.EarTp:
                this.limitCmpEarTP = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.BPSys:
                this.limitCmpBPSys = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.BPDia:
                this.limitCmpBPDia = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.SpO2:
                this.limitCmpSpO = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.Glucose:
                this.limitCmpGlc = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
            case VitalType.Cholesterol:
                this.limitCmpChol = new LimitComparer(upL1, loL1, upL2, loL2);
                break;
        }
    }

    /**
     * Updates previously created limits.
     */
    public void updateLimit(int md, int item, int lvl, float up, float lo)
    {
        // LimitComparer.setLimit acts only when lvl is 1, so any other lvl leaves the limits as
        // they were. It changes the values only: a level-1 band that was switched off when the
        // comparer was built stays off after this update.
        switch (item) {
            case VitalType.HR:
                if (this.limitCmpHR != null)
                    this.limitCmpHR.setLimit(lvl, up, lo);
                break;
            case VitalType.RR:
                if (this.limitCmpRR != null)
                    this.limitCmpRR.setLimit(lvl, up, lo);
                break;
            case VitalType.SurfTp:
                if (this.limitCmpSurfTP != null)
                    this.limitCmpSurfTP.setLimit(lvl, up, lo);
                break;
            case VitalType.EarTp:
                if (this.limitCmpEarTP != null)
                    this.limitCmpEarTP.setLimit(lvl, up, lo);
                break;
            case VitalType.BPSys:
                if (this.limitCmpBPSys != null)
                    this.limitCmpBPSys.setLimit(lvl, up, lo);
                break;
            case VitalType.BPDia:
                if (this.limitCmpBPDia != null)
                    this.limitCmpBPDia.setLimit(lvl, up, lo);
                break;
            case VitalType.SpO2:
                if (this.limitCmpSpO != null)
                    this.limitCmpSpO.setLimit(lvl, up, lo);
                break;
            case VitalType.Glucose:
                if (this.limitCmpGlc != null)
                    this.limitCmpGlc.setLimit(lvl, up, lo);
                break;
            case VitalType.Cholesterol:
                if (this.limitCmpChol != null)
                    this.limitCmpChol.setLimit(lvl, up, lo);
                break;
        }
    }

    /**
     * Compares the provided data with the limit of the given item.
     */
    public void compare(int md, int item, float data, StatusData pStatus)
    {
        // Heart rate has its own routine with arrhythmia fields. Each other item passes its own
        // pair of Limit bits, high first and then low; for example, a low SpO2 reading sets bit
        // 256. An item with no case leaves pStatus unchanged.
        switch (item) {
            case VitalType.HR:
                compareHR(pStatus, data);
                break;
            case VitalType.RR:
                compareLimit(this.limitCmpRR, pStatus, data,
                        8, 4);
                break;
            case VitalType.SurfTp:
                compareLimit(this.limitCmpSurfTP, pStatus, data,
                        32, 16);
                break;
            case VitalType.EarTp:
                compareLimit(this.limitCmpEarTP, pStatus, data,
                        128, 64);
                break;
            case VitalType.BPSys:
                compareLimit(this.limitCmpBPSys, pStatus, data,
                        8192, 4096);
                break;
            case VitalType.BPDia:
                compareLimit(this.limitCmpBPDia, pStatus, data,
                        32768, 16384);
                break;
            case VitalType.SpO2:
                compareLimit(this.limitCmpSpO, pStatus, data,
                        512, 256);
                break;
        }
    }

    /**
     * Returns current limits of the specified item.
     */
    public LimitAdjInfo getLimit(int item)
    {
        // When the item has no comparer or matches no case, l stays null, and the caller gets a
        // LimitAdjInfo with its limits left as constructed.
        LimitAdjInfo ret = new LimitAdjInfo();
        LimitComparer.LimitValues l = null;
        switch (item) {
            case VitalType.HR:
                if (this.limitCmpHR != null)
                    l = this.limitCmpHR.getLimit();
                break;
            case VitalType.RR:
                if (this.limitCmpRR != null)
                    l = this.limitCmpRR.getLimit();
                break;
            case VitalType.SurfTp:
                if (this.limitCmpSurfTP != null)
                    l = this.limitCmpSurfTP.getLimit();
                break;
            case VitalType.EarTp:
                if (this.limitCmpEarTP != null)
                    l = this.limitCmpEarTP.getLimit();
                break;
            case VitalType.BPSys:
                if (this.limitCmpBPSys != null)
                    l = this.limitCmpBPSys.getLimit();
                break;
            case VitalType.BPDia:
                if (this.limitCmpBPDia != null)
                    l = this.limitCmpBPDia.getLimit();
                break;
            case VitalType.SpO2:
                if (this.limitCmpSpO != null)
                    l = this.limitCmpSpO.getLimit();
                break;
        }

        if (l != null) {
            // Level-1 limits map to upper and lower, and level-2 limits map to the extreme pair.
            ret.limit.upper = l.upL1;
            ret.limit.lower = l.loL1;
            ret.limit.extremeUpper = l.upL2;
            ret.limit.extremeLower = l.loL2;
        }

        return ret;
    }

    private void compareLimit(LimitComparer cmp, StatusData st, float data,
                              int bitHI, int bitLOW)
    {
        // Readings of zero or below never reach the comparer, so they raise no flag and leave its
        // previous compare result in place.
        if (cmp == null || data <= 0)
            return;
        // addData returns the level crossed (0, 1 or 2), and compareResult then gives the
        // direction. Example: RR with level-1 limits 30/8 and level-2 limits 40/5, and a reading
        // of 35. The reading is inside 40/5, so level 2 does not trip. It is above 30, so addData
        // returns level 1 and HIGH, and Limit gets bit 8.
        int result = cmp.addData(data);
        // A level-1 or level-2 (beyond the extreme limit) result sets the flags for these items.
        if (result == LimitCompare.OUT_RANGE_LEVEL1 || result == LimitCompare.OUT_RANGE_LEVEL2) {
            // Both levels map to the same Warning bit for these items; unlike heart rate, level 2
            // does not touch Severe.
            st.Warning |= 1;
            if (cmp.compareResult() == LimitCompare.RESULT_OUT_HIGH)
                st.Limit |= bitHI;
            else
                st.Limit |= bitLOW;
        }
    }

    private void compareHR(StatusData pStatus, float hr)
    {
        // Unlike compareLimit, a heart rate of 0 is passed on. addData accepts 0, so with a
        // positive low limit it falls below the extreme low, returns level 2 with a LOW direction,
        // and ends in ArrhythmiaType 16.
        if (this.limitCmpHR == null)
            return;
        int result = this.limitCmpHR.addData(hr);
        // A level-2 heart rate sets Severe bit 2 instead of Warning and sets no Limit bit.
        if (result == LimitCompare.OUT_RANGE_LEVEL2) {
            pStatus.Severe |= 2;
            pStatus.ArrhythmiaCategory |= 1;
            // HIGH gives type 8, an exact zero gives 16, and any other low reading gives 2. The
            // type is assigned, not OR'd, so it overwrites whatever value was there before.
            if (this.limitCmpHR.compareResult() == LimitCompare.RESULT_OUT_HIGH)
                pStatus.ArrhythmiaType = 8;
            else if (hr == 0)
                pStatus.ArrhythmiaType = 16;
            else
                pStatus.ArrhythmiaType = 2;
        } else if (result == LimitCompare.OUT_RANGE_LEVEL1) {
            // At level 1, a high rate sets Limit bit 2 and type 4, and a low rate sets Limit bit 1
            // and type 1. A result of 0 leaves pStatus untouched.
            pStatus.Warning |= 1;
            pStatus.ArrhythmiaCategory |= 1;
            if (this.limitCmpHR.compareResult() == LimitCompare.RESULT_OUT_HIGH) {
                pStatus.Limit |= 2;
                pStatus.ArrhythmiaType = 4;
            } else {
                pStatus.Limit |= 1;
                pStatus.ArrhythmiaType = 1;
            }
        }
    }


    // 각 파라미터별 한계 비교기
    private LimitComparer limitCmpHR;
    /**
     * Each field stays null until setLimit is called for its item, and a later setLimit replaces
     * it whole.
     */
    private LimitComparer limitCmpRR;
    private LimitComparer limitCmpSurfTP;
    private LimitComparer limitCmpEarTP;
    private LimitComparer limitCmpSpO;
    private LimitComparer limitCmpBPSys;
    private LimitComparer limitCmpBPDia;
    private LimitComparer limitCmpGlc;
    private LimitComparer limitCmpChol;
}
