/*
 * Plain holder of photo id, owner, album id, URL and two Calendar timestamps.
 */
package com.torlaren.minhang.yuan.entity;

import java.util.Calendar;

public class Photo extends AbstractEntity {
    public String id;
    public String owner;
    public String albumId;
    public String url;
    public Calendar lastModified;
    public Calendar createAt;
}
