/*
 * Builds the file storage settings screen on the "vtguard_sys" store. It holds the storage root
 * path, shown as its own summary, and three action entries: show the storage path, open the files
 * location, and request storage permission. Each action runs on MainActivity directly when
 * MainActivity hosts this fragment; otherwise it is sent to MainActivity as an intent whose action
 * is the preference key. Text summaries are refreshed from the store while the screen is resumed.
 */
package com.branoro.vitalguarddroid.setting.pref;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.MainActivity;
import com.branoro.vitalguarddroid.R;
import com.branoro.vitalguarddroid.setting.PrefKey;

/**
 * FileStoragePreferenceFragment - File Storage Settings Fragment with PreferenceScreen
 */
public class FileStoragePreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must precede inflation so the path entry reads and writes "vtguard_sys".
        getPreferenceManager().setSharedPreferencesName("vtguard_sys");
        setPreferencesFromResource(R.xml.pref_file_storage, rootKey);
        setupActionButtons();
        updateSummary();
    }

    private void setupActionButtons() {
        // Show Current Storage Path
        Preference showPathPref = findPreference("action_show_storage_path");
        if (showPathPref != null) {
            // These actions work inside MainActivity. Elsewhere (SettingsActivity) they are
            // handed to MainActivity, which comes to the front and runs them.
            showPathPref.setOnPreferenceClickListener(preference -> {
                // The host is checked at click time, so the same fragment behaves correctly in
                // either activity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showStoragePath();
                } else {
                    forwardToMonitor(preference);
                }
                // Returning true marks the click as handled.
                return true;
            });
        }

        // Open Files Location
        Preference openFolderPref = findPreference("action_open_folder");
        if (openFolderPref != null) {
            openFolderPref.setOnPreferenceClickListener(preference -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openFilesLocation();
                } else {
                    forwardToMonitor(preference);
                }
                return true;
            });
        }

        // Request Storage Permission
        Preference requestPermissionPref = findPreference("action_request_permission");
        if (requestPermissionPref != null) {
            requestPermissionPref.setOnPreferenceClickListener(preference -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).requestStoragePermission();
                } else {
                    forwardToMonitor(preference);
                }
                return true;
            });
        }
    }

    private void forwardToMonitor(Preference preference) {
        // The preference key becomes the intent action, so renaming a key in the XML changes what
        // MainActivity receives. CLEAR_TOP with SINGLE_TOP returns to a running MainActivity,
        // closing activities above it, and delivers the intent through onNewIntent instead of
        // creating a new instance.
        startActivity(new Intent(requireContext(), MainActivity.class).setAction(preference.getKey())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void updateSummary() {
        // Sets the starting summary; later changes arrive through onSharedPreferenceChanged.
        EditTextPreference pathPref = findPreference(PrefKey.FILE_STORE_ROOT);
        if (pathPref != null && pathPref.getText() != null) {
            pathPref.setSummary(pathPref.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed; must stay paired with the removal in onPause.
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

        // Keys not on this screen give null; only text entries show their text as the summary.
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
    }
}
