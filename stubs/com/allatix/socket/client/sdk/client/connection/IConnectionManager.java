// Stand-in for the vendored socket-client library's IConnectionManager (not in the first commit):
// only named as a type by IConnectionSwitchListener, so it declares no methods.
package com.allatix.socket.client.sdk.client.connection;

public interface IConnectionManager {
}
