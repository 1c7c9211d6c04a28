/*
 * Holds one short value per arrhythmia category, with fields named after the categories in
 * EKGDiagnosis.ArrhythmiaCategory.
 */
package com.branoro.vitalsign.type;

public class Arrhythmia {
	public short Rhythm;
	public short Supraventricular;
	public short Ventricular;
	public short ConductionBlock;
	public short Preexcitation;
	public short Myocardial;
	public short STSegment;
	public short Disease;
	public short Pacer;
}
