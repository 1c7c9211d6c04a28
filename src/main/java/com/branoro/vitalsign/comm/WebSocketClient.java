package com.branoro.vitalsign.comm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Wraps an OkHttp WebSocket. After failures or closes it reconnects with exponential backoff,
 * scheduled on a main-looper Handler.
 */
public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    /**
     * Delays run 1, 2, 4, 8, 16 and 32 s, then stay at 60 s. So 999 attempts span about 63 + 993 ×
     * 60 = 59,643 s, roughly 16.6 hours.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 999; // 최대 재접속 시도 횟수
    private static final long INITIAL_RECONNECT_DELAY_MS = 1000; // 초기 재접속 딜레이 (1초)
    private static final long MAX_RECONNECT_DELAY_MS = 60 * 1000; // 최대 재접속 딜레이 (60초)

    private String serverUrl;
    private OkHttpClient client;
    private WebSocket webSocket;
    private WebSocketListener listener;
    private WebSocketCallback callback;
    private Handler reconnectHandler;
    private boolean isReconnecting = false;
    private int reconnectAttempts = 0;
    /**
     * While this is true, even a normal 1000 close schedules a reconnect.
     */
    private boolean mIsAlwaysAttemptReconnect = true;
    private long currentReconnectDelay = INITIAL_RECONNECT_DELAY_MS; // 현재 적용될 재접속 딜레이

    /**
     * Connecting starts inside the constructor, so callback methods may run before the constructor
     * returns.
     */
    public WebSocketClient(String serverUrl, WebSocketCallback callback) {
        this.serverUrl = serverUrl;
        this.callback = callback;
        this.reconnectHandler = new Handler(Looper.getMainLooper());
        // OkHttpClient에 핑 간격 설정 (30초마다 핑 전송)
        this.client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
        initWebSocket();
    }

    public void setIsAlwaysAttemptReconnect(boolean s) {
        this.mIsAlwaysAttemptReconnect = s;
    }

    /**
     * Every attempt builds a fresh listener. Clearing isReconnecting lets a failure of this
     * attempt schedule the next one.
     */
    private void initWebSocket() {
        // 새로운 연결을 시작하므로 재접속 플래그 및 핸들러 초기화
        reconnectHandler.removeCallbacksAndMessages(null);
        isReconnecting = false;

        Request request = new Request.Builder().url(serverUrl).build();
        Log.v(TAG, "initWebSocket,step1");
        listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // webSocket is set only here, so send() before the first open logs an error and
                // drops the message.
                webSocket = ws;
                Log.d(TAG, "WebSocket Opened");
                reconnectAttempts = 0; // 성공 시 재접속 시도 횟수 초기화
                currentReconnectDelay = INITIAL_RECONNECT_DELAY_MS;
                isReconnecting = false; // 연결 성공 시 재접속 진행 중 아님으로 설정
                callback.onWSOpen();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                Log.d(TAG, "Message Received: " + text);
                callback.onWSMessage(text);
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                callback.onWSMessage(bytes);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answering the peer's close completes the handshake, so onClosed follows.
                ws.close(code, reason);
                Log.d(TAG, "WebSocket Closing: " + reason);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.d(TAG, "WebSocket Closed: " + reason);
                boolean current = (listener == this);
                if (current) webSocket = null;
                callback.onWSClosed(code, reason);
                if (!current) return;
                if (mIsAlwaysAttemptReconnect == true)
                    attemptReconnect();
                else if (code != 1000) { // 1000 (정상 종료)이 아닐 경우
                    attemptReconnect();
                } else {
                    // 정상 종료 (1000)의 경우 재접속 로직 중지
                    reconnectHandler.removeCallbacksAndMessages(null);
                    isReconnecting = false;
                    reconnectAttempts = 0;
                    currentReconnectDelay = INITIAL_RECONNECT_DELAY_MS;
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.e(TAG, "WebSocket Error", t);
                boolean current = (listener == this);
                if (current) webSocket = null;
                callback.onWSFailure(t);
                if (!current) return;
                // Failures always trigger a reconnect, whatever mIsAlwaysAttemptReconnect says.
                attemptReconnect();
            }
        };
        Log.v(TAG, "initWebSocket,step2");
        client.newWebSocket(request, listener);
    }

    public void send(String message) {
        if (webSocket != null) {
            webSocket.send(message);
        } else {
            Log.e(TAG, "Cannot send message - WebSocket is null");
        }
    }

    public void send(ByteString byteString) {
        if (webSocket != null) {
            webSocket.send(byteString);
        } else {
            Log.e(TAG, "Cannot send binary message - WebSocket is null");
        }
    }

    /**
     * With mIsAlwaysAttemptReconnect still true, the onClosed that follows reschedules a
     * connection. To stop for good, set it false and close with code 1000.
     */
    public void close(int code, String reason) {
        if (webSocket != null) {
            webSocket.close(code, reason);
        }

        reconnectHandler.removeCallbacksAndMessages(null); // 핸들러의 모든 콜백 및 메시지 제거
        isReconnecting = false;
        reconnectAttempts = 0; // 재접속 시도 횟수 초기화
        currentReconnectDelay = INITIAL_RECONNECT_DELAY_MS; // 딜레이 초기화
    }

    /**
     * At most one delayed attempt is pending at a time. reconnectAttempts grows by one per
     * scheduled attempt and resets only on open, close(), a normal close or reconnect().
     */
    private void attemptReconnect() {
        // 이미 재접속 시도 중이면 새로운 재접속 시도를 시작하지 않음
        if (isReconnecting) {
            Log.d(TAG, "Reconnect attempt already in progress. Skipping.");
            return;
        }

        // 최대 재접속 시도 횟수 확인
        if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            isReconnecting = true; // 지금 재접속 로직을 시작했음을 표시
            reconnectAttempts++;

            // 지수 백오프 적용 (재접속 딜레이 계산, long 오버플로 방지를 위해 double로 계산)
            currentReconnectDelay = (long) Math.min(MAX_RECONNECT_DELAY_MS, Math.pow(2, reconnectAttempts - 1) * INITIAL_RECONNECT_DELAY_MS);

            Log.d(TAG, "Attempting to reconnect in " + currentReconnectDelay + "ms (Attempt " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + ")");

            reconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Reconnecting now...");
                    // initWebSocket는 내부적으로 isReconnecting 플래그를 관리
                    initWebSocket();
                }
            }, currentReconnectDelay);

            // The count passed here starts at 1 for the first retry.
            callback.onWSReconnecting(reconnectAttempts);
        } else {
            Log.e(TAG, "Max reconnection attempts reached. Stopping further automatic reconnects.");
            callback.onWSMaxReconnectAttemptsReached();
            // Once the limit is reached, later failures land here again. Only reconnect() or a
            // successful open resets the count.
            isReconnecting = false;
        }
    }

    public void reconnect() {
        Log.d(TAG, "Manual reconnect requested.");

        // 기존 WebSocket 연결 및 핸들러를 확실히 정리
        if (webSocket != null) {
            webSocket.close(1000, "Manual reconnect requested");
            webSocket = null;
        }
        reconnectHandler.removeCallbacksAndMessages(null); // 핸들러의 모든 콜백 및 메시지 제거

        // 재접속 상태를 완전히 초기화
        reconnectAttempts = 0;
        isReconnecting = false;
        currentReconnectDelay = INITIAL_RECONNECT_DELAY_MS;

        // 즉시 새로운 연결을 시작
        initWebSocket();
    }

    /**
     * This needs a socket that opened at least once and no pending retry. webSocket itself is
     * reset by reconnect() and when the current socket closes or fails.
     */
    public boolean isConnected() {
        return webSocket != null && !isReconnecting;
    }
}
