package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the settings in the app's SharedPreferences.
 */
public class SettingsManager {
    /** How many entries addRecentInteger keeps. */
    public static final int MAX_RECENT = 10;

    private static SharedPreferences prefs() {
        return PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getString(Setting setting) {
        return prefs().getString(setting.name(), null);
    }

    public static void setString(Setting setting, String value) {
        prefs().edit().putString(setting.name(), value).apply();
    }

    /**
     * Returns a copy, so callers may change it and store it back.
     */
    public static Set<String> getStringSet(Setting setting) {
        // The copy matters because the set SharedPreferences returns must not be changed in place.
        return new HashSet<>(prefs().getStringSet(setting.name(), new HashSet<String>()));
    }

    public static void setStringSet(Setting setting, Set<String> values) {
        // The set is copied, so the caller's later changes cannot reach the stored set.
        prefs().edit().putStringSet(setting.name(), new HashSet<>(values)).apply();
    }

    public static List<Integer> getRecentIntegers(Setting setting) {
        List<Integer> list = new ArrayList<>();
        String stored = getString(setting);
        if (PLUtil.validateString(stored)) {
            for (String item : stored.split(",")) {
                // The stored text is comma-joined integers, e.g. "7,3,12". An item that is not an
                // integer throws NumberFormatException.
                list.add(Integer.valueOf(item));
            }
        }
        return list;
    }

    /**
     * Puts the value first, drops an earlier copy of it and keeps at most MAX_RECENT entries.
     */
    public static synchronized void addRecentInteger(Setting setting, int value) {
        List<Integer> list = getRecentIntegers(setting);
        // Passing an Integer removes the value itself; remove(int) would remove by index instead.
        list.remove(Integer.valueOf(value));
        list.add(0, value);
        while (list.size() > MAX_RECENT) {
            list.remove(list.size() - 1);
        }
        // For example, [5, 3, 9] with 3 added is stored as "3,5,9".
        setString(setting, TextUtils.join(",", list));
    }
}
