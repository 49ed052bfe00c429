/*
 * Per-user row of table medalings for one award: recipient and medal ids, class user id,
 * description, sender name, creation time and star value.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

import java.util.Calendar;

@Table("medalings")
public class Medaling extends AbstractUserSpecEntity {
    @Column
    public String id;
    @Column
    public String userId;
    @Column
    public String medalId;
    @Column
    public String classUserId;
    @Column
    public String desc;
    @Column
    public String senderName;
    @Column
    public Calendar createAt;
    @Column
    public int star;
    
}
