package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.branoro.vitalguarddroid.setting.UserManagementFrag;
import com.branoro.vitalsign.db.VTUserDbMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private FragmentActivity act;

    @Before
    public void setUp() {
        // The singleton would keep the previous test's application and database.
        ReflectionHelpers.setStaticField(VTUserDbMgr.class, "instance", null);
        act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Opens the login dialog, types both fields and presses Login. */
    private View login(String user, String pw) {
        LoginDialogFrag d = new LoginDialogFrag();
        d.show(act.getSupportFragmentManager(), "LoginDialog");
        act.getSupportFragmentManager().executePendingTransactions();
        View v = d.requireView();
        ((EditText) v.findViewById(R.id.etUsername)).setText(user);
        ((EditText) v.findViewById(R.id.etPassword)).setText(pw);
        v.findViewById(R.id.btnLogin).performClick();
        idle();
        return v;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the user dialog's fields (username, display, password, shift, status, label, role) and presses its first button. */
    private static void fill(AlertDialog dlg, String user, String pw, int status, int role) {
        ViewGroup form = (ViewGroup) shadowOf(dlg).getView();
        if (user != null) ((EditText) form.getChildAt(0)).setText(user);
        ((EditText) form.getChildAt(2)).setText(pw);
        ((Spinner) form.getChildAt(4)).setSelection(status);
        ((Spinner) form.getChildAt(6)).setSelection(role);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Shows UserManagementFrag and adds a nurse (role 3 in the spinner after "-- No Role --"). */
    private UserManagementFrag addNurse(String user, String pw) {
        UserManagementFrag f = new UserManagementFrag();
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        f.requireView().findViewById(R.id.btnAddUser).performClick();
        fill(latest(), user, pw, 0, 3);
        assertEquals("User added successfully", ShadowToast.getTextOfLatestToast());
        return f;
    }

    /** Clicks the user's row and the given button of the details dialog. */
    private static void openUser(UserManagementFrag f, String user, int button) {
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
        assertFalse(LoginDialogFrag.isLoggedIn(act));
        login("bst", "bst@1234");
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertTrue(LoginDialogFrag.isLoggedIn(act));
        assertEquals("Technician", LoginDialogFrag.getCurrentUserRole(act));
    }

    @Test
    public void wrongPasswordIsRefused() {
        View v = login("admin", "admin1");
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) v.findViewById(R.id.etPassword)).getText().toString());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }

    @Test
    public void emptyFieldIsRefused() {
        login("admin", " ");
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }

    @Test
    public void logoutClearsTheLogin() {
        login("admin", "admin");
        LoginDialogFrag d = new LoginDialogFrag();
        d.show(act.getSupportFragmentManager(), "LoginDialog");
        act.getSupportFragmentManager().executePendingTransactions();
        View v = d.requireView();
        assertEquals(View.GONE, v.findViewById(R.id.loginLayout).getVisibility());
        assertEquals("Logged in as: admin [Admin]", ((android.widget.TextView) v.findViewById(R.id.tvStatus)).getText().toString());
        v.findViewById(R.id.btnLogout).performClick();
        idle();
        assertFalse(LoginDialogFrag.isLoggedIn(act));
        assertEquals("", LoginDialogFrag.getCurrentUserRole(act));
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
        fill(latest(), null, "pw2", 0, 2);                    // Doctor
        assertEquals("User updated successfully", ShadowToast.getTextOfLatestToast());
        login("amy", "pw1");
        assertFalse(LoginDialogFrag.isLoggedIn(act));
        login("amy", "pw2");
        assertEquals("Doctor", LoginDialogFrag.getCurrentUserRole(act));
    }

    @Test
    public void disabledUserIsRefused() {
        UserManagementFrag f = addNurse("amy", "pw1");
        openUser(f, "amy", DialogInterface.BUTTON_POSITIVE);
        fill(latest(), null, "", 1, 3);                       // Inactive (0)
        login("amy", "pw1");
        assertEquals("Account is inactive", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }

    @Test
    public void deletedUserIsRefused() {
        UserManagementFrag f = addNurse("amy", "pw1");
        openUser(f, "amy", DialogInterface.BUTTON_NEGATIVE); // Delete
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // confirm
        idle();
        assertEquals("User deleted successfully", ShadowToast.getTextOfLatestToast());
        login("amy", "pw1");
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginDialogFrag.isLoggedIn(act));
    }
}
