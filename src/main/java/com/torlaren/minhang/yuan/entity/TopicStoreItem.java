package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Table;

/**
 * 收藏的圈子
 */
@Table("topic_store_item")
public class TopicStoreItem extends AbstractStoreItem {
}
