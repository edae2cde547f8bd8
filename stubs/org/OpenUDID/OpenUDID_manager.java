/*
 * Stand-in for the OpenUDID library, which no registry here serves: a small working replacement
 * with only the members that AccessHttpService calls. sync keeps one random id per app in its
 * SharedPreferences.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static String openUDID;

    /**
     * Reads the id this app stored, or makes a random one and stores it.
     */
    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = Long.toHexString(new SecureRandom().nextLong());
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        openUDID = id;
    }

    public static synchronized boolean isInitialized() {
        return openUDID != null;
    }

    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
