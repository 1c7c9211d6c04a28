/*
 * Small groups of int codes for battery, nurse call, posture, diaper and posture-hold states. The
 * groups are inner classes holding only constants, read as VitalConst.Battery.Low. Values restart
 * at 0 in each group, so compare a value only within its own group.
 */
package com.branoro.vitalsign.data;

public class VitalConst {
    static int VITAL_VALUE_NODATA;
    static float VITAL_VALUE_NODATA_F;

    public class Battery {
        public final static int Exhausted = 0;
        public final static int Powered = 1;
        public final static int Low = 2;
    }

    public class NurseCall {
        public final static int OFF = 0;
        public final static int ON = 1;
    }

    public class Posture {
        public final static int LieDown = 0;
        public final static int Standing = 1;
        public final static int Walking = 2;
        public final static int Recumbent = 3;
    }

    public class DiaperState {
        public final static int WET = 1;
        public final static int DRY = 0;

    }

    public class LongTimePostureSustain {
        public final static int NONE = 0;
        public final static int HOLD = 1;
    }
}
