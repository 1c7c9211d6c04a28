package com.branoro.vitalguarddroid;

import android.util.Log;

import com.ftdi.j2xx.FT_Device;

/**
 * An FTDI UART stream whose reading is done in native code.
 * 
 * Bytes read from the FT_Device by a native read thread are buffered in a
 * native ring buffer, from which callers read as needed.
 * 
 * Latency Timer:
 *   - FTDI chips have a configurable latency timer that controls USB polling
 *   - LATENCY_NORMAL_MS (16ms) is used for normal operation
 *   - LATENCY_SCREEN_OFF_MS (100ms) is used while the screen is off
 * 
 * Usage:
 *   NativeFTDIStream stream = new NativeFTDIStream(64 * 1024);
 *   stream.open(ftDevice);
 *   
 *   // Optionally set longer latency for screen-off operation
 *   stream.setScreenOffLatency();
 *   
 *   // Read available bytes
 *   byte[] buf = new byte[4096];
 *   int n = stream.read(buf);
 * 
 *   // When done
 *   stream.close();
 */
public class NativeFTDIStream {
    private static final String TAG = "NativeFTDIStream";
    
    /** FTDI latency timer constants for different operating modes */
    public static final byte LATENCY_NORMAL_MS = 16;      // Normal operation
    /**
     * Both values fit a signed byte (max 127). A larger timer has to be passed as a negative byte
     * and is read back with & 0xFF.
     */
    public static final byte LATENCY_SCREEN_OFF_MS = 100; // Screen-off mode
    
    // Native handle - 0 means not initialized
    private long handle = 0;
    /**
     * Volatile so a close() on one thread is seen by readers on others. Once true it stays true,
     * and open() then throws.
     */
    private volatile boolean isClosed = false;
    
    // FT_Device reference used for writes and latency timer control
    private FT_Device ftDevice = null;
    
    /**
     * Create a new native FTDI stream.
     * 
     * @param bufferSize Size of the ring buffer in bytes
     */
    public NativeFTDIStream(int bufferSize) {
        // The static block has already run. A failed loadLibrary therefore surfaces here as a
        // RuntimeException, not as an UnsatisfiedLinkError on the first native call.
        if (!isNativeLibraryLoaded) {
            throw new RuntimeException("Native library not loaded");
        }
        // 0 is reserved to mean "no native object", so a 0 from nativeInit means initialisation
        // failed.
        handle = nativeInit(bufferSize);
        if (handle == 0) {
            throw new RuntimeException("Failed to initialize native FTDI stream");
        }
        Log.i(TAG, "NativeFTDIStream initialized with handle: " + handle + ", ring buffer: " + bufferSize + " bytes");
    }
    
    /**
     * Open the FTDI device and start the read thread.
     * 
     * @param device The FT_Device to read from
     * @return true on success, false on failure
     */
    public boolean open(FT_Device device) {
        // After close the handle is 0, so reopening is refused with an exception rather than a
        // false return.
        if (isClosed) {
            throw new IllegalStateException("Stream already closed");
        }
        if (device == null) {
            Log.e(TAG, "FT_Device is null");
            return false;
        }
        if (!device.isOpen()) {
            Log.e(TAG, "FT_Device is not open");
            return false;
        }
        
        // Store the FT_Device reference for writes and latency timer control
        this.ftDevice = device;
        
        boolean result = nativeOpen(handle, device);
        if (result) {
            Log.i(TAG, "Native FTDI device opened successfully, read thread started");
        } else {
            Log.e(TAG, "Failed to open native FTDI device");
            this.ftDevice = null;
        }
        return result;
    }
    
    /**
     * Read bytes from the ring buffer.
     * 
     * @param buffer Destination buffer
     * @return Number of bytes read, 0 if closed or buffer is null
     */
    public synchronized int read(byte[] buffer) {
        if (isClosed || buffer == null) {
            return 0;
        }
        // Asks the native ring buffer for at most buffer.length bytes.
        return nativeRead(handle, buffer, buffer.length);
    }
    
    /**
     * Write data directly to the FTDI device.
     * 
     * @param data The data to write
     * @return Number of bytes written on success, -1 on failure
     */
    public int write(byte[] data) {
        // Null or empty data gets the same -1 as a device failure.
        if (isClosed || data == null || data.length == 0) {
            return -1;
        }
        
        // Copied to a local so a concurrent close() that nulls the field cannot turn the check and
        // the write into a NullPointerException.
        FT_Device dev = ftDevice;
        if (dev == null || !dev.isOpen()) {
            Log.e(TAG, "Cannot write: FT_Device is null or not open");
            return -1;
        }
        
        int bytesWritten = dev.write(data, data.length);
        if (bytesWritten < 0) {
            Log.e(TAG, "Write failed, returned: " + bytesWritten);
        }
        return bytesWritten;
    }
    
    /**
     * Get the number of bytes available to read from the ring buffer.
     * 
     * @return Number of bytes available
     */
    public int available() {
        if (isClosed) {
            return 0;
        }
        return nativeAvailable(handle);
    }
    
    /**
     * Check if the native stream is connected.
     * 
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        if (isClosed) {
            return false;
        }
        return nativeIsConnected(handle);
    }
    
    /**
     * Close the stream and release native resources.
     */
    public synchronized void close() {
        if (isClosed) {
            return;
        }
        // Set before nativeClose so the other methods start returning their closed defaults at
        // once. A second close() returns early.
        isClosed = true;
        Log.i(TAG, "Closing NativeFTDIStream");
        
        nativeClose(handle);
        handle = 0;
        // With the reference dropped, getFTDevice returns null and the latency methods report
        // "device not open".
        ftDevice = null;
    }
    
    /**
     * Get total bytes received from the FTDI device.
     */
    public long getBytesReceived() {
        if (isClosed) {
            return 0;
        }
        return nativeGetBytesReceived(handle);
    }
    
    /**
     * Get the number of read errors.
     */
    public long getReadErrors() {
        if (isClosed) {
            return 0;
        }
        return nativeGetReadErrors(handle);
    }
    
    /**
     * Get the underlying FT_Device (for cases where direct access is needed).
     * 
     * @return The FT_Device, or null if not opened
     */
    public FT_Device getFTDevice() {
        return ftDevice;
    }
    
    // =========================================================================
    // Latency Timer Control
    // =========================================================================
    
    /**
     * Set the FTDI latency timer.
     * 
     * @param latencyMs Latency timer in milliseconds, treated as unsigned
     * @return true on success, false on failure
     */
    public boolean setLatencyTimer(byte latencyMs) {
        FT_Device dev = ftDevice;
        if (isClosed || dev == null || !dev.isOpen()) {
            Log.e(TAG, "Cannot set latency timer: device not open");
            return false;
        }
        
        boolean result = dev.setLatencyTimer(latencyMs);
        if (result) {
            // & 0xFF logs the byte as unsigned, e.g. (byte) 200 appears as 200 rather than -56.
            Log.i(TAG, "Latency timer set to " + (latencyMs & 0xFF) + "ms");
        } else {
            Log.e(TAG, "Failed to set latency timer to " + (latencyMs & 0xFF) + "ms");
        }
        return result;
    }
    
    /**
     * Get the current FTDI latency timer setting.
     * 
     * @return Latency timer in milliseconds, or -1 on failure
     */
    public int getLatencyTimer() {
        if (isClosed || ftDevice == null || !ftDevice.isOpen()) {
            Log.e(TAG, "Cannot get latency timer: device not open");
            return -1;
        }
        
        byte latency = ftDevice.getLatencyTimer();
        int latencyMs = latency & 0xFF;  // Convert to unsigned
        Log.v(TAG, "Current latency timer: " + latencyMs + "ms");
        return latencyMs;
    }
    
    /**
     * Set latency timer for screen-off operation (100ms).
     * 
     * @return true on success, false on failure
     */
    public boolean setScreenOffLatency() {
        Log.i(TAG, "Setting screen-off latency timer: " + (LATENCY_SCREEN_OFF_MS & 0xFF) + "ms");
        return setLatencyTimer(LATENCY_SCREEN_OFF_MS);
    }
    
    /**
     * Restore normal latency timer (for normal screen-on operation).
     * 
     * @return true on success, false on failure
     */
    public boolean setNormalLatency() {
        Log.i(TAG, "Restoring normal latency timer: " + (LATENCY_NORMAL_MS & 0xFF) + "ms");
        return setLatencyTimer(LATENCY_NORMAL_MS);
    }
    
    /**
     * Check if native code is available.
     * 
     * @return true if native library loaded successfully
     */
    public static boolean isNativeLibraryAvailable() {
        return isNativeLibraryLoaded;
    }
    
    /**
     * This declaration must stay above the static block. Field initializers and static blocks run
     * in textual order, so an "= false" placed after the block would reset the flag.
     */
    private static boolean isNativeLibraryLoaded = false;
    
    static {
        try {
            // NativeStream loads the same library. A second loadLibrary of an already loaded
            // library in the same class loader does nothing.
            System.loadLibrary("vitalguarddroid");
            isNativeLibraryLoaded = true;
            Log.i(TAG, "Native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library", e);
            isNativeLibraryLoaded = false;
        }
    }
    
    // Native methods
    private native long nativeInit(int ringBufferSize);
    private native boolean nativeOpen(long handle, FT_Device device);
    private native int nativeRead(long handle, byte[] buffer, int maxBytes);
    private native int nativeAvailable(long handle);
    private native boolean nativeIsConnected(long handle);
    private native void nativeClose(long handle);
    private native long nativeGetBytesReceived(long handle);
    private native long nativeGetReadErrors(long handle);
}
