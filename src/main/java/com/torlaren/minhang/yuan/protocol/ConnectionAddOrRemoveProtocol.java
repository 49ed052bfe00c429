/*
 * Sends one friend-connection request (add, remove, accept or reject) for a single user and, once
 * a non-null response body is read, mirrors the outcome in the local connection table. The
 * constructor picks the HTTP method from the type code, getURL builds the path from the same code
 * and the friend ID, and handleResponse reads the body as text and then inserts, updates or
 * deletes the Connection row for the current user and that friend. A type code outside 101 to 104
 * leaves the inherited method as it is and yields a URL made of the host alone.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ConnectionDao;
import com.torlaren.minhang.yuan.entity.Connection;
import com.torlaren.minhang.yuan.util.IOUtils;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 增加、删除、接受或拒绝朋友
 */
public class ConnectionAddOrRemoveProtocol extends AbstractProtocol {
	
	private static final String URI = "s/connection/";
	public static final int CONNECTION_PROTOCOL_ADD_FRIENDS_TYPE = 101;
	public static final int CONNECTION_PROTOCOL_REMOVE_FRIENDS_TYPE = 102;
	public static final int CONNECTION_PROTOCOL_ACCEPT_FRIENDS_TYPE = 103;
	public static final int CONNECTION_PROTOCOL_REJECT_FRIENDS_TYPE = 104;

	private String userId;
	private int type;
	
	/**
	 * 对connection的增删改
	 * @param userId 朋友ID
	 * @param type 操作类型
	 */
	public ConnectionAddOrRemoveProtocol(String userId, int type) {
		this.userId = userId;
		this.type = type;
		
		// Add, accept and reject all go out as POST; remove is the only DELETE.
		if (this.type == CONNECTION_PROTOCOL_ADD_FRIENDS_TYPE || this.type == CONNECTION_PROTOCOL_ACCEPT_FRIENDS_TYPE || this.type == CONNECTION_PROTOCOL_REJECT_FRIENDS_TYPE) {
			method = Method.POST;
		} else if (this.type == CONNECTION_PROTOCOL_REMOVE_FRIENDS_TYPE) {
			method = Method.DELETE;
		}
	}
	
	@Override
	protected String getURL() {
		String url = new String();
		// Add and remove share one path, for example s/connection/42 for friend 42, so only the
		// HTTP method tells them apart.
		if (type == CONNECTION_PROTOCOL_REMOVE_FRIENDS_TYPE || type == CONNECTION_PROTOCOL_ADD_FRIENDS_TYPE) {
			url = URI + userId;
		} else if (type == CONNECTION_PROTOCOL_ACCEPT_FRIENDS_TYPE) {
			url = URI + userId +"/accept";
		} else if (type == CONNECTION_PROTOCOL_REJECT_FRIENDS_TYPE) {
			url = URI + userId +"/reject";
		}
		return HztApp.SYSTEM_HOST + url;
	}
	
	@Override
	protected void getParams(Map<String, Object> params) {
	}

	@Override
	protected void handleResponse(InputStream responseStream) throws IOException {
			// A null stream skips the whole block, so the local table is left untouched.
			if(responseStream != null) {
			checkCancel();
			
			String result;
			LogUtils.e(getClass().getSimpleName(), "unzip");
			result = IOUtils.toString(responseStream);
			
			LogUtils.e(getClass().getSimpleName(), "parse");
			LogUtils.i(com.torlaren.minhang.yuan.protocol.JSONProtocol.class.getSimpleName(),
						"<<< " + result);
			// Any non-null body counts as success; its content is only logged, never parsed.
			if (result != null) {
				// Removing or rejecting deletes the local row only if one exists; a missing row is
				// not treated as an error.
				if ( type == CONNECTION_PROTOCOL_REMOVE_FRIENDS_TYPE || type == CONNECTION_PROTOCOL_REJECT_FRIENDS_TYPE) {
					Connection friendRelation = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), userId);
					if (friendRelation != null) {
						AbstractDao.delete(friendRelation);
					}
				} else if (type == CONNECTION_PROTOCOL_ACCEPT_FRIENDS_TYPE) {
					// 修改connection
					Connection friendRelation = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), userId);
					// Accepting with no local row creates one that is not pending and not active;
					// an existing row only has pending cleared and keeps its active flag.
					if (null == friendRelation) {
						friendRelation = new Connection();
						friendRelation.userId = AccountDao.getCurrentUserId();
						friendRelation.friendId = userId;
						friendRelation.pending = false;
						friendRelation.active = false;
						AbstractDao.insert(friendRelation);
					} else {
						// connection存在，应该修改
						friendRelation.pending = false;
						AbstractDao.update(friendRelation);
					}
				} else if (type == CONNECTION_PROTOCOL_ADD_FRIENDS_TYPE) {
					// Adding records an outgoing request as pending and active, but only when no
					// row for this pair exists, so a repeated add neither duplicates nor
					// overwrites it.
					Connection connection = new Connection();
					connection.userId = AccountDao.getCurrentUserId();
					connection.friendId = userId;
					connection.pending = true;
					connection.active = true;
					
					Connection fc = ConnectionDao.getConnection(connection.userId, connection.friendId);
					if (fc == null) {
						AbstractDao.insert(connection);
					}
				}
			}
		}
	}

}
