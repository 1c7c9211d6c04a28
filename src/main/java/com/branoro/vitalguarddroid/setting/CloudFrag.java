/*
 * Binds one switch and three text fields to stored cloud settings under the PrefKey.CLOUD_* keys.
 * onCreateView inflates the layout and fills the widgets from storage. Only after that does it
 * attach listeners, so restoring values does not write them back. savePreferences writes all four
 * values together. It runs when the switch is toggled, when any field loses focus, in onPause and
 * through saveConfiguration.
 */
package com.branoro.vitalguarddroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;

public class CloudFrag extends Fragment implements SettingsFragment {

    private Switch standAloneSwitch;
    private EditText uploadIpEditText;
    private EditText signalPortEditText;
    private EditText commandPortEditText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载布局
        View view = inflater.inflate(R.layout.fragment_home_care_remote_settings, container, false);

        // 初始化 UI 控件
        standAloneSwitch = view.findViewById(R.id.standAloneSwitch);
        // The three fields are looked up before loadPreferences, which writes into all of them.
        uploadIpEditText = view.findViewById(R.id.uploadIpEditText);
        signalPortEditText = view.findViewById(R.id.signalPortEditText);
        commandPortEditText = view.findViewById(R.id.commandPortEditText);

        // 加载保存的配置
        loadPreferences();

        // 设置监听器
        standAloneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> savePreferences());

        // Saving on focus loss rather than per keystroke writes each edit once, when the user
        // leaves the field.
        uploadIpEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) savePreferences();
        });

        signalPortEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) savePreferences();
        });

        commandPortEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) savePreferences();
        });

        return view;
    }

    /**
     * 加载保存的配置
     */
    private void loadPreferences() {
        // Each getter returns the literal default given here while its key has never been stored.
        boolean isStandAloneEnabled = PreferenceUtils.getBoolean(getContext(), PrefKey.CLOUD_ENABLE, false);
        String uploadIp = PreferenceUtils.getString(getContext(), PrefKey.CLOUD_UPLOAD_IP, "192.168.1.1");
        int signalPort = PreferenceUtils.getInt(getContext(), PrefKey.CLOUD_SIG_PORT, 5001);
        int commandPort = PreferenceUtils.getInt(getContext(), PrefKey.CLOUD_CMD_PORT, 3004);

        standAloneSwitch.setChecked(isStandAloneEnabled);
        uploadIpEditText.setText(uploadIp);
        // Ports are stored as int and shown as text, so a stored 5001 appears in the field as
        // "5001".
        signalPortEditText.setText(String.valueOf(signalPort));
        commandPortEditText.setText(String.valueOf(commandPort));
    }

    /**
     * 保存配置
     */
    private void savePreferences() {
        PreferenceUtils.saveBoolean(getContext(), PrefKey.CLOUD_ENABLE, standAloneSwitch.isChecked());
        // The address is stored exactly as typed, with no trimming or format check.
        PreferenceUtils.saveString(getContext(), PrefKey.CLOUD_UPLOAD_IP, uploadIpEditText.getText().toString());

        // Each port is parsed in its own try, so bad text in one port field does not stop the
        // other from being saved. The switch and address above are written first in every case.
        try {
            PreferenceUtils.saveInt(getContext(), PrefKey.CLOUD_SIG_PORT, Integer.parseInt(signalPortEditText.getText().toString()));
        } catch (NumberFormatException e) {
            // On a parse failure saveInt is never reached. Text such as "50a1" therefore leaves
            // the previously stored port unchanged, while the field keeps showing what was typed.
            e.printStackTrace();
        }

        try {
            PreferenceUtils.saveInt(getContext(), PrefKey.CLOUD_CMD_PORT, Integer.parseInt(commandPortEditText.getText().toString()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This covers a field that still has focus when the fragment is left, because no
        // focus-loss event has fired for it yet.
        savePreferences();
    }


    @Override
    public void saveConfiguration() {
        savePreferences();

    }
}
