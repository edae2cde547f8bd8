package com.belrevex.open.fastaccess.channel.util;

public class Strings {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The value made ready for a header: null gives "", otherwise the value trimmed.
     */
    public static String fixValue(String value) {
        return value == null ? "" : value.trim();
    }
}
