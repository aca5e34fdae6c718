/*
 * Forwards each call to the matching android.util.Log level only while Flags.enabled is true. The
 * flag is checked on every call. debug and info just delegate to d and i.
 */
package com.veltanor.utils;

import android.util.Log;

import com.veltanor.config.Flags;

/**
 * Writes through android.util.Log while Flags.enabled is on.
 */
public class Logger {

	public static boolean isDebug() {
		return Flags.enabled;
	}

	public static void d(String tag, String msg) {
		if (isDebug()) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug()) {
			Log.i(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		if (isDebug()) {
			Log.v(tag, msg);
		}
	}
}
