/*
 * Named store row in the "store" table, typed by StoreType, whose only value is ENUM_ST_NOTE.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("store")
public class Store extends AbstractEntity {
    public enum StoreType {
        ENUM_ST_NOTE
    }

    @Column
    public StoreType type;

    @Column
    public String storeName;
}
