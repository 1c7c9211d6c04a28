/*
 * Shows the app's own version name and version code as the summaries of two entries on the About
 * screen. Both values are read from the package manager once, when the screen's preferences are
 * built.
 */
package com.branoro.vitalguarddroid.setting.pref;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.R;

/**
 * AboutPreferenceFragment - About Settings Fragment (using PreferenceFragmentCompat)
 *
 */
public class AboutPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource must be inflated first, because before that findPreference returns null for
        // both keys and no summary is set.
        setPreferencesFromResource(R.xml.pref_about, rootKey);
        updateVersionInfo();
    }

    private void updateVersionInfo() {
        try {
            if (getContext() != null) {
                PackageManager pm = getContext().getPackageManager();
                // Flag 0 asks for the basic package record, which is all that is needed for the
                // version fields.
                PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);

                // Update version name
                Preference versionPref = findPreference("about_version");
                if (versionPref != null) {
                    versionPref.setSummary(packageInfo.versionName);
                }

                // Update build number
                Preference buildPref = findPreference("about_build");
                if (buildPref != null) {
                    // The version code is a long, so it is turned into text before being set as
                    // the summary.
                    buildPref.setSummary(String.valueOf(packageInfo.getLongVersionCode()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, both entries keep whatever summary the XML gives them.
            e.printStackTrace();
        }
    }
}
