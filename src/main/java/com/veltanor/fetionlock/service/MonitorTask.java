/*
 * Runs the lock loop on its own thread. About every 150 ms it reads the top task, and when another
 * app is on top it updates every locked record and may launch a lock screen. The record for the
 * app on top chooses the action; with the delay on, the target app moves from unlocked to
 * delay-pending and arms the alarm; every other record drops to idle. A launch fills the service's
 * shared extras and sends one of the intents onStartCommand built.
 */
package com.veltanor.fetionlock.service;

import android.app.ActivityManager;

import com.veltanor.fetionlock.MyApplication;
import com.veltanor.fetionlock.common.EventTracker;
import com.veltanor.utils.Logger;

import java.util.List;

class MonitorTask implements Runnable {
    final LockWechatService service;

    MonitorTask(LockWechatService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (service.running) {
            // Only the foremost task is examined.
            List<ActivityManager.RunningTaskInfo> list = service.activityManager.getRunningTasks(1);
            if (null != list && list.size() > 0) {
                String packageName = list.get(0).topActivity.getPackageName();
                String className = list.get(0).topActivity.getClassName();
                LockWechatService.AppRecord matchedApp = null;
                // While one of this app's own screens is on top nothing changes, so records keep
                // their states beneath the lock screen.
                if (!service.ownPackageName.equals(packageName)) {
                    // Device-admin screens do not count as another app coming forward.
                    if (!className.equals("com.android.settings.DeviceAdminAdd") && !className.equals("com.android.settings.MiuiDeviceAdminAdd")) {
                        MyApplication.getInstance().onOtherAppForeground();
                    }
                    // 0 means do nothing, 1 means already unlocked, 2 means launch a lock screen,
                    // and 3 means the app came back within the delay.
                    int action = 0;

                    synchronized (service.lockedApps) {

                        for (LockWechatService.AppRecord app : service.lockedApps) {
                            String lockedPackageName = app.packageName;
                            int state = app.state;
                            if (lockedPackageName.equals(packageName)) {
                                if (className.equals("com.android.settings.DeviceAdminAdd") || className.equals("com.android.settings.MiuiDeviceAdminAdd")) { //如果设备管理器位于顶层, 则不启动解锁
                                    // Leaves action at 0 and skips the remaining records.
                                    break;
                                }
                                if (LockWechatService.AppRecord.STATE_UNLOCKED == state) { //已解锁
                                    action = 1;
                                } else if (state == LockWechatService.AppRecord.STATE_DELAY_PENDING) { //延迟
                                    // Coming back before the alarm fires restores STATE_UNLOCKED
                                    // with no lock screen; action 3 then cancels the alarm.
                                    app.state = LockWechatService.AppRecord.STATE_UNLOCKED;
                                    action = 3;
                                } else if (state == LockWechatService.AppRecord.STATE_ACTIVE) { //运行
                                    action = 2;
                                } else {
                                    // IDLE and any other state also lead to a lock screen.
                                    action = 2;
                                }
                                matchedApp = app;
                            } else if (lockedPackageName.equals(service.targetPackage) && service.delayEnabled) { //设置了延迟时间
                                if (LockWechatService.AppRecord.STATE_UNLOCKED == state) { //已解锁
                                    app.state = LockWechatService.AppRecord.STATE_DELAY_PENDING;
                                    service.createDelayAlarm(service.targetPackage);
                                }
                            } else { //其他
                                // Any other locked app that is not on top is relocked at once.
                                app.state = LockWechatService.AppRecord.STATE_IDLE;
                            }
                        }
                    }
                    // Handled after the synchronized block so alarm and launch calls run without
                    // holding the list lock.
                    if (3 == action) {
                        service.cancelDelayAlarm(); //重新已解锁
                    } else if (2 == action) { //还未解锁
                        if (null != matchedApp) {
                            matchedApp.state = LockWechatService.AppRecord.STATE_ACTIVE;
                        }
                        Logger.i(service.tag, "topPckageName = " + packageName);
                        // The same Bundle is overwritten on each launch; BaseActivity.unlock later
                        // reads PackageName back from it.
                        service.launchExtras.putString("PackageName", packageName);    //保存信息
                        service.launchExtras.putString("ClassName", className);
                        MyApplication.lockLaunched = true;
                        try {
                            // Collapse and fingerprint screens apply only to the target package;
                            // other locked apps, such as the settings package, get the password
                            // screen.
                            if (packageName.equals(service.targetPackage) && service.lockMode == service.modeCollapse) { //折叠
                                service.collapseIntent.putExtras(service.launchExtras);
                                EventTracker.getInstance(service.context).onEvent(65);
                                service.startActivity(service.collapseIntent);
                            } else if (packageName.equals(service.targetPackage) && service.lockMode == service.modeFingerprint) {//进入指纹识别
                                service.figPrintIntent.putExtras(service.launchExtras);
                                EventTracker.getInstance(service.context).onEvent(20);
                                service.startActivity(service.figPrintIntent);
                            } else {
                                service.lockIntent.putExtras(service.launchExtras);                //启动
                                service.startActivity(service.lockIntent);
                            }

                            // The pause gives the lock screen time to reach the top before the
                            // next check.
                            Thread.sleep(300);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                    }
                }
            }

            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

}
