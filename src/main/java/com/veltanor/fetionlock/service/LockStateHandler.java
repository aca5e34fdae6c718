/*
 * Reacts to LockStateWatcher callbacks: onResume restarts the monitor loop if it had stopped, and
 * onSuspend returns every locked app to STATE_IDLE, cancels the delay alarm and clears running so
 * MonitorTask's loop ends.
 */
package com.veltanor.fetionlock.service;

import com.veltanor.fetionlock.core.LockStateWatcher.LockStateListener;

class LockStateHandler implements LockStateListener {
    final LockWechatService service;

    LockStateHandler(LockWechatService service) {
        this.service = service;

    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onResume() {
        // The guard keeps a second monitor thread from starting while running is still true.
        if (!service.running) {
            service.running = true;
            service.startMonitor();
        }

    }

    @Override
    public void onSuspend() {

        synchronized (service.lockedApps) {
            for (LockWechatService.AppRecord app : service.lockedApps) {
                app.state = LockWechatService.AppRecord.STATE_IDLE;
            }
        }
        service.cancelDelayAlarm();    //取消延迟定时器
        service.running = false;
    }

}
