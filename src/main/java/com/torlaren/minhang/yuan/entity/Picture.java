package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

/**
 * 学校或班级的横幅或logo图
 */

@Table("picture")
public class Picture extends AbstractEntity {

    public static final int TYPE_COVER = 0;

    @Column
    public int type;

    @Column
    public String url;


    public Picture() {
    }

    public Picture(int type, String url) {
        this.type = type;
        this.url = url;
    }


    /**
     * Pictures are equal when their urls match ignoring case. hashCode lowercases the url, so
     * equal pictures hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o == null ? false : ((Picture) o).url.equalsIgnoreCase(this.url);
    }

    @Override
    public int hashCode() {
        return url.toLowerCase().hashCode();
    }


}
