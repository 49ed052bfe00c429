/*
 * Turns a push message's JSON into a notification row for the push_notification table, recording
 * its kind and the id of the item it points to. fromJSON returns null for an empty object, for a
 * message whose "notify" flag is not true, and for a message addressed to a different account.
 * Otherwise it checks the note, user, chat and topic id in that order, keeps only the first
 * non-empty one, and hands a fetch of any record missing locally to TaskUtil.executeProtocol.
 * Equality and hashing use only the creation time stamped while parsing.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.TopicDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;
import com.torlaren.minhang.yuan.protocol.TopicCommentsProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

@Table("push_notification")
public class PushNotification extends AbstractUserSpecEntity{
    @Column
    public int type;

    @Column
    public long createTimeInMillis;

    @Column
    public String alert;

    @Column
    public String chatId;

    @Column
    public String sound;

    @Column
    public boolean isRead;

    @Column
    public String topicId;

    @Column
    public String sid;

    @Column
    public String noteId;

    @Column
    public String userId;

    @Column
    public String activityId;
    
    @Column
    public String receiverUserId; 

    /**
     * The numbered types 0 to 11 lie between TYPE_START_ID and TYPE_END_ID, while the 100 and 200
     * types lie outside that span.
     */
    public static final int TYPE_START_ID = -1;

    public static final int TYPE_ACTIVITY = 0;
    
    public static final int TYPE_NOTES = 1;
    
    public static final int TYPE_USERS = 2;
    
    public static final int TYPE_DOODLES = 3;
    
    public static final int TYPE_NOTICES = 4;
    
    public static final int TYPE_END_ID = 12;
    
    /**
     * 私聊消息
     */
    public static final int TYPE_CHATS = 10;
    
    /**
     * 圈子个人信件
     */
    public static final int TYPE_CMSGS = 9;
    
    /**
     * 群组的新的动态
     */
    public static final int TYPE_FORUM = 11;
    
    public static final int TYPE_PUSH_TAG_UPDATED = 100;
    
    public static final int TYPE_PUSH_PICTURE_BOOKS = 200;

    /**
     * Builds a notification from a push payload and fetches the referenced
     * note, user, chat or topic if it is not stored locally yet.
     */
    public static PushNotification fromJSON(final JSONObject json){
        // Empty input gives the same null as a message without notify, so callers must null-check
        // the result.
        if(json == null || json.length() == 0) return null;
        final PushNotification push;
        if(json.has("notify") && json.optBoolean("notify")){
            push = new PushNotification();
            // The time comes from the local clock at parse time, not from the payload, and it is
            // the only identity used by equals and hashCode.
            push.createTimeInMillis = System.currentTimeMillis();
            push.alert = json.optString("alert", "");
            push.sound = json.optString("sound", "");
            
            // A missing or non-object payload becomes an empty object, so the opt reads below
            // return their defaults: type TYPE_NOTES and empty ids.
            final JSONObject payload = json.optJSONObject("payload") != null ? json.optJSONObject("payload") : new JSONObject();

            // A missing "u" gives null, which passes the check below; only a present id that
            // differs from the current user drops the message.
            push.receiverUserId = payload.optString("u", null);

            if(push.receiverUserId != null && !push.receiverUserId.equals(AccountDao.getCurrentUserId()))
            {
                LogUtils.w("Received another user's push. current is " +
                            AccountDao.getCurrentUserId() +", received is " + push.receiverUserId);
                return null;
            }

            push.sid = payload.optString("sid", "");
            // Note and user pushes keep this value, while the chat and topic branches below
            // overwrite it.
            push.type = payload.optInt("t", TYPE_NOTES);
            // Without a default, optString returns "" for a missing key, so activityId is empty
            // rather than null.
            push.activityId = payload.optString("a");
            push.noteId = payload.optString("noteId", "");
            // Ids are tried as noteId, then userId, then chatId, then topicId. For example, a
            // payload with noteId "n1" and chatId "c1" keeps only "n1", so chatId stays null and
            // the type stays as read from "t".
            if(push.noteId.length() > 0){
                if(!NoteDao.exists(push.noteId)){
                    Set<String> ids = new HashSet<String>();
                    ids.add(push.noteId);
                    TaskUtil.executeProtocol(new NoteBatchProtocol(ids, false), null);
                }
            } else {
                push.userId = payload.optString("userId", "");
                if(push.userId.length() > 0){
                    fetchUserIfNotExist(push.userId);
                }else{
                    push.chatId = payload.optString("chatId", "");
                    if(push.chatId.length() > 0){
                        // A chat push always gets TYPE_CHATS, whatever "t" said.
                        push.type = TYPE_CHATS;
                        if(ChatDao.getChatByID(push.chatId) == null){
                            TaskUtil.executeProtocol(ChatProtocol.getChatDetail(push.chatId), null);
                        }
                    }else{
                        push.topicId = payload.optString("topicId", "");
                        if(push.topicId.length() > 0){
                            // A topic push always gets TYPE_FORUM, whatever "t" said.
                            push.type = TYPE_FORUM;
                            if(TopicDao.getObject(push.topicId) == null){
                                Set<String> topicIds = new HashSet<String>();
                                topicIds.add(push.topicId);
                                TaskUtil.executeProtocol(TopicCommentsProtocol.getBatchTopicCommentsProtocol(topicIds, false, false), null);
                            }
                        }
                    }
                }
            }
        } else {
            LogUtils.d("Push got response without notify, return");
            // Assigning null on this branch leaves the final local definitely assigned on both
            // paths.
            push = null;
        }
        return push;
    }
    
    /**
     * Unlike the note, chat and topic cases, the user fetch is wrapped in an anonymous
     * AbstractTask. Its execute() builds a one-id set and calls UserProtocol.fetchUsers when
     * TaskUtil runs the task.
     */
    private static void fetchUserIfNotExist(final String id){
        if(!UserDao.exists(id)){
            TaskUtil.executeProtocol(new AbstractTask(){
                @Override
                public void execute() throws Exception {
                    Set<String> ids = new HashSet<String>();
                    ids.add(id);
                    UserProtocol.fetchUsers(ids, true);
                }
            }, null);
        }
    }
    
    @Override
    public boolean equals(final Object o){
        // Only createTimeInMillis is compared, so two pushes parsed in the same millisecond are
        // equal even when their type, ids or alert differ.
        return o != null && o instanceof PushNotification && this.createTimeInMillis == ((PushNotification)o).createTimeInMillis;
    }
    
    @Override
    public int hashCode(){
        // Equal times give equal strings, so this hash stays consistent with equals.
        return String.valueOf(this.createTimeInMillis).hashCode();
    }
}
