/*
 * Holds a stored link between a user and a friend, with flags for whether the link is active and
 * pending.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("connection")
public class Connection extends AbstractEntity {
    @Column
    public String userId;
    
    @Column
    public String friendId;
    
    @Column
    public boolean active;
    
    @Column
    public boolean pending;

    public Connection() {}
    
    /**
     * The Boolean arguments are unboxed into primitive fields, so passing null throws a
     * NullPointerException.
     */
    public Connection(String userId, String friendId, Boolean active,
            Boolean pending) {
        this.userId = userId;
        this.friendId = friendId;
        this.active = active;
        this.pending = pending;
    }
    
    public Boolean getPending() {
        return this.pending;
    }
}
