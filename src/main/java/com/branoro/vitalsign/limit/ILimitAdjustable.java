/*
 * Stores and retrieves an AdjustableRange per integer ID.
 */
package com.branoro.vitalsign.limit;

import com.branoro.vitalsign.data.AdjustableRange;

public interface ILimitAdjustable {
	public void setAdjustableRange(int id, AdjustableRange range);
	public AdjustableRange getAdjustableRange(int id);
}
