/*
 * Keeps the latest NXT request record of each command type (1 periodic, 2 external device, 3
 * registration), together with the time it was stored, and later writes selected bytes of those
 * records into a parsed PacketData. keep() sorts incoming NxtInfo by Payload.Cmd into one of three
 * NxtReqKeepInfo holders, and the restore methods read those same holders, so a restore only
 * carries new data after keep() has stored it. A separate serial number, set through a constructor
 * or updateSerialNumber, yields a one-byte check value. checkSerialNumber compares that value with
 * a packet's SNL byte.
 */
package com.branoro.vitalsign.logic;

import android.util.Log;

import com.branoro.vitalsign.comm.NxtStruct;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.VTInfoPos;

/**
 * 保存NXT请求数据（周期、第三方设备、注册），并在组包后还原到数据封包中.
 */
public class NxtReqKeeper  {

	private String serialNumber;
	/**
	 * Value of the last two hex digits of serialNumber. It stays 0 until a serial of two or more
	 * characters is set, and it is 0 when those digits do not parse.
	 */
	private int serialNumberCheck;
	
	private NxtReqKeepInfo infoExtDev;
	private NxtReqKeepInfo infoRegistration;
	private NxtReqKeepInfo infoPeriodic;	
	
	/**
	 * Low nibble of Content[7] from the previous external-device record, and the nibble written in
	 * its place. The toggle alternates between 0x03 and 0x0C because each flip XORs it with 0x0F.
	 */
	private byte prevExtDevIncrement;
	private byte prevExtDevToggle;
	
	/**
	 * 构造函数.
	 * 默认构造函数只初始化数据封包资料存储的容器.
	 */
	public NxtReqKeeper() {
		init();
	}
	
	/**
	 * 构造函数.
	 * 构造函数支持传递序号，这样后续操作不必提供序号资料.
	 * @param sn 序号
	 */
	public NxtReqKeeper(String sn) {
		init();
		updateSerialNumber(sn);
	}
	
	/**
	 * 初始化容器.
	 */
	private void init() {
		infoRegistration = new NxtReqKeepInfo();
		
		infoExtDev = new NxtReqKeepInfo();
		
		infoPeriodic = new NxtReqKeepInfo();
		// The periodic holder is pre-filled and timestamped, so restorePeriodicInfo already writes
		// data before any Cmd 1 record arrives. BAT_ADC then receives -1 (0xFF).
		infoPeriodic.info.Payload.Content[1] = -1;
		infoPeriodic.timestamp = System.currentTimeMillis();
		
		prevExtDevIncrement = 0x00;
		prevExtDevToggle = 0x03;		
	}
	
	/**
	 * 根据新提供的卡号更新卡号校验资料.
	 * <pre>
	 * 校验值取卡号末两位的十六进制数值，解析失败时为0.
	 * </pre>
	 * @param sn 卡号
	 */
	public void updateSerialNumber(String sn) {
		if ((sn == null) || (sn.length() <= 0)) {
			return;
		}
		
		serialNumber = sn;

		// A one-character serial is stored but keeps the previous check value. Example: "ABC12F"
		// gives "2F" and a check of 47, while "12XY" fails to parse and gives 0.
		if (serialNumber.length() >= 2) {
			String hex = sn.substring(sn.length() - 2);
			try {
				serialNumberCheck = Integer.parseInt(hex, 16);
			}
			catch(NumberFormatException nfe) {
				serialNumberCheck = 0;
				System.err.println("Failed to parse SN checksum: " + hex);
			}			
		}
	}
	
	// 取得目前保存的卡号
	public String getCurrentSerialNumber()
	{
		return serialNumber;
	}
	
	/**
	 * 保存NXT数据.
	 * @param info NXT数据
	 */
	public void keep(NxtStruct.NxtInfo info) {
		if ((info == null) || (info.Payload == null)) {
			return;
		}
				
		// Commands other than 1, 2 and 3 are ignored, and each kept record replaces the previous
		// one of its type and restamps it.
		if ( (info.Payload.Cmd) == 1) {
			print(info);
			this.infoPeriodic.info.copyFrom(info);
			this.infoPeriodic.timestamp = System.currentTimeMillis();
		}
		else if ((info.Payload.Cmd) == 2) {
			print(info);
			
			this.infoExtDev.info.copyFrom(info);
			this.infoExtDev.timestamp = System.currentTimeMillis();

			// Example: previous increment 0 and Content[7] 0x51 give curInc 1. The toggle flips
			// from 0x03 to 0x0C, and the kept record's Content[7] becomes 0x5C. A following record
			// that again has increment 1 keeps its received Content[7].
			byte curInc = (byte)(info.Payload.Content[7] & 0x0F);
						
			// 若新的 Ext Data 的 Increment 改变，则翻转 Toggle bits,
			// 否则不变。
			if (curInc != this.prevExtDevIncrement) {
				prevExtDevToggle = (byte)(0x0F ^ (int)prevExtDevToggle);
				infoExtDev.info.Payload.Content[7] = (byte)(infoExtDev.info.Payload.Content[7] & (~0x0F));
				infoExtDev.info.Payload.Content[7] = (byte)(infoExtDev.info.Payload.Content[7] | prevExtDevToggle);
			}
			
			// Updated on every Cmd 2 record, so only a change between consecutive records triggers
			// a flip.
			prevExtDevIncrement = curInc;
									
		}
		else if ((info.Payload.Cmd)== 3) {
			Log.v("NxtInfo",String.format("NxtReqKeeper,CMD=0x03,BID:%02X",info.Payload.BID));
			
			this.infoRegistration.info.copyFrom(info);
			this.infoRegistration.timestamp = System.currentTimeMillis();
		}
	}

	private void print(NxtStruct.NxtInfo info) {
		if (info.Payload.Cmd == 1) {
			Log.v("NxtInfo",String.format("NxtReqKeeper,Catch Periodic (1min) Info Data, NRB=%02X_%02X_%02X_SN=%02X_%02X_%02X_%02X_%02X_%02X_%n",
							info.Payload.NID,
							info.Payload.RID,
							info.Payload.BID,
							info.Payload.Content[15],
							info.Payload.Content[16],
							info.Payload.Content[17],
							info.Payload.Content[18],
							info.Payload.Content[19],
							info.Payload.Content[20]));
			
		} 
		else if (info.Payload.Cmd == 2) {
			Log.v("NxtInfo",
					String.format("Catch/Keep Ext Dev Data, NRB=%02X_%02X_%02X_EXT_[%02X_%02X_%02X]_[%02X_%02X_%02X]_[%02X_%02X_%02X]_%n",
							info.Payload.NID,
							info.Payload.RID,
							info.Payload.BID,
							info.Payload.Content[6],
							info.Payload.Content[7],
							info.Payload.Content[8],
							info.Payload.Content[9],
							info.Payload.Content[10],
							info.Payload.Content[11],
							info.Payload.Content[12],
							info.Payload.Content[13],
							info.Payload.Content[14]));
			
		} 
	}	
	
	/**
	 * 比对是否有相同的序号资料.
	 * @param nxtPk NXT封包
	 * @return 若数据包的序号资料与保存的序号资料相同则返回true，否则返回false
	 */
	public boolean checkSerialNumber(NxtStruct.NxtPacket nxtPk) {
		if ((nxtPk == null) || (nxtPk.Payload == null)) {
			return false;
		}
		
		// Both sides are masked to their low byte, so a negative SNL byte compares as 0..255. For
		// example, SNL (byte)0x2F matches a check value of 47.
		if (((int)nxtPk.Payload.SNL & 0x000000FF) != (this.serialNumberCheck & 0x000000FF)) {
			System.out.printf("CheckSN.failure, SNL=%02X, m_nSNChk=%02X%n",
					nxtPk.Payload.SNL & 0x000000FF, this.serialNumberCheck & 0x000000FF);
			return false;
		}
		return true;		
	}
	
	/**
	 * 针对NXT数据比对是否有相同的序号资料.
	 * @param info NXT数据
	 * @return 若数据包的序号资料与保存的序号资料相同则返回true，否则返回false
	 */
	public boolean checkSerialNumber(NxtStruct.NxtInfo info) {
		if ((info == null) || (info.Payload == null)) {
			return false;
		}
		
		// Same comparison as the packet overload, but a mismatch is not logged.
		if (((int)info.Payload.SNL & 0x000000FF) != (this.serialNumberCheck & 0x000000FF)) {
			return false;
		}
				
		return true;		
	}
	
	/**
	 * 还原注册讯息.
	 * @param pk 解析好的数据封包
	 */
	public void restoreRegInfo(PacketData pk) {
		if ((pk == null) || (pk.RawData == null)) {
			return;
		}
		
		// 未初始化，则啥都不干
		if (infoRegistration.timestamp == 0) {
			return;
		}
		
		// 若存放有多久的时间上限(这里是10秒)则将无效的注册资料清除
		if ((System.currentTimeMillis() - infoRegistration.timestamp) < 10000) {
			// 数据未过时，可用
			if (infoRegistration.info.Payload.Cmd == 3) {
				System.arraycopy(infoRegistration.info.Payload.Content,
						15,
						pk.RawData.Info,
						VTInfoPos.SENSOR_SN0, 6);
				pk.RawData.Info[VTInfoPos.REG_CMD] = 0X2A;
			}
		}
		else {
			// 数据过时,扔掉,然后将之清除
			infoRegistration = new NxtReqKeepInfo();			
		}
	}
	
	/**
	 * 还原第三方设备讯息.
	 * @param pk 解析好的数据封包
	 */
	public void restoreExtDevInfo(PacketData pk) {
		if ((pk == null) || (pk.RawData == null)) {
			return;
		}
						
		// 已经过时的资料也没有问题，不需检查时间是否有效
		System.arraycopy(infoExtDev.info.Payload.Content, 0, 
				pk.RawData.Info, 
				4, 18);
		
		Log.v("NxtInfo",
				String.format("Catch/Restore Ext Dev Data, NRB=%02X_%02X_%02X_EXT_[%02X_%02X_%02X]_[%02X_%02X_%02X]_[%02X_%02X_%02X]_%n",
						infoExtDev.info.Payload.NID,
						infoExtDev.info.Payload.RID,
						infoExtDev.info.Payload.BID,
						infoExtDev.info.Payload.Content[6],
						infoExtDev.info.Payload.Content[7],
						infoExtDev.info.Payload.Content[8],
						infoExtDev.info.Payload.Content[9],
						infoExtDev.info.Payload.Content[10],
						infoExtDev.info.Payload.Content[11],
						infoExtDev.info.Payload.Content[12],
						infoExtDev.info.Payload.Content[13],
						infoExtDev.info.Payload.Content[14]));
	
	}
	
	/**
	 * 还原周期讯息.
	 * @param pk 解析好的数据封包
	 */
	public void restorePeriodicInfo(PacketData pk) {
		if ((pk == null) || (pk.RawData == null)) {
			return;
		}
		
		// 未初始化，则啥都不干
		if (infoPeriodic.timestamp == 0) {
			return;
		}
					
		// 已经过时的资料也没有问题，不需检查时间是否有效
		pk.RawData.Info[VTInfoPos.INFO_TP] = infoPeriodic.info.Payload.Content[0];
		pk.RawData.Info[VTInfoPos.BAT_ADC] = infoPeriodic.info.Payload.Content[1];
	}
	
	/**
	 * 保存的NXT数据.
	 */
	private static class NxtReqKeepInfo {
		NxtStruct.NxtInfo info = new NxtStruct.NxtInfo();
		long timestamp = 0;
	}	
	
}
