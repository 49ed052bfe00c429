/*
 * Sends one request about a note: posting a text or voice comment, adding or removing an emotion,
 * deleting a comment or the whole note, or paging its comments. protocolType, set by the chosen
 * constructor, picks the URL in getURL, the body in getParams and the local change in
 * handleResponse and handleJson. Fetched and posted comments are stored only when no comment with
 * the same note id and createAt exists, and the authors of paged comments are fetched from the
 * server.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.CommentDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsProtocol extends JSONProtocol {

	private static final String NOTE_COMMENT_URI = "s/note/%s/comment";
	private static final String NOTE_DELETE_COMMENT_URI = "s/note/%s/comment?createAt=%d";
	private static final String NOTE_EMOTION_URI = "s/note/%s/emotion";
	/**
	 * Request kinds kept in protocolType; 0, the comment post, is also the default.
	 */
	private static final int NOTE_COMMENT_TYPE_DELETE = 1;
	private static final int NOTE_COMMENT_TYPE_COMMENT = 0;
	private static final int NOTE_COMMENT_TYPE_EMOTION = 2;
	private static final String NOTE_DELETE_URI = "s/note/%s";
	private static final int NOTE_TYPE_DELETE = 3;
	private static final String GET_NOTE_COMMENT_URI = "s/note/%s/comments?until=%d";
	public static final int NOTE_GET_COMMENT = 4;
	/**
	 * Set from the server's "hasMore" field when paging; hasMore() is true only when it is 1.
	 */
	private int hasMore = 0;

	public int resultCount = 0;

	private int protocolType = 0;
	private String voicePath;
	private int len;
	private String text;
	private String replyUserId;
	private String location;
	private String noteId;
	private long createAt;
	private int emotionType;
	private long until;
	
	/**
	 * "note_comment" deletes a comment with createAt left at 0, and "delte note" deletes the note;
	 * any other string leaves protocolType at the comment-post default.
	 */
	public CommentsProtocol(
			String messageId, String appName) {
		if (appName.equals("note_comment")) {
			noteId = messageId;
			method = Method.DELETE;
			protocolType = NOTE_COMMENT_TYPE_DELETE;
		} else if (appName.equals("delte note")) {
			noteId = messageId;
			method = Method.DELETE;
			protocolType = NOTE_TYPE_DELETE;
		}

	}

	/**
	 * createAt names the comment within its note, both in the DELETE query and in the local
	 * delete.
	 */
	public CommentsProtocol(String messageId, long createAt) {
		this.noteId = messageId;
		this.createAt = createAt;
		method = Method.DELETE;
		protocolType = NOTE_COMMENT_TYPE_DELETE;
	}

	/**
	 * until goes into the paging URL; type is expected to be NOTE_GET_COMMENT, the only other type
	 * getURL builds a URL for here.
	 */
	public CommentsProtocol(String noteId, long until, int type) {
		this.noteId = noteId;
		this.protocolType = type;
		this.until = until;
		method = Method.GET;
	}

	public CommentsProtocol(String noteId, String text, String location,
			String replyUserId) {
		this.noteId = noteId;
		this.location = location;
		this.text = text;
		this.replyUserId = replyUserId;
		method = Method.POST;
		protocolType = NOTE_COMMENT_TYPE_COMMENT;
	}

	/**
	 * A voice comment is sent only when len is positive and voicePath is non-empty.
	 */
	public CommentsProtocol(String noteId, String voicePath, int len,
			String location, String replyUserId) {
		this.noteId = noteId;
		this.location = location;
		this.voicePath = voicePath;
		this.len = len;
		this.replyUserId = replyUserId;
		method = Method.POST;
		protocolType = NOTE_COMMENT_TYPE_COMMENT;
	}

	public CommentsProtocol(String noteId, int emotionType) {
		this.noteId = noteId;
		this.emotionType = emotionType;
		method = Method.POST;
		protocolType = NOTE_COMMENT_TYPE_EMOTION;
	}

	/**
	 * The String argument is never read; it selects DELETE on the same emotion URL.
	 */
	public CommentsProtocol(String noteId, int emotionType,
			String delete) {
		this.noteId = noteId;
		this.emotionType = emotionType;
		method = Method.DELETE;
		protocolType = NOTE_COMMENT_TYPE_EMOTION;
	}

	@Override
	protected String getURL() {
		// An unmatched protocolType yields an empty string rather than a host URL.
		return protocolType == NOTE_COMMENT_TYPE_COMMENT ? HztApp.SYSTEM_HOST
				+ String.format(NOTE_COMMENT_URI, noteId) : protocolType == NOTE_COMMENT_TYPE_DELETE ? HztApp.SYSTEM_HOST
				+ String.format(NOTE_DELETE_COMMENT_URI, noteId, createAt)
				: protocolType == NOTE_COMMENT_TYPE_EMOTION ? HztApp.SYSTEM_HOST
						+ String.format(NOTE_EMOTION_URI, noteId) : protocolType == NOTE_TYPE_DELETE ? HztApp.SYSTEM_HOST
						+ String.format(NOTE_DELETE_URI, noteId) : protocolType == NOTE_GET_COMMENT? HztApp.SYSTEM_HOST
						+ String.format(GET_NOTE_COMMENT_URI, noteId, until):"";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// Emotion requests send only the emotion code. Otherwise text wins over voice, and "loc"
		// is added only when the current profile has lbs on; delete and paging requests have
		// neither, so they send nothing.
		if (protocolType == NOTE_COMMENT_TYPE_EMOTION) {
			params.put("emotion", emotionType);
		} else {
			if ((text != null) && (text.length() > 0)) {
				params.put("text", text);

				if (replyUserId != null) {
					params.put("replyUserId", replyUserId);
				}
				Profile profile = ProfileDao.getCurrent();
				if ((profile != null) && profile.lbs && (location != null)) {
					params.put("loc", location);
				}
			} else if (len > 0 && (voicePath != null) && (voicePath.length() > 0)) {
				params.put("voice", voicePath);
				params.put("len", len);
				if (replyUserId != null) {
					params.put("replyUserId", replyUserId);
				}
				Profile profile = ProfileDao.getCurrent();
				if ((profile != null) && profile.lbs && (location != null)) {
					params.put("loc", location);
				}
			}
		}
	}

	private void handleToDestoryNote() {
		NoteDao.deleteNoteById(noteId);
	}

	private void handleToDeleteComment() {
		CommentDao.deleteCommentByCreateAt(noteId, createAt);
	}

	@Override
	protected void handleResponse(InputStream input) throws Exception {
		// A null stream changes nothing, and emotion requests have no case, so their reply is
		// ignored.
		if (input != null) {
			switch (protocolType) {
			case NOTE_COMMENT_TYPE_COMMENT: {
				super.handleResponse(input);
				break;
			}
			case NOTE_COMMENT_TYPE_DELETE: {
				handleToDeleteComment();
				break;
			}
			case NOTE_TYPE_DELETE: {
				handleToDestoryNote();
				break;
			}
			case NOTE_GET_COMMENT: {
				super.handleResponse(input);
				break;
			}
			}

		}
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		// Each paged comment is tied to this note and inserted only when (noteId, createAt) is not
		// stored yet, while its author is queued for fetching either way.
		if (protocolType == NOTE_GET_COMMENT) {
			JSONObject response = object.optJSONObject("data");
			if (response != null) {
				hasMore = response.optInt("hasMore");
				JSONArray cmt = response.optJSONArray("comments");
				if (cmt != null) {
					JSONObject cmtObject = null;
					Set<String> userIds = new HashSet<String>();
					for (int i = 0; i < cmt.length(); i++) {
						cmtObject = cmt.optJSONObject(i);
						Comment comment = parseComment(cmtObject);
						comment.noteId = noteId;
						Comment exist = CommentDao.getObject(noteId,
								comment.createAt);
						if (exist == null) {
							AbstractDao.insert(comment);
						}
						userIds.add(comment.userId);
					}
					// Author fetch failures with CONTENT_ERROR are rethrown as NETWORK_ERROR,
					// after the comments are already stored.
					try {
						if (userIds.size() > 0) {
							UserProtocol.fetchUsers(userIds, false);
						}
					} catch (HztException e) {
						if (e.getCode() == HztException.CONTENT_ERROR) {
							// update failed is treated as server exception
							throw new HztException(HztException.NETWORK_ERROR);
						} else {
							throw e;
						}
					}

				}
			}
		} else if (protocolType == NOTE_COMMENT_TYPE_COMMENT) {
			// The reply holds the posted comment, which is stored once under this note.
			JSONObject data = object.optJSONObject("data");
			Comment comment = parseComment(data);
			comment.noteId = noteId;
			Comment exist = CommentDao.getObject(noteId, comment.createAt);
			if (exist == null) {
				AbstractDao.insert(comment);
			}
			// voice comment: move the local recording to the cache path of its url
			if (comment.type == Comment.TYPE_VOICE
					&& (voicePath != null && voicePath.length() > 0)) {
				String url = comment.text;
				if (url != null && url.length() > 0) {
					String dst = AudioManager.getInstance().getFilePath(url);
					File f = new File(voicePath);
					// When the move fails the local recording is deleted anyway, so no copy is
					// left behind.
					if (!f.renameTo(new File(dst))) {
						f.delete();
					}
				} else {
					// Without a url the recording cannot be cached, so it is just removed.
					FileUtil.deleteFileSilently(voicePath);
				}
			}
		}
	}

	public boolean hasMore() {
		return hasMore == 1 ? true : false;
	}
}
