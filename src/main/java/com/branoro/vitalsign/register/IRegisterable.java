/*
 * Callback contract for six registration events, each given a tick value and an untyped object and
 * returning an int.
 */
package com.branoro.vitalsign.register;

public interface IRegisterable {
    int onRegTransferEvent(long tick,Object obj);

    int onRegAdmitEvent(long tick,Object obj);

    int onRegRetrieveEvent(long tick,Object obj);

    int onRegDischargeEvent(long tick,Object obj);


    int onRegNSCallEvent(long tick,Object obj);

    int onRegSwapSensorEvent(long tick,Object obj);

}
