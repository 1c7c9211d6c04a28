/*
 * Callback contract that hands an implementer a GainAdjustInfo describing a gain change.
 */
package com.branoro.vitalsign.gain;

public interface IGainAdjustable {
	public void onGainAdjusted(GainAdjustInfo gainAdjustInfo);
}
