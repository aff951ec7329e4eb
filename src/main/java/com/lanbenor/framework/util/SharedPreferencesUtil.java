/*
 * Reads and writes single typed values in named Android preference files, resolving each file
 * through the context returned by AQUtility.getContext(). Every getter and setter opens its file
 * by name through getSharedPreferences, so callers never hold a SharedPreferences instance
 * themselves. Each setter writes one key and commits it straight away.
 */
package com.lanbenor.framework.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.androidquery.util.AQUtility;

import java.util.Map;
import java.util.Set;

/**
 * sharedPreferences的工具类,用于简单的数据存储
 */
public class SharedPreferencesUtil {
    /**
     * Opens the file in MODE_PRIVATE, so only this app can read it; every other method in the
     * class reaches its file through this call.
     */
    public static SharedPreferences getSharedPreferences(String sharedPreferenceName) {
        return AQUtility.getContext().getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a fresh Editor, so two setter calls make two separate commits rather than
     * one atomic batch.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(String sharedPreferenceName) {
        return getSharedPreferences(sharedPreferenceName).edit();
    }

    /**
     * The returned map comes straight from SharedPreferences and must not be modified by callers.
     */
    public static Map<String, ?> getAll(String sharedPreferenceName) {
        return getSharedPreferences(sharedPreferenceName).getAll();
    }

    /**
     * Like the other typed getters, returns defValue when the key is absent; a key stored under a
     * different type makes SharedPreferences throw ClassCastException.
     */
    public static boolean getBoolean(String sharedPreferenceName, String key, boolean defValue) {
        return getSharedPreferences(sharedPreferenceName).getBoolean(key, defValue);
    }

    public static float getFloat(String sharedPreferenceName, String key, float defValue) {
        return getSharedPreferences(sharedPreferenceName).getFloat(key, defValue);
    }

    public static int getInt(String sharedPreferenceName, String key, int defValue) {
        return getSharedPreferences(sharedPreferenceName).getInt(key, defValue);
    }

    public static long getLong(String sharedPreferenceName, String key, long defValue) {
        return getSharedPreferences(sharedPreferenceName).getLong(key, defValue);
    }

    public static String getString(String sharedPreferenceName, String key, String defValue) {
        return getSharedPreferences(sharedPreferenceName).getString(key, defValue);
    }

    /**
     * getStringSet needs API level 11; the annotation only silences the lint check and adds no
     * runtime version guard.
     */
    @SuppressLint("NewApi")
    public static Set<String> getStringSet(String sharedPreferenceName, String key, Set<String> defValue) {
        return getSharedPreferences(sharedPreferenceName).getStringSet(key, defValue);
    }

    public static void setBoolean(String sharedPreferenceName, String key, boolean value) {
        // commit() writes to disk synchronously and returns a success flag, which these setters do
        // not pass back.
        getSharedPreferencesEditor(sharedPreferenceName).putBoolean(key, value).commit();
    }

    public static void setFloat(String sharedPreferenceName, String key, float value) {
        getSharedPreferencesEditor(sharedPreferenceName).putFloat(key, value).commit();
    }

    public static void setInt(String sharedPreferenceName, String key, int value) {
        getSharedPreferencesEditor(sharedPreferenceName).putInt(key, value).commit();
    }

    public static void setLong(String sharedPreferenceName, String key, long value) {
        getSharedPreferencesEditor(sharedPreferenceName).putLong(key, value).commit();
    }

    public static void setString(String sharedPreferenceName, String key, String value) {
        getSharedPreferencesEditor(sharedPreferenceName).putString(key, value).commit();
    }

    @SuppressLint("NewApi")
    public static void setStringSet(String sharedPreferenceName, String key, Set<String> value) {
        getSharedPreferencesEditor(sharedPreferenceName).putStringSet(key, value).commit();
    }
}
