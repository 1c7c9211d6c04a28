/*
 * Bundles a panel id, a float limit, an appended value and an alarm mode. The full constructor
 * stores the given DataLimitFloat reference, so the caller and this object share it.
 */
package com.branoro.vitalsign.data;

public class LimitAdjInfo {

    public int panelId;
    public DataLimitFloat limit;
    public float appended;
    public int alarmMode ;

    public LimitAdjInfo(){
        panelId = 0;
        limit = new DataLimitFloat();
        appended = 0;
        alarmMode = 0;
    }

    public LimitAdjInfo(int _panelId, DataLimitFloat _limit, float _appended, int _alarmMode){
        panelId = _panelId;
        limit = _limit;
        appended = _appended;
        alarmMode = _alarmMode;
    }
}
