package com.branoro.vitalguarddroid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the system settings file "vtguard_sys", the file the preference screens
 * (central monitor, cloud, file storage) persist into, so both read and write the same keys.
 * Admission and limits live apart in "vtguard_reg".
 */
public class PreferenceUtils {
    private static final String PREFS_NAME = "vtguard_sys";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
