/*
 * Handles push-notification and push-alarm broadcasts: a received notification is shown unless it
 * repeats the last one, then fanned out as app-wide broadcasts chosen by its type, while the alarm
 * action starts the push manager.
 */
package com.torlaren.minhang.yuan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;

/**
 * 集成推送功能时需要用到的Receiver
 */
public class DefaultPushReceiver extends BroadcastReceiver {

    // 避免由于网络不稳定可能收到相同推送，所以程序端暂时做一次筛选
    private static PushNotification lastPush;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("PushReceiver", "BroadcastReceiver");

        if (NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            // Skips all handling when the current ordered broadcast has been flagged to abort.
            if (!getAbortBroadcast()) {
                PushNotification push =
                        (PushNotification) intent
                                .getSerializableExtra(NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED);
                // 避免网络不稳定收到重复的推送
                if (null != push && !push.equals(lastPush)) {
                    // Only consecutive repeats are dropped, since the push is compared against the
                    // single most recent one, kept in a static field for the life of the process.
                    NotificationUtil.onBackgroundNotification(push);
                    lastPush = push;
                }

                // The type broadcasts below run for every non-null push, including a repeat
                // skipped above. Activity and user pushes send the from action when topicId is
                // non-empty, otherwise notice.
                if (push != null && (push.type == PushNotification.TYPE_ACTIVITY || push.type == PushNotification.TYPE_USERS)) {


                    if (push.topicId != null && push.topicId.length() > 0) {
                        Intent noticeIntents = new Intent("com.torlaren.yuan.from");
                        HztApp.context.sendBroadcast(noticeIntents);
                    }
                    else {
                        Intent noticeIntent = new Intent("com.torlaren.yuan.notice");
                        HztApp.context.sendBroadcast(noticeIntent);
                    }


                }
                else if (push != null && (push.type == PushNotification.TYPE_CHATS || push.type == PushNotification.TYPE_CMSGS || push.type == PushNotification.TYPE_DOODLES || push.type == PushNotification.TYPE_FORUM)) {

                    // Chat, message and doodle pushes send chat, a forum push sends from, and all
                    // four then also send talk; types not listed here send nothing.
                    if (push.type == PushNotification.TYPE_CHATS || push.type == PushNotification.TYPE_CMSGS || push.type == PushNotification.TYPE_DOODLES) {
                        Intent noticeIntent = new Intent("com.torlaren.yuan.chat");
                        HztApp.context.sendBroadcast(noticeIntent);
                    }
                    else {
                        Intent noticeIntent = new Intent("com.torlaren.yuan.from");
                        HztApp.context.sendBroadcast(noticeIntent);
                    }

                    Intent talkIntent = new Intent("com.torlaren.yuan.talk");
                    HztApp.context.sendBroadcast(talkIntent);

                }
                else if ((push != null && push.type == PushNotification.TYPE_PUSH_PICTURE_BOOKS )) {
                    Intent noticeIntent = new Intent("com.torlaren.yuan.picturebooks");
                    HztApp.context.sendBroadcast(noticeIntent);
                }

            }

        } else if (NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM.equals(action)) {
            // The alarm action only restarts the push manager; no notification is shown.
            LogUtils.i("Prepare to start PushManager.");
            AbstractPushManager.start();
        }
    }
}
