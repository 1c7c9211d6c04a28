package com.branoro.vitalguarddroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.setting.pref.RootSettingsFragment;

/**
 * Settings screen opened from the menu bar's admin icon. RootSettingsFragment lists the pages;
 * each page replaces it in settings_container on a back stack, and the title follows the page.
 */
public class SettingsActivity extends AppCompatActivity
        implements RootSettingsFragment.OnSettingsNavigationListener,
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new RootSettingsFragment())
                    .commit();
        }
        updateTitle();
    }

    /**
     * Rows of pref_root with a fragment class (the pref/ screens, the ECG lead page) open here.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(pref.getExtras());
        onNavigateToFragment(fragment, String.valueOf(pref.getTitle()));
        return true;
    }

    @Override
    public void onNavigateToFragment(Fragment fragment, String title) {
        // The title is kept as the back stack entry's name, so going back restores it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(title)
                .commit();
    }

    private void updateTitle() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            setTitle(R.string.title_settings);
        } else {
            setTitle(fm.getBackStackEntryAt(count - 1).getName());
        }
    }

    /**
     * Back on the root page leaves the settings. The monitor reads what they change (addresses and
     * ports, lead mode and orientation, limits, installation) only when it starts, so leaving
     * restarts it in a fresh process, as SettingsDialogFrag's Apply & Restart does.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        startActivity(new Intent(getApplicationContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finishAffinity();
        // The delay lets the start reach the system before the process ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> Process.killProcess(Process.myPid()), 100L);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
