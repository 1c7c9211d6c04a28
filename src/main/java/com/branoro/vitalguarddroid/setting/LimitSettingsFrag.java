/*
 * Edits upper and lower alarm limits for nine vital signs; each vital is a checkbox with two
 * number fields wrapped in a LimitRow. onCreateView builds the rows from the layout and fills them
 * from storage. The fields have no listeners of their own, so edits are stored only by onPause or
 * saveConfiguration, which save every row. Enable flags go through PreferenceUtils. Thresholds are
 * read and written directly in the "vtguard_reg" preferences, with the stored type chosen per key.
 */
package com.branoro.vitalguarddroid.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branoro.vitalguarddroid.PreferenceUtils;
import com.branoro.vitalguarddroid.R;

public class LimitSettingsFrag extends Fragment implements SettingsFragment {

    // One LimitRow per vital
    private LimitRow rowHR, rowRR, rowSkinTP, rowEarTP;
    private LimitRow rowBPSys, rowBPDia, rowBPMean;
    private LimitRow rowSpO2, rowGlucose;

    // ── Lifecycle ─────────────────────────────────────────────────────────────────

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_limit_settings, container, false);

        // Each row needs the three ids of one vital. findViewById returns null for an id missing
        // from the layout, and the LimitRow constructor then fails when it sets the checkbox
        // listener.
        rowHR = new LimitRow(view, R.id.cbHR, R.id.etHRUpper, R.id.etHRLower);
        rowRR = new LimitRow(view, R.id.cbRR, R.id.etRRUpper, R.id.etRRLower);
        rowSkinTP = new LimitRow(view, R.id.cbSkinTP, R.id.etSkinTPUpper, R.id.etSkinTPLower);
        rowEarTP = new LimitRow(view, R.id.cbEarTP, R.id.etEarTPUpper, R.id.etEarTPLower);
        rowBPSys = new LimitRow(view, R.id.cbBPSys, R.id.etBPSysUpper, R.id.etBPSysLower);
        rowBPDia = new LimitRow(view, R.id.cbBPDia, R.id.etBPDiaUpper, R.id.etBPDiaLower);
        rowBPMean = new LimitRow(view, R.id.cbBPMean, R.id.etBPMeanUpper, R.id.etBPMeanLower);
        rowSpO2 = new LimitRow(view, R.id.cbSpO2, R.id.etSpO2Upper, R.id.etSpO2Lower);
        rowGlucose = new LimitRow(view, R.id.cbGlucose, R.id.etGlucoseUpper, R.id.etGlucoseLower);

        // Runs after all nine rows exist, since loading touches every one of them.
        loadPreferences();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
    }

    @Override
    public void saveConfiguration() {
        savePreferences();
    }

    // ── Persistence ───────────────────────────────────────────────────────────────

    private void loadPreferences() {
        Context ctx = getContext();
        // Without an attached context nothing is loaded, and the fields keep whatever the layout
        // gives them.
        if (ctx == null) return;

        // By default HR, EarTP and SpO2 are enabled; all others off.
        rowHR.load(ctx, LimitPrefKey.HR_ENABLED, true, LimitPrefKey.HR_UPPER, "160", LimitPrefKey.HR_LOWER, "41");
        rowRR.load(ctx, LimitPrefKey.RR_ENABLED, false, LimitPrefKey.RR_UPPER, "40", LimitPrefKey.RR_LOWER, "5");
        // Skin temperature has no default thresholds, so its fields start empty until values are
        // stored.
        rowSkinTP.load(ctx, LimitPrefKey.SURFTP_ENABLED, false, LimitPrefKey.SURFTP_UPPER, "", LimitPrefKey.SURFTP_LOWER, "");
        rowEarTP.load(ctx, LimitPrefKey.EARTP_ENABLED, true, LimitPrefKey.EARTP_UPPER, "38.0", LimitPrefKey.EARTP_LOWER, "25.0");
        rowBPSys.load(ctx, LimitPrefKey.BPSYS_ENABLED, false, LimitPrefKey.BPSYS_UPPER, "200", LimitPrefKey.BPSYS_LOWER, "50");
        rowBPDia.load(ctx, LimitPrefKey.BPDIA_ENABLED, false, LimitPrefKey.BPDIA_UPPER, "100", LimitPrefKey.BPDIA_LOWER, "30");
        rowBPMean.load(ctx, LimitPrefKey.BPMEAN_ENABLED, false, LimitPrefKey.BPMEAN_UPPER, "150", LimitPrefKey.BPMEAN_LOWER, "50");
        rowSpO2.load(ctx, LimitPrefKey.SPO_ENABLED, true, LimitPrefKey.SPO_UPPER, "100", LimitPrefKey.SPO_LOWER, "90");
        rowGlucose.load(ctx, LimitPrefKey.GLC_ENABLED, false, LimitPrefKey.GLC_UPPER, "200", LimitPrefKey.GLC_LOWER, "100");
    }

    private void savePreferences() {
        Context ctx = getContext();
        // Nothing is saved while the fragment has no context.
        if (ctx == null) return;

        // Each row saves its flag and each threshold on its own, so a threshold that fails to
        // parse does not stop the other rows from saving.
        rowHR.save(ctx, LimitPrefKey.HR_ENABLED, LimitPrefKey.HR_UPPER, LimitPrefKey.HR_LOWER);
        rowRR.save(ctx, LimitPrefKey.RR_ENABLED, LimitPrefKey.RR_UPPER, LimitPrefKey.RR_LOWER);
        rowSkinTP.save(ctx, LimitPrefKey.SURFTP_ENABLED, LimitPrefKey.SURFTP_UPPER, LimitPrefKey.SURFTP_LOWER);
        rowEarTP.save(ctx, LimitPrefKey.EARTP_ENABLED, LimitPrefKey.EARTP_UPPER, LimitPrefKey.EARTP_LOWER);
        rowBPSys.save(ctx, LimitPrefKey.BPSYS_ENABLED, LimitPrefKey.BPSYS_UPPER, LimitPrefKey.BPSYS_LOWER);
        rowBPDia.save(ctx, LimitPrefKey.BPDIA_ENABLED, LimitPrefKey.BPDIA_UPPER, LimitPrefKey.BPDIA_LOWER);
        rowBPMean.save(ctx, LimitPrefKey.BPMEAN_ENABLED, LimitPrefKey.BPMEAN_UPPER, LimitPrefKey.BPMEAN_LOWER);
        rowSpO2.save(ctx, LimitPrefKey.SPO_ENABLED, LimitPrefKey.SPO_UPPER, LimitPrefKey.SPO_LOWER);
        rowGlucose.save(ctx, LimitPrefKey.GLC_ENABLED, LimitPrefKey.GLC_UPPER, LimitPrefKey.GLC_LOWER);
    }

    // ── Inner helper ──────────────────────────────────────────────────────────────

    /**
     * Owns the CheckBox + two EditTexts for one vital's limit row.
     * Enables/disables the EditTexts when the checkbox is toggled.
     */
    private static class LimitRow {
        private final CheckBox cb;
        private final EditText etUpper;
        private final EditText etLower;

        LimitRow(View root, int cbId, int upperId, int lowerId) {
            cb = root.findViewById(cbId);
            etUpper = root.findViewById(upperId);
            etLower = root.findViewById(lowerId);

            // Grey out inputs when the row is not enabled
            cb.setOnCheckedChangeListener((btn, checked) -> setInputEnabled(checked));
        }

        private void setInputEnabled(boolean enabled) {
            etUpper.setEnabled(enabled);
            etLower.setEnabled(enabled);
            // Disabled fields are also drawn at 40% opacity, on top of refusing input.
            float alpha = enabled ? 1f : 0.4f;
            etUpper.setAlpha(alpha);
            etLower.setAlpha(alpha);
        }

        void load(Context ctx, String enabledKey, boolean defEnabled,
                  String upperKey, String defUpper,
                  String lowerKey, String defLower) {
            boolean enabled = PreferenceUtils.getBoolean(ctx, enabledKey, defEnabled);
            // setChecked notifies the listener only when the state actually changes. The explicit
            // setInputEnabled call below is therefore still needed when the stored flag matches
            // the box's current state.
            cb.setChecked(enabled);
            etUpper.setText(getLimit(ctx, upperKey, defUpper));
            etLower.setText(getLimit(ctx, lowerKey, defLower));
            setInputEnabled(enabled);
        }

        void save(Context ctx, String enabledKey, String upperKey, String lowerKey) {
            PreferenceUtils.saveBoolean(ctx, enabledKey, cb.isChecked());
            // Only surrounding whitespace is removed: " 38.0 " is stored as 38.0.
            saveLimit(ctx, upperKey, etUpper.getText().toString().trim());
            saveLimit(ctx, lowerKey, etLower.getText().toString().trim());
        }

        /**
         * The monitor reads the limits from "vtguard_reg" (MainActivity.loadLimitsPref), the
         * temperatures as float and the others as int.
         */
        private static String getLimit(Context ctx, String key, String def) {
            // getAll() returns the value under whatever type it was stored with. No typed getter
            // has to be chosen: an int 160 shows as "160" and a float 38.0 as "38.0".
            Object value = ctx.getSharedPreferences("vtguard_reg", Context.MODE_PRIVATE).getAll().get(key);
            return value != null ? String.valueOf(value) : def;
        }

        /**
         * Text that is no number of the key's type, empty included, leaves the stored limit.
         */
        private static void saveLimit(Context ctx, String key, String text) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences("vtguard_reg", Context.MODE_PRIVATE).edit();
            try {
                // Of the upper and lower keys, only the temperature ones contain "Tp"
                // (LimitSurfTp…, LimitEarTp…), so only they are parsed as float. Every other vital
                // is parsed as int, where text like "37.5" throws and nothing is stored.
                if (key.contains("Tp")) {
                    editor.putFloat(key, Float.parseFloat(text));
                } else {
                    editor.putInt(key, Integer.parseInt(text));
                }
                // Each call commits its own editor, so the upper and lower limits succeed or fail
                // separately. For example, a valid upper with "abc" in the lower field stores only
                // the upper.
                editor.apply();
            } catch (NumberFormatException e) {
                // Nothing is written.
            }
        }
    }
}
