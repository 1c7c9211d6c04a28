/*
 * Lists users from the user database and lets the operator add, view, edit and delete them through
 * dialogs built in code. On view creation it first seeds four default roles and two default users
 * when the matching tables are empty, then fills the list. loadUsers rebuilds userList and the
 * list adapter together, so a row position maps straight to a user. Every successful add, update
 * or delete calls loadUsers again to keep them aligned. Each row shows one role, and the edit
 * dialog replaces all of a user's roles with at most one.
 */
package com.branoro.vitalguarddroid.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.db.VTUserDbMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserManagementFrag extends Fragment implements SettingsFragment {

    /**
     * Obtained in onCreateView; the seeding, loading and dialog code all go through it, so it must
     * be set before any of them run.
     */
    private VTUserDbMgr dbMgr;
    private Button btnAddUser;
    private ListView listViewUsers;
    private ArrayAdapter<String> userAdapter;
    /**
     * Kept in the same order as the adapter's strings so a clicked row position indexes the
     * matching user; replaced on every loadUsers call.
     */
    private List<VTUserDbMgr.User> userList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_management, container, false);

        // Initialize database manager
        dbMgr = VTUserDbMgr.getInstance(requireContext());

        // Initialize default roles and users
        initDefaultRoles();
        // Roles are seeded first because initDefaultUsers looks up the admin and technician roles
        // by name to assign them.
        initDefaultUsers();

        // UI Elements
        listViewUsers = view.findViewById(R.id.listViewUsers);
        btnAddUser = view.findViewById(R.id.btnAddUser);

        // Setup listeners
        btnAddUser.setOnClickListener(v -> showAddUserDialog());
        // The position indexes userList correctly only because userList and the adapter come from
        // the same loadUsers call.
        listViewUsers.setOnItemClickListener((parent, view1, position, id) -> {
            VTUserDbMgr.User selectedUser = userList.get(position);
            showUserDetailsDialog(selectedUser);
        });

        // Load users
        loadUsers();

        return view;
    }

    /**
     * Initialize default roles (admin, doctor, nurse, technician) if no roles exist yet
     */
    private void initDefaultRoles() {
        int roleCount = dbMgr.getRoleCount();
        // Seeding happens only when the role table is completely empty; if any role exists, none
        // of the four defaults are added.
        if (roleCount > 0) return; // Already initialized

        // Each row holds the role name, a number kept as text and parsed to int when the Role is
        // built, and the display text.
        String[][] defaultRoles = new String[][]{
                {"admin", "1", "Admin"},
                {"doctor", "2", "Doctor"},
                {"nurse", "3", "Nurse"},
                {"technician", "4", "Technician"}
        };

        for (String[] role : defaultRoles) {
            // Each role gets a fresh random UUID as its uid; elsewhere the seeded roles are found
            // again by name, not by uid.
            String uid = UUID.randomUUID().toString();
            VTUserDbMgr.Role newRole = new VTUserDbMgr.Role(uid, role[0], Integer.parseInt(role[1]), role[2]);
            dbMgr.insertRole(newRole);
        }
    }

    /**
     * Initialize default admin and service users if no users exist yet
     */
    private void initDefaultUsers() {
        int userCount = dbMgr.getUserCount();
        // As with roles, any existing user at all skips creating both default users.
        if (userCount > 0) return; // Already initialized

        // Create admin user
        String adminUid = UUID.randomUUID().toString();
        VTUserDbMgr.User admin = new VTUserDbMgr.User(adminUid, "admin", "admin", "admin", "0", 1);
        dbMgr.insertUser(admin);
        // Assign admin role
        VTUserDbMgr.Role adminRole = dbMgr.getRoleByName("admin");
        // The lookup can return null, for example if role seeding was skipped because the table
        // already held other roles; the user is then left without a role.
        if (adminRole != null) {
            dbMgr.assignRoleToUser(adminUid, adminRole.uid);
        }

        // Create service user, with a random password until an administrator sets one
        String bstUid = UUID.randomUUID().toString();
        VTUserDbMgr.User bst = new VTUserDbMgr.User(bstUid, "service", "service", UUID.randomUUID().toString(), "0", 1);
        dbMgr.insertUser(bst);
        // Assign technician role
        VTUserDbMgr.Role techRole = dbMgr.getRoleByName("technician");
        if (techRole != null) {
            dbMgr.assignRoleToUser(bstUid, techRole.uid);
        }
    }

    /**
     * Load all users from database and display them in ListView
     */
    private void loadUsers() {
        userList = dbMgr.getAllUsers();
        List<String> userNames = new ArrayList<>();

        for (VTUserDbMgr.User user : userList) {
            // The display name is used, or the name when the display name is null, followed by the
            // name in brackets; the seeded admin shows as "admin (admin) [Admin]".
            String displayText = (user.disp != null ? user.disp : user.name) + " (" + user.name + ")";
            List<VTUserDbMgr.Role> roles = dbMgr.getUserRoles(user.uid);
            if (!roles.isEmpty()) {
                // Only the first role returned is shown, even when several are assigned.
                VTUserDbMgr.Role role = roles.get(0);
                displayText += " [" + (role.disp != null ? role.disp : role.name) + "]";
            }
            userNames.add(displayText);
        }

        // A new adapter is built on each call, so the list is replaced wholesale rather than
        // patched.
        userAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, userNames);
        listViewUsers.setAdapter(userAdapter);
    }

    /**
     * Show dialog to add new user
     */
    private void showAddUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Add New User");

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        EditText inputUsername = new EditText(requireContext());
        inputUsername.setHint("Username (required)");
        layout.addView(inputUsername);

        EditText inputDisplayName = new EditText(requireContext());
        inputDisplayName.setHint("Display Name");
        layout.addView(inputDisplayName);

        EditText inputPassword = new EditText(requireContext());
        inputPassword.setHint("Password (required)");
        inputPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(inputPassword);

        EditText inputShift = new EditText(requireContext());
        inputShift.setHint("Shift");
        inputShift.setText("0");
        layout.addView(inputShift);

        Spinner spinnerStatus = new Spinner(requireContext());
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item,
                new String[]{"Active (1)", "Inactive (0)"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStatus.setAdapter(statusAdapter);
        layout.addView(spinnerStatus);

        // Spinner for role selection
        List<VTUserDbMgr.Role> allRoles = dbMgr.getAllRoles();
        Spinner spinnerRole = new Spinner(requireContext());
        List<String> roleNames = new ArrayList<>();
        // This placeholder at index 0 shifts every role down by one, so spinner position p means
        // allRoles.get(p - 1) and position 0 means no role.
        roleNames.add("-- No Role --");
        for (VTUserDbMgr.Role role : allRoles) {
            roleNames.add(role.disp != null ? role.disp : role.name);
        }
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item,
                roleNames);
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRole.setAdapter(roleAdapter);

        TextView roleLabel = new TextView(requireContext());
        roleLabel.setText("Role:");
        roleLabel.setPadding(0, 20, 0, 5);
        layout.addView(roleLabel);
        layout.addView(spinnerRole);

        builder.setView(layout);

        builder.setPositiveButton("Add", (dialog, which) -> {
            String username = inputUsername.getText().toString().trim();
            String displayName = inputDisplayName.getText().toString().trim();
            String password = inputPassword.getText().toString().trim();
            String shift = inputShift.getText().toString().trim();
            // An empty shift field is stored as "0".
            if (TextUtils.isEmpty(shift)) shift = "0";
            // Spinner position 0 gives status 1 and position 1 gives status 0.
            int status = spinnerStatus.getSelectedItemPosition() == 0 ? 1 : 0;

            // On a validation failure a toast is shown and the handler returns; the standard
            // positive button has already dismissed the dialog, so the entered values are not
            // kept.
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(requireContext(), "Username is required", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(requireContext(), "Password is required", Toast.LENGTH_SHORT).show();
                return;
            }

            // Check if username already exists
            if (dbMgr.getUserByName(username) != null) {
                Toast.makeText(requireContext(), "Username already exists", Toast.LENGTH_SHORT).show();
                return;
            }

            String uid = UUID.randomUUID().toString();
            VTUserDbMgr.User newUser = new VTUserDbMgr.User(uid, username, displayName, password, shift, status);
            // Only -1 is treated as failure; any other return value counts as success and leads to
            // role assignment.
            long result = dbMgr.insertUser(newUser);

            if (result != -1) {
                // Assign role if selected
                int rolePos = spinnerRole.getSelectedItemPosition();
                if (rolePos > 0) {
                    // With the placeholder at index 0, spinner position 2 picks the second entry
                    // of allRoles, the same list the spinner labels were built from.
                    VTUserDbMgr.Role selectedRole = allRoles.get(rolePos - 1);
                    dbMgr.assignRoleToUser(uid, selectedRole.uid);
                }
                Toast.makeText(requireContext(), "User added successfully", Toast.LENGTH_SHORT).show();
                loadUsers();
            } else {
                Toast.makeText(requireContext(), "Failed to add user", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Show dialog with user details and options (Edit/Delete)
     */
    private void showUserDetailsDialog(VTUserDbMgr.User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("User: " + user.name);

        // Get user roles
        List<VTUserDbMgr.Role> userRoles = dbMgr.getUserRoles(user.uid);
        StringBuilder roleInfo = new StringBuilder("Roles: ");
        if (userRoles.isEmpty()) {
            roleInfo.append("None");
        } else {
            // Joins the role names with ", ", with no separator after the last one.
            for (int i = 0; i < userRoles.size(); i++) {
                VTUserDbMgr.Role role = userRoles.get(i);
                roleInfo.append(role.disp != null ? role.disp : role.name);
                if (i < userRoles.size() - 1) roleInfo.append(", ");
            }
        }

        // A null display name or shift is shown as N/A, and any status other than 1 is shown as
        // Inactive.
        String info = "Display Name: " + (user.disp != null ? user.disp : "N/A") + "\n"
                + "Shift: " + (user.shift != null ? user.shift : "N/A") + "\n"
                + "Status: " + (user.status == 1 ? "Active" : "Inactive") + "\n"
                + roleInfo.toString();

        builder.setMessage(info);

        builder.setPositiveButton("Edit", (dialog, which) -> {
            showEditUserDialog(user);
        });

        builder.setNegativeButton("Delete", (dialog, which) -> {
            confirmDeleteUser(user);
        });

        builder.setNeutralButton("Close", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Show dialog to edit user
     */
    private void showEditUserDialog(VTUserDbMgr.User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Edit User: " + user.name);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        EditText inputUsername = new EditText(requireContext());
        inputUsername.setText(user.name);
        // The username is shown but disabled, and the Update handler never reads this field, so a
        // name cannot be changed here.
        inputUsername.setEnabled(false);
        layout.addView(inputUsername);

        EditText inputDisplayName = new EditText(requireContext());
        inputDisplayName.setHint("Display Name");
        inputDisplayName.setText(user.disp);
        layout.addView(inputDisplayName);

        EditText inputPassword = new EditText(requireContext());
        inputPassword.setHint("New Password (leave empty to keep current)");
        inputPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(inputPassword);

        EditText inputShift = new EditText(requireContext());
        inputShift.setHint("Shift");
        // A null shift is prefilled as "0".
        inputShift.setText(user.shift != null ? user.shift : "0");
        layout.addView(inputShift);

        Spinner spinnerStatus = new Spinner(requireContext());
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item,
                new String[]{"Active (1)", "Inactive (0)"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStatus.setAdapter(statusAdapter);
        // Status 1 selects Active (position 0); every other status selects Inactive (position 1).
        spinnerStatus.setSelection(user.status == 1 ? 0 : 1);
        layout.addView(spinnerStatus);

        // Spinner for role selection
        List<VTUserDbMgr.Role> allRoles = dbMgr.getAllRoles();
        List<VTUserDbMgr.Role> userRoles = dbMgr.getUserRoles(user.uid);
        Spinner spinnerRole = new Spinner(requireContext());
        List<String> roleNames = new ArrayList<>();
        roleNames.add("-- No Role --");
        // Stays 0 (no role) when the user holds none of the listed roles; with several matches,
        // the outer loop overwrites it, so the last match in allRoles order wins.
        int selectedIndex = 0;
        for (int i = 0; i < allRoles.size(); i++) {
            VTUserDbMgr.Role role = allRoles.get(i);
            roleNames.add(role.disp != null ? role.disp : role.name);
            // Check if this role is assigned to the user
            for (VTUserDbMgr.Role userRole : userRoles) {
                if (userRole.uid.equals(role.uid)) {
                    selectedIndex = i + 1;
                    break;
                }
            }
        }
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item,
                roleNames);
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRole.setAdapter(roleAdapter);
        spinnerRole.setSelection(selectedIndex);

        TextView roleLabel = new TextView(requireContext());
        roleLabel.setText("Role:");
        roleLabel.setPadding(0, 20, 0, 5);
        layout.addView(roleLabel);
        layout.addView(spinnerRole);

        builder.setView(layout);

        builder.setPositiveButton("Update", (dialog, which) -> {
            String displayName = inputDisplayName.getText().toString().trim();
            String password = inputPassword.getText().toString().trim();
            String shift = inputShift.getText().toString().trim();
            if (TextUtils.isEmpty(shift)) shift = "0";
            int status = spinnerStatus.getSelectedItemPosition() == 0 ? 1 : 0;

            // The edits are written into the passed User object itself, which is the same instance
            // held in userList.
            user.disp = displayName;
            // An empty password field is stored as null rather than as an empty string.
            user.pw = TextUtils.isEmpty(password) ? null : password;
            user.shift = shift;
            user.status = status;

            // A result above 0 counts as success; roles are changed only in that case.
            int result = dbMgr.updateUser(user);
            if (result > 0) {
                // Remove all existing roles and assign new one
                dbMgr.removeAllRolesFromUser(user.uid);
                int rolePos = spinnerRole.getSelectedItemPosition();
                if (rolePos > 0) {
                    VTUserDbMgr.Role selectedRole = allRoles.get(rolePos - 1);
                    dbMgr.assignRoleToUser(user.uid, selectedRole.uid);
                }
                Toast.makeText(requireContext(), "User updated successfully", Toast.LENGTH_SHORT).show();
                loadUsers();
            } else {
                Toast.makeText(requireContext(), "Failed to update user", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Confirm deletion of user
     */
    private void confirmDeleteUser(VTUserDbMgr.User user) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete User")
                .setMessage("Are you sure you want to delete user '" + user.name + "'?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // A result above 0 counts as a successful delete, and only then is the list
                    // reloaded.
                    int result = dbMgr.deleteUser(user.uid);
                    if (result > 0) {
                        Toast.makeText(requireContext(), "User deleted successfully", Toast.LENGTH_SHORT).show();
                        loadUsers();
                    } else {
                        Toast.makeText(requireContext(), "Failed to delete user", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Users are written to the database as each dialog is confirmed, so nothing is left pending
     * for this call.
     */
    @Override
    public void saveConfiguration() {
        // No specific save action needed here
    }
}
