/*
 * Either fetches the current user's notices and merges them into NoticeDao, or deletes one notice
 * on the server and then locally. The constructor chosen sets optType and the HTTP method. getURL
 * builds the list query or the delete path from optType, and handleJson does the matching DAO work
 * once a response arrives. A fetch also records the server's unread count, read afterwards through
 * getUnreadNoticesCounts, and clears a notification.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.NoticeDao;
import com.torlaren.minhang.yuan.entity.Notice;
import com.torlaren.minhang.yuan.util.NotificationUtil;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeProtocol extends JSONProtocol {

    private static final String GET_NOTICES_URL = "s/me/notices";
    private static final String DELETE_NOTICE_URL = "s/notice/";
    /**
     * A null since or until, or a count of 0, is left out of the query.
     */
    Calendar since;

    Calendar until;

    int count;

    int unread;
    
    public static final int PER_FETCH_NOTICES_COUNT_MAX = 30;
    
    private static final int TYPE_GET_NOTICE = 0;
    private static final int TYPE_DELETE_NOTICE = 1;
    
    int optType;
    
    // 删除推送
    String id;
    
    // =============== 构造函数,用于接收网络,并插入DB
    public NoticeProtocol(Calendar since, Calendar until, int count) {
        this.since = since;
        this.until = until;
        this.count = count;
        optType = TYPE_GET_NOTICE;
        method = Method.GET;
    }
    
    public NoticeProtocol(String id) {
        this.id = id;
        optType = TYPE_DELETE_NOTICE;
        method = Method.DELETE;
    }
    
    @Override
	protected void handleJson(JSONObject object) throws Exception {
        if (optType == TYPE_GET_NOTICE) {
            // Check the resonse
            if (object == null) {
                // A null body skips both the unread update and the notification clearing.
                return;
            }
            unread = object.optInt("unread");
            JSONArray notices = object.optJSONArray("data");
            if (notices != null) {
                Notice dbNotice = null;
                // Notices are upserted by id: an existing row's local identity is copied onto the
                // parsed notice, so update rewrites that row instead of adding a duplicate.
                for (int i = 0; i < notices.length(); i++) {
                    JSONObject jsonNotice = notices.optJSONObject(i);
                    Notice notice = parseNotice(jsonNotice);

                    dbNotice = NoticeDao.getNoticeByID(notice.id);
                    if (dbNotice == null) {
                        NoticeDao.insert(notice);
                    } else {
                        notice.identity = dbNotice.identity;
                        NoticeDao.update(notice);
                    }
                }
           	}
           	NotificationUtil.clearNotification(4);
        } else {
            // Runs after the server has answered the delete; a notice that is not stored locally
            // is ignored.
            Notice notice = NoticeDao.getNoticeByID(id);
            if (notice != null) {
                NoticeDao.delete(notice);
            }
        }
    }

    /**
     * 获取各个类型的通知信息
     */

    @Override
    protected String getURL() {
        StringBuffer url = new StringBuffer();
        if (optType == TYPE_GET_NOTICE) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("?");
            if (since != null || until != null || count != 0) {
                if (since != null) {
                    sbuf.append("since=").append(String.valueOf(since.getTimeInMillis()))
                            .append("&");
                }

                if (until != null) {
                    sbuf.append("until=").append(String.valueOf(until.getTimeInMillis()))
                            .append("&");
                }

                if (count != 0) {
                    sbuf.append("count=").append(String.valueOf(count)).append("&");
                }
            }
            // Drops the last character: the trailing '&' after parameters, or the lone '?' when
            // none were set. So count 30 alone gives "s/me/notices?count=30", and no parameters
            // gives "s/me/notices".
            sbuf.deleteCharAt(sbuf.length() - 1);           
            url.append(GET_NOTICES_URL).append(sbuf.toString());
        } else {
            url.append(DELETE_NOTICE_URL).append(id);
        }
        return HztApp.SYSTEM_HOST + url.toString();
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Do nothing here
    }

    /**
     * Returns 0 until a fetch response has been handled; optInt also gives 0 when the response has
     * no unread field.
     */
    public int getUnreadNoticesCounts() {
        return unread;
    }

}
