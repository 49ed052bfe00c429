/*
 * Comment on a topic, holding its author, an optional reply target and a rule for whether the
 * signed-in account may reply to it.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.UserDao;

import java.util.Calendar;

@Table("topic_comment")
public class TopicComment extends AbstractEntity {

    public static final int TYPE_TEXT_TOPIC_COMMENT = 0;

    @Column
    public String topicId;

    @Column
    public String userId;

    @Column
    public String text;

    @Column
    public Calendar createAt;

    @Column
    public String replyUserId;

    @Column
    public int type;
    
    public boolean canReply(){
        boolean canR = false;
        // A reply is allowed only when the author is set, is not the current user, is found in the
        // local UserDao, and is not an organisation; an author missing from local storage gives
        // false.
        if(this.userId != null && !this.userId.equals(AccountDao.getCurrentUserId()))
        {
            User user = UserDao.getUserByID(this.userId);
            if(user != null && user.type != User.TYPE_ORG)
            {
                canR = true;
            }
        }
        return canR;
    }
}
