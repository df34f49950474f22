/*
 * Stores string values under keys in one private SharedPreferences file per namespace. Every put
 * is its own edit, committed with apply().
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.storage.KeyValueStore;

import com.squareup.moshi.Moshi;

/**
 * Key-value storage in the SharedPreferences file named by the namespace. Values arrive as text
 * already; putting null removes the key.
 */
public final class LocalRepository implements KeyValueStore {
    private final SharedPreferences preferences;

    public LocalRepository(String namespace, Context context, Moshi moshi) {
        this.preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            // apply() writes to disk in the background, but it changes the in-memory preferences
            // at once, so an immediate get already sees the removal or the new value.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    @Override
    public String get(String key) {
        // Gives null for a key that is absent, and also for one removed by a null put.
        return preferences.getString(key, null);
    }
}
