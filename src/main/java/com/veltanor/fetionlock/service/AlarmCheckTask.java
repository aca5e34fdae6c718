/*
 * Timer task that LockWechatService schedules repeatedly; each run flushes the EventTracker for
 * the service's context.
 */
package com.veltanor.fetionlock.service;

import com.veltanor.fetionlock.common.EventTracker;

import java.util.TimerTask;

class AlarmCheckTask extends TimerTask {
    final LockWechatService service;

    AlarmCheckTask(LockWechatService service) {
        this.service = service;
    }

    @Override
    public void run() {
        EventTracker.getInstance(service.context).flush();
    }
}
