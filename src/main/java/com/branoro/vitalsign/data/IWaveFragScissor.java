package com.branoro.vitalsign.data;

/**
 * A waveform scissor extracts waveforms by designated offset and length.
 */
public interface IWaveFragScissor {
    /**
     * Implementations return a fragment length based on offset, the requested length and
     * packetTime.
     */
    public int GetFragLength (int offset, int length, int packetTime);
}
