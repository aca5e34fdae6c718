/*
 * Runs as a harness rather than a check. It turns the lock on in the default preferences, starts
 * LockWechatService under Robolectric and makes the chosen package the top task. It then polls for
 * the activity the service starts and prints its class and the PackageName and ClassName extras.
 * If nothing is started within about two seconds, it prints that the app is not locked.
 */
package com.veltanor.fetionlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.veltanor.fetionlock.core.LockSettings;
import com.veltanor.fetionlock.service.LockWechatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * Plays the host: starts the lock service with the lock on, puts the app given by -Dapp in front
 * and prints the lock screen that the service starts. Run by name:
 * mvn -q test -Dtest=StartLockService -Dapp=cn.com.fetion
 */
@RunWith(RobolectricTestRunner.class)
public class StartLockService {

    @Test
    public void run() throws Exception {
        // The -Dapp system property picks the app to put in front, and cn.com.fetion is used when
        // none is given.
        String app = System.getProperty("app", "cn.com.fetion");
        Application context = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, before the service is created and reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(LockSettings.getInstance().getLockEnabledKey(), true).commit();
        // startCommand(0, 1) delivers one start with no flags and start id 1.
        ServiceController<LockWechatService> service =
                Robolectric.buildService(LockWechatService.class).create().startCommand(0, 1);

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, app + ".MainActivity");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager now reports this single task, so the service sees its top
        // activity as the app in front.
        shadowOf(am).setTasks(Collections.singletonList(task));

        Intent lock = null;
        // Up to 100 polls 20 ms apart give the service about two seconds, and the loop stops at
        // the first started intent.
        for (int i = 0; i < 100 && lock == null; i++) {
            Thread.sleep(20);
            lock = shadowOf(context).getNextStartedActivity();
        }
        if (lock == null) {
            System.out.println(app + " in front: no lock screen (the app is not locked)");
        } else {
            System.out.println(app + " in front: lock screen " + lock.getComponent().getClassName()
                    + " PackageName=" + lock.getStringExtra("PackageName")
                    + " ClassName=" + lock.getStringExtra("ClassName"));
        }
        // Destroying the service lets it stop its background work before the test ends.
        service.destroy();
    }
}
