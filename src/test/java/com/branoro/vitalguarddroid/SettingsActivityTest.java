/*
 * Drives the settings screen through Robolectric and supplies the static helpers that the other
 * settings tests import. monitor builds MainActivity with the signal service unbindable, and
 * openSettings marks the user logged in and then follows the activity the monitor starts. page and
 * openRow find the fragment shown in the settings container once pending transactions have run.
 * The tests check that rows push pages onto the back stack with their titles, that the signal
 * processing row follows the stored role, and that pages save a value as soon as a control
 * changes.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalguarddroid.setting.SignalProcessingFrag;
import com.branoro.vitalguarddroid.setting.UserManagementFrag;
import com.branoro.vitalguarddroid.setting.pref.AboutPreferenceFragment;
import com.branoro.vitalguarddroid.setting.pref.RootSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Creates the monitor with the signal service left unbound (its start intent is recorded);
     * the storage check at start needs an external volume.
     */
    public static MainActivity monitor(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring the service unbindable makes the monitor's bind attempt fail, so no service
        // runs during settings tests, while the start of the service is still recorded for callers
        // to read.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SignalService.class));
        ShadowEnvironment.addExternalDir("primary");
        MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        // Drains every activity the monitor started during create, so a later
        // getNextStartedActivity call returns only what a following command starts.
        while (shadowOf(m).getNextStartedActivity() != null) { }
        return m;
    }

    public static SettingsActivity openSettings() {
        return openSettings(monitor(null));
    }

    /** Opens the settings as the menu bar's admin icon does for a logged-in user. */
    public static SettingsActivity openSettings(MainActivity m) {
        // The flag is committed synchronously before the command, so the monitor can read it while
        // handling the command.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("is_logged_in", true).commit();
        m.onSysMenuCommand(4, 0);
        // setup runs create through resume, so the root fragment is attached before callers look
        // for it.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(m).getNextStartedActivity())
                .setup().get();
    }

    public static Fragment page(SettingsActivity a) {
        // Runs committed but not yet executed transactions, so a page that was just replaced is
        // the one found.
        a.getSupportFragmentManager().executePendingTransactions();
        return a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps a row of the root page and returns the page it opens. */
    public static Fragment openRow(SettingsActivity a, String key) {
        ((PreferenceFragmentCompat) page(a)).findPreference(key).performClick();
        // The click posts its fragment transaction to the main looper, and idling runs it before
        // the new page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return page(a);
    }

    @Test
    public void rowsOpenPagesOnBackStack() {
        SettingsActivity a = openSettings();
        assertTrue(page(a) instanceof RootSettingsFragment);
        assertEquals("Settings", a.getTitle().toString());

        assertTrue(openRow(a, "pref_user_management") instanceof UserManagementFrag);
        assertEquals("User Management", a.getTitle().toString());

        // Back pops the pushed page rather than finishing the activity, and the root's title comes
        // back with it.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(a) instanceof RootSettingsFragment);
        assertEquals("Settings", a.getTitle().toString());
    }

    @Test
    public void signalProcessingOnlyForTechnician() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_role", "Nurse").commit();
        SettingsActivity a = openSettings();
        // The role is read when the settings open, so with the Nurse role the signal processing
        // row is hidden.
        assertFalse(((PreferenceFragmentCompat) page(a)).findPreference("pref_signal_processing").isVisible());

        ctx.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_role", "Technician").commit();
        a = openSettings();
        SignalProcessingFrag sp = (SignalProcessingFrag) openRow(a, "pref_signal_processing");
        ((RadioButton) sp.requireView().findViewById(R.id.rbNotchFilter)).setChecked(true);
        // The filter is saved the moment the radio button is checked, without leaving the page.
        assertEquals("notch", PreferenceUtils.getString(ctx, PrefKey.SIGNAL_PROC_FILTER, ""));
    }

    @Test
    public void registrationAutoSyncShowsTheMonitorsDefaultAndSaves() {
        Context ctx = RuntimeEnvironment.getApplication();
        Switch sw = openRow(openSettings(), "pref_registration").requireView().findViewById(R.id.autoSyncSwitch);
        assertTrue(sw.isChecked());
        sw.setChecked(false);
        // The read default is true, so this passes only if false was actually written.
        assertFalse(PreferenceUtils.getBoolean(ctx, PrefKey.REG_AUTO_SYNC, true));
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        SettingsActivity a = openSettings();
        AboutPreferenceFragment about = (AboutPreferenceFragment) openRow(a, "pref_about");
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals("1.0", version);
        assertEquals(version, String.valueOf(about.findPreference("about_version").getSummary()));
    }
}
