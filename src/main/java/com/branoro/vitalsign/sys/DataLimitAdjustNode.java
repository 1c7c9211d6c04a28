/*
 * Limit is created on construction while AdjustableRange stays null until assigned, and the export
 * and retrieve flags start false.
 */
package com.branoro.vitalsign.sys;

import com.branoro.vitalsign.data.AdjustableRange;
import com.branoro.vitalsign.data.DataLimitFloat;

public class DataLimitAdjustNode {
	public String Name;
	public boolean inUse;
	public DataLimitFloat Limit = new DataLimitFloat();
	public AdjustableRange AdjustableRange;
	public boolean isExport = false;
	public boolean isRetrieve = false;
}
