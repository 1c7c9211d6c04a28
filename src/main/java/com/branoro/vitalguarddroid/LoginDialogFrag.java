/*
 * Shows a login/logout dialog that checks typed credentials against the user database and records
 * the result in a private SharedPreferences file. onCreate opens the preferences and the database
 * manager. onCreateView binds the views, wires the buttons and shows the login or logout panel
 * according to the stored flag. A successful login, or any logout, rewrites the stored keys,
 * notifies the optional listener and dismisses the dialog. The static getters read the same file,
 * so other code can check the session without creating the dialog.
 */
package com.branoro.vitalguarddroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.branoro.vitalsign.db.VTUserDbMgr;

import java.util.List;

public class LoginDialogFrag extends DialogFragment {
    
    /**
     * All keys live in one private preferences file shared by every dialog instance and the static
     * getters; renaming a constant leaves values already stored under the old name unread.
     */
    private static final String PREF_NAME = "auth_prefs";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_USER_DISP = "user_disp";
    private static final String KEY_USER_ROLE = "user_role";
    
    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private Button btnLogout;
    private Button btnCancel;
    private TextView tvStatus;
    private View loginLayout;
    private View logoutLayout;
    
    private SharedPreferences prefs;
    private VTUserDbMgr dbMgr;
    private AuthStateListener authListener;
    
    public interface AuthStateListener {
        void onAuthStateChanged(boolean isLoggedIn);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // prefs must be set here, before onCreateView calls updateUI; requireContext is usable
        // because onCreate runs once the fragment is attached.
        prefs = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        dbMgr = VTUserDbMgr.getInstance(requireContext());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        
        // Order matters: views must be bound before listeners are attached to them and before
        // updateUI sets their visibility and text.
        initViews(view);
        setupListeners();
        updateUI();
        
        return view;
    }
    
    private void initViews(View view) {
        loginLayout = view.findViewById(R.id.loginLayout);
        logoutLayout = view.findViewById(R.id.logoutLayout);
        etUsername = view.findViewById(R.id.etUsername);
        etPassword = view.findViewById(R.id.etPassword);
        btnLogin = view.findViewById(R.id.btnLogin);
        btnLogout = view.findViewById(R.id.btnLogout);
        btnCancel = view.findViewById(R.id.btnCancel);
        tvStatus = view.findViewById(R.id.tvStatus);
    }
    
    private void setupListeners() {
        btnLogin.setOnClickListener(v -> performLogin());
        
        btnLogout.setOnClickListener(v -> performLogout());
        
        btnCancel.setOnClickListener(v -> dismiss());
    }
    
    private void updateUI() {
        // State is read from preferences only when the view is created, so an open dialog does not
        // follow changes made elsewhere; the username key holds the display name saved at login.
        boolean isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false);
        String username = prefs.getString(KEY_USERNAME, "");
        
        if (isLoggedIn) {
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
            String role = prefs.getString(KEY_USER_ROLE, "");
            String statusText = "Logged in as: " + username;
            // The role is appended only when non-empty, e.g. "Logged in as: user1 [Admin]", or
            // just "Logged in as: user1" when no role was stored.
            if (!role.isEmpty()) {
                statusText += " [" + role + "]";
            }
            tvStatus.setText(statusText);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.GONE);
            tvStatus.setText("Please log in");
        }
    }
    
    private void performLogin() {
        // Both fields are trimmed, so spaces around the password are removed before verification
        // and whitespace-only input counts as empty.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(getContext(), "Please enter username and password", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Use VTUserDbMgr to verify credentials
        if (dbMgr.verifyUserCredentials(username, password)) {
            // Get user's display name and check status
            VTUserDbMgr.User user = dbMgr.getUserByName(username);
            // Only status 1 lets the login continue; any other value shows a message and leaves
            // preferences and the dialog unchanged.
            if (user.status == 1) {
                // Get user role for display
                List<VTUserDbMgr.Role> roles = dbMgr.getUserRoles(user.uid);
                // Only the first returned role is shown; a null disp falls back to the role name,
                // an empty disp is kept, and no roles leaves this empty so updateUI omits the
                // brackets.
                String roleDisp = "";
                if (!roles.isEmpty()) {
                    VTUserDbMgr.Role role = roles.get(0);
                    roleDisp = role.disp != null ? role.disp : role.name;
                }
                
                // Use display name or username
                String displayName = (user.disp != null && !user.disp.isEmpty()) ? user.disp : username;
                
                // Save login state
                prefs.edit()
                    .putBoolean(KEY_IS_LOGGED_IN, true)
                    .putString(KEY_USERNAME, displayName)
                    .putString(KEY_USER_DISP, displayName)
                    .putString(KEY_USER_ROLE, roleDisp)
                    .apply();
                
                Toast.makeText(getContext(), "Login successful", Toast.LENGTH_SHORT).show();
                
                // The listener is optional and is called before dismiss, so the callback runs
                // while the dialog is still showing.
                if (authListener != null) {
                    authListener.onAuthStateChanged(true);
                }
                
                dismiss();
            } else {
                Toast.makeText(getContext(), "Account is inactive", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "Invalid username or password", Toast.LENGTH_SHORT).show();
            // Only the password box is cleared after a failed check, so the username stays for a
            // retry.
            etPassword.setText("");
        }
    }
    
    /**
     * Keys are overwritten with false and empty strings rather than removed; because every reader
     * defaults to the same values, the effect matches having never logged in.
     */
    private void performLogout() {
        // Clear login state
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .putString(KEY_USERNAME, "")
            .putString(KEY_USER_DISP, "")
            .putString(KEY_USER_ROLE, "")
            .apply();
        
        Toast.makeText(getContext(), "Logged out successfully", Toast.LENGTH_SHORT).show();
        
        if (authListener != null) {
            authListener.onAuthStateChanged(false);
        }
        
        dismiss();
    }
    
    /**
     * Must be set before the user taps a button to receive the event; with null, login and logout
     * still update preferences but notify no one.
     */
    public void setAuthStateListener(AuthStateListener listener) {
        this.authListener = listener;
    }
    
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }
    
    /**
     * Returns the display name stored at login (the typed username when the account has no display
     * name), or an empty string after logout or before any login.
     */
    public static String getCurrentUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_USERNAME, "");
    }
    
    public static String getCurrentUserRole(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_USER_ROLE, "");
    }
}
