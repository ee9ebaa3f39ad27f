/*
 * Wraps a private SharedPreferences file of the given name as a string store. get gives null for a
 * missing key, and put and remove write asynchronously through apply.
 */
package com.bradetix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the account's saved values in the app's private preferences, so they outlive the process.
 */
final class SecureStore {
    private final SharedPreferences preferences;

    SecureStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    String get(String key) {
        return preferences.getString(key, null);
    }

    void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
