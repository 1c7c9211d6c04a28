package com.branoro.vitalguarddroid;

import android.util.Log;

/**
 * Wraps a native connection and receive buffer identified by handle. After close, every method
 * returns a default value except connect, which throws.
 */
public class NativeStream {
    private static final String TAG = "TryConn";
    
    private long handle;
    
    // Flag to track if this wrapper instance has been closed
    private volatile boolean isClosed = false;
    
    /**
     * Create a new NativeStream with the specified initial buffer capacity
     * @param initialCapacity Initial buffer size in bytes
     */
    public NativeStream(int initialCapacity) {
        // If the native library failed to load, this call throws UnsatisfiedLinkError. A returned
        // 0 means the native side could not create the stream.
        handle = nativeInit(initialCapacity);
        if (handle == 0) {
            throw new RuntimeException("Failed to initialize native stream");
        }
        Log.v(TAG, "NativeStream initialized successfully with handle: " + handle);
    }
    
    /**
     * Read available data from the native stream
     * @param buffer Destination buffer for the data
     * @return Number of bytes actually read
     */
    public synchronized int read(byte[] buffer) {
        if (isClosed || buffer == null) {
            // Already closed or invalid buffer, return 0
            return 0;
        }
        return nativeRead(handle, buffer, buffer.length);
    }
    
    /**
     * Query the number of bytes currently available in the buffer to read.
     * @return Number of bytes available
     */
    public int available() {
        if (isClosed) {
            return 0;
        }
        return nativeAvailable(handle);
    }
    
    /**
     * Close and release native resources
     */
    public synchronized void close() {
        if (isClosed) {
            return; // Already closed
        }
        // Set before nativeClose so read and available return 0 instead of passing on the handle
        // being released.
        isClosed = true;
        Log.v(TAG, "Closing NativeStream with handle: " + handle);
        nativeClose(handle);
        handle = 0;
    }
    
    /**
     * Connect to a server
     * @param host Host to connect to
     * @param port Port number to connect to
     */
    public void connect(String host, int port) {
        if (isClosed) {
            throw new IllegalStateException("NativeStream is closed");
        }
        // No result is returned here, so callers check isConnected afterwards.
        nativeConnect(handle, host, port);
    }
    
    /**
     * Check if the stream is connected
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        if (isClosed) {
            return false;
        }
        return nativeIsConnected(handle);
    }
    
    /**
     * Send data over the connection
     * @param data Data to send
     * @param offset Offset in the data array
     * @param length Number of bytes to send
     * @return true if successful, false otherwise
     */
    public boolean send(byte[] data, int offset, int length) {
        if (isClosed || data == null) {
            return false;
        }
        // offset and length are passed through as given, so callers keep offset + length within
        // data.length.
        return nativeSend(handle, data, offset, length);
    }
    
    /**
     * Send data over the connection
     * @param data Data to send
     * @return true if successful, false otherwise
     */
    public boolean send(byte[] data) {
        // Null data returns false without reaching the three-argument overload.
        return data != null && send(data, 0, data.length);
    }
    
    // Native methods
    private native long nativeInit(int initialCapacity);
    private native int nativeRead(long streamId, byte[] buffer, int bufferSize);
    private native int nativeAvailable(long streamId);
    private native void nativeClose(long streamId);
    private native void nativeConnect(long streamId, String host, int port);
    private native boolean nativeIsConnected(long streamId);
    private native boolean nativeSend(long streamId, byte[] data, int offset, int length);
    
    private static boolean isNativeLibraryLoaded = false;
    
    static {
        try {
            System.loadLibrary("vitalguarddroid");
            isNativeLibraryLoaded = true;
            Log.v(TAG, "Native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library", e);
            isNativeLibraryLoaded = false;
        }
    }
}
