/*
 * Implements Storage over one private SharedPreferences file whose name the constructor takes.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以配置的 tag 命名的 SharedPreferences 存储。
 */
public class DataStorage implements Storage {

    private final SharedPreferences preferences;

    public DataStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        // A key never written gives null.
        return preferences.getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        preferences.edit().putString(key, value).apply();
    }
}
