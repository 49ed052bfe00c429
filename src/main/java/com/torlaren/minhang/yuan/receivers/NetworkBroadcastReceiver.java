/*
 * Reacts to connectivity changes. On reconnect it marks the network change, restarts background
 * services for a non-demo account and runs background image downloads only on Wi-Fi. On loss it
 * sets the offline flag and stops the push alarm, the publish service and downloads.
 */
package com.torlaren.minhang.yuan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.net.DefaultHttpConfiguration;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.LogUtils;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            LogUtils.i("NetworkBroadcastReceiver onReceive");
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A missing extra defaults to false, so the broadcast is then handled as a
                // connection.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                LogUtils.i("----- NetworkStateReceiver received -----noConnectivity: " + noConnectivity);
                if (!noConnectivity) {
                    DefaultHttpConfiguration.getInstance().setNetworkStateChanged();
                    Account acc = AccountDao.getCurrent();
                    // A demo account or no current account skips starting background services.
                    if ((acc != null) && !acc.isDemo()) {
                        HztApp.startAllBackgroundServices();
                    }
                    if (ConnectivityUtil.isWifi()) {
                        LogUtils.i("----- wifi connected ---");
                        ImageLoader.startBgDownload();
                    } else {
                        ImageLoader.stopBgDownload();
                    }
                } else {
                    // Sets the shared offlineModePrompted flag before stopping push, publishing
                    // and downloads.
                    HztApp.offlineModePrompted = true;
                    HztApp.stopPushAlarm();
                    HztApp.stopPublishService();
                    ImageLoader.stopBgDownload();
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null action, is only printed.
            e.printStackTrace();
        }
    }

}
