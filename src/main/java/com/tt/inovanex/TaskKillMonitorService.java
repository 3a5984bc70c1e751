/*
 * Companion service that PlayerService starts when it is created and stops when it is destroyed;
 * Android calls onTaskRemoved when the user removes the app's task from the recents list, and here
 * that event is logged and passed on to the superclass.
 */
package com.tt.inovanex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class TaskKillMonitorService extends Service{
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
    public void onTaskRemoved(Intent rootIntent) {
		Log.e("RadioApp", "task removed");
        super.onTaskRemoved(rootIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return START_NOT_STICKY;
    }
}
