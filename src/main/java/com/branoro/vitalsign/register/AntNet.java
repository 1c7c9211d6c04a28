/*
 * Network settings of one antenna, read from its Net element.
 */
package com.branoro.vitalsign.register;

public class AntNet{
    public int port;
    public int serverRole;
    public String ip;
    public int maxConnect;
}
