/*
 * Per-user row of table forum_extra carrying a forum id, a version number, a kind flag
 * (TYPE_UNREAD or TYPE_FORUM) and an unread count.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("forum_extra")
public class ForumExtra extends AbstractUserSpecEntity {
    public static final int TYPE_FORUM = 2;
    public static final int TYPE_UNREAD = 1;

    @Column
    public int version;

    @Column
    public String forumId;

    @Column
    public int type;

    @Column
    public int unread;


}
