/*
 * Runs LockWechatService under Robolectric through LockServiceHost. The service stops itself when
 * the lock is off. Its monitor starts the screen that matches the lock mode when a locked app
 * comes to the front. It leaves the device-admin screen alone, and it locks the settings app only
 * once that setting is on. Further tests follow an unlocked app through the relock delay alarm and
 * the screen-off and user-present broadcasts. Others cover binder calls through a proxy, the flush
 * of counted events, and the end of the check timer's thread after destroy.
 */
package com.veltanor.fetionlock.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.veltanor.fetionlock.CollapseActivity;
import com.veltanor.fetionlock.FigPrintActivity;
import com.veltanor.fetionlock.MyApplication;
import com.veltanor.fetionlock.UnLockPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LockWechatServiceTest extends LockServiceHost {
    @Test
    public void stopsItselfWhenLockIsOff() {
        // No lock-enabled flag is stored here, so the service should stop itself on its first
        // start.
        controller = Robolectric.buildService(LockWechatService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void lockedAppInFrontGetsPasswordScreen() throws Exception {
        start(0);
        front(TARGET, "cn.com.fetion.Main");
        Intent intent = lockScreen();
        assertEquals(UnLockPwdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TARGET, intent.getStringExtra("PackageName"));
        assertEquals("cn.com.fetion.Main", intent.getStringExtra("ClassName"));
        // The lock intent carries the locked package and activity, and the flag that keeps it out
        // of the recent-apps list.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
        assertTrue(MyApplication.lockLaunched);
        front("com.other", "com.other.Main");
        // 600 ms is several 150 ms monitor passes, enough for the service to notice the other app
        // and clear lockLaunched.
        Thread.sleep(600);
        assertFalse(MyApplication.lockLaunched);
    }

    @Test
    public void targetModesPickCollapseAndFingerprintScreens() throws Exception {
        start(1);
        front(TARGET, "cn.com.fetion.Main");
        // Mode 1 gives the collapse screen and mode 3 the fingerprint screen, while mode 0
        // elsewhere gives the password screen.
        assertEquals(CollapseActivity.class.getName(), lockScreen().getComponent().getClassName());
        controller.destroy();
        // Another app goes in front before the second service starts, so the target comes to the
        // front again for the new service.
        front("com.other", "com.other.Main");
        start(3);
        front(TARGET, "cn.com.fetion.Main");
        assertEquals(FigPrintActivity.class.getName(), lockScreen().getComponent().getClassName());
    }

    @Test
    public void deviceAdminScreenGetsNoLock() throws Exception {
        start(0);
        // The device-admin activity gets no lock screen even though its task is in the target
        // package.
        front(TARGET, "com.android.settings.DeviceAdminAdd");
        assertNoLockScreen();
    }

    @Test
    public void settingsAppLockedOnlyWithThatSetting() throws Exception {
        start(0);
        front("com.android.settings", "com.android.settings.Settings");
        assertNoLockScreen();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(settings.getLockSettingsKey(), true).commit();
        // A second start command, with start id 2, comes after the setting is written, and the
        // settings app is then locked.
        controller.startCommand(0, 2);
        assertEquals("com.android.settings", lockScreen().getStringExtra("PackageName"));
    }

    @Test
    public void unlockedAppStaysOpenAndRelocksAfterDelay() throws Exception {
        LockWechatService service = start(0);
        ILockService binder = ILockService.Stub.asInterface(service.onBind(null));
        // A 60000 ms delay matches the third entry of LockSettings.delayTimes.
        binder.enableDelay(60000);
        // Marking the target unlocked before it comes to the front means no lock screen appears.
        binder.markUnlocked(TARGET);
        front(TARGET, "cn.com.fetion.Main");
        assertNoLockScreen();

        AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        // coming back before the alarm keeps the app open
        front("com.other", "com.other.Main");
        assertNotNull(awaitAlarm(alarms));
        front(TARGET, "cn.com.fetion.Main");
        assertNoLockScreen();
        // Returning to the target before the alarm fires cancels the pending relock alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        // the alarm's broadcast relocks it
        front("com.other", "com.other.Main");
        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm(alarms);
        // The relock alarm uses elapsed time since boot, so changes to the wall clock do not move
        // it.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Sending the alarm's PendingIntent delivers its broadcast at once, without waiting 60
        // seconds.
        alarm.operation.send();
        // Idling the main looper lets the broadcast receiver and the relock run before the target
        // returns.
        ShadowLooper.idleMainLooper();
        front(TARGET, "cn.com.fetion.Main");
        assertEquals(TARGET, lockScreen().getStringExtra("PackageName"));
    }

    static ShadowAlarmManager.ScheduledAlarm awaitAlarm(ShadowAlarmManager alarms) throws InterruptedException {
        // Polls up to 100 times 20 ms apart, because the monitor schedules the alarm from its own
        // pass.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(20);
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void screenOffRelocksAndUserPresentResumes() throws Exception {
        LockWechatService service = start(0);
        service.markUnlocked(TARGET);
        front(TARGET, "cn.com.fetion.Main");
        assertNoLockScreen();
        // Turning the screen off starts no screen at once.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNoLockScreen();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        // Once the user gets past the keyguard, the unlocked target is locked again.
        assertEquals(TARGET, lockScreen().getStringExtra("PackageName"));
    }

    @Test
    public void binderCallsThroughProxyReachService() throws Exception {
        final IBinder stub = start(0).onBind(null);
        // This Binder has no local interface, so asInterface must build a proxy and every call
        // crosses a parcel.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        ILockService proxy = ILockService.Stub.asInterface(remote);
        assertNotSame(stub, proxy.asBinder());
        // A package added through the proxy at run time is locked when it comes to the front.
        proxy.addLockedApp("com.locked");
        front("com.locked", "com.locked.Main");
        assertEquals("com.locked", lockScreen().getStringExtra("PackageName"));
        proxy.markUnlocked("com.locked");
        assertNoLockScreen();
        proxy.removeLockedApp("com.locked");
        front("com.other", "com.other.Main");
        // The app is switched away and back, so the monitor sees it arrive anew after it was
        // removed from the list.
        front("com.locked", "com.locked.Main");
        assertNoLockScreen();
    }

    @Test
    public void flushStoresCountedEvents() {
        LockWechatService service = start(0);
        // The test expects one run of AlarmCheckTask to count event 7 and flush it, leaving
        // event_7 at 1.
        new AlarmCheckTask(service).run();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("event_7", 0));
    }

    @Test
    public void stoppedServiceLocksNothing() throws Exception {
        // Threads that existed before the service started are not counted against it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start(0);
        controller.destroy();
        controller = null;
        front(TARGET, "cn.com.fetion.Main");
        assertNoLockScreen();
        // the check timer's thread ends with the service
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number, so any new such thread
            // still alive means the timer outlived the service.
            assertFalse(thread.getName(), thread.getName().startsWith("Timer-") && !before.contains(thread));
        }
    }
}
