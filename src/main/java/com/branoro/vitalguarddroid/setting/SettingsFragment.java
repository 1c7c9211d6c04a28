package com.branoro.vitalguarddroid.setting;

/**
 * Lets a host save any settings page without knowing its type.
 */
public interface SettingsFragment {
    // Each fragment will need to implement a way to save its state
    void saveConfiguration();
}
