/*
 * Edits two stored file-storage settings, an enable switch and a root path, and offers three
 * buttons that hand storage actions to the hosting activity. Stored values are put into the
 * widgets before any listener is attached. The switch saves on toggle and the path saves on focus
 * loss. Both are saved again in onPause and through saveConfiguration.
 */
package com.branoro.vitalguarddroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.MainActivity;
import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;

public class FileStorageSettingsFrag extends Fragment implements SettingsFragment{
    private Switch enableFileStorageSwitch;
    private EditText rootPathEditText;
    private Button btnShowStoragePath;
    private Button btnOpenFolder;
    private Button btnRequestPermission;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_storage_settings, container, false);

        enableFileStorageSwitch = view.findViewById(R.id.enableFileStorageSwitch);
        rootPathEditText = view.findViewById(R.id.rootPathEditText);
        btnShowStoragePath = view.findViewById(R.id.btnShowStoragePath);
        btnOpenFolder = view.findViewById(R.id.btnOpenFolder);
        btnRequestPermission = view.findViewById(R.id.btnRequestPermission);

        loadPreferences();

        enableFileStorageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            savePreferences();
        });

        rootPathEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                savePreferences();
            }
        });

        // Each of the three button actions runs only when the host is MainActivity; under any
        // other activity a click does nothing.
        btnShowStoragePath.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showStoragePath();
            }
        });

        btnOpenFolder.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openFilesLocation();
            }
        });

        btnRequestPermission.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).requestStoragePermission();
            }
        });

        return view;
    }

    private void loadPreferences() {
        boolean isFileStorageEnabled = PreferenceUtils.getBoolean(getContext(), PrefKey.FILE_STORE_ENABLE, false);
        // This path is shown only while no root path has been stored.
        String rootPath = PreferenceUtils.getString(getContext(), PrefKey.FILE_STORE_ROOT, "/sdcard/VitalData");

        enableFileStorageSwitch.setChecked(isFileStorageEnabled);
        rootPathEditText.setText(rootPath);
    }

    private void savePreferences() {
        PreferenceUtils.saveBoolean(getContext(), PrefKey.FILE_STORE_ENABLE, enableFileStorageSwitch.isChecked());
        // The path is written exactly as typed, without trimming or any check that it names a
        // folder.
        PreferenceUtils.saveString(getContext(), PrefKey.FILE_STORE_ROOT, rootPathEditText.getText().toString());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Catches a path still being edited, whose focus-loss save has not fired yet.
        savePreferences();
    }

    @Override
    public void saveConfiguration() {
        savePreferences();
    }
}
