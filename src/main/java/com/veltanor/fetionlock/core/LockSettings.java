package com.veltanor.fetionlock.core;

import android.content.Context;

import com.veltanor.utils.Preferences;

/**
 * The lock's preference keys and delay lengths.
 */
public class LockSettings {
    private static LockSettings instance;

    /** Delay lengths in milliseconds; the stored delay index picks one. */
    public final int[] delayTimes = {15 * 1000, 30 * 1000, 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000};

    public static LockSettings getInstance() {
        if (instance == null) {
            instance = new LockSettings();
        }
        return instance;
    }

    public String getConfiguredKey() {
        return "configured";
    }

    public String getLockEnabledKey() {
        return "lock_enabled";
    }

    public String getLockSettingsKey() {
        return "lock_settings";
    }

    public String getDelayEnabledKey() {
        return "delay_enabled";
    }

    public String getDelayIndexKey() {
        return "delay_index";
    }

    public String getLockModeKey() {
        return "lock_mode";
    }

    public String getPasswordKey() {
        return "password";
    }

    /** The target app chosen in the preferences, or empty when none is. */
    public String getTargetPackage(Context context) {
        return Preferences.getInstance(context).getString("target_package", "");
    }
}
