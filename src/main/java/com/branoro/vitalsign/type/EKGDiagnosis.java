/*
 * Defines int bit-flag constants for ECG analysis results: signal-quality flags, category numbers
 * 1 to 9 with one matching bit per category, and per-category finding flags. Flags are combined
 * with | and tested with &, so one int can carry several findings at once. A category mask says
 * which categories have findings, while the finding flags inside each category restart at bit 0,
 * so a finding value means something only next to its category. The nested classes are inner
 * classes but hold only compile-time constants, so they are read through their class names with no
 * instance.
 */
package com.branoro.vitalsign.type;

public class EKGDiagnosis {
// signal quality
	public class SignalQuality{
		/**
		 * Zero means no flag is set, so FINE is tested with equality, not with &; e.g.
		 * RF_INTERFERENCE | LEAD_OFF gives 5, and 5 & LEAD_OFF gives 4, which is nonzero.
		 */
		public static final int FINE = 0;
		public static final int RF_INTERFERENCE = (0x1 << 0); // 1
		public static final int MOTION_ARTIFACT	= (0x1 << 1);  //2
		public static final int LEAD_OFF = (0x1 << 2); //4
		public static final int NOISE = (0x1 << 3);  //8
		public static final int UNDEFINE =(0x1 << 4); //16
	}
	
// arrhythmia category
	public class ArrhythmiaCategory{
		/**
		 * Categories count from 1, not 0, so ArrhythmiaCategoryBit subtracts one before shifting.
		 */
		public static final int RHYTHM	= 1;
		public static final int SUPRAVENTRICULAR = 2;
		public static final int VENTRICULAR = 3;
		public static final int CONDUCTIONBLOCK = 4;
		public static final int PREEXCITATION = 5;
		public static final int MYOCARDIAL = 6;
		public static final int STSEGMENT = 7;
		public static final int DISEASE	= 8;
		public static final int PACER = 9;
	}
	
// arrhythmia category bit
	public class ArrhythmiaCategoryBit{
		/**
		 * Category n maps to bit n-1: VENTRICULAR 3 gives 1 << 2 = 4, and a mask of 260 means
		 * VENTRICULAR and PACER (4 | 256). A new category above 9 needs its own bit here too.
		 */
		public static final int BIT_RHYTHM	= (0x1 << (ArrhythmiaCategory.RHYTHM - 1));  //1
		public static final int BIT_SUPRAVENTRICULAR = (0x1 << (ArrhythmiaCategory.SUPRAVENTRICULAR -1 )); //2
		public static final int BIT_VENTRICULAR = (0x1 << (ArrhythmiaCategory.VENTRICULAR - 1)); //4
		public static final int BIT_CONDUCTIONBLOCK = (0x1 << (ArrhythmiaCategory.CONDUCTIONBLOCK - 1)); //8
		public static final int BIT_PREEXCITATION = (0x1 << (ArrhythmiaCategory.PREEXCITATION - 1)); //16
		public static final int BIT_MYOCARDIAL = (0x1 << (ArrhythmiaCategory.MYOCARDIAL - 1)); //32
		public static final int BIT_STSEGMENT = (0x1 << (ArrhythmiaCategory.STSEGMENT -1)); //64
		public static final int BIT_DISEASE	= (0x1 << (ArrhythmiaCategory.DISEASE -1));  //128
		public static final int BIT_PACER = (0x1 << (ArrhythmiaCategory.PACER - 1)); //256
	}
	
// arrhythmia type
	public class ArrhythmiaType{
//Rhythm		
		public class Rhythm{
			/**
			 * Each class below is a separate flag space starting at bit 0, so BRADYCARDIA and PAC
			 * share the value 1.
			 */
			public static final int BRADYCARDIA	= (0x1 << 0); //1
			public static final int EXTREME_BRADYCARDIA = (0x1 << 1);  //2
			public static final int TACHYCARDIA	= (0x1 << 2);  //4
			public static final int EXTREME_TACHYCARDIA	 = (0x1 << 3); //8
			public static final int ASYSTOLE = (0x1 << 4); //16 
			public static final int IRREGULAR = (0x1 << 5); //32
			public static final int LONG_PAUSE_SINGLE	= (0x1 << 6); //64
			public static final int LONG_PAUSE = (0x1 << 7); //128
			public static final int MISSED_BEAT	= (0x1 << 8); //256
		}
	
//Supraventricular
		public class Supraventricular{
			public static final int PAC	= (0x1 << 0); //1
			public static final int PSVT = (0x1 << 1); //2
			public static final int ATRIAL_FLUTTER = (0x1 << 2); //4
			public static final int ATRIAL_FIBREILLATION= (0x1 << 3); //8
			public static final int MAT	= (0x1 << 4); //16
			public static final int PAT	= (0x1 << 5); //32
			public static final int SVT	= (0x1 << 6); //64
		}
	
		
//Ventricular
		public class Ventricular{
			/**
			 * Ventricular uses the most bits, up to 1 << 10 = 1024, which still fits in the short
			 * fields of Arrhythmia.
			 */
			public static final int PVC = (0x1 << 0); //1
			public static final int VENTRICULAR_TACHYCARDIA = (0x1 << 1); //2
			public static final int VENTRICULAR_FIBRILLATION = (0x1 << 2); // 4
			public static final int FREQUENT_PVC = (0x1 << 3); //8
			public static final int RUN_PVC_HIGH = (0x1 << 4); //16
			public static final int PAIR_PVC = (0x1 << 5); //32
			public static final int R_ON_T_PVC = (0x1 << 6); //64
			public static final int BIGEMINY = (0x1 << 7); //128
			public static final int TRIGEMINY= (0x1 << 8); //256
			public static final int NONSUSTAINED_V_TACH= (0x1 << 9); //512
			public static final int MULTIFORM_PVC= (0x1 << 10); //1024
		}
	
//ConductionBlock
		public class ConductionBlock{
			public static final int AV_BLOCKS = (0x1 << 0); //1
			public static final int LBBB  = (0x1 << 1); //2
			public static final int RBBB =  (0x1 << 2); //4
		}
	

//Preexcitation
		public class Preexcitation{
			public static final int WPW	= (0x1 << 0); //1
			public static final int LGL	= (0x1 << 1); //2
		}
	

//Myocardial
		public class Myocardial{
			public static final int ISCHEMIA = (0x1 << 0); //1
			public static final int INFARCTION = (0x1 << 1); //2
		}
	
//ST Segment
		public class STSegment{
			public static final int ST_HIGH	= (0x1 << 0); //1
			public static final int ST_LOW = (0x1 << 1); //2
		}
	

//Disease
		public class Disease{
			public static final int HYPERKALEMIA = (0x1 << 0); //1
			public static final int HYPOKALEMIA	 = (0x1 << 1); //2
			public static final int HYPOTHERMIA	 = (0x1 << 2); //4
			public static final int DRUGS	= (0x1 << 3); //8
			public static final int PERICARDITIS = (0x1 << 4); //16
			public static final int HOCM = (0x1 << 5); //32 
			public static final int MYOCARDITIS = (0x1 << 6); //64
			public static final int COPD = (0x1 << 7); //128
		}
	
//Pacer
		public class Pacer{
			public static final int PACER_NOT_CAPTURE = (0x1 << 0); //1
			public static final int PACER_NOT_PACING = (0x1 << 1); //2
		}

	}
}
