package com.branoro.vitalsign.data;

public interface IPacketReceiver {
    /**
     * Called by data source when data packet(s) are received.
     * @param packet Packet data.
     */
    public void onPacketReceived (PacketData packet);
    /**
     * With two overloads, a bare null argument is ambiguous and will not compile without a cast.
     */
    public void onPacketReceived(PacketCargo cargo);
}
