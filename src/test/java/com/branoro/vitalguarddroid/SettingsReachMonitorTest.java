/*
 * Checks end to end that values changed on the settings pages reach the monitor after the settings
 * restart it. Each test opens a page and changes values through set or through the page's own
 * views. leaveAndRestart then backs out twice, checks that a task-clearing restart intent was
 * issued and the process killed, and builds a new MainActivity from that intent. The values are
 * then read from the service start intent that the new monitor records, from loopback sockets it
 * connects to, from its views, or from its private fields through reflection.
 */
package com.branoro.vitalguarddroid;

import static com.branoro.vitalguarddroid.SettingsActivityTest.monitor;
import static com.branoro.vitalguarddroid.SettingsActivityTest.openRow;
import static com.branoro.vitalguarddroid.SettingsActivityTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.view.MultiPatnView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Each page saves a changed value, and the monitor's next start reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReachMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Changes a preference as its dialog or switch does. */
    private static void set(PreferenceFragmentCompat f, String key, Object value) {
        Preference p = f.findPreference(key);
        // Runs the preference's change listener first, as its dialog or switch does, and fails if
        // the listener rejects the value; only then is the value stored. The value must match the
        // preference kind: a String for text and list preferences, and a Boolean for anything
        // else, which is cast to TwoStatePreference.
        assertTrue(p.callChangeListener(value));
        if (p instanceof EditTextPreference) ((EditTextPreference) p).setText((String) value);
        else if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
        else ((TwoStatePreference) p).setChecked((Boolean) value);
    }

    /** Back from the page, back from the root: the settings restart the monitor. */
    private MainActivity leaveAndRestart(SettingsActivity a) {
        a.onBackPressed();
        // The first back only pops the page; idling lets the pop finish, so the second back
        // reaches the root, which issues the restart.
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Runs callbacks due within the next 100 ms, the window in which the process kill is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Drains the services started so far, so that getNextStartedService afterwards returns
        // what the restarted monitor starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        return monitor(restart);
    }

    private static Object field(MainActivity m, String name) throws Exception {
        // getDeclaredField finds only fields declared on MainActivity itself, private ones
        // included, not inherited ones.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(m);
    }

    @Test
    public void centralMonitorAddressPortsAndBed() throws Exception {
        // Port 0 takes a free loopback port, and that port is saved as the command port, so the
        // accept below succeeds only if the restarted monitor connects to it.
        try (ServerSocket central = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SettingsActivity a = openSettings();
            PreferenceFragmentCompat f = (PreferenceFragmentCompat) openRow(a, "pref_central_monitor");
            set(f, "central_monitor_enabled", true);
            set(f, "central_monitor_ip_address", "127.0.0.1");
            set(f, "pref_central_monitor_signal_port", "4003");
            set(f, "pref_central_monitor_command_port", String.valueOf(central.getLocalPort()));
            set(f, "responsible_ward", "B");
            set(f, "responsible_bed", "02");

            MainActivity m = leaveAndRestart(a);
            // The 5 second timeout makes a missing connection fail the test instead of blocking
            // it.
            central.setSoTimeout(5000);
            central.accept().close();
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(SignalSource.REMOTE_WEBSOCKET, service.getSerializableExtra("signal_source"));
            // The saved address and signal port come back as the WebSocket URL that the signal
            // service is started with.
            assertEquals("ws://127.0.0.1:4003", service.getStringExtra("ws_server_url"));
            assertEquals(4, ((RegPanel) field(m, "mResponsibleRegPanel")).sensor.BID);
        }
    }

    @Test
    public void cloudAddressAndPorts() throws Exception {
        // The free port is saved as the cloud command port, so the accept proves the monitor
        // connected there; the signal port is checked only in the service extras.
        try (ServerSocket cloud = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SettingsActivity a = openSettings();
            PreferenceFragmentCompat f = (PreferenceFragmentCompat) openRow(a, "pref_cloud");
            set(f, "cloud_enabled", true);
            set(f, "cloud_upload_ip", "127.0.0.1");
            set(f, "pref_cloud_signal_port", "5002");
            set(f, "pref_cloud_command_port", String.valueOf(cloud.getLocalPort()));

            leaveAndRestart(a);
            cloud.setSoTimeout(5000);
            cloud.accept().close();
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals("127.0.0.1", service.getStringExtra("cloud_ip"));
            assertEquals(5002, service.getIntExtra("cloud_sig_port", 0));
        }
    }

    @Test
    public void multipleLeadModeRestartsTheMonitorInPortrait() {
        SettingsActivity a = openSettings();
        ((RadioButton) openRow(a, "pref_ecg_lead").requireView().findViewById(R.id.multipleLeadRadioButton))
                .setChecked(true);

        MainActivity m = leaveAndRestart(a);
        // Choosing multiple leads makes the new monitor request portrait orientation and show the
        // multi-patient view.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m.getRequestedOrientation());
        assertTrue(m.findViewById(R.id.multipatnview) instanceof MultiPatnView);
    }

    @Test
    public void fileStorageRootIsWhereTheMonitorKeepsItsFiles() {
        File root = new File(app.getFilesDir(), "vt_root");
        MainActivity m = monitor(null);
        // The same monitor instance is kept because the storage action forwards an intent to it
        // instead of restarting it.
        SettingsActivity a = openSettings(m);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) openRow(a, "pref_file_storage");
        set(f, "file_storage_root_path", root.getPath());
        f.findPreference("action_show_storage_path").performClick();

        Intent forwarded = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        // Delivering the forwarded intent by hand makes the monitor copy the configured root path
        // to the clipboard.
        m.onNewIntent(forwarded);
        ClipboardManager clip = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(root.getPath(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void limitSavedOnTheLimitsPageIsTheAdmittedPatientsLimit() throws Exception {
        // Seeds one admitted patient registration, so the restarted monitor has a patient panel to
        // apply limits to.
        app.getSharedPreferences("vtguard_reg", 0).edit().putInt("N", 1).putInt("R", 0).putInt("B", 1)
                .putString("Ward", "A").putString("Bed", "01").putString("Patn", "P7").commit();
        SettingsActivity a = openSettings();
        android.view.View page = openRow(a, "pref_limit_settings").requireView();
        ((EditText) page.findViewById(R.id.etHRUpper)).setText("150");
        ((EditText) page.findViewById(R.id.etEarTPLower)).setText("35.5");

        // The limits are saved from the text fields as they are typed and read into the admitted
        // patient's limits on restart; 35.5 checks that decimals survive the round trip.
        RegPanel patient = (RegPanel) field(leaveAndRestart(a), "mRegPanelPatn");
        assertNotNull(patient);
        assertEquals(150, patient.dataLimits.hr.upper);
        assertEquals(35.5f, patient.dataLimits.earTp.lower, 0f);
    }
}
