// A plain stand-in for the Baidu push SDK (com.baidu.android.pushservice), not the SDK. There is no push service:
// each call is answered at once by a broadcast to this app's own PushMessageReceiver subclass, as the service would.
// The channel id and push user id are made once per install and kept in SharedPreferences.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushManager {
    private static final String TAG = "BDPushSDK";
    private static final String PREF = "bdpush_standin";
    /** Error code of a bind without an API key: request parameters not valid. */
    private static final int ERROR_PARAMS_NOT_VALID = 30602;

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent result = result(context, PushMessageReceiver.METHOD_BIND);
        if (apiKey == null || apiKey.length() == 0) {
            result.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, ERROR_PARAMS_NOT_VALID);
        } else {
            SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String channelId = pref.getString("channel_id", null);
            String userId = pref.getString("user_id", null);
            if (channelId == null || userId == null) {
                SecureRandom random = new SecureRandom();
                channelId = String.valueOf(random.nextLong() & Long.MAX_VALUE);
                userId = String.valueOf(random.nextLong() & Long.MAX_VALUE);
                pref.edit().putString("channel_id", channelId).putString("user_id", userId).commit();
            }
            result.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0)
                    .putExtra(PushMessageReceiver.EXTRA_APP_ID, String.valueOf(apiKey.hashCode() & Integer.MAX_VALUE))
                    .putExtra(PushMessageReceiver.EXTRA_USER_ID, userId)
                    .putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
        }
        send(context, result);
    }

    public static void stopWork(Context context) {
        send(context, result(context, PushMessageReceiver.METHOD_UNBIND).putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0));
    }

    public static void setTags(Context context, List<String> tags) {
        // Every tag is reported as set, with error code 0 and an empty fail list; the SDK's
        // service can return tags in the fail list, which this stub never does.
        send(context, tagsResult(context, PushMessageReceiver.METHOD_SET_TAGS, tags));
    }

    public static void delTags(Context context, List<String> tags) {
        send(context, tagsResult(context, PushMessageReceiver.METHOD_DEL_TAGS, tags));
    }

    private static Intent tagsResult(Context context, String method, List<String> tags) {
        return result(context, method).putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_SUCCESS_TAGS, new ArrayList<String>(tags))
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_FAIL_TAGS, new ArrayList<String>());
    }

    private static Intent result(Context context, String method) {
        return new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, method)
                .putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
    }

    private static void send(Context context, Intent intent) {
        if (PushSettings.debugMode) Log.d(TAG, intent.getStringExtra(PushMessageReceiver.EXTRA_METHOD) + " " + intent.getExtras());
        context.sendBroadcast(intent);
    }
}
