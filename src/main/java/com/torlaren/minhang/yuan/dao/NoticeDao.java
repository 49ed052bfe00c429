/*
 * Queries Notice rows for the current account, newest first, so a feed can load the latest page
 * and then page forward or backward by creation time. Every query filters on account_id and
 * compares create_at as epoch milliseconds passed as a string bind argument.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.AbstractUserSpecEntity;
import com.torlaren.minhang.yuan.entity.Notice;

import java.util.Calendar;
import java.util.List;

public class NoticeDao extends AbstractDao {

    public static Notice getNoticeByID(String id) {
        Notice notice = getObject(Notice.class, "id=?", new String[] { id });
        return notice;
    }


    public static List<Notice> getLatestNotices(boolean newMessage) {
        // Returns one row when only checking for a new message, otherwise a page of 20.
        int pagesize = newMessage ? 1 : 20;

        return getAll(Notice.class, false,
                "account_id=?", new String[] {
                        String.valueOf(AbstractUserSpecEntity.buildAccountIdentity())
                }, null, null, "create_at desc", String.valueOf(pagesize));
    }

    public static List<Notice> getNewerNotices(Calendar after) {
        // Returns every newer notice with no limit, unlike the older-page query, which is capped
        // at 20.
        return getAll(Notice.class, false,
                "account_id=? and create_at > ?", new String[]{
                        String.valueOf(AbstractUserSpecEntity.buildAccountIdentity()), String.valueOf(after.getTimeInMillis()) }, null, null, "create_at desc", null);
    }

    public static List<Notice> getOlderNotices(Calendar before) {
        return getAll(Notice.class, false,
                "account_id=? and create_at < ?", new String[]{
                        String.valueOf(AbstractUserSpecEntity.buildAccountIdentity()), String.valueOf(before.getTimeInMillis()) }, null, null, "create_at desc", String.valueOf(20));
    }

}
