/*
 * Turns screen broadcasts into lock state changes. Screen off becomes onSuspend, screen on becomes
 * onIdle, and the user getting past the keyguard becomes onResume. The receiver is registered in
 * the constructor but only reaches the listener once setListener has given it one. Broadcasts that
 * arrive earlier are dropped. release unregisters the receiver from the same context, and nothing
 * registers it again afterwards.
 */
package com.veltanor.fetionlock.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the screen: off suspends the lock, the user passing the keyguard resumes it.
 */
public class LockStateWatcher {
    private final Context context;
    private LockStateListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No listener yet means the event is simply ignored.
            if (null == listener) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                listener.onSuspend();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onResume();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Screen on with the keyguard still up only signals idle. Resuming waits for
                // ACTION_USER_PRESENT.
                listener.onIdle();
            }
        }
    };

    public LockStateWatcher(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registration happens as soon as the watcher is built, so each watcher needs a matching
        // release.
        context.registerReceiver(receiver, filter);
    }

    public void setListener(LockStateListener listener) {
        this.listener = listener;
    }

    public void release() {
        context.unregisterReceiver(receiver);
    }

    public interface LockStateListener {
        void onIdle();

        void onResume();

        void onSuspend();
    }
}
