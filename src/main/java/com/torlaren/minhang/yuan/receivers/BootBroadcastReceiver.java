/*
 * Restarts the push alarm when the device reports boot completed, logging every broadcast it
 * receives.
 */
package com.torlaren.minhang.yuan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.util.LogUtils;

/**
 * 开机启动广播接收器
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            LogUtils.d("****** system boot completed ******");
            // A null action throws here and the catch only prints it, so nothing is started.
            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                HztApp.startPushAlarm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
