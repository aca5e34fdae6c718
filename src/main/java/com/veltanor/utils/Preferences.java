/*
 * Wraps the default SharedPreferences of the given context in getters that return the caller's
 * default when a key is absent. getInstance builds a new wrapper on every call and caches nothing,
 * so the only shared state is the one SharedPreferences holds.
 */
package com.veltanor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings from its default SharedPreferences.
 */
public class Preferences {
	private final SharedPreferences prefs;

	private Preferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call creates a fresh wrapper around the default preferences.
	 */
	public static Preferences getInstance(Context context) {
		return new Preferences(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
}
