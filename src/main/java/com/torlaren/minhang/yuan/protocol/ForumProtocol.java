/*
 * Sends one of four forum requests (list, create, update profile or delete) and keeps the local
 * forum table in step with the reply. The constructor or static factory used sets the type field,
 * and getURL, getParams, execute, handleError, handleResponse and handleJson all branch on it. For
 * create and profile updates, execute uploads any icon file first so that getParams can send the
 * upload result, then runs the request, then deletes the file if it lies in the image temp
 * directory. Listing replaces all stored forums and then fetches the owners' user records.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ForumDao;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForumProtocol extends JSONProtocol {
	/**
	 * Names the target forum for profile and delete requests. After a create or profile update,
	 * handleJson overwrites it with the id of the forum it stored from the reply.
	 */
	public String forumId;
	/**
	 * Filled by a list request with the ids of the forums that were stored locally, in server
	 * order. It stays null until such a reply has been handled.
	 */
	public List<String> forumIds;
	private String name;
	private String desc;
	private String filePath;
	private JSONObject data;
	/**
	 * Result string of the icon upload done in execute. getParams sends it as the icon field, so
	 * the upload must finish before super.execute builds the request.
	 */
	private String upFile;
	/**
	 * Defaults to a list request, which is what the no-argument constructor relies on.
	 */
	private int type = TYPE_GET_FORUM;
	private static final int TYPE_CREATE_FORUM = 0;
	private static final int TYPE_DELETE_FORUM = 1;
	private static final int TYPE_GET_FORUM = 2;
	private static final int TYPE_SET_FORUM_PROFILE = 3;
	private static final String GET_FORUM = "s/forums";
	private static final String CREATE_FORUM = "s/forum";
	private static final String PROFILE_FORUM = "s/forum/%s/profile";
	private static final String DELETE_FORUM = "s/forum/%s";

	public ForumProtocol() {
		this.method = Method.GET;
	}

	public ForumProtocol(String forumId) {
		this.type = TYPE_DELETE_FORUM;
		this.forumId = forumId;
		this.method = Method.DELETE;
	}

	public ForumProtocol(String forumId, String name, String desc,
			String filePath) {
		this.forumId = forumId;
		this.name = name;
		this.desc = desc;
		this.filePath = filePath;
		this.type = TYPE_SET_FORUM_PROFILE;
		this.method = Method.POST;
	}

	public ForumProtocol(String name, String desc, String filePath,
			JSONObject data) {
		this.name = name;
		this.desc = desc;
		this.filePath = filePath;
		this.data = data;
		this.type = TYPE_CREATE_FORUM;
		this.method = Method.POST;
	}

	public static ForumProtocol getForum() {
		return new ForumProtocol();
	}

	public static ForumProtocol deleteForum(String forumId) {
		return new ForumProtocol(forumId);
	}

	public static ForumProtocol setForumProfile(String forumId, String name,
			String desc, String filePath) {
		return new ForumProtocol(forumId, name, desc, filePath);
	}

	public static ForumProtocol createForum(String name, String desc,
			String filePath, JSONObject data) {
		return new ForumProtocol(name, desc, filePath, data);
	}

	@Override
	protected String getURL() {
		String url = null;
		switch (type) {
		case TYPE_CREATE_FORUM:
			url = HztApp.SYSTEM_HOST + CREATE_FORUM;
			break;
		case TYPE_SET_FORUM_PROFILE:
			// Example: forumId "f1" gives SYSTEM_HOST followed by s/forum/f1/profile.
			url = HztApp.SYSTEM_HOST + String.format(PROFILE_FORUM, forumId);
			break;
		case TYPE_DELETE_FORUM:
			url = HztApp.SYSTEM_HOST + String.format(DELETE_FORUM, forumId);
			break;
		case TYPE_GET_FORUM:
			url = HztApp.SYSTEM_HOST + GET_FORUM;
			break;
		}
		
		return url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// List and delete requests send no parameters. For create and profile requests, null or
		// empty fields are left out, so the server only receives values that were given.
		if (type != TYPE_CREATE_FORUM && type != TYPE_SET_FORUM_PROFILE) {
			return;
		}

		if (name != null && name.length() > 0) {
			params.put("name", name);
		}
		if (desc != null && desc.length() > 0) {
			params.put("desc", desc);
		}
		if (upFile != null && upFile.length() > 0) {
			params.put("icon", upFile);
		}
		if (data != null) {
			params.put("data", data.toString());
		}
	}

	private void handleToDeleteForum() {
		ForumDao.deleteForumById(forumId);
	}

	@Override
	public void execute() throws Exception {
		if (type == TYPE_GET_FORUM || type == TYPE_DELETE_FORUM) {
			super.execute();
		} else {
			// The upload runs before the request so that getParams can read upFile. If the upload
			// throws, execute stops before the forum request is sent.
			if (filePath != null && filePath.length() > 0) {
				FileUploadTask fileTask = new FileUploadTask(
						105, filePath, -1, -1, null,
						512000L);
				fileTask.execute();
				upFile = fileTask.getResultObj().toString();
			}
			super.execute();
			
			if (filePath != null && filePath.length() > 0) {
				try {
					switch (type) {
					case TYPE_CREATE_FORUM:
					case TYPE_SET_FORUM_PROFILE:
						// Only files inside the image temp directory are deleted, so a file picked
						// from elsewhere on the device is kept.
						if (filePath.contains(ImageManager.getTempDirectory())) {
							FileUtil.deleteFileSilently(filePath);
						}
						break;
					}
				} catch (SecurityException e) {
					// do nothing
				}
			}
		}
	}

	@Override
	protected boolean handleError(int httpCode, int code, String msg)
			throws Exception {
		if (type != TYPE_CREATE_FORUM && type != TYPE_SET_FORUM_PROFILE) {
			return false;
		}
		
		// For create and profile requests, a 400 with code 1001 becomes a duplicate-name error. A
		// 400 with any other code passes both breaks and returns true, and every other status
		// returns false.
		switch (httpCode) {
		case HttpStatus.SC_BAD_REQUEST:
			switch (code) {
			case 1001:
				throw new HztException(HztException.FORUM_NAME_DUPLICATE);
			}
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void handleResponse(InputStream input)
			throws IOException, Exception {
		// A delete reply body is not parsed; success only removes the forum from the local table.
		if (type == TYPE_DELETE_FORUM) {
			handleToDeleteForum();
		} else {
			super.handleResponse(input);
		}
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {

		if (type == TYPE_CREATE_FORUM || type == TYPE_SET_FORUM_PROFILE) {
			if (object == null) {
				return;
			} else {
				// getJSONObject throws when the reply has no data object, so such a reply fails
				// the call instead of silently storing nothing.
				JSONObject forumObj = object.getJSONObject("data");
				Forum forum = parseForum(forumObj);
				if (ForumDao.insert(forum) > 0) {
					forumId = forum.forumId;
				}
			}
		} else if (type == TYPE_GET_FORUM) {
			JSONArray forumObjs = object.getJSONArray("data");
			if (forumObjs != null) {
				// Stored forums are cleared before the new list is inserted, so forums removed on
				// the server disappear locally too.
				ForumDao.removeAllForums();
				// A set keeps each owner once, so several forums owned by the same user add only
				// one entry to the user fetch.
				Set<String> userIds = new HashSet<String>();
				forumIds = new ArrayList<String>();
				for (int i = 0; i < forumObjs.length(); i++) {
					JSONObject forumObj = forumObjs.optJSONObject(i);
					Forum forum = parseForum(forumObj);
					if (ForumDao.insert(forum) > 0) {
						forumIds.add(forum.forumId);
						userIds.add(forum.owner);
					}
				}

				// fetch users that belong to forums.
				if (userIds.size() > 0) {
					UserProtocol.fetchUsers(userIds, false);
				}
			}
		}
	}
}
