/*
 * Abstract factory that builds a Socket from connection info and options, and may throw any
 * exception.
 */
package com.allatix.socket.client.sdk.client;

import java.net.Socket;

public abstract class AllaTixFactory {
    public abstract Socket createSocket(ConnectionInfo info, AllaTixOptions okOptions) throws Exception;
}
