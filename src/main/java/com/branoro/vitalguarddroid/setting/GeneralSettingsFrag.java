/*
 * Shows a notifications switch and a username field with fixed starting values, and reports switch
 * changes with a toast. No value is read from or written to storage here. Each new view therefore
 * starts again at on and "GuestUser", and saveConfiguration only shows a confirmation toast.
 */
package com.branoro.vitalguarddroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.R;

public class GeneralSettingsFrag extends Fragment implements SettingsFragment {

    private Switch switchNotifications;
    private EditText editTextUsername;


    public GeneralSettingsFrag() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_settings, container, false);

        switchNotifications = view.findViewById(R.id.switchNotifications);
        editTextUsername = view.findViewById(R.id.editTextUsername);

        // Set default values and listeners
        switchNotifications.setChecked(true);
        editTextUsername.setText("GuestUser");

        // Attached after setChecked(true), so setting the starting value does not raise a toast.
        switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Toast.makeText(getContext(), "Notifications: " + isChecked, Toast.LENGTH_SHORT).show();
        });

        return view;
    }

    @Override
    public void saveConfiguration() {
        // getContext() returns null once the fragment is detached, and the check skips the toast
        // in that case.
        if (getContext() != null) {
            Toast.makeText(getContext(), "General settings saved", Toast.LENGTH_SHORT).show();
        }
    }
}
