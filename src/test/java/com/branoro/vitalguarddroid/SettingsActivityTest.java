package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalguarddroid.setting.SignalProcessingFrag;
import com.branoro.vitalguarddroid.setting.pref.AboutPreferenceFragment;
import com.branoro.vitalguarddroid.setting.pref.RootSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens the settings as the menu bar's admin icon does, from the monitor. */
    public static SettingsActivity openSettings() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsActivity.start(host);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
    }

    public static Fragment page(SettingsActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        return a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps a row of the root page and returns the page it opens. */
    public static Fragment openRow(SettingsActivity a, String key) {
        ((PreferenceFragmentCompat) page(a)).findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page(a);
    }

    @Test
    public void rowsOpenPagesOnBackStack() {
        SettingsActivity a = openSettings();
        assertTrue(page(a) instanceof RootSettingsFragment);
        assertEquals("Settings", a.getTitle().toString());

        assertTrue(openRow(a, "pref_about") instanceof AboutPreferenceFragment);
        assertEquals("About", a.getTitle().toString());

        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(a) instanceof RootSettingsFragment);
        assertEquals("Settings", a.getTitle().toString());
    }

    @Test
    public void signalProcessingOnlyForTechnician() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true).putString("user_role", "Nurse").commit();
        SettingsActivity a = openSettings();
        assertFalse(((PreferenceFragmentCompat) page(a)).findPreference("pref_signal_processing").isVisible());

        ctx.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_role", "Technician").commit();
        a = openSettings();
        SignalProcessingFrag sp = (SignalProcessingFrag) openRow(a, "pref_signal_processing");
        ((RadioButton) sp.requireView().findViewById(R.id.rbNotchFilter)).setChecked(true);
        assertEquals("notch", PreferenceUtils.getString(ctx, PrefKey.SIGNAL_PROC_FILTER, ""));
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        SettingsActivity a = openSettings();
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) openRow(a, "pref_about");
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals("1.0", version);
        assertEquals(version, String.valueOf(about.findPreference("about_version").getSummary()));
    }
}
