package com.veltanor.fetionlock;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication instance;

    /** Set by the monitor when it starts a lock screen. */
    public static boolean lockLaunched;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Another app is in front, so no lock screen is up. */
    public void onOtherAppForeground() {
        lockLaunched = false;
    }
}
