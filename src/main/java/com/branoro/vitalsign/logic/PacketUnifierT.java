/*
 * Fills a PacketData in the older protocol layout from one NXT packet. It sets the header bytes
 * and the station, antenna and sensor ids, fixed Info fields, wave type, and lead-off and battery
 * flags. It then copies the waveform samples, which ResolutionShifter rescales before swGain is
 * applied. The six serial bytes and the matching hex string in BstSN are built last, from fixed
 * bytes plus the packet's SNL. getRegSN and the dump helpers only format strings.
 */
package com.branoro.vitalsign.logic;

import android.util.Log;

import com.branoro.vitalsign.comm.NxtStruct;
import com.branoro.vitalsign.comm.ResolutionShifter;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.VTInfoPos;

/**
 * 数据封包协议处理类.
 * <pre>
 * 将NXT封包资料转换为传统协议的数据封包.
 * </pre>
 */
public class PacketUnifierT {

	private static String TAG = "PacketUnifierT";
	
	/**
	 * 转换NXT数据.
	 * @param pk 转换后的数据结果
	 * @param pNxt 源资料
	 * @param locNID 定位的站序资料
	 * @param locRID 定位的天线资料
	 * @param locBID 定位的感测器序号
	 * @param swGain 数据缩放比例
	 */
	public static void convert(PacketData pk, NxtStruct.NxtPacket pNxt,int locNID,int locRID,int locBID,float swGain){

		pk.RawData.headA = (byte) 0xEB; // 原始资料
		pk.RawData.headB = (byte) 0x90; // 原始资料
		pk.RawData.NStationID = pNxt.Payload.NID; // 原始资料
		pk.RawData.RAntennaID = pNxt.Payload.RID; // 原始资料
		// Only the low nibble of BID is kept as the slave id. Its top bit is checked separately
		// below to choose headB.
		pk.RawData.BSlaveID = (byte) (pNxt.Payload.BID & 0x0F); // 原始资料
		
		// 给出信息
		
		pk.RawData.Info[VTInfoPos.SENSOR_TYPE] = 0x01;
		pk.RawData.Info[VTInfoPos.FW_VER_MAIN] = 0x06; 
		pk.RawData.Info[VTInfoPos.PRODUCT_LINE] = 0x20;
		// Wave type is the top two bits of Gain, and Gain's low six bits go to GAIN. For example,
		// Gain 0x85 gives wave type 2 and GAIN 0x05.
		int nWaveType = (pNxt.Payload.Gain & 0xC0) >> 6;
		// OR keeps any bits already set in pk's WAVE_TYPE byte, and LEAD_TYPE below is written the
		// same way.
		pk.RawData.Info[VTInfoPos.WAVE_TYPE] |= (byte) (nWaveType);
		pk.RawData.Info[VTInfoPos.INFO_HR] = pNxt.Payload.HR;
		// The two SSCnt bytes are written in swapped order.
		pk.RawData.Info[VTInfoPos.SSCNT0] = pNxt.Payload.SSCnt[1];
		pk.RawData.Info[VTInfoPos.SSCNT1] = pNxt.Payload.SSCnt[0];
		pk.RawData.Info[VTInfoPos.SSCNT2] = (byte)0x00;		

		pk.RawData.Info[VTInfoPos.INFO_LEAD_OFF] = (byte) 0xFF; // 导联脱落 -1,不需要改变
		
		
		// 波形类型0取 SigSat 位0-1 判断导联脱落，波形类型2取位0-5 判断
		if (nWaveType == 0) {
			boolean ldOffChk = (pNxt.Payload.SigSat & 0x03) == 0x01;
			pk.RawData.Info[VTInfoPos.INFO_LEAD_OFF] = (ldOffChk) ? (byte) (0x00) : (byte)(0xFF);
		}
		else if (nWaveType == 2) {
			boolean ldOffChk0_RA = (pNxt.Payload.SigSat & 0x03) == 0x01;
			boolean ldOffChk1_LA = (pNxt.Payload.SigSat & 0x0C) == 0x04;
			boolean ldOffChk2_V = (pNxt.Payload.SigSat & 0x30) == 0x20;

			boolean ldOffChk = (ldOffChk0_RA) || (ldOffChk1_LA) || (ldOffChk2_V);
			pk.RawData.Info[VTInfoPos.INFO_LEAD_OFF] = (ldOffChk) ? (byte) (0x00) : (byte) (0xFF);
			pk.RawData.Info[VTInfoPos.SSCNT2] = (byte) (pNxt.Payload.SFR & 0x03);
		}
		
		// SFR bit 0 set gives BAT_ADC 0x00, and clear gives 0xFF. SFR bit 4 ORs 0x04 into
		// RawData.SFR and leaves its other bits as they are.
		pk.RawData.Info[VTInfoPos.BAT_ADC] = ((pNxt.Payload.SFR & 0x01) > 0)? (byte) 0x00 : (byte) 0xFF; // PIC_LB_FLAG.
		pk.RawData.SFR |= ((pNxt.Payload.SFR & 0x10) > 0)? 0x04 : 0x00;
		
		if ((pNxt.Payload.BID & 0x80) == 0x80) {
			pk.RawData.headB = 0x79; // 新卡头部封包B的值
		}	
		
		pk.RawData.Info[VTInfoPos.GAIN] = (byte) (pNxt.Payload.Gain & 0x3F); // 原始资料
		pk.RawData.Info[VTInfoPos.LOC_NID] = (byte) locNID; // 原始资料
		pk.RawData.Info[VTInfoPos.LOC_RID] = (byte) locRID; // 原始资料
		pk.RawData.Info[VTInfoPos.LOC_BID] = (byte) locBID; // 原始资料
		
		// 导联类型直接沿用波形类型
		pk.RawData.Info[VTInfoPos.LEAD_TYPE] |= (byte) nWaveType;

		// Wave type 0 counts as one lead, and types 1 to 3 count as three.
		pk.ExtData.LeadCount = (short) (nWaveType != 0 ? 3 : 1);
		pk.ExtData.HR = (short) (pNxt.Payload.HR & 0xFF);

		Log.v("SignalService", String.format("PacketUnifierT , PK_%02X%02X%02X,wave[0]=%02X,wave.length:%d"
				,pNxt.Payload.NID
				,pNxt.Payload.RID
				,pNxt.Payload.BID
				,pNxt.Payload.Wave[0]
				,pNxt.Payload.Wave.length
				));

		// Samples are copied as unsigned values from 0 to 255, so RawData.RAW must hold at least
		// Wave.length entries.
		for (int i = 0; i < pNxt.Payload.Wave.length; ++i) {
			pk.RawData.RAW[i] = (short) (pNxt.Payload.Wave[i] & 0xFF);
		}

		// 依波形类型转换解析度
		if (nWaveType > 0) {
			ResolutionShifter.ShiftMulti2Bit(pk);
		}
		else {
			ResolutionShifter.Shift2Bit(pk);
		}

		// Each shifted sample is scaled and truncated toward zero, then RAW receives its low 16
		// bits. For example, 1000 * 1.5 gives 1500 and 1001 * 0.5 gives 500.
		for (int i = 0; i < pk.RAW16.length; ++i) {
			pk.RAW16[i] = (int)(pk.RAW16[i] * swGain);
			pk.RawData.RAW[i] = (short) (pk.RAW16[i] & 0xFFFF);
		}
		
		getRegSN(pNxt.Payload.NID, pNxt.Payload.RID, pNxt.Payload.BID & 0x0F);
		
		//序号是6个字节
		pk.RawData.Info[VTInfoPos.SENSOR_SN0] = (byte) 0x2B;
		pk.RawData.Info[VTInfoPos.SENSOR_SN1] = (byte) 0x9D;
		pk.RawData.Info[VTInfoPos.SENSOR_SN2] = (byte) 0xFF;
		pk.RawData.Info[VTInfoPos.SENSOR_SN3] = (byte) 0xFF;
		pk.RawData.Info[VTInfoPos.SENSOR_SN4] = (byte) 0xFF;
		pk.RawData.Info[VTInfoPos.SENSOR_SN5] = pNxt.Payload.SNL;
		
		
		for (int i = 0; i < pk.BstSN.length; ++i) {
			pk.BstSN[i] = '\0'; //SN清除
		}
		String sn = String.format("%02X%02X%02X%02X%02X%02X"
				, pk.RawData.Info[VTInfoPos.SENSOR_SN0] & 0x000000FF
				, pk.RawData.Info[VTInfoPos.SENSOR_SN1] & 0x000000FF
				, pk.RawData.Info[VTInfoPos.SENSOR_SN2] & 0x000000FF
				, pk.RawData.Info[VTInfoPos.SENSOR_SN3] & 0x000000FF
				, pk.RawData.Info[VTInfoPos.SENSOR_SN4] & 0x000000FF
				, pk.RawData.Info[VTInfoPos.SENSOR_SN5] & 0x000000FF
				);
		sn.getChars(0, sn.length(), pk.BstSN, 0);
	}
	
	// Serial Number to Reg.
	public static String getRegSN(int nid, int rid, int bid) {
		// Example: nid 1, rid 2 and bid 3 give 010203_000000000000.
		return String.format("%02X%02X%02X_%02X%02X%02X%02X%02X%02X"
				, nid
				, rid
				, bid
				, 0
				, 0
				, 0
				, 0
				, 0
				, 0
				);
	}
	
	public static String dump(int[] array) {
		StringBuilder sb = new StringBuilder();
		
		// x counts values from 1, so a CRLF follows every twentieth value, for example after the
		// 20th and the 40th.
		int x = 1;
		for (int val : array) {			
			sb.append(String.format("%04X ", val));
			if ((x % 20 == 0) && (x > 1)) {
				sb.append("\r\n");
			}			
			x++;
		}
		
		return sb.toString();
	}
	
	public static String dump(short[] array) {
		StringBuilder sb = new StringBuilder();
		
		int x = 1;
		for (short val : array) {			
			// Values are masked to 16 bits, so a value above 0xFF prints with more than two
			// digits: 0x1234 prints as 1234 and -1 prints as FFFF.
			sb.append(String.format("%02X ", (val & 0xFFFF)));
			if ((x % 20 == 0) && (x > 1)) {
				sb.append("\r\n");
			}			
			x++;
		}
		
		return sb.toString();
	}
	
}
