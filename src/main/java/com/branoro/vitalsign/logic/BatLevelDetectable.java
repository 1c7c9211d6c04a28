/*
 * Contract for turning raw battery ADC readings into a level and a low-battery flag.
 */
package com.branoro.vitalsign.logic;

public interface BatLevelDetectable {

    void setADCValue(int value);
    
    void resetValue();

    int getLevel();
    
    boolean isBatteryLow();
}
