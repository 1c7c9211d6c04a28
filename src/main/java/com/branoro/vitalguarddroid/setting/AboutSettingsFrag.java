/*
 * Fills the about settings page with the app's version name and build number from PackageManager,
 * formatted as "Version: name (Build code)". Any failure produces "Version: Unknown".
 * saveConfiguration has nothing to store because the page only displays data.
 */
package com.branoro.vitalguarddroid.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.R;

public class AboutSettingsFrag extends Fragment implements SettingsFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_settings, container, false);

        // The null check lets a layout without this view still inflate.
        TextView txtVersion = (TextView) view.findViewById(R.id.txtVersion);
        if (txtVersion != null) {
            String versionInfo = getAppVersionInfo();
            txtVersion.setText(versionInfo);
        }

        return view;
    }

    private String getAppVersionInfo() {
        try {
            if (getContext() != null) {
                PackageManager packageManager = getContext().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
                String versionName = packageInfo.versionName;
                // getLongVersionCode exists only from API 28; on an older runtime the call throws
                // NoSuchMethodError, and the handler below reads the package info again and uses
                // the int versionCode.
                long versionCode = packageInfo.getLongVersionCode();
                return "Version: " + versionName + " (Build " + versionCode + ")";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            // Fall back to the int version code when getLongVersionCode is unavailable
            try {
                if (getContext() != null) {
                    PackageManager packageManager = getContext().getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
                    String versionName = packageInfo.versionName;
                    int versionCode = packageInfo.versionCode;
                    return "Version: " + versionName + " (Build " + versionCode + ")";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Reached when there is no context, the package lookup fails, or the fallback fails too.
        return "Version: Unknown";
    }

    @Override
    public void saveConfiguration() {
    }
}
