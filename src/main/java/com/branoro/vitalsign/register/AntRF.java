/*
 * Radio channel and frequency of one antenna, read from RF.
 */
package com.branoro.vitalsign.register;

public class AntRF {
    public float frequency;
    public int channel;

    public AntRF() {
    }
}
