/*
 * Returns the active connection's ConnectivityManager type, or -1 when there is no connectivity
 * service, no active network, or the network isn't connected.
 */
package com.lorsalix.mamamia.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkState {

    /**
     * @return -1 without a connection, else the connection type
     *         (ConnectivityManager.TYPE_MOBILE = 0, TYPE_WIFI = 1, ...)
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return -1;
        return info.getType();
    }
}
