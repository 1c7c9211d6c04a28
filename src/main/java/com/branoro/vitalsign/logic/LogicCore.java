package com.branoro.vitalsign.logic;

import com.branoro.vitalsign.audio.AudioEventCollector;
import com.branoro.vitalsign.comm.NxtStruct;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.VTInfoPos;
import com.branoro.vitalsign.data.VTSFRMask;

/**
 * Central wrapper class that provides several managers and
 * processing helpers used by higher level services.
 */
public class LogicCore {

    /**
     * Creates a core for the given panel and device identifiers.
     */
    public LogicCore(int panel, int NID, int RID, int BID, int slot) {
        // Only the battery manager and the request keeper are created here. The other managers
        // stay null until their setters are called.
        this.mPanelId = panel;
        this.mNID = NID;
        this.mRID = RID;
        this.mBID = BID;
        this.mSlot = slot;
    }

    public LimitCmpMgr LimitCmpMgr() {
        return mLimitCmpMgr;
    }

    public void LimitCmpMgr(LimitCmpMgr value) {
        mLimitCmpMgr = value;
    }

    public SensorCountMgr SensorCountMgr() {
        return mSensorCountMgr;
    }

    public void SensorCountMgr(SensorCountMgr value) {
        mSensorCountMgr = value;
    }

    public DataQueueMgr DataQueueMgr() {
        return mDataQueueMgr;
    }

    public void DataQueueMgr(DataQueueMgr value) {
        mDataQueueMgr = value;
    }

    public MultiDataQueueMgr MultiDataQueueMgr() {
        return mMultiDataQueueMgr;
    }

    public void MultiDataQueueMgr(MultiDataQueueMgr value) {
        mMultiDataQueueMgr = value;
    }

    public NxtReqKeeper NxtReqKeeper() {
        return mNxtReqKeeper;
    }

    public AudioEventCollector AudioEventCollector() {
        return mAudioEventCollector;
    }

    public void AudioEventCollector(AudioEventCollector value) {
        mAudioEventCollector = value;
    }

    /**
     * Fill a PacketData instance from an NxtPacket.
     */
    public void fromNxtPacket(PacketData pk, NxtStruct.NxtPacket nxtPk, float swGain) {
        PacketUnifierT.convert(pk, nxtPk, 0, 0, 0, swGain);
    }

    /**
     * Stores raw information so it can be retrieved
     * later through {@link NxtReqKeeper}.
     */
    public void convertRawInfos(NxtStruct.NxtInfo nxtInfo) {
        if (this.mNxtReqKeeper != null) {
            this.mNxtReqKeeper.keep(nxtInfo);
        }
    }

    /**
     * Adds lead-off, no-battery and SOS status bits to the packet unless it
     * is flagged as having no valid data.
     */
    public void obtainSensorStatus(PacketData p, boolean detectNSCall) {
        // Operation bit 4 marks a packet with no valid data; such a packet gets no status bits.
        if ((p.ExtData.State.Operation & 4) ==
                4)
            return;

        // The lead-off byte is masked so it reads as 0..255. Values of 5 or less set Operation bit
        // 2.
        if ((p.RawData.Info[VTInfoPos.INFO_LEAD_OFF] & 0xFF) <= 5)
            p.ExtData.State.Operation |= 2;

        // This is the same Operation bit 1 that obtainBatteryData sets for a low battery.
        if ((p.RawData.SFR & VTSFRMask.BIT_NO_BATTERY) > 0)
            p.ExtData.State.Operation |= 1;

        // SOS raises Severe bit 8 only when detectNSCall is true.
        if ((p.RawData.SFR & VTSFRMask.BIT_SOS) > 0 && detectNSCall) {
            p.ExtData.State.Severe |= 8;
        }
    }

    /**
     * Populates the battery level in the packet and sets a flag when the
     * battery is low.
     */
    public void obtainBatteryData(PacketData p) {
        // Only valid packets feed the ADC. The level below is still reported from the last value
        // stored.
        if ((p.ExtData.State.Operation & 4) !=
                4) {
            this.mBatLevelMgr.setADCValue(p.RawData.Info[VTInfoPos.BAT_ADC]);
        }

        int level = this.mBatLevelMgr.getLevel();
        // The battery level is stored in EventCount[13], cast to a byte.
        p.EventCount[13] = (byte) level;
        if (this.mBatLevelMgr.isBatteryLow()) {
            p.ExtData.State.Operation |= 1;
        }
    }

    // 모니터 및 분석 모듈들
    private LimitCmpMgr mLimitCmpMgr;
    private BatLevelMgr mBatLevelMgr = new BatLevelMgr();
    private SensorCountMgr mSensorCountMgr = null;
    private DataQueueMgr mDataQueueMgr = null;
    private MultiDataQueueMgr mMultiDataQueueMgr = null; // 모든 리드 큐
    private NxtReqKeeper mNxtReqKeeper = new NxtReqKeeper(); // 원시 정보 저장소
    private AudioEventCollector mAudioEventCollector = null;

    // 패널 및 uID 정보
    private int mPanelId;
    private int mNID;
    private int mRID;
    private int mBID;
    private int mSlot;

}
