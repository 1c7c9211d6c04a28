/*
 * Callback that passes an int command, a wave ID and a value.
 */
package com.branoro.vitalsign.limit;

public interface ILimitAdjustRequestable {
	public void onLimitAdjustRequest(int command, int waveID, int value);
}
