package com.branoro.vitalsign.data;

/**
 * Usage of a specific channel.
 */
public enum ChannelUsage
{
    /**
     * Code that uses ordinal() or values() indices depends on this declaration order, so
     * reordering changes those numbers.
     */
    SINGLE_LEAD_ECG,
    ACCELEROMETER,
    MULTI_LEAD_ECG
}
