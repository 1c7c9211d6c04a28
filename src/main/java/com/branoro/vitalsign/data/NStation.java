/*
 * Mutable record of a station's id, name, usage flag, display and install strings, port and IP.
 */
package com.branoro.vitalsign.data;

public class NStation {
    public int NID;
    public String Name;
    public int inUse;
    public String Display;
    public int Foreign;
    public String Install;
    public int port;
    public String ip;
}
