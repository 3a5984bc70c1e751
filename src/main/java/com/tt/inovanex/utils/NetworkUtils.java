/*
 * Turns the active network that ConnectivityManager reports into one of four int codes. The checks
 * run in order: no connection, Wi-Fi, mobile, then anything else.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_OTHER = 3;

    /**
     * 0 when there is no connection, else the kind of network that carries it.
     */
    public static int getConnectivityStatusInt(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as not connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return TYPE_MOBILE;
        }
        // Any other connected type, such as Ethernet, ends up here.
        return TYPE_OTHER;
    }
}
