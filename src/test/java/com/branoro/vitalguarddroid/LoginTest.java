/*
 * Drives MainActivity's login dialog end to end under Robolectric, with the real SignalService
 * bound and pointed at a silent loopback port so the activity starts as it does on a device. Each
 * test opens the dialog through the lock menu command, types both fields, and reads the outcome
 * from the latest toast and from LoginDialogFrag's static login state. Accounts are added, edited
 * or deleted through the User Management screen, which the helpers reach via SettingsActivityTest.
 * The settings are opened logged in, so the helpers log out before the login under test is tried.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.branoro.vitalguarddroid.setting.UserManagementFrag;
import com.branoro.vitalsign.db.VTUserDbMgr;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs every test on a landscape 1280 by 800 dp screen, the same qualifiers MainActivityTest uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Loopback listener whose port replaces the service's TCP port; it never accepts or writes, so
     * the service's connection stays silent.
     */
    private ServerSocket receiver;
    /**
     * Kept so tearDown can take the activity back down through its lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity act;

    /** Starts the monitor as the app does, its service reading a silent loopback port. */
    @Before
    public void setUp() throws Exception {
        // The singleton would keep the previous test's application and database.
        ReflectionHelpers.setStaticField(VTUserDbMgr.class, "instance", null);
        // Port 0 lets the OS pick a free port, and the backlog of 1 is enough for the service's
        // single connection.
        receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The storage check at start reads the primary external volume, which Robolectric lacks.
        ShadowEnvironment.addExternalDir("primary");
        // Robolectric does not run bound services by itself; this instance's binder is registered
        // so that MainActivity's bindService receives it.
        SignalService service = Robolectric.setupService(SignalService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignalService.class), service.onBind(new Intent()));
        // Only create() runs here, so the start intent MainActivity sends can be altered before
        // the service reads it.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // Pops the intent MainActivity passed to startService during create.
        Intent started = shadowOf(app).getNextStartedService();
        started.putExtra("local_tcp_port", receiver.getLocalPort());
        // Started services are not run automatically either, so onStartCommand is called by hand
        // with start id 1.
        service.onStartCommand(started, 0, 1);
        act = controller.start().resume().visible().get();
        // Runs the tasks the lifecycle posted to the main looper before any test touches the
        // activity.
        idle();
        shadowOf(act).clearNextStartedActivities(); // the device-admin request at start
    }

    @After
    public void tearDown() throws Exception {
        // Unwinds the activity first and then frees the port that the service was connected to.
        controller.pause().stop().destroy();
        receiver.close();
    }

    /** The menu bar's lock icon (command 3): the login dialog it opens. */
    private View lockIcon() {
        // The command is handled synchronously, but the dialog fragment is only committed, so
        // pending transactions are executed before it is looked up; requireView throws if the
        // fragment has no view.
        act.onSysMenuCommand(3, 0);
        act.getSupportFragmentManager().executePendingTransactions();
        return ((LoginDialogFrag) act.getSupportFragmentManager().findFragmentByTag("LoginDialog")).requireView();
    }

    /** Opens the login dialog from the lock icon, types both fields and presses Login. */
    private View login(String user, String pw) {
        View v = lockIcon();
        ((EditText) v.findViewById(R.id.etUsername)).setText(user);
        ((EditText) v.findViewById(R.id.etPassword)).setText(pw);
        // Login reports its result asynchronously, so the looper is idled before the caller reads
        // the toast or the login state.
        v.findViewById(R.id.btnLogin).performClick();
        idle();
        // Returned so callers can inspect the dialog's fields after the attempt, for example the
        // cleared password.
        return v;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the user dialog's fields (username, display, password, shift, status, label, role) and presses its first button. */
    private static void fill(AlertDialog dlg, String user, String pw, int status, int role) {
        // The form's children are addressed by position: 0 username, 2 password, 4 status spinner,
        // 6 role spinner. Reordering the form breaks every caller. A null user leaves the username
        // untouched, which is how the edit dialog is filled.
        ViewGroup form = (ViewGroup) shadowOf(dlg).getView();
        if (user != null) ((EditText) form.getChildAt(0)).setText(user);
        ((EditText) form.getChildAt(2)).setText(pw);
        ((Spinner) form.getChildAt(4)).setSelection(status);
        ((Spinner) form.getChildAt(6)).setSelection(role);
        // The positive button saves the form; idling lets the resulting toast appear.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog latest() {
        // Every helper assumes the dialog it needs is the one shown most recently.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens User Management from the settings, adds a nurse (role 3 after "-- No Role --") and logs out. */
    private UserManagementFrag addNurse(String user, String pw) {
        UserManagementFrag f = (UserManagementFrag) SettingsActivityTest.openRow(
                SettingsActivityTest.openSettings(), "pref_user_management");
        f.requireView().findViewById(R.id.btnAddUser).performClick();
        // Status 0 and role 3, which the doc comment gives as the nurse role.
        fill(latest(), user, pw, 0, 3);
        assertEquals("User added successfully", ShadowToast.getTextOfLatestToast());
        lockIcon().findViewById(R.id.btnLogout).performClick(); // the settings were opened logged in
        idle();
        return f;
    }

    /** Clicks the user's row and the given button of the details dialog. */
    private static void openUser(UserManagementFrag f, String user, int button) {
        // Rows are matched on the "(name)" text of each adapter item, and a click with a null view
        // is enough to open the user's details dialog, whose button is then pressed.
        ListView list = f.requireView().findViewById(R.id.listViewUsers);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains("(" + user + ")")) {
                list.performItemClick(null, i, i);
            }
        }
        latest().getButton(button).performClick();
        idle();
    }

    @Test
    public void seededLoginOpensAdminGate() {
        // Command 4 is the admin gate: when logged out it only shows a toast and starts no
        // activity.
        act.onSysMenuCommand(4, 0);
        assertEquals("Please log in first to access admin settings", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
        login("bst", "bst@1234");
        assertFalse(LoginDialogFrag.isLoggedIn(act)); // no password is known until an admin sets one
        UserManagementFrag f = (UserManagementFrag) SettingsActivityTest.openRow(
                SettingsActivityTest.openSettings(), "pref_user_management");
        openUser(f, "bst", DialogInterface.BUTTON_POSITIVE); // Edit
        // Null keeps the username, status 0 keeps the account active, and role 4 makes it a
        // Technician with the new password.
        fill(latest(), null, "tech1", 0, 4);                  // Technician
        lockIcon().findViewById(R.id.btnLogout).performClick();
        idle();
        login("bst", "tech1");
        assertEquals("Authentication successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Technician", LoginDialogFrag.getCurrentUserRole(act));
        // The same admin command now passes the gate and starts SettingsActivity.
        act.onSysMenuCommand(4, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        View v = login("admin", "admin1");
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // A refused login clears the password field but leaves the user logged out.
        assertEquals("", ((EditText) v.findViewById(R.id.etPassword)).getText().toString());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }

    @Test
    public void emptyFieldIsRefused() {
        // A single space counts as empty, so the fields are checked after trimming.
        login("admin", " ");
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }

    @Test
    public void logoutClearsTheLogin() {
        // The seeded admin account logs in with this password.
        login("admin", "admin");
        View v = lockIcon();
        // Reopened while logged in, the dialog hides the login fields and shows the status line.
        assertEquals(View.GONE, v.findViewById(R.id.loginLayout).getVisibility());
        assertEquals("Logged in as: admin [Admin]", ((android.widget.TextView) v.findViewById(R.id.tvStatus)).getText().toString());
        v.findViewById(R.id.btnLogout).performClick();
        idle();
        assertFalse(LoginDialogFrag.isLoggedIn(act));
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedUserLogsIn() {
        addNurse("amy", "pw1");
        login("amy", "pw1");
        assertTrue(LoginDialogFrag.isLoggedIn(act));
        assertEquals("Nurse", LoginDialogFrag.getCurrentUserRole(act));
    }

    @Test
    public void editedRoleAndPasswordApply() {
        UserManagementFrag f = addNurse("amy", "pw1");
        openUser(f, "amy", DialogInterface.BUTTON_POSITIVE); // Edit
        // Role 2 is Doctor; the password is replaced with a new one.
        fill(latest(), null, "pw2", 0, 2);                    // Doctor
        assertEquals("User updated successfully", ShadowToast.getTextOfLatestToast());
        // After the edit the old password is refused.
        login("amy", "pw1");
        assertFalse(LoginDialogFrag.isLoggedIn(act));
        login("amy", "pw2");
        assertEquals("Doctor", LoginDialogFrag.getCurrentUserRole(act));
    }

    @Test
    public void disabledUserIsRefused() {
        UserManagementFrag f = addNurse("amy", "pw1");
        openUser(f, "amy", DialogInterface.BUTTON_POSITIVE);
        // Spinner index 1 is the inactive status, which is stored as 0.
        fill(latest(), null, "", 1, 3);                       // Inactive (0)
        login("amy", "pw1");
        // The refusal names the inactive account, not a bad password.
        assertEquals("Account is inactive", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }

    @Test
    public void deletedUserIsRefused() {
        UserManagementFrag f = addNurse("amy", "pw1");
        // In the details dialog the negative button is Delete, which asks for a confirmation that
        // the next line accepts.
        openUser(f, "amy", DialogInterface.BUTTON_NEGATIVE); // Delete
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // confirm
        idle();
        assertEquals("User deleted successfully", ShadowToast.getTextOfLatestToast());
        login("amy", "pw1");
        // A deleted user gets the same message as an unknown name or a wrong password.
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }
}
