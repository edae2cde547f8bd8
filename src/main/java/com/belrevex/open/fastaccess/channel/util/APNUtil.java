package com.belrevex.open.fastaccess.channel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as ConnectivityManager reports it; "unknow" where there is none.
 */
public class APNUtil {
    private static final String UNKNOWN = "unknow";

    /**
     * "wifi" on Wi-Fi, else the mobile APN's name.
     */
    public static String getNetwork(Context context) {
        return describe(context, true);
    }

    /**
     * "wifi", or the mobile network's type such as LTE.
     */
    public static String getNetworkType(Context context) {
        return describe(context, false);
    }

    private static String describe(Context context, boolean apnName) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return UNKNOWN;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        String name = apnName ? info.getExtraInfo() : info.getSubtypeName();
        return name == null ? UNKNOWN : name;
    }
}
