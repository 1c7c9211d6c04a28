/*
 * Edits the central monitor connection settings (enable switch, IP address, signal and command
 * ports), stored through PreferenceUtils, and the responsible ward and bed, stored in the
 * "vtguard_reg" shared preferences file. onCreateView opens the ward database and fills the ward
 * spinner first, so loadPreferences can find the saved ward in it. Listeners are attached only
 * after that. isLoadingPreferences blocks saves while saved values are restored, and
 * isUpdatingBedSpinner blocks the bed listener while the bed list is rebuilt. Values are saved on
 * each committed change, on pause and through saveConfiguration.
 */
package com.branoro.vitalguarddroid.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.db.VTDbMgr;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;

import java.util.ArrayList;
import java.util.List;

public class CentralMonitorSettingsFrag extends Fragment implements SettingsFragment {
    private static final String TAG = "CentralMonitorFrag";
    private static final String PREFS_NAME = "vtguard_reg";
    /**
     * These two keys live in the "vtguard_reg" file rather than the PreferenceUtils store used for
     * the connection settings.
     */
    private static final String KEY_RESPONSIBLE_WARD = "Resp_Ward";
    private static final String KEY_RESPONSIBLE_BED = "Resp_Bed";

    private Switch centralMonitorSwitch;
    private EditText ipAddressEditText;
    private EditText signalPortEditText;
    private EditText commandPortEditText;
    private Spinner wardNameSpinner;
    private Spinner bedNameSpinner;

    /**
     * Opened in initializeDatabase and closed in onDestroyView.
     */
    private VTDbMgr dbMgr;
    /**
     * Beds of every ward group in one list; updateBedNameSpinner filters it by ward name.
     */
    private List<RegPanel> allBeds;
    private List<WardGroup> wardGroupList;
    private List<RegPanel> filteredBeds;

    /**
     * Stays true from the start of loadPreferences until the posted runnable selects the saved
     * bed. Spinner selection callbacks from the restore can arrive after the listeners are
     * attached, and this flag stops them from saving.
     */
    private boolean isLoadingPreferences = false;
    private boolean isUpdatingBedSpinner = false;
    /** Ward whose beds the bed spinner currently lists. */
    private String bedSpinnerWard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_central_monitor_settings, container, false);

        centralMonitorSwitch = view.findViewById(R.id.centralMonitorSwitch);
        ipAddressEditText = view.findViewById(R.id.ipAddressEditText);
        signalPortEditText = view.findViewById(R.id.signalPortEditText);
        commandPortEditText = view.findViewById(R.id.commandPortEditText);
        wardNameSpinner = view.findViewById(R.id.wardNameSpinner);
        bedNameSpinner = view.findViewById(R.id.bedNameSpinner);

        // Initialize database
        initializeDatabase();

        // Load preferences
        loadPreferences();

        // Set up listeners
        centralMonitorSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // setChecked in loadPreferences runs before this listener exists, so the flag here
            // only covers a restore that is still pending.
            if (!isLoadingPreferences) {
                savePreferences();
            }
        });

        // Text fields save when they lose focus rather than on each keystroke.
        ipAddressEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && !isLoadingPreferences)
                savePreferences();
        });

        signalPortEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && !isLoadingPreferences)
                savePreferences();
        });

        commandPortEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && !isLoadingPreferences)
                savePreferences();
        });

        wardNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isLoadingPreferences) {
                    // The bed list is rebuilt only when the ward differs from the one it already
                    // lists, so a repeated callback for the same ward keeps the chosen bed. The
                    // flag is set around the rebuild so the bed listener does not save during it.
                    if (!String.valueOf(wardNameSpinner.getSelectedItem()).equals(bedSpinnerWard)) {
                        isUpdatingBedSpinner = true;
                        updateBedNameSpinner();
                        isUpdatingBedSpinner = false;
                    }
                    savePreferences();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        bedNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedBed = (String) bedNameSpinner.getSelectedItem();
                Log.d(TAG, "Bed spinner selected: " + selectedBed + ", isLoadingPreferences="
                        + isLoadingPreferences + ", isUpdatingBedSpinner=" + isUpdatingBedSpinner);
                // Only save if not loading preferences and not during bed spinner update
                if (!isLoadingPreferences && !isUpdatingBedSpinner) {
                    savePreferences();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        return view;
    }

    private void initializeDatabase() {
        if (getContext() != null) {
            try {
                dbMgr = new VTDbMgr(getContext());
                dbMgr.open();
                loadDatabaseData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failure while reading ward groups is logged, and allBeds stays empty or partly filled.
     */
    private void loadDatabaseData() {
        try {
            // Load all beds from all ward groups
            wardGroupList = dbMgr.getWardGroups();
            allBeds = new ArrayList<>();
            if (wardGroupList != null) {
                for (WardGroup group : wardGroupList) {
                    if (group.beds != null) {
                        allBeds.addAll(group.beds);
                    }
                }
            }

            // Populate ward name spinner
            populateWardNameSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateWardNameSpinner() {
        List<String> wardNames = new ArrayList<>();
        // The placeholder sits at position 0; savePreferences never stores it.
        wardNames.add("-- Select Ward --");

        if (wardGroupList != null) {
            for (WardGroup group : wardGroupList) {
                // Each ward name comes from the first bed of its group. Groups with no beds or an
                // unnamed first bed are left out, and a name used by several groups appears only
                // once.
                if (group.beds != null && !group.beds.isEmpty()) {
                    // Get ward name from the first bed in this ward group
                    RegPanel firstBed = group.beds.get(0);
                    if (firstBed.wardBed != null && firstBed.wardBed.WardName != null) {
                        if (!wardNames.contains(firstBed.wardBed.WardName)) {
                            wardNames.add(firstBed.wardBed.WardName);
                        }
                    }
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, wardNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wardNameSpinner.setAdapter(adapter);
    }

    private void updateBedNameSpinner() {
        String selectedWard = (String) wardNameSpinner.getSelectedItem();
        // Recorded so the ward listener can tell a real ward change from a repeated selection.
        bedSpinnerWard = selectedWard;
        List<String> bedNames = new ArrayList<>();
        bedNames.add("-- Select Bed --");
        filteredBeds = new ArrayList<>();

        // A null ward or the placeholder leaves only the "-- Select Bed --" entry.
        if (selectedWard != null && !selectedWard.equals("-- Select Ward --")) {
            // Filter beds by selected ward name
            for (RegPanel bed : allBeds) {
                if (bed.wardBed != null && selectedWard.equals(bed.wardBed.WardName)) {
                    filteredBeds.add(bed);
                    // Beds without a label are still matched but do not appear in the spinner.
                    if (bed.wardBed.BedLabel != null) {
                        bedNames.add(bed.wardBed.BedLabel);
                    }
                }
            }
            Log.d(TAG, "Updated bed spinner for ward '" + selectedWard + "': " + bedNames.size() + " beds");
        } else {
            Log.d(TAG, "Ward not selected or is default, bed spinner reset");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, bedNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bedNameSpinner.setAdapter(adapter);
    }

    private void loadPreferences() {
        isLoadingPreferences = true;

        // Load Central Monitor settings
        boolean isCentralMonitorEnabled = PreferenceUtils.getBoolean(getContext(), PrefKey.CENT_ENABLE, false);
        // These defaults apply only when no value has been saved yet.
        String ipAddress = PreferenceUtils.getString(getContext(), PrefKey.CENT_IP, "192.168.1.2");
        int signalPort = PreferenceUtils.getInt(getContext(), PrefKey.CENT_SIG_PORT, 3003);
        int commandPort = PreferenceUtils.getInt(getContext(), PrefKey.CENT_CMD_PORT, 3004);

        centralMonitorSwitch.setChecked(isCentralMonitorEnabled);
        ipAddressEditText.setText(ipAddress);
        signalPortEditText.setText(String.valueOf(signalPort));
        commandPortEditText.setText(String.valueOf(commandPort));

        // Load ward and bed settings
        if (getContext() != null) {
            SharedPreferences mainSharedPref = getContext().getSharedPreferences(PREFS_NAME,
                    android.content.Context.MODE_PRIVATE);
            // An empty string means no ward or bed has been saved, and the spinners keep their
            // placeholders.
            String savedWardName = mainSharedPref.getString(KEY_RESPONSIBLE_WARD, "");
            String savedBedName = mainSharedPref.getString(KEY_RESPONSIBLE_BED, "");

            Log.d(TAG, "Loading preferences - Ward: " + savedWardName + ", Bed: " + savedBedName);

            if (!savedWardName.isEmpty()) {
                // Set ward spinner value first
                setSpinnerValue(wardNameSpinner, savedWardName);
                // Update bed spinner options based on the selected ward
                updateBedNameSpinner();
                // Set the bed spinner value after the views are laid out
                if (!savedBedName.isEmpty()) {
                    // Store the bed name to set later
                    String bedToSet = savedBedName;
                    // Selecting the bed is deferred to the view's message queue, and
                    // isLoadingPreferences is cleared inside the same runnable, so saving stays
                    // blocked until the saved bed is in place.
                    bedNameSpinner.post(() -> {
                        setSpinnerValue(bedNameSpinner, bedToSet);
                        Log.d(TAG, "Bed spinner value set to: " + bedToSet);
                        // Mark loading complete after bed is set
                        isLoadingPreferences = false;
                    });
                } else {
                    // No bed to set, mark complete
                    isLoadingPreferences = false;
                }
            } else {
                // No ward to set, mark complete
                isLoadingPreferences = false;
            }
        } else {
            isLoadingPreferences = false;
        }
    }

    /**
     * Selects the first adapter item whose toString equals the value. If no item matches, the
     * selection is left unchanged and every item is logged to help trace the mismatch.
     */
    private void setSpinnerValue(Spinner spinner, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter != null) {
            boolean found = false;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).toString().equals(value)) {
                    spinner.setSelection(i);
                    found = true;
                    Log.d(TAG, "Spinner value '" + value + "' found at position " + i);
                    break;
                }
            }
            if (!found) {
                Log.w(TAG, "Spinner value '" + value + "' not found in adapter. Available items:");
                for (int i = 0; i < adapter.getCount(); i++) {
                    Log.w(TAG, "  [" + i + "] " + adapter.getItem(i).toString());
                }
            }
        } else {
            Log.e(TAG, "Spinner adapter is null");
        }
    }

    /**
     * A port field that does not parse as an int, such as an empty field, skips only that port, so
     * its previously stored value remains while the other settings are still written.
     */
    private void savePreferences() {
        // Save Central Monitor settings
        PreferenceUtils.saveBoolean(getContext(), PrefKey.CENT_ENABLE, centralMonitorSwitch.isChecked());
        PreferenceUtils.saveString(getContext(), PrefKey.CENT_IP, ipAddressEditText.getText().toString());

        try {
            PreferenceUtils.saveInt(getContext(), PrefKey.CENT_SIG_PORT,
                    Integer.parseInt(signalPortEditText.getText().toString()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            PreferenceUtils.saveInt(getContext(), PrefKey.CENT_CMD_PORT,
                    Integer.parseInt(commandPortEditText.getText().toString()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Save ward and bed settings
        if (getContext() != null) {
            SharedPreferences mainSharedPref = getContext().getSharedPreferences(PREFS_NAME,
                    android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mainSharedPref.edit();

            // Save ward name (skip default "-- Select Ward --" value)
            String wardValue = (String) wardNameSpinner.getSelectedItem();
            // The placeholder is never written and no key is removed, so choosing "-- Select Ward
            // --" or "-- Select Bed --" keeps the previously saved value.
            if (wardValue != null && !wardValue.equals("-- Select Ward --")) {
                editor.putString(KEY_RESPONSIBLE_WARD, wardValue);
                Log.d(TAG, "Saved Ward Name: " + wardValue);
            }

            // Save bed name (skip default "-- Select Bed --" value)
            String bedValue = (String) bedNameSpinner.getSelectedItem();
            if (bedValue != null && !bedValue.equals("-- Select Bed --")) {
                editor.putString(KEY_RESPONSIBLE_BED, bedValue);
                Log.d(TAG, "Saved Bed Name: " + bedValue);
            } else {
                Log.d(TAG, "Bed Name not saved (value: " + bedValue + ")");
            }

            // apply commits in memory at once and writes to disk in the background.
            editor.apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save all settings when leaving the page
        savePreferences();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dbMgr != null) {
            try {
                dbMgr.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * 保存Central Monitor Settings页面的配置信息
     * 包括中央监视设置和病房床位设置等
     */
    @Override
    public void saveConfiguration() {
        savePreferences();
    }
}
