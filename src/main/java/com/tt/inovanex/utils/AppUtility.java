package com.tt.inovanex.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class AppUtility {

    /**
     * Sends a player or recorder status to HomeActivity as the local broadcast
     * my_broad_cast_receiver with the extra STATUS.
     */
    public static void sendBroadCastMessages(Context context, String status) {
        Intent intent = new Intent("my_broad_cast_receiver");
        intent.putExtra("STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
