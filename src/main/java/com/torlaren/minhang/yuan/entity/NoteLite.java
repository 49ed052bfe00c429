/*
 * Plain holder of an id, a version number and a creation Calendar.
 */
package com.torlaren.minhang.yuan.entity;

import java.util.Calendar;

public class NoteLite extends AbstractEntity {
    public String id;
    public int version;
    public Calendar createAt;
}
