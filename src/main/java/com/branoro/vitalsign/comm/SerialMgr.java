package com.branoro.vitalsign.comm;

import android.util.Log;

import com.branoro.vitalsign.data.IExtractor;
import com.ftdi.j2xx.FT_Device;

/**
 * The Java read path of an FTDI USB-serial device: a background thread reads the opened
 * FT_Device and hands what arrives to the extractor, until close() or a failed read.
 */
public class SerialMgr {
    final static int READBUF_SIZE = 4096;
    final static long READ_WAIT_MS = 50;
    private FT_Device mDevice;
    private IExtractor mExtractor = null;
    private byte[] rbuf = new byte[READBUF_SIZE];
    private Thread thread;
    private volatile boolean mRunning = false;

    public SerialMgr(FT_Device device) {
        this.mDevice = device;
    }

    public void setExtractor(IExtractor extractor) {
        this.mExtractor = extractor;
    }

    public void open() {
        mRunning = true;
        thread = new Thread(Reader);
        thread.start();
    }

    /** Writes a command to the device; returns the bytes written, or -1 on failure. */
    public int write(byte[] data) {
        return mDevice.write(data, data.length);
    }

    public void close() {
        mRunning = false;
        mDevice.close();
    }

    private Runnable Reader = new Runnable() {
        @Override
        public void run() {
            Log.v("fd2xx", "serial read thread started");
            while (mRunning) {
                int n = mDevice.read(rbuf, READBUF_SIZE, READ_WAIT_MS);
                if (n < 0) {
                    break;
                }
                if (n > 0 && mExtractor != null) {
                    mExtractor.addRawData(rbuf, n);
                }
            }
            Log.v("fd2xx", "serial read thread ended");
        }
    };
}
