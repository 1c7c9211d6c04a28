/*
 * Mutable record for one antenna; the constructor creates all four nested parts so readers can set
 * their fields directly.
 */
package com.branoro.vitalsign.register;

public class Ant {
    public int NID;
    public int RID;
    public String antUID;
    public String name;
    public String NStationUID;
    public AntLocation location;
    public AntRF rf;
    public AntNet net;
    public AntSlave slv;

    public Ant() {
        location=new AntLocation();
        rf=new AntRF();
        net=new AntNet();
        slv=new AntSlave();
    }
}
