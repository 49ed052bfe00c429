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
     * Pictures are equal when their urls match ignoring case. hashCode folds the case of each url
     * character the same way, so equal pictures hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return !(o instanceof Picture) ? false : ((Picture) o).url.equalsIgnoreCase(this.url);
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < url.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(url.charAt(i)));
        }
        return h;
    }


}
