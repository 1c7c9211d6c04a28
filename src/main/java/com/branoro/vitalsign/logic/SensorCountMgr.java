/*
 * Tracks one sensor's packet flow. keepPacket records the arrival time, the two-byte sensor count
 * and a full copy of the packet, and checkDisconnect, called periodically by the owner, measures
 * the time since that arrival. Once the gap exceeds one whole second, the virtual count advances
 * on each call. At 7 or 8 seconds the corrector is asked to prepare, and beyond 8 seconds a
 * square-wave packet is built from the last sample and handed to it. isRedundant separately
 * remembers the last count it was given.
 */
package com.branoro.vitalsign.logic;

import android.util.Log;

import com.branoro.vitalsign.comm.IPacketCorrectable;
import com.branoro.vitalsign.data.PacketData;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 计数管理.
 * <pre>
 * 记录感测器计数及最后一笔封包，调用端定时调用 checkDisconnect() 检查封包是否中断，
 * 中断超过8秒时生成人工波形封包交给校正模块.
 * </pre>
 */
public class SensorCountMgr {
	
	private int mNID = -1;
	private int mRID = -1;
	private int mBID = -1;
	/**
	 * A 12-bit ADC gives mSqrAmplitude 4096, so the artificial wave swings 2048 above and below
	 * its base.
	 */
	private int mADC = 12;
	private int mSqrAmplitude = 0;
	
	/**
	 * Also set in the constructor, so the gap is measured from creation until the first packet
	 * arrives.
	 */
	private long mLastArrivedTS = 0;
		
	/**
	 * isRedundant only reports a repeat of a non-negative count, so this starting -1 never
	 * matches.
	 */
	private final AtomicInteger mNonRedundantCount = new AtomicInteger(-1);
	
	private final AtomicInteger mSensorCount = new AtomicInteger(-1);
	private final AtomicInteger mSensorCountVirtual = new AtomicInteger(-1);
	
	private IPacketCorrectable mPacketDisconnCorrector = null;
	
	private PacketData mPacketLast;
	
	public SensorCountMgr(int NID, int RID, int BID) {
		mNID = NID;
		mRID = RID;
		mBID = BID;
		mADC = 12;
		mSqrAmplitude = (int)Math.pow(2, mADC);
		mPacketLast = new PacketData();
		mLastArrivedTS = System.currentTimeMillis();
	}
	
	public void setPacketDisconnCorrector(IPacketCorrectable corrector) {
		mPacketDisconnCorrector = corrector;
	}
	
	public void keepPacket(PacketData pk) {

		mLastArrivedTS = System.currentTimeMillis();
		// The sensor count takes Info[25] as its high byte and Info[35] as its low byte. For
		// example, 0x01 and 0x23 give 0x0123 (291), and both counters resync to that value.
		pk.SensorCount = (( pk.RawData.Info[25] & 0x000000FF) << 8) | (pk.RawData.Info[35] & 0x000000FF);
		
		int ssv = mSensorCountVirtual.getAndSet(pk.SensorCount);
		int ss = mSensorCount.getAndSet(pk.SensorCount);
		
		Log.v("CorrectPk",String.format("keepPacket@SSCntMgr, ssv:%d,ss:%d",ssv, ss));

		// 保存最后一笔封包，供断线时生成人工波形
		if (mPacketLast == null) {
			mPacketLast = new PacketData();
		}
		
		// The kept packet is overwritten field by field. The copies use pk's array lengths, so
		// mPacketLast's arrays must be at least as long.
		mPacketLast.RawData.headA = pk.RawData.headA;
		mPacketLast.RawData.headB = pk.RawData.headB;
		mPacketLast.RawData.ChkSum = pk.RawData.ChkSum;
		mPacketLast.RawData.NStationID = pk.RawData.NStationID;
		mPacketLast.RawData.RAntennaID = pk.RawData.RAntennaID;
		mPacketLast.RawData.BSlaveID = pk.RawData.BSlaveID;
		mPacketLast.RawData.SFR = pk.RawData.SFR;
		mPacketLast.RawData.length = pk.RawData.length;
		mPacketLast.RawData.Per = pk.RawData.Per;
		mPacketLast.RawData.LongCks = pk.RawData.LongCks;
		mPacketLast.RawData.sum = pk.RawData.sum;
		mPacketLast.RawData.pos = pk.RawData.pos;
		System.arraycopy(pk.RawData.Info, 0, mPacketLast.RawData.Info, 0, pk.RawData.Info.length);
		System.arraycopy(pk.RawData.RAW, 0, mPacketLast.RawData.RAW, 0, pk.RawData.RAW.length);
		System.arraycopy(pk.RawData.ErrCk, 0, mPacketLast.RawData.ErrCk, 0, pk.RawData.ErrCk.length);
		mPacketLast.PacketCount = pk.PacketCount;
		mPacketLast.SensorCount = pk.SensorCount;
		mPacketLast.Src = pk.Src;
		mPacketLast.PacketTS = pk.PacketTS;
		System.arraycopy(pk.BstSN, 0, mPacketLast.BstSN, 0, pk.BstSN.length);
		System.arraycopy(pk.RegSN, 0, mPacketLast.RegSN, 0, pk.RegSN.length);
		System.arraycopy(pk.GhostSN, 0, mPacketLast.GhostSN, 0, pk.GhostSN.length);
		System.arraycopy(pk.LaunchTk, 0, mPacketLast.LaunchTk, 0, pk.LaunchTk.length);
		System.arraycopy(pk.EventCount, 0, mPacketLast.EventCount, 0, pk.EventCount.length);
		System.arraycopy(pk.Spike, 0, mPacketLast.Spike, 0, pk.Spike.length);
		System.arraycopy(pk.Annotate, 0, mPacketLast.Annotate, 0, pk.Annotate.length);
		System.arraycopy(pk.Peak, 0, mPacketLast.Peak, 0, pk.Peak.length);
		System.arraycopy(pk.DateTime, 0, mPacketLast.DateTime, 0, pk.DateTime.length);
		System.arraycopy(pk.RAW16, 0, mPacketLast.RAW16, 0, pk.RAW16.length);
		
	}
	
	public boolean isRedundant(int sscnt) {
		int curCnt = mNonRedundantCount.getAndSet(sscnt);
		// Example: 5 followed by 5 gives true, and 5 followed by 6 gives false. The first call
		// always gives false because the stored -1 fails the non-negative test.
		return ((sscnt == curCnt)&&(curCnt >= 0)) ? true : false;
	}
		
	// 检查封包是否中断，必要时补发人工封包
	public void checkDisconnect() {

		long now = System.currentTimeMillis();
		// Integer division truncates, so 1999 ms gives 1 and no increment. While the gap lasts,
		// the virtual count then rises once per call.
		long diff_s = (now - mLastArrivedTS) / 1000;
		
		// 超过1秒未收到封包则虚拟计数加一
		if (diff_s > 1) {
			mSensorCountVirtual.incrementAndGet();
		}
				
		// With whole seconds, this window holds 7 and 8. The real count is resynced to the virtual
		// one before the corrector's preCorrectPacket is called.
		if ((diff_s > 6.4f) && (diff_s <= 8)) {
			
			int ssv = mSensorCountVirtual.get();
			int ss = mSensorCount.getAndSet(ssv);
			int diff = ssv - ss;
			
			Log.v("CorrectPk",String.format("preCorrectPacket,diff:%d, ssv:%d,ss:%d", diff, ssv, ss));
			if (mPacketDisconnCorrector != null) {
				mPacketDisconnCorrector.preCorrectPacket(1);
			}
		}
		else if (diff_s > 8) {

			if (mPacketDisconnCorrector != null) {

				// A new packet is built on every call while the gap exceeds 8 seconds, so the
				// corrector receives one packet per call.
				PacketData pkToSend = new PacketData();
				pkToSend.RawData.headA = (byte)0xEB;
				pkToSend.RawData.headB = (byte)0x77;

				// The first 120 samples sit 2048 above the last kept sample and the next 120 sit
				// 2048 below it. For example, a last sample of 500 gives 2548, then -1548.
				for (int i = 0; i < 120; ++i) {
					pkToSend.RawData.RAW[i] = (short)(mPacketLast.RawData.RAW[239] + mSqrAmplitude / 2);
					pkToSend.RawData.RAW[i + 120] = (short)(mPacketLast.RawData.RAW[239] - mSqrAmplitude / 2);
				}

				pkToSend.RawData.NStationID  = (byte)mNID;
				pkToSend.RawData.RAntennaID  = (byte)mRID;
				pkToSend.RawData.BSlaveID = (byte)mBID;
				
				int ssv = mSensorCountVirtual.get();
				int ss = mSensorCount.getAndSet(ssv);
				int diff = ssv - ss;
				
				pkToSend.SensorCount = ssv;
				
				// The count is split into the same Info[25] and Info[35] bytes that keepPacket
				// reads back. For example, 0x0123 becomes 0x01 and 0x23.
				pkToSend.RawData.Info[35] = (byte)(ssv & 0x000000FF);
				pkToSend.RawData.Info[25] = (byte)((ssv & 0x0000FF00) >> 8);
				
				pkToSend.ExtData.State.Operation |= 4; // 标记为断线补充的封包
				
				
				Log.v("CorrectPk",String.format("diff_s>8,prepare artificial wave ,diff:%d, ssv:%d,ss:%d", diff, ssv, ss));
				mPacketDisconnCorrector.correctPacket(pkToSend);				
			}
		}
	}
	
}
