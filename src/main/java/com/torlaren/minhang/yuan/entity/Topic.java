/*
 * Forum topic row with author, title, text, type, comment count and creation time. The comments
 * array carries no @Column mark, unlike the other fields.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

import java.util.Calendar;

import org.json.JSONArray;

@Table("topic")
public class Topic extends AbstractEntity {
    public static final int TYPE_TEXT_TOPIC = 0;

    @Column
    public String topicId;

    @Column
    public String forumId;

    @Column
    public String userId;

    @Column
    public String title;

    @Column
    public String text;
    
    @Column
    public int type;

    @Column
    public int commentCount;

    @Column
    public int v;

    @Column
    public Calendar createAt;
    
    public JSONArray comments;
}
