/*
 * Wraps the SDK's private preference store qp_captcha with string reads and writes; the tests also
 * use the public prefs field directly for long values.
 */
package com.welronia.captcha.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static final String PREFS_NAME = "qp_captcha";
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    private SharedPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Android keeps one SharedPreferences per name, so every instance wraps the same store.
    public static SharedPrefs getInstance(Context context) {
        return new SharedPrefs(context);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory store at once and writes to disk in the background, so an
        // immediately following getString already sees the new value.
        editor.apply();
    }
}
