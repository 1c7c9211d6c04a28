/*
 * Callback interface that receives a byte array of raw data.
 */
package com.branoro.vitalsign.data;

public interface IOriRawReceivable {
    public void onOriRawDataReceived(byte rawData[]);
}
