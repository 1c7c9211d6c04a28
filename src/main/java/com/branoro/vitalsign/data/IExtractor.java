package com.branoro.vitalsign.data;

public interface IExtractor {
    /**
     * Adds new raw data for extracting.
     * @param rawData   A byte array of raw data.
     * @param dataSize  Size of valid data.
     */
    public void addRawData(byte[] rawData, int dataSize);
    /**
     * This is the char[] overload of the byte[] addRawData above.
     */
    public void addRawData(char[] rawData, int dataSize);
    public void setOriRawReceiver(IOriRawReceivable receivable);
    public void setPacketReceiver(IPacketReceiver receiver);
}
