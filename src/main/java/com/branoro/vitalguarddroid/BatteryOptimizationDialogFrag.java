package com.branoro.vitalguarddroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog to guide user through battery optimization exemption setup.
 */
public class BatteryOptimizationDialogFrag extends DialogFragment {

    private static final String TAG = "BatteryOptDialog";

    /**
     * Builds a three-button dialog. Only "Open Settings" and "Help" lead anywhere; "Later" just
     * logs and closes.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        String message = buildMessage();

        // The message is rendered through Html.fromHtml, so the <b> tags in buildMessage are
        // markup rather than literal text.
        builder.setTitle("Enable Continuous Monitoring")
                .setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    openBatterySettings();
                })
                .setNegativeButton("Later", (dialog, which) -> {
                    Log.i(TAG, "User declined battery optimization exemption");
                    dialog.dismiss();
                })
                .setNeutralButton("Help", (dialog, which) -> {
                    showDetailedHelp();
                });

        return builder.create();
    }

    /**
     * Build the dialog message explaining why exemption is needed.
     */
    private String buildMessage() {
        StringBuilder sb = new StringBuilder();

        sb.append("VitalGuardDroid requires continuous USB data monitoring, ");
        sb.append("even when the screen is off.<br><br>");

        sb.append("<b>To ensure reliable operation:</b><br>");
        sb.append("1. Disable battery optimization for this app<br>");
        sb.append("2. Allow unrestricted background activity<br><br>");

        // Add manufacturer-specific hint
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // The manufacturer name is lowercased and matched by substring, so any casing of these
        // names adds the hint. The hint itself shows Build.MANUFACTURER as reported.
        if (manufacturer.contains("xiaomi") || manufacturer.contains("huawei") ||
            manufacturer.contains("oppo") || manufacturer.contains("vivo") ||
            manufacturer.contains("oneplus") || manufacturer.contains("samsung")) {
            sb.append("<b>Important for ").append(Build.MANUFACTURER).append(" devices:</b><br>");
            sb.append("Additional settings may be required. Press 'Help' for details.");
        }

        return sb.toString();
    }

    /**
     * Open battery optimization settings.
     */
    private void openBatterySettings() {
        // Button callbacks can fire after the fragment is detached, when getActivity() returns
        // null.
        if (getActivity() == null) return;

        // Tries three steps in order: the direct exemption request, then the general settings
        // screen if the helper returns null, then app settings if either step throws.
        try {
            // Try direct exemption request first
            Intent exemptionIntent =
                PowerManagementHelper.getBatteryOptimizationExemptionIntent(getActivity());

            if (exemptionIntent != null) {
                startActivity(exemptionIntent);
                Log.i(TAG, "Opened battery optimization exemption request");
            } else {
                // Fallback to general settings
                PowerManagementHelper.openBatteryOptimizationSettings(getActivity());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open battery settings", e);
            // Last resort: open app settings
            PowerManagementHelper.openAppSettings(getActivity());
        }
    }

    /**
     * Show detailed help with manufacturer-specific instructions.
     */
    private void showDetailedHelp() {
        // Returns early if the fragment is already detached. The activity is kept for the button,
        // which is pressed after this fragment is gone.
        Activity activity = getActivity();
        if (activity == null) return;

        String guidance = PowerManagementHelper.getManufacturerSpecificGuidance();

        new AlertDialog.Builder(activity)
                .setTitle("Device-Specific Setup")
                .setMessage(Html.fromHtml(guidance, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    PowerManagementHelper.openAppSettings(activity);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Check if battery optimization dialog should be shown.
     * Only show if app is not already exempted.
     */
    public static boolean shouldShow(Context context) {
        // True only while the app is not exempt from battery optimization.
        return !PowerManagementHelper.isIgnoringBatteryOptimizations(context);
    }

    /**
     * The user comes back here from the settings screen. If the exemption was granted meanwhile,
     * the dialog closes by itself.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check if exemption was granted
        if (getActivity() != null &&
            PowerManagementHelper.isIgnoringBatteryOptimizations(getActivity())) {
            Log.i(TAG, "Battery optimization exemption granted");
            dismiss();
        }
    }
}
