/*
 * Holds a stored comment on a note, with a type from the text, voice, repost and preset constants.
 * It also decides whether the current user may reply to the comment's author. The voice
 * attachment, operator and repost text fields carry no column mark, so they are not saved with the
 * row.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.UserDao;

import java.util.Calendar;

@Table("comment")
public class Comment extends AbstractEntity {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_VOICE = 1;
    public static final int TYPE_REPOST = 2;
    public static final int TYPE_PRESET_NOTE = 3;

    @Column
    public String noteId;

    @Column
    public String userId;

    @Column
    public String replyUserId;

    @Column
    public String text;

    @Column
    public int type;

    @Column
    public int len;

    @Column
    public String location;

    @Column
    public Calendar createAt;

    public String voiceCmtAttach;

    public String operator;
    public String repostText;

    public Comment() {
    }

    /**
     * createAt is set to the moment of construction.
     */
    public Comment(String noteId, String userId, String text, String location,
            int type, int len) {
        this.noteId = noteId;
        this.userId = userId;
        this.text = text;
        this.type = type;
        this.len = len;
        this.location = location;
        this.createAt = Calendar.getInstance();
        this.createAt.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * Reply is allowed only when the author is set, is not the current user, can be found and is
     * not of type TYPE_ORG. Every other case returns false.
     */
    public boolean canReply() {
        if (userId == null || userId.equals(AccountDao.getCurrentUserId())) {
            return false;
        }
        User reply = UserDao.getUserByID(userId);
        if (reply == null) {
            return false;
        } else if (reply.type == User.TYPE_ORG) {
            return false;
        }
        return true;
    }
}
