/*
 * Marks one note for sharing to a third-party platform, named by the QQ, SINA_WEIBO or RENREN key,
 * together with a ready flag.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

/**
 * 分享到第三方平台
 */
@Table("share_3rd_item")
public class Share3rdItem extends AbstractEntity {
    public static final String QQ = "qq";

    public static final String SINA_WEIBO = "sina";

    public static final String RENREN = "renren";

    @Column
    public String nameOf3rd;

    @Column
    public String noteId;

    @Column
    public boolean ready;
}
