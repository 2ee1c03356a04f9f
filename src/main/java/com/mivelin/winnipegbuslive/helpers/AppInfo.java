/*
 * Reports whether the device has an active, connected network; StopsActivity checks it before each
 * request and again after a failed one to choose its message.
 */
package com.mivelin.winnipegbuslive.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class AppInfo {

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isOnline(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
