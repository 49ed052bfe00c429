/*
 * Records a user seen for a note, with an emotion code where EMOTION_NONE (-1) means no emotion is
 * set.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

/**
 * 可见人
 */
@Table("visitor")
public class Visitor extends AbstractUserSpecEntity{

    public static final int EMOTION_NONE = -1;

    @Column
    public String userId;

    @Column
    public String noteId;

    @Column
    public int emotion;
}
