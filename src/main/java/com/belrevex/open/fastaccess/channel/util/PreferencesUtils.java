package com.belrevex.open.fastaccess.channel.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtils {

    /**
     * Reads the app's default SharedPreferences; null where the key is absent.
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
