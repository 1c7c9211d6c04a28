/*
 * Declares a one-method callback contract that implementers use to receive a signal string.
 */
package com.branoro.vitalsign;

public interface ISignalReceivable {
    void OnSigalReceived(String sig);
}
