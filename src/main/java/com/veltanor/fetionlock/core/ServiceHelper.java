package com.veltanor.fetionlock.core;

import android.content.Context;
import android.content.Intent;

public class ServiceHelper {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    /** Keeps a lock screen started from the service out of the recent-apps list. */
    public static void prepareIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }
}
