package com.pax.dal.utils;

import java.util.Locale;

/**
 * Stand-in for the PAX terminal SDK's helper: whether the device language is Chinese.
 */
public class Utils {
    public static boolean isZh() {
        return Locale.getDefault().getLanguage().equals("zh");
    }
}
