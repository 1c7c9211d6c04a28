/*
 * Shows how an activity drives LayoutManager: it registers itself as listener, starts in portrait,
 * and flips modes from a click handler or on rotation. Each time views are looked up it copies the
 * manager's current references into its own fields and runs the setup for the active mode. Around
 * each switch it pauses data updates before and resumes them after. The setup, pause and resume
 * steps only log.
 */
package com.branoro.vitalguarddroid;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.PatnView;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;

public class LayoutSwitchExample extends AppCompatActivity implements
        LayoutManager.LayoutSwitchListener {

    private static final String TAG = "LayoutSwitchExample";

    /**
     * Created in onCreate; every other method here dereferences it without a null check.
     */
    private LayoutManager mLayoutManager;

    /**
     * Copies of the manager's references, refreshed in onLayoutViewsInitialized; they are valid
     * only until the next switch.
     */
    private TrendView     mTrendView;
    private SysMenuBar    mSysMenuBar;

    private MultiPatnView mMultiPatnView;
    private PatnView      mPatnView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use LayoutManager to handle layout switching
        mLayoutManager = new LayoutManager(this);
        // Set before initialize, or the first onLayoutViewsInitialized would go unheard and the
        // view fields would stay null.
        mLayoutManager.setLayoutSwitchListener(this);
        // initialize fires onLayoutViewsInitialized, which picks up the inflated views.
        mLayoutManager.initialize(LayoutManager.LayoutMode.PORTRAIT);

        // Set up system menu bar (works in both modes)
        setupSystemMenuBar();

        Log.d(TAG, "Activity initialized with layout mode: " + mLayoutManager.getCurrentMode());
    }

    private void setupSystemMenuBar() {
    }

    /**
     * switchLayout then runs the before, views-initialized and after callbacks on this activity.
     */
    public void toggleLayout() {
        if (mLayoutManager.isPortraitMode()) {
            mLayoutManager.switchLayout(LayoutManager.LayoutMode.LANDSCAPE);
        } else {
            mLayoutManager.switchLayout(LayoutManager.LayoutMode.PORTRAIT);
        }
    }

    /**
     * Public with a single View parameter, the form a handler named in a layout's onClick
     * attribute must have.
     */
    public void onSwitchLayoutClicked(View view) {
        toggleLayout();
    }

    // LayoutSwitchListener implementation
    @Override
    public void onBeforeLayoutSwitch(LayoutManager.LayoutMode fromMode, LayoutManager.LayoutMode toMode) {
        Log.d(TAG, "Before layout switch: " + fromMode + " -> " + toMode);

        // Paused before the old views go away, so no update targets views that are being replaced.
        pauseDataUpdates();
    }

    @Override
    public void onAfterLayoutSwitch(LayoutManager.LayoutMode currentMode) {
        Log.d(TAG, "After layout switch: " + currentMode);

        // The view references were refreshed in onLayoutViewsInitialized, which the switch fired.

        // Reconfigure system menu bar if needed
        setupSystemMenuBar();

        // Resume data updates
        resumeDataUpdates();
    }

    @Override
    public void onLayoutViewsInitialized(LayoutManager.LayoutMode mode) {
        Log.d(TAG, "Layout views initialized for mode: " + mode);

        // Refresh local references to the newly inflated views
        mTrendView = mLayoutManager.getTrendView();
        mSysMenuBar = mLayoutManager.getSysMenuBar();
        // isPortraitMode already reports the new mode here, because LayoutManager changes its mode
        // before looking up views.
        updateModeSpecificViews();

        // Perform mode-specific view setup
        if (mode == LayoutManager.LayoutMode.PORTRAIT) {
            // In portrait the landscape field was just cleared, so only the matching setup runs.
            setupMultiPatnView();
        } else {
            setupPatnView();
        }

        // Set up trend view
        setupTrendView();
    }

    private void updateModeSpecificViews() {
        if (mLayoutManager.isPortraitMode()) {
            mMultiPatnView = mLayoutManager.getMultiPatnView();
            mPatnView = null;
        } else {
            mPatnView = mLayoutManager.getPatnView();
            mMultiPatnView = null;
        }
    }

    private void setupMultiPatnView() {
        // Guards the case where the layout lacks the view's id.
        if (mMultiPatnView != null) {
            Log.d(TAG, "Setting up MultiPatnView (7 ECG leads)");
            Log.d(TAG, "MultiPatnView configured");
        }
    }

    private void setupPatnView() {
        if (mPatnView != null) {
            Log.d(TAG, "Setting up PatnView (single lead + patient info)");
            Log.d(TAG, "PatnView configured");
        }
    }

    private void setupTrendView() {
        if (mTrendView != null) {
            Log.d(TAG, "Trend view configured");
        }
    }

    private void pauseDataUpdates() {
        Log.d(TAG, "Pausing data updates...");
    }

    private void resumeDataUpdates() {
        Log.d(TAG, "Resuming data updates...");
    }

    /**
     * Delivered only when the activity handles orientation changes itself; otherwise the system
     * recreates it and onCreate starts again in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Switch layout automatically on rotation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Switches only on a real mismatch; switchLayout would also return early, but this
            // keeps the log accurate.
            if (mLayoutManager.isPortraitMode()) {
                Log.d(TAG, "Device rotated to landscape - switching to landscape layout");
                mLayoutManager.switchLayout(LayoutManager.LayoutMode.LANDSCAPE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mLayoutManager.isLandscapeMode()) {
                Log.d(TAG, "Device rotated to portrait - switching to portrait layout");
                mLayoutManager.switchLayout(LayoutManager.LayoutMode.PORTRAIT);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up
        mLayoutManager.setLayoutSwitchListener(null);
        Log.d(TAG, "Activity destroyed");
    }
}
