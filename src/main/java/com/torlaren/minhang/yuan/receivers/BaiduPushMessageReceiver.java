/*
 * Bridges the push service's callbacks into the app. A successful bind saves the channel and push
 * user ids, marks push as started and, when a signed-in account holds a token, registers that
 * user. A failed bind or a successful unbind marks push as stopped. Incoming messages are parsed
 * as JSON and either start a profile fetch or are broadcast as notifications. Tag results are
 * forwarded only when the call succeeded.
 */
package com.torlaren.minhang.yuan.receivers;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives the push service's callbacks: a bind stores the channel where AbstractPushManager reads
 * it and signs the current user in on it; tag results go back to AbstractPushManager; a message
 * becomes a PushNotification broadcast to DefaultPushReceiver and the screens in front.
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
            String requestId) {
        LogUtils.i("Push onBind " + errorCode + " channel " + channelId + " user " + userId);
        // Any nonzero code means the bind failed, so push is marked stopped and nothing is saved;
        // the channel stored earlier is left as it was.
        if (errorCode != 0) {
            AbstractPushManager.setStarted(false);
            return;
        }
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("baidu_push_pref",
                Context.MODE_PRIVATE);
        // commit() writes synchronously, so both ids are stored before push is marked started.
        pref.edit().putString(AbstractPushManager.PREF_KEY_CHANNEL_ID, channelId)
                .putString(AbstractPushManager.PREF_KEY_BD_USER_ID, userId).commit();
        AbstractPushManager.setStarted(true);
        Account acct = AccountDao.getCurrent();
        // Only an account with a non-empty token is registered. With no account or an empty token,
        // the bind still counts as started but no user is set.
        if (acct != null && acct.token != null && acct.token.length() > 0) {
            AbstractPushManager.setCurrentUser(acct.userid);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        LogUtils.i("Push onUnbind " + errorCode);
        if (errorCode == 0) {
            AbstractPushManager.setStarted(false);
        }
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        LogUtils.i("Push onMessage " + message);
        // A null or empty message is dropped before parsing.
        if (message == null || message.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            JSONObject payload = json.optJSONObject("payload");
            // A tag-update message (field t of payload) only starts the profile fetch and is not
            // broadcast. A missing payload or any other t value falls through to the broadcast.
            if (payload != null && payload.optInt("t") == PushNotification.TYPE_PUSH_TAG_UPDATED) {
                // The profile carries the push tags; fetching it applies them.
                TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), null);
                return;
            }
            NotificationUtil.sendBroadcast(PushNotification.fromJSON(json));
        } catch (Exception e) {
            // Malformed JSON or a failure while building the notification is logged and the
            // message dropped, so the exception does not leave the callback.
            LogUtils.e("Push message not handled: " + e);
        }
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId) {
        LogUtils.i("Push onSetTags " + errorCode + " " + successTags + " failed " + failTags);
        // On failure the tag lists are only logged; AbstractPushManager hears only of the tags
        // that succeeded.
        if (errorCode == 0) {
            AbstractPushManager.onTagsSet(successTags);
        }
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId) {
        LogUtils.i("Push onDelTags " + errorCode + " " + successTags + " failed " + failTags);
        // Same rule as for setting: only a zero code forwards the removed tags.
        if (errorCode == 0) {
            AbstractPushManager.onTagsDeleted(successTags);
        }
    }
}
