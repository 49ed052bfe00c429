package com.torlaren.minhang.yuan.entity;

/**
 * One timeline tab of the main board: id is its position, type names the tab's content and title
 * is the text shown on it.
 */
public class TabClassify {

    private int id;

    private int type;

    private String title;

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
