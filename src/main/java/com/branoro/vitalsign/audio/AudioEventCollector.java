package com.branoro.vitalsign.audio;

import com.branoro.vitalsign.data.StatusData;
import com.branoro.vitalsign.type.Arrhythmia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages an alarm acknowledge queue.
 * Tracks alarm state changes from StatusData/Arrhythmia updates and keeps
 * them as AlarmAcknowledge entries.
 *
 * <p>Tracked alarm categories:</p>
 * <ul>
 *   <li><b>NS call</b> (Severe bit 3, alarm code 34000)</li>
 *   <li><b>NoBat / LeadOff / Disconnect</b> (Operation bits 0, 1, 6; alarm codes 41000, 42000, 47000).
 *       LeadOff and Disconnect only when latched.</li>
 *   <li><b>Continuous Warning Limit</b> (StatusData.Limit bits, alarm codes 11101~11103, 11201~11203).</li>
 *   <li><b>Measured Warning Limit</b> for latched extended vital types (StatusData.Limit bits).</li>
 *   <li><b>Arrhythmia</b> (3 categories, lower 16 bits each):
 *       <ul>
 *         <li>Rhythm bits → 12101.. (warning) or 32101.. (severe)</li>
 *         <li>Supraventricular bits → 12201.. (warning)</li>
 *         <li>Ventricular bits → 12301.. (warning) or 32301.. (severe)</li>
 *       </ul></li>
 * </ul>
 *
 * <p>0→1 transitions add entries to the queue, 1→0 transitions remove them.</p>
 *
 * <p><b>Thread safety:</b> ArrayDeque is accessed under synchronized blocks.</p>
 */
public class AudioEventCollector {

  // Alarm code constants
  private static final int OPERATION_NOBAT  = 41000;
  private static final int OPERATION_LEADOFF   = 42000;
  private static final int OPERATION_DISCONN_SGNFC = 47000;

  private static final int SEVERE_ARR_ALARM_BASE = 32000;
  private static final int WARNING_ARR_ALARM_BASE = 12000;
  private static final int WARNING_LIMIT_ALARM_BASE = 11000;

  // Alarm code offsets for Arrhythmia categories
  private static final int ALARM_ARR_RHYTHM = 100;
  private static final int ALARM_ARR_SUPRA_VENTRICULAR = 200;
  private static final int ALARM_ARR_VENTRICULAR = 300;

  // Bit checked in StatusData.Severe / StatusData.Warning for arrhythmia alarms
  private static final int AL_WARNING = 0x02;

  // NS call alarm code
  private static final int SEVERE_NSCALL = 34000;

  /**
   * Even Limit bits use the low offset 100 and odd bits use the high offset 200.
   */
  private static final int WARNING_LIMIT_LOW = 100;
  private static final int WARNING_LIMIT_HI = 200;

  // Warning limit events with continuous tracking (on/off toggles).
  private final Set<Integer> mSetWarningContinuous = new HashSet<Integer>();

  /**
   * Internal data class holding an alarm code and its acknowledge state.
   */
  private static class AlarmAcknowledge {
    int alarmCode;
    int acknowledge;

    AlarmAcknowledge(int alarmCode) {
      this.alarmCode = alarmCode;
      this.acknowledge = 0;
    }
  }

  /**
   * FIFO queue of alarm codes + acknowledge.
   */
  private final ArrayDeque<AlarmAcknowledge> mDqAlarm = new ArrayDeque<AlarmAcknowledge>();
  private final Object mLock = new Object();

  // Previous state for change detection
  private StatusData mStPrev = new StatusData();
  /**
   * The first packet is diffed against freshly constructed objects.
   */
  private Arrhythmia mArPrev = new Arrhythmia();

  // Alarm code with its StatusData.Limit bit
  private static class AlarmCodeBit {
    final int code;
    final int bit;
    AlarmCodeBit(int code, int bit) { this.code = code; this.bit = bit; }
  }

  // Ext vital type -> (bit, alarm code) entries that raise an alarm when the bit is set
  private final Map<Integer, List<AlarmCodeBit>> mMapExt2Alarm4Trigger = new HashMap<Integer, List<AlarmCodeBit>>();
  // Ext vital type -> (bit, alarm code) entries that clear an alarm when the bit is cleared
  private final Map<Integer, List<AlarmCodeBit>> mMapExt2Alarm4Cancel = new HashMap<Integer, List<AlarmCodeBit>>();

  private int mConnStatus = 1; // non-zero: connected
  private final int mLatchLeadOff;
  private final int mLatchDisconn;

  /**
   * Constructs with latch settings.
   * 
   * @param latchLeadOff  leadoff latch type
   * @param latchDisconn  disconnect significant latch type
   */
  public AudioEventCollector(int latchLeadOff, int latchDisconn) {
    mLatchLeadOff = latchLeadOff;
    mLatchDisconn = latchDisconn;
    init();
  }

  /**
   * Constructs with default latch settings (no latch).
   */
  public AudioEventCollector() {
    this(0, 0);
  }

  private void init() {
    // 6 warning limit events — continuous tracking.
    mSetWarningContinuous.add(WARNING_LIMIT_ALARM_BASE + 101);  // low
    // Limit bit i maps to 11000 + (even ? 100 : 200) + i / 2 + 1. Bits 0..5 give these six codes;
    // any other Limit bit is ignored by the continuous check.
    mSetWarningContinuous.add(WARNING_LIMIT_ALARM_BASE + 201);  // hi
    mSetWarningContinuous.add(WARNING_LIMIT_ALARM_BASE + 102);  // low
    mSetWarningContinuous.add(WARNING_LIMIT_ALARM_BASE + 202);  // hi
    mSetWarningContinuous.add(WARNING_LIMIT_ALARM_BASE + 103);  // low
    mSetWarningContinuous.add(WARNING_LIMIT_ALARM_BASE + 203);  // hi

    // Ext vital type 24, Bit[6], Bit[7] — cancel only
    List<AlarmCodeBit> vEarTp = new ArrayList();
    vEarTp.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 104, 0x40));
    vEarTp.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 204, 0x80));
    mMapExt2Alarm4Cancel.put(24, vEarTp);

    // Ext vital type 38 (trigger), 31/38 (cancel), Bit[12], Bit[13]
    List<AlarmCodeBit> vBPSys = new ArrayList();
    vBPSys.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 107, 0x1000));
    vBPSys.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 207, 0x2000));
    // One list is shared by the trigger key and both cancel keys. Bit 0x1000 set gives 11107 and
    // 0x2000 gives 11207.
    mMapExt2Alarm4Trigger.put(38, vBPSys);
    mMapExt2Alarm4Cancel.put(31, vBPSys);
    mMapExt2Alarm4Cancel.put(38, vBPSys);

    // Ext vital type 39 (trigger), 32/39 (cancel), Bit[14], Bit[15]
    List<AlarmCodeBit> vBPDia = new ArrayList();
    vBPDia.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 108, 0x4000));
    vBPDia.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 208, 0x8000));
    mMapExt2Alarm4Trigger.put(39, vBPDia);
    mMapExt2Alarm4Cancel.put(32, vBPDia);
    mMapExt2Alarm4Cancel.put(39, vBPDia);

    // Ext vital type 48 (trigger), 41/48 (cancel), Bit[8], Bit[9]
    List<AlarmCodeBit> vSpO2 = new ArrayList();
    vSpO2.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 105, 0x0100));
    vSpO2.add(new AlarmCodeBit(WARNING_LIMIT_ALARM_BASE + 205, 0x0200));
    mMapExt2Alarm4Trigger.put(48, vSpO2);
    mMapExt2Alarm4Cancel.put(41, vSpO2);
    mMapExt2Alarm4Cancel.put(48, vSpO2);
  }

  /**
   * Adds new status and arrhythmia data to track alarms (short interface).
   *
   * <p>This is a convenience overload that calls
   * {@link #addStatusData(StatusData, Arrhythmia, int, List)} without extended
   * vital type tracking.</p>
   *
   * @param st StatusData from current VitalSign data packet
   * @param ar Arrhythmia from current VitalSign data packet
   */
  public void addStatusData(StatusData st, Arrhythmia ar) {
    addStatusData(st, ar, 0, Collections.emptyList());
  }

  /**
   * Adds new status and arrhythmia data to track alarms.
   * Detects transitions for:
   * <ul>
   *   <li>Measured warning limits of latched extended vital types</li>
   *   <li>Continuous warning limits (StatusData.Limit bits matching mSetWarningContinuous)</li>
   *   <li>Arrhythmia bitfields (Rhythm/SupraV/Ventricular):
   *       0→1 adds to DQ, 1→0 removes from DQ.</li>
   *   <li>NS call, NoBat, LeadOff, Disconnect</li>
   * </ul>
   *
   * @param st StatusData from current VitalSign data packet
   * @param ar Arrhythmia from current VitalSign data packet
   * @param extDevType Connected extended device type
   * @param extVitalTypeLatched List of ext vital types which have alarm trigger
   */
  public void addStatusData(StatusData st, Arrhythmia ar, int extDevType, List<Integer> extVitalTypeLatched) {
    // Measured warnings are level-based: every call re-reports every set bit, not only bits that
    // changed.
    ToggleResult wrnMsr = getMsrWarningStateToggles(st, extDevType, extVitalTypeLatched);
    if (!wrnMsr.on.isEmpty()) {
      synchronized (mLock) {
        for (int code : wrnMsr.on) {
          // Removing first keeps one entry per code and moves it to the back as a new,
          // unacknowledged entry.
          removeByCode(code);
          mDqAlarm.addLast(new AlarmAcknowledge(code));
        }
      }
    }
    if (!wrnMsr.off.isEmpty()) {
      synchronized (mLock) {
        for (int code : wrnMsr.off) {
          removeByCode(code);
        }
      }
    }

    // The continuous, arrhythmia and multi-purpose checks diff against the previous packet, so
    // only changes add or remove entries.
    ToggleResult wrnCnti = getContWarningStateToggles(st, mStPrev);
    if (!wrnCnti.on.isEmpty()) {
      synchronized (mLock) {
        for (int code : wrnCnti.on) {
          // There is no dedup here because an entry is added only on a 0→1 change and removed on
          // the matching 1→0 change.
          mDqAlarm.addLast(new AlarmAcknowledge(code));
        }
      }
    }
    if (!wrnCnti.off.isEmpty()) {
      synchronized (mLock) {
        for (int code : wrnCnti.off) {
          removeByCode(code);
        }
      }
    }

    ToggleResult svrArrh = getContArrhythmiaToggles(ar, mArPrev, st);
    if (!svrArrh.on.isEmpty()) {
      synchronized (mLock) {
        for (int code : svrArrh.on) {
          mDqAlarm.addLast(new AlarmAcknowledge(code));
        }
      }
    }
    if (!svrArrh.off.isEmpty()) {
      synchronized (mLock) {
        for (int code : svrArrh.off) {
          removeByCode(code);
        }
      }
    }

    ToggleResult multi = getMultiPurposeStateToggles(st, mStPrev);
    if (!multi.on.isEmpty()) {
      synchronized (mLock) {
        for (int code : multi.on) {
          mDqAlarm.addLast(new AlarmAcknowledge(code));
        }
      }
    }
    if (!multi.off.isEmpty()) {
      synchronized (mLock) {
        for (int code : multi.off) {
          removeByCode(code);
        }
      }
    }

    // Update connection state
    mConnStatus = ((st.Operation & 0x04) != 0)? 0 : 1;

    mStPrev = copy(st);
    mArPrev = copy(ar);
  }

  /**
   * Pops the front alarm code from the acknowledge queue.
   *
   * @return alarm code, or -1 if queue is empty
   */
  public int cancelFront() {
    synchronized (mLock) {
      // -1 marks an empty queue.
      AlarmAcknowledge ack = mDqAlarm.pollFirst();
      return ack != null ? ack.alarmCode : -1;
    }
  }

  /**
   * Removes all alarm codes at once.
   *
   * @return List of removed alarm codes (empty if queue was already empty)
   */
  public List<Integer> cancelAll() {
    List<Integer> v = new ArrayList<>();
    synchronized (mLock) {
      for (AlarmAcknowledge ack: mDqAlarm) {
        v.add(ack.alarmCode);
      }
      mDqAlarm.clear();
      return v;
    }
  }

  /**
   * Acknowledges every item in the deque.
   * <p>Toggle: if the current front item's {@code acknowledge} is 0,
   * all items are set to {@code acknowledge = 1} (acknowledged).
   * Otherwise all items are set to {@code acknowledge = 0} (unacknowledged).</p>
   *
   * @return List of all alarm codes in the deque (empty if deque was empty)
   */
  public List<Integer> acknowledgeAll() {
    List<Integer> v = new ArrayList<>();
    synchronized (mLock) {
      if (!mDqAlarm.isEmpty()) {
        // The front item decides the direction. If it is acknowledged, every item becomes
        // unacknowledged, including items that already were.
        int newState = mDqAlarm.peekFirst().acknowledge == 0 ? 1 : 0;
        for (AlarmAcknowledge itm: mDqAlarm) {
          itm.acknowledge = newState;
          v.add(itm.alarmCode);
        }
      }
      return v;
    }
  }

  /**
   * Updates the connection status. Call this when the device connects
   * or disconnects to reflect the new state in getConnStatus().
   *
   * @param isConn non-zero = connected, zero = disconnected
   */
  public void connectState(int isConn) {
    // addStatusData overwrites this on every packet from Operation bit 0x04; a set bit means
    // disconnected.
    mConnStatus = isConn;
  }

  /**
   * Returns the number of unacknowledged events (entries with acknowledge == 0).
   *
   * @return count of entries where acknowledge == 0
   */
  public int getEventCount() {
    int cnt = 0;
    synchronized (mLock) {
      for (AlarmAcknowledge itm: mDqAlarm) {
        if (itm.acknowledge == 0) ++cnt;
      }
    }
    return cnt;
  }

  /**
   * Returns the highest alarm class (alarm code / 10000) of all unacknowledged events.
   *
   * @return highest alarm class among unacknowledged entries, or {@code 0} if none
   */
  public int getHighestLevel() {
    int highest = 0;
    synchronized (mLock) {
      for (AlarmAcknowledge itm: mDqAlarm) {
        if (itm.acknowledge == 0) {
          // The class is code / 10000, so a power code such as 41000 (class 4) outranks any 3xxxx
          // code here.
          int l = itm.alarmCode / 10000;
          if (l > highest) highest = l;
        }
      }
    }
    return highest;
  }

  /**
   * Returns the list of unacknowledged alarm codes (entries with acknowledge == 0).
   *
   * @return List of unacknowledged alarm codes (empty if none)
   */
  public List<Integer> listEvents() {
    List<Integer> v = new ArrayList<>();
    synchronized (mLock) {
      for (AlarmAcknowledge itm: mDqAlarm) {
        if (itm.acknowledge == 0) {
          v.add(itm.alarmCode);
        }
      }
      return v;
    }
  }

  /**
   * Returns current connection status (0 = disconnected, non-zero = connected).
   */
  public int getConnStatus() {
    return mConnStatus;
  }

  /**
   * Codes raised and cleared by one check; addStatusData applies on before off.
   */
  private static class ToggleResult {
    final List<Integer> on = new ArrayList<>();
    final List<Integer> off = new ArrayList<>();
  }

  private ToggleResult getContWarningStateToggles(StatusData cur, StatusData prev) {
    ToggleResult r = new ToggleResult();
    // Only changed bits whose alarm codes appear in mSetWarningContinuous are tracked.
    int toState = (cur.Limit ^ prev.Limit);
    // toState holds only the bits that changed since the previous packet.
    if (toState != 0) {
      int bScan = 0x01;
      for (int i = 0; i < 32; ++i) {
        if ((toState & bScan) == bScan) {
          boolean isLow = (i % 2) == 0;  // even bits = low side
          int base = 0;
          if (isLow) {
            base = WARNING_LIMIT_LOW;
          } else {
            base = WARNING_LIMIT_HI;
          }
          base += WARNING_LIMIT_ALARM_BASE;
          // For example, a change in bit 5 (odd, so the high side) gives 11000 + 200 + 3 = 11203.
          int alarmCode = base + (i / 2 + 1);
          if (mSetWarningContinuous.contains(alarmCode)) {
            if ((cur.Limit & bScan) == bScan) {
              r.on.add(alarmCode);
            } else {
              r.off.add(alarmCode);
            }
          }
        }
        bScan <<= 1;
      }
    }
    return r;
  }

  private ToggleResult getMsrWarningStateToggles(StatusData status, int extDevType, List<Integer> extVitalTypeLatched) {
    ToggleResult r = new ToggleResult();
    // An empty list, which the short overload passes, yields no measured toggles.
    if (extVitalTypeLatched.isEmpty()) {
      return r;
    }

    for (int exType : extVitalTypeLatched) {
      if (mMapExt2Alarm4Trigger.containsKey(exType)) {
        for(AlarmCodeBit cb : mMapExt2Alarm4Trigger.get(exType)) {
          // Reported whenever the bit is set, regardless of the previous packet.
          if ((status.Limit & cb.bit) == cb.bit) {
            r.on.add(cb.code);
          }
        }
      }
      if (mMapExt2Alarm4Cancel.containsKey(exType)) {
        for(AlarmCodeBit cb : mMapExt2Alarm4Cancel.get(exType)) {
          // Cancel keys include types that have no trigger entry, so those types can clear codes
          // that another type raised.
          if ((status.Limit & cb.bit) == 0) {
            r.off.add(cb.code);
          }
        }
      }
    }

    return r;
  }

  private ToggleResult getContArrhythmiaToggles(Arrhythmia cur, Arrhythmia prev, StatusData status) {
    ToggleResult r = new ToggleResult();
    // Arrhythmia bitfields use lower 16 bits (0xFFFF).
    int tgRhythm = 0xFFFF & (cur.Rhythm ^ prev.Rhythm);
    int tgVentrical = 0xFFFF & (cur.Ventricular ^ prev.Ventricular);
    int tgSupraV = 0xFFFF & (cur.Supraventricular ^ prev.Supraventricular);

    // Bits above the lower 16 are masked off, so a change only there returns with no toggles.
    if ((tgRhythm | tgVentrical | tgSupraV) == 0) {
      return r;
    }

    if (tgRhythm > 0) {
      int bScan = 0x0001;
      for (int i = 0; i < 16; ++i) {
        if ((tgRhythm & bScan) == bScan) {
          // For example, Rhythm bit 0 gives 101, which becomes 32101 when severe or 12101 when
          // warning.
          int baseTp = i + 1 + ALARM_ARR_RHYTHM;
          // Severe takes precedence over Warning. If neither has bit 0x02 set, nothing is added,
          // yet the baseline still records the bit, so it raises nothing until it clears and sets
          // again.
          if ((cur.Rhythm & bScan) == bScan) {
            // Severe first → severe code only; else Warning
            if((status.Severe & AL_WARNING) == AL_WARNING){
							r.on.add(baseTp + SEVERE_ARR_ALARM_BASE);
						}else if((status.Warning & AL_WARNING) == AL_WARNING){
							r.on.add(baseTp + WARNING_ARR_ALARM_BASE);
						}
          } else {
            // Both classes are removed because which one was raised is not stored.
            r.off.add(baseTp + WARNING_ARR_ALARM_BASE);
            r.off.add(baseTp + SEVERE_ARR_ALARM_BASE);
          }
        }
        bScan <<= 1;
      }
    }

    if (tgVentrical > 0) {
      int bScan = 0x0001;
      for (int i = 0; i < 16; ++i) {
        if ((tgVentrical & bScan) == bScan) {
          int baseTp = i + 1 + ALARM_ARR_VENTRICULAR;
          if ((cur.Ventricular & bScan) == bScan) {
            // Severe first → severe code only; else Warning
            if((status.Severe & AL_WARNING) == AL_WARNING){
							r.on.add(baseTp + SEVERE_ARR_ALARM_BASE);
						}else	if((status.Warning & AL_WARNING) == AL_WARNING){
							r.on.add(baseTp + WARNING_ARR_ALARM_BASE);
						}
          } else {
            r.off.add(baseTp + WARNING_ARR_ALARM_BASE);
            r.off.add(baseTp + SEVERE_ARR_ALARM_BASE);
          }
        }
        bScan <<= 1;
      }
    }

    if (tgSupraV > 0) {
      int bScan = 0x0001;
      for (int i = 0; i < 16; ++i) {
        if ((tgSupraV & bScan) == bScan) {
          int baseTp = i + 1 + ALARM_ARR_SUPRA_VENTRICULAR;
          // SupraV has no severe zone, always use WARNING
          if ((cur.Supraventricular & bScan) == bScan) {
            // Without the Warning bit, a rising SupraV bit adds nothing.
            if((status.Warning & AL_WARNING) == AL_WARNING){
							r.on.add(baseTp + WARNING_ARR_ALARM_BASE);
						}
          } else {
            r.off.add(baseTp + WARNING_ARR_ALARM_BASE);
          }
        }
        bScan <<= 1;
      }
    }

    return r;
  }

  private ToggleResult getMultiPurposeStateToggles(StatusData cur, StatusData prev) {
    ToggleResult r = new ToggleResult();

    // NS call
    byte bitNSCall0 = (byte)(prev.Severe & 0x08);
    // Masking with 0x08 before the byte cast keeps the value within byte range.
    byte bitNSCall1 = (byte)(cur.Severe & 0x08);
    if ((bitNSCall0 ^ bitNSCall1) != 0) {
      if (bitNSCall1 != 0) {
        r.on.add(SEVERE_NSCALL);
      } else {
        r.off.add(SEVERE_NSCALL);
      }
    }

    // NoBat
    int bitNoBat0 = prev.Operation & 0x01;
    int bitNoBat1 = cur.Operation & 0x01;
    if ((bitNoBat0 ^ bitNoBat1) != 0) {
      if (bitNoBat1 != 0) {
        r.on.add(OPERATION_NOBAT);
      } else {
        r.off.add(OPERATION_NOBAT);
      }
    }

    // LeadOff
    if (mLatchLeadOff == 1) {
      // Tracking runs only when the latch value is exactly 1, whereas AudioAlarmCenter accepts any
      // non-zero value.
      int bitLeadOff0 = prev.Operation & 0x02;
      int bitLeadOff1 = cur.Operation & 0x02;
      if ((bitLeadOff0 ^ bitLeadOff1) != 0) {
        if (bitLeadOff1 != 0) {
          r.on.add(OPERATION_LEADOFF);
        } else {
          r.off.add(OPERATION_LEADOFF);
        }
      }
    }

    // Disconnect
    if (mLatchDisconn == 1) {
      int bitDisconn0 = prev.Operation & 0x40;
      int bitDisconn1 = cur.Operation & 0x40;
      if ((bitDisconn0 ^ bitDisconn1) != 0) {
        if (bitDisconn1 != 0) {
          r.on.add(OPERATION_DISCONN_SGNFC);
        } else {
          r.off.add(OPERATION_DISCONN_SGNFC);
        }
      }
    }

    return r;
  }

  /**
   * Removes all entries with the given alarm code from the deque.
   */
  private void removeByCode(int alarmCode) {
    // Removing through the iterator avoids ConcurrentModificationException. Every caller holds
    // mLock.
    Iterator<AlarmAcknowledge> it = mDqAlarm.iterator();
    while (it.hasNext()) {
      if (it.next().alarmCode == alarmCode) {
        it.remove();
      }
    }
  }

  /**
   * Field-by-field copy of the status fields used for change detection.
   */
  private StatusData copy(StatusData src) {
    // Only these fields are copied; the diffs read Severe, Warning, Operation and Limit.
    StatusData dst = new StatusData();
    dst.Severe = src.Severe;
    dst.Warning = src.Warning;
    dst.Operation = src.Operation;
    dst.ArrhythmiaCategory = src.ArrhythmiaCategory;
    dst.ArrhythmiaType = src.ArrhythmiaType;
    dst.Limit = src.Limit;
    return dst;
  }

  /**
   * Field-by-field copy of the arrhythmia fields.
   */
  private Arrhythmia copy(Arrhythmia src) {
    // Of these, only Rhythm, Supraventricular and Ventricular feed the diffs.
    Arrhythmia dst = new Arrhythmia();
    dst.Rhythm           = src.Rhythm;
    dst.Supraventricular = src.Supraventricular;
    dst.Ventricular      = src.Ventricular;
    dst.ConductionBlock  = src.ConductionBlock;
    dst.Preexcitation    = src.Preexcitation;
    dst.Myocardial       = src.Myocardial;
    dst.STSegment        = src.STSegment;
    dst.Disease          = src.Disease;
    dst.Pacer            = src.Pacer;
    return dst;
  }
}
