/*
 * Builds HTTP requests for chat operations against HztApp.SYSTEM_HOST, sends them, and stores the
 * JSON replies in the local database. Each static factory calls one constructor that sets mType,
 * the HTTP method and only the fields that request needs. getURL, getParams and handleJson then
 * switch on mType, so a field that one request type reads stays unset for the others. execute
 * uploads any attached file and stores the result in mAttachment before super.execute sends the
 * request. Reply handlers write Chat, ChatEntry and ChatExtra rows through the DAO classes and
 * pass the user IDs they find to UserProtocol.fetchUsers; getters expose values taken from the
 * reply.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.util.NotificationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatProtocol extends JSONProtocol {

    /**
     * Paths are relative to HztApp.SYSTEM_HOST, and getURL fills each %s with String.format. Some
     * paths are identical, such as CHAT_GET_URL and CHAT_DEL_URL, or the entry list and entry send
     * paths, so only the HTTP method set by the constructor tells those requests apart.
     */
    public static final String CHAT_LIST_GET_URL = "s/home/chat"; // GET
    public static final String CHAT_NEW_URL = "s/chat"; // POST
    public static final String CHAT_GET_URL = "s/chat/%s"; // GET
    public static final String CHAT_GET_SINGLE_URL = "s/user/%s/chat"; // GET
    public static final String CHAT_DEL_URL = "s/chat/%s"; // DELETE
    public static final String CHAT_MEMBER_ADD_URL = "s/chat/%s/user"; // POST
    public static final String CHAT_MEMBER_DEL_URL = "s/chat/%s/user/%s"; // DELETE
    public static final String CHAT_MEMBER_GET_URL = "s/chat/%s/members"; // GET
    public static final String CHAT_NAME_MODIFY_URL = "s/chat/%s/name"; // POST
    public static final String CHAT_ENTRY_LIST_GET_URL = "s/chat/%s/entry"; // GET
    public static final String CHAT_ENTRY_SEND_URL = "s/chat/%s/entry"; // POST
    public static final String CHAT_ENTRY_SEND_SINGLE_URL = "s/user/%s/entry"; // POST
    public static final String CHAT_ENTRY_DEL_URL = "s/chat/%s/entry/%s"; // DELETE
    public static final String CHAT_SETTING_URL = "s/y/doodle/setting"; // GET / POST
    /**
     * The constructors give both of these requests GET, and their query strings are added in
     * getURL.
     */
    public static final String CHAT_SETTING_NAME_VISIABLE = "s/chat/%s/config/showName";
    public static final String CHAT_CLEAN_HISTORY = "s/chat/%s/removeHistory";

    /**
     * Request kinds stored in mType; getURL, getParams and handleJson dispatch on them, so each
     * value must stay distinct.
     */
    private static final int TYPE_CHAT_LIST_GET = 1;
    private static final int TYPE_CHAT_NEW = 2;
    private static final int TYPE_CHAT_GET = 3;
    private static final int TYPE_CHAT_GET_SINGLE = 4;
    private static final int TYPE_CHAT_DEL = 5;
    private static final int TYPE_CHAT_MEMBER_ADD = 6;
    private static final int TYPE_CHAT_MEMBER_DEL = 7;
    private static final int TYPE_CHAT_MEMBER_GET = 8;
    private static final int TYPE_CHAT_NAME_MODIFY = 9;
    private static final int TYPE_CHAT_ENTRY_LIST_GET = 10;
    private static final int TYPE_CHAT_ENTRY_SEND = 11;
    private static final int TYPE_CHAT_ENTRY_SEND_SINGLE = 12;
    private static final int TYPE_CHAT_ENTRY_DEL = 13;
    private static final int TYPE_CHAT_SETTING_SET = 14;
    private static final int TYPE_CHAT_SETTING_GET = 15;
    private static final int TYPE_CHAT_NAME_VISIABLE = 16;
    private static final int TYPE_CHAT_CLEAN_HISTORY = 17;

    /**
     * This class does not apply this limit itself; the count given to getChatEntryList goes into
     * the URL unchanged.
     */
    public static final int PER_FETCH_CHAT_ENTRY_COUNT_MAX = 30;

    private int mType;
    private String mChatName;
    /**
     * Sent as "id" when creating a chat and as "userId" when adding members.
     */
    private List<String> mMemberIds;
    /**
     * Zero means no count parameter is added to the entry list URL.
     */
    private int mCount;
    /**
     * A null value leaves out its query parameter; a non-null mSince also controls pruning of
     * cached entries in handlePaserChatEntryList.
     */
    private Calendar mSince;
    private Calendar mUntil;
    /**
     * When true, every cached entry of the chat is deleted before the reply's entries are stored.
     */
    private boolean mIsFirstLoad;

    /**
     * Compared with Chat.CHAT_TYPE_MULTIPLE to choose the send URL, and with Chat.CHAT_TYPE_SINGLE
     * to decide whether chatId goes in the body.
     */
    private int mChatType;
    private int mChatEntryType;
    private String mChatId;
    /**
     * Filled by execute from the upload result before the request is sent.
     */
    private String mAttachment;
    private String mContent;
    private String mLoc;
    /**
     * For entry type 2 this value is passed as the upload width.
     */
    private int mLen;

    private String mMemberId;
    /**
     * Target user for the single-chat detail URL and the single-chat send URL.
     */
    private String mUserId;
    private String mChatEntryId;
    /**
     * Chat IDs that restrict the chat list fetch. Null or empty means a full fetch, and only a
     * full fetch removes stale ChatExtra rows.
     */
    private List<String> mChatIds;
    private String mFilePath;

    /**
     * Sent as setting values for a settings set, overwritten from the reply for a settings get,
     * and 0 for every other request type.
     */
    private int mFlag_m = 0;
    private int mFlag_t = 0;
    private int mFlag_c = 0;

    private boolean mIsShowName = false;

    /**
     * Only the clean-history request uses this value, as historyDate in milliseconds.
     */
    private Calendar mLatestTime;

    /**
     * Only TYPE_CHAT_SETTING_SET keeps the three flags and uses POST. Any other type uses GET, and
     * its flags stay 0 until a reply sets them.
     */
    public ChatProtocol(int type, int flag_m, int flag_t, int flag_c) {
        mType = type;
        if (type == TYPE_CHAT_SETTING_SET) {
            mFlag_m = flag_m;
            mFlag_t = flag_t;
            mFlag_c = flag_c;
            method = Method.POST;
        } else {
            method = Method.GET;
        }
    }

    /**
     * 获取会话列表 GET s/home/chat
     */
    public static ChatProtocol getChatList(Collection<String> needUpchatIds) {
        // The IDs are copied into a new ArrayList, so later changes to the caller's collection do
        // not alter the request; null stays null.
        return new ChatProtocol(needUpchatIds == null ? null : new ArrayList<String>(needUpchatIds));
    }

    private ChatProtocol(List<String> needUpchatIds) {
        mType = TYPE_CHAT_LIST_GET;
        method = Method.GET;
        mChatIds = needUpchatIds;
    }

    /**
     * 创建一个聊天 POST /s/chat
     */
    public static ChatProtocol newChat(List<String> memberIds) {
        return new ChatProtocol(TYPE_CHAT_NEW, memberIds);
    }

    /**
     * Only newChat uses this constructor, and the request is always a POST.
     */
    private ChatProtocol(int type, List<String> memberIds) {
        this.mType = type;
        this.mMemberIds = memberIds;
        method = Method.POST;
    }

    /**
     * 获取聊天详细 GET /s/chat/:chatId
     */
    public static ChatProtocol getChatDetail(String chatId) {
        return new ChatProtocol(TYPE_CHAT_GET, chatId);
    }

    /**
     * 获取单聊天详细 GET /s/user/:Id/chat
     */
    public static ChatProtocol getChatSingleDetail(String userId) {
        return new ChatProtocol(TYPE_CHAT_GET_SINGLE, userId);
    }

    /**
     * 增加聊天成员 POST /s/chat/:chatId/user
     */
    public static ChatProtocol addChatMember(String chatId, List<String> memberIds) {
        return new ChatProtocol(TYPE_CHAT_MEMBER_ADD, chatId, memberIds);
    }

    /**
     * Chosen over the (int, String, String) overload because the third argument's static type is
     * List.
     */
    private ChatProtocol(int type, String chatId, List<String> memberIds) {
        this.mType = type;
        this.mChatId = chatId;
        this.mMemberIds = memberIds;
        method = Method.POST;
    }

    /**
     * 删除聊天成员 DELETE /s/chat/:chatId/user/:userId
     */
    public static ChatProtocol deleteChatMember(String chatId, String userId) {
        return new ChatProtocol(TYPE_CHAT_MEMBER_DEL, chatId, userId);
    }

    /**
     * 获取群成员 GET /s/chat/{chatId}/members
     */
    public static ChatProtocol getChatMember(String chatId) {
        return new ChatProtocol(TYPE_CHAT_MEMBER_GET, chatId);
    }

    /**
     * The single string becomes mUserId for TYPE_CHAT_GET_SINGLE and mChatId for the other three
     * types. getURL reads the matching field, so a wrong pairing would format "null" into the
     * path.
     */
    private ChatProtocol(int type, String chatId) {
        this.mType = type;
        if (type == TYPE_CHAT_GET) {
            this.method = Method.GET;
            this.mChatId = chatId;
        } else if (type == TYPE_CHAT_GET_SINGLE) {
            this.method = Method.GET;
            this.mUserId = chatId;
        } else if (type == TYPE_CHAT_DEL) {
            this.method = Method.DELETE;
            this.mChatId = chatId;
        } else if (type == TYPE_CHAT_MEMBER_GET) {
            this.method = Method.GET;
            this.mChatId = chatId;
        }
    }

    /**
     * 修改聊天组名 POST /s/chat/{chatId}/name
     */
    public static ChatProtocol modifyChatName(String chatId, String chatName) {
        return new ChatProtocol(TYPE_CHAT_NAME_MODIFY, chatId, chatName);
    }

    /**
     * 删除一个聊天 DELETE /s/chat/:chatId
     */
    public static ChatProtocol deleteChat(String chatId) {
        return new ChatProtocol(TYPE_CHAT_DEL, chatId);
    }

    /**
     * Null since or until, or a count of 0, leaves that query parameter out. isFirstLoad true
     * replaces the cached entries of the chat instead of merging into them.
     */
    public static ChatProtocol getChatEntryList(String chatId, int count, Calendar since,
            Calendar until, boolean isFirstLoad) {
        return new ChatProtocol(chatId, count, since, until, isFirstLoad);
    }

    private ChatProtocol(String chatId, int count, Calendar since, Calendar until,
            boolean isFirstLoad) {
        mChatId = chatId;
        mCount = count;
        mSince = since;
        mUntil = until;
        mIsFirstLoad = isFirstLoad;
        this.method = Method.GET;
        mType = TYPE_CHAT_ENTRY_LIST_GET;
    }

    /**
     * POST s/chat/:chatId/entry
     */
    public static ChatProtocol sendChatEntry(int chatType, int chatEntryType, String chatId,
            String content, String filePath, String loc, int len, String userId) {
        return new ChatProtocol(chatType, chatEntryType, chatId, content, filePath, loc, len,
                userId);
    }

    /**
     * Chat.CHAT_TYPE_MULTIPLE posts to the chat path using mChatId. Any other chatType posts to
     * the user path using mUserId, and only that single-send reply is parsed by handleJson.
     */
    private ChatProtocol(int chatType, int chatEntryType, String chatId, String content,
            String filePath, String loc, int len, String userId) {
        if (chatType == Chat.CHAT_TYPE_MULTIPLE) {
            this.mType = TYPE_CHAT_ENTRY_SEND;
        } else {
            this.mType = TYPE_CHAT_ENTRY_SEND_SINGLE;
        }
        mChatType = chatType;
        mChatEntryType = chatEntryType;
        mChatId = chatId;
        mFilePath = filePath;
        mContent = content;
        mLoc = loc;
        mLen = len;
        mUserId = userId;
        method = Method.POST;
    }

    /**
     * DELETE /s/chat/{chatId}/entry/{chatEntryId}
     */
    public static ChatProtocol deleteChatEntry(String chatId, String chatEntryId) {
        return new ChatProtocol(TYPE_CHAT_ENTRY_DEL, chatId, chatEntryId);
    }

    /**
     * The third argument means different things by type: a member ID for member delete, an entry
     * ID for entry delete, and the new name for a rename. modifyChatName reaches this overload
     * because chatName is a String.
     */
    private ChatProtocol(int type, String chatId, String userId) {
        this.mType = type;
        if (type == TYPE_CHAT_MEMBER_DEL) {
            this.method = Method.DELETE;
            this.mChatId = chatId;
            this.mMemberId = userId;
        } else if (type == TYPE_CHAT_ENTRY_DEL) {
            this.method = Method.DELETE;
            this.mChatId = chatId;
            this.mChatEntryId = userId;
        } else if (type == TYPE_CHAT_NAME_MODIFY) {
            this.method = Method.POST;
            this.mChatId = chatId;
            this.mChatName = userId;
        }
    }

    /**
     * The method is set to GET for any type. The boolean reaches the server only through the flag
     * query parameter built in getURL.
     */
    public ChatProtocol(int type, boolean isShowName, String chatId) {
        this.mType = type;
        this.mIsShowName = isShowName;
        this.mChatId = chatId;
        this.method = Method.GET;
    }

    /**
     * GET /s/chat/:chatId/config/showName
     */
    public static ChatProtocol setChatNameVisiable(boolean isSetShowName, String chatId) {
        return new ChatProtocol(TYPE_CHAT_NAME_VISIABLE, isSetShowName, chatId);
    }

    /**
     * GET /s/chat/:chatId/removeHistory
     */
    public static ChatProtocol cleanChatHistory(String chatId, Calendar latestTime) {
        // A null latestTime sends the request without a historyDate parameter.
        return new ChatProtocol(TYPE_CHAT_CLEAN_HISTORY, chatId, latestTime);
    }

    /**
     * Chosen over the String-valued overload because the third argument is a Calendar.
     */
    private ChatProtocol(int type, String chatId, Calendar latestTime) {
        this.mType = type;
        this.method = Method.GET;
        this.mChatId = chatId;
        this.mLatestTime = latestTime;
    }

    /**
     * The flags are posted as setting[m], setting[t] and coEduEnabled by getParams.
     */
    public static ChatProtocol setSettings(int flag_m, int flag_t, int flag_c) {
        return new ChatProtocol(TYPE_CHAT_SETTING_SET, flag_m, flag_t, flag_c);
    }

    /**
     * Flags are not stored for a GET type; handleJson fills them from the reply, and the caller
     * reads them through the getters.
     */
    public static ChatProtocol getSettings() {
        return new ChatProtocol(TYPE_CHAT_SETTING_GET, 0, 0, 0);
    }

    /**
     * Clears notification 10 for every reply before dispatching. Chat delete, multi-chat send,
     * entry delete, settings set, name visibility and history clean match no branch, so those
     * replies store nothing.
     */
    @Override
    protected void handleJson(JSONObject rootObj) throws Exception {
        NotificationUtil.clearNotification(10);
        if (mType == TYPE_CHAT_LIST_GET) {
            handlePaserChatList(rootObj);
        } else if (mType == TYPE_CHAT_ENTRY_LIST_GET) {
            handlePaserChatEntryList(rootObj);
        } else if (mType == TYPE_CHAT_NEW) {
            handleParserChatNew(rootObj);
        } else if (mType == TYPE_CHAT_NAME_MODIFY || mType == TYPE_CHAT_MEMBER_ADD
                || mType == TYPE_CHAT_MEMBER_DEL) {
            handlePaserChat(rootObj);
        } else if (mType == TYPE_CHAT_GET || mType == TYPE_CHAT_GET_SINGLE) {
            handlePaserChatGet(rootObj);
        } else if (mType == TYPE_CHAT_MEMBER_GET) {
            handlePaserChatMemberGet(rootObj);
        } else if (mType == TYPE_CHAT_ENTRY_SEND_SINGLE) {
            handlePaserSendChatEntry(rootObj);
        } else if (mType == TYPE_CHAT_SETTING_GET) {
            // Any key missing from "data" defaults to 1. The values are written to the profile and
            // kept in the fields for the getters.
            if (rootObj != null) {
                JSONObject ob = rootObj.optJSONObject("data");
                mFlag_m = ob.optInt("m", 1);
                mFlag_t = ob.optInt("t", 1);
                mFlag_c = ob.optInt("coEduEnabled", 1);
                ProfileDao.updateChatSetting(mFlag_m, mFlag_t, mFlag_c);
            }
        }
    }

    /**
     * Every branch prepends HztApp.SYSTEM_HOST. A type with no case returns null.
     */
    @Override
    protected String getURL() {
        String url = null;
        switch (mType) {
            case TYPE_CHAT_LIST_GET:
                url = HztApp.SYSTEM_HOST + CHAT_LIST_GET_URL;
                // The ID list is appended only when it is non-empty, so a full fetch uses the bare
                // path.
                if (mChatIds != null && mChatIds.size() > 0) {
                    url += genMultipleParams("id", mChatIds);
                }
                break;
            case TYPE_CHAT_NEW:
                url = HztApp.SYSTEM_HOST + CHAT_NEW_URL;
                break;
            case TYPE_CHAT_GET:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_GET_URL, mChatId);
                break;
            case TYPE_CHAT_GET_SINGLE:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_GET_SINGLE_URL, mUserId);
                break;
            case TYPE_CHAT_DEL:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_DEL_URL, mChatId);
                break;
            case TYPE_CHAT_MEMBER_ADD:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_MEMBER_ADD_URL, mChatId);
                break;
            case TYPE_CHAT_MEMBER_DEL:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_MEMBER_DEL_URL, mChatId, mMemberId);
                break;
            case TYPE_CHAT_MEMBER_GET:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_MEMBER_GET_URL, mChatId);
                break;
            case TYPE_CHAT_NAME_MODIFY:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_NAME_MODIFY_URL, mChatId);
                break;
            case TYPE_CHAT_ENTRY_LIST_GET: {
                StringBuffer sbuf = new StringBuffer();
                // The "?" and its parameters are added only if at least one parameter exists. Each
                // parameter ends with "&", and the last "&" is then removed. Example: since 1000
                // ms, until null, count 30 gives "?" + "since=1000&" + "count=30&", which becomes
                // "?since=1000&count=30".
                if (mSince != null || mUntil != null || mCount != 0) {
                    sbuf.append("?");
                    if (mSince != null) {
                        sbuf.append("since=").append(String.valueOf(mSince.getTimeInMillis()))
                                .append("&");
                    }
                    if (mUntil != null) {
                        sbuf.append("until=").append(String.valueOf(mUntil.getTimeInMillis()))
                                .append("&");
                    }
                    if (mCount != 0) {
                        sbuf.append("count=").append(String.valueOf(mCount)).append("&");
                    }
                    // This is safe because entering the block guarantees at least one parameter,
                    // and so at least one trailing "&".
                    sbuf.deleteCharAt(sbuf.length() - 1);
                }

                String subUrl = String.format(CHAT_ENTRY_LIST_GET_URL, mChatId);
                subUrl += sbuf.toString();

                url = HztApp.SYSTEM_HOST + subUrl;
            }
                break;
            case TYPE_CHAT_ENTRY_SEND:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_ENTRY_SEND_URL, mChatId);
                break;
            case TYPE_CHAT_ENTRY_SEND_SINGLE:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_ENTRY_SEND_SINGLE_URL, mUserId);
                break;
            case TYPE_CHAT_ENTRY_DEL:
                url = HztApp.SYSTEM_HOST + String.format(CHAT_ENTRY_DEL_URL, mChatId, mChatEntryId);
                break;
            // Set and get share this path and differ only by POST versus GET.
            case TYPE_CHAT_SETTING_SET:
            case TYPE_CHAT_SETTING_GET:
                url = HztApp.SYSTEM_HOST + CHAT_SETTING_URL;
                break;
            case TYPE_CHAT_NAME_VISIABLE: {
                StringBuffer sb = new StringBuffer();
                // Example: mIsShowName true with chat "abc" gives
                // "s/chat/abc/config/showName?flag=1".
                sb.append("?flag=");
                if (mIsShowName) {
                    sb.append(1);
                } else {
                    sb.append(0);
                }
                String nameVisiableUrl = String.format(CHAT_SETTING_NAME_VISIABLE, mChatId);
                nameVisiableUrl += sb.toString();
                url = HztApp.SYSTEM_HOST + nameVisiableUrl;
            }
                break;
            case TYPE_CHAT_CLEAN_HISTORY: {
                StringBuffer clSb = new StringBuffer();
                // The cutoff is sent as epoch milliseconds; with no cutoff the path has no query
                // string.
                if (mLatestTime != null) {
                    clSb.append("?historyDate=").append(String.valueOf(mLatestTime.getTimeInMillis()));
                }
                String cleanHistoryUrl = String.format(CHAT_CLEAN_HISTORY, mChatId);
                cleanHistoryUrl += clSb.toString();
                url = HztApp.SYSTEM_HOST + cleanHistoryUrl;
            }
                break;
        }
        return url;
    }

    /**
     * 执行网络请求
     */
    @Override
    public void execute() throws Exception {
        // An upload happens only for a non-empty path and entry types 2, 3 or 4, which map to
        // upload types 97, 105 and 118. Type 2 passes mLen as the width, and every other width and
        // height stays -1.
        if (mFilePath != null && mFilePath.length() > 0) {
            int type = -1;
            int width = -1;
            int height = -1;
            if (mChatEntryType == 2) {
                type = 97;
                width = mLen;
            } else if (mChatEntryType == 3) {
                type = 105;
            } else if (mChatEntryType == 4) {
                type = 118;
            }

            if (type != -1) {
                // Type 118 uses the 52428800 limit, and types 97 and 105 use 512000.
                long maxSize = 512000L;
                if (type == 118) {
                    maxSize = 52428800L;
                }
                FileUploadTask fileTask = new FileUploadTask(type, mFilePath, width, height, null,
                        maxSize);
                // This runs before super.execute so that mAttachment is set before the request is
                // sent. An exception from the upload leaves execute before the entry is posted.
                fileTask.execute();
                mAttachment = fileTask.getResultObj().toString();
            }
        }

        super.execute();

        // This step is reached only if the request did not throw. The local file is deleted for
        // type 4 files that VideoManager reports as temporary, for every type 2 file, and for any
        // path inside ImageManager's temp directory. A failed delete is ignored.
        if (mFilePath != null) {
            try {
                if ((mChatEntryType == 4 && VideoManager.getInstance()
                        .isTempFile(mFilePath))
                        || mChatEntryType == 2
                        || mFilePath.contains(ImageManager.getTempDirectory())) {
                    new File(mFilePath).delete();
                }
            } catch (SecurityException e) {
                // ignore
            }
        }
    }

    /**
     * Only request types with a body add parameters; GET and DELETE types leave params empty.
     */
    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_CHAT_NEW) {
            params.put("id", mMemberIds);
        } else if (mType == TYPE_CHAT_ENTRY_SEND || mType == TYPE_CHAT_ENTRY_SEND_SINGLE) {
            params.put("type", mChatEntryType);
            if (mContent != null) {
                params.put("content", mContent);
            }
            // A multi-chat send carries the chat ID in its path. A single-chat send addresses the
            // user, so the chat ID goes in the body when it is known and non-empty.
            if (mChatType == Chat.CHAT_TYPE_SINGLE && mChatId != null && mChatId.length() > 0) {
                params.put("chatId", mChatId);
            }
            // The attachment is sent only for the entry types that execute uploads, and only when
            // an upload produced a result.
            if ((mChatEntryType == 4
                    || mChatEntryType == 3
                    || mChatEntryType == 2) && mAttachment != null) {
                params.put("attachment", mAttachment);
            }
            if (mLoc != null) {
                params.put("loc", mLoc);
            }
        } else if (mType == TYPE_CHAT_NAME_MODIFY) {
            params.put("name", mChatName);
        } else if (mType == TYPE_CHAT_MEMBER_ADD) {
            params.put("userId", mMemberIds);
        } else if (mType == TYPE_CHAT_SETTING_SET) {
            params.put("setting[m]", mFlag_m);
            params.put("setting[t]", mFlag_t);
            params.put("coEduEnabled", mFlag_c);
        }
    }

    /**
     * All writes run in one transaction. If anything throws before setTransactionSuccessful,
     * endTransaction in the finally block rolls back every chat, entry and ChatExtra change from
     * this reply.
     */
    private void handlePaserChatList(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            JSONArray jsonArray = obFriends.optJSONArray("data");
            Set<String> userIds = new HashSet<String>();
            try {
                HztApp.database.beginTransaction();
                if (jsonArray != null) {
                    List<String> needDelChatIds = new ArrayList<String>();
                    // On a full fetch, every chat that has a type 2 ChatExtra row starts as a
                    // deletion candidate, and each chat in the reply is taken off the list.
                    // Example: local A, B and C with a reply of A and C means B's row is removed
                    // at the end.
                    if (mChatIds == null || mChatIds.size() == 0) {
                        List<ChatExtra> chatExtrasOld = ChatExtraDao.getAllChatExtra(2);
                        if (chatExtrasOld != null && chatExtrasOld.size() > 0) {
                            for (ChatExtra chatExtra : chatExtrasOld) {
                                needDelChatIds.add(chatExtra.chatId);
                            }
                        }
                    }

                    // User IDs are collected from the first four members, owner, schoolUserId,
                    // clsUserId, and the last entry's user and extUser. A Set is used, so a user
                    // seen in several chats is fetched once.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject chatObject = jsonArray.optJSONObject(i);
                        JSONArray jsonMembers = chatObject.optJSONArray("members");
                        if (jsonMembers != null) {
                            List<String> members = parseStringArray(jsonMembers);
                            if (members != null && members.size() > 0) {
                                for (int j = 0; j < 4 && j < members.size(); j++) {// 只取最前面的四个
                                    String userId = members.get(j);
                                    userIds.add(userId);
                                }
                            }
                        }

                        String ownerId = chatObject.optString("owner");
                        if (ownerId != null) {
                            userIds.add(ownerId);
                        }

                        String schoolUserId = chatObject.optString("schoolUserId");
                        if (schoolUserId != null) {
                            userIds.add(schoolUserId);
                        }

                        String clsUserId = chatObject.optString("clsUserId");
                        if (clsUserId != null) {
                            userIds.add(clsUserId);
                        }

                        Chat chat = parseChat(chatObject);
                        ChatDao.updateChat(chat);

                        if (needDelChatIds.contains(chat.id)) {
                            needDelChatIds.remove(chat.id);
                        }

                        if (chat != null) {
                            JSONObject chatEntryObj = chatObject.optJSONObject("last_ce");
                            if (chatEntryObj != null) {
                                String userId = chatEntryObj.optString("user");
                                if (userId != null) {
                                    userIds.add(userId);
                                }

                                JSONArray jsonExtUsers = chatEntryObj.optJSONArray("extUser");

                                if (jsonExtUsers != null) {
                                    List<String> extUsers = parseStringArray(jsonExtUsers);
                                    if (extUsers != null && extUsers.size() > 0) {
                                        userIds.addAll(extUsers);
                                    }
                                }

                                // The chat's last entry is stored under the chat's own ID, and not
                                // under any ID from the entry object.
                                ChatEntry chatEntry = parseChatEntry(chatEntryObj, chat.id);
                                ChatEntryDao.updateChatEntry(chatEntry);
                            }

                            // The unread count comes from the chat's type 1 ChatExtra row, or -1
                            // if there is none. It is copied into the refreshed type 2 row
                            // together with the chat version.
                            int unread = -1;
                            ChatExtra unreadChatExtra = ChatExtraDao.getChatExtraByChatId(chat.id,
                                    1);
                            if (unreadChatExtra != null) {
                                unread = unreadChatExtra.unread;
                            }

                            ChatExtra chatExtra = new ChatExtra();
                            chatExtra.chatId = chat.id;
                            chatExtra.type = 2;
                            chatExtra.unread = unread;
                            chatExtra.version = chat.version;
                            ChatExtraDao.updateChatExtra(chatExtra);
                        }
                    }

                    // Users are fetched once, after every chat in the reply is stored and still
                    // inside the transaction, using a copy of the collected set.
                    if (userIds.size() > 0) {
                        UserProtocol.fetchUsers(new HashSet<String>(userIds), false);
                    }

                    for(String needDelChatId : needDelChatIds) {
                        ChatExtraDao.removeByChatId(needDelChatId, 2);
                    }
                } else {
                    // With no "data" array, a full fetch drops every type 2 ChatExtra row, while a
                    // filtered fetch leaves them untouched.
                    if (mChatIds == null || mChatIds.size() == 0) {
                        ChatExtraDao.removeAllChatExtra(2);
                    }
                }

                HztApp.database.setTransactionSuccessful();
            } finally {
                HztApp.database.endTransaction();
            }
        }
    }

    private void handlePaserChatEntryList(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            // getJSONArray throws if "data" is missing or not an array. That happens before the
            // transaction starts, so the cache stays unchanged.
            JSONArray jsonArray = obFriends.getJSONArray("data");

            try {
                HztApp.database.beginTransaction();

                if (mIsFirstLoad) {
                    ChatEntryDao.deleteChatEntryByChatId(mChatId);
                }

                // Pruning with deleteChatEntryBySince runs only when mSince is set and no reply
                // entry has a createAt equal to mSince in milliseconds. Example: since 5000 with
                // entries at 6000 and 7000 prunes; an entry at 5000 keeps the cache as it is.
                Boolean deleteDb = true;
                if (mSince == null) {
                    deleteDb = false;
                }
                Set<String> userIds = new HashSet<String>();
                if (jsonArray != null && jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject chatEntryObject = jsonArray.optJSONObject(i);
                        String userId = chatEntryObject.optString("user");
                        if (userId != null) {
                            userIds.add(userId);
                        }

                        JSONArray jsonExtUsers = chatEntryObject.optJSONArray("extUser");
                        if (jsonExtUsers != null) {
                            List<String> extUsers = parseStringArray(jsonExtUsers);
                            if (extUsers != null && extUsers.size() > 0) {
                                userIds.addAll(extUsers);
                            }
                        }

                        // Entries are stored under the requested mChatId, not under an ID read
                        // from the entry.
                        ChatEntry chatEntry = parseChatEntry(chatEntryObject, mChatId);

                        ChatEntryDao.updateChatEntry(chatEntry);
                        if (mSince != null
                                && mSince.getTimeInMillis() == chatEntry.createAt
                                .getTimeInMillis()) {
                            deleteDb = false;
                        }
                    }
                }
                if (deleteDb) {
                    ChatEntryDao.deleteChatEntryBySince(mChatId, mSince.getTimeInMillis());
                }

                if (userIds.size() > 0) {
                    UserProtocol.fetchUsers(userIds, false);
                }
                HztApp.database.setTransactionSuccessful();
            } finally {
                HztApp.database.endTransaction();
            }
        }
    }

    /**
     * Here "data" is an array, and only its first chat is used. mChatId is replaced with the new
     * chat's ID so the caller can read it through getChatId.
     */
    private void handleParserChatNew(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            JSONArray jsonArray = obFriends.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() != 0) {
                JSONObject chatObject = jsonArray.optJSONObject(0);
                if (chatObject != null && chatObject.length() > 0) {
                    Chat chat = parseChat(chatObject);

                    if (chat != null) {
                        mChatId = chat.id;
                        ChatDao.updateChat(chat);
                    }

                }
            }
        }
    }

    /**
     * Handles rename, member add and member delete replies, where "data" is a single chat object.
     * The stored chat replaces the cached one, and mChatId takes the server's ID.
     */
    private void handlePaserChat(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            JSONObject chatObject = obFriends.optJSONObject("data");
            if (chatObject != null && chatObject.length() > 0) {
                Chat chat = parseChat(chatObject);

                if (chat != null) {
                    mChatId = chat.id;
                    ChatDao.updateChat(chat);
                }
            }
        }
    }

    /**
     * All members are fetched here, not only the first four as in the list handler, and they are
     * fetched before the chat itself is stored.
     */
    private void handlePaserChatGet(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            JSONObject chatObject = obFriends.optJSONObject("data");
            if (chatObject != null && chatObject.length() > 0) {
                Set<String> userIds = new HashSet<String>();
                JSONArray jsonMembers = chatObject.optJSONArray("members");
                if (jsonMembers != null) {
                    List<String> members = parseStringArray(jsonMembers);
                    if (members != null && members.size() > 0) {
                        userIds.addAll(members);
                    }
                }

                if (userIds.size() > 0) {
                    UserProtocol.fetchUsers(userIds, false);
                }

                Chat chat = parseChat(chatObject);
                if (chat != null) {
                    mChatId = chat.id;
                    ChatDao.updateChat(chat);
                }
            }
        }

    }

    /**
     * Here "data" is a plain array of member IDs. Passing them through a HashSet drops duplicates,
     * but the stored list then follows hash order, not reply order. An empty array stores nothing,
     * so the cached members stay.
     */
    private void handlePaserChatMemberGet(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            JSONArray jsonArray = obFriends.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() != 0) {
                Set<String> userIds = new HashSet<String>();
                List<String> members = parseStringArray(jsonArray);
                if (members != null && members.size() > 0) {
                    userIds.addAll(members);
                }

                if (userIds.size() > 0) {
                    UserProtocol.fetchUsers(userIds, false);
                    List<String> memberIds = new ArrayList<String>(userIds);
                    ChatDao.updateChatWithMembers(mChatId, memberIds);
                }
            }
        }
    }

    /**
     * The reply's "data" is the new entry with its chat nested inside. mChatId is replaced with
     * the chat's server ID, which getChatId then returns even if no chat ID was known when
     * sending. Without a nested chat, nothing is stored.
     */
    private void handlePaserSendChatEntry(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            JSONObject chatEntryObject = obFriends.optJSONObject("data");
            if (chatEntryObject != null) {
                JSONObject chatObject = chatEntryObject.optJSONObject("chat");
                if (chatObject != null) {
                    Chat chat = parseChat(chatObject);

                    if (chat != null) {
                        mChatId = chat.id;
                        ChatDao.updateChat(chat);

                        ChatEntry chatEntry = parseChatEntry(chatEntryObject, mChatId);
                        ChatEntryDao.updateChatEntry(chatEntry);

                        // The chat's type 2 ChatExtra row is written with unread 0 and the chat's
                        // current version.
                        ChatExtra chatExtra = new ChatExtra();
                        chatExtra.chatId = mChatId;
                        chatExtra.unread = 0;
                        chatExtra.version = chat.version;
                        chatExtra.type = 2;
                        ChatExtraDao.updateChatExtra(chatExtra);
                    }
                }
            }
        }
    }

    private void handlePaserNameVisiableChatEntry(JSONObject rootObject) throws Exception {
        JSONObject obFriends = rootObject;
        if (obFriends != null) {
            JSONObject chatEntryObject = obFriends.optJSONObject("data");
            if (chatEntryObject != null) {
                JSONObject chatObject = chatEntryObject.optJSONObject("chat");
                if (chatObject != null) {
                    parseChat(chatObject);
                }
            }
        }
    }

    /**
     * After a new-chat, rename, member-change, detail or single-send reply, this holds the
     * server's chat ID; otherwise it holds the ID given to the factory.
     */
    public String getChatId() {
        return mChatId;
    }

    /**
     * For a settings get, these values come from the reply; for a settings set, they are the
     * values sent; for any other type they are 0.
     */
    public int getChatMasterFlag() {
        return mFlag_m;
    }

    public int getChatTeacherFlag() {
        return mFlag_t;
    }

    public int getChatClassFlag() {
        return mFlag_c;
    }
}
