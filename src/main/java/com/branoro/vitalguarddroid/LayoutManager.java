/*
 * Swaps an activity's whole content between a portrait and a landscape layout resource and looks
 * up fresh view references after each inflation. initialize sets the first mode and inflates it;
 * switchLayout does nothing for the current mode, and otherwise tells the listener before, runs
 * the preserve hook, changes mode, inflates, looks up views, runs the restore hook and tells the
 * listener after. onLayoutViewsInitialized fires inside each lookup, so it comes before
 * onAfterLayoutSwitch and is also the only callback during initialize. Getters return views from
 * the latest inflation; only the view for the current mode is non-null.
 */
package com.branoro.vitalguarddroid;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.branoro.vitalsign.view.MultiPatnView;
import com.branoro.vitalsign.view.PatnView;
import com.branoro.vitalsign.view.SysMenuBar;
import com.branoro.vitalsign.view.TrendView;

public class LayoutManager {

    /**
     * Each mode maps to one layout resource in setContentView.
     */
    public enum LayoutMode {
        PORTRAIT,   // Uses MultiPatnView
        LANDSCAPE   // Uses PatnView
    }

    /**
     * Within one switch the order is onBeforeLayoutSwitch, onLayoutViewsInitialized,
     * onAfterLayoutSwitch.
     */
    public interface LayoutSwitchListener {

        void onBeforeLayoutSwitch(LayoutMode fromMode, LayoutMode toMode);

        void onAfterLayoutSwitch(LayoutMode currentMode);

        void onLayoutViewsInitialized(LayoutMode mode);
    }

    private Activity              mActivity;
    /**
     * Stays null until initialize runs.
     */
    private LayoutMode            mCurrentMode;
    /**
     * Optional; every notification checks it for null.
     */
    private LayoutSwitchListener  mLayoutSwitchListener;

    // Shared view references - present in both layouts
    private TrendView             mTrendView;
    /**
     * Found again after every inflation, since the old views leave the hierarchy; a layout without
     * one of these ids leaves that field null.
     */
    private SysMenuBar            mSysMenuBar;
    private Button                btnOpen;
    private Button                btnClose;
    private Button                btnAdmit;
    private Button                btnDischarge;
    private Button                btnMisc;
    private EditText              txtNID;
    private EditText              txtRID;
    private EditText              txtBID;

    // Layout-specific view references - these change based on current layout mode
    private MultiPatnView         mMultiPatnView;  // Portrait layout
    /**
     * Only one of these two is set at a time; the other is cleared when views are looked up.
     */
    private PatnView              mPatnView;       // Landscape layout

    public LayoutManager(Activity activity) {
        mActivity = activity;
    }

    public void initialize(LayoutMode initialMode) {
        // The mode is set first because initializeViews picks the mode-specific view by
        // mCurrentMode.
        mCurrentMode = initialMode;
        setContentView(initialMode);
        initializeViews();
    }

    public void switchLayout(LayoutMode newMode) {
        if (mCurrentMode == newMode) {
            return;
        }

        // Notify listener before switch
        if (mLayoutSwitchListener != null) {
            // Fired while the old views are still on screen and the getters still return them.
            mLayoutSwitchListener.onBeforeLayoutSwitch(mCurrentMode, newMode);
        }

        // Preserve shared view states
        preserveSharedViewState();

        // Changed before inflating so initializeViews and the listener see the new mode.
        mCurrentMode = newMode;
        // Replaces the whole view tree, so any state in the old views is lost unless the preserve
        // and restore hooks keep it.
        setContentView(newMode);
        initializeViews();

        // Restore shared view states
        restoreSharedViewState();

        // Notify listener after switch
        if (mLayoutSwitchListener != null) {
            mLayoutSwitchListener.onAfterLayoutSwitch(mCurrentMode);
        }
    }

    private void setContentView(LayoutMode mode) {
        int layoutResId;

        switch (mode) {
            case PORTRAIT:
                layoutResId = R.layout.layout_portrait;
                break;
            case LANDSCAPE:
                layoutResId = R.layout.layout_landscape;
                break;
            default:
                // The default keeps layoutResId definitely assigned for the compiler and falls
                // back to the landscape layout.
                layoutResId = R.layout.layout_landscape;
                break;
        }

        mActivity.setContentView(layoutResId);
    }

    private void initializeViews() {
        // Initialize shared views (always present in both layouts)
        mTrendView = mActivity.findViewById(R.id.trendview);
        mSysMenuBar = mActivity.findViewById(R.id.sysmenubar);

        btnOpen     = mActivity.findViewById(R.id.btnOpen);
        btnClose    = mActivity.findViewById(R.id.btnClose);
        btnAdmit    = mActivity.findViewById(R.id.btnAdmit);
        btnDischarge= mActivity.findViewById(R.id.btnDischarge);
        btnMisc     = mActivity.findViewById(R.id.btnMisc);

        txtNID      = mActivity.findViewById(R.id.txtNID);
        txtRID      = mActivity.findViewById(R.id.txtRID);
        txtBID      = mActivity.findViewById(R.id.txtBID);

        // Initialize layout-specific views
        if (mCurrentMode == LayoutMode.PORTRAIT) {
            initializePortraitView();
        } else {
            initializeLandscapeView();
        }

        // Notify listener about view initialization
        if (mLayoutSwitchListener != null) {
            // Runs on the first initialize as well as on every switch.
            mLayoutSwitchListener.onLayoutViewsInitialized(mCurrentMode);
        }
    }

    private void initializePortraitView() {
        mMultiPatnView = mActivity.findViewById(R.id.multipatnview);
        mPatnView = null; // Not used in portrait
    }

    private void initializeLandscapeView() {
        mPatnView = mActivity.findViewById(R.id.patnview);
        mMultiPatnView = null; // Not used in landscape
    }

    /**
     * Called just before the mode changes and just after the new views are found; these bodies are
     * empty, and being protected, subclasses can override them.
     */
    protected void preserveSharedViewState() {}

    protected void restoreSharedViewState() {}

    public LayoutMode getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Null while in landscape mode.
     */
    public MultiPatnView getMultiPatnView() {
        return mMultiPatnView;
    }

    /**
     * Null while in portrait mode.
     */
    public PatnView getPatnView() {
        return mPatnView;
    }

    public TrendView getTrendView() {
        return mTrendView;
    }

    public SysMenuBar getSysMenuBar() {
        return mSysMenuBar;
    }

    public Button getBtnOpen() {
        return btnOpen;
    }

    public Button getBtnClose() {
        return btnClose;
    }

    public Button getBtnAdmit() {
        return btnAdmit;
    }

    public Button getBtnDischarge() {
        return btnDischarge;
    }

    public Button getBtnMisc() {
        return btnMisc;
    }

    public EditText getTxtNID() {
        return txtNID;
    }

    public EditText getTxtRID() {
        return txtRID;
    }

    public EditText getTxtBID() {
        return txtBID;
    }

    public void setLayoutSwitchListener(LayoutSwitchListener listener) {
        mLayoutSwitchListener = listener;
    }

    public boolean isPortraitMode() {
        return mCurrentMode == LayoutMode.PORTRAIT;
    }

    public boolean isLandscapeMode() {
        return mCurrentMode == LayoutMode.LANDSCAPE;
    }
}
