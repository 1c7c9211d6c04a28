// Stand-in for the vendored socket-client library's ConnectionInfo (not in the first commit):
// only named as a type by IConnectionSwitchListener and AllaTixFactory, so it has no members.
package com.allatix.socket.client.sdk.client;

public class ConnectionInfo {
}
