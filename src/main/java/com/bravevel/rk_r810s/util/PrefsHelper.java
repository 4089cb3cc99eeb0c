/*
 * Stores and reads single values in a named private SharedPreferences file. The typed accessor is
 * chosen from the runtime type of the value being stored, or of the default being read. key names
 * the preferences file and subKey the entry inside it, so the same pair must be used to read a
 * value back.
 */
package com.bravevel.rk_r810s.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static void putPref(Context mContext, String key,
                               String subKey, Object value) {

        SharedPreferences.Editor editor = mContext.getSharedPreferences(key, Context.MODE_PRIVATE).edit();

        // The instanceof chain tests String, Integer, Boolean, Float and Long in turn, and the
        // first match picks the typed put.
        if (value instanceof String) {
            editor.putString(subKey, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(subKey, ((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(subKey, ((Boolean) value).booleanValue());
        } else if (value instanceof Float) {
            editor.putFloat(subKey, ((Float) value).floatValue());
        } else if (value instanceof Long) {
            editor.putLong(subKey, ((Long) value).longValue());
        } else {
            // Any other type is stored as its toString() text. A null value also ends up here and
            // throws NullPointerException, so value must not be null.
            editor.putString(subKey, value.toString());
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate getPref already sees the new value.
        editor.apply();
    }

    public static Object getPref(Context mContext, String key,
                                 String subKey, Object defValue) {
        SharedPreferences settings = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        Object value = null;

        // The default's type picks the getter. If the entry was stored with a different type, that
        // getter throws ClassCastException.
        if (defValue instanceof String) {
            value = settings.getString(subKey, (String) defValue);
        } else if (defValue instanceof Integer) {
            value = settings.getInt(subKey, ((Integer) defValue).intValue());
        } else if (defValue instanceof Boolean) {
            value = settings.getBoolean(subKey, ((Boolean) defValue).booleanValue());
        } else if (defValue instanceof Float) {
            value = settings.getFloat(subKey, ((Float) defValue).floatValue());
        } else if (defValue instanceof Long) {
            value = settings.getLong(subKey, ((Long) defValue).longValue());
        }
        // Returns null without reading anything when defValue is null or of a type outside the
        // five handled.
        return value;
    }
}
