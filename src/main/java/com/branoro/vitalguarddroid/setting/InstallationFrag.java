/*
 * Shows and edits an installation's setup: the station's NID and name, the receivers (ANTs), the
 * beds grouped by ward, and a list of frequency-hopping channels. Station, receiver and bed data
 * come from a VTDbMgr that is opened when the view is built. They are drawn into TableLayouts
 * whose cells write each change straight back through dbMgr and then patch the in-memory Ant or
 * RegPanel. Hopping settings live apart from the database, in a private SharedPreferences file,
 * mirrored by the hopChannels list. A file picker can swap the whole database file for a chosen
 * one, with a timestamped backup taken first and restored on failure.
 */
package com.branoro.vitalguarddroid.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.data.NStation;
import com.branoro.vitalsign.db.VTDbMgr;
import com.branoro.vitalsign.register.Ant;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Changes are persisted as they happen, by the cell watchers, dialog buttons and hopping switch,
 * rather than in saveConfiguration. Every table is rebuilt from scratch on each reload, so row
 * listeners never outlive the data they were built from.
 */
public class InstallationFrag extends Fragment implements SettingsFragment {

    /**
     * Preference file and keys for hopping; the channel list is stored under HOP_KEY_CHANNELS as
     * one comma-separated string of decimal numbers, for example "3,17,42".
     */
    private static final String HOP_PREFS = "rf_hopping_settings";
    private static final String HOP_KEY_ENABLED = "hopping_enabled";
    private static final String HOP_KEY_CHANNELS = "hopping_channels";
    /**
     * Inclusive bounds enforced by parseChannelValue, which leans on the lower bound being 0 so
     * that -1 can mean "invalid".
     */
    private static final int HOP_CHANNEL_MIN = 0;
    private static final int HOP_CHANNEL_MAX = 255;

    private TableLayout tableAnts;
    private TableLayout tableBeds;
    private TableLayout tableHopChannels;
    private TextView txtNID;
    private TextView txtNStationName;
    private Switch switchHopping;
    private Button btnAddHopChannel;
    /**
     * Opened in onCreateView, closed and replaced by replaceDatabaseFile and reopenDbMgr, and
     * closed again in onDestroyView; every database read and write in this class goes through the
     * current instance.
     */
    private VTDbMgr dbMgr;
    /**
     * Set once in onCreate; its callback hands the picked document Uri to replaceDatabaseFile.
     */
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Stays null when no Context was available in onCreateView, so every hopping method checks it
     * before reading or writing.
     */
    private SharedPreferences hopPrefs;
    /**
     * In-memory copy of the saved channel list; its order is the display order, so position 0 is
     * shown as row "#1", and row indexes captured by listeners refer into it.
     */
    private final List<Integer> hopChannels = new ArrayList<>();

    /**
     * Registers the result launcher here because AndroidX requires registerForActivityResult to be
     * called before the fragment is started; doing it in the button handler would throw.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register file picker launcher
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a successful pick with an intent carrying a Uri reaches
                    // replaceDatabaseFile; a cancelled picker leaves the current database
                    // untouched.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) {
                            replaceDatabaseFile(uri);
                        }
                    }
                }
        );
    }

    /**
     * Builds the screen, opens the database and fills the station fields and both tables, then
     * wires the buttons, then restores the hopping switch and channel table. The database calls
     * come before listeners are attached, so a load failure only shows a message and does not stop
     * the rest of the setup.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_installation_settings, container, false);

        // Initialize table layouts
        tableAnts = view.findViewById(R.id.tableAnts);
        tableBeds = view.findViewById(R.id.tableBeds);
        txtNID = view.findViewById(R.id.txtNID);
        txtNStationName = view.findViewById(R.id.txtNStationName);

        // Initialize buttons
        Button btnAddAnt = view.findViewById(R.id.btnAddAnt);
        Button btnAddBed = view.findViewById(R.id.btnAddBed);
        Button btnLoadDatabase = view.findViewById(R.id.btnLoadDatabase);
        tableHopChannels = view.findViewById(R.id.tableHopChannels);
        switchHopping = view.findViewById(R.id.switchHopping);
        btnAddHopChannel = view.findViewById(R.id.btnAddHopChannel);

        // Initialize dbMgr
        if (getContext() != null) {
            // A fresh manager is created per view, matching the close in onDestroyView, so
            // recreating the view reopens the database.
            dbMgr = new VTDbMgr(getContext());
            try {
                // open must succeed before either load runs; both loads read through dbMgr.
                dbMgr.open();
                loadNStationInfo();
                loadDatabaseContent();
            } catch (Exception e) {
                // An open failure is reported in the receivers table only, and the station fields
                // keep whatever the layout defines.
                showErrorInTable(tableAnts, "Error opening database: " + e.getMessage());
            }
        }

        // Set up listeners
        btnAddAnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAntDialog();
            }
        });

        btnAddBed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddBedDialog();
            }
        });

        btnLoadDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadDatabaseDialog();
            }
        });

        // Set click listener for txtNID
        txtNID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateNIDDialog();
            }
        });

        // Set click listener for txtNStationName
        txtNStationName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateNStationNameDialog();
            }
        });

        // Frequency hopping settings
        if (getContext() != null) {
            // hopPrefs must be assigned before loadHoppingChannels runs, or the list would stay
            // empty.
            hopPrefs = getContext().getSharedPreferences(HOP_PREFS, Context.MODE_PRIVATE);
        }
        loadHoppingChannels();
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes the preference back nor rebuilds the table; with no prefs the switch starts off.
        switchHopping.setChecked(hopPrefs != null && hopPrefs.getBoolean(HOP_KEY_ENABLED, false));
        switchHopping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the new switch state at once, with apply so the write runs off the UI
                // thread.
                if (hopPrefs != null) {
                    hopPrefs.edit().putBoolean(HOP_KEY_ENABLED, isChecked).apply();
                }
                applyHoppingEnabledState(isChecked);
                // The table is rebuilt because populateHopChannelsTable reads the switch to enable
                // or disable each row's edit cell and delete button.
                populateHopChannelsTable();
            }
        });

        btnAddHopChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddHopChannelDialog();
            }
        });

        // Needed once here because the setChecked call above ran before the listener existed, so
        // the button and table dimming were never set.
        applyHoppingEnabledState(switchHopping.isChecked());
        populateHopChannelsTable();

        return view;
    }

    /**
     * Fills the NID and name fields from the database's NStation; the placeholders "--" and
     * "Error" written here are the values the update dialogs treat as "nothing to prefill".
     */
    private void loadNStationInfo() {
        try {
            NStation nStation = dbMgr.getNStation();
            if (nStation != null) {
                txtNID.setText(String.valueOf(nStation.NID));
                txtNStationName.setText(nStation.Name != null ? nStation.Name : "--");
            } else {
                // No station row yet: both fields show "--".
                txtNID.setText("--");
                txtNStationName.setText("--");
            }
        } catch (Exception e) {
            // A read failure marks the NID as "Error" and logs the message; the name falls back to
            // "--".
            txtNID.setText("Error");
            txtNStationName.setText("--");
            Log.e("InstallationFrag", "Error loading NStation info: " + e.getMessage());
        }
    }

    /**
     * Reloads both tables; each has its own try so a failure in receivers still lets the beds
     * load, and vice versa. Each add and delete dialog calls this to redraw after a change.
     */
    private void loadDatabaseContent() {
        // Load ANTs
        try {
            List<Ant> ants = dbMgr.getAnts();
            populateAntsTable(ants);
        } catch (Exception e) {
            showErrorInTable(tableAnts, "Error loading ANTs: " + e.getMessage());
        }

        // Load Beds
        try {
            List<WardGroup> wardGroups = dbMgr.getWardGroups();
            populateBedsTable(wardGroups);
        } catch (Exception e) {
            showErrorInTable(tableBeds, "Error loading Beds: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the receivers table: a grey header row, then one row per Ant with editable RID, IP,
     * Port and RF cells and a Delete button.
     */
    private void populateAntsTable(List<Ant> ants) {
        // Remove all views and rebuild with header
        tableAnts.removeAllViews();

        // A null or empty list shows a single message row and no header.
        if (ants == null || ants.isEmpty()) {
            showErrorInTable(tableAnts, "No ANTs found in database.");
            return;
        }

        // Create header row
        TableRow headerRow = new TableRow(getContext());
        headerRow.setBackgroundColor(Color.LTGRAY);
        headerRow.setPadding(8, 8, 8, 8);
        addHeaderCell(headerRow, "RID");
        addHeaderCell(headerRow, "IP");
        addHeaderCell(headerRow, "Port");
        addHeaderCell(headerRow, "RF");
        addHeaderCell(headerRow, "Action");
        tableAnts.addView(headerRow);

        // Add data rows
        for (Ant ant : ants) {
            // Each row's listeners capture this Ant object; the update methods change its fields
            // after a successful write, so later edits in the same row see the new values.
            final Ant currentAnt = ant;
            TableRow dataRow = new TableRow(getContext());
            dataRow.setPadding(1, 1, 1, 1);

            // RID - Editable
            addEditableCell(dataRow, String.valueOf(ant.RID), new CellUpdateListener() {
                @Override
                public void onCellUpdated(String newValue) {
                    updateAntRID(currentAnt, newValue);
                }
            });

            // IP - Editable
            String ip = (ant.net != null && ant.net.ip != null) ? ant.net.ip : "";
            // A missing net object shows an empty IP and port; the RF cell likewise shows empty
            // when rf is null.
            addEditableCell(dataRow, ip, new CellUpdateListener() {
                @Override
                public void onCellUpdated(String newValue) {
                    updateAntIp(currentAnt, newValue);
                }
            });

            // Port - Editable
            String port = (ant.net != null) ? String.valueOf(ant.net.port) : "";
            addEditableCell(dataRow, port, new CellUpdateListener() {
                @Override
                public void onCellUpdated(String newValue) {
                    updateAntPort(currentAnt, newValue);
                }
            });

            // RF Channel - Editable
            String rf = (ant.rf != null) ? String.valueOf(ant.rf.channel) : "";
            // The RF cell edits the channel on the Ant's rf object, which is separate from the
            // hopping channels kept in preferences.
            addEditableCell(dataRow, rf, new CellUpdateListener() {
                @Override
                public void onCellUpdated(String newValue) {
                    updateAntRF(currentAnt, newValue);
                }
            });

            // Delete button
            addDeleteButtonCell(dataRow, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteAntConfirmation(currentAnt);
                }
            });

            tableAnts.addView(dataRow);
        }
    }

    /**
     * Rebuilds the beds table by flattening every WardGroup's beds into one row each, with
     * editable ward name, label, receiver RID and BID cells plus a Delete button.
     */
    private void populateBedsTable(List<WardGroup> wardGroups) {
        // Remove all views and rebuild with header
        tableBeds.removeAllViews();

        // Only an absent or empty group list gets the message row; groups that all hold no beds
        // leave just the header.
        if (wardGroups == null || wardGroups.isEmpty()) {
            showErrorInTable(tableBeds, "No Beds found in database.");
            return;
        }

        // Create header row
        TableRow headerRow = new TableRow(getContext());
        headerRow.setBackgroundColor(Color.LTGRAY);
        headerRow.setPadding(1, 1, 1, 1);
        addHeaderCell(headerRow, "Ward Name");
        addHeaderCell(headerRow, "Label");
        addHeaderCell(headerRow, "Ant ID (RID)");
        addHeaderCell(headerRow, "BID");
        addHeaderCell(headerRow, "Action");
        tableBeds.addView(headerRow);

        // Add data rows
        for (WardGroup wardGroup : wardGroups) {
            // A group whose beds list is null adds no rows.
            if (wardGroup.beds != null) {
                for (RegPanel regPanel : wardGroup.beds) {
                    final RegPanel currentBed = regPanel;
                    TableRow dataRow = new TableRow(getContext());
                    dataRow.setPadding(1, 1, 1, 1);

                    // Ward Name - Editable
                    String wardName = (regPanel.wardBed != null && regPanel.wardBed.WardName != null) ? regPanel.wardBed.WardName : "";
                    // Ward name and label are read from wardBed and fall back to empty text when
                    // missing; these two values are also what the bed update and delete calls use
                    // to find the row in the database.
                    addEditableCell(dataRow, wardName, new CellUpdateListener() {
                        @Override
                        public void onCellUpdated(String newValue) {
                            updateBedWardName(currentBed, newValue);
                        }
                    });

                    // Label - Editable
                    String label = (regPanel.wardBed != null && regPanel.wardBed.BedLabel != null) ? regPanel.wardBed.BedLabel : "";
                    addEditableCell(dataRow, label, new CellUpdateListener() {
                        @Override
                        public void onCellUpdated(String newValue) {
                            updateBedLabel(currentBed, newValue);
                        }
                    });

                    // Ant ID (RID) - Editable
                    String antId = (regPanel.sensor != null) ? String.valueOf(regPanel.sensor.RID) : "";
                    // RID and BID come from the sensor object and show empty when it is absent.
                    addEditableCell(dataRow, antId, new CellUpdateListener() {
                        @Override
                        public void onCellUpdated(String newValue) {
                            updateBedRID(currentBed, newValue);
                        }
                    });

                    // BID - Editable
                    String bid = (regPanel.sensor != null) ? String.valueOf(regPanel.sensor.BID) : "";
                    addEditableCell(dataRow, bid, new CellUpdateListener() {
                        @Override
                        public void onCellUpdated(String newValue) {
                            updateBedBID(currentBed, newValue);
                        }
                    });

                    // Delete button
                    addDeleteButtonCell(dataRow, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteBedConfirmation(currentBed);
                        }
                    });

                    tableBeds.addView(dataRow);
                }
            }
        }
    }

    /**
     * Bold, centred, black header cell with 1px margins, shared by all three tables.
     */
    private void addHeaderCell(TableRow row, String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setPadding(12, 12, 12, 12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.BLACK);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(1, 1, 1, 1);
        textView.setLayoutParams(params);

        row.addView(textView);
    }

    /**
     * Read-only cell, used here for the row number in the hopping table.
     */
    private void addTextCell(TableRow row, String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setPadding(12, 12, 12, 12);
        textView.setGravity(Gravity.CENTER);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(1, 1, 1, 1);
        textView.setLayoutParams(params);

        row.addView(textView);
    }

    /**
     * Adds a single-line text cell whose every change is reported to listener, so the database is
     * written on each keystroke rather than on leaving the field.
     */
    private void addEditableCell(TableRow row, String initialValue, final CellUpdateListener listener) {
        EditText editText = new EditText(getContext());
        // The text is set before the watcher is attached, so filling in the initial value does not
        // trigger a write.
        editText.setText(initialValue);
        editText.setPadding(12, 12, 12, 12);
        editText.setGravity(Gravity.CENTER);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(1, 1, 1, 1);
        editText.setLayoutParams(params);

        editText.addTextChangedListener(new TextWatcher() {
            // Tracks the last value passed on, starting from the initial text.
            private String lastValue = initialValue;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newValue = s.toString();
                // Only real changes are passed on. For example, changing "1" to "12" by typing one
                // digit calls the listener once with "12"; clearing "1" and typing "5" calls it
                // with "" and then with "5".
                if (!newValue.equals(lastValue)) {
                    lastValue = newValue;
                    listener.onCellUpdated(newValue);
                }
            }
        });

        row.addView(editText);
    }

    /**
     * Small Delete button cell; the click listener decides what is removed.
     */
    private void addDeleteButtonCell(TableRow row, View.OnClickListener listener) {
        Button deleteButton = new Button(getContext());
        deleteButton.setText("Delete");
        deleteButton.setTextSize(12);
        deleteButton.setPadding(8, 4, 8, 4);
        deleteButton.setOnClickListener(listener);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(1, 1, 1, 1);
        deleteButton.setLayoutParams(params);

        row.addView(deleteButton);
    }

    /**
     * Callback from an editable cell with the full new text of that cell.
     */
    private interface CellUpdateListener {
        void onCellUpdated(String newValue);
    }

    /**
     * Writes a new IP for the receiver, sending the current port along because updateAntIpPort
     * sets both columns at once; a missing net object sends port 0.
     */
    private void updateAntIp(Ant ant, String newIp) {
        try {
            // Without an antUID there is no row to target, so the edit is ignored without a
            // message.
            if (ant.antUID != null) {
                int currentPort = (ant.net != null) ? ant.net.port : 0;
                int result = dbMgr.updateAntIpPort(ant.antUID, newIp, currentPort);
                // A positive result is taken as rows changed; zero gives the failure toast and
                // leaves the in-memory Ant unchanged.
                if (result > 0) {
                    // Update in-memory object
                    if (ant.net != null) {
                        // Keeps the object in step so a later port edit sends this IP and not the
                        // old one.
                        ant.net.ip = newIp;
                    }
                    showToast("IP updated successfully");
                } else {
                    showToast("Failed to update IP");
                }
            }
        } catch (Exception e) {
            showToast("Error updating IP: " + e.getMessage());
        }
    }

    /**
     * Writes a new port together with the current IP; text that is not an integer, including an
     * empty field while retyping, only shows "Invalid port number".
     */
    private void updateAntPort(Ant ant, String newPortStr) {
        try {
            if (ant.antUID != null) {
                int newPort = Integer.parseInt(newPortStr);
                // Sends an empty IP when the receiver has no net object or no IP.
                String currentIp = (ant.net != null && ant.net.ip != null) ? ant.net.ip : "";
                int result = dbMgr.updateAntIpPort(ant.antUID, currentIp, newPort);
                if (result > 0) {
                    // Update in-memory object
                    if (ant.net != null) {
                        ant.net.port = newPort;
                    }
                    showToast("Port updated successfully");
                } else {
                    showToast("Failed to update Port");
                }
            }
        } catch (NumberFormatException e) {
            showToast("Invalid port number");
        } catch (Exception e) {
            showToast("Error updating Port: " + e.getMessage());
        }
    }

    /**
     * Changes the receiver's RID, keyed by antUID, so the row is still found after the RID
     * changes.
     */
    private void updateAntRID(Ant ant, String newRidStr) {
        try {
            if (ant.antUID != null) {
                int newRid = Integer.parseInt(newRidStr);
                int result = dbMgr.updateAntRID(ant.antUID, newRid);
                if (result > 0) {
                    // Update in-memory object
                    ant.RID = newRid;
                    showToast("RID updated successfully");
                } else {
                    showToast("Failed to update RID");
                }
            }
        } catch (NumberFormatException e) {
            showToast("Invalid RID number");
        } catch (Exception e) {
            showToast("Error updating RID: " + e.getMessage());
        }
    }

    /**
     * Writes a new RF channel for the receiver; as with the other fields, the field is parsed
     * first and a bad value only raises a toast.
     */
    private void updateAntRF(Ant ant, String newRfStr) {
        try {
            if (ant.antUID != null) {
                int newChannel = Integer.parseInt(newRfStr);
                int result = dbMgr.updateAntRF(ant.antUID, newChannel);
                if (result > 0) {
                    // Update in-memory object
                    if (ant.rf != null) {
                        // The in-memory channel is only updated when an rf object exists; the
                        // database write has already happened either way.
                        ant.rf.channel = newChannel;
                    }
                    showToast("RF channel updated successfully");
                } else {
                    showToast("Failed to update RF channel");
                }
            }
        } catch (NumberFormatException e) {
            showToast("Invalid RF channel number");
        } catch (Exception e) {
            showToast("Error updating RF channel: " + e.getMessage());
        }
    }

    /**
     * Renames the ward of one bed. The bed is found by its current ward name and label, so the
     * in-memory copy must be updated after each successful write for the next keystroke to find it
     * again.
     */
    private void updateBedWardName(RegPanel bed, String newWardName) {
        try {
            // Old values are read before any change, because they are the lookup key for the
            // update.
            String oldWardName = (bed.wardBed != null && bed.wardBed.WardName != null) ? bed.wardBed.WardName : "";
            String oldLabel = (bed.wardBed != null && bed.wardBed.BedLabel != null) ? bed.wardBed.BedLabel : "";
            // Text that names no ward yet (a keystroke partway) is not written: it would set NULL.
            int result = dbMgr.getWardUidByName(newWardName) == null ? 0
                    : dbMgr.updateBedWardName(oldWardName, oldLabel, newWardName);
            if (result > 0) {
                // Update in-memory object
                if (bed.wardBed != null) {
                    // Replacing the name here makes the new ward name the key for the next edit of
                    // this row.
                    bed.wardBed.WardName = newWardName;
                }
                showToast("Ward name updated successfully");
            } else {
                showToast("Failed to update ward name");
            }
        } catch (Exception e) {
            showToast("Error updating ward name: " + e.getMessage());
        }
    }

    /**
     * Changes a bed's label, finding the bed by ward name and the label it has now.
     */
    private void updateBedLabel(RegPanel bed, String newLabel) {
        try {
            String wardName = (bed.wardBed != null && bed.wardBed.WardName != null) ? bed.wardBed.WardName : "";
            String oldLabel = (bed.wardBed != null && bed.wardBed.BedLabel != null) ? bed.wardBed.BedLabel : "";
            // Every keystroke writes; for example typing "B" after "A" looks up label "A" and sets
            // "AB".
            int result = dbMgr.updateBedLabel(wardName, oldLabel, newLabel);
            if (result > 0) {
                // Update in-memory object
                if (bed.wardBed != null) {
                    // Keeping this in step is what lets the following keystroke look up "AB"
                    // instead of the stale "A".
                    bed.wardBed.BedLabel = newLabel;
                }
                showToast("Bed label updated successfully");
            } else {
                showToast("Failed to update bed label");
            }
        } catch (Exception e) {
            showToast("Error updating bed label: " + e.getMessage());
        }
    }

    /**
     * Moves a bed to another receiver by RID; parsing first means an empty or non-numeric field
     * ends in the NumberFormatException branch before any lookup.
     */
    private void updateBedRID(RegPanel bed, String newRidStr) {
        try {
            int newRid = Integer.parseInt(newRidStr);
            String wardName = (bed.wardBed != null && bed.wardBed.WardName != null) ? bed.wardBed.WardName : "";
            String label = (bed.wardBed != null && bed.wardBed.BedLabel != null) ? bed.wardBed.BedLabel : "";
            // An RID of no receiver (a keystroke partway) is not written: it would set NULL.
            int result = dbMgr.getAntUidByRid(newRid) == null ? 0 : dbMgr.updateBedRID(wardName, label, newRid);
            if (result > 0) {
                // Update in-memory object
                if (bed.sensor != null) {
                    // Only the in-memory RID is changed on success; the row is not redrawn.
                    bed.sensor.RID = newRid;
                }
                showToast("RID updated successfully");
            } else {
                showToast("Failed to update RID");
            }
        } catch (NumberFormatException e) {
            showToast("Invalid RID number");
        } catch (Exception e) {
            showToast("Error updating RID: " + e.getMessage());
        }
    }

    /**
     * Sets a bed's BID, locating the bed by ward name and label; no existence check is made on the
     * new BID before writing.
     */
    private void updateBedBID(RegPanel bed, String newBidStr) {
        try {
            int newBid = Integer.parseInt(newBidStr);
            String wardName = (bed.wardBed != null && bed.wardBed.WardName != null) ? bed.wardBed.WardName : "";
            String label = (bed.wardBed != null && bed.wardBed.BedLabel != null) ? bed.wardBed.BedLabel : "";
            int result = dbMgr.updateBedBID(wardName, label, newBid);
            if (result > 0) {
                // Update in-memory object
                if (bed.sensor != null) {
                    bed.sensor.BID = newBid;
                }
                showToast("BID updated successfully");
            } else {
                showToast("Failed to update BID");
            }
        } catch (NumberFormatException e) {
            showToast("Invalid BID number");
        } catch (Exception e) {
            showToast("Error updating BID: " + e.getMessage());
        }
    }

    /**
     * Rebuilds hopChannels from the stored string. For example " 3, ,x,17" gives [3, 17]: blank
     * pieces are skipped and pieces that are not decimal integers are dropped without a message.
     * Hex is not read here, which matches saveHoppingChannels always writing decimal.
     */
    private void loadHoppingChannels() {
        // Cleared first so a missing preference file or an empty value leaves the list empty.
        hopChannels.clear();
        if (hopPrefs == null) {
            return;
        }

        String raw = hopPrefs.getString(HOP_KEY_CHANNELS, "");
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }

        String[] parts = raw.split(",");
        for (String part : parts) {
            String value = part.trim();
            if (value.isEmpty()) {
                continue;
            }
            try {
                hopChannels.add(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Writes the whole list back as a comma-separated string, for example [3, 17, 42] becomes
     * "3,17,42" and an empty list becomes "". apply makes the write asynchronous.
     */
    private void saveHoppingChannels() {
        if (hopPrefs == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hopChannels.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(hopChannels.get(i));
        }
        hopPrefs.edit().putString(HOP_KEY_CHANNELS, sb.toString()).apply();
    }

    /**
     * Turns user text into a channel, or -1 when it is null, blank, not a number or outside 0 to
     * 255. Examples: "42" gives 42; "0x1F" takes the hex branch and gives 31; "256" and "-5" parse
     * but fail the range check and give -1; "0x" is too short for the hex branch, fails plain
     * parsing and gives -1.
     */
    private int parseChannelValue(String input) {
        if (input == null) {
            return -1;
        }

        String value = input.trim();
        if (value.isEmpty()) {
            return -1;
        }

        int parsed;
        try {
            // The length test requires at least one digit after the prefix; both "0x" and "0X" are
            // accepted.
            if (value.length() > 2 && (value.startsWith("0x") || value.startsWith("0X"))) {
                parsed = Integer.parseInt(value.substring(2), 16);
            } else {
                parsed = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        // Range is checked after parsing, so hex input such as "0x100" (256) is rejected the same
        // way as decimal.
        if (parsed >= HOP_CHANNEL_MIN && parsed <= HOP_CHANNEL_MAX) {
            return parsed;
        }
        return -1;
    }

    /**
     * Enables the add button and dims the channel table to half opacity when hopping is off; the
     * row controls themselves are enabled or disabled by populateHopChannelsTable.
     */
    private void applyHoppingEnabledState(boolean enabled) {
        if (btnAddHopChannel != null) {
            btnAddHopChannel.setEnabled(enabled);
        }
        if (tableHopChannels != null) {
            tableHopChannels.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Redraws the hopping table from hopChannels: header, then either one "No hopping channels
     * defined." row or one row per channel with its position, an edit cell and a Delete button.
     */
    private void populateHopChannelsTable() {
        if (tableHopChannels == null) {
            return;
        }

        tableHopChannels.removeAllViews();
        // Row controls follow the switch at build time, which is why the switch listener rebuilds
        // the table after each toggle.
        boolean enabled = switchHopping != null && switchHopping.isChecked();

        TableRow headerRow = new TableRow(getContext());
        headerRow.setBackgroundColor(Color.LTGRAY);
        headerRow.setPadding(8, 8, 8, 8);
        addHeaderCell(headerRow, "#");
        addHeaderCell(headerRow, "Channel (dec or 0xHEX)");
        addHeaderCell(headerRow, "Action");
        tableHopChannels.addView(headerRow);

        // The header stays in place even when the list is empty, unlike the receivers and beds
        // tables.
        if (hopChannels.isEmpty()) {
            TableRow emptyRow = new TableRow(getContext());
            TextView emptyText = new TextView(getContext());
            emptyText.setText("No hopping channels defined.");
            emptyText.setPadding(12, 12, 12, 12);
            emptyRow.addView(emptyText);
            tableHopChannels.addView(emptyRow);
            return;
        }

        for (int i = 0; i < hopChannels.size(); i++) {
            // Copied to a local so the click and text listeners capture this row's position.
            int index = i;
            TableRow dataRow = new TableRow(getContext());
            dataRow.setPadding(1, 1, 1, 1);

            addTextCell(dataRow, String.valueOf(i + 1));
            addHopChannelEditCell(dataRow, hopChannels.get(i), enabled, index);

            Button deleteButton = new Button(getContext());
            deleteButton.setText("Delete");
            deleteButton.setTextSize(12);
            deleteButton.setPadding(8, 4, 8, 4);
            deleteButton.setEnabled(enabled);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing by position shifts later entries down; the table is then rebuilt at
                    // once so every row's captured index matches the list again.
                    if (index >= 0 && index < hopChannels.size()) {
                        hopChannels.remove(index);
                        saveHoppingChannels();
                        populateHopChannelsTable();
                        showToast("Hopping channel removed");
                    }
                }
            });
            TableRow.LayoutParams delParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT
            );
            delParams.setMargins(1, 1, 1, 1);
            deleteButton.setLayoutParams(delParams);
            dataRow.addView(deleteButton);

            tableHopChannels.addView(dataRow);
        }
    }

    /**
     * Editable channel cell bound to one list position. Accepted edits are saved to preferences
     * but the table is not rebuilt, so the field keeps focus while typing.
     */
    private void addHopChannelEditCell(TableRow row, int initialValue, boolean enabled, final int index) {
        EditText editText = new EditText(getContext());
        editText.setText(String.valueOf(initialValue));
        editText.setPadding(12, 12, 12, 12);
        editText.setGravity(Gravity.CENTER);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        // Disabled when hopping is off, so the list cannot be changed through the table in that
        // state.
        editText.setEnabled(enabled);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(1, 1, 1, 1);
        editText.setLayoutParams(params);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guards against a stale index when the list has shrunk since the row was built.
                if (index < 0 || index >= hopChannels.size()) {
                    return;
                }
                int parsed = parseChannelValue(s.toString());
                // Invalid or out-of-range text such as "0x" or "300" is ignored and the stored
                // value is kept; a valid value is saved only when it differs from the current one.
                if (parsed >= 0 && hopChannels.get(index) != parsed) {
                    hopChannels.set(index, parsed);
                    saveHoppingChannels();
                }
            }
        });

        row.addView(editText);
    }

    /**
     * Dialog that appends one channel to the end of the list, then saves and redraws.
     */
    private void showAddHopChannelDialog() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Hopping Channel");

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        final EditText channelInput = new EditText(getContext());
        channelInput.setHint("Channel 0-255 (decimal or 0xHEX)");
        channelInput.setInputType(InputType.TYPE_CLASS_TEXT);
        channelInput.setSingleLine(true);
        layout.addView(channelInput);

        builder.setView(layout);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same parser as the edit cells, so decimal and 0x hex are both accepted.
                int parsed = parseChannelValue(channelInput.getText().toString());
                if (parsed < 0) {
                    showToast("Invalid channel. Enter 0-255 (decimal or 0xHEX).");
                    return;
                }
                // No duplicate check is made, so the same channel can appear more than once in the
                // list.
                hopChannels.add(parsed);
                saveHoppingChannels();
                populateHopChannelsTable();
                showToast("Hopping channel added");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Skips the toast when the fragment is no longer attached, since there is no Context to show
     * it with.
     */
    private void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces everything in the given table with one red text row; used both for load errors and
     * for "nothing found" messages.
     */
    private void showErrorInTable(TableLayout table, String errorMessage) {
        table.removeAllViews();
        TableRow errorRow = new TableRow(getContext());
        TextView errorText = new TextView(getContext());
        errorText.setText(errorMessage);
        errorText.setPadding(12, 12, 12, 12);
        errorText.setTextColor(Color.RED);
        errorRow.addView(errorText);
        table.addView(errorRow);
    }

    /**
     * Dialog to change the station NID; the text field shows on screen only after a successful
     * database update.
     */
    private void showUpdateNIDDialog() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Update NID");

        // Create input field
        final EditText nidInput = new EditText(getContext());
        
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        nidInput.setHint("Enter new NID");
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        // Pre-fill with current NID if not --
        String currentNID = txtNID.getText().toString();
        // The placeholders set by loadNStationInfo are not copied into the input, so the user
        // starts from an empty field rather than editing "--".
        if (!currentNID.equals("--") && !currentNID.equals("Error")) {
            nidInput.setText(currentNID);
        }
        
        layout.addView(nidInput);
        builder.setView(layout);

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String nidStr = nidInput.getText().toString().trim();
                    // Blank input is refused before parsing so it gets its own message.
                    if (nidStr.isEmpty()) {
                        showToast("Please enter a valid NID");
                        return;
                    }

                    // The number-only input type still allows values too large for an int, which
                    // end in the NumberFormatException branch.
                    int newNID = Integer.parseInt(nidStr);
                    
                    // Update NID in database
                    int result = dbMgr.updateNStationID(newNID);
                    
                    // The field keeps its old text when no rows were updated.
                    if (result > 0) {
                        // Update UI
                        txtNID.setText(String.valueOf(newNID));
                        showToast("NID updated successfully");
                    } else {
                        showToast("Failed to update NID");
                    }
                } catch (NumberFormatException e) {
                    showToast("Invalid NID number");
                } catch (Exception e) {
                    showToast("Error updating NID: " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Same flow as the NID dialog for the station name, with trimmed text and no numeric parsing.
     */
    private void showUpdateNStationNameDialog() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Update Station Name");

        final EditText nameInput = new EditText(getContext());
        
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        nameInput.setHint("Enter new Station Name");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        
        // As with the NID, the "--" and "Error" placeholders are not offered as the starting text.
        String currentName = txtNStationName.getText().toString();
        if (!currentName.equals("--") && !currentName.equals("Error")) {
            nameInput.setText(currentName);
        }
        
        layout.addView(nameInput);
        builder.setView(layout);

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String newName = nameInput.getText().toString().trim();
                    if (newName.isEmpty()) {
                        showToast("Please enter a valid name");
                        return;
                    }

                    int result = dbMgr.updateNStationName(newName);
                    
                    if (result > 0) {
                        txtNStationName.setText(newName);
                        showToast("Station Name updated successfully");
                    } else {
                        showToast("Failed to update Station Name");
                    }
                } catch (Exception e) {
                    showToast("Error updating Station Name: " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Form dialog for a new receiver; on success both tables are reloaded from the database.
     */
    private void showAddAntDialog() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add New Receiver");

        // Create form layout
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        final EditText ridInput = new EditText(getContext());
        ridInput.setHint("RID (e.g., 1)");
        ridInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(ridInput);

        final EditText ipInput = new EditText(getContext());
        ipInput.setHint("IP Address (e.g., 192.168.1.100)");
        ipInput.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(ipInput);

        final EditText portInput = new EditText(getContext());
        portInput.setHint("Port (e.g., 4001)");
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(portInput);

        final EditText rfInput = new EditText(getContext());
        rfInput.setHint("RF Channel (e.g., 1)");
        rfInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(rfInput);

        builder.setView(layout);

        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // All three numeric fields are parsed before any database call, so one empty
                    // or bad field stops the insert with a single toast.
                    int rid = Integer.parseInt(ridInput.getText().toString());
                    String ip = ipInput.getText().toString();
                    int port = Integer.parseInt(portInput.getText().toString());
                    int rfChannel = Integer.parseInt(rfInput.getText().toString());

                    // The new receiver is linked to the first station UID; with no station the
                    // insert is not attempted.
                    String nstationUid = dbMgr.getFirstNStationUid();
                    if (nstationUid == null) {
                        showToast("Error: No active NStation found");
                    } else {
                        Log.v("Database", "ToAdd new Receiver");
                        // A positive id is treated as a successful insert.
                        long newId = dbMgr.insertAnt(rid, ip, port, rfChannel, nstationUid);
                        if (newId > 0) {
                            Log.v("Database", "Receiver added successfully");
                            showToast("Receiver added successfully");
                            // Reload the ANTs table
                            loadDatabaseContent();
                        } else {
                            showToast("Failed to add Receiver");
                        }
                    }
                } catch (NumberFormatException e) {
                    showToast("Invalid input. Please enter valid numbers.");
                } catch (Exception e) {
                    showToast("Error adding Receiver: " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Form dialog for a new bed: the ward is picked from the database's ward names, the receiver
     * is given by RID, and both are resolved to UIDs before inserting.
     */
    private void showAddBedDialog() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add New Bed");

        // Create form layout
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        // Ward dropdown label
        TextView wardLabel = new TextView(getContext());
        wardLabel.setText("Ward:");
        wardLabel.setPadding(0, 10, 0, 5);
        layout.addView(wardLabel);

        // Ward spinner/dropdown
        final Spinner wardSpinner = new Spinner(getContext());
        // The spinner list is read once when the dialog opens; with no wards the spinner is empty
        // and the selection is null.
        List<String> wardNames = dbMgr.getWardNames();
        ArrayAdapter<String> wardAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, wardNames);
        wardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wardSpinner.setAdapter(wardAdapter);
        layout.addView(wardSpinner);

        final EditText labelInput = new EditText(getContext());
        labelInput.setHint("Bed Label (e.g., A/B/C");
        labelInput.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(labelInput);

        final EditText bidInput = new EditText(getContext());
        bidInput.setHint("BID (e.g., 1)");
        bidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(bidInput);

        final EditText ridInput = new EditText(getContext());
        ridInput.setHint("Receiver RID (e.g., 1)");
        ridInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(ridInput);

        builder.setView(layout);

        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String wardName = (String) wardSpinner.getSelectedItem();
                    String label = labelInput.getText().toString();
                    // The numbers are parsed before the ward and label checks, so a bad BID or RID
                    // is reported first even when the ward or label is also missing.
                    int bid = Integer.parseInt(bidInput.getText().toString());
                    int rid = Integer.parseInt(ridInput.getText().toString());

                    if (wardName == null || wardName.isEmpty()) {
                        showToast("Error: Please select a ward");
                        return;
                    }
                    if (label.isEmpty()) {
                        showToast("Error: Please enter a bed label");
                        return;
                    }

                    // Look up wardUID from wardName
                    String wardUid = dbMgr.getWardUidByName(wardName);
                    // Each lookup that finds nothing ends the add with a message naming what was
                    // missing.
                    if (wardUid == null) {
                        showToast("Error: Ward not found");
                        return;
                    }

                    // Look up antUID from RID
                    String antUid = dbMgr.getAntUidByRid(rid);
                    if (antUid == null) {
                        showToast("Error: Receiver with RID " + rid + " not found");
                        return;
                    }

                    // Generate BedKey
                    String bedKey = wardName + label;

                    // The bed key is the ward name followed directly by the label, for example
                    // ward "W1" and label "A" give "W1A".
                    long newId = dbMgr.insertBed(wardUid, label, bid, antUid, bedKey);
                    if (newId > 0) {
                        showToast("Bed added successfully");
                        // Reload the beds table
                        loadDatabaseContent();
                    } else {
                        showToast("Failed to add Bed");
                    }
                } catch (NumberFormatException e) {
                    showToast("Invalid input. Please enter valid numbers.");
                } catch (Exception e) {
                    showToast("Error adding Bed: " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Confirms and deletes one receiver by antUID, then reloads both tables.
     */
    private void showDeleteAntConfirmation(Ant ant) {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Receiver");
        builder.setMessage("Are you sure you want to delete Receiver with RID " + ant.RID + "?");

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Without an antUID the dialog closes and nothing is deleted or reported.
                    if (ant.antUID == null) {
                        return;
                    }
                    int result = dbMgr.deleteAnt(ant.antUID);
                    if (result > 0) {
                        showToast("Receiver deleted successfully");
                        // Reload the ANTs table
                        loadDatabaseContent();
                    } else {
                        showToast("Failed to delete Receiver");
                    }
                } catch (Exception e) {
                    showToast("Error deleting Receiver: " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Confirms and deletes one bed, found by ward name and label, then reloads both tables.
     */
    private void showDeleteBedConfirmation(RegPanel bed) {
        if (getContext() == null) {
            return;
        }

        // "Unknown" is only for the message text; the delete below uses empty strings for missing
        // values instead.
        String wardName = (bed.wardBed != null && bed.wardBed.WardName != null) ? bed.wardBed.WardName : "Unknown";
        String label = (bed.wardBed != null && bed.wardBed.BedLabel != null) ? bed.wardBed.BedLabel : "Unknown";

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Bed");
        builder.setMessage("Are you sure you want to delete bed " + label + " in ward " + wardName + "?");

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String bedWardName = (bed.wardBed != null && bed.wardBed.WardName != null) ? bed.wardBed.WardName : "";
                    String bedLabel = (bed.wardBed != null && bed.wardBed.BedLabel != null) ? bed.wardBed.BedLabel : "";
                    // A bed without both a ward name and a label is not deleted, and no message is
                    // shown.
                    if (bedWardName.isEmpty() || bedLabel.isEmpty()) {
                        return;
                    }
                    int result = dbMgr.deleteBed(bedWardName, bedLabel);
                    if (result > 0) {
                        showToast("Bed deleted successfully");
                        // Reload the beds table
                        loadDatabaseContent();
                    } else {
                        showToast("Failed to delete Bed");
                    }
                } catch (Exception e) {
                    showToast("Error deleting Bed: " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Asks for confirmation before opening the picker, since replacing the database is a
     * whole-file operation.
     */
    private void showLoadDatabaseDialog() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Load Database File");
        builder.setMessage("This will replace the current database with a new one. A backup will be created first.\n\nContinue?");

        builder.setPositiveButton("Select File", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFilePicker();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Opens the system chooser for any openable document; the result arrives in the callback
     * registered in onCreate.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is allowed, so the chosen file is not checked to be a database before it
        // is copied.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        try {
            // launch can throw, for example when no app handles the intent; that is reported as a
            // toast.
            filePickerLauncher.launch(Intent.createChooser(intent, "Select Database File"));
        } catch (Exception e) {
            showToast("Error opening file picker: " + e.getMessage());
        }
    }

    /**
     * Swaps the database file for the chosen document. Order: close the connection, check the
     * current file exists, copy it to a timestamped backup, overwrite it with the document, reopen
     * and reload. Each early exit calls reopenDbMgr so the screen is not left with a closed
     * manager.
     */
    private void replaceDatabaseFile(Uri uri) {
        if (getContext() == null) {
            return;
        }

        // Declared outside the try so the catch block can restore from it; it stays null when the
        // failure comes before the backup name is built.
        File backupFile = null;
        try {
            // Close the current database connection
            if (dbMgr != null) {
                // Closed before the file is copied and overwritten, so the open connection is not
                // writing to it meanwhile.
                dbMgr.close();
            }

            // Get the database file path
            File currentDbFile = getContext().getDatabasePath("vtguard_install");
            // Nothing is copied when the database file "vtguard_install" does not exist yet.
            if (!currentDbFile.exists()) {
                showToast("Current database not found");
                reopenDbMgr();
                return;
            }
            
            // Create backup file name with timestamp
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The backup name adds a yyyyMMdd_HHmmss timestamp and sits beside the database file,
            // so backups made at different seconds do not overwrite each other.
            String backupFileName = "vtguard_install_backup_" + timestamp;
            backupFile = new File(currentDbFile.getParent(), backupFileName);
            
            // Create backup
            if (!copyFile(currentDbFile, backupFile)) {
                // Without a backup nothing is replaced.
                showToast("Failed to create backup");
                reopenDbMgr();
                return;
            }
            Log.v("Database", "Backup created: " + backupFile.getAbsolutePath());
            
            // Copy the selected file to replace the database
            InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
            // A null stream means the content provider could not open the document; the backup
            // copy is written back over the database file before reopening.
            if (inputStream == null) {
                showToast("Cannot read selected file");
                // Restore from backup
                copyFile(backupFile, currentDbFile);
                reopenDbMgr();
                return;
            }
            
            // The output stream truncates the database file first; try-with-resources closes both
            // streams even if reading fails, and the outer catch then restores the backup.
            try (InputStream source = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(currentDbFile)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((length = source.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }
            
            Log.v("Database", "Database replaced successfully");
            
            // Re-open database
            dbMgr = new VTDbMgr(getContext());
            // A new manager is opened on the replaced file before reloading, because the old one
            // was closed above.
            dbMgr.open();
            
            // Reload NStation info and database content
            loadNStationInfo();
            // Both the station fields and the tables are redrawn from the new file.
            loadDatabaseContent();
            
            showToast("Database loaded successfully!\nBackup saved as: " + backupFileName);
            
        } catch (Exception e) {
            // Any failure after the backup, including opening the new file, lands here.
            Log.e("Database", "Error replacing database: " + e.getMessage(), e);
            showToast("Error loading database: " + e.getMessage());
            
            // Try to restore from the backup made above
            try {
                File currentDbFile = getContext().getDatabasePath("vtguard_install");
                // The backup is copied back only when it was actually created; the result of
                // copyFile is not checked here.
                if (backupFile != null && backupFile.exists()) {
                    copyFile(backupFile, currentDbFile);
                    showToast("Restored from backup");
                }
            } catch (Exception restoreError) {
                Log.e("Database", "Error restoring backup: " + restoreError.getMessage());
            }
            // The manager is reopened whether or not the restore succeeded.
            reopenDbMgr();
        }
    }

    /**
     * Copies src to dst byte for byte through a 1 KB buffer, overwriting dst; returns false and
     * logs on any exception instead of throwing.
     */
    private boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // Stops when read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e("Database", "Error copying file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Replaces dbMgr with a newly opened manager; a failure is only logged, leaving dbMgr pointing
     * at the new, unopened instance.
     */
    private void reopenDbMgr() {
        try {
            dbMgr = new VTDbMgr(getContext());
            dbMgr.open();
        } catch (Exception e) {
            Log.e("Database", "Error reopening database: " + e.getMessage());
        }
    }

    /**
     * Closes the manager when the view goes away; onCreateView opens a new one if the view is
     * built again. A close failure is ignored.
     */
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
     * Required by SettingsFragment; every change on this screen has already been written by the
     * time this is called.
     */
    @Override
    public void saveConfiguration() {
    }
}
