/*
 * Events a WebSocket client reports: open, text or binary message, close with code and reason,
 * failure, each retry attempt, and retries given up.
 */
package com.branoro.vitalsign.comm;

import okio.ByteString;

public interface WebSocketCallback {
    void onWSOpen();
    void onWSMessage(String message);
    void onWSMessage(ByteString bytes);
    void onWSClosed(int code, String reason);
    void onWSFailure(Throwable t);
    void onWSReconnecting(int attempt);
    void onWSMaxReconnectAttemptsReached();
}
