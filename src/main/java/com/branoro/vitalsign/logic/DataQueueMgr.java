/*
 * Buffers a vital-sign packet stream in bounded queues guarded by one lock: raw samples, one
 * attribute byte per spike bit, whole packets and per-packet extended readings. Producers call
 * addPacket, addData or keepIntact. Readers fetch the newest n entries, and extended readings come
 * back as copies. Separately, sieveExtData keeps the last in-range value of each extended vital in
 * mExtSieve, records whether it came from a paired device, and writes those values back into each
 * packet; cloneSievedData and getUnpairedTypes read that state without taking the lock. Each queue
 * drops its oldest entries once it passes its cap.
 */
package com.branoro.vitalsign.logic;

import android.util.Log;

import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.VTExtData;
import com.branoro.vitalsign.data.VTInfoPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class DataQueueMgr {
  private static final int SPIKE_BYTES_PER_PK = 30; // 240 bits

  /**
   * With 30 bytes per packet this is 19200, the default cap for samples, attribute bytes and
   * packets.
   */
  private static final int DATA_QUEUE_LENGTH_MAX = SPIKE_BYTES_PER_PK * 640; // equal
                                                                             // to
                                                                             // 640
                                                                             // packages

  private static class DataRange {
    /**
     * Bounds used by the sieve. Each check excludes both ends except SpO2, whose maximum is
     * allowed: 100 passes, 0 fails.
     */
    static final short BPS_MIN = 0;
    static final short BPD_MIN = 0;
    static final short BPM_MIN = 0;
    static final short SPO2_MIN = 0;
    static final short GLU_MIN = 0;
    static final float TP_MIN = 0.0f;

    static final short BPS_MAX = 300;
    static final short BPD_MAX = 200;
    static final short BPM_MAX = 200;
    static final short SPO2_MAX = 100;
    static final short GLU_MAX = 600;
    static final float TP_MAX = 50.0f;
  };

  private static class SensorType {
    /**
     * Compared with Info[VTInfoPos.SENSOR_TYPE]; a match lets SpO2 be taken whatever the device
     * type.
     */
    static final byte VM_U_SpO2 = 0x42;
  };

  private static class ExtDeviceType {
    /**
     * Compared with the high nibble of Info[11]. Only EarTp, BP, MIX_BP_SpO2, SpO2 and Glucose get
     * handling in sieveExtData.
     */
    static final byte SpO2 = 4;
    static final byte EarTp = 2;
    static final byte BP = 3;
    static final byte Glucose = 5;
    static final byte MIX_BP_SpO2 = 13;
    static final byte IO = 8;
    static final byte Weight_Height = 7;
    static final byte IVPump = 9;
  };

  private static class VitalType {
    /**
     * Codes stored in VTExtDataCauseItem.VitalType; the _CNT codes are used when the reading came
     * from a paired device.
     */
    static final int EarTp = 22;

    static final int BPSys = 31;
    static final int BPSys_CNT = 32;
    static final int BPDia = 33;
    static final int BPDia_CNT = 34;
    static final int BPMean = 35;
    static final int BPMean_CNT = 36;

    static final int SpO2 = 41;
    static final int SpO2_CNT = 42;

    static final int Glucose = 51;
  };

  private static class VTExtDataCauseItem {
    /**
     * For one vital, whether its last accepted value came from a paired device and which code was
     * stored with it.
     */
    boolean Paired = false;
    int VitalType = 0;
  }

  private static class VTExtDataCause {
    /**
     * BPMean, EarTp and Glucose are recorded too, but getUnpairedTypes only reads BPSystolic,
     * BPDiastolic and SpO2.
     */
    VTExtDataCauseItem BPSystolic = new VTExtDataCauseItem();
    VTExtDataCauseItem BPDiastolic = new VTExtDataCauseItem();
    VTExtDataCauseItem BPMean = new VTExtDataCauseItem();
    VTExtDataCauseItem SpO2 = new VTExtDataCauseItem();
    VTExtDataCauseItem EarTp = new VTExtDataCauseItem();
    VTExtDataCauseItem Glucose = new VTExtDataCauseItem();
  }

  private Deque<Integer> mDqData;
  private Deque<Byte> mDqAttr;
  private Deque<PacketData> mDqPackets;
  /**
   * Guards the four queues and mExtData; the sieve state and the bed and patient strings are used
   * without it.
   */
  private final ReentrantLock mMtxLock;
  private Deque<VTExtData> mDqExtData;
  private VTExtData mExtData;
  /**
   * Last in-range value seen for each sieved vital; a value out of range never overwrites it.
   */
  private VTExtData mExtSieve;
  private VTExtDataCause mExtDataCause;
  private int mQueueLen;

  private int mQueueLenAttr;

  private int mQueueLenExtData;
  private String mStrBed;
  private String mStrPatient;

  public DataQueueMgr() {
    this(DATA_QUEUE_LENGTH_MAX);
  }

  /**
   * The ext-data cap is len / 240: the default 19200 gives 80 entries. A len under 240 gives 0, so
   * each ext entry is removed as soon as it is added.
   */
  public DataQueueMgr(int len) {
    mQueueLen = len;
    mQueueLenAttr = mQueueLen;
    mQueueLenExtData = mQueueLen / 240;
    mDqData = new ArrayDeque<Integer>();
    mDqAttr = new ArrayDeque<Byte>();
    mDqPackets = new ArrayDeque<PacketData>();

    mDqExtData = new ArrayDeque<VTExtData>();
    mMtxLock = new ReentrantLock();
    mExtData = new VTExtData();
    mExtSieve = new VTExtData();
    mExtDataCause = new VTExtDataCause();
    mStrBed = "";
    mStrPatient = "";
  }

  public void addData(int pDataIn) {
    mMtxLock.lock();
    try {
      mDqData.addLast(pDataIn);
      while (mDqData.size() > mQueueLen) {
        mDqData.removeFirst();
      }
    }
    finally {
      mMtxLock.unlock();
    }
  }

  /**
   * Reads pData[0..len-1]. Trimming runs after the whole batch, so a batch larger than the cap
   * keeps only its last mQueueLen values.
   */
  public void addData(int[] pData, int len) {
    mMtxLock.lock();
    try {
      for (int x = 0; x < len; x++) {
        mDqData.addLast(pData[x]);
      }
      while (mDqData.size() > mQueueLen) {
        mDqData.removeFirst();
      }
    }
    finally {
      mMtxLock.unlock();
    }
  }

  /**
   * Appends the packet's raw samples, then eight attribute bytes per spike byte, lowest bit first,
   * then the packet's ExtData reference itself. Each queue is trimmed to its own cap.
   */
  public void addPacket(PacketData pk) {
    mMtxLock.lock();
    try {
      // add data
      for (int x = 0; x < pk.RawData.RAW.length; x++) {
        mDqData.addLast((int) pk.RawData.RAW[x]);
      }
      while (mDqData.size() > mQueueLen) {
        mDqData.removeFirst();
      }

      // n walks 1, 2, 4 ... 0x40 and then (byte) 0x80, which still masks bit 7; the loop stops
      // before it shifts again.
      byte tmpByte, n, offOset;// n: bit mask

      // build attr for the received data, one per spike bit.

      for (int x = 0; x < pk.Spike.length; x++) {
        tmpByte = pk.Spike[x];

        n = 1; // mask start 00000001

        if (tmpByte != 0) {

          // left shift and AND detect two adjacent set bits, such as
          // tmpByte = 0 0 0 1 1 0 0 0
          // tmpByte << 1 = 0 0 1 1 0 0 0 0
          // tmpByte <<1 & tmpByte = 0 0 0 1 0 0 0 0
          offOset = (byte) (1);
          // A byte with any two adjacent set bits marks all its set bits 2, otherwise 1. Example:
          // 0x18 gives 0,0,0,2,2,0,0,0 and 0x05 gives 1,0,1,0,0,0,0,0. The & 0xFF matters for bit
          // 7: 0x80 widens to 0xFFFFFF80, the shift gives 0xFFFFFF00, and the AND leaves
          // 0xFFFFFF00, which the mask clears to 0. Without it a lone bit 7 would count as
          // adjacent.
          if (((tmpByte << 1) & tmpByte & 0xFF) != 0) {
            offOset = (byte) (2);
          }

          for (int ii1 = 0; ii1 < 8; ii1++) {
            // tmpByte is overwritten here, so the bit is tested against pk.Spike[x] and not the
            // earlier value.
            tmpByte = (byte) (pk.Spike[x] & n);

            if (tmpByte != 0) {
              mDqAttr.addLast(offOset);
            }
            else {
              mDqAttr.addLast((byte) 0); // set attr to zero

            }
            n <<= 1;
          }
        }
        else {
          for (int ii2 = 0; ii2 < 8; ii2++) {
            mDqAttr.addLast((byte) 0); // set attr to zero
          }
        }
      }
      while (mDqAttr.size() > mQueueLenAttr) {
        mDqAttr.removeFirst();
      }

      mDqExtData.addLast(pk.ExtData);
      while (mDqExtData.size() > mQueueLenExtData) {
        mDqExtData.removeFirst();
      }
    }
    finally {
      mMtxLock.unlock();
    }
  }

  public void keepExtData(VTExtData pdata) {
    mMtxLock.lock();
    try {
      // Storing a copy means later changes to the caller's object don't reach mExtData.
      mExtData = copyExtData(pdata);
    }
    finally {
      mMtxLock.unlock();
    }
  }

  /**
   * Returns the last n samples, oldest first, each cut to its low 16 bits. It walks the whole
   * deque and skips the first size - n; an n at or above the size returns everything.
   */
  public List<Short> getDataInt16(int n) {
    List<Short> v = new ArrayList<Short>();
    int inc = 0;

    if (n <= 0) {
      return v;
    }

    mMtxLock.lock();
    try {
      int startIndex = 0;
      int size = mDqData.size();
      if (n >= size) {
        startIndex = 0;
      }
      else {
        startIndex = size - n;
      }

      for (Integer i : mDqData) {
        if (inc >= startIndex) {
          v.add(i.shortValue());
        }
        inc++;
      }
    }
    finally {
      mMtxLock.unlock();
    }
    return v;
  }

  /**
   * Same selection as getDataInt16, but as an array sized min(n, size). The first log line reads
   * the size before the lock is taken.
   */
  public short[] getDataArray(int n) {
    short[] result;
    Log.v("Print", String.format("getDataArray,len:%d,mDqData.size:%d", n,
        mDqData.size()));

    if (n <= 0) {
      return new short[0];
    }
    mMtxLock.lock();
    try {

      int inc = 0;
      int startIndex;

      int size = mDqData.size();
      if (n >= size) {
        startIndex = 0;
        result = new short[mDqData.size()];
      }
      else {
        startIndex = mDqData.size() - n;
        result = new short[n];
      }

      int resultIndex = 0;

      for (Integer i : mDqData) {
        if (inc >= startIndex) {
          result[resultIndex] = i.shortValue();
          resultIndex++;
        }
        inc++;
      }
      Log.v("Print", String.format("getDataArray,result:%s", dump(result)));
    }
    finally {
      mMtxLock.unlock();
    }
    return result;
  }

  /**
   * Four hex digits per value; & 0xFFFF keeps a negative short from sign-extending, so -1 prints
   * as FFFF. A line break follows every 20th value.
   */
  public static String dump(short[] shorts) {
    StringBuilder sb = new StringBuilder();
    int x = 1;
    for (short i : shorts) {
      sb.append(String.format("%04X ", Integer.valueOf(i & 0xFFFF)));
      if (x % 20 == 0 && x > 1) {
        sb.append("\r\n");
      }
      x++;
    }
    return sb.toString();
  }

  /**
   * Returns the last n attribute bytes, oldest first, with the same start rule as getDataInt16.
   */
  public List<Byte> getAttrData(int n) {
    int inc = 0;
    List<Byte> v = new ArrayList<Byte>();
    if (n <= 0) {
      return v;
    }

    mMtxLock.lock();
    try {

      int startIndex = 0;
      int size = mDqAttr.size();
      if (n >= size) {
        startIndex = 0;
      }
      else {
        startIndex = size - n;
      }

      for (Byte b : mDqAttr) {
        if (inc >= startIndex) {
          v.add(b);
        }
        inc++;
      }
    }
    finally {
      mMtxLock.unlock();
    }
    return v;
  }

  /**
   * Copies of the last n ext-data entries, oldest first. An exception while copying is swallowed,
   * and the entries copied so far are returned.
   */
  public List<VTExtData> getLastExtDataQueue(int n) {
    List<VTExtData> v = new ArrayList<VTExtData>();
    if (n <= 0) {
      return v;
    }

    mMtxLock.lock();
    try {

      int tempIndex = 0;
      int size = mDqExtData.size();
      if (n >= size) {
        tempIndex = 0;
      }
      else {
        tempIndex = size - n;
      }

      if (tempIndex >= mDqExtData.size()) {
        tempIndex = mDqExtData.size() - 1;
      }

      int ii = 0;
      try {
        for (VTExtData b : mDqExtData) {
          if (ii >= tempIndex) {
            // Stops once n copies are held.
            if (v.size() < n) {
              VTExtData data = copyExtData(b);
              v.add(data);
            }
            else {
              break;
            }
          }
          ii++;
        }
      }
      catch (Exception e) {
      }
    }
    finally {
      mMtxLock.unlock();
    }
    return v;
  }

  public List<VTExtData> getExtDataQueue(int n, int stride) {
    List<VTExtData> v = new ArrayList<VTExtData>();

    if (n <= 0){
      return v;
    }

    mMtxLock.lock();
    try {

      // Another example, with the window larger than the queue: size 25, n 50, stride 10 starts at
      // 0, takes index 9, then 19, and stops at 29, so it returns 2 entries although n / 10 is 5.
      int tempIndex = 0;
      int size = mDqExtData.size();
      if (n >= size) {
        tempIndex = 0;
      } else {
        tempIndex = size - n;
      }
      // The first entry taken is the stride-th one of the last n. Example: size 80, n 50, stride 10
      // gives start 30, first index 39, then 49, 59, 69, 79, which is n / 10 = 5 entries. When n
      // is under 10, the list is empty.
      tempIndex = tempIndex + stride - 1;
      // Example: size 5, n 20, stride 10 gives 9, clamped to 4, so only the newest entry is taken.
      // On an empty deque the index becomes -1, get(-1) throws, and the catch returns the empty
      // list.
      if (tempIndex >= mDqExtData.size())
        tempIndex = mDqExtData.size() - 1;
      try {
        // take every stride-th entry, at most n / 10 of them
        int rindex = n / 10;
        int index = tempIndex;
        // Snapshot into a list so entries can be read by index.
        List<VTExtData> arrData = new ArrayList<VTExtData>(mDqExtData);
        for (int x = 0; x < rindex; x++) {
          if (index < arrData.size()) {
            VTExtData data = copyExtData(arrData.get(index));
            v.add(data);
            index = index + stride;
            if (index >= arrData.size())
              break;
          }
          else
            break;
        }
      }
      catch (Exception e) {
      }
    }
    finally {
      mMtxLock.unlock();
    }
    return v;
  }

  public List<VTExtData> getExtDataQueue(int n) {
    // Default stride of 10, which matches the n / 10 count.
    return getExtDataQueue(n, 10);
  }

  public VTExtData getExtData() {
    mMtxLock.lock();
    try {

      // Returns a copy, so callers can't change the kept reading.
      return copyExtData(mExtData);
    }
    finally {
      mMtxLock.unlock();
    }
  }

  /**
   * Stores the packet reference, capped at mQueueLen like the samples.
   */
  public void keepIntact(PacketData pk) {
    mMtxLock.lock();
    try {

      mDqPackets.addLast(pk);
      while (mDqPackets.size() > mQueueLen) {
        mDqPackets.removeFirst();
      }

    }
    finally {
      mMtxLock.unlock();
    }
  }

  /**
   * Returns the stored packet itself, not a copy, or a new PacketData when none is held.
   */
  public PacketData getLastPacket() {
    mMtxLock.lock();
    try {
      if (mDqPackets.size() > 0) {
        return mDqPackets.getLast();
      }
      else {
        return new PacketData();
      }
    }
    finally {
      mMtxLock.unlock();
    }
  }

  /**
   * The device type is the high nibble of Info[11]: 0x3_ gives BP and 0xD_ gives MIX_BP_SpO2. Each
   * in-range value updates mExtSieve and its cause record, and an out-of-range value leaves the
   * earlier one. Then every in-range sieved value is written back into p.ExtData, so the packet
   * carries the last good reading for each vital even when its own value was bad.
   */
  public void sieveExtData(PacketData p) {
    byte type =
        (byte) ((p.RawData.Info[11] & 0xF0) >> 4);
    boolean paired = false;

    // (byte) 0xFE is -2, so it compares correctly with the signed Info byte.
    if (p.RawData.Info[VTInfoPos.PAIRED_DEV] == (byte) (0xFE))
      paired = true;

    if (p.RawData.Info[VTInfoPos.SENSOR_TYPE] == SensorType.VM_U_SpO2) {
      if (p.ExtData.SpO2 > DataRange.SPO2_MIN
          && p.ExtData.SpO2 <= DataRange.SPO2_MAX) {
        mExtSieve.SpO2 = p.ExtData.SpO2;
        mExtDataCause.SpO2.Paired = paired;
        mExtDataCause.SpO2.VitalType =
            paired ? VitalType.SpO2_CNT : VitalType.SpO2;
      }
    }

    switch (type) {
      case ExtDeviceType.EarTp:
        if (p.ExtData.EarTp > DataRange.TP_MIN
            && p.ExtData.EarTp < DataRange.TP_MAX) {
          mExtSieve.EarTp = p.ExtData.EarTp;
          mExtDataCause.EarTp.Paired = paired;
          mExtDataCause.EarTp.VitalType = VitalType.EarTp;
        }
        break;
      case ExtDeviceType.BP:
      case ExtDeviceType.MIX_BP_SpO2:
        processBPData(p, paired);
        break;
    }

    // A MIX device takes its SpO2 here, after its BP values above; other types take SpO2 or
    // Glucose in the switch below.
    if (type == ExtDeviceType.MIX_BP_SpO2) {
      if (p.ExtData.SpO2 > DataRange.SPO2_MIN
          && p.ExtData.SpO2 <= DataRange.SPO2_MAX) {
        mExtSieve.SpO2 = p.ExtData.SpO2;
        mExtDataCause.SpO2.Paired = paired;
        mExtDataCause.SpO2.VitalType =
            paired ? VitalType.SpO2_CNT : VitalType.SpO2;
      }
    }

    else {

      switch (type) {
        case ExtDeviceType.SpO2:
          if (p.ExtData.SpO2 > DataRange.SPO2_MIN
              && p.ExtData.SpO2 <= DataRange.SPO2_MAX) {
            mExtSieve.SpO2 = p.ExtData.SpO2;
            mExtDataCause.SpO2.Paired = paired;
            mExtDataCause.SpO2.VitalType =
                paired ? VitalType.SpO2_CNT : VitalType.SpO2;
          }
          break;
        case ExtDeviceType.Glucose:
          if (p.ExtData.Glucose > DataRange.GLU_MIN
              && p.ExtData.Glucose < DataRange.GLU_MAX) {
            mExtSieve.Glucose = p.ExtData.Glucose;
            mExtDataCause.Glucose.Paired = paired;
            mExtDataCause.Glucose.VitalType = VitalType.Glucose;
          }
          break;
      }

    }

    // The write-back uses the same bounds as acceptance, so a sieve value that was never set is
    // written only if its starting value is in range.
    if (mExtSieve.BPSystolic > DataRange.BPS_MIN
        && mExtSieve.BPSystolic < DataRange.BPS_MAX) {
      p.ExtData.BPSystolic = mExtSieve.BPSystolic;
    }

    if (mExtSieve.BPDiastolic > DataRange.BPD_MIN
        && mExtSieve.BPDiastolic < DataRange.BPD_MAX) {
      p.ExtData.BPDiastolic = mExtSieve.BPDiastolic;
    }

    if (mExtSieve.BPMean > DataRange.BPM_MIN
        && mExtSieve.BPMean < DataRange.BPM_MAX) {
      p.ExtData.BPMean = mExtSieve.BPMean;
    }

    if (mExtSieve.SpO2 > DataRange.SPO2_MIN
        && mExtSieve.SpO2 <= DataRange.SPO2_MAX) {
      p.ExtData.SpO2 = mExtSieve.SpO2;
    }

    if (mExtSieve.EarTp > DataRange.TP_MIN
        && mExtSieve.EarTp < DataRange.TP_MAX) {
      p.ExtData.EarTp = mExtSieve.EarTp;
    }

    if (mExtSieve.Glucose > DataRange.GLU_MIN
        && mExtSieve.Glucose < DataRange.GLU_MAX) {
      p.ExtData.Glucose = mExtSieve.Glucose;
    }
  }

  /**
   * Checks each BP value on its own. Systolic 120 with diastolic 0 stores the systolic and keeps
   * the earlier diastolic.
   */
  private void processBPData(PacketData p, boolean paired) {
    if (p.ExtData.BPSystolic > DataRange.BPS_MIN
        && p.ExtData.BPSystolic < DataRange.BPS_MAX) {
      mExtSieve.BPSystolic = p.ExtData.BPSystolic;
      mExtDataCause.BPSystolic.Paired = paired;
      mExtDataCause.BPSystolic.VitalType =
          paired ? VitalType.BPSys_CNT : VitalType.BPSys;
    }

    if (p.ExtData.BPDiastolic > DataRange.BPD_MIN
        && p.ExtData.BPDiastolic < DataRange.BPD_MAX) {
      mExtSieve.BPDiastolic = p.ExtData.BPDiastolic;
      mExtDataCause.BPDiastolic.Paired = paired;
      mExtDataCause.BPDiastolic.VitalType =
          paired ? VitalType.BPDia_CNT : VitalType.BPDia;
    }

    if (p.ExtData.BPMean > DataRange.BPM_MIN
        && p.ExtData.BPMean < DataRange.BPM_MAX) {
      mExtSieve.BPMean = p.ExtData.BPMean;
      mExtDataCause.BPMean.Paired = paired;
      mExtDataCause.BPMean.VitalType =
          paired ? VitalType.BPMean_CNT : VitalType.BPMean;
    }

  }

  /**
   * Only VitalType.EarTp is handled: the value is stored with no range check and marked unpaired.
   * Other codes change nothing.
   */
  public void sieveInputData(PacketData p, int iType) {
    switch (iType) {
      case VitalType.EarTp:
        mExtSieve.EarTp = p.ExtData.EarTp;
        mExtDataCause.EarTp.Paired = false;
        mExtDataCause.EarTp.VitalType = VitalType.EarTp;
        break;

    }
  }

  /**
   * Copies the six sieved values as they are, with no range check.
   */
  public void cloneSievedData(VTExtData pExtData) {

    pExtData.SpO2 = mExtSieve.SpO2;
    pExtData.BPSystolic = mExtSieve.BPSystolic;
    pExtData.BPDiastolic = mExtSieve.BPDiastolic;
    pExtData.BPMean = mExtSieve.BPMean;
    pExtData.EarTp = mExtSieve.EarTp;
    pExtData.Glucose = mExtSieve.Glucose;
  }

  /**
   * Lists the stored codes for systolic, diastolic and SpO2 when the value is in range and was not
   * marked paired. Example: SpO2 98 from an unpaired device adds 41.
   */
  public List<Integer> getUnpairedTypes() {
    List<Integer> v = new ArrayList<Integer>();

    if (mExtSieve.BPSystolic > DataRange.BPS_MIN
        && mExtSieve.BPSystolic < DataRange.BPS_MAX) {
      if (mExtDataCause.BPSystolic.Paired == false)
        v.add(mExtDataCause.BPSystolic.VitalType);
    }

    if (mExtSieve.BPDiastolic > DataRange.BPD_MIN
        && mExtSieve.BPDiastolic < DataRange.BPD_MAX) {
      if (!mExtDataCause.BPDiastolic.Paired)
        v.add(mExtDataCause.BPDiastolic.VitalType);
    }

    if (mExtSieve.SpO2 > DataRange.SPO2_MIN
        && mExtSieve.SpO2 <= DataRange.SPO2_MAX) {
      if (!mExtDataCause.SpO2.Paired)
        v.add(mExtDataCause.SpO2.VitalType);
    }

    return v;
  }

  public void setBedName(String bed) {
    mStrBed = bed;
  }

  public String getBedName() {
    return mStrBed;
  }

  public void setPatient(String name) {
    mStrPatient = name;

  }

  public String getPatient() {
    return mStrPatient;
  }

  /**
   * Builds a new VTExtData and assigns each listed field from source, so setting fields on the
   * returned object doesn't touch the stored entry.
   */
  private VTExtData copyExtData(VTExtData source) {
    VTExtData copy = new VTExtData();
    copy.HR = source.HR;
    copy.HROxi = source.HROxi;
    copy.HRBP = source.HRBP;
    copy.HRInst = source.HRInst;
    copy.RR = source.RR;
    copy.SurfTp = source.SurfTp;
    copy.EarTp = source.EarTp;
    copy.ForeHeadTp = source.ForeHeadTp;
    copy.AxillaryTp = source.AxillaryTp;
    copy.DispTp = source.DispTp;
    copy.CalibTp = source.CalibTp;
    copy.BPSystolic = source.BPSystolic;
    copy.BPDiastolic = source.BPDiastolic;
    copy.BPMean = source.BPMean;
    copy.SpO2 = source.SpO2;
    copy.Perfusion = source.Perfusion;
    copy.PerfusionVar = source.PerfusionVar;
    copy.Glucose = source.Glucose;
    copy.Cholesterol = source.Cholesterol;
    copy.BodyWeight = source.BodyWeight;
    copy.BodyHeight = source.BodyHeight;
    copy.BodyFat = source.BodyFat;
    copy.BodyMassIndex = source.BodyMassIndex;
    copy.IntakeMass = source.IntakeMass;
    copy.IntakeVolume = source.IntakeVolume;
    copy.ExcretionMass = source.ExcretionMass;
    copy.ExcretionVolume = source.ExcretionVolume;
    copy.Posture = source.Posture;
    copy.Activity = source.Activity;
    copy.Stationary = source.Stationary;
    copy.FootStep = source.FootStep;
    copy.Pace = source.Pace;
    copy.Roll = source.Roll;
    copy.Pitch = source.Pitch;
    copy.Yaw = source.Yaw;
    copy.RollOffset = source.RollOffset;
    copy.PitchOffset = source.PitchOffset;
    copy.YawOffset = source.YawOffset;
    copy.LeadCount = source.LeadCount;
    copy.LeadSelect = source.LeadSelect;
    copy.CK = source.CK;
    return copy;

  }
}
