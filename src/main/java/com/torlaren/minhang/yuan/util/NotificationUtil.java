/*
 * Builds and posts the app's status-bar notifications and decides what a tapped push opens.
 * Background pushes go through onBackgroundNotification, which stores the push through PushDao and
 * chooses lights alone or lights plus sound, throttled by gLastPushTimestamp. It gets the tap
 * target from getNotificationIntent, which getContentIntent wraps in a RootActivity intent.
 * Note-sharing progress and low-storage warnings use their own resource ids, while every push
 * shares one id, so a new push replaces the previous one. Foreground delivery uses sendBroadcast,
 * with receivers set up through getIntentFilter on the same action string. The static fields read
 * HztApp.context when the class loads, so the class must not be touched before that context is
 * set.
 */
package com.torlaren.minhang.yuan.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.PushDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.RootActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatEntryActivity;
import com.torlaren.minhang.yuan.ui.activity.ForumTopicCommentsActivity;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.minhang.yuan.ui.activity.StorageCleanerDialogActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;

/**
 * 此类封装了关于Notification, Intent Filter等操作.
 */
public class NotificationUtil {

    /**
     * Sound is played only when more than this many milliseconds have passed since the last push
     * that played sound. For example, with sound at 0 ms, a push at 3000 ms gets lights only and a
     * push at 6000 ms plays sound again.
     */
    private static final long MIN_PUSH_SOUND_INTERVAL = 5 * 1000;// 收到推送通知的声音的最小间隔, 单位ms

    /**
     * Every background push posts under this one id, so pushes replace each other instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = R.id.push_notification;

    private static final int NOTIFY_ICON_ID = R.drawable.ic_notify;

    // 分享notes通知
    public static final int NOTIFY_SHARING_NOTES = R.id.noti_sharing_notes;

    public static final int STEP_NOTIFY_SHARING_START = 1;

    public static final int STEP_NOTIFY_SHARING_SUCCESS = 2;

    public static final int STEP_NOTIFY_SHARING_FAILURE = 3;

    public static final int STEP_NOTIFY_SHARING_PAUSED = 4;

    public static final int STEP_NOTIFY_SHARING_NETWORK_FAILURE = 5;

    /**
     * Action of the in-app broadcast sent by sendBroadcast and matched by getIntentFilter. The
     * package-name prefix keeps it specific to this app.
     */
    public static final String INTENT_ACTION_NOTIFICATION_RECEIVED = SystemUtil.getPackageName() + ".util.NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED";
    public static final String INTENT_ACTION_NOTIFICATION_ALARM = SystemUtil.getPackageName() + ".util.NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM";

    public static final String EXTRA_ACTION_NOTIFICATION_RECEIVED = SystemUtil.getPackageName() + ".extra.push_notification";

    /**
     * Priority read from resources, meant to be passed to getIntentFilter by UI receivers.
     */
    public static final int RECEIVER_PRIORITY_UI = HztApp.context.getResources().getInteger(R.integer.push_receiver_priority_ui);

    private static final String TICKER_FORMAT = HztApp.context.getString(R.string.push_notification_ticker_format);

    private static final String TICKERS_FORMAT = HztApp.context.getString(R.string.push_notification_tickers_format);

    private static final String NOTIFI_TITLE = HztApp.context.getString(R.string.push_new_notification_title);

    private static final NotificationManager mNotiMgr = (NotificationManager) HztApp.context.getSystemService(Context.NOTIFICATION_SERVICE);

    private static final String UNKNOWN_MSG_TYPE = HztApp.context.getString(R.string.push_unknown_type);
    private static final String UNKNOWN_MSG_TITLE = HztApp.context.getString(R.string.push_unknown_notification_title);
    /**
     * 记录上一次推送消息的时间戳
     */
    private static long gLastPushTimestamp = 0;

    /**
     * When start a sharing notes work, open it.
     * When notify the result of sharing work, close it.
     */
    public static void onNotifySharingNote( int step) {
        // 显示Notification
        int tickerId = 0;
        switch (step) {
            case STEP_NOTIFY_SHARING_START:
                tickerId = R.string.uploading_moment;
                break;

            case STEP_NOTIFY_SHARING_SUCCESS:
                tickerId = R.string.uploading_moment_success;
                break;

            case STEP_NOTIFY_SHARING_FAILURE:
                tickerId = R.string.uploading_moment_fail;
                break;
            case STEP_NOTIFY_SHARING_PAUSED:
                tickerId = R.string.uploading_moment_pause;
                break;
            // Any other step, including STEP_NOTIFY_SHARING_NETWORK_FAILURE, returns here without
            // posting or cancelling anything.
            default:
                return;
        }
        String ticker = HztApp.context.getResources().getString(tickerId);
        Notification notify = new Notification(R.drawable.ic_notify, ticker, System.currentTimeMillis());
        // The start notice is ongoing and cannot be cleared, so it stays while the upload runs.
        // Every later step reports a result.
        if (step == STEP_NOTIFY_SHARING_START) {
            notify.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        else{
            // Results cancel the ongoing start notice before posting under the same id, so the
            // result shows as a new notification without the ongoing flags.
            mNotiMgr.cancel(NOTIFY_SHARING_NOTES);
        }

        // 放置默认的拉起Intent
        Intent contentIntent = new Intent();
        // The empty Intent names no activity, so this notification shows only the app name and the
        // status text.
        PendingIntent appIntent = PendingIntent.getActivity(HztApp.context, 0, contentIntent, 0);
        notify.setLatestEventInfo(HztApp.context, HztApp.context.getString(R.string.app_name), ticker, appIntent);
        mNotiMgr.notify(NOTIFY_SHARING_NOTES, notify);

    }

    /**
     * 在后台运行状态下收到消息
     */
    public static void onBackgroundNotification(PushNotification notification) {
        if (null == notification) {
            return;
        }

        // A tag-updated push posts nothing. It only refetches the profile in the background and
        // ignores the outcome.
        if (PushNotification.TYPE_PUSH_TAG_UPDATED == notification.type) {//升级特殊处理
            LogUtils.d("Tag upgraded.");
            // 升级过程中收到推送，拉取一下Profile保证Talk等级是最新
            TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), new TaskUtil.ProtocolCompletion() {

                @Override
                public void onComplete(int code, HztException e) {
                    // ignore
                }
            });
        }
        else {
            String ticker = notification.alert;
            // With request code 0 and FLAG_UPDATE_CURRENT, every push reuses one PendingIntent,
            // and its extras are replaced by the newest push's target.
            PendingIntent pendingIntent = PendingIntent.getActivity(HztApp.context, 0, getContentIntent(notification), PendingIntent.FLAG_UPDATE_CURRENT);

            long curTimeStamp = System.currentTimeMillis();
            NotificationCompat.Builder builder = getNotificationBuilderWithIcon(HztApp.context);
            // gLastPushTimestamp starts at 0, so the first push passes the interval check. It is
            // updated only when sound plays, so in a steady stream of pushes sound comes back
            // about every five seconds instead of being delayed by each silent one.
            if (curTimeStamp - gLastPushTimestamp > MIN_PUSH_SOUND_INTERVAL
                    && DictionaryDao.getNotifySoundEnabled()) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
                gLastPushTimestamp = curTimeStamp;
            } else {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            // The push is stored before the notification is built, so it is kept even if building
            // returns null.
            PushDao.insert(notification);
            PushDao.countUnread();
            Notification build = builder.setContentText(ticker)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(NotificationUtil.NOTIFI_TITLE)
                    .setContentText(ticker)
                    .getNotification();
            if (null != build) {
                mNotiMgr.notify(NotificationUtil.NOTIFICATION_ID, build);
            }
        }
    }

    /**
     * Wraps the resolved target, which may be null, in an intent for RootActivity. A notify marker
     * goes with it as an extra so the root screen can forward to the target.
     */
    private static Intent getContentIntent(PushNotification push) {
        Intent pushIntent = getNotificationIntent(push);
        if (pushIntent != null) {
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        Intent rootIntent = new Intent(HztApp.context, RootActivity.class);
        rootIntent.putExtra("com.torlaren.minhang.yuan.activity", pushIntent);
        rootIntent.putExtra("com.torlaren.minhang.yuan.notify", true);
        rootIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return rootIntent;
    }


    /**
     * 清除用于首页显示的通知.
     */
    public static void clearNotification(int type) {
        // Removes the single shared push notification posted by onBackgroundNotification.
        mNotiMgr.cancel(NOTIFICATION_ID);
    }
    public static void cancel(int id) {
        mNotiMgr.cancel(id);
    }
    public static void cancelAll() {
        // Only the shared push notification is cleared here. The sharing and storage notifications
        // keep their own ids and need cancel or cancelStorageRunningLowNotification.
        clearNotification(0);

    }

    public static void getPush() {
        HztApp.startPushAlarm();
    }

    /**
     * Null pushes are dropped. Otherwise the push travels under
     * EXTRA_ACTION_NOTIFICATION_RECEIVED, where receivers registered with getIntentFilter read it
     * back.
     */
    public static void sendBroadcast(PushNotification notification) {
        if (notification != null) {
            Log.e("qxf","notification---not null");
            Intent intent = new Intent(INTENT_ACTION_NOTIFICATION_RECEIVED);
            intent.putExtra(EXTRA_ACTION_NOTIFICATION_RECEIVED, notification);
            HztApp.context.sendBroadcast(intent);
        }
    }

    public static IntentFilter getIntentFilter(int priority) {
        IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_NOTIFICATION_RECEIVED);

        intentFilter.setPriority(priority);
        return intentFilter;
    }

    public static void showStorageRunningLowNotification() {
        // 根据上次清除缓存时间来确定下一步动作
        long latestCleaningTime = HztApp.preferences.getLong(
                "com.torlaren.minhangdev.cache_clean_manual_time", 0);
        String ticker;
        Intent intent = new Intent();
        // A missing preference reads as 0, so with no recorded manual clean the cleaner-dialog
        // branch is taken. If the last clean was 3 days ago, 3 days > 2 days and a tap opens the
        // dialog; if it was 1 day ago, the intent stays empty and only the still-full message
        // shows.
        if (System.currentTimeMillis() - latestCleaningTime > DateUtils.DAY_IN_MILLIS * 2) {
            intent.setClass(HztApp.context, StorageCleanerDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ticker = HztApp.context.getString(R.string.storage_nearly_full_desc);
        }
        else {
            ticker = HztApp.context.getString(R.string.storage_cleaned_still_nealy_full);
        }
        PendingIntent pIntent = PendingIntent.getActivity(HztApp.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getNotificationBuilderWithIcon(HztApp.context);
        builder.setTicker(ticker)
                .setContentTitle(HztApp.context.getString(R.string.storage_nearly_full_title))
                .setContentText(ticker)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setDefaults(0);
        Notification notify = builder.getNotification();
        if (null != notify) {
            mNotiMgr.notify(R.id.noti_storage_running_low, notify);
        }
    }

    public static void cancelStorageRunningLowNotification() {
        mNotiMgr.cancel(R.id.noti_storage_running_low);
    }

    private static NotificationCompat.Builder getNotificationBuilderWithIcon(Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        // The large icon is added only above API level 10; older levels get just the small icon.
        if (SystemUtil.getAPILevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
            int size = ViewUtils.dipToPx(ctx, 48);
            Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
            if (bitmap != null && !bitmap.isRecycled()) {
                // The launcher bitmap is scaled to a 48 dp square and attached only if both the
                // decoded and the scaled bitmap exist and are not recycled.
                bitmap = ImageUtil.resizeImage(bitmap, size, size).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    builder.setLargeIcon(bitmap);
                }
            }
        }
        return builder.setSmallIcon(NOTIFY_ICON_ID);
    }

    /**
     * Picks the screen a tap opens by checking the topic, note, user and chat ids in that order,
     * so the first non-empty id wins. Returns null when nothing matches.
     */
    private static Intent getNotificationIntent(PushNotification push) {
        Intent intent = null;
        // Each call broadcasts NoteDetailsActivity.ACTION_PUSH before any branch runs, whatever
        // target is chosen.
        Intent intent2 = new Intent();
        intent2.setAction(NoteDetailsActivity.ACTION_PUSH);
        HztApp.context.sendBroadcast(intent2);
        boolean singleFlag = false;
        boolean canDelFlag = false;
        boolean canTalkFlag = true;
        if (push.topicId != null && push.topicId.length() > 0) {// 1.先判断是否是话题消息
            intent = new Intent(HztApp.context, ForumTopicCommentsActivity.class);
            intent.putExtra("com.torlaren.minhang.yuan.String", push.topicId);
        }
        else if (push.noteId != null && push.noteId.length() > 0) { // 2.再判断是否是比音消息
            Note note = NoteDao.getNoteByID(push.noteId);
            // A note of an unsupported type leaves intent null, which sends control into the
            // update branch below.
            if (note != null && note.unsupportedType()) {
                    intent = null;
            }
            else if (note == null && push.isRead) {
                    // Reached only when the note is not stored locally and the push was already
                    // read. The push record is deleted and the main board opens. An unread push
                    // with a missing note still goes to NoteDetailsActivity.
                    Toast.makeText(HztApp.context, HztApp.context.getResources().getString(R.string.str_note_deleted), Toast.LENGTH_SHORT).show();
                    deletePush(push);
                    intent = new Intent(HztApp.context, MainBoardActivity.class);
            }else {
                    intent = new Intent(HztApp.context, NoteDetailsActivity.class);
                    intent.putExtra("push","push");
                    intent.putExtra("com.torlaren.minhang.yuan.noteid", push.noteId);
                }

        }
        else if (push.userId != null && push.userId.length() > 0) {// 3.接着判断是否是个人消息
            intent = new Intent(HztApp.context, UserTimelineActivity.class);
            intent.putExtra("com.torlaren.minhang.yuan.String", push.userId);
        }
        else if (push.chatId != null && push.chatId.length() > 0) {// 4.最后判断是否是聊天消息
                Chat chat = ChatDao.getChatByID(push.chatId);
            if (chat == null) {
                Log.e("hzt","chat == null");
                Toast.makeText(HztApp.context, HztApp.context.getResources().getString(R.string.str_chat_deleted), Toast.LENGTH_SHORT).show();
                intent = new Intent(HztApp.context, MainBoardActivity.class);
            }else {
                Log.e("hzt","chat != null");
                // singleFlag marks one-to-one chats.
                if (chat.type == Chat.CHAT_TYPE_SINGLE)
                singleFlag = true;
                // In class chats, deleting is allowed for non-doctor users and talking only for
                // teachers or form masters. Other chats keep canDelFlag false and canTalkFlag
                // true.
                if(chat.isClassChat()) {
                    String userId = AccountDao.getCurrentUserId();
                    User user = UserDao.getUserByID(userId);
                    if (!user.isDoctor()) {
                        canDelFlag = true;
                    }
                    if (user.isTeacher() || user.isFormMaster()) {
                        canTalkFlag = true;
                    } else {
                        canTalkFlag = false;
                    }
                }
                intent = new Intent(HztApp.context, ChatEntryActivity.class);
                intent.putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", push.chatId);
                intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", singleFlag);
                intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", canDelFlag);
                intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", canTalkFlag);
            }
        }
        // These flags reuse an existing instance of the target by clearing activities above it,
        // and keep the task out of recents.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        else {
            // 小于最低支持版本时，需要更新
            UmengUpdateUtil.update(HztApp.context, false);

            intent = null;
        }
        return intent;
    }

    private static void deletePush(PushNotification push) {
        PushDao.delete(push);
    }
}
