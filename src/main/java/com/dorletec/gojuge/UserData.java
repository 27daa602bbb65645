/*
 * Reads and writes app flags and counters in one private SharedPreferences file; each instance
 * opens that same file, so fresh instances see one another's writes.
 */
package com.dorletec.gojuge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings and flags, kept in SharedPreferences. getDate/saveDate hold strings.
 */
public class UserData {
    private final SharedPreferences preferences;

    public UserData(Context context) {
        preferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
    }

    public String getDate(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void saveDate(String key, String value) {
        // apply() changes the in-memory value at once, so the next read sees it; the disk write
        // follows later.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
