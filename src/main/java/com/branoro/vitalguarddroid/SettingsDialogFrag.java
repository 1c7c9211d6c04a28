/*
 * Shows a settings dialog with seven tabs in a ViewPager2, one child fragment per tab, with titles
 * supplied through a TabLayoutMediator. Cancel just dismisses it. Apply looks up each tab's
 * fragment by the tag FragmentStateAdapter gives it and calls saveConfiguration on those that are
 * SettingsFragment instances. It then dismisses the dialog, relaunches MainActivity in a cleared
 * task and kills the process about 100 ms later. The offscreen page limit keeps all seven tab
 * fragments created, so the save pass can find each of them.
 */
package com.branoro.vitalguarddroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.branoro.vitalguarddroid.setting.AboutSettingsFrag;
import com.branoro.vitalguarddroid.setting.CentralMonitorSettingsFrag;
import com.branoro.vitalguarddroid.setting.CloudFrag;
import com.branoro.vitalguarddroid.setting.ECGLeadSettingsFrag;
import com.branoro.vitalguarddroid.setting.FileStorageSettingsFrag;
import com.branoro.vitalguarddroid.setting.InstallationFrag;
import com.branoro.vitalguarddroid.setting.SettingsFragment;
import com.branoro.vitalguarddroid.setting.UserManagementFrag;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class SettingsDialogFrag extends DialogFragment {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private Button btnCancel;
    private Button btnApplyRestart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view to its own
        // window.
        View view = inflater.inflate(R.layout.dialog_settings, container, false);

        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnApplyRestart = view.findViewById(R.id.btnApplyRestart);

        // Initialize ViewPager2
        setupViewPager(viewPager);

        // Connect TabLayout and ViewPager2
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                    // These titles must match createFragment's case order; a position outside 0–6
                    // would leave its tab without text.
                    switch (position) {
                        case 0: tab.setText("Central Station"); break;
                        case 1: tab.setText("Home Care Remote"); break;
                        case 2: tab.setText("ECG Lead"); break;
                        case 3: tab.setText("File Storage"); break;
                        case 4: tab.setText("Installation"); break;
                        case 5: tab.setText("User Management"); break;
                        case 6: tab.setText("About"); break;
                    }
                }).attach();

        // Set button click listeners
        setupButtonListeners();

        return view;
    }

    /**
     * Initialize ViewPager2 with the settings tab adapter
     */
    private void setupViewPager(ViewPager2 viewPager) {
        // Create adapter and associate with ViewPager2
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), getLifecycle());
        viewPager.setAdapter(adapter);

        // Keep every tab alive so unsaved edits survive swiping until Apply
        viewPager.setOffscreenPageLimit(ViewPagerAdapter.TAB_COUNT - 1);
    }

    private void setupButtonListeners() {
        // Cancel button - close without applying changes
        btnCancel.setOnClickListener(v -> dismiss());

        // Apply Settings and Restart button
        btnApplyRestart.setOnClickListener(v -> applySettingsAndRestart());
    }

    /**
     * Saving runs first, while the dialog's child fragment manager still holds the tab fragments;
     * the restart then ends the process, so nothing after it can run.
     */
    private void applySettingsAndRestart() {
        // 1. Save all tab configurations
        saveAllConfigurations();

        // 2. Close dialog
        dismiss();

        // 3. Restart application
        restartApplication();
    }

    /**
     * The tag lookup relies on FragmentStateAdapter's default item id being the position, giving
     * tags "f0" to "f6". A tab whose fragment was never created returns null and is skipped, as is
     * any tab whose fragment does not extend SettingsFragment.
     */
    private void saveAllConfigurations() {
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        if (adapter != null && getChildFragmentManager() != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // FragmentStateAdapter tags its fragments "f" + item id
                String fragmentTag = "f" + i;
                Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);

                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).saveConfiguration();
                }
            }
        }
    }

    /**
     * If the fragment is no longer attached to an activity, this does nothing: there is no
     * relaunch and no kill. NEW_TASK is required because the start uses the application context,
     * and CLEAR_TASK replaces the existing task instead of stacking on it.
     */
    private void restartApplication() {
        if (getActivity() != null) {
            try {
                // Get application context
                Context context = getActivity().getApplicationContext();

                // Create new Intent to restart MainActivity
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Start Activity
                context.startActivity(intent);

                // Close all Activities
                getActivity().finishAffinity();

                // Force close entire application process with a slight delay
                new Handler().postDelayed(() -> {
                    // The 100 ms delay lets the start request and finishAffinity go out before the
                    // process dies; System.exit follows as a second way to end it.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }, 100L);

            } catch (Exception e) {
                // Fallback if restart fails, still kill the process
                android.os.Process.killProcess(android.os.Process.myPid());
                // If launching fails, the process is still killed, so the app closes without
                // reopening.
                System.exit(0);
            }
        }
    }

    /**
     * ViewPager2 adapter
     * Creates the fragment for each settings tab
     */
    private static class ViewPagerAdapter extends FragmentStateAdapter {

        // Number of settings tabs
        private static final int TAB_COUNT = 7;

        /**
         * The dialog's child fragment manager and lifecycle make the tab fragments belong to the
         * dialog, and the save pass searches that same manager.
         */
        public ViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Create corresponding fragments based on position
            switch (position) {
                // Adding or reordering a tab means changing this switch, the mediator's title
                // switch and TAB_COUNT together.
                case 0:
                    return new CentralMonitorSettingsFrag();
                case 1:
                    return new CloudFrag();
                case 2:
                    return new ECGLeadSettingsFrag();
                case 3:
                    return new FileStorageSettingsFrag();
                case 4:
                    return new InstallationFrag();
                case 5:
                    return new UserManagementFrag();
                case 6:
                    return new AboutSettingsFrag();
                // Any position outside 0–6 also gets an About tab.
                default:
                    return new AboutSettingsFrag();
            }
        }

        /**
         * TAB_COUNT also sets the offscreen limit, so with 7 tabs and a limit of 6, every page is
         * within reach of any current page.
         */
        @Override
        public int getItemCount() {
            // Return total page count
            return TAB_COUNT;
        }
    }
}
