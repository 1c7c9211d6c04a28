/*
 * Broadcasts a named action, with or without a Serializable payload.
 */
package com.allatix.core.iocore.interfaces;

import java.io.Serializable;

public interface IStateSender {
    void sendBroadcast(String action);
    void sendBroadcast(String action, final Serializable serializable);
}
