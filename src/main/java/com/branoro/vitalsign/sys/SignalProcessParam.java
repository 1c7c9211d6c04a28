/*
 * Aggregates signal-processing settings: three maps keyed by string for limit adjustments, arrest
 * adjustments and detections, plus nested nodes for filters, calibration and alarm modes. Every
 * field is created on construction, so a new instance has empty maps and default nodes rather than
 * nulls.
 */
package com.branoro.vitalsign.sys;

import com.branoro.vitalsign.data.SignalArrestAdjustNode;

import java.util.HashMap;
import java.util.Map;

public class SignalProcessParam {
	public Map<String,DataLimitAdjustNode> AdjustLimits = new HashMap<>();
	public Map<String,SignalArrestAdjustNode> AdjustArrests = new HashMap<>();
	public Map<String,ArrhythmiaDetectionNode> Detects = new HashMap<>();
	public CCFAdjustNode CCF = new CCFAdjustNode();
	public AutoLimitAdjustParam AutoLimitParam = new AutoLimitAdjustParam();
	public LimitCompareParam LimitCompareParam = new LimitCompareParam();
	
	public TPCalibrateNode TPCalibrate = new TPCalibrateNode();
	
	public PowerLineRemovalNode PowerLineRemoval = new PowerLineRemovalNode();
	public LowPassFilterNode LowPassFilter = new LowPassFilterNode();
	public HighPassFilterNode HighPassFilter= new HighPassFilterNode();
	public NotchFilterNode NotchFilter = new NotchFilterNode();
	public AlarmModeNode AlarmMode = new AlarmModeNode();
}
