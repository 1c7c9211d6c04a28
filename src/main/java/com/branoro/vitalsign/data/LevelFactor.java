/*
 * Holds one waveform channel's drawing and levelling state: a draw buffer of AttrVal slots, a
 * sample cache, two integer FIFOs and a baseline deque kept beside its running sum and mean.
 * clear() returns everything to startup values, and resetWave() also sizes the draw buffer and
 * primes the baseline.
 */
package com.branoro.vitalsign.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Queue;

public class LevelFactor {

    public ArrayList<AttrVal> drawBuf = new ArrayList<>();

    public ArrayDeque<AttrVal> cache = new ArrayDeque<>();

    public Queue<Integer> deMeanFIFO = new ArrayDeque<Integer>();

    public Queue<Integer> medianFIFO = new ArrayDeque<Integer>();

    public Deque<Integer> dqBaseline = new ArrayDeque<Integer>();

    public float deMeanSum;      // sum of decentred(de_mean)
    public float mean;
    public float displayMean;

    public int min, max;

    public int baselineMean, baselineSum;

    public LevelFactor(){
        clear();
    }

    public void clear(){

        drawBuf.clear();
        cache.clear();

        deMeanFIFO.clear();
        medianFIFO.clear();

        deMeanSum = 0f;
        mean = 16384f;
        displayMean = mean;
        min = 65535;
        max = 0;

        dqBaseline.clear();
        baselineMean = 0;
        baselineSum = 0;
    }

    /**
     * Fills drawBuf with maxSize slots whose raw is -1 and preloads dqBaseline with 480 copies of
     * 2048, so baselineSum equals the deque total (480 × 2048 = 983040) and deMeanSum matches a
     * mean of 2048 from the start; min and max keep their current values.
     */
    public void resetWave(int maxSize){
        int MEAN_DATA_LEN = 480;

        drawBuf.clear();
        for (int i = 0; i < maxSize; i++) {
            AttrVal av = new AttrVal();
            av.raw = -1;
            drawBuf.add(av);
        }
        cache.clear();

        deMeanFIFO.clear();
        medianFIFO.clear();

        mean = 2048f;
        deMeanSum = MEAN_DATA_LEN * mean;
        displayMean = mean;

        dqBaseline.clear();
        baselineMean = 2048;
        for(int i=0;i<MEAN_DATA_LEN;i++){
            dqBaseline.addLast(baselineMean);
        }
        baselineSum = baselineMean * MEAN_DATA_LEN;
    }

}
