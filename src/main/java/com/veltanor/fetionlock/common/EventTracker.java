/*
 * Keeps per-id event counts in memory. On flush, each count is added to a running total in the
 * default shared preferences under "event_" plus the id, and then the map is emptied. For example,
 * two onEvent(7) calls followed by flush turn a stored event_7 of 3 into 5. onEvent and flush
 * synchronize on the instance, so counting and flushing do not interleave.
 */
package com.veltanor.fetionlock.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts usage events by id; flush adds the counts to the totals kept in the app's preferences.
 */
public class EventTracker {
    private static EventTracker instance;

    private final Context context;
    private final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();

    private EventTracker(Context context) {
        this.context = context;
    }

    public static synchronized EventTracker getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Passing a different application context replaces the instance, which drops any counts
        // not yet flushed.
        if (instance == null || instance.context != app) {
            instance = new EventTracker(app);
        }
        return instance;
    }

    public synchronized void onEvent(int eventId) {
        Integer count = counts.get(eventId);
        // A first event for an id stores 1, and later ones add 1 to the boxed count.
        counts.put(eventId, null == count ? 1 : count + 1);
    }

    public synchronized void flush() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            String key = "event_" + entry.getKey();
            editor.putInt(key, prefs.getInt(key, 0) + entry.getValue());
        }
        // commit writes synchronously, so the totals are on disk before the in-memory counts are
        // cleared.
        editor.commit();
        counts.clear();
    }
}
