/*
 * Per-user row of table medal: id, name, description, icon, two Calendar times, and a count.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

import java.util.Calendar;

@Table("medal")
public class Medal extends AbstractUserSpecEntity {
    @Column
    public String id;
    @Column
    public String name;
    @Column
    public String desc;
    @Column
    public String icon;
    public int count;
    @Column
    public Calendar lastMedalingTime;
    @Column
    public Calendar createAt;
    
}
