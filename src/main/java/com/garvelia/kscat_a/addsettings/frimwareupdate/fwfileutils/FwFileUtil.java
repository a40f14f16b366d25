/*
 * Maps bundled firmware file names to raw resource ids through two parallel static lists and looks
 * entries up by substring match.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate.fwfileutils;

import com.garvelia.kscat_a.R;

import java.util.ArrayList;
import java.util.List;

public class FwFileUtil {
    /**
     * Shared by all instances; each construction appends another copy to both lists, so their
     * indexes stay paired.
     */
    public static List<Integer> rawResourceIds = new ArrayList<>();
    public static List<String> rawResourceNames = new ArrayList<>();

    public FwFileUtil() {
        setRawResourceIds();
        setRawResourceNames();
    }

    public static void setRawResourceIds() {
        rawResourceIds.add(R.raw.ksp_s81010);
    }

    public static void setRawResourceNames() {
        rawResourceNames.add("ksp_s81010.bin");
    }

    public int getRawResourceIds(String rawResName) {
        String rawResTmp = null;
        int rawResIndex = -1;

        // Keeps the last name containing rawResName and uses the first index equal to it; with no
        // match the result is -1 here and null in getRawResourceName.
        for (String rawRe : rawResourceNames) {
            if (rawRe.contains(rawResName)) {
                rawResTmp = rawRe;

                rawResIndex = rawResourceNames.indexOf(rawResTmp);
            }
        }

        if (rawResIndex == -1) {
            return rawResIndex;
        } else {
            return rawResourceIds.get(rawResIndex);
        }
    }

    public String getRawResourceName(String rawResName) {
        String rawResTmp = null;

        for (String rawRe : rawResourceNames) {
            if (rawRe.contains(rawResName)) {
                rawResTmp = rawRe;
            }
        }

        return rawResTmp;
    }
}
