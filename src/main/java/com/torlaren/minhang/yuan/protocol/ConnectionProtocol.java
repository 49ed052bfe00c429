/*
 * Fetches friend connections from the server in one of three modes and syncs them into the local
 * Connection table. The Boolean constructor requests a user's full connection list, using the
 * current user's own path when isSelf is true, while the ConnectionType constructor requests
 * either the passive pending list or the single connection with one user. handleJson parses the
 * data field into Connection objects and fetches the user records for their friend IDs through
 * UserProtocol. Only after that does it write the rows, inserting new ones and updating existing
 * ones with their stored identity. For a full list the user's stored rows are deleted first, so
 * the server list replaces them.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ConnectionDao;
import com.torlaren.minhang.yuan.entity.Connection;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.NotificationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionProtocol extends JSONProtocol {

	private static final String FRIENDS_URI = "s/me/connections";
	private static final String PENDING_FRIEND_REQUESTS = "s/me/connections/passivePending";
	private static final String USER_FRIENDS_URI = "s/user/";
	private static final String GET_USER_CONNECTION_WITH_URL = "s/connection/%s";
	
	private static final int TYPE_ALL_CONNECTIONS = 0;
	private static final int TYPE_PENDING_CONNECTIONS = 1;
	private static final int TYPE_GET_USER_CONNECTION_WITH = 2;
	
	public enum ConnectionType {
		GET_USER_CONNECTION,
		PENDING_CONNECTIONS,
	}
	
	private String userId;
	private String friendId;
	private Boolean isSelf = false;
	
	private int type;

	/**
	 * Length of the data array in the last list response; it stays 0 in single-connection mode or
	 * when data is missing.
	 */
	private int resultCount = 0;
	
	/**
	 * 
	 * @param uid 用户ID
	 * @param isSelf 是否本人登录，本人登录的话，会做一些在获取到connection之后特殊的处理
	 */
	public ConnectionProtocol(String uid, Boolean isSelf) {
		this.userId = uid;
		this.isSelf = isSelf;
		this.method = Method.GET;
		type = TYPE_ALL_CONNECTIONS;
	}
	
	/**
	 * 
	 * @param uid 用户ID
	 * @param type 请求类型
	 */
	public ConnectionProtocol(String uid, ConnectionType type) {
		
		// Here the given ID is the other user, kept as friendId; userId stays null and the stored
		// row is keyed by the current account instead.
		if (type == ConnectionType.GET_USER_CONNECTION) {
			this.friendId = uid ;
			this.method = Method.GET;
			isSelf = false;
			this.type = TYPE_GET_USER_CONNECTION_WITH;
		} else if (type == ConnectionType.PENDING_CONNECTIONS) {
			// The pending URL does not include uid; uid only becomes the owner of the stored rows,
			// and isSelf makes the notification get cleared after syncing.
			userId = uid;
			isSelf = true;
			this.method = Method.GET;
			this.type = TYPE_PENDING_CONNECTIONS;
		}
		
	}
	
	public int getResultCount() {
		return resultCount;
	}
	
	@Override
	protected String getURL() {
		String url = new String();
		// Type is checked before isSelf, so pending and single modes ignore it; a full list for
		// user 42 that is not self goes to s/user/42/connections.
		if (type == TYPE_PENDING_CONNECTIONS) {
			url = PENDING_FRIEND_REQUESTS;
		} else if (type == TYPE_GET_USER_CONNECTION_WITH) {
			url = String.format(GET_USER_CONNECTION_WITH_URL, friendId);
		} else if (isSelf) {
			url = FRIENDS_URI;
		} else {
			url = USER_FRIENDS_URI + userId + "/connections";
		}
		return HztApp.SYSTEM_HOST + url;
	}
	
	@Override
	protected void getParams(Map<String, Object> params) {
	}
	
	@Override
	protected void handleJson(JSONObject json) throws Exception {
		Set<String> usersToFetch = new HashSet<String>();
		List<Connection> relations = new ArrayList<Connection>();

		if (type == TYPE_GET_USER_CONNECTION_WITH) {
			JSONObject data = json.optJSONObject("data");
			Connection friendRelation = parseConnection(data);
			usersToFetch.add(friendRelation.friendId);
			// 应该不会存在的，但是为了安全起见还是查询一下，假如存在会进行更新
			Connection f = ConnectionDao.getObject(Connection.class, "user_id=? and friend_id=?", new String[] { String.valueOf(AccountDao.getCurrentUserId()), String.valueOf(friendId) });
			if (f == null) {
				friendRelation.userId = AccountDao.getCurrentUserId();
				relations.add(friendRelation);
			} else {
				// An existing row is only queued when pending or active differ, which skips
				// needless writes.
				if (f.pending != friendRelation.pending || f.active != friendRelation.active) {
					f.pending = friendRelation.pending;
					f.active = friendRelation.active;
					
					relations.add(f);
				}
			}
		} else {
			JSONArray data = json.optJSONArray("data");
			
			if (data != null) {
				resultCount = data.length();
				
				for (int i = 0; i < data.length(); i++) {
					JSONObject friendJson = data.optJSONObject(i);
					Connection friendRelation = parseConnection(friendJson);
					// Full lists skip the per-item lookup because the stored rows are deleted
					// below anyway; pending mode compares each item with what is stored.
					Connection fc = type == TYPE_ALL_CONNECTIONS ? null : ConnectionDao.getObject(Connection.class, "user_id=? and friend_id=?", new String[] { String.valueOf(userId), String.valueOf(friendRelation.friendId) });
					usersToFetch.add(friendRelation.friendId);
					if (fc == null) {
						friendRelation.userId = userId;
						relations.add(friendRelation);
					} else {
						if (fc.pending != friendRelation.pending || fc.active != friendRelation.active) {
							fc.pending = friendRelation.pending;
							fc.active = friendRelation.active;
							
							relations.add(fc);
						}
					}
				}
			}
		}
		
		// Users are fetched before any row is written, so a failed fetch leaves the table
		// unchanged; a content error is rethrown as a network error.
		try {
			if (usersToFetch.size() > 0) {
				UserProtocol.fetchUsers(usersToFetch, false);
			}
		} catch(HztException e) {
			if (e.getCode() == HztException.CONTENT_ERROR) {
				throw new HztException(HztException.NETWORK_ERROR);
			} else {
				throw e;
			}
		}
		
		// Rows are deleted only when the response carried a data array, so a response without one
		// does not wipe the stored list.
		if (type == TYPE_ALL_CONNECTIONS && json.optJSONArray("data") != null) {
			ConnectionDao.deleteConnectionByUserId(userId);
		}
		
		for (int i = 0; i < relations.size(); i++) {
			Connection connection = relations.get(i);
			// Each row is looked up again because parsed entries carry no identity; an existing
			// pair takes over the stored identity and is updated instead of being inserted a
			// second time.
			Connection fc = ConnectionDao.getObject(Connection.class, "user_id=? and friend_id=?", new String[] { String.valueOf(connection.userId), String.valueOf(connection.friendId)});
			if (null == fc ) {
				ConnectionDao.insert(connection);
			}else{
				connection.identity = fc.identity;
				ConnectionDao.update(connection);
			}
		}
		
		// Only self-owned full or pending syncs clear notification 2; the single-connection mode
		// never does.
		if (isSelf && (type == TYPE_PENDING_CONNECTIONS || type == TYPE_ALL_CONNECTIONS)) {
			//本人登录，全量更新	
			NotificationUtil.clearNotification(2);
		}
	}

}
