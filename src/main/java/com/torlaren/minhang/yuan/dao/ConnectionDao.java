/*
 * Queries and deletes account-to-account connection rows keyed by user id. The active and pending
 * flags are stored as 0 or 1, and lists are returned by identity, descending.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.Connection;

import java.util.List;

/**
 * 账号和账号的关系Dao
 */
public class ConnectionDao extends AbstractDao {

	/**
	 * Deletes only that user's rows with the given relation type.
	 */
	public static void cleanUserRelation(long userId, int type) {
        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(Connection.class) +
                                " where user_id=? and type=?", new String[] {String.valueOf(userId), String.valueOf(type)});
	}

	/**
	 * The row must have userId in user_id and friendId in friend_id; the reversed pairing is not
	 * searched.
	 */
	public static Connection getConnection(String userId, String friendId){
        return getObject(Connection.class, "user_id=? and friend_id=?",
                new String[]{String.valueOf(userId), String.valueOf(friendId)});
	}

    public static List<Connection> getUserConnections(String userId){
        return getAll(Connection.class, false,
                "user_id=?", new String[]{userId},
                null, null,"identity desc",null);
    }

    /*
     * 所有申请过好友但对方没有接收请求的好友
     */
    public static List<Connection> getInactivePendingRequests(String userId){
        // Both flags are bound as strings: active 0 and pending 1.
        return getAll(Connection.class, false,
                "user_id=? and active=? and pending=?",
                new String[]{userId, String.valueOf(0), String.valueOf(1)},
                null, null,"identity desc",null);
    }

    /*
     * 所有已经成为好友的请求结果
     */
    public static List<Connection> getConnectedConnections(String userId){
        // Only pending is checked, so connected rows are returned whatever their active flag.
        return getAll(Connection.class, false,
                "user_id=? and pending=?",
                new String[]{userId, String.valueOf(0)},
                null, null,"identity desc",null);
    }

    public static void deleteConnectionByUserId(String userId){
        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(Connection.class) +
                " where user_id=?", new String[] {String.valueOf(userId)});

    }

}
