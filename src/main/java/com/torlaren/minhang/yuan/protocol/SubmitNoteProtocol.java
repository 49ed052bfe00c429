/*
 * Sends note actions to the server (publish, repost, delete and mark as seen) and stores what
 * comes back. The SubmitType fixed at construction decides the URL, the parameters and how the
 * reply is handled. Delete removes the local note and see ignores the reply. Publish and repost
 * parse the returned note, store it, then load the users and medals it refers to. A publish copies
 * the draft Note's fields into this object up front, and getPublishedNoteId, getShareId and
 * getJsonResult expose the results once the reply has been handled.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.util.NotesUpdater;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitNoteProtocol extends JSONProtocol {

	/**
	 * Paths are relative to HztApp.SYSTEM_HOST; NOTE_URI and NOTE_REPOST_URI take a note id.
	 */
	private static String NOTE = "s/note";
	private static String NOTE_URI = "s/note/%s";
	private static String NOTE_SEE_URI = "s/batch/see";
	private static String NOTE_REPOST_URI = "s/note/%s/repost";

	private int NoteType;
	private int entry;
	private String text;
	private String atName;
	private float atLong;
	private float atLat;
	private boolean isPrivate = false;
	private Calendar userTime;
	private List<String> with;
	private int shareType;
	private int to;
	private String xrep;
	private List<String> aboutList;
	private String noteId;
	private String attachments;

	/**
	 * Both are set from the parsed reply and stay null until handleJsonToSaveNote stores a note.
	 */
	private String publishedId;
	private String shareId;
	private List<String> noteIds;

	private String repostId;
	/**
	 * Raw data object of the handled reply, returned by getJsonResult; null until a publish or
	 * repost reply with data arrives.
	 */
	private String mSavedJson = null;
	/**
	 * -1 means no SMS notice type, and getParams sends smsNotiType only for other values.
	 */
	private int mSmsNotiType = -1;
	private long eventTime;

	private List<String> optionList;
	/**
	 * Sent inverted as cmtDisabled: true sends 0 and false sends 1.
	 */
	private boolean isCommentEnabled = true;

	/**
	 * Throws for every type but PUBLISH, REPOST included, although a repost reply also sets
	 * publishedId.
	 */
	public String getPublishedNoteId() {
		if (!(type == SubmitType.PUBLISH)) {
			throw new UnsupportedOperationException(
					"Only SubmitType.PUBLISH can get the published id.");
		}
		return publishedId;
	}

	private SubmitType type;

	public enum SubmitType {
		PUBLISH, DELETE, SEE, REPOST
	}

	private SubmitNoteProtocol(SubmitType type, int NoteType, int entry) {
		super();
		this.type = type;
		this.NoteType = NoteType;
		this.entry = entry;
		this.method = Method.POST;

	}

	/**
	 * Copies the draft's fields; the list fields refer to the same list objects as the note.
	 */
	private SubmitNoteProtocol(Note note) throws FileNotFoundException {
		super();
		this.NoteType = note.noteType;
		this.entry = note.entry;
		this.text = note.text;
		this.atName = note.atName;
		this.atLong = note.longtitude;
		this.atLat = note.latitude;
		this.userTime = note.userTime;
		this.isPrivate = note.isSecret;
		this.shareType = note.shareType;
		this.to = note.toTaget;
		this.xrep = note.xrep;
		this.aboutList = note.aboutList;
		this.noteId = note.id;
		this.repostId = note.repostId;
		this.mSmsNotiType = note.smsType;
		this.eventTime = note.eventTime;
		this.optionList = note.optionList;
		this.attachments = note.attachments;
		this.isCommentEnabled = note.isCommentEnabled;

		// Note type 18 is sent as a repost of repostId, and every other note type is a plain
		// publish.
		if (NoteType == 18) {
			this.type = SubmitType.REPOST;
		} else {
			this.type = SubmitType.PUBLISH;
		}

		// A null or empty withIds leaves with null, so getParams sends no with entry.
		if (null != note.withIds && note.withIds.size() > 0) {
			this.with = note.withIds;
		}
		this.method = Method.POST;
	}

	public static SubmitNoteProtocol publish(Note note)
			throws FileNotFoundException {
		return new SubmitNoteProtocol(note);
	}

	/**
	 * Only DELETE gets a method here; other types keep whatever the base constructor set.
	 */
	private SubmitNoteProtocol(SubmitType type, String noteId) {
		super();
		this.type = type;
		this.noteId = noteId;
		if (type == SubmitType.DELETE) {
			this.method = Method.DELETE;
		}
	}

	private SubmitNoteProtocol(List<String> noteIds) {
		super();
		this.noteIds = noteIds;
		this.method = Method.POST;
		this.type = SubmitType.SEE;
	}

	public static SubmitNoteProtocol deleteNote(String noteId) {
		return new SubmitNoteProtocol(SubmitType.DELETE, noteId);
	}

	public static SubmitNoteProtocol see(List<String> list) {
		return new SubmitNoteProtocol(list);
	}

	@Override
	public void handleResponse(InputStream in) throws Exception {

		// SEE skips reply parsing entirely; PUBLISH and REPOST go to the base handling.
		switch (type) {
		case DELETE:
			NoteDao.deleteNoteById(noteId);
			break;
		case SEE:
			break;
		default:
			super.handleResponse(in);
		}
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {

		if (type == SubmitType.PUBLISH || type == SubmitType.REPOST) {
			JSONObject jsonData;
			jsonData = json.optJSONObject("data");
			if (null != jsonData) {
				handleJsonToSaveNote(jsonData);
			}
		}
	}

	private void handleJsonToSaveNote(JSONObject jsonData)
			throws NumberFormatException, Exception {
		// Saved before parsing, so getJsonResult returns the reply even when no note is parsed
		// from it.
		mSavedJson = jsonData.toString();
		Set<String> userIds = new HashSet<String>();
		Set<String> mIds = new HashSet<String>();
		// parseNote receives both sets to collect user and medal ids, which are fetched only after
		// the note is stored.
		Note note = parseNote(jsonData, userIds, mIds);
		if (null != note) {
			this.shareId = note.id;
			if (type == SubmitType.REPOST) {
				// Puts the repost source id onto the parsed note before it is stored.
				note.repostId = repostId;
			}
			Map<String, String> map = updateNote(note, false);
			// A non-null oldCombinId from updateNote means an existing entry was replaced, which
			// triggers a replacement notice.
			if (null != map.get("oldCombinId")) {
				NotesUpdater.notifyNoteReplaced(map, HztApp.context);
			}
			this.publishedId = note.id;
		}
		if (0 < userIds.size()) {
			UserProtocol.fetchUsers(userIds, false);
		}
		if (0 < mIds.size()) {
			MedalProtocol.FetchMedals(mIds, false);
		}
	}

	@Override
	protected String getURL() {
		String url = null;
		switch (type) {
		case DELETE:
			url = HztApp.SYSTEM_HOST + String.format(NOTE_URI, noteId);
			break;
		case PUBLISH:
			url = HztApp.SYSTEM_HOST + NOTE;
			break;
		case SEE:
			url = HztApp.SYSTEM_HOST + NOTE_SEE_URI;
			break;
		case REPOST:
			url = HztApp.SYSTEM_HOST
					+ String.format(NOTE_REPOST_URI, repostId);
			break;
		}
		return url;
	}

	@Override
	protected void getParams(Map<String, Object> out) {
		switch (type) {
		case PUBLISH:
			out.put("type", NoteType);
			out.put("entry", entry);
			out.put("to", to);
			if (mSmsNotiType != -1)
				out.put("smsNotiType", mSmsNotiType);

			// Meetings send eventTime; surveys send it too, plus options as a JSON string, e.g.
			// the list Yes, No becomes ["Yes","No"].
			if (entry == Note.ENTRY_MEETING) {
				out.put("eventTime", eventTime);
			} else if (entry == Note.ENTRY_SURVEY) {
				out.put("eventTime", eventTime);
				if (null != optionList && optionList.size() > 0) {
					JSONArray array = new JSONArray(optionList);
					out.put("options", array.toString());
				}
			}
			Profile mProfile = ProfileDao.getCurrent();
			// cmtDisabled is sent only when the current profile allows disabling comments.
			if (mProfile.canDisableComment()) {
				out.put("cmtDisabled", isCommentEnabled ? 0 : 1);// is true,
																	// comment
																	// enabled
			}
			if (xrep != null) {
				out.put("xrep", xrep);
			}

			if (null != aboutList && aboutList.size() > 0) {
				out.put("about", aboutList);
			}

			// Note types 1, 2, 10 and 17 carry attachments, time, text, the with list and a chosen
			// place; types 3 and 4 instead take the device's current place when the profile has
			// lbs set.
			if (NoteType == 1
					|| NoteType == 2
					|| NoteType == 10
					|| NoteType == 17) {
				if (null != attachments && attachments.length() > 0) {
					out.put("attachments", attachments);
				}
				if (userTime != null) {
					out.put("userTime", userTime.getTimeInMillis());
				}
				if (text != null && text.length() != 0) {
					out.put("text", text);
				}
				if (with != null && with.size() != 0) {
					JSONArray array = listToJSONArray(with);
					out.put("with", array);
				}

				if (this.atName != null && this.atName.length() != 0) {
					out.put("at[name]", this.atName);
					out.put("at[long]", this.atLong);
					out.put("at[lat]", this.atLat);
				}
				// secret is 1 for a private note and 2 for a non-private note with a nonzero
				// shareType; otherwise it is left out.
				if (isPrivate) {
					out.put("secret", 1);
				} else {
					if (shareType != 0) {
						out.put("secret", 2);
					}
				}
			} else if (NoteType == 3 || NoteType == 4) {
				Profile profile = ProfileDao.getCurrent();
				if (profile != null && profile.lbs) {
					String place = AppLocationManager.getInstance().place;
					Float longitude = AppLocationManager.getInstance().latitude;
					Float latitude = AppLocationManager.getInstance().longitude;

					// All three location values must be present, or no place is sent.
					if (place != null && longitude != null && latitude != null) {
						out.put("at[long]", latitude);
						out.put("at[lat]", longitude);
						out.put("at[name]", place);
					}
				}
			}
			break;
		case SEE:
			// The id list is sent unchanged under id.
			out.put("id", noteIds);
			break;
		case REPOST:
			// A repost sends no type, entry, attachments or place, because the source note is
			// named in the URL.
			if (mSmsNotiType != -1)
				out.put("smsNotiType", mSmsNotiType);
			out.put("to", to);

			if (xrep != null) {
				out.put("xrep", xrep);
			}

			if (userTime != null) {
				out.put("userTime", userTime.getTimeInMillis());
			}

			if (null != aboutList && aboutList.size() > 0) {
				out.put("about", aboutList);
			}
			if (text != null && text.length() > 0) {
				out.put("text", text);
			}

			if (ProfileDao.getCurrent().canDisableComment()) {
				out.put("cmtDisabled", isCommentEnabled ? 0 : 1);
			}

			break;
		}
	}

	/**
	 * Each entry becomes a userId object when a stored user has that id, and a name object
	 * otherwise; for example, u1 and Sam give [{"userId":"u1"},{"name":"Sam"}] when only u1 is
	 * stored.
	 */
	private JSONArray listToJSONArray(List<String> list) {
		int size = list.size();
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();

		for (int i = 0; i < size; i++) {
			object = new JSONObject();
			try {
				if (isValidUserId(list.get(i))) {
					object.put("userId", list.get(i));
				} else {
					object.put("name", list.get(i));
				}

			} catch (JSONException e) {
				// On a put failure the trace is printed and the entry is still added, as an empty
				// object.
				e.printStackTrace();
			}
			array.put(object);
		}

		return array;
	}

	private boolean isValidUserId(String id) {
		User user = UserDao.getUserByIdIfExist(id);
		if (user != null) {
			return true;
		}
		return false;
	}

	public String getShareId() {
		return shareId;
	}

	public int getShareType() {
		return shareType;
	}

	public String getJsonResult() {
		return mSavedJson;
	}

	public static final long UPLOAD_PIC_SIZE_LIMIT = 512000;
	/**
	 * 50 << 20 equals 52,428,800.
	 */
	public static final long UPLOAD_VIDEO_SIZE_LIMIT = 50 << 20;
	public static final long UPLOAD_VIDEO_SIZE_LIMIT_SHORT = 50 << 20;

	public static final int UPLOAD_VIDEO_LENGTH_IN_SECONDS = 30;
	public static final int UPLOAD_VIDEO_LENGTH_IN_SECONDS_SHORT = 30;

	@Override
	protected void insertNewNote(Note note, Map<String, String> args,
			String combinId) {
		try {
			// Inserting the note and, for sleep/wake entries, the home and my-notes store items
			// all run in one transaction; endTransaction in finally rolls everything back if any
			// step throws before setTransactionSuccessful.
			HztApp.database.beginTransaction();
			NoteDao.insert(note);
			if (note.entry == Note.ENTRY_SLEEP_WAKE) {
				StoreMgr.openHomeStore().insertItem(args, 2);
				StoreMgr.openMyNotesStore().insertItem(args, 2);
			}
			HztApp.database.setTransactionSuccessful();
			// The notice is sent while the transaction is still open; the commit happens in the
			// finally block.
			NotesUpdater.notifySleepNoteAdded(combinId, HztApp.context);
		} finally {
			HztApp.database.endTransaction();
		}

	}
}
