/*
 * Answers whether the device has a connected network and whether the active network is Wi-Fi,
 * using one connectivity manager shared by both checks.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torlaren.minhang.yuan.HztApp;

public class ConnectivityUtil {

    /**
     * Fetched once when the class loads, so HztApp.context must already be set before either
     * method is first called.
     */
    private static ConnectivityManager mConnManager =
            (ConnectivityManager) HztApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);

    public static boolean isNetworkAvailable() {
        // Assume the network is available if its state can't be read.
        boolean result = true;
        try {
            NetworkInfo info = mConnManager.getActiveNetworkInfo();
            // No active network counts as offline.
            if (info == null)
                return false;

            result = info.isConnected();
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isWifi() {
        try {
            NetworkInfo info = mConnManager.getActiveNetworkInfo();
            if (info == null)
                return false;

            return info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            // Unlike isNetworkAvailable, a failure here reports not Wi-Fi.
            return false;
        }
    }

}
