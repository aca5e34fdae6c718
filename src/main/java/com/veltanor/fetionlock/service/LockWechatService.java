/*
 * Background service that keeps a list of locked apps, each with a state, and puts a lock screen
 * over any of them that comes to the front. onCreate seeds the list with the target package and
 * starts the MonitorTask thread and a repeating flush timer; onStartCommand rereads preferences
 * and rebuilds the three launch intents the thread uses. Screens change records through
 * LockServiceBinder, LockStateHandler pauses and resumes the thread, and an Intent carrying the
 * alarm's package key, delivered to onObserverChange, relocks that app. Methods here lock
 * lockedApps while walking it because the monitor thread and binder calls reach it from different
 * threads.
 */
package com.veltanor.fetionlock.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.veltanor.fetionlock.CollapseActivity;
import com.veltanor.fetionlock.FigPrintActivity;
import com.veltanor.fetionlock.UnLockPwdActivity;
import com.veltanor.fetionlock.common.EventTracker;
import com.veltanor.fetionlock.common.ChangeNotifier;
import com.veltanor.fetionlock.core.LockStateWatcher;
import com.veltanor.fetionlock.core.ServiceHelper;
import com.veltanor.fetionlock.core.LockSettings;
import com.veltanor.fetionlock.broad.AlarmeDelayReceiver;
import com.veltanor.utils.Logger;
import com.veltanor.utils.Preferences;
import com.veltanor.utils.event.Observer;
import com.veltanor.utils.event.ObservableSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockWechatService extends Service implements Observer {
    final String tag = LockWechatService.class.getSimpleName();

    private LockSettings settings;
    private Preferences prefs;

    private final IBinder binder = new LockServiceBinder();

    ActivityManager activityManager;
    /**
     * Cleared by onDestroy and LockStateHandler.onSuspend to end MonitorTask's loop;
     * LockStateHandler.onResume sets it again and starts a new thread.
     */
    boolean running = true;
    /**
     * Stays true until an onStartCommand with a non-null intent has recorded its start event.
     */
    private boolean startPending;

    /**
     * Default package to lock; init replaces it with the one from LockSettings when that is
     * non-empty.
     */
    String targetPackage = "cn.com.fetion";
    /**
     * lockMode values: MonitorTask opens the collapse or fingerprint screen for modeCollapse and
     * modeFingerprint, and the password screen for any other value.
     */
    private final int modeNone = 0;
    final int modeCollapse = 1;
    private final int modeUnlock = 2;
    final int modeFingerprint = 3;
    int lockMode;
    /**
     * Extra key shared by createDelayAlarm and onObserverChange, so both must use the same string.
     */
    private final String alarmPackageKey = "alram_package";
    String ownPackageName;
    private boolean settingsLocked;
    boolean delayEnabled;        // 设置锁定 应用 延迟动作的开启状态
    private int delayMillis;    // 设置锁定 应用 延迟动作的时间
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    /**
     * Cancelled and nulled together, since a cancelled Timer or TimerTask cannot be scheduled
     * again.
     */
    private TimerTask checkTask = null;
    private Timer checkTimer = null;

    Context context;
    Intent lockIntent;
    Intent collapseIntent;
    Intent figPrintIntent;
    /**
     * One Bundle that MonitorTask refills with PackageName and ClassName before each lock screen
     * launch.
     */
    Bundle launchExtras;

    /**
     * Shared with MonitorTask and LockStateHandler and used as its own lock.
     */
    List<AppRecord> lockedApps;
    private LockStateWatcher lockStateWatcher;
    private ObservableSource observable;


    public LockWechatService() {
    }

    @Override
    public void onCreate() {
        init();
        initHelpers();
        // Runs before startMonitor so a target app already on top when the service starts is
        // marked unlocked instead of being locked at once.
        resumeIfForeground();
        startMonitor();
        EventTracker.getInstance(context).onEvent(7);
        // Clears any existing timer first so scheduleCheckTimer starts from new objects.
        cancelCheckTimer();
        scheduleCheckTimer();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing configured flag counts as configured. stopSelf does not return early, so the
        // rest of this call still runs.
        boolean isConfigured = prefs.getBoolean(settings.getConfiguredKey(), true);
        if (!prefs.getBoolean(settings.getLockEnabledKey(), false) || !isConfigured) {
            stopSelf();
        }
        if (startPending) {
            if (intent != null) {
                // Only the two listed start codes reach EventTracker; a null intent, as on a
                // sticky restart, leaves startPending set.
                int startEvent = intent.getIntExtra("SERVICE_START", 0);
                if (startEvent == 29) {
                    EventTracker.getInstance(context).onEvent(29);
                } else if (startEvent == 28) {
                    EventTracker.getInstance(context).onEvent(28);
                }
                startPending = false;
            }
        }

        /*
         * get pref
         */
        settingsLocked = prefs.getBoolean(settings.getLockSettingsKey(), false);
        if (settingsLocked) {
            // The system settings package follows the lock-settings preference; addLockedApp
            // ignores it when it is already listed.
            addLockedApp("com.android.settings");
        } else {
            removeLockedApp("com.android.settings");
        }
        delayEnabled = prefs.getBoolean(settings.getDelayEnabledKey(), false);
        int index = prefs.getInt(settings.getDelayIndexKey(), 0);
        // An index past the end of delayTimes keeps the previous delayMillis, e.g. index 5 with 4
        // entries changes nothing.
        if (index < settings.delayTimes.length) {
            delayMillis = settings.delayTimes[index];
        }
        lockMode = prefs.getInt(settings.getLockModeKey(), 0);

        /*
         * init intent
         */
        lockIntent = new Intent();
        // NEW_TASK is required to start an activity from a Service context.
        lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ServiceHelper.prepareIntent(lockIntent);
        lockIntent.setClassName(getPackageName(), UnLockPwdActivity.class.getName());
        collapseIntent = new Intent();
        collapseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ServiceHelper.prepareIntent(collapseIntent);
        collapseIntent.setClassName(getPackageName(), CollapseActivity.class.getName());
        figPrintIntent = new Intent();
        figPrintIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ServiceHelper.prepareIntent(figPrintIntent);
        figPrintIntent.setClassName(getPackageName(), FigPrintActivity.class.getName());
        // Sticky, so after the system kills the service it is restarted and the intents are
        // rebuilt on the next call.
        return START_STICKY;
    }

    /*
     * init
     */
    public void init() {
        this.context = this;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        settings = LockSettings.getInstance();
        prefs = Preferences.getInstance(this);
        running = true;
        startPending = true;
        launchExtras = new Bundle();
        ownPackageName = context.getPackageName();
        observable = ChangeNotifier.getInstance();
        observable.register(this);
        lockedApps = new ArrayList<AppRecord>();
        String pkg = settings.getTargetPackage(this);
        if (!TextUtils.isEmpty(pkg)) {
            targetPackage = pkg;
        }
        addLockedApp(targetPackage);
        // Only on API 17 and below does the service run in the foreground, with an empty
        // notification.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            startForeground(0x111, new Notification());
        }
    }

    private void initHelpers() {
        ServiceHelper.init(getApplicationContext());
        initLockStateWatcher();
    }

    private void initLockStateWatcher() {
        lockStateWatcher = new LockStateWatcher(context);
        lockStateWatcher.setListener(new LockStateHandler(this));
    }

    private void resumeIfForeground() {
        // Only the top task is fetched, and its top activity's package decides.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
        if (null != list && list.size() > 0) {
            String packageName = list.get(0).topActivity.getPackageName();
            if (packageName.equals(targetPackage)) {
                markUnlocked(packageName);
            }
        }
    }

    final void startMonitor() {
        // Each call starts a new thread whose loop runs until running becomes false.
        new Thread(new MonitorTask(this)).start();
    }

    /*
     * 程序锁定延迟功能开启，设置延迟定时器
     */
    final void createDelayAlarm(String packageName) {
        Logger.d(tag, "createAlarm");
        Intent delayIntent = new Intent(context, AlarmeDelayReceiver.class);
        delayIntent.putExtra(alarmPackageKey, packageName);
        // With the same request code and flags 0, a repeat call gets the matching PendingIntent
        // back, so AlarmManager.set replaces the earlier alarm rather than adding one.
        alarmIntent = PendingIntent.getBroadcast(context, 1, delayIntent, 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device; e.g. delayMillis 60000
        // fires one minute from now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
    }

    /**
     * Appends an idle record only when no record has this package name, so duplicates are ignored.
     */
    public void addLockedApp(String packageName) {
        synchronized (lockedApps) {
            boolean found = false;
            for (AppRecord app : lockedApps) {
                if (packageName.equals(app.packageName)) {
                    found = true;
                }
            }
            if (!found) {
                AppRecord app = new AppRecord();
                app.packageName = packageName;
                app.state = AppRecord.STATE_IDLE;
                lockedApps.add(app);
            }
        }
        return;
    }

    /**
     * Removes the first record with this name; an unknown name changes nothing.
     */
    public void removeLockedApp(String packageName) {
        synchronized (lockedApps) {
            AppRecord removed = null;
            for (AppRecord app : lockedApps) {
                if (packageName.equals(app.packageName)) {
                    removed = app;
                    break;
                }
            }
            if (null != removed) {
                lockedApps.remove(removed);
            }
        }
        return;
    }

    /**
     * Sets the first matching record to STATE_UNLOCKED so MonitorTask lets that app through;
     * unknown names are ignored.
     */
    public void markUnlocked(String packageName) {
        synchronized (lockedApps) {
            for (AppRecord app : lockedApps) {
                if (packageName.equals(app.packageName)) {
                    app.state = AppRecord.STATE_UNLOCKED;
                    break;
                }
            }
        }
        return;
    }

    /**
     * Moves the first STATE_UNLOCKED record, whichever app it belongs to, to STATE_ACTIVE.
     */
    public void markEntered() {
        synchronized (lockedApps) {
            for (AppRecord app : lockedApps) {
                if (app.state == AppRecord.STATE_UNLOCKED) {
                    app.state = AppRecord.STATE_ACTIVE;
                    break;
                }
            }
        }
        return;
    }

    @Override
    public void onObserverChange(Object arg) {
        Logger.i(tag, "onObserChange");
        if (null == arg || !(arg instanceof Intent)) {
            cancelDelayAlarm();    //取消延迟定时器
            return;
        }
        Intent intent = (Intent) arg;
        String packageName = intent.getStringExtra(alarmPackageKey);
        synchronized (lockedApps) {
            for (AppRecord app : lockedApps) {
                if (packageName.equals(app.packageName)) {
                    app.state = AppRecord.STATE_IDLE;
                    break;
                }
            }
        }
        cancelDelayAlarm();    //取消延迟定时器
        return;
    }

    /**
     * Does nothing unless createDelayAlarm has set an alarm; nulling both fields makes a second
     * call a no-op and tells setDelayMillis that no alarm is pending.
     */
    final void cancelDelayAlarm() {
        if (null == alarmManager) {
            return;
        }
        if (null == alarmIntent) {
            return;
        }

        Logger.d(tag, "cancleDelayAlarm");
        alarmManager.cancel(alarmIntent);
        alarmManager = null;
        alarmIntent = null;
    }

    /**
     * Cancels any pending alarm, turns the delay off and returns the target app to STATE_IDLE so
     * it locks on its next appearance.
     */
    private void resetDelayState() {
        Logger.d(tag, "DestroyDelayAlarm");
        if (null != alarmManager && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
            alarmIntent = null;
        }

        delayEnabled = false;
        synchronized (lockedApps) {
            for (AppRecord app : lockedApps) {
                if (app.packageName.equals(targetPackage)) {
                    app.state = AppRecord.STATE_IDLE;
                    break;
                }
            }
        }
    }

    private void enableDelay(int delayMillis) {
        Logger.d(tag, "openDelayAlarm = " + delayMillis);
        this.delayEnabled = true;
        this.delayMillis = delayMillis;
    }

    /**
     * Reschedules only while an alarm is pending, and counts from now: changing to 30000 sets the
     * alarm 30 seconds after this call.
     */
    private void setDelayMillis(int delayMillis) {
        Logger.d(tag, "changeLockDelayAlarm = " + delayMillis);
        this.delayMillis = delayMillis;
        if (null != alarmManager && alarmIntent != null) {
            createDelayAlarm(targetPackage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            stopForeground(true);
        }
        // Ends MonitorTask's loop after its current pass.
        running = false;
        if (null != observable) {
            observable.unregister(this);
        }
        if (null != lockStateWatcher) {
            lockStateWatcher.release();
        }
        cancelDelayAlarm();
        cancelCheckTimer();
    }

    /**
     * Per-app lock state. IDLE means lock on next appearance, UNLOCKED means let through, ACTIVE
     * is set at lock screen launch and by markEntered and is treated like IDLE by MonitorTask, and
     * DELAY_PENDING means the target left while unlocked and its alarm is running.
     */
    class AppRecord {
        public static final int STATE_IDLE = 0x0100;
        public static final int STATE_UNLOCKED = 0x0200;
        public static final int STATE_ACTIVE = 0x0300;
        public static final int STATE_DELAY_PENDING = 0x0400;

        public String packageName;
        public int state;

        private AppRecord() {
        }
    }

    /**
     * Forwards each binder call to the service method of the same name; the three delay methods
     * are private and reached only through here.
     */
    private class LockServiceBinder extends ILockService.Stub {

        @Override
        public void addLockedApp(String packageName) throws RemoteException {
            LockWechatService.this.addLockedApp(packageName);
        }

        @Override
        public void removeLockedApp(String packageName) throws RemoteException {
            LockWechatService.this.removeLockedApp(packageName);
        }

        @Override
        public void markUnlocked(String packageName) throws RemoteException {
            LockWechatService.this.markUnlocked(packageName);
        }

        @Override
        public void markEntered() throws RemoteException {
            LockWechatService.this.markEntered();
        }

        @Override
        public void resetDelayState() throws RemoteException {
            LockWechatService.this.resetDelayState();
        }

        @Override
        public void enableDelay(int delayMillis) throws RemoteException {
            LockWechatService.this.enableDelay(delayMillis);
        }

        @Override
        public void setDelayMillis(int delayMillis) throws RemoteException {
            LockWechatService.this.setDelayMillis(delayMillis);
        }

    }

    /**
     * Flushes every 60000 ms when Logger.isDebug() is true and every 300000 ms otherwise, with the
     * first run one period after this call.
     */
    private void scheduleCheckTimer() {
        if (null == checkTimer) {
            checkTimer = new Timer();
        }
        if (null == checkTask) {
            checkTask = new AlarmCheckTask(this);
        }
        if (null != checkTimer && null != checkTask) {
            if (Logger.isDebug()) {
                checkTimer.schedule(checkTask, 1000 * 60, 1000 * 60);
            } else {
                checkTimer.schedule(checkTask, 1000 * 60 * 5, 1000 * 60 * 5);
            }
        }
    }

    /**
     * Both references are nulled so scheduleCheckTimer creates new ones.
     */
    private void cancelCheckTimer() {
        if (null != checkTimer) {
            checkTimer.cancel();
            checkTimer = null;
        }
        if (null != checkTask) {
            checkTask.cancel();
            checkTask = null;
        }
    }

}
