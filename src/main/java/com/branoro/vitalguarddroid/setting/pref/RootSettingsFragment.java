/*
 * Builds the top-level settings menu from XML, sets the About entry's summary to the app version,
 * and wires four entries that open plain fragments rather than preference screens. Those fragments
 * are handed, with a title, to the host activity through OnSettingsNavigationListener, and a host
 * that does not implement it gets no navigation. The Signal Processing entry is shown only when
 * the current user role is "Technician", which is checked once when the menu is built.
 */
package com.branoro.vitalguarddroid.setting.pref;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.LoginDialogFrag;
import com.branoro.vitalguarddroid.R;
import com.branoro.vitalguarddroid.setting.InstallationFrag;
import com.branoro.vitalguarddroid.setting.LimitSettingsFrag;
import com.branoro.vitalguarddroid.setting.SignalProcessingFrag;
import com.branoro.vitalguarddroid.setting.UserManagementFrag;

/**
 * RootSettingsFragment - Root Settings Fragment with PreferenceScreen
 */
public class RootSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_root, rootKey);
        setupSpecialNavigations();
        updateAboutVersionSummary();
    }

    private void updateAboutVersionSummary() {
        Preference aboutPref = findPreference("pref_about");
        if (aboutPref != null) {
            String version = getAppVersion();
            // An empty version means the lookup failed or there was no context, and the XML
            // summary is left as it is.
            if (!version.isEmpty()) {
                aboutPref.setSummary("Version " + version);
            }
        }
    }

    /**
     * Get the application version name
     */
    private String getAppVersion() {
        try {
            if (getContext() != null) {
                PackageManager pm = getContext().getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when there is no context or the package is not found.
        return "";
    }

    private void setupSpecialNavigations() {
        // Limit Settings
        Preference limitPref = findPreference("pref_limit_settings");
        if (limitPref != null) {
            limitPref.setOnPreferenceClickListener(preference -> {
                // A new fragment instance is made on every click.
                navigateToFragment(new LimitSettingsFrag(), "Alarm Limits");
                return true;
            });
        }

        // Installation
        Preference installationPref = findPreference("pref_installation");
        if (installationPref != null) {
            installationPref.setOnPreferenceClickListener(preference -> {
                navigateToFragment(new InstallationFrag(), "Installation");
                return true;
            });
        }

        // User Management
        Preference userMgmtPref = findPreference("pref_user_management");
        if (userMgmtPref != null) {
            userMgmtPref.setOnPreferenceClickListener(preference -> {
                navigateToFragment(new UserManagementFrag(), "User Management");
                return true;
            });
        }

        // Signal Processing - only visible for Technician users
        Preference signalProcPref = findPreference("pref_signal_processing");
        if (signalProcPref != null) {
            // The role is read once here, so a change of user while this menu is open does not
            // show or hide the entry until the preferences are built again.
            String role = LoginDialogFrag.getCurrentUserRole(requireContext());
            boolean isService = "Technician".equals(role);
            // A hidden entry is not shown, so its click listener below only fires for Technician
            // users.
            signalProcPref.setVisible(isService);

            signalProcPref.setOnPreferenceClickListener(preference -> {
                navigateToFragment(new SignalProcessingFrag(), "Signal Processing");
                return true;
            });
        }
    }

    private void navigateToFragment(Fragment fragment, String title) {
        // If the host does not implement the interface, the click is still reported as handled and
        // nothing happens.
        if (getActivity() instanceof OnSettingsNavigationListener) {
            ((OnSettingsNavigationListener) getActivity()).onNavigateToFragment(fragment, title);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only defers to the default dialog handling.
        super.onDisplayPreferenceDialog(preference);
    }

    // Interface for navigation
    public interface OnSettingsNavigationListener {
        /**
         * Called with a new fragment instance and the title to show with it.
         */
        void onNavigateToFragment(Fragment fragment, String title);
    }
}
