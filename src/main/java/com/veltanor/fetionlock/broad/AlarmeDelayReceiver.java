package com.veltanor.fetionlock.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltanor.fetionlock.common.ChangeNotifier;

/**
 * The delay alarm went off: the service relocks the app in the intent's "alram_package" extra.
 */
public class AlarmeDelayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ChangeNotifier.getInstance().dispatch(intent);
    }
}
