/*
 * Row of table notice: id, account id, text, a type code (TYPE_TEXT, TYPE_LINK_INTERNAL or
 * TYPE_LINK_OUTSIDE), a link and a creation time.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

import java.util.Calendar;

@Table("notice")
public class Notice extends AbstractEntity {

    public static final int NOTICE_LOAD_SIZE = 20;
    public static final int TYPE_LINK_INTERNAL = 2;
    public static final int TYPE_LINK_OUTSIDE = 3;
    public static final int TYPE_TEXT = 1;

    @Column
    public String id;

    @Column
    public String accountId;

    @Column
    public String text;

    @Column
    public int type;

    @Column
    public String link;

    @Column
    public Calendar createAt;
}
