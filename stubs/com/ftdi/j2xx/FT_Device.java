package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

/**
 * A stand-in for FT_Device of FTDI's D2XX Android driver (com.ftdi.j2xx), which is not served
 * here: one opened USB-serial device. The bytes it "receives" are the ones a test or the start
 * command hands to receive(); what the app writes is kept for takeWritten(). Only the members
 * the app calls, with the driver's semantics: read blocks until length bytes are queued or the
 * wait runs out, then returns what it got; a closed device answers reads and writes with -1.
 */
public class FT_Device {
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final ByteArrayOutputStream tx = new ByteArrayOutputStream();
    private boolean open = true;
    private byte latency = 16;

    /** Queues bytes as if the device had sent them over USB. */
    public synchronized void receive(byte[] data) {
        rx.write(data, 0, data.length);
        notifyAll();
    }

    /** Returns and forgets the bytes written to the device so far. */
    public synchronized byte[] takeWritten() {
        byte[] b = tx.toByteArray();
        tx.reset();
        return b;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized int read(byte[] data, int length, long wait_ms) {
        long end = System.currentTimeMillis() + wait_ms;
        long left = wait_ms;
        while (open && rx.size() < length && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = end - System.currentTimeMillis();
        }
        if (!open) {
            return -1;
        }
        byte[] q = rx.toByteArray();
        int n = Math.min(length, q.length);
        System.arraycopy(q, 0, data, 0, n);
        rx.reset();
        rx.write(q, n, q.length - n);
        return n;
    }

    public synchronized int write(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        tx.write(data, 0, length);
        return length;
    }

    public synchronized boolean setLatencyTimer(byte latency) {
        if (open) {
            this.latency = latency;
        }
        return open;
    }

    public synchronized byte getLatencyTimer() {
        return latency;
    }

    public synchronized void close() {
        open = false;
        notifyAll();
    }
}
