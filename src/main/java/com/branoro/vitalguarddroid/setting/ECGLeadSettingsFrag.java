/*
 * Lets the user pick single or multiple ECG lead mode from a radio group. The choice is stored as
 * the string "single" or "multiple" under PrefKey.ECG_LEAD_MODE. The buttons are set from storage
 * before the group listener is attached, so restoring does not save. After that, the choice is
 * saved on each change, on pause and through saveConfiguration.
 */
package com.branoro.vitalguarddroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;

public class ECGLeadSettingsFrag extends Fragment implements SettingsFragment{
    private RadioGroup ecgLeadRadioGroup;
    private RadioButton singleLeadRadioButton;
    private RadioButton multipleLeadRadioButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecg_lead_settings, container, false);

        ecgLeadRadioGroup = view.findViewById(R.id.ecgLeadRadioGroup);
        singleLeadRadioButton = view.findViewById(R.id.singleLeadRadioButton);
        multipleLeadRadioButton = view.findViewById(R.id.multipleLeadRadioButton);

        loadPreferences();
        ecgLeadRadioGroup.setOnCheckedChangeListener((group, checkedId) -> savePreferences());

        return view;
    }

    private void loadPreferences() {
        String ecgLeadMode = PreferenceUtils.getString(getContext(), PrefKey.ECG_LEAD_MODE, "single");

        // Any stored value other than "single", not just "multiple", checks the multiple-lead
        // button.
        if ("single".equals(ecgLeadMode)) {
            singleLeadRadioButton.setChecked(true);
        } else {
            multipleLeadRadioButton.setChecked(true);
        }
    }

    private void savePreferences() {
        // Starts as "single", so any checked id other than the multiple button is stored as
        // single. That includes -1, which the group returns when nothing is checked.
        String ecgLeadMode = "single";
        int selectedId = ecgLeadRadioGroup.getCheckedRadioButtonId();

        if (selectedId == R.id.multipleLeadRadioButton) {
            ecgLeadMode = "multiple";
        }

        PreferenceUtils.saveString(getContext(), PrefKey.ECG_LEAD_MODE, ecgLeadMode);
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
