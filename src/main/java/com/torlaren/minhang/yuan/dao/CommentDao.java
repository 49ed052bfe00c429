/*
 * Reads and deletes comments attached to a note, identified by note id and create_at timestamp in
 * milliseconds. Lists come back oldest first.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.Comment;

import java.util.Calendar;
import java.util.List;

public class CommentDao extends AbstractDao {
    /**
     * Matches one comment by exact millisecond time, so createAt must carry the same milliseconds
     * that were stored for the comment.
     */
    public static Comment getObject(String noteId, Calendar createAt) {
        return getObject(Comment.class, "note_id=? and create_at=?", new String[]{noteId, String.valueOf(createAt.getTimeInMillis())});
    }

    public static List<Comment> getCommentsByNoteID(String noteId){
        return AbstractDao.getAll(Comment.class, false,
                    "note_id=?", new String[]{String.valueOf(noteId)},
                    null, null,"create_at asc",null);
    }

    /**
     * Ascending order with limit 1 gives the earliest comment, or null for a note with none.
     */
    public static Comment getFirstCommentsByNoteID(String noteId){

        List<Comment> result = AbstractDao.getAll(Comment.class, false,
                "note_id=?", new String[]{String.valueOf(noteId)},
                null, null,"create_at asc","1");

        return (result != null && result.size() > 0) ? result.get(0) : null;
    }

    public static void deleteCommentByCreateAt(String noteId, long createAt){
        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(Comment.class) +
                " where note_id=? and create_at=?", new String[] {noteId,String.valueOf(createAt)});
	}

    /**
     * Both bounds are exclusive and at most 100 rows return. For example, since 100 and until 200
     * yield comments created from 101 to 199, oldest first.
     */
    public static List<Comment> loadMoreComment(String noteId, long since, long until) {
        return AbstractDao.getAll(Comment.class, false,
                "note_id=? and create_at>? and create_at<?",
                new String[]{String.valueOf(noteId),String.valueOf(since),String.valueOf(until)},
                null, null,"create_at asc","100");
    }

    /**
     * Removes every comment of the note in one delete call.
     */
    public static void deleteCommentByNoteId(String noteId) {
        HztApp.database.delete(PersistenceHelper.getTableName(Comment.class),
                "note_id=?", new String[]{noteId});
    }
}
