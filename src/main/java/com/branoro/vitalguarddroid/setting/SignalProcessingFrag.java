/*
 * Lets the user pick one signal-processing filter from a radio group and keeps that choice as a
 * single string preference. When the view is created, the stored value is read and the matching
 * button is checked. A checked-change listener then writes the value back on every change, and
 * onPause and saveConfiguration write it again. Loading and saving share the same five strings:
 * powerline, notch, baseline, lowpass and highpass. Both sides fall back to powerline.
 */
package com.branoro.vitalguarddroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;

public class SignalProcessingFrag extends Fragment implements SettingsFragment {

    private RadioButton rbPowerlineRemoval;
    private RadioButton rbNotchFilter;
    private RadioButton rbBaselineRemoval;
    private RadioButton rbLowPassFilter;
    private RadioButton rbHighPassFilter;
    private RadioGroup signalProcRadioGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signal_processing, container, false);

        signalProcRadioGroup = view.findViewById(R.id.signalProcRadioGroup);
        rbPowerlineRemoval = view.findViewById(R.id.rbPowerlineRemoval);
        rbNotchFilter = view.findViewById(R.id.rbNotchFilter);
        rbBaselineRemoval = view.findViewById(R.id.rbBaselineRemoval);
        rbLowPassFilter = view.findViewById(R.id.rbLowPassFilter);
        rbHighPassFilter = view.findViewById(R.id.rbHighPassFilter);

        // Loading runs before the listener is attached, so checking the stored button does not
        // trigger a save of the value just read.
        loadPreferences();

        signalProcRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            savePreferences();
        });

        return view;
    }

    private void loadPreferences() {
        // Powerline is used when nothing has been saved under this key yet.
        String selectedFilter = PreferenceUtils.getString(getContext(), PrefKey.SIGNAL_PROC_FILTER, "powerline");
        applySelection(selectedFilter);
    }

    private void applySelection(String filterValue) {
        // A stored string that matches no case falls through to default and checks the powerline
        // button, so the group always ends with one button checked.
        switch (filterValue) {
            case "notch":
                rbNotchFilter.setChecked(true);
                break;
            case "baseline":
                rbBaselineRemoval.setChecked(true);
                break;
            case "lowpass":
                rbLowPassFilter.setChecked(true);
                break;
            case "highpass":
                rbHighPassFilter.setChecked(true);
                break;
            case "powerline":
            default:
                rbPowerlineRemoval.setChecked(true);
                break;
        }
    }

    private void savePreferences() {
        // Starting from powerline means both the powerline button and a group with nothing checked
        // (id -1) save "powerline".
        String filterValue = "powerline";
        int checkedId = signalProcRadioGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.rbNotchFilter) {
            filterValue = "notch";
        } else if (checkedId == R.id.rbBaselineRemoval) {
            filterValue = "baseline";
        } else if (checkedId == R.id.rbLowPassFilter) {
            filterValue = "lowpass";
        } else if (checkedId == R.id.rbHighPassFilter) {
            filterValue = "highpass";
        }

        PreferenceUtils.saveString(getContext(), PrefKey.SIGNAL_PROC_FILTER, filterValue);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here as well stores the current selection when the fragment leaves the screen,
        // even if no change event fired.
        savePreferences();
    }

    @Override
    public void saveConfiguration() {
        savePreferences();
    }
}
