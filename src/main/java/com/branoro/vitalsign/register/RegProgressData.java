/*
 * Holds registration progress. result takes RegProgressResult codes and step takes RegProgressStep
 * codes.
 */
package com.branoro.vitalsign.register;

public class RegProgressData {
    public int result;//0--INIT,1--SUCCESS,2--FAILED
    public int step;//0--INIT,1--PROGRESSING,2--END
    public int max;
    public int count;
    public int lead;
}
