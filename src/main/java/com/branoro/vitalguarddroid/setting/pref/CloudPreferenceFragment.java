/*
 * Builds the cloud upload settings screen on the "vtguard_sys" store: the upload address plus a
 * signal and a command port. The two ports are kept as integers through PreferenceUtils. They are
 * seeded into the text fields when the screen is built and saved again from each field's change
 * listener. Summaries are set once after inflation, then kept current by a store listener that is
 * active only between onResume and onPause.
 */
package com.branoro.vitalguarddroid.setting.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;
import com.branoro.vitalguarddroid.setting.PrefKey;

/**
 * CloudPreferenceFragment - Cloud Settings Fragment with PreferenceScreen
 */
public class CloudPreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before inflation so the preferences bind to "vtguard_sys".
        getPreferenceManager().setSharedPreferencesName("vtguard_sys");
        setPreferencesFromResource(R.xml.pref_cloud, rootKey);
        setupPortPreferences();
        updateAllSummaries();
    }

    private void setupPortPreferences() {
        // Cloud Signal Port
        EditTextPreference sigPortPref = findPreference("pref_cloud_signal_port");
        if (sigPortPref != null) {
            // Seeds the field from the saved integer, 5001 when none is stored, so the dialog
            // opens on the current port.
            int sigPort = PreferenceUtils.getInt(requireContext(), PrefKey.CLOUD_SIG_PORT, 5001);
            sigPortPref.setText(String.valueOf(sigPort));
            // Digit keyboard only; an empty entry can still reach the listener.
            sigPortPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

            sigPortPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // Text that does not fit an int, including an empty entry, throws and returns
                    // false, so the old value stays. "5002" is saved as 5002 and shown as the
                    // summary.
                    int port = Integer.parseInt((String) newValue);
                    PreferenceUtils.saveInt(requireContext(), PrefKey.CLOUD_SIG_PORT, port);
                    sigPortPref.setSummary(String.valueOf(port));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }

        // Cloud Command Port
        EditTextPreference cmdPortPref = findPreference("pref_cloud_command_port");
        if (cmdPortPref != null) {
            // Same flow as the signal port, with 3004 as the default.
            int cmdPort = PreferenceUtils.getInt(requireContext(), PrefKey.CLOUD_CMD_PORT, 3004);
            cmdPortPref.setText(String.valueOf(cmdPort));
            cmdPortPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

            cmdPortPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int port = Integer.parseInt((String) newValue);
                    PreferenceUtils.saveInt(requireContext(), PrefKey.CLOUD_CMD_PORT, port);
                    cmdPortPref.setSummary(String.valueOf(port));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }

    /**
     * Sets the starting summaries; the change listener covers only later changes.
     */
    private void updateAllSummaries() {
        // Update Cloud IP summary
        EditTextPreference ipPref = findPreference(PrefKey.CLOUD_UPLOAD_IP);
        // A field whose text was never set keeps its XML summary.
        if (ipPref != null && ipPref.getText() != null) {
            ipPref.setSummary(ipPref.getText());
        }

        // Update Cloud Signal Port summary
        EditTextPreference sigPortPref = findPreference("pref_cloud_signal_port");
        if (sigPortPref != null && sigPortPref.getText() != null) {
            sigPortPref.setSummary(sigPortPref.getText());
        }

        // Update Cloud Command Port summary
        EditTextPreference cmdPortPref = findPreference("pref_cloud_command_port");
        if (cmdPortPref != null && cmdPortPref.getText() != null) {
            cmdPortPref.setSummary(cmdPortPref.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so summaries follow store changes only while the
        // screen is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);

        // Keys not on this screen give null and are ignored; only text entries show their text as
        // the summary.
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
    }
}
