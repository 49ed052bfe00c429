/*
 * Keeps one repeating wake-up broadcast to DefaultPushReceiver. setPushServiceAlarm schedules it
 * only when no matching PendingIntent exists; otherwise it sends the broadcast at once.
 * cancelPushServiceAlarm removes both the alarm and the PendingIntent, so the next set call
 * schedules it again.
 */
package com.torlaren.minhang.yuan.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.receivers.DefaultPushReceiver;

public class AlarmUtil {

	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms, which is two hours.
	 */
	private static final long PUSH_SERVICE_ALARM_INTERVAL = 1000 * 60 * 60 * 2;
	private static AlarmManager mAlarmMgr;
	
	private static void initAlarmManager() {
		if (mAlarmMgr == null) {
			mAlarmMgr = (AlarmManager) HztApp.context.getSystemService(Context.ALARM_SERVICE);
		}
	}
	
	// returns true when no matching pending broadcast exists yet
	private static boolean isBroadcastAlarmNotSet(Intent i) {
		if (PendingIntent.getBroadcast(HztApp.context, 0, i, PendingIntent.FLAG_NO_CREATE) == null)
			return true;
		else
			return false;
	}
	
	private static Intent getPushIntent() {
		Intent pushIntent = new Intent(HztApp.context, DefaultPushReceiver.class);
		pushIntent.setAction(NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM);
		return pushIntent;
	}
	
	public static void setPushServiceAlarm()
	{
		initAlarmManager();
		Intent pushIntent = getPushIntent();
		if (isBroadcastAlarmNotSet(pushIntent)) {
			PendingIntent pushServicePendingIntent = PendingIntent.getBroadcast(HztApp.context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			LogUtils.d("Setting Push-Service-alarm");
			// Starting one interval before now makes the first trigger already due, so it fires
			// right away and then about every two hours; the system may batch inexact repeats.
			mAlarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
					System.currentTimeMillis() - PUSH_SERVICE_ALARM_INTERVAL, PUSH_SERVICE_ALARM_INTERVAL, pushServicePendingIntent);
		} else {
			LogUtils.d("Push-Service-alarm is already set.");
			HztApp.context.sendBroadcast(pushIntent);
		}
	}
	
	public static void cancelPushServiceAlarm()
	{
		initAlarmManager();
		LogUtils.d("Canceling Push-Service-alarm");
		PendingIntent pushServicePendingIntent = PendingIntent.getBroadcast(HztApp.context, 0, getPushIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null,
		// which isBroadcastAlarmNotSet relies on.
		pushServicePendingIntent.cancel();
		mAlarmMgr.cancel(pushServicePendingIntent);
	}
	
}
