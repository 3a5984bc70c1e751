package com.tt.inovanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the controls notification's buttons and passes them on to HomeActivity as the local
 * broadcasts PLAY and CLOSE that its notifReceiver listens to.
 */
public class MyBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (HomeActivity.NOTIFICATION_INTENT_PLAY_PAUSE.equals(action)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PLAY"));
        } else if (HomeActivity.NOTIFICATION_INTENT_CLOSE.equals(action)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CLOSE"));
        }
    }
}
