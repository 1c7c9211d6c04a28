package com.branoro.vitalsign.logic;

import com.branoro.vitalsign.data.PacketCargo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread-safe storage for multiple lead waveforms.
 * <p>
 * Stores up to 3000 samples per lead and offers {@link #getLeadDataArray(int,int)}
 * to retrieve the latest samples.
 */
public class MultiDataQueueMgr {

    /** Maximum samples per lead */
    private static final int QUEUE_MAX = 3000;
    /** Number of leads */
    private static final int NUM_LEADS = 7;

    /** Creates a queue for each lead. */
    public MultiDataQueueMgr() {
        // Every lead queue is created up front, so mQueues[index] is never null.
        for (int i = 0; i < NUM_LEADS; i++)
            this.mQueues[i] = new ArrayDeque<Integer>();
    }

    // ---- Public API ----
    /**
     * Adds all leads from the specified packet cargo.
     */
    public void addCargo(PacketCargo cgo) {
        // The lock is held across all seven leads, so a reader sees all of one packet's leads or
        // none of them.
        mLock.lock();
        try {
            // Lead order does not follow payload order: lead 0 takes payload 2 and lead 1 takes
            // RAW. A missing payload is skipped, so leads can differ in length.
            appendLeadData(0, getPayload(cgo, 2));
            appendLeadData(1, cgo.packetData.RawData.RAW);
            appendLeadData(2, getPayload(cgo, 0));
            appendLeadData(3, getPayload(cgo, 3));
            appendLeadData(4, getPayload(cgo, 4));
            appendLeadData(5, getPayload(cgo, 5));
            appendLeadData(6, getPayload(cgo, 1));
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Obtains up to {@code count} recent samples from the given lead.
     *
     * @param index   lead index
     * @param count   number of samples requested
     * @return array containing samples or empty when unavailable
     */
    public short[] getLeadDataArray(int index, int count) {
        if (index < 0 || index >= NUM_LEADS)
            return new short[0];

        mLock.lock();
        try {
            Deque<Integer> q = this.mQueues[index];
            int size = q.size();
            int start = 0;
            // This returns the newest count samples, oldest first. When count is at least the
            // queue size, the whole queue is returned.
            if (count < size)
                start = size - count;

            short[] buff = new short[size - start];
            int pos = 0;
            int buffIndex = 0;
            for (Integer v : q) {
                if (pos++ < start)
                    continue;
                // Values were stored from shorts, so casting back loses nothing.
                buff[buffIndex++] = (short) v.intValue();
            }

            return buff;
        } finally {
            mLock.unlock();
        }
    }

    // ---- Private helpers ----
    private void appendLeadData(int index, short[] payload) {
        if (payload == null)
            return;

        Deque<Integer> q = this.mQueues[index];
        for (short v : payload)
            q.addLast((int) v);

        // The oldest samples are dropped to keep at most QUEUE_MAX (3000) per lead.
        while (q.size() > QUEUE_MAX)
            q.removeFirst();
    }

    private short[] getPayload(PacketCargo cgo, int index) {
        if (cgo.vPayloads == null || index >= cgo.vPayloads.size())
            return null;
        return cgo.vPayloads.get(index);
    }

    // ---- Fields ----
    private final Deque<Integer>[] mQueues = new Deque[NUM_LEADS];
    private final ReentrantLock mLock = new ReentrantLock();
}
