/*
 * Three integer alarm settings, each set to 0 by the constructor.
 */
package com.branoro.vitalsign.register;

public class DataLimitParam {
    public DataLimitParam() {
        alarmMode = 0;
        autoLimit = 0;
        alarmOption = 0;
    }

    public int alarmMode;
    public int alarmOption;
    public int autoLimit;
}
