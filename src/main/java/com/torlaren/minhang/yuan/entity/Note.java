/*
 * Note is a stored timeline post that keeps its list data twice: as JSON text in string columns
 * and as parsed lists filled from that text. buildSubFields turns the strings into lists after
 * loading. Drafts use a simpler encoding written by generateDraftList and read back by
 * parseDraftList. transformToDraft and transformFromDraft swap a few fields between their draft
 * and normal slots. Repost notes look up their source through NoteDao to get their content, type
 * and validity. The meeting and survey helpers count the event id lists and build display text
 * from app string resources.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.CommentDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.ui.activity.CameraActivity;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.VideoUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table("note")
public class Note extends AbstractUserSpecEntity {

	/**
	 * Every check in this class (isInvalid, canRepost, unsupportedType, getRefType) compares this
	 * against the TYPE_* constants, so a new note kind must get a TYPE_* value for those paths to
	 * handle it.
	 */
	@Column
	public int noteType;
	public static final int NOTE_TYPE_NOTICE = 1;
	public static final int NOTE_TYPE_DALIYSCHOOL = 2;
	public static final int NOTE_TYPE_LIFE = 3;
	public static final int NOTE_TYPE_GAME = 4;
	public static final int NOTE_TYPE_SPORT = 5;
	public static final int NOTE_TYPE_STUDY = 6;
	public static final int NOTE_TYPE_PARENT = 7;
	public static final int NOTE_TYPE_CLASS = 8;
	public static final int NOTE_TYPE_NURSE = 9;
	public static final int NOTE_TYPE_FOOD = 10;
	public static final int NOTE_TYPE_HEALTH = 11;

	public static final int NOTE_SBUTYPE_NOTICE_SCHOOL = 21;
	public static final int NOTE_SBUTYPE_NOTICE_CLASS = 22;
	public static final int NOTE_SBUTYPE_NOTICE_NURSE = 23;

	@Column
	public int senderWho;

	/**
	 * Holds an ENTRY_* value, which decides meeting and survey handling, canTop, and the AT/WITH
	 * rule in canRepost.
	 */
	@Column
	public int entry;
	public static final int ENTRY_IMAGE = 1;
	public static final int ENTRY_WITH = 2;
	public static final int ENTRY_AT = 3;
	public static final int ENTRY_THOUGHT = 4;
	public static final int ENTRY_SLEEP_WAKE = 5;
	public static final int ENTRY_POST = 6;
	public static final int ENTRY_HOMEWORK = 7;
	public static final int ENTRY_READING = 8;
	public static final int ENTRY_ACTION = 9;
	public static final int ENTRY_FOOD = 10;
    public static final int ENTRY_COURSE = 11;
    public static final int ENTRY_TRENDS = 12;
    public static final int ENTRY_MEETING = 13;
    public static final int ENTRY_SURVEY = 14;
    public static final int ENTRY_CHILD_REARING = 15;

	public static final int ENTRY_SYSTEM = 100; // 系统消息
	public static final int ENTRY_VOICE = 200; // 语音
	public static final int ENTRY_VIDEO = 201; // 视频

	@Column
	public int version;

	@Column
	public String detail;

	@Column
	public String text;

	@Column
	public String atName;

	@Column
	public float longtitude, latitude;
	public static final Float DISTANCE_BOUNDRY = 100f;

	@Column
	public boolean isSecret;

	@Column
	public String operator;

	@Column
	public String repostId;

	@Column
	public String voicePath;

	@Column
	public int len;

	@Column
	public boolean hlsSupported;

	/**
	 * For drafts this time is the source of the draft id and is copied into createAt.
	 * transformToDraft sets it back from createAt.
	 */
	@Column
	public Calendar userTime;

	/**
	 * These are the raw with-user ids and are not a column. A draft serializes them into
	 * withString, and transformFromDraft rebuilds them from that string.
	 */
	public List<String> withIds;

	/**
	 * ItemTypeDraft is the only value that sends buildSubFields down the draft path.
	 * ItemTypeNormal and ItemTypeNormalFromDraft are both parsed as ordinary notes.
	 */
	@Column
	public int itemType;
	public static final int ItemTypeNormal = 0;
	public static final int ItemTypeDraft = 1; // 草稿
	public static final int ItemTypeNormalFromDraft = 2; // 从草稿转为平时可见

	public int shareType;

	@Column
	public int visitCount;

	@Column
	public String visitsString;
	public List<Visit> visitors;

	@Column
	public String emotionString;
	public List<Emotion> emotions;

	@Column
	public int commentCount;
	public List<Comment> comments;

	/**
	 * In draft form these two values are stored in the emotionString and ext columns, because
	 * drafts have no emotions or other ext use. transformFromDraft moves them out of those columns
	 * and transformToDraft moves them back.
	 */
	public String attachments;
	public String upFileIndex;

	@Column
	public String ext;

	/**
	 * This is set only by transformFromDraft. It holds senderId when the draft belongs to someone
	 * other than the current profile, and null otherwise.
	 */
	public String xrep;

	/**
	 * This guard lets transRepostToNormalNote run at most once per instance. After the first call
	 * the note is returned unchanged, even if the first lookup failed.
	 */
	public boolean translated;

	@Column
	public int showType;

	@Column
	public String imageString;
	public List<ImageUtil.Image> images;

	@Column
	public String withString;
	public List<WithUser> with;

	/**
	 * When this is TO_WORKMATE, a non-empty operator replaces senderId as the displayed publisher
	 * in getDisplayPublisherId.
	 */
	@Column
	public int toTaget; // 1：朋友，2：同事

	@Column
	public String repostText;

	public static class Fracture {
		public boolean isHasFracture;

		public Fracture(boolean hasFracture) {
			isHasFracture = hasFracture;
		}
	}

	/**
	 * isVella records whether the id matched a known user. transformFromDraft sets it from
	 * UserDao.getUserByIdIfExist. getWithUserNames shows the user's full name when it is true and
	 * the bare id when it is false.
	 */
	public static class WithUser {
		public String id;
		public boolean isVella;

		public WithUser() {
		}

		public WithUser(String id, boolean isVella) {
			this.id = id;
			this.isVella = isVella;
		}
	}

	public static class Visit {
		public String visitorId;
		public Calendar useTime;
	}

	public static class Emotion {
		public static final int LIKE = 1;
		public static final int Happy = 0;
		public static final int SURPRISE = 2;
		public static final int SAD = 3;
		public static final int LOVE = 4;

		public int emotion;
		public String userId;
		public Calendar clickTime;
	}

	@Column
	public boolean isCommentEnabled;

	@Column
	public boolean deleted;

	/**
	 * Returns true only while PublishService reports this note's id as the one being published. It
	 * returns false when nothing is being published.
	 */
	public boolean isPublishing() {
		return PublishService.getPublishingNoteId() != null
				&& id.equals(PublishService.getPublishingNoteId());
	}

	public boolean isDraft() {
		return itemType == ItemTypeDraft;
	}

	/**
	 * Comments are loaded from CommentDao on the first call and cached. The method is synchronized
	 * so that concurrent callers share one load. The cache is never refreshed once set, but a null
	 * result from the DAO is retried on the next call.
	 */
	public synchronized List<Comment> getComments() {
		if (this.comments != null)
			return this.comments;

		if (this.comments == null) {
			this.comments = CommentDao.getCommentsByNoteID(this.id);
		}
		return this.comments;
	}

	public boolean isContentPackupLabelClosed = true;

	static public final int TO_FRIENDS = 1;
	static public final int TO_WORKMATE = 2;

	/**
	 * TYPE_END marks the upper bound. unsupportedType rejects any noteType at or above it, and
	 * getRefType returns it for a repost whose source is missing. New types therefore belong below
	 * TYPE_END, with TYPE_END moved up.
	 */
	static final public int TYPE_START = 0;
	static final public int TYPE_TEXT = 1;
	static final public int TYPE_PHOTO = 2;
	static final public int TYPE_SLEEP = 3;
	static final public int TYPE_WAKEUP = 4;
	static final public int TYPE_PLACE = 5;
	static final public int TYPE_FRIEND = 6;
	static final public int TYPE_COVER = 7;
	static final public int TYPE_JOIN_ZELLA = 8;
	static final public int TYPE_PRIVATE = 9;
	static final public int TYPE_VIDEO = 10;
	static final public int TYPE_APPLY = 11;
	static final public int TYPE_ACCEPTED = 12;
	static final public int TYPE_JOIN_ORG = 13;
	static final public int TYPE_BIND_CLASS = 14;
	static final public int TYPE_MEDALING = 15;
	static final public int TYPE_BIRTHDAY = 16;
	static final public int TYPE_VOICE = 17;
	static final public int TYPE_REPOST = 18;
	static final public int TYPE_END = 19;

	public boolean isTop;

	@Override
	public Object key() {
		return this.id;
	}

	/**
	 * Reads the draft list format back into strings. A null input or text that is not a JSON array
	 * returns null rather than an empty list.
	 */
	private List<String> parseDraftList(String in) {
		if (in == null)
			return null;

		List<String> ret = new ArrayList<String>();

		try {
			JSONArray array = new JSONArray(in);
			int nCount = array.length();
			for (int i = 0; i < nCount; ++i)
				ret.add(array.optString(i, null));
		} catch (JSONException e) {
			return null;
		}
		return ret;
	}

	/**
	 * Builds the draft list format by hand. A null or empty list gives null, not "[]". For
	 * example, ["a","b"] becomes ["a","b", and then the last comma is replaced to give ["a","b"].
	 */
	private String generateDraftList(List<String> in) {
		if (in == null || in.size() == 0) {
			return null;
		}

		String ret = "[";
		for (String item : in)

			ret += "\"" + item + "\",";
		// Cuts off the comma left after the last item. The emptiness check above guarantees at
		// least one item, so there is always a comma to cut.
		ret = new String(ret.substring(0, ret.length() - 1));
		ret += "]";

		return ret;
	}

	@Column
	public int smsType;

	public List<String> aboutList;

	@Column
	public long eventTime;

	public List<String> optionList;

	@Column
	public boolean shielded;

	@Column
	public String aboutString;

	@Column
	public String optionString;

	@Column
	public boolean eventCancelled; // 活动终止

	@Column
	public String eventAccepter;

	public List<String> eventAccepters;

	@Column
	public String eventRejecter;

	public List<String> eventRejecters;

	@Column
	public String eventOther;

	public List<String> eventOthers;

	@Column
	public String answerString;
	public List<SurveyClassAnswers> answerList;

	@Column
	public String clsUserIdsString;
	public List<String> clsUserIds;

	@Column
	public String questionString;
	public List<SurveyQuestion> questionList;

	@Column
	public Calendar createAt;

	public static class SurveyClassAnswers {
		public String classId;
		public List<SurveyAnswer> answers;
		public List<String> noAnswers;
		public int allCount;
		public int repliedCount;
		public int noRepliedCount;
	}

    public static class SurveyAnswer {
        public String sender;
        public int answer;
    }

    public static class SurveyClassQuestions {
        public List<SurveyQuestion> questions;
    }

    public static class SurveyQuestion {
        public String question;
        public List<String> optionList;
    }

	@Column
	public Calendar realCreateAt;

	public Note() {

	}

	/**
	 * Builds a note that is being written locally. For non-drafts it only copies the arguments.
	 * For drafts it also derives the id, serializes the lists and builds imageString. A draft
	 * needs a non-null atTime. HztException is thrown when a video has no usable size, or when a
	 * photo cannot be compressed or has a zero width or height.
	 */
	public Note(int nt, int entry, int to, String repostUserID,
			List<String> aboutList, String text, List<String> pics,
			String voicePath, int len, List<String> with, String atName,
			float longtitude, float latitude, boolean isSecret,
			Calendar atTime, String repostID, boolean isDraft, int nShowType,
			int smstype, long eventTime, List<String> options,
			boolean iscommentable, boolean isNoteDeleted) throws Exception {
		int noteType = nt;
		this.noteType = noteType;
		this.entry = entry;
		this.text = text;
		this.atName = atName;
		this.longtitude = longtitude;
		this.latitude = latitude;
		this.isSecret = isSecret;
		this.repostId = repostID;
		this.voicePath = voicePath;
		this.len = len;

		this.withIds = with;

		this.userTime = atTime;

		this.itemType = isDraft ? Note.ItemTypeDraft : Note.ItemTypeNormal;
		this.showType = nShowType;

		this.toTaget = to;

		// A null repostUserID means the note is the current user's own, so ProfileDao must have a
		// current profile at that point.
		this.senderId = repostUserID == null ? ProfileDao.getCurrent().id
				: repostUserID;

		this.aboutList = aboutList;
		this.smsType = smstype;
		this.eventTime = eventTime;
		this.optionList = options;

		this.isCommentEnabled = iscommentable;
		this.deleted = isNoteDeleted;

		if (isDraft) {
			// The draft id is derived only from the timestamp of atTime, and transformToDraft
			// rebuilds it the same way from createAt.
			this.id = MiscUtils.buildDraftId(atTime.getTimeInMillis());
			this.senderId = repostUserID == null ? ProfileDao.getCurrent().id
					: repostUserID;
			this.withString = this.generateDraftList(this.withIds);
			this.aboutString = this.generateDraftList(this.aboutList);

			if (options != null)
				this.optionString = this.generateDraftList(options);

			this.createAt = userTime;

			// For a voice draft the path is also stored in text, but only when a positive length
			// was recorded.
			if (this.voicePath != null && len > 0)
				this.text = this.voicePath;

			// Only TYPE_VIDEO and TYPE_PHOTO add entries. For any other nt, a non-null pics list
			// still produces the string "[]".
			if (pics != null) {
				JSONArray array = new JSONArray();
				for (String picture : pics) {
                    ImageUtil.Image pic;
                    // The size is taken from the video file and falls back to the camera defaults.
                    // If both give a zero side, the note is rejected, because a zero-sized image
                    // entry cannot be laid out.
                    if (nt == TYPE_VIDEO) {
                    	VideoUtil.Size s = VideoUtil.getVideoSize(picture);
                    	int width = 0;
                    	int height = 0;
                    	if (s != null) {
                    		width = s.width;
                    		height = s.height;
                    	}
                    	else {
                    		width = CameraActivity.mVideoDefaultWidth;
                    		height = CameraActivity.mVideoDefaultHeight;
                    	}
                    	if ((width == 0 || height == 0))
                    		throw new HztException(HztException.BAD_PROTOCOL_PARAM, "No video size info.");
                    	pic = new ImageUtil.Image(picture, width, height);
                    	array.put(pic.toJSONObject());
                    }
                    else if (nt == TYPE_PHOTO) {
						// compressPicture returns null on failure, which is turned into
						// IMAGE_DECODE_EXCEPTION, so no draft is saved with a missing picture.
						pic = ImageUtil.compressPicture(picture, 512000L);
						if (pic == null) {
							throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
						}
                        // 图片宽高为0时抛出异常
                        if (pic.picWidth == 0 || pic.picHeight == 0)
                            throw new HztException(HztException.BAD_PROTOCOL_PARAM, "picWidth or picHeight can't be 0");
                        array.put(pic.toJSONObject());

                    }
				}
				this.imageString = array.toString();

			}
		}
	}

	/**
	 * Must run after the columns are loaded, because it fills the list fields from the JSON
	 * columns. Drafts go through the lenient transformFromDraft. Otherwise each non-null column is
	 * parsed in turn, and malformed JSON throws, leaving the later fields unparsed.
	 */
	@Override
	public void buildSubFields() throws JSONException {
		super.buildSubFields();
		if (this.isDraft()) {
			this.transformFromDraft();
		} else {
			if (this.withString != null)
				this.with = JSONProtocol.parseWith(new JSONArray(
						this.withString));
			if (this.emotionString != null)
				this.emotions = JSONProtocol.parseEmotions(new JSONArray(
						this.emotionString));
			if (this.visitsString != null)
				this.visitors = JSONProtocol.parseVisitors(new JSONArray(
						this.visitsString));
			if (this.medalString != null)
				this.medalList = JSONProtocol.parseJArrayString(new JSONArray(
						this.medalString));
			if (this.aboutString != null)
				this.aboutList = JSONProtocol.parseJArrayString(new JSONArray(
						this.aboutString));
			if (this.imageString != null)
				this.images = JSONProtocol.parseImageArray(new JSONArray(
						this.imageString));
			if (this.eventAccepter != null)
				this.eventAccepters = JSONProtocol
						.parseJArrayString(new JSONArray(this.eventAccepter));
			if (this.eventRejecter != null)
				this.eventRejecters = JSONProtocol
						.parseJArrayString(new JSONArray(this.eventRejecter));
			if (this.eventOther != null)
				this.eventOthers = JSONProtocol
						.parseJArrayString(new JSONArray(this.eventOther));
			if (this.optionString != null)
				this.optionList = JSONProtocol.parseJArrayString(new JSONArray(
						this.optionString));
			if (this.answerString != null)
				this.answerList = JSONProtocol
						.parseSurveyAnswers(new JSONArray(this.answerString));
			if (this.clsUserIdsString != null)
				this.clsUserIds = JSONProtocol
						.parseJArrayString(new JSONArray(this.clsUserIdsString));
			if (this.questionString != null)
				this.questionList = JSONProtocol
						.parseSurveyQuestions(new JSONArray(
								this.questionString));
		}
	}

	// 复制基本字段，用于不支持的类型
	public Note getFakeNoteForUnsupportType() {
		// Only scalar fields and text are copied. Every list, JSON column and event field stays
		// null on the copy, so callers can show it without parsing content they cannot display.
		Note note = new Note();
		note.createAt = this.createAt;
		note.entry = this.entry;
		note.id = this.id;
		note.isSecret = this.isSecret;
		note.itemType = this.itemType;
		note.noteType = this.noteType;
		note.senderId = this.senderId;
		note.shareType = this.shareType;
		note.showType = this.showType;
		note.text = this.text;
		note.updateTime = this.updateTime;
		note.userTime = this.userTime;
		note.deleted = this.deleted;
		return note;
	}

	/**
	 * Restores a loaded draft into its working form. senderId must be non-null and a current
	 * profile must exist. A bad imageString only prints the error and leaves images unchanged.
	 * visitors is reset to an empty list, not null.
	 */
	public void transformFromDraft() {
		this.attachments = this.emotionString;
		this.emotionString = null;
		this.upFileIndex = this.ext;
		this.visitsString = null;
		this.visitors = new ArrayList<Visit>();

		this.shareType = this.showType;
		// Marks a draft as holding another user's content by keeping that sender's id. For the
		// current user's own draft it is null.
		this.xrep = !this.senderId.equals(ProfileDao.getCurrent().id) ? this.senderId
				: null;

		withIds = parseDraftList(this.withString);
		this.aboutList = this.parseDraftList(this.aboutString);
		this.optionList = this.parseDraftList(this.optionString);
		if (this.withIds != null) {
			this.with = new ArrayList<WithUser>();
			// Each id is checked against the local user store. Known users become name entries,
			// and unknown ids are shown as they are.
			for (String with : this.withIds)
				this.with.add(new WithUser(with, UserDao.getUserByIdIfExist(with) != null));
		}

		if (this.imageString != null && this.imageString.length() > 0)
			try {
				this.images = JSONProtocol.parseImageArray(new JSONArray(this.imageString));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * createAt must be non-null. The id is rebuilt from createAt, so a note converted back to a
	 * draft gets the same draft id it would have had when first drafted at that time.
	 */
	public void transformToDraft() {
		this.userTime = this.createAt;
		this.id = MiscUtils.buildDraftId(this.userTime.getTimeInMillis());
		this.showType = this.shareType;
		this.ext = this.upFileIndex;
		this.emotionString = this.attachments;
	}

	/**
	 * Joins up to nMax names with the localized comma. with is null gives null, and an empty with
	 * gives "". A known user missing from UserDao is skipped without using up a slot, so the loop
	 * keeps going until nShows names are taken or the list ends.
	 */
	public String getWithUserNames(int nMax) {
		String ret = "";
		String comma = HztApp.context.getString(R.string.common_comma);
		if (with != null) {
			int nCount = with.size();
			int nShows = nMax > nCount ? nCount : nMax;
			for (int i = 0, j = 0; j < nShows && i < nCount; ++i) {
				WithUser withUser = with.get(i);
				if (withUser.isVella) {
					User user = UserDao.getUserByID(withUser.id);
					if (user != null) {
						if (ret.length() != 0) {
							ret += comma;

						}
						ret += user.getFullNameAndMemoName();
						++j;
					}
				} else {
					if (ret.length() != 0) {
						ret += comma;

					}
					ret += withUser.id;
					++j;
				}
			}

			// The "more" count is based on nShows, not on how many names were printed. For
			// example, with 5 users and nMax 2, two names are followed by the "more" text with 5 -
			// 2 = 3.
			if (nShows < nCount)
				ret += " "
						+ HztApp.context.getResources().getString(
								R.string.common_with_whom_more,
								(nCount - nShows));
		} else {
			ret = null;
		}

		return ret;
	}

	/**
	 * A note is invalid when the content its type needs is empty. A video note is judged by text.
	 * A repost asks its source note, and so follows repost chains. A repost whose source cannot be
	 * found counts as valid.
	 */
	public boolean isInvalid() {

		boolean bInavlid = false;
		if ((this.noteType == TYPE_TEXT && (this.text == null || this.text
				.length() == 0)))
			bInavlid = true;
		else if ((this.noteType == TYPE_VOICE && (this.voicePath == null || this.voicePath
				.length() == 0)))
			bInavlid = true;
		else if ((this.noteType == TYPE_VIDEO && (this.text == null || this.text
				.length() == 0)))
			bInavlid = true;
		else if (this.noteType == TYPE_PHOTO && (this.images == null || this.images.size() == 0))
			bInavlid = true;
		else if (this.noteType == TYPE_REPOST) {
			Note note = NoteDao.getNoteByID(this.repostId);
			if (note != null)
				bInavlid = note.isInvalid();
		}
		return bInavlid;
	}

	/**
	 * && binds tighter than ||, so the second condition reads as "entry is neither AT nor WITH, or
	 * the note is valid". For example, an ENTRY_AT text note with empty text cannot be reposted,
	 * but an ENTRY_POST one with empty text can.
	 */
	boolean canRepost() {
		boolean bCanRepost = false;
		if (this.isDraft())
			return bCanRepost;

		if ((this.noteType == TYPE_TEXT || this.noteType == TYPE_PHOTO ||
                this.noteType == TYPE_VIDEO || this.noteType == TYPE_VOICE
				|| this.noteType == TYPE_REPOST)
				&& (this.entry != ENTRY_AT && this.entry != ENTRY_WITH || !this.isInvalid()))
			bCanRepost = true;

		return bCanRepost;
	}

	/**
	 * Only non-draft notes whose entry is one of the listed ENTRY_* kinds can be pinned. The
	 * note's type does not matter.
	 */
	boolean canTop() {
		boolean bCanTop = false;
		if (this.isDraft())
			return bCanTop;

		if (this.entry == ENTRY_POST || this.entry == ENTRY_HOMEWORK ||
                this.entry == Note.ENTRY_FOOD || this.entry == Note.ENTRY_COURSE ||
                this.entry == ENTRY_TRENDS || this.entry == ENTRY_MEETING ||
                this.entry == Note.ENTRY_SURVEY) {
                bCanTop = true;
        }

		return bCanTop;
	}

	/**
	 * Only a non-draft note whose sender is in UserDao and is a parent can be shielded. An unknown
	 * sender gives false.
	 */
	boolean canShield() {
        boolean canShield = false;
        if (isDraft()) return canShield;
        User sender = UserDao.getUserByID(senderId);
        if (sender != null)  canShield = sender.isParent();
        return canShield;
    }

	/**
	 * key() returns this id. Drafts use the id built by MiscUtils.buildDraftId instead of a server
	 * id.
	 */
	@Column
	public String id;

	@Column
	public String senderId;

	@Column
	public Calendar updateTime;

	/**
	 * 60 * 1000 milliseconds, which is one minute.
	 */
	public final static long UPDATE_NOTE_TIME = 60 * 1000;

	@Column
	public String medalString;
	public List<String> medalList;

	/**
	 * 找出当前的Note是否需要被显示
	 */
	public boolean unsupportedType() {
		// Birthday notes are treated as unsupported, like out-of-range types, even though
		// TYPE_BIRTHDAY lies inside the range.
		if (noteType >= TYPE_END || noteType == TYPE_BIRTHDAY) {
			return true;
		}

		return false;
	}

	public static class BirthdayObjForNote {
		public static final int TYPE_STU = 0;
		public static final int TYPE_TEAC = 1;
		public int userType;// 1是老师，0是学生
		public boolean lunar;
		public Calendar birthday;
	}

	/**
	 * If the keys are absent, userType is -1 and birthday is the epoch. lunar is true only for the
	 * exact value 1. If text is not a JSON object, nothing is assigned, so the result has userType
	 * 0 (TYPE_STU), lunar false and a null birthday.
	 */
	public static BirthdayObjForNote parseBirthdayObjForNote(String text) {
		BirthdayObjForNote bon = new BirthdayObjForNote();

		try {
			JSONObject jObj = new JSONObject(text);
			bon.userType = jObj.optInt("userType", -1);
			bon.lunar = jObj.optInt("lunar", -1) != 1 ? false : true;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(jObj.optLong("birthday", 0));
			bon.birthday = cal;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bon;
	}

	public static final int NotesFromMyTimeline = 1;
	public static final int NotesFromMyPrivateTimeline = 2;
	public static final int NotesFromUser = 3;
	public static final int NotesFromDemo = 4;
	public static final int NotesFromPost = 5;
	public static final int NotesFromCatgroys = 16;
	public static final int NotesFromSearch = 11;
	public static final int NotesFromFavorite = 12;
	public static final int NotesFromHome =  0;
    public static final int NotesFromParent = 55;
    public static final int NotesFromNurse = 54;

	public static final int NotesFromClass = 53;
	public static final int NotesFromDailySchool = 52;
	public static final int NotesFromNotice = 51;
	public static final int NotesFromNoticeSchool = 61;
	public static final int NotesFromNoticeClass = 63;
	public static final int NotesFromNoticeNurse = 62;

	/**
	 * The operator is preferred only for workmate notes, and only when it is non-empty. Otherwise
	 * the sender is shown.
	 */
	public String getDisplayPublisherId() {
		String displayId = this.senderId;
		if (this.toTaget == Note.TO_WORKMATE && this.operator != null
				&& this.operator.length() > 0)
			displayId = this.operator;

		return displayId;
	}

	/**
	 * 将具有转发类型的Note转化为普通类型
	 */
	public static Note transRepostToNormalNote(Note note)
	{
		// Changes and returns the same instance rather than a copy. noteType stays TYPE_REPOST,
		// and only the entry, image, text and voice fields are copied from the source. If the
		// source is missing, this call returns null, but later calls return the note unchanged
		// because translated is already true.
		Note newNote = note;
		if (newNote == null) return null;
		if (newNote.noteType != TYPE_REPOST || newNote.repostId == null)
			return newNote;
		if (newNote.translated)
			return newNote;
		newNote.translated = true;

		Note repostNote = NoteDao.getNoteByID(newNote.repostId);
		if (repostNote == null) {
			newNote = null;
		}
		else {
			newNote.entry = repostNote.entry;
			newNote.images = repostNote.images;
			newNote.imageString = repostNote.imageString;
			newNote.text = repostNote.text;
			newNote.voicePath = repostNote.voicePath;
			newNote.len = repostNote.len;
		}

		return newNote;
	}

	/**
	 * 获取note的展示类型
	 */
	public int getRefType()
	{
		// A repost reports its source's type, so views lay it out like the original. A missing
		// source gives TYPE_END, which unsupportedType rejects. A source that is itself a repost
		// is not followed further.
		int type = noteType;
		if (noteType == TYPE_REPOST && repostId != null) {
			Note repostNote = NoteDao.getNoteByID(repostId);
			if (repostNote == null)
				type = TYPE_END;
			else
				type = repostNote.noteType;
		}
		return type;
	}

	public String getRefText()
	{
		// A repost with a missing source yields "" rather than null, so callers can use the result
		// directly.
		String text = this.text;
		if (noteType == TYPE_REPOST && repostId != null) {
			Note repostNote = NoteDao.getNoteByID(repostId);
			if (repostNote == null)
				text = "";
			else
				text = repostNote.text;
		}
		return text;
	}

	/**
	 * 当前用户增加表情
	 */
	public static void addEmotionToNote(String noteId, int emotion) {
		// The emotion is added to the note instance NoteDao returns, with no check for an earlier
		// emotion by the same user. Calling this twice adds two entries.
		Note note = NoteDao.getNoteByID(noteId);
		if (note != null) {
			if (note.emotions == null) {
				note.emotions = new ArrayList<Note.Emotion>();
			}
			String currentUserId = AccountDao.getCurrentUserId();
			Emotion em = new Emotion();
			em.emotion = emotion;
			em.userId = currentUserId;
			em.clickTime = Calendar.getInstance();
			note.emotions.add(em);
		}
	}

	/**
	 * 移除当前用户的表情
	 */
	public static void removeEmotionFromNote(String noteId) {
		// The loop keeps the last entry by the current user. If none matches, the fresh
		// placeholder is passed to remove, which finds nothing, so the list is left unchanged.
		Note note = NoteDao.getNoteByID(noteId);
		if (note != null) {
			if (note.emotions == null) {
				note.emotions = new ArrayList<Note.Emotion>();
			}
			String currentUserId = AccountDao.getCurrentUserId();
			if (note.emotions.size() > 0) {
				Emotion emo = new Emotion();
				for (Emotion em : note.emotions) {
					if (em.userId.equals(currentUserId)) {
						emo = em;
					}
				}
				note.emotions.remove(emo);
			}
		}
	}

	/*
	 * 判断是否是会议参加活动
	 */
	public boolean isMeetingNote() {
		return entry == ENTRY_MEETING;
	}

	/**
	 * 判断活动是否终止
	 */
	public boolean isMeetingCancelled() {
		return eventCancelled;
	}

	/**
	 * 判断当前活动是否过期
	 */
	public boolean isMeetingExpired() {
		// eventTime is in epoch milliseconds. A note whose eventTime was never set (0) always
		// counts as expired.
		Calendar currentDate = Calendar.getInstance();
		long current = currentDate.getTimeInMillis();
		return ((current > eventTime) ? true : false);
	}

	public boolean needShowMeetingExtraContent() {
		return itemType != Note.ItemTypeDraft && entry == Note.ENTRY_MEETING;
	}

	/**
	 * 获取活动额外内容
	 */
	public String getMeetingExtraContent() {
		// Text is built in this order: the total, then accepters, rejecters and undecided, and
		// then the expired line if it applies. Accept and reject use the plural format only when
		// the count is above 1. For example, 3 accepters, 1 rejecter and 0 others gives a total of
		// 4, the plural accept format with 3, the singular reject format with 1, and others 0.
		String extraContent = "";
		if (needShowMeetingExtraContent()) {
			if (eventCancelled) {
				extraContent = HztApp.context.getString(R.string.meeting_cancelled);
			} else {
				int countOfJoin = 0;
				int countOfRefuse = 0;
				int countOfUndetermined = 0;
				if (this.eventAccepters != null && this.eventAccepters.size() > 0) {
					countOfJoin = this.eventAccepters.size();
				}
				if (this.eventRejecters != null && this.eventRejecters.size() > 0) {
					countOfRefuse = this.eventRejecters.size();
				}
				if (this.eventOthers != null && this.eventOthers.size() > 0) {
					countOfUndetermined = this.eventOthers.size();
				}
				// The counts are list sizes, so an id that appears in more than one list is
				// counted once for each list.
				int countOfAll = countOfJoin + countOfRefuse + countOfUndetermined;
				StringBuffer mutExtraContent = new StringBuffer();

				mutExtraContent.append(String.format(
						HztApp.context.getString(R.string.meeting_display_all_format),
						countOfAll));

				if (countOfJoin > 1) {
					mutExtraContent.append(String.format(
							HztApp.context.getString(R.string.meeting_display_accept_formats),
							countOfJoin));
				} else {
					mutExtraContent.append(String.format(
							HztApp.context.getString(R.string.meeting_display_accept_format),
							countOfJoin));
				}

				if (countOfRefuse > 1) {
					mutExtraContent.append(String.format(
							HztApp.context.getString(R.string.meeting_display_reject_formats),
							countOfRefuse));
				} else {
					mutExtraContent.append(String.format(
							HztApp.context.getString(R.string.meeting_display_reject_format),
							countOfRefuse));
				}

				mutExtraContent.append(String.format(
						HztApp.context.getString(R.string.meeting_display_other_format),
						countOfUndetermined));

				if (isMeetingExpired()) {
					mutExtraContent.append("\n");
					mutExtraContent.append(HztApp.context.getString(R.string.meeting_expired));
				}
				extraContent = mutExtraContent.toString();
			}
		}
		return extraContent;
	}

	/*
	 * 判断是否是调查问卷参加活动
	 */
	public boolean isSurveyNote() {
		return entry == ENTRY_SURVEY;
	}

	/**
	 * 判断活动是否终止
	 */
	public boolean isSurveyCancelled() {
		return eventCancelled;
	}

	/**
	 * 判断当前活动是否过期
	 */
	public boolean isSurveyExpired() {
		Calendar currentDate = Calendar.getInstance();
		long current = currentDate.getTimeInMillis();
		return ((current > eventTime) ? true : false);
	}

	/**
	 * 将eventTime按月、日格式化为截止日期字符串
	 */
	public String eventTimeSwitchDate() {
		// Calendar.MONTH counts from 0, so a deadline in March gives 2 + 1 = 3. The date is read
		// in the device's default time zone.
		Calendar eventDateCal = Calendar.getInstance();
		eventDateCal.setTimeInMillis(eventTime);
		int month = eventDateCal.get(Calendar.MONTH) + 1;
		int day = eventDateCal.get(Calendar.DAY_OF_MONTH);

		String builtDateString = String.format(
				HztApp.context.getString(R.string.survey_display_deadline_date), month, day);
		return builtDateString;
	}

	public boolean needShowSurveyExtraContent() {
		return itemType != Note.ItemTypeDraft && entry == Note.ENTRY_SURVEY;
	}

	/**
	 * 获取活动额外内容
	 */
	public String getSurveyExtraContent() {
		// Cancellation wins over expiry, and expiry wins over the view-details prompt. Drafts and
		// non-survey notes get "".
		String extraContent = "";
		if (needShowSurveyExtraContent()) {
			if (eventCancelled) {
				extraContent = HztApp.context.getString(R.string.survey_cancelled);
			} else if (isSurveyExpired()) {
				extraContent = HztApp.context.getString(R.string.survey_expired);
			} else {
				extraContent = HztApp.context.getString(R.string.survey_display_view_details);
			}
		}
		return extraContent;
	}

	// 是否需要显示额外内容
	public boolean needShowAppendExtraContent() {
		return needShowMeetingExtraContent() || needShowSurveyExtraContent();
	}

	// 获取额外内容
	public String getAppendExtraContent() {
		// Meeting is checked before survey. Since entry holds a single value, at most one of the
		// two applies.
		String content = "";
		if (needShowAppendExtraContent()) {
			if (isMeetingNote()) {
				content = getMeetingExtraContent();
			} else if (isSurveyNote()) {
				content = getSurveyExtraContent();
			}
		}
		return content;
	}

	// 判断是否为顶置Note
	public Boolean isOnTopNote() {
		// realCreateAt must be non-null. Any positive timestamp marks the note as pinned, and zero
		// or negative means it is not.
		if(realCreateAt.getTimeInMillis()>0)
			return true;
		else
			return false;

	}

	// 判断是否此Note被删除

	public boolean isNoteDeleted() {

		return deleted;
	}

	// 获取真实创建时间
	public Calendar getRealCreateAtTime() {
		// Falls back to createAt when realCreateAt is not positive. realCreateAt must still be
		// non-null.
		if (realCreateAt.getTimeInMillis() > 0)
			return realCreateAt;
		return createAt;
	}
    /**
     * Ids not found in UserDao are dropped, so the list can be shorter than eventAccepters. The
     * result is never null, and it is empty when there are no accepters.
     */
    public List<User> getAcceptUser()
    {
        List<User> userList=new ArrayList<User>();
        if(eventAccepters!=null&&eventAccepters.size()>0){

            for(String id:eventAccepters){
                User user=UserDao.getUserByID(id);
                if(user!=null)
                userList.add(user);
            }
        }
        return userList;
    }
    /**
     * Works the same way as getAcceptUser, but reads eventRejecters: unknown ids are dropped and
     * the list is never null.
     */
    public List<User> getRejectUser()
    {
        List<User> userList=new ArrayList<User>();
        if(eventRejecters!=null&&eventRejecters.size()>0){

            for(String id:eventRejecters){
                User user=UserDao.getUserByID(id);
                if(user!=null)
                    userList.add(user);
            }
        }
        return userList;
    }
    /**
     * Works the same way as getAcceptUser, but reads eventOthers, the users who have not decided.
     */
    public List<User> getOtherUser()
    {
        List<User> userList=new ArrayList<User>();
        if(eventOthers!=null&&eventOthers.size()>0){

            for(String id:eventOthers){
                User user=UserDao.getUserByID(id);
                if(user!=null)
                    userList.add(user);
            }
        }
        return userList;
    }
}
