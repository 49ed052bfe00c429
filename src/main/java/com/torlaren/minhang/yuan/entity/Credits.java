/*
 * Holds a stored score and rank for a user.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("credits")
public class Credits extends AbstractUserSpecEntity {
    @Column
    public int score;
    
    @Column
    public int rank;
    
    @Column
    public String userId;
}
