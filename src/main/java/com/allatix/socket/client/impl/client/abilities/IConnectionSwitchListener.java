/*
 * Callback for a connection manager that moves from one connection address to another, given the
 * manager and both the old and new connection info.
 */
package com.allatix.socket.client.impl.client.abilities;

import com.allatix.socket.client.sdk.client.ConnectionInfo;
import com.allatix.socket.client.sdk.client.connection.IConnectionManager;

public interface IConnectionSwitchListener {
    /**
     * 地址切换情况监听
     *
     * @param oldInfo 切换前连接地址
     * @param newInfo 切换后连接地址
     */
    void onSwitchConnectionInfo(IConnectionManager manager, ConnectionInfo oldInfo, ConnectionInfo newInfo);
}
