/*
 * Holds a stored row in the favorite table that records one note id.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("favorite")
public class Favorite extends AbstractUserSpecEntity {

    @Column
    public String noteId;

}
