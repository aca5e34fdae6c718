package com.veltanor.fetionlock.service;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.veltanor.fetionlock.core.LockSettings;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** Plays the device for the service's tests: starts the service, puts apps in front, sees lock screens. */
abstract class LockServiceHost {
    static final String TARGET = "cn.com.fetion";
    final Application app = RuntimeEnvironment.getApplication();
    final LockSettings settings = LockSettings.getInstance();
    ServiceController<LockWechatService> controller;

    @After
    public void stop() {
        if (controller != null) controller.destroy();
    }

    LockWechatService start(int lockMode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(settings.getLockEnabledKey(), true)
                .putInt(settings.getLockModeKey(), lockMode).commit();
        controller = Robolectric.buildService(LockWechatService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** Puts an app in front the way the device's task list would. */
    static void front(String pkg, String cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, cls);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The next lock screen that the monitor starts, or null when none comes within the wait. */
    static Intent lockScreen(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    static Intent lockScreen() throws InterruptedException {
        return lockScreen(3000);
    }

    /** Several monitor passes (150 ms each) with nothing started. */
    static void assertNoLockScreen() throws InterruptedException {
        assertNull(lockScreen(600));
    }
}
