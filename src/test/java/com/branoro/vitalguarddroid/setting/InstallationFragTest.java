/*
 * Drives the installation page of the settings through its own dialogs and checks the results in
 * the installation database and the hopping preferences. accept fills the latest alert dialog's
 * text fields in view-tree order and presses its positive button, so values must be given in the
 * order in which the fields appear. db opens a fresh VTDbMgr over the same database for reading
 * back. The tests cover station, receiver and hopping edits, replacing the database from a picked
 * file while keeping a backup, and bed rows keeping their ward while its name is edited.
 */
package com.branoro.vitalguarddroid.setting;

import static com.branoro.vitalguarddroid.SettingsActivityTest.openRow;
import static com.branoro.vitalguarddroid.SettingsActivityTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalguarddroid.SettingsActivity;
import com.branoro.vitalsign.db.VTDbMgr;
import com.branoro.vitalsign.register.Ant;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallationFragTest {

    private static List<EditText> editTexts(View v, List<EditText> out) {
        // Walks the tree depth-first with parents before children, so fields come out in view-tree
        // order.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Types the values into the fields of the dialog just shown and presses its positive button. */
    private static void accept(String... values) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = editTexts(d.getWindow().getDecorView(), new ArrayList<>());
        // Fields beyond the given values keep their contents, and passing more values than there
        // are fields would throw.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's effects posted to the main looper before the caller checks the
        // database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VTDbMgr db(Activity a) {
        // Each call opens a new connection, and closing it is up to the caller.
        VTDbMgr db = new VTDbMgr(a);
        db.open();
        return db;
    }

    @Test
    public void stationReceiversAndHoppingReachWhatTheMonitorLoads() {
        SettingsActivity a = openSettings();
        View v = openRow(a, "pref_installation").requireView();

        v.findViewById(R.id.txtNID).performClick();
        accept("7");
        v.findViewById(R.id.btnAddAnt).performClick();
        accept("5", "127.0.0.1", "4010", "3");
        ((Switch) v.findViewById(R.id.switchHopping)).setChecked(true);
        v.findViewById(R.id.btnAddHopChannel).performClick();
        accept("0x10");

        VTDbMgr db = db(a);
        assertEquals(7, db.getNStation().NID);
        // The new receiver sits at index 1, after the one already installed at index 0.
        Ant added = db.getAnts().get(1);
        assertEquals(5, added.RID);
        assertEquals(4010, added.net.port);
        SharedPreferences hop = a.getSharedPreferences("rf_hopping_settings", Activity.MODE_PRIVATE);
        assertTrue(hop.getBoolean("hopping_enabled", false));
        // The channel typed as hex 0x10 is stored as the decimal string 16.
        assertEquals("16", hop.getString("hopping_channels", ""));
    }

    @Test
    public void loadedDatabaseReplacesTheInstallationAfterABackup() throws Exception {
        SettingsActivity a = openSettings();
        File live = a.getDatabasePath("vtguard_install");
        // The manager is closed before copying, so the copied file holds all data written so far.
        db(a).close();
        File picked = new File(a.getCacheDir(), "picked.db");
        Files.copy(live.toPath(), picked.toPath());
        SQLiteDatabase p = SQLiteDatabase.openDatabase(picked.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues name = new ContentValues();
        name.put("name", "Station 9");
        // A null where clause gives every nstation row the new name.
        p.update("nstation", name, null, null);
        p.close();

        View v = openRow(a, "pref_installation").requireView();
        v.findViewById(R.id.btnLoadDatabase).performClick();
        // Confirms the field-less prompt, after which the picker's result is fed back with the
        // modified copy.
        accept();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Station 9", db(a).getNStation().Name);
        String[] backups = live.getParentFile().list((dir, n) -> n.startsWith("vtguard_install_backup_"));
        // Exactly one backup of the replaced database is left beside it.
        assertEquals(1, backups.length);

        // A file that can't be read leaves the installation as it was, and the page keeps working.
        v.findViewById(R.id.btnLoadDatabase).performClick();
        accept();
        // The second load gets a file that does not exist, and adding a receiver afterwards checks
        // that the page still writes to the database.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "missing.db"))));
        shadowOf(Looper.getMainLooper()).idle();
        v.findViewById(R.id.btnAddAnt).performClick();
        accept("5", "127.0.0.1", "4010", "3");
        assertEquals("Station 9", db(a).getNStation().Name);
        assertEquals(2, db(a).getAnts().size());
    }

    /** A partial ward name typed into a bed row leaves the bed in its ward. */
    @Test
    public void partialWardNameKeepsTheBed() {
        SettingsActivity a = openSettings();
        TableLayout beds = openRow(a, "pref_installation").requireView().findViewById(R.id.tableBeds);
        EditText ward = (EditText) ((TableRow) beds.getChildAt(1)).getChildAt(0);
        // Clearing and retyping passes through an empty ward name before the partial one.
        ward.setText("");
        ward.setText("B");

        List<String> wards = new ArrayList<>();
        for (WardGroup g : db(a).getWardGroups()) for (RegPanel b : g.beds) wards.add(b.wardBed.WardName);
        // Beds are gathered ward group by ward group, and all four still have a ward name, with
        // the edited bed under B.
        assertEquals(List.of("A", "B", "B", "B"), wards);
    }
}
