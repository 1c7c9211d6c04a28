/*
 * Callback reporting that a control, identified by an int, was used.
 */
package com.branoro.vitalsign.limit;

public interface IControlUsage {
	public void onControlUsed(int control);
}
