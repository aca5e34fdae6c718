/*
 * Gives lock screens two shared exits. unlock() binds to LockWechatService, tells it through
 * ILockService that the app named in the launching intent's "PackageName" extra is unlocked, then
 * unbinds and finishes. openPasswordScreen() hands every launching extra to UnLockPwdActivity and
 * closes this screen.
 */
package com.veltanor.fetionlock.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.veltanor.fetionlock.UnLockPwdActivity;
import com.veltanor.fetionlock.service.ILockService;
import com.veltanor.fetionlock.service.LockWechatService;

/**
 * Activity父类
 */
public class BaseActivity extends Activity {

    /**
     * Unlocks the app in the "PackageName" extra through the lock service, then closes this screen.
     */
    protected void unlock() {
        // Captured as a final local so the anonymous connection can pass it to the service once
        // binding completes.
        final String packageName = getIntent().getStringExtra("PackageName");
        bindService(new Intent(this, LockWechatService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // asInterface yields either the service's own binder object or a Proxy; either
                    // way the matching record moves to STATE_UNLOCKED.
                    ILockService.Stub.asInterface(binder).markUnlocked(packageName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Unbinding and finishing run even when the remote call failed, because the
                // RemoteException is caught above.
                unbindService(this);
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** Opens the password screen for the same app in place of this one. */
    protected void openPasswordScreen() {
        Intent intent = new Intent(this, UnLockPwdActivity.class);
        // Copies every extra, so the password screen receives the same PackageName extra that
        // unlock() reads.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
