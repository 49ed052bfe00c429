/*
 * Stores push notifications and reads them newest first by creation time. It keeps at most one row
 * per note or per chat and counts the rows not yet read.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.PushNotification;

import java.util.List;

public class PushDao extends AbstractDao {

    public static List<PushNotification> getAll() {
        return getAll(0);
    }

    /**
     * A limit of 0 or less returns all rows; getAll() passes 0.
     */
    public static List<PushNotification> getAll(int limit) {
        QueryBuilder qb = new QueryBuilder().addDescendOrderBy("create_time_in_millis");
        if (limit > 0) {
            qb.setLimit(limit);
        }
        return getAll(PushNotification.class, qb);
    }

    public static void clear() {
        AbstractDao.clear(PushNotification.class);
    }

    public static int countUnread() {
        // QueryBuilder binds false as 0.
        return countRows(PushNotification.class, new QueryBuilder().addEquals("is_read", false));
    }

    public static void deletePushByNoteId(String noteId) {
        deletePushByColumn("note_id", noteId);
    }

    public static void deletePushByChatId(String chatId) {
        deletePushByColumn("chat_id", chatId);
    }

    private static void deletePushByColumn(String colName, String value) {
        deleteAllByQuery(PushNotification.class, new QueryBuilder().addEquals(colName, value));
    }

    public static boolean insert(PushNotification push) {
        if (push == null) {
            return false;
        }
        // keep only the latest push per note or chat
        if (push.noteId != null && push.noteId.length() > 0) {
            // A note id takes precedence: a push that has both ids replaces only the earlier push
            // for the same note, not the one for the chat.
            deletePushByNoteId(push.noteId);
        }
        else if (push.chatId != null && push.chatId.length() > 0) {
            deletePushByChatId(push.chatId);
        }
        // A push with neither id is inserted without removing anything; any non-null push returns
        // true.
        AbstractDao.insert(push);
        return true;
    }
}
