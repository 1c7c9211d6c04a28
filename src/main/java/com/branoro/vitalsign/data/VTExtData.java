/*
 * Mutable bundle of extended readings: temperatures, blood pressure, SpO2, perfusion, motion
 * angles, intake, excretion and body figures, plus arrhythmia and status records. Every field is
 * public and written directly.
 */
package com.branoro.vitalsign.data;

import com.branoro.vitalsign.type.Arrhythmia;

public class VTExtData {
	public float SurfTp ;
	public float EarTp ;
	public float ForeHeadTp;
	public float CalibTp;
	public float AxillaryTp;
	public float DispTp;
	public short BPSystolic;
	public short BPDiastolic;
	public short BPMean;
	public short SpO2 ;
	public short HROxi ;
	public short HRBP ;
	public float Perfusion ;
	public float PerfusionVar;
	public byte RR ;
	public float BodyWeight;
	public float BodyHeight;
	public float BodyFat;
	public float BodyMassIndex;
	public short Cholesterol;
	public short Glucose;
	public int CK;
	public float Pitch ;
	public float Roll ;
	public float Yaw ;
	public float PitchOffset ;
	public float RollOffset ;
	public float YawOffset ;
	public short Posture ;
	public short Activity ;
	public short Stationary ;
	public short FootStep ;
	public short Pace ;
	public short IntakeVolume ;
	public short IntakeMass ;
	public short ExcretionVolume ;
	public short ExcretionMass ;
	public Arrhythmia Arrhythmia;
	public StatusData State;
	public short HR ;
	public short HRInst;
	public short LeadSelect;
	public short LeadCount;

	/**
	 * Only Arrhythmia and State are allocated, so those two start non-null; each numeric field
	 * starts at zero, which cannot be told apart from a zero reading.
	 */
	public VTExtData() {
		Arrhythmia = new Arrhythmia();
		State = new StatusData();
	}
}
