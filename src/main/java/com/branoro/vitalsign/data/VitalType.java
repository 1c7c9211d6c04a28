/*
 * Numeric IDs for each vital-sign kind named here, from HR at 1 to the offset angles at 2099. All
 * are distinct compile-time constants, so they can serve as switch labels; VTExtData holds fields
 * with matching names.
 */
package com.branoro.vitalsign.data;

public class VitalType {
    /**
     * HR, HROxi and HRBP are 1 to 3; HRInst at 9 is declared further down.
     */
    public static final int HR = 0x0001;
    public static final int HROxi = 0x0002;
    public static final int HRBP = 0x0003;
    public static final int SpO2 = 0x0029;
    public static final int SurfTp = 0x0015;
    public static final int EarTp = 0x0016;
    public static final int ForeHeadTp = 0x0017;
    public static final int AxillaryTp = 0x0018;
    public static final int OralTp = 0x0019;
    public static final int RectalTp = 0x001A;
    public static final int CalibTp = 0x001D;
    public static final int RR = 0x000B;
    public static final int DispTp = 0x001C;
    public static final int Perfusion = 0x002A;
    public static final int PerfusionVar = 0x002B;
    public static final int BPSys = 0x001F;
    public static final int BPDia = 0x0020;
    public static final int BPMean = 0x0021;
	//DoublePV
    public static final int Perfusion_CNT = 0x07FA;//2042
    public static final int PerfusionVar_CNT = 0x07FB;//2043
    public static final int SpO2_CNT = 0x07F9;//2041
    public static final int BPSys_CNT = 0x07EF;//2031
    public static final int BPDia_CNT = 0x07F0;//2032
    public static final int BPMean_CNT = 0x07F1;//2033
	//VT_Sign
    public static final int Posture = 0x005B;//91
    public static final int Activity = 0x005C;
    public static final int Stationary = 0x005D;
    public static final int FootStep = 0x005E;
    public static final int Pace = 0x005F;
    public static final int IntakeVolume = 0x0051;
    public static final int IntakeMass = 0x0052;
    public static final int ExcretionVolume = 0x0053;
    public static final int ExcretionMass = 0x0054;
    public static final int Cholesterol = 0x003D;
    public static final int Glucose = 0x0033;
    public static final int BodyWeight = 0x0047;
    public static final int BodyHeight = 0x0048;
    public static final int BodyFat = 0x0049;
    public static final int BodyMassIndex = 0x004A;

    public static final int HRInst = 0x0009;
    //Pump
    public static final int Drip = 0x006F; //111
    public static final int Pump = 0x0065; //101
    //Patch
    public static final int PeakFlow = 0x0079;
    public static final int Barcode = 0x0385;//901
    //[Sx1]
    public static final int EKG = 0x03E8;//1000
    public static final int LeadCount = 0x03E9;//1001
    public static final int LeadSelect = 0x03EA;//1002
    //add visible only
    public static final int Yaw = 0x0063;
    public static final int Pitch = 0x0062;
    public static final int Roll = 0x0061;
    /**
     * The offset IDs follow the same plus-2000 rule: Yaw 0x0063 is 99 and Yaw_OFFSET 0x0833 is
     * 2099; likewise Pitch goes from 98 to 2098 and Roll from 97 to 2097.
     */
    public static final int Yaw_OFFSET = 0x0833;
    public static final int Pitch_OFFSET = 0x0832;
    public static final int Roll_OFFSET = 0x0831;
}
