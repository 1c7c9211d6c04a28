/*
 * Builds the central monitor settings screen: the monitor address, two ports, and a pick of the
 * ward and bed this device is responsible for. The ports are kept as integers through
 * PreferenceUtils. The ward and bed picks go to a separate registration file, "vtguard_reg",
 * rather than the screen's own "vtguard_sys" store. Ward and bed choices come from the ward groups
 * loaded from VTDbMgr when the screen is created, and picking a ward rebuilds the bed list. The
 * database is opened in onCreatePreferences and closed in onDestroyView.
 */
package com.branoro.vitalguarddroid.setting.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;
import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.db.VTDbMgr;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;

import java.util.ArrayList;
import java.util.List;

public class CentralMonitorPreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in initializeDatabase and closed in onDestroyView; it stays null when there was no
     * context.
     */
    private VTDbMgr dbMgr;
    /**
     * Ward groups as returned by the database; null if loading failed, and then the ward list
     * holds only its placeholder.
     */
    private List<WardGroup> wardGroupList;
    /**
     * Beds of every group flattened into one list in group order, so updateBedPreferenceEntries
     * can filter them by ward name alone.
     */
    private List<RegPanel> allBeds;

    // Registration preferences file and keys for the responsible ward/bed
    private static final String PREFS_NAME = "vtguard_reg";
    private static final String KEY_RESPONSIBLE_BED = "Resp_Bed";
    private static final String KEY_RESPONSIBLE_WARD = "Resp_Ward";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The store name must be set before inflating, so the preferences read and write
        // "vtguard_sys" and the listener added in onResume watches that same file.
        getPreferenceManager().setSharedPreferencesName("vtguard_sys");
        setPreferencesFromResource(R.xml.pref_central_monitor, rootKey);
        setupPortPreferences();
        // The database is loaded before the ward and bed lists are built, since
        // setupWardBedPreferences reads wardGroupList and allBeds.
        initializeDatabase();
        setupWardBedPreferences();
        updateAllSummaries();
    }

    private void setupPortPreferences() {
        // Signal port preference setup...
        EditTextPreference sigPortPref = findPreference("pref_central_monitor_signal_port");
        if (sigPortPref != null) {
            // The field is seeded from the integer kept by PreferenceUtils, 3003 when none is
            // stored, so the edit dialog opens on the saved port.
            int sigPort = PreferenceUtils.getInt(requireContext(), PrefKey.CENT_SIG_PORT, 3003);
            sigPortPref.setText(String.valueOf(sigPort));
            // The number input type gives a digit keyboard but still allows an empty entry, which
            // the change listener rejects.
            sigPortPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

            sigPortPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // An empty entry, or one too large for an int, throws and returns false, so
                    // the field keeps its old text. Any text that parses, such as "8080", is saved
                    // as 8080 and becomes the summary.
                    int port = Integer.parseInt((String) newValue);
                    PreferenceUtils.saveInt(requireContext(), PrefKey.CENT_SIG_PORT, port);
                    sigPortPref.setSummary(String.valueOf(port));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }

        // Command port preference setup...
        EditTextPreference cmdPortPref = findPreference("pref_central_monitor_command_port");
        if (cmdPortPref != null) {
            // Same flow as the signal port, with its own PrefKey and a default of 3004.
            int cmdPort = PreferenceUtils.getInt(requireContext(), PrefKey.CENT_CMD_PORT, 3004);
            cmdPortPref.setText(String.valueOf(cmdPort));
            cmdPortPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

            cmdPortPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int port = Integer.parseInt((String) newValue);
                    PreferenceUtils.saveInt(requireContext(), PrefKey.CENT_CMD_PORT, port);
                    cmdPortPref.setSummary(String.valueOf(port));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }

    private void initializeDatabase() {
        if (getContext() != null) {
            try {
                dbMgr = new VTDbMgr(getContext());
                dbMgr.open();
                // This runs only after open succeeds. A failure before it is printed and leaves
                // the lists null, so the screen still builds, with placeholder entries only.
                loadDatabaseData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadDatabaseData() {
        try {
            wardGroupList = dbMgr.getWardGroups();
            // Created after getWardGroups returns, so a throwing query leaves allBeds null, while
            // a null or empty result leaves it empty.
            allBeds = new ArrayList<>();

            if (wardGroupList != null) {
                for (WardGroup group : wardGroupList) {
                    if (group.beds != null) {
                        allBeds.addAll(group.beds);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupWardBedPreferences() {
        ListPreference wardPref = findPreference("responsible_ward");
        ListPreference bedPref = findPreference("responsible_bed");

        if (wardPref != null) {
            List<String> wardNames = new ArrayList<>();
            // The placeholder is always first and is also a valid entry value, so the save methods
            // filter it out.
            wardNames.add("-- Select Ward --");

            if (wardGroupList != null) {
                for (WardGroup group : wardGroupList) {
                    // Each group's ward name comes from its first bed. A group with no beds, or
                    // whose first bed has no ward name, adds nothing, and a name already listed is
                    // not added twice. For example, groups [ICU bed 1, ICU bed 2] and [ER bed 1]
                    // give "-- Select Ward --", ICU, ER.
                    if (group.beds != null && !group.beds.isEmpty()) {
                        RegPanel firstBed = group.beds.get(0);
                        if (firstBed.wardBed != null && firstBed.wardBed.WardName != null) {
                            if (!wardNames.contains(firstBed.wardBed.WardName)) {
                                wardNames.add(firstBed.wardBed.WardName);
                            }
                        }
                    }
                }
            }

            String[] entriesArray = wardNames.toArray(new String[0]);
            wardPref.setEntries(entriesArray);
            // Entries and values are the same strings, so the chosen value is the ward name
            // itself.
            wardPref.setEntryValues(entriesArray);

            // Load current value from the registration SharedPreferences file
            SharedPreferences mainSharedPref = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String savedWard = mainSharedPref.getString(KEY_RESPONSIBLE_WARD, "");
            // The saved ward is applied only if it still appears in the list; a ward no longer in
            // the database is not selected.
            if (!savedWard.isEmpty() && wardNames.contains(savedWard)) {
                wardPref.setValue(savedWard);
            }

            // Returning true lets the ListPreference take the new value once this has run.
            wardPref.setOnPreferenceChangeListener((preference, newValue) -> {
                String selectedWard = (String) newValue;
                // Picking the placeholder saves nothing, so the ward last stored in "vtguard_reg"
                // is kept, but the bed list is still reset.
                saveWardPreference(selectedWard);
                // No bed is passed, so the bed picker is cleared and must be chosen again for the
                // new ward.
                updateBedPreference(selectedWard);
                wardPref.setSummary(selectedWard);
                return true;
            });

            if (wardPref.getValue() != null) {
                wardPref.setSummary(wardPref.getValue());
            }
        }

        // Setup bed preference
        if (bedPref != null) {
            // Bed entries are built from the saved ward rather than from the ward picker, so both
            // pickers start from what "vtguard_reg" holds.
            SharedPreferences mainSharedPref = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String savedWard = mainSharedPref.getString(KEY_RESPONSIBLE_WARD, "");
            String savedBed = mainSharedPref.getString(KEY_RESPONSIBLE_BED, "");

            updateBedPreferenceEntries(bedPref, savedWard, savedBed);

            bedPref.setOnPreferenceChangeListener((preference, newValue) -> {
                String selectedBed = (String) newValue;
                // As with wards, the placeholder bed is not saved and the previous bed in the file
                // stays.
                saveBedPreference(selectedBed);
                bedPref.setSummary(selectedBed);
                return true;
            });
        }
    }

    /**
     * The ward name is passed in because, inside the ward change listener, the ward picker still
     * holds its old value.
     */
    private void updateBedPreference(String selectedWard) {
        ListPreference bedPref = findPreference("responsible_bed");
        if (bedPref != null) {
            updateBedPreferenceEntries(bedPref, selectedWard, null);
        }
    }

    private void updateBedPreferenceEntries(ListPreference bedPref, String wardName, String selectedBed) {
        List<String> bedNames = new ArrayList<>();
        bedNames.add("-- Select Bed --");

        // Beds are listed only for a real ward name; null, empty or the placeholder give the
        // placeholder alone.
        if (allBeds != null && wardName != null && !wardName.isEmpty() && !wardName.equals("-- Select Ward --")) {
            for (RegPanel bed : allBeds) {
                // Beds are matched on the exact ward name across all groups, and beds without a
                // label are skipped.
                if (bed.wardBed != null && wardName.equals(bed.wardBed.WardName) &&
                        bed.wardBed.BedLabel != null) {
                    bedNames.add(bed.wardBed.BedLabel);
                }
            }
        }

        String[] entriesArray = bedNames.toArray(new String[0]);
        bedPref.setEntries(entriesArray);
        bedPref.setEntryValues(entriesArray);

        // The wanted bed is selected only if it is among the new entries; otherwise the value is
        // cleared and the summary falls back to a prompt. For example, ward ICU with beds 1 and 2
        // and a saved bed 2 selects 2, while a saved bed 3 clears the value.
        if (selectedBed != null && bedNames.contains(selectedBed)) {
            bedPref.setValue(selectedBed);
            bedPref.setSummary(selectedBed);
        } else {
            bedPref.setValue(null);
            bedPref.setSummary("Select the bed this device is assigned to");
        }
    }

    private void saveWardPreference(String wardName) {
        // Skips a null name and the placeholder, and does nothing once the fragment is detached.
        // apply() writes to disk in the background.
        if (getContext() != null && wardName != null && !wardName.equals("-- Select Ward --")) {
            SharedPreferences mainSharedPref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            mainSharedPref.edit().putString(KEY_RESPONSIBLE_WARD, wardName).apply();
        }
    }

    private void saveBedPreference(String bedName) {
        if (getContext() != null && bedName != null && !bedName.equals("-- Select Bed --")) {
            SharedPreferences mainSharedPref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            mainSharedPref.edit().putString(KEY_RESPONSIBLE_BED, bedName).apply();
        }
    }

    /**
     * Sets the starting summaries, since onSharedPreferenceChanged only fires for later changes
     * and is registered in onResume.
     */
    private void updateAllSummaries() {
        // Update IP summary
        EditTextPreference ipPref = findPreference(PrefKey.CENT_IP);
        if (ipPref != null && ipPref.getText() != null) {
            ipPref.setSummary(ipPref.getText());
        }

        // Update signal port summary
        EditTextPreference sigPortPref = findPreference("pref_central_monitor_signal_port");
        if (sigPortPref != null && sigPortPref.getText() != null) {
            sigPortPref.setSummary(sigPortPref.getText());
        }

        // Update command port summary
        EditTextPreference cmdPortPref = findPreference("pref_central_monitor_command_port");
        if (cmdPortPref != null && cmdPortPref.getText() != null) {
            cmdPortPref.setSummary(cmdPortPref.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the screen is resumed and removed in onPause; the two calls must
        // stay paired.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the database opened in onCreatePreferences; a failure while closing is swallowed
        // so the view teardown carries on.
        if (dbMgr != null) {
            try {
                dbMgr.close();
            } catch (Exception e) {
                // Ignore failures while closing the database
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys on this screen resolve to a preference; other keys in "vtguard_sys" give null
        // and fail the instanceof check.
        Preference pref = findPreference(key);

        // Only text entries get their text as the summary here; the ward and bed pickers set their
        // summaries in their own listeners.
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
    }
}
