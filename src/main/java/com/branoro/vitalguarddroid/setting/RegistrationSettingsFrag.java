/*
 * Persists one auto-sync switch under PrefKey.REG_AUTO_SYNC. The stored value is shown when the
 * view is created. It is written back on every toggle, in onPause and through saveConfiguration.
 */
package com.branoro.vitalguarddroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;

public class RegistrationSettingsFrag extends Fragment implements SettingsFragment {

    private Switch autoSyncSwitch;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载布局
        View view = inflater.inflate(R.layout.fragment_registration_settings, container, false);

        // The switch must be looked up before loadPreferences, which sets its state.
        autoSyncSwitch = view.findViewById(R.id.autoSyncSwitch);

        // 加载保存的配置
        loadPreferences();

        // 设置监听器
        autoSyncSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> savePreferences());

        return view;
    }

    /**
     * 加载保存的配置
     */
    private void loadPreferences() {
        // Runs before the listener is attached, so restoring the switch does not save. Until a
        // value is stored the switch shows the monitor's default, on.
        boolean isAutoSyncEnabled = PreferenceUtils.getBoolean(getContext(), PrefKey.REG_AUTO_SYNC, true);
        autoSyncSwitch.setChecked(isAutoSyncEnabled);
    }

    /**
     * 保存配置
     */
    private void savePreferences() {
        // The value is read from the switch at call time. Calls from onPause or saveConfiguration
        // therefore rewrite the same value the toggle listener last stored.
        PreferenceUtils.saveBoolean(getContext(), PrefKey.REG_AUTO_SYNC, autoSyncSwitch.isChecked());
    }

    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
    }

    @Override
    public void saveConfiguration() {
        savePreferences();

    }
}
