/*
 * Turns a list of stored note references into timeline rows for a ListView. getView inflates or
 * reuses a row and its NoteItemViewHolder, loads the Note through getItem, and hands it to a fresh
 * NoteContentAdapter. That adapter runs a fixed sequence over the row: flags, sender icon, track
 * dot, body text, comments, photo grid, and finally the emotion footer. Adapter-level state is
 * read during each bind: audio play state, the ids of expanded long texts, and the cached
 * emotion-icon margins. Click listeners change that state and call notifyDataSetChanged, or route
 * to the activity and to the abstract toggleEmotionPicker that subclasses implement.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.HomeTimelineActivity;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.minhang.yuan.ui.activity.SearchActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.activity.bases.TimelineBaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.timeline.KeyWordListener;
import com.torlaren.minhang.yuan.ui.timeline.TimelineContentMaker;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.URLSpanUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.CircularImage;
import com.torlaren.minhang.yuan.views.IconClickListener;
import com.torlaren.minhang.yuan.views.IconLongClickListener;
import com.torlaren.minhang.yuan.views.helpers.EmotionButtonBehavior;
import com.torlaren.minhang.yuan.views.helpers.EmotionResIdHelper;
import com.torlaren.minhang.yuan.views.helpers.NoteItemViewHolder;
import com.torlaren.minhang.yuan.views.helpers.SeenItPopulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @brief provides data source and view for a listview within Timeline
 * 
 */
public abstract class TimelineAdapter extends BaseAdapter implements AudioPlayInterface {
	/**
	 * Timeline kinds compared against TIMELINE_TYPE. USERTIMELINE picks the user row layout and
	 * skips the sender icon. SEARCHTIMELINE selects SearchActivity's list. DEMOTIMELINE suppresses
	 * most click listeners.
	 */
	public final static int HOMETIMELINE = 0;
	public final static int USERTIMELINE = 1;
	public final static int DEMOTIMELINE = 2;
	public final static int SEARCHTIMELINE = 4;

    /**
     * Layout dimensions for Shield flag of a shielded note.
     */
    public final static int NOTE_SHIELD_FLAG_MARGIN_LEFT_NORMAL_IN_PX = ViewUtils.dipToPx(HztApp.context, 36);
    /**
     * Together with the normal left margin above, these pixel margins are computed once, when the
     * class loads, from dp values using the application context. doShieldFlag uses the PHOTO pair
     * for ref types 2 and 10 and the NORMAL pair for every other note.
     */
    public final static int NOTE_SHIELD_FLAG_MARGIN_LEFT_PHOTO_IN_PX = ViewUtils.dipToPx(HztApp.context, 6);
    public final static int NOTE_SHIELD_FLAG_MARGIN_TOP_NORMAL_IN_PX = ViewUtils.dipToPx(HztApp.context, 10);
    public final static int NOTE_SHIELD_FLAG_MARGIN_TOP_PHOTO_IN_PX = ViewUtils.dipToPx(HztApp.context, 6);
	
	/**
	 * Set once by the constructor; -1 matches none of the timeline constants.
	 */
	int TIMELINE_TYPE = -1;
	/**
	 * Forwarded unchanged to IconClickListener and SeenItPopulator for comment avatars and the
	 * seen-it row.
	 */
	private boolean isSecretary = false;
	/**
	 * the item list to show
	 */
	public List<NoteStoreItem> listStoreItems;

	/**
	 * UI object
	 */
	private TimelineBaseActivity showAct;
    private NotesUpdater notesUpdater;
	/**
	 * Key of the voice item currently playing. For a voice note it is the note id. For a voice
	 * comment it is the comment's createAt in milliseconds as a string, which is how
	 * fillCommentContent matches it.
	 */
	private String notePlayingId;
	/**
	 * Last reported play position, only updated in the PLAY state. doUserPhoto treats the note as
	 * playing only when this is non-zero.
	 */
	private int playCurrentTime;
	/**
	 * Holds ARG_STATE_AUDIO_PLAY or ARG_STATE_AUDIO_PAUSE, or 0 after a stop.
	 */
	private int playState;
	/**
	 * These state codes are what setPlayState accepts from the audio player side. They are
	 * instance constants, so callers reach them through the adapter.
	 */
	public final int ARG_STATE_AUDIO_PLAY = 1;
	public final int ARG_STATE_AUDIO_PAUSE = 2;
	public final int ARG_STATE_AUDIO_STOP = 3;
	
	/**
	 * Resources come from the application context, not the activity, so they are available even
	 * before a view exists.
	 */
	Resources res;
	/**
	 * Read once when the adapter is built and never refreshed. It may be null, and every use
	 * checks for that before matching emotions to the current user.
	 */
	Account account = AccountDao.getCurrent();
	
	/**
	 * Ids of notes whose long text the user expanded. Because the list lives in the adapter and
	 * not in the row, the expanded state survives view recycling. PackUpOrOpenClickListener adds
	 * and removes entries.
	 */
	private List<String> noPackUpIds = new ArrayList<String>();

	/**
	 * Original icon margins keyed by the icon view instance. The first bind of a row records them,
	 * because the compact secret/no-visitor layout overwrites the margins. A recycled row showing
	 * a normal note can then restore them; without this map the overwritten values would stick.
	 */
	private HashMap<View, int[]> emotionIconOriginalMargins = new HashMap<View, int[]>();

	/**
	 * Constructor
	 * 
	 * @param showActivity
	 *            the related activity
	 * @param timelineType
	 *            the related timeline type
	 * @param isSecretary
	 *            passed on to the icon listeners and the seen-it rows
	 */
	public TimelineAdapter(TimelineBaseActivity showActivity, NotesUpdater notesUpdater, int timelineType, boolean isSecretary) {
		// Starts empty; the owner fills listStoreItems and then calls notifyDataSetChanged.
		listStoreItems = new ArrayList<NoteStoreItem>();
		res = HztApp.context.getResources();
		showAct = showActivity;
        this.notesUpdater = notesUpdater;
		TIMELINE_TYPE = timelineType;
		this.isSecretary = isSecretary;
	}

	@Override
	public int getCount() {
		// Row count follows listStoreItems exactly, including entries whose note may no longer
		// exist in the database.
		return listStoreItems.size();
	}

	@Override
	public Note getItem(int position) {
		Note note = null;
		if (position < listStoreItems.size() && position >= 0) {
			NoteStoreItem noteItem = listStoreItems.get(position);
			// The store item only holds ids: extId finds the note row, and combinId identifies the
			// entry in the note stores.
			Note not = NoteDao.getNoteByID(noteItem.extId);
			if (not == null) {
				// A store item whose note is gone is removed from the stores through NotesUpdater
				// with -1 and a null callback. The value returned for this position is whatever
				// transRepostToNormalNote gives back for null.
				NotesUpdater.removeNoteFromStores(noteItem.combinId, -1, showAct, null);
			}
			// Repost-shaped notes are converted to the normal note shape before any row code reads
			// them.
			note = Note.transRepostToNormalNote(not);
		}
		return note;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated from the activity so rows pick up its theme.
		LayoutInflater mInflater = LayoutInflater.from(showAct);
		
		View view;
		NoteItemViewHolder noteHolder;
		
		// A fresh row is inflated only when the ListView has nothing to recycle. The user timeline
		// uses its own layout, and every other type shares timeline_item.
		if (convertView == null) {
			if (TIMELINE_TYPE == USERTIMELINE)
				view = mInflater.inflate(R.layout.user_timeline_item, parent,
						false);
			else
				view = mInflater.inflate(R.layout.timeline_item, parent, false);
			
			// The holder is stored in the view's tag so a recycled row can reach its child views
			// without searching again.
			noteHolder = new NoteItemViewHolder(view);
			view.setTag(noteHolder);
		} else {
			view = convertView;
			noteHolder = (NoteItemViewHolder) convertView.getTag();
		}
		
		// A null note leaves the returned row with whatever content it had from its previous bind.
		Note note = getItem(position);	
		if (note != null) {
        	// Unsupported notes are shown through a substitute note that has entry 4 and a
        	// localized "unknown type" text. All later steps therefore work on the substitute.
        	if (note.unsupportedType()) {
        		Note newNote = note.getFakeNoteForUnsupportType();
        		newNote.entry = 4;
        		newNote.text = res.getString(R.string.note_unknown_type);
        		note = newNote;
        	}
		
			// The holder switches its sub-layouts by entry and ref type before any content is
			// filled.
			noteHolder.loadPropLayout(note.entry, note.getRefType(), note);
			
			// A new NoteContentAdapter is made for every bind. Its isCalcPhotoWidth flag therefore
			// starts false each time, and calcImageSize and calcSharedTextYOff run on every
			// getView.
			NoteContentAdapter noteAdapter = new NoteContentAdapter();
			noteAdapter.setMainContent(
					note,
					position,
					noteHolder,
					noteHolder.commentView,
					noteHolder.emotionView
					);
			
			noteAdapter.doContentAdaption();
		}
		return view;
	}

	@Override
	public void notfiyRefrsh() {
		notifyDataSetChanged();
	}

	@Override
	public void setPlayState(int state, int currentSeconds,String notePlayingId) {
		this.notePlayingId = notePlayingId;
		if (state == ARG_STATE_AUDIO_PLAY) {
			playState = state;
			playCurrentTime = currentSeconds;
		} else if (state == ARG_STATE_AUDIO_PAUSE) {
			playState = state;
		} else if (state == ARG_STATE_AUDIO_STOP) {
			this.notePlayingId = null;
			playState = 0;
			playCurrentTime = 0;
		}
	}
	
	// Emotion picker 
	private FeedEmotionPickerButton fepb;

	/**
	 * Empty hook for emotion picker key events that subclasses may override.
	 */
	public void onClickEmotionPicker(int keyCode){};
	
	/**
	 * Releases the button pressed by the last DeluxeEmotionListner click. fepb is not cleared, so
	 * a second call releases the same button again.
	 */
	public void onEmotionPickerHide() {
		if ( fepb != null) 
			fepb.release();
	}
	
	/**
	 * Implemented by subclasses to show or hide the picker. It receives a detached copy of the
	 * note, the store combinId, a visitor-id to icon-url map, and the pixels the list was just
	 * scrolled.
	 */
	public abstract void toggleEmotionPicker(View view, Note note, String combinId, HashMap<String, String> visitUserIconMap, int offset);
	
	/**
	 * Press-state behaviour for the emotion button. It chooses between two resource sets: type 0
	 * for the entries listed in DeluxeEmotionListner and 1 for all others.
	 */
	private class FeedEmotionPickerButton extends EmotionButtonBehavior {
		private int backgroundResType = 0;

		public FeedEmotionPickerButton(View paramView, int backgroundResType) {
			super(paramView);
			this.backgroundResType = backgroundResType;
		}

		@Override
		protected int getBackgroundResId() {
			// Type 0 uses the note button background, any other value the timeline moment
			// background.
			return backgroundResType == 0 ? R.drawable.note_emotion_button : R.drawable.timeline_moment_emotion_button;
		}

		@Override
		protected int getIconResId() {
			// Same split for the icon drawn inside the button.
			return backgroundResType == 0 ? R.drawable.note_moment_icn_emotion : R.drawable.timeline_moment_icn_emotion;
		}

		@Override
		protected int getTextColorResId() {
			// Same split for the text colour, with type 0 taking the thought colour.
			return backgroundResType == 0 ? R.color.thought_emotion_color : R.color.note_emotion_color;
		}

	}
	
	/**
	 * Click handler for a row's emotion footer. Only the position is kept; the note is re-read
	 * with getItem at click time, so it reflects data changed since the bind.
	 */
	private class DeluxeEmotionListner implements View.OnClickListener {
		int position;
		public DeluxeEmotionListner(View view, int postion, String noteId, Activity act) {
			this.position = postion;
		}
		public void onClick(View v) {
			// A note that vanished since the bind makes the click do nothing.
			Note note = getItem(position);
			if (note == null) {
				return;
			}
			int offset = 0;
			ListView listView = null;
			// Finds the activity's ListView by timeline type first, then by activity class. Any
			// other activity leaves listView null and ends the click.
			if (TIMELINE_TYPE == USERTIMELINE) {
				UserTimelineActivity acticity = (UserTimelineActivity) showAct;
				listView = acticity.lv;
			} else if (TIMELINE_TYPE == SEARCHTIMELINE) {
				SearchActivity acticity = (SearchActivity) showAct;
				listView = acticity.lv;
			} else if (showAct instanceof HomeTimelineActivity) {
				HomeTimelineActivity acticity = (HomeTimelineActivity) showAct;
				listView = acticity.lv;
			} else if (showAct instanceof UserTimelineActivity) {
				UserTimelineActivity acticity = (UserTimelineActivity) showAct;
				listView = acticity.lv;
			}
			if (listView == null) {
				return;
			}
			// Scrolls the row up so the picker fits below it. The child index adds one to the
			// position's distance from the first visible row. The needed offset is 190dp minus the
			// space between the row's top and the list bottom. For example, with 190dp = 380px, a
			// 1000px list and a row top of 700, the offset is 380 - 300 = 80, scrolled over 160
			// ms.
			int height = listView.getHeight();
			int index = position - listView.getFirstVisiblePosition() + 1;
			View childView = listView.getChildAt(index);
			if (childView != null) {
				int top = childView.getTop();
				offset = ViewUtils.dipToPx(showAct, 190) - ( height - top );
				// A zero or negative need means the picker already fits, so no scroll happens and
				// 0 is passed on.
				if (offset > 0) {
					listView.smoothScrollBy(offset, offset*2);
				} else {
					offset = 0;
				}
			}
			// Photo notes (ref types 2 and 10) skip the pressed button, since their emotion
			// control is the overlay that doPhoto places on the photo.
			if (!(note.getRefType() == 2 || note.getRefType() == 10)) {
				int type = 0;
				// Entries 4, 6, 7 and 8 take resource type 0; every other entry takes 1.
				if (!(note.entry == 4 || note.entry == 7 || note.entry == 6 || note.entry == 8)) {
					type = 1;
				}
				fepb = new FeedEmotionPickerButton(v, type);
				// The button starts on the current user's existing emotion, taking the first
				// emotion whose userId matches the account.
				if (account != null && note.emotions != null && note.emotions.size() > 0) {
					for (Note.Emotion emt : note.emotions) {
						if (account.userid.equals(emt.userId)) {
							fepb.setCurrentEmotionType(emt.emotion);
							break;
						}
					}
				}
				fepb.press();
			}
			
			// copy emotions and visitors into a temporary note for the picker
			Note tempNote = new Note();
			// New lists are built so the picker works on its own collections. The Visit and
			// Emotion objects inside are the same instances as the note's.
			List<Note.Visit> visitTmp = new ArrayList<Note.Visit>();
			List<Note.Emotion> emotionTmp = new ArrayList<Note.Emotion>();
			HashMap<String,String> visitUserIconMap = new HashMap<String,String>();
			if (note.visitors != null) {
				for (Note.Visit visit : note.visitors) {
					visitTmp.add(visit);
					// The visitor icon comes from the cached url first, then from the full user
					// record. If both miss, null is stored for that visitor.
					String userIcon = UserDao.getUserIconUrlById(visit.visitorId);
					if (userIcon == null) {
						User user = UserDao.getUserByID(visit.visitorId);
						if (user != null) {
							userIcon = user.icon;
						}
					}
					visitUserIconMap.put(visit.visitorId, userIcon);
				}
			}
			if (note.emotions != null && note.emotions.size() > 0) {
				for (Note.Emotion emo : note.emotions) {
					emotionTmp.add(emo);
				}
			}
			tempNote.visitors = visitTmp;
			tempNote.emotions = emotionTmp;
			
			tempNote.isSecret = note.isSecret;
			tempNote.senderId = note.senderId;
			tempNote.itemType = note.itemType;
			tempNote.id = note.id;
			tempNote.visitCount = note.visitCount;
			tempNote.isCommentEnabled = note.isCommentEnabled;
			tempNote.senderWho = note.senderWho;
			if (note.clsUserIds != null) {
				tempNote.clsUserIds = new ArrayList<String>(note.clsUserIds);
			}
			// combinId is read from listStoreItems at click time, using the position captured when
			// the row was bound.
			String combinId = listStoreItems.get(position).combinId;
			toggleEmotionPicker(v, tempNote, combinId, visitUserIconMap, offset);
		}
	}
	
	/**
	 * Fills one row for one note. setMainContent must run first, then doContentAdaption. The
	 * fields below carry results between steps: isDistance goes from the track dot step to
	 * doThought, and emotionView and emotionHolder may be swapped by doPhoto before doEmotions
	 * binds them.
	 */
	private class NoteContentAdapter {
		private Note note;
		private int pos;

		/**
		 * One handler per content adapter; doComment gives it the row's comment views and the list
		 * to show.
		 */
		private CommentHandler comHdl = new CommentHandler();
		
		/**
		 * Guards calcImageSize and calcSharedTextYOff within this adapter's lifetime.
		 */
		private Boolean isCalcPhotoWidth = false;
		/**
		 * Written by doTimelineTrackDot and read by doThought, so the track dot step must run
		 * first.
		 */
		private Boolean isDistance = false;

		/**
		 * Width in pixels of the photo grid, from calcImageSize. doPhoto sizes the grid and its
		 * adapter with it.
		 */
		private int photoContainerWidth;
		private int photoContainerMinHeight;
		
		/**
		 * Top margin applied to the shared text block when it has no sub line, from
		 * calcSharedTextYOff.
		 */
		private int sharedTextVCenterYoff;

		private View commentView;
		/**
		 * Starts as the footer emotion view and is replaced by the photo overlay for photo notes.
		 */
		private View emotionView;
		private NoteItemViewHolder noteHolder;
		private NoteItemViewHolder.CommentHolder comtHolder;
		private NoteItemViewHolder.EmotionHolder emotionHolder;


		/**
		 * Stores the note, position and holders and takes the comment and emotion root views. It
		 * must run before any do* step.
		 */
		public void setMainContent(
				Note note,
				int position,
				NoteItemViewHolder noteHolder,
				NoteItemViewHolder.CommentHolder comtHolder,
				NoteItemViewHolder.EmotionHolder emotionHolder
				) {
			this.note = note;
			this.noteHolder = noteHolder;
			this.comtHolder = comtHolder;
			this.emotionHolder = emotionHolder;
			this.pos = position;
			this.commentView = comtHolder.commentView;
			this.emotionView = emotionHolder.emotionView;
		}
		
		/**
		 * Loads the sender's icon. If this note's voice is playing, the operator icon is removed
		 * and flipping stops. Otherwise, when an operator different from the sender exists, the
		 * flipper alternates the author and operator icons every 5000 ms; if not, the operator
		 * icon is removed.
		 */
		private void doUserPhoto() {
			ImageView autherPhotoView = noteHolder.autherPhoto;
			String iconUrl = UserDao.getUserIconUrlById(note.senderId);
			int userGender = UserDao.getUserGenderById(note.senderId);		
			ImageLoader.loadUserIcon(autherPhotoView, showAct, iconUrl, userGender);
			ImageView operatorIv = noteHolder.operatorPhoto;

			ViewFlipper vf = noteHolder.senderIconFliper;
			// Only the org icon keywords are built here; a click on the flipper hands them to
			// KeyWordListener.
			TimelineContentMaker cm = new TimelineContentMaker(note, res, null);
			cm.makeOrgIconListeners();
			List<TimelineContentMaker.KeyWordWrapper> lk = cm.getKeyWordList();
			//check if current note is playing voice
			if (playState == ARG_STATE_AUDIO_PLAY && playCurrentTime != 0
					&& notePlayingId != null && notePlayingId.equals(note.id)) {
				// Playing branch: the operator image is cleared and detached so only the author
				// icon shows. A click listener is set only when keywords exist, so an empty list
				// leaves any earlier listener in place.
				operatorIv.setVisibility(View.GONE);
				operatorIv.setImageBitmap(null);
				vf.removeView(operatorIv);
				if (vf.isFlipping()) {
					vf.stopFlipping();
				}
				if (lk.size() > 0) {
					vf.setOnClickListener(new KeyWordListener(showAct, lk, false, -1L, false));
				}
			} else {
				// An empty operator or one equal to the sender counts as no operator.
				if (note.operator != null && note.operator.length() > 0 && !note.operator.equals(note.senderId)) {
					String opUrl = UserDao.getUserIconUrlById(note.operator);
					int opGender = UserDao.getUserGenderById(note.operator);
					operatorIv.setVisibility(View.VISIBLE);
					ImageLoader.loadUserIcon(operatorIv, showAct, opUrl, opGender);
					
					if (vf.isFlipping()) {
						vf.clearAnimation();
					}
					// All children are removed and the two icons re-added in a fixed order, so a
					// recycled flipper always ends with exactly author then operator.
					vf.removeAllViews();
					vf.addView(autherPhotoView);
					vf.addView(operatorIv);
					vf.setFlipInterval(5000);
					vf.startFlipping();
				} else {
					vf.clearAnimation();
					operatorIv.setVisibility(View.GONE);
					operatorIv.setImageBitmap(null);
					vf.removeView(operatorIv);
					if (vf.isFlipping()) {
						vf.stopFlipping();
					}
				}
				// Outside the playing case the flipper always gets a listener, even with an empty
				// keyword list.
				vf.setOnClickListener(new KeyWordListener(showAct, lk, false, -1L, false));
			}
		}
		
		/**
		 * True only for ref type 5 with entry 100 whose detail, parsed as a float, exceeds
		 * Note.DISTANCE_BOUNDRY. A detail equal to the boundary gives false, and a non-numeric
		 * detail makes Float.valueOf throw NumberFormatException.
		 */
		private Boolean isDistance(int noteEntry, int noteType, Note note) {
			if (noteType == 5 
					&& noteEntry == 100 
					&& note.detail != null) {
				Float distance = Float.valueOf(note.detail);
				if (distance > Note.DISTANCE_BOUNDRY) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Picks the row's track marker: a coloured small dot, a big dot with a type icon, or a big
		 * dot with a friend's avatar. Each branch sets all four views' visibility, so nothing
		 * stale survives recycling.
		 */
		private void doTimelineTrackDot(int noteEntry, int noteType) { 
			ImageView postType = noteHolder.postType;
			ImageView bigDot = noteHolder.bigDot;
			ImageView smallDot = noteHolder.smallDot;
			
			CircularImage friendIcon = noteHolder.friendIcon;
			
			// mutate() gives this row its own drawable state, so setColor does not recolour the
			// same resource in other rows.
			Drawable daw = res.getDrawable(R.drawable.moment_dot_colored).mutate();
			// The dot resource must be a GradientDrawable for the colour calls to work.
			GradientDrawable gDaw = (GradientDrawable) daw;
			
			// Unsupported notes always get the small default-coloured dot.
			if (note.unsupportedType()) {
        		smallDot.setVisibility(View.VISIBLE);
				bigDot.setVisibility(View.GONE);
				postType.setVisibility(View.GONE);
				friendIcon.setVisibility(View.GONE);
				gDaw.setColor(res.getColor(R.color.dot_default));
				smallDot.setImageDrawable(daw);
        		
        	} else {
				boolean isDoneByType = false;
				// Stored in the field as well, because doThought needs the same answer later.
				isDistance = isDistance(noteEntry, noteType, note);
			
				if (isDistance) {
					smallDot.setVisibility(View.GONE);
					bigDot.setVisibility(View.VISIBLE);
					postType.setVisibility(View.VISIBLE);
					friendIcon.setVisibility(View.GONE);
					
					gDaw.setColor(res.getColor(R.color.dot_distance));
					
					postType.setImageResource(R.drawable.note_travel_plane);
					bigDot.setImageDrawable(daw);
				} else {
					// Ref type decides first: 6, 13 and 14 show the first with-user's avatar, and
					// 8 shows the joined icon. Only when neither matched does the entry switch
					// below run.
					switch (noteType) {
					case 6:
					case 13:
					case 14:
						smallDot.setVisibility(View.GONE);
						bigDot.setVisibility(View.VISIBLE);
						postType.setVisibility(View.GONE);
						friendIcon.setVisibility(View.VISIBLE);
						// With no with-users, the avatar view keeps whatever image it had.
						if (note.with != null && note.with.size() != 0) {
							Note.WithUser withUser = note.with.get(0);
							String iconUrl = UserDao.getUserIconUrlById(withUser.id);
							int userGender = UserDao.getUserGenderById(withUser.id);
							ImageLoader.loadUserIcon(friendIcon, showAct, iconUrl, userGender);
						}
						bigDot.setImageDrawable(res.getDrawable(R.drawable.timeline_moment_bigdot));
						
						// Done.
						isDoneByType = true;
						break;
					case 8:
						smallDot.setVisibility(View.GONE);
						bigDot.setVisibility(View.VISIBLE);
						postType.setVisibility(View.VISIBLE);
						friendIcon.setVisibility(View.GONE);
						
						gDaw.setColor(res.getColor(R.color.dot_joined));
						
						postType.setImageResource(R.drawable.note_icn_joined);
						bigDot.setImageDrawable(daw);
						
						// Done.
						isDoneByType = true;
						break;
					}
					
					// Entry 2 shows a friend avatar, entries 3 and 5 show a coloured big dot with
					// an icon, and all others get a small dot.
					if (!isDoneByType) {
						switch (noteEntry) {
						case 2:
							smallDot.setVisibility(View.GONE);
							bigDot.setVisibility(View.VISIBLE);
							postType.setVisibility(View.GONE);
							friendIcon.setVisibility(View.VISIBLE);
							if (note.with != null && note.with.size() != 0) {
								Note.WithUser withUser = null;
								for (Note.WithUser withUserL : note.with) {
									// Takes the first with-user flagged isVella. With none
									// flagged, loadUserIcon gets a null url and gender 0.
									if (withUserL.isVella == true) {
										withUser = withUserL;
										break;
									}
								}
								
								String iconUrl = null;
								int userGender = 0;
								
								if(withUser != null){
									iconUrl = UserDao.getUserIconUrlById(withUser.id);
									userGender = UserDao.getUserGenderById(withUser.id);
								}
								ImageLoader.loadUserIcon(friendIcon, showAct, iconUrl, userGender);
							}
							bigDot.setImageDrawable(res.getDrawable(R.drawable.timeline_moment_bigdot));
							break;
						case 3:
						case 5:
							smallDot.setVisibility(View.GONE);
							bigDot.setVisibility(View.VISIBLE);
							postType.setVisibility(View.VISIBLE);
							friendIcon.setVisibility(View.GONE);
							
							// Entry 3 is always the place icon. For entry 5 only ref types 3 and 4
							// set a colour and icon; other ref types keep the resource's own
							// colour and the previous icon.
							if (noteEntry == 3) {
								gDaw.setColor(res.getColor(R.color.dot_place));
								postType.setImageResource(R.drawable.note_icn_place);
								bigDot.setImageDrawable(daw);
							} else {
								switch(noteType) {
								case 3:
									gDaw.setColor(res.getColor(R.color.dot_asleep));
									postType.setImageResource(R.drawable.timeline_moment_icn_sleep);								
									break;
								case 4:
									gDaw.setColor(res.getColor(R.color.dot_awake));
									postType.setImageResource(R.drawable.timeline_moment_icn_awake);
									break;
								}
								bigDot.setImageDrawable(daw);
							}
							
							break;
						default:
							// Simple message
							smallDot.setVisibility(View.VISIBLE);
							bigDot.setVisibility(View.GONE);
							postType.setVisibility(View.GONE);
							friendIcon.setVisibility(View.GONE);
							
							// Entry 100 with ref type 5 lands here only when isDistance was false,
							// for example a detail at or under the boundary. Such notes still get
							// the distance colour on a small dot.
							if (noteEntry == 100
									&& noteType == 5) {
								gDaw.setColor(res.getColor(R.color.dot_distance));
							} else {
								gDaw.setColor(res.getColor(R.color.dot_default));
							}
							
							smallDot.setImageDrawable(daw);
							break;
						}		
					}
				}
			}
		}
		
		/**
		 * Styles the emotion footer. It is hidden for unsupported notes. Otherwise it is either
		 * compact (secret, or no visitors) or shows the visit count over the pill. The icon and
		 * colours are then chosen by ref type and entry, and the current user's emotion icon wins.
		 */
		private void doEmotionControlMisc(NoteItemViewHolder.EmotionHolder emotionHolder, Note note) {
			View rootView = emotionHolder.emotionView;

			if (note.unsupportedType()) {
				rootView.setVisibility(View.GONE);
			} else {
				// Show footer
				rootView.setVisibility(View.VISIBLE);
				
				ImageView comt_button_icon = emotionHolder.comt_button_icon;
				ImageView comt_button_img = emotionHolder.comt_button_img;
				TextView seenCount = emotionHolder.seenCount;
				
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) comt_button_icon.getLayoutParams();
				Boolean isSeen = false;
				
				// emotionIconMargins is a shared scratch field; after this block it holds this
				// icon's first-seen margins.
				emotionIconMargins = emotionIconOriginalMargins.get(comt_button_icon);
				if (emotionIconMargins == null) {
					emotionIconMargins = new int[2];
					emotionIconMargins[0] = rlp.leftMargin;
					emotionIconMargins[1] = rlp.topMargin;
					emotionIconOriginalMargins.put(comt_button_icon, emotionIconMargins);
				}
						
				// Reduces to: secret, or visitors null, or visitors empty. For example, a
				// non-secret note with an empty visitor list takes the compact branch.
				if (note.isSecret || note.visitors == null ||
						!(note.visitors == null || 
						note.visitors.size() != 0)) {
					// Compact layout: icon 17dp from the left, vertically centred, count hidden.
					rlp.leftMargin = ViewUtils.dipToPx(showAct, 17); 
					rlp.topMargin = 0;
					rlp.addRule(RelativeLayout.ALIGN_TOP, -1);
					rlp.addRule(RelativeLayout.CENTER_VERTICAL);
					seenCount.setVisibility(View.GONE);	
				} else {
					// Normal layout restores the recorded margins and aligns the icon on the pill
					// image so the count can sit beside it.
					rlp.leftMargin = emotionIconMargins[0]; 
					rlp.topMargin = emotionIconMargins[1];
					rlp.addRule(RelativeLayout.ALIGN_LEFT, comt_button_img.getId());
					rlp.addRule(RelativeLayout.ALIGN_RIGHT, -1);
					rlp.addRule(RelativeLayout.ALIGN_TOP, comt_button_img.getId());
					rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					seenCount.setVisibility(View.VISIBLE);
					isSeen = true;
				}
				
				comt_button_icon.setLayoutParams(rlp);				
				
				// Photo notes use photo styling. Ref types 1 and 17, except entries 2, 3, 5 and
				// 100, use the note styling, and everything else uses the timeline moment styling.
				switch (note.getRefType()) {
				case 2:
				case 10:
					seenCount.setTextColor(res.getColor(R.color.photo_emotion_color));
					comt_button_icon.setImageResource(R.drawable.photo_icn_emo);
					comt_button_img.setImageResource(R.drawable.photo_pill);
					break;
				default:
					if ((note.getRefType() == 1 || note.getRefType() == 17) 
							&& note.entry != 3 && note.entry != 2 
							&& note.entry != 100 && note.entry != 5 ) {
						seenCount.setTextColor(res.getColor(R.color.thought_emotion_color));
						comt_button_icon.setImageResource(R.drawable.note_moment_icn_emotion);
						comt_button_img.setImageResource(R.drawable.note_emotion_button);
					} else {
						seenCount.setTextColor(res.getColor(R.color.note_emotion_color));
						comt_button_icon.setImageResource(R.drawable.timeline_moment_icn_emotion);
						comt_button_img.setImageResource(R.drawable.timeline_moment_emotion_button);
					}
					break;
				}
				// Runs after the type styling so the current user's own emotion replaces the
				// default icon.
				if (account != null && note.emotions != null && note.emotions.size() > 0) {
					for (Note.Emotion emt : note.emotions) {
						if (account.userid.equals(emt.userId)) {
							comt_button_icon.setImageResource(EmotionResIdHelper.getSmallEmotionIcon(emt.emotion));
							break;
						}
					}
				}
				// For ref types 2, 10 and 17 the count's text shadow is removed before the visit
				// count is shown.
				if (isSeen) {
					if (note.getRefType() == 2 || note.getRefType() == 10 
							|| note.getRefType() == 17) {
						seenCount.setShadowLayer(0, 0, 0, 0);
					}			
					seenCount.setText(String.valueOf(note.visitCount));					
				}
			}
		}
		
		private void doEmotions() {
			// Styling comes first; in the demo timeline the footer then gets no click listener.
			doEmotionControlMisc(emotionHolder, note);
			if (TIMELINE_TYPE != DEMOTIMELINE) {
				emotionView.setOnClickListener(new DeluxeEmotionListner(emotionHolder.emotionView, pos, note.id, showAct));
			}
		}
		
		private void doTopFlag() {
			ImageView topFlag = noteHolder.noteOnTopFlag;
			// INVISIBLE keeps the flag's space, so the row layout does not shift between pinned
			// and unpinned notes.
			if (note.isOnTopNote()) {
				topFlag.setVisibility(View.VISIBLE);
			} else {
				topFlag.setVisibility(View.INVISIBLE);
			}
		}
		
		private void doShieldFlag() {
			ImageView shieldFlag = noteHolder.shieldFlag;
			// Some row layouts have no shield view, and then the step does nothing.
			if (shieldFlag != null) {
				if (note.shielded) {
					shieldFlag.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shieldFlag.getLayoutParams();
					int marginLeft, marginTop;
					if (note.getRefType() == 2
							|| note.getRefType() == 10) {
						marginLeft = NOTE_SHIELD_FLAG_MARGIN_LEFT_PHOTO_IN_PX;
						marginTop = NOTE_SHIELD_FLAG_MARGIN_TOP_PHOTO_IN_PX;						
					} else {
						marginLeft = NOTE_SHIELD_FLAG_MARGIN_LEFT_NORMAL_IN_PX;
						marginTop = NOTE_SHIELD_FLAG_MARGIN_TOP_NORMAL_IN_PX;
					}
					// Only left and top are replaced; the existing right and bottom margins are
					// kept.
					lp.setMargins(marginLeft, marginTop, lp.rightMargin, lp.bottomMargin);
					shieldFlag.setLayoutParams(lp);
				} else {
					shieldFlag.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Fills the note body. Photo notes (ref 2 or 10) only show the photo container and
		 * register an image keyword. Otherwise, entries 2, 3 and 5 show a two-line shared text,
		 * entry 100 shows system text, and all others show the thought text with truncation,
		 * repost quoting and voice playback. Every branch's keywords end up on the row click.
		 */
		private void doThought(int noteType) {
			// pre make keywords valuable
			TimelineContentMaker maker = new TimelineContentMaker(note, res, null);
			// fill reference of photo
			boolean isDone = false;
			switch (note.getRefType()) {
			case 2:
			case 10:
				LinearLayout linerTextP = noteHolder.sharedTextLayout;
				RelativeLayout linerPhotoP = noteHolder.photoView;
				linerPhotoP.setVisibility(View.VISIBLE);
				linerTextP.setVisibility(View.GONE);
				// Only the keyword is prepared here; doPhoto fills the photo grid.
				maker.makeImageKeyWord();
				isDone = true;
				break;
			default:
				// Do nothing
				break;
			}
			
			if (!isDone) {
				// switch the thought content
				switch (note.entry) {
				// 分享
				case 2:
				// Entries 2, 3 and 5 each build a main and a sub line with their own maker
				// methods. A null sub line drives the layout below.
				case 3:
				case 5:
					LinearLayout linerText = noteHolder.sharedTextLayout;
					RelativeLayout linerPhoto = noteHolder.photoView;
					linerText.setVisibility(View.VISIBLE);
					linerPhoto.setVisibility(View.GONE);
					
					TextView mainShared = noteHolder.mainShared;		
					TextView subShared = noteHolder.subShared;
					
					String str = null;	
					
					switch (note.entry) {
					case 2:
						EmotionManager.dealContent(mainShared, 
								maker.makeWithMain());
						str = maker.makeWithSub();
						EmotionManager.dealContent(subShared, 
								str);
						break;
					case 3:
						EmotionManager.dealContent(mainShared, maker.makeAtMain());
						str = maker.makeAtSub();
						EmotionManager.dealContent(subShared, str);
						break;
					case 5:
						EmotionManager.dealContent(mainShared, 
								maker.makeWakeOrSleepMain());
						str = maker.makeWakeOrSleepSub();
						EmotionManager.dealContent(subShared,
								str);
						break;
					}	
					
					LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) noteHolder.sharedTextLayout.getLayoutParams();
					// With no sub line the single main line is pushed down by
					// sharedTextVCenterYoff and the sub view is hidden; otherwise the top margin
					// is 0.
					if(str == null){
						ll.topMargin = sharedTextVCenterYoff;
						subShared.setVisibility(View.GONE);
					} else {					
						ll.topMargin = 0;
						subShared.setVisibility(View.VISIBLE);
					}
					
					noteHolder.sharedTextLayout.setLayoutParams(ll);
					
					break;
				case 100:
					String strSys = null;	
					// Distance and join notes use the shared two-line layout. If both apply, the
					// join texts are written last and replace the distance texts.
					if (note.getRefType() == 8
							|| isDistance) {
						LinearLayout linerTextSp = noteHolder.sharedTextLayout;
						RelativeLayout linerPhotoSp = noteHolder.photoView;
						linerTextSp.setVisibility(View.VISIBLE);
						linerPhotoSp.setVisibility(View.GONE);
						TextView mainSharedSp = noteHolder.mainShared;		
						TextView subSharedSp = noteHolder.subShared;	
						if (isDistance) {
							EmotionManager.dealContent(mainSharedSp, 
									maker.makeDistanceMain());
							strSys = maker.makeDistanceSub();
							EmotionManager.dealContent(subSharedSp, 
									strSys);
						}
						if (note.getRefType() == 8) {
							EmotionManager.dealContent(mainSharedSp, 
									maker.makeJoinHztMain());
							strSys = maker.makeJoinHztSub();
							EmotionManager.dealContent(subSharedSp,
									strSys);
						}
						
						LinearLayout.LayoutParams llSys = (LinearLayout.LayoutParams) noteHolder.sharedTextLayout.getLayoutParams();
						if(strSys == null){
							llSys.topMargin = sharedTextVCenterYoff;
							subSharedSp.setVisibility(View.GONE);
						} else {					
							llSys.topMargin = 0;
							subSharedSp.setVisibility(View.VISIBLE);
						}
						
						noteHolder.sharedTextLayout.setLayoutParams(llSys);
						break;
					}
					TextView noteAPi = noteHolder.noteAPi;
					// The remaining listed ref types write one line into noteAPi. Type 7 sets its
					// text directly. Types with no case below leave sp null, and then noteAPi is
					// not updated here.
					if (note.getRefType() == 7
							|| note.getRefType() == 6
							|| (note.getRefType() == 5 && !isDistance)
							|| note.getRefType() == 9
							|| note.getRefType() == 12
							|| note.getRefType() == 11
							|| note.getRefType() == 13
							|| note.getRefType() == 14
							|| note.getRefType() == 15
							|| note.getRefType() == 16
							) {
						SpannableString sp = null;
						switch (note.getRefType()) {
							case 5:
								sp = maker.makeApiPlace();
								break;
							case 6:
								sp = maker.makeBeFriends(false);
								break;
							case 7:
								noteAPi.setText(maker.makeChangeCover());
								break;
							case 9:
								sp = maker.makeAddUser(false);
								break;
							case 11:
								sp = maker.makeAddUser(true);
								break;
							case 12:
								sp = maker.makeBeFriends(true);
								break;
							case 13:
								sp = maker.makeJoinOrg();
								break;
							case 15:
								sp = maker.makeMedaling();
								break;
						}
						if (sp != null) {
							EmotionManager.dealContent(noteAPi, sp);
						}
					}
					break;
				default:
					TextView mainThought = noteHolder.mainThought;
					// Both expand buttons start hidden and are shown again only for long text.
					noteHolder.packUpOrOpen.setVisibility(View.GONE);
					noteHolder.repostPackUpOrOpen.setVisibility(View.GONE);
					// Reposts show the original text in repostText. Non-reposts hide it and drop
					// the quote background and padding.
					if (note.repostId != null) {
						noteHolder.repostText.setVisibility(View.VISIBLE);
					} else {
						noteHolder.repostText.setVisibility(View.GONE);
						noteHolder.mainThoughtContainer.setBackgroundResource(0);
						noteHolder.mainThoughtContainer.setPadding(0,0,0,0);
					}
					String content = maker.makeThoughtContent();
					if (content!= null && content.length() > 0) {
						SpannableString sp = maker.makeThought(content, mainThought.getTextSize());
						if (note.repostId != null) {
							noteHolder.packUpOrOpen.setVisibility(View.GONE);
							// Text over 140 characters is cut to 140 plus the ellipsis string,
							// unless this note id is in noPackUpIds. For example, 200 characters
							// not yet expanded become 140 + ellipsis with the "show all" label.
							// The spannable is rebuilt from the cut text.
							if (content.length() > 140) {
								if (noPackUpIds != null && noPackUpIds.contains(note.id)) {
									noteHolder.repostPackUpOrOpen.setText(R.string.collapse_text);
								} else {
									StringBuffer sbuf = new StringBuffer();
									sbuf.append(content.substring(0, 140)).append(res.getString(R.string.ellipsis_char));
									content = sbuf.toString();
									noteHolder.repostPackUpOrOpen.setText(R.string.show_all_text);
									sp = EmotionManager.buildExpression(content, mainThought.getTextSize());
								}
								noteHolder.repostPackUpOrOpen.setVisibility(View.VISIBLE);
								noteHolder.repostPackUpOrOpen.setOnClickListener(new PackUpOrOpenClickListener(
										note.id,noteHolder.repostPackUpOrOpen));
							}
							// If the spannable cannot be set because of an
							// IndexOutOfBoundsException, the plain text is shown instead.
							try {
								noteHolder.repostText.setText(sp);
							} catch (IndexOutOfBoundsException e) {
								noteHolder.repostText.setText(content);
							}
							// For a repost of ref type 1 with its own text, that text is shown in
							// a quote box. It is cut to 140 characters plus ellipsis with no
							// expand button; the padding values are in pixels.
							if (note.getRefType() == 1 && note.text != null && note.text.length() > 0) {
								noteHolder.mainThoughtContainer.setBackgroundResource(R.drawable.repost_content_background);
								noteHolder.mainThoughtContainer.setPadding(10, 18, 10, 7);

								String text = note.text;
								if (text.length() > 140) {
									StringBuffer sbuf = new StringBuffer();
									sbuf.append(text.substring(0, 140)).append(res.getString(R.string.ellipsis_char));
									text = sbuf.toString();
								}
								EmotionManager.dealContent(noteHolder.mainThought, text);
								noteHolder.mainThought.setVisibility(View.VISIBLE);
							} else {
								noteHolder.mainThought.setVisibility(View.GONE);
							}
						} else {
							noteHolder.repostPackUpOrOpen.setVisibility(View.GONE);
							noteHolder.mainThought.setVisibility(View.VISIBLE);
							// Non-repost text uses the same 140-character rule with the main
							// packUpOrOpen button.
							if (content.length() > 140) {
								if (noPackUpIds != null && noPackUpIds.contains(note.id)) {
									noteHolder.packUpOrOpen.setText(R.string.collapse_text);
								} else {
									StringBuffer sbuf = new StringBuffer();
									sbuf.append(content.substring(0, 140)).append(res.getString(R.string.ellipsis_char));
									content = sbuf.toString();
									noteHolder.packUpOrOpen.setText(R.string.show_all_text);
									sp = EmotionManager.buildExpression(content, mainThought.getTextSize());
								}
								noteHolder.packUpOrOpen.setVisibility(View.VISIBLE);
								noteHolder.packUpOrOpen.setOnClickListener(new PackUpOrOpenClickListener(
										note.id,noteHolder.packUpOrOpen));
							}
							try {
								mainThought.setText(sp);
							} catch (IndexOutOfBoundsException e) {
								mainThought.setText(content);
							}
						
						}
							
						
					} else {
						noteHolder.mainThought.setVisibility(View.GONE);
					}
					
					// Voice thoughts (ref 17) show the voice layout. The idle button and length
					// label are reset only when this note is not the playing one, so the playing
					// row keeps what the player last drew.
					if (note.getRefType() == 17) {
						if(note.repostId != null){
							noteHolder.mainThoughtContainer.setBackgroundResource(R.drawable.repost_content_background);
							noteHolder.mainThoughtContainer.setPadding(10, 18, 10, 7);
						}
						noteHolder.voiceThoughtLayout.setVisibility(View.VISIBLE);
						if(!note.id.equals(notePlayingId)){
							noteHolder.voiceBg.setImageResource(R.drawable.voice_play_bt);
							noteHolder.voiceThoughtTime.setText(note.len + " ''");
						}
					}else{
						noteHolder.voiceThoughtLayout.setVisibility(View.GONE);
					}
					if (TIMELINE_TYPE != DEMOTIMELINE) {
						if (note.getRefType() == 17) {
							// A draft plays its local voicePath; a sent note plays the url held in
							// text.
							String s = note.isDraft() ? note.voicePath : note.text;
							noteHolder.voiceThoughtLayout.setOnClickListener(new VoiceOnClickListener(s,
									note.id,noteHolder.voiceThoughtTime,noteHolder.voiceBg,note.len));
						}
						List<TimelineContentMaker.KeyWordWrapper> keyL = maker.getKeyWordList();
						// The same keyword listener serves the text click and the clickable spans
						// that replaceToClickSpan puts into the text.
						KeyWordListener thoughtL = new KeyWordListener(showAct, keyL, true, note.identity, true);
						mainThought.setOnClickListener(thoughtL);
						URLSpanUtil.replaceToClickSpan(showAct, mainThought, thoughtL);
					}
					break;
				}
			}

			// Set after every branch, so in non-demo timelines the whole row is clickable with the
			// keywords the maker collected.
			View rootView = noteHolder.rootView;
			List<TimelineContentMaker.KeyWordWrapper> keyWordWapperList = maker.getKeyWordList();
			if (TIMELINE_TYPE != DEMOTIMELINE) {
				rootView.setOnClickListener(new KeyWordListener(showAct, keyWordWapperList, true, note.identity, true));
			}
		}
		
		/**
		 * True only for photo notes (ref 2 or 10) that carry an at-name, with-users, topics or a
		 * repost id. These notes get a header comment built from the note itself.
		 */
		private boolean isCmtHasAttachInfo(Note note) {
			return 	note != null && (note.getRefType() == 2 || note.getRefType() == 10) 
				&& (note.atName != null//at姓名
						|| (note.with != null && note.with.size() > 0)//圈人
						|| (note.aboutList != null && note.aboutList.size() > 0)//话题
						|| note.repostId != null);//repost
		}

		/**
		 * Chooses which comments and emotions to show, then draws the comment rows, the seen-it
		 * emotion row and the meeting or survey block. Everything optional is hidden first so
		 * recycled rows carry nothing over. The whole area is hidden when there is nothing to
		 * show.
		 */
		private void doComment() {
			List<Comment> comments;
			List<Note.Emotion> emotions; 
			if (note.unsupportedType()) {
				comments = null;
				emotions = null;
				
			} else {
				// Drafts of entries 2 or 3, or of photo notes, that have text, with-text, at-name,
				// a voice path or a length get one synthesized comment standing for the draft
				// content.
				if (note.isDraft() 
						&& (note.entry == 3 || note.getRefType() == 2 || note.getRefType() == 10 || note.entry == 2) 
						&& ((note.text != null && note.text.length() > 0) 
								|| (note.withString != null && note.withString.length() > 0)
								|| (note.atName != null && note.atName.length() > 0)
								|| (note.voicePath != null && note.voicePath.length() > 0) || note.len > 0)) {
					comments = new ArrayList<Comment>();
					// A text that is exactly empty drops the draft comment, even when a voice path
					// or length passed the check above.
					if(note.text != null && note.text.equals("")) {
						comments = null;
					} else {
						comments.add(getCommentForDrafts(note));
					}
				} else {
					comments = note.getComments();
					// An empty list is treated as null so the emptiness checks below have one
					// form.
					if (comments != null && comments.isEmpty()) {
						comments = null;
					}
				}
				emotions = note.emotions;
			}
			View feedComEmotion = comtHolder.feedComEmotion;
			// Every optional section starts GONE and is switched on only by the branches below.
			feedComEmotion.setVisibility(View.GONE);
			
			View comDividerEmotion = comtHolder.comDividerEmotion;
			comDividerEmotion.setVisibility(View.GONE);
			
			Boolean isHasComment = false;
			View feedAppendView = comtHolder.feed_comments_append_view;
			feedAppendView.setVisibility(View.GONE);
			
			View feedAppendDivider = comtHolder.feed_comments_append_divider;
			feedAppendDivider.setVisibility(View.GONE);
			
			Boolean needShowAppend = note.needShowAppendExtraContent();

			
			View feed_comments_1 = comtHolder.feed_comments_1_view;
			View feed_comments_2 = comtHolder.feed_comments_2_view;
			View feed_comments_ellp = comtHolder.feed_comments_ellp_view;
			View feed_comments_3 = comtHolder.feed_comments_3_view;
			
			View comment_divider_1 = comtHolder.comment_divider_1;
			View comment_divider_2 = comtHolder.comment_divider_2;
			View comment_divider_3 = comtHolder.comment_divider_3;
			View comment_divider_ellp = comtHolder.comment_divider_ellp;
			comHdl.setCommetsViews(
					feed_comments_1, 
					feed_comments_2, 
					feed_comments_ellp, 
					feed_comments_3, 
					comment_divider_1, 
					comment_divider_2, 
					comment_divider_3, 
					comment_divider_ellp
					);
			
			// No comments, no emotions, no header info and no append block means the whole comment
			// area is hidden and stale avatars are cleared.
			if ((comments == null || comments.size() == 0)
					&& (emotions == null || emotions.size() == 0) 
					&& !isCmtHasAttachInfo(note)
					&& !needShowAppend) {
				comHdl.hideAllProfilePhotos();
				commentView.setVisibility(View.GONE);
				return;
			}
			
			commentView.setVisibility(View.VISIBLE);

			comHdl.setCommetList(comments);
			//show attach info in note for comment 
			if (isCmtHasAttachInfo(note)) {
				Comment cmt = null;
				if (note.repostId == null) {
					if (comments == null || comments.size() == 0) { 
						cmt = new Comment();
						cmt.type = Comment.TYPE_PRESET_NOTE;
						cmt.createAt = note.getRealCreateAtTime();
						cmt.userId = note.getDisplayPublisherId();
					} else if (comments.size() >= 1 && comments.get(0).type != Comment.TYPE_PRESET_NOTE) {
						Comment comment0 = comments.get(0);
						if (comment0 == null 
								|| (!comment0.userId.equals(note.senderId) && !comment0.userId.equals(note.operator)) 
								|| !comment0.createAt.equals(note.getRealCreateAtTime())) {
							cmt = new Comment();
							cmt.type = Comment.TYPE_PRESET_NOTE;
							cmt.createAt = note.getRealCreateAtTime();
							cmt.userId = note.getDisplayPublisherId();
						}
					}
				}
				// A new list is handed to comHdl too, so it draws the same list that gets the
				// header.
				if (comments == null) {
					comments = new ArrayList<Comment>();
					comHdl.commtList = comments;
				}
				if (cmt != null) {
					comments.add(0, cmt);
				}
			}
			if (comments != null && comments.size() > 0) {
				isHasComment = true;
				// One to three comments are shown in full. From four on, the first comment, an
				// ellipsis row and the last two are shown; for seven comments that means indices
				// 0, 5 and 6.
				switch(comments.size()) {
				case 1:
					comHdl.showOneComment();
					break;
				case 2:
					comHdl.showTwoComment();
					break;
				case 3:
					comHdl.showThreeComment();
					break;
				default:
					comHdl.showAllComment();
					break;
				} 
			} else {
				comHdl.hideAllComment();
			}
			
			if(emotions != null && emotions.size() > 0){
				feedComEmotion.setVisibility(View.VISIBLE);
				
				if (TIMELINE_TYPE != DEMOTIMELINE) {
					TimelineContentMaker maker = new TimelineContentMaker(note, res, null);
					maker.makeEmotionKeyWord();
					List<TimelineContentMaker.KeyWordWrapper> keyWordWapperList = maker.getKeyWordList();
					// A single keyword opens with the large portrait.
					boolean isLargePortrait = keyWordWapperList.size() == 1;
					
					feedComEmotion.setOnClickListener(new KeyWordListener(
							showAct, keyWordWapperList, false, note.identity, isLargePortrait));
				}
				
				// The divider above the emotion row appears only when a comment block or the
				// append block is shown too.
				if(isHasComment || needShowAppend) {
					comDividerEmotion.setVisibility(View.VISIBLE);
				}else {
					comDividerEmotion.setVisibility(View.GONE);
				}
				SeenItPopulator.populateSeenItRow(showAct, (ViewGroup) feedComEmotion, emotions, 
						TIMELINE_TYPE, isSecretary);
			}
			//handle append extra content.
			//handle if the message is meting note
			if(needShowAppend){
				feedAppendView.setVisibility(View.VISIBLE);
				if(comments != null && comments.size() > 0) {
					feedAppendDivider.setVisibility(View.VISIBLE);
				}
				
				if (note.isMeetingNote()) {
					comtHolder.feed_comments_survey_content.setVisibility(View.GONE);
					comtHolder.feed_comments_append_extra_content.setTextColor(showAct.getResources().getColor(R.color.survey_content_text));
					EmotionManager.dealContent(comtHolder.feed_comments_append_extra_content, 
							note.getAppendExtraContent());
				} else {
					comtHolder.feed_comments_survey_content.setVisibility(View.VISIBLE);
					EmotionManager.dealContent(comtHolder.feed_comments_append_extra_content, 
							note.getAppendExtraContent());
					
					// Cancelled events and expired surveys show the text in red.
					if(note.eventCancelled || note.isSurveyExpired()) {
						comtHolder.feed_comments_append_extra_content.setTextColor(showAct.getResources().getColor(R.color.red));
					} else {
						comtHolder.feed_comments_append_extra_content.setTextColor(showAct.getResources().getColor(R.color.survey_content_text));
					}
					
					comtHolder.feed_comments_deadline.setText(showAct.getString(R.string.survey_display_deadline));
					comtHolder.feed_comments_deadline_content.setText(note.eventTimeSwitchDate());
					
					comtHolder.feed_comments_question.setText(showAct.getString(R.string.survey_display_options));
					if (note.questionList != null) {
						comtHolder.feed_comments_question_content.setText(note.questionList.size() + "");
					} else {
						comtHolder.feed_comments_question_content.setText("");
					}
					
					comtHolder.feed_comments_people.setText(showAct.getString(R.string.survey_display_counts));
					
					// Totals are summed over every class answer entry, for example allCount 30 and
					// 25 gives 55. The list is iterated without a null check.
					List<Note.SurveyClassAnswers> answersList = note.answerList;
					int allCount = 0; 
					int repliedCount = 0;
					int noRepliedCount = 0;
					for (int i = 0; i < answersList.size(); ++ i) {
						allCount += answersList.get(i).allCount;
						repliedCount += answersList.get(i).repliedCount;
						noRepliedCount += answersList.get(i).noRepliedCount;
					}
					comtHolder.feed_comments_people_content.setText(allCount + "");
					
					comtHolder.feed_comments_replied.setText(showAct.getString(R.string.survey_display_answers_counts));
					comtHolder.feed_comments_replied_content.setText(repliedCount + "");
					
					comtHolder.feed_comments_not_replied.setText(showAct.getString(R.string.survey_display_no_answers_counts));
					comtHolder.feed_comments_not_replied_content.setText(noRepliedCount + "");
				}
				
				// A cancelled meeting or survey hides the "more" view, and its click passes a
				// single comment-tip keyword with type 2. An active one uses the maker's meeting
				// or survey keywords.
				if (note.isMeetingNote()) { 
					if (note.isMeetingCancelled()) {
						comtHolder.feed_comments_append_more.setVisibility(View.GONE);
						List<TimelineContentMaker.KeyWordWrapper> keyWordList = new ArrayList<TimelineContentMaker.KeyWordWrapper>();
						keyWordList.add(new TimelineContentMaker.KeyWordWrapper(res.getString(R.string.dialog_comment_tip), 2, note.id));
						feedAppendView.setOnClickListener(new KeyWordListener(showAct, keyWordList, false, note.identity, false));
					} else {
						comtHolder.feed_comments_append_more.setVisibility(View.VISIBLE);
						TimelineContentMaker maker = new TimelineContentMaker(note, res, null);
						maker.makeMeetingKeyWord();
						List<TimelineContentMaker.KeyWordWrapper> keyWordWapperList = maker.getKeyWordList();
						feedAppendView.setOnClickListener(new KeyWordListener(showAct, keyWordWapperList, false, note.identity, false));
					}
				} else if (note.isSurveyNote()) { // if the message is survey note
					if (note.isSurveyCancelled()) {
						comtHolder.feed_comments_append_more.setVisibility(View.GONE);
						List<TimelineContentMaker.KeyWordWrapper> keyWordList = new ArrayList<TimelineContentMaker.KeyWordWrapper>();
						keyWordList.add(new TimelineContentMaker.KeyWordWrapper(res.getString(R.string.dialog_comment_tip), 2, note.id));
						feedAppendView.setOnClickListener(new KeyWordListener(showAct, keyWordList, false, note.identity, false));
					} else {
						comtHolder.feed_comments_append_more.setVisibility(View.VISIBLE);
						TimelineContentMaker maker = new TimelineContentMaker(note, res, null);
						maker.makeSurveyKeyWord();
						List<TimelineContentMaker.KeyWordWrapper> keyWordWapperList = maker.getKeyWordList();
						feedAppendView.setOnClickListener(new KeyWordListener(showAct, keyWordWapperList, false, note.identity, false));
					}
				}
			}
		}
		
		private Comment getCommentForDrafts(Note note) {
			Comment comment = new Comment();
			comment.text = note.text;
			comment.createAt = note.getRealCreateAtTime();
			comment.userId = note.getDisplayPublisherId();
			if (note.voicePath != null && note.voicePath.length() > 0) {
				comment.type = Comment.TYPE_VOICE;
				comment.len = note.len;
				comment.text = note.voicePath;
			}
			return comment;
		}
		
		/**
		 * Builds a repost comment whose repostText is the note's repost text followed by the
		 * localized repost tip.
		 */
		private Comment getCommentForRepost(Note note) {
			Comment comment = new Comment();
			comment.repostText = (note.repostText + res.getString(R.string.repost_tips));
			comment.createAt = note.getRealCreateAtTime();
			comment.userId = note.getDisplayPublisherId();
			comment.type = Comment.TYPE_REPOST;
			return comment;
		}

		/**
		 * Drives the comment slots: rows 1, 2 and 3, an ellipsis row, and four dividers.
		 * setCommetsViews and setCommetList must be called before any show method.
		 */
		private class CommentHandler {
			List<Comment> commtList;
			
			View feed_comments_1;
			View feed_comments_2;
			View feed_comments_3;
			View feed_comments_ellp;

			View comment_divider_1;
			View comment_divider_2;
			View comment_divider_3;
			View comment_divider_ellp;

			public void setCommetList(List<Comment> commtList) {
				this.commtList = commtList;
			}

			/**
			 * Fills one comment slot: body text with the user name linked, the repost quote, voice
			 * controls, click listeners, the time/location line and the avatar. index is the
			 * comment's position in commtList. Index 0 of a photo note uses the mixed-note format
			 * meant for the header comment.
			 */
			private void fillCommentContent(View comView,
					NoteItemViewHolder.FeedComentHolder feedHolder, Comment commt, int index) {
				TextView commentBody = feedHolder.commentMain;

				TextView commentSub = feedHolder.commentSub;
				TimelineContentMaker maker = new TimelineContentMaker(note, res, commt);
				try {
					SpannableString sps; 
					if ((note.getRefType() == 2 || note.getRefType() == 10) && index == 0) {
						sps = maker.makeCommentForMixedNote(commentBody.getTextSize());
					} else {
						sps = maker.makeCommentOrdinary(index, commentBody.getTextSize());
					}
					// An empty formatted comment hides the body view.
					if (sps == null || sps.length() == 0) {
						commentBody.setVisibility(View.GONE);
					} else {
						if(commt.repostText != null) {
							SpannableStringBuilder style = new SpannableStringBuilder(sps);
							feedHolder.repostText.setMovementMethod(LinkMovementMethod.getInstance());
							String userName = UserDao.getUserNameById(commt.userId);
							// The name span covers the first userName.length() characters, so the
							// formatted text must begin with the user's name. For example, "Ann"
							// links characters 0 to 3.
							style.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							style.setSpan(new URLSpanUtil.MyUserNameClickableSpan(commt.userId), 0, userName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							feedHolder.repostText.setText(style);
							if (commt.type == Comment.TYPE_TEXT 
									&& commt.text != null && commt.text.length() > 0) {
								commentBody.setVisibility(View.VISIBLE);
								EmotionManager.dealContent(commentBody, commt.text);
							} else {
								commentBody.setVisibility(View.GONE);
							}
						} else {
							// Voice comments get the formatted text without the name span, because
							// their name line is drawn separately below.
							if(commt.type != Comment.TYPE_VOICE) {
								SpannableStringBuilder style = new SpannableStringBuilder(sps);
								commentBody.setMovementMethod(LinkMovementMethod.getInstance());
								String userName = UserDao.getUserNameById(commt.userId);
								style.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								style.setSpan(new URLSpanUtil.MyUserNameClickableSpan(commt.userId), 0, userName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								commentBody.setText(style);
							} else {
								commentBody.setText(sps);
							}
							
							feedHolder.repostText.setVisibility(View.GONE);
							commentBody.setVisibility(View.VISIBLE);
						}
					}
				} catch (IndexOutOfBoundsException e) {
					// fall back to the plain comment content
					try {
						String content = new TimelineContentMaker(note, res, commt).makeCommentForMixedNoteForContent();
						if(commt.repostText != null) {
							feedHolder.repostText.setText(content);
							if (commt.type == Comment.TYPE_TEXT 
									&& commt.text != null && commt.text.length() > 0) {
								commentBody.setVisibility(View.VISIBLE);
								commentBody.setText(commt.text);
							} else {
								commentBody.setVisibility(View.GONE);
							}
						} else {
							feedHolder.repostText.setVisibility(View.GONE);
							commentBody.setVisibility(View.VISIBLE);
							commentBody.setText(content);
						}
						
					} catch (IndexOutOfBoundsException ex) {
						// should not be here.
					}
				}
				
				// Repost comments sit in a quote box (padding in pixels); all others get no
				// background and no padding.
				if(commt.repostText != null) {
					feedHolder.commnetContentContainer.setBackgroundResource(R.drawable.repost_content_background);
					feedHolder.commnetContentContainer.setPadding(10, 18, 10, 7);
					feedHolder.repostText.setVisibility(View.VISIBLE);
				} else {
					feedHolder.commnetContentContainer.setBackgroundResource(0);
					feedHolder.commnetContentContainer.setPadding(0,0,0,0);
					feedHolder.repostText.setVisibility(View.GONE);
				}
				//if the comment is a repost, hide the main content
				if (commt.type == Comment.TYPE_REPOST) {
					feedHolder.commnetContentContainer.setVisibility(View.GONE);
				} else {
					feedHolder.commnetContentContainer.setVisibility(View.VISIBLE);
				}
				//if the comment is voice type, show the mike layout
				if (commt.type == Comment.TYPE_VOICE) {
					feedHolder.voiceItem.setVisibility(View.VISIBLE);
					if(commt.repostText == null){
						String userName = UserDao.getUserNameById(commt.userId);
						StringBuilder strBuilder = new StringBuilder();
						strBuilder.append(userName);
						if (commt.replyUserId != null && commt.replyUserId.length() > 0) {
							strBuilder.append(res.getString(R.string.comment_reply));
							strBuilder.append(UserDao.getUserNameById(commt.replyUserId));
						}
						strBuilder.append(":");
						SpannableString spannableString = EmotionManager.buildExpression(strBuilder.toString(), feedHolder.voiceUserName.getTextSize());
						SpannableStringBuilder style = new SpannableStringBuilder(spannableString);
						feedHolder.voiceUserName.setMovementMethod(LinkMovementMethod.getInstance());
						style.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						style.setSpan(new URLSpanUtil.MyUserNameClickableSpan(commt.userId), 0, userName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						if (commt.replyUserId != null && commt.replyUserId.length() > 0) {
							// The reply name starts after the first name and the reply word. For
							// example, "Ann" plus a 7-character reply word puts the span at 10 for
							// the length of the second name.
							int start = userName.length() + res.getString(R.string.comment_reply).length();
							String reply = UserDao.getUserNameById(commt.replyUserId);
							style.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), start, start + reply.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							style.setSpan(new URLSpanUtil.MyUserNameClickableSpan(commt.replyUserId), start, start + reply.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							
						}
						feedHolder.voiceUserName.setText(style);
						if (strBuilder.toString() == null || strBuilder.toString().length() == 0) {
							feedHolder.voiceUserName.setVisibility(View.GONE);
						} else {
							feedHolder.voiceUserName.setVisibility(View.VISIBLE);
						}
					} else {
						feedHolder.voiceUserName.setVisibility(View.GONE);
					}
					// The comment's createAt millis is the play key, so only the comment that is
					// playing keeps its live button and timer.
					String cmtTimeStamp = String.valueOf(commt.createAt.getTimeInMillis());
					if(!cmtTimeStamp.equals(notePlayingId)){
						feedHolder.voiceBg.setImageResource(R.drawable.voice_play_bt);
						feedHolder.voiceSeconds.setText(commt.len + " ''");
					}
					feedHolder.voiceClickable.setOnClickListener(new VoiceOnClickListener(commt.text,
							String.valueOf(commt.createAt.getTimeInMillis()),feedHolder.voiceSeconds,feedHolder.voiceBg,commt.len));
				} else {
					feedHolder.voiceItem.setVisibility(View.GONE);
				}
				

				// With four or more comments, the slot with index 0 or 1 opens the details without
				// scrolling down. In showAllComment only index 0 falls in that range; for example,
				// with five comments indices 0, 3 and 4 give false, true and true.
				boolean isScroolDown = true;
				if (commtList.size() >= 4 && index <= 1) {
					isScroolDown = false;
				}

				List<TimelineContentMaker.KeyWordWrapper> keyWordList = maker.getKeyWordList();
				KeyWordListener kwl = new KeyWordListener(showAct, keyWordList,
						isScroolDown, note.identity, false);
				if (TIMELINE_TYPE != DEMOTIMELINE) {
					comView.setOnClickListener(kwl);
					commentBody.setOnClickListener(kwl);
				}
				
				// The spans are replaced even in the demo timeline, where the row views themselves
				// get no click listener.
				URLSpanUtil.replaceToClickSpan(showAct, commentBody, kwl);
				commentBody.setMovementMethod(LinkMovementMethod.getInstance());
				
				if (commt.type == Comment.TYPE_VOICE && feedHolder.voiceUserName != null && feedHolder.voiceUserName.getVisibility() == View.VISIBLE) {
					URLSpanUtil.replaceToClickSpan(showAct, feedHolder.voiceUserName, kwl);
					feedHolder.voiceUserName.setMovementMethod(LinkMovementMethod.getInstance());
				}
				if(commt.repostText != null) {
					URLSpanUtil.replaceToClickSpan(showAct, feedHolder.repostText, kwl);
					feedHolder.repostText.setMovementMethod(LinkMovementMethod.getInstance());
				}

				// The sub line is the comment time, plus the formatted "from location" text when a
				// location exists. Format errors fall back to the bare time, then to an empty
				// line.
				String subStr = DateUtil.timeString(commt.createAt);
				
				try {
					if (commt.location != null && commt.location.length() > 0) {
						String location = String.format(res
								.getString(R.string.from_location),
								commt.location);
						subStr = subStr + location;
					}
					commentSub.setText(subStr);
				} catch (IndexOutOfBoundsException e) {
					try {
						commentSub.setText(subStr);
					} catch (IndexOutOfBoundsException ex) {
						commentSub.setText("");
					}
				}

				ImageView commtAutherPhoto = feedHolder.comentProPhoto;
				String iconUrl = UserDao.getUserIconUrlById(commt.userId);
				int userGender = UserDao.getUserGenderById(commt.userId);
				ImageLoader.loadUserIcon(commtAutherPhoto, showAct, iconUrl, userGender);
				if (TIMELINE_TYPE != DEMOTIMELINE) {
					// Avatar taps go through IconClickListener. Its default path opens
					// UserTimelineActivity for that user, keeping the current title and title
					// picture.
					commtAutherPhoto.setOnClickListener(new IconClickListener(
							showAct, commt.userId, isSecretary) {

						@Override
						public void onClickDefault(View v, String userId) {
							Intent it = new Intent(TimelineAdapter.this.showAct,
									UserTimelineActivity.class);
							it.putExtra("com.torlaren.minhang.yuan.String", userId);
							TimelineAdapter.this.showAct.startActivityWithTitle(it, TimelineAdapter.this.showAct.curTitle,
									TimelineAdapter.this.showAct.curTitlePicId);
						}
					});
					commtAutherPhoto.setOnLongClickListener(new IconLongClickListener(iconUrl, showAct));
				}
			}

			/**
			 * The ellipsis row shows the note's commentCount, not the list size, and its click
			 * passes a single comment-tip keyword with type 2.
			 */
			private void fillEllipContent(View comEllip, TextView ellipText) {
				if (TIMELINE_TYPE != DEMOTIMELINE) {
					List<TimelineContentMaker.KeyWordWrapper> keyWordList = new ArrayList<TimelineContentMaker.KeyWordWrapper>();
					keyWordList.add(new TimelineContentMaker.KeyWordWrapper(res.getString(R.string.dialog_comment_tip), 2, note.id));
					comEllip.setOnClickListener(new KeyWordListener(showAct, keyWordList, false, note.identity, false));
				}

				ellipText.setText(String.format(res
						.getString(R.string.comment_read_all_format),
						note.commentCount));
			}

			/**
			 * Parameter order is row 1, row 2, ellipsis, row 3, then dividers 1, 2, 3 and
			 * ellipsis; doComment passes them in this order.
			 */
			public void setCommetsViews(View v3, View v4, View v5, View v6,
					View v7,

					View v8, View v9, View v10) {

				feed_comments_1 = v3;
				feed_comments_2 = v4;
				feed_comments_ellp = v5;
				feed_comments_3 = v6;

				comment_divider_1 = v7;
				comment_divider_2 = v8;
				comment_divider_3 = v9;
				comment_divider_ellp = v10;
			}

			/**
			 * Only avatar bitmaps are cleared; visibility is left to the caller.
			 */
			public void hideAllProfilePhotos() {
				removeUselessCommentUserPhoto(comtHolder.feed_comments_1);
				removeUselessCommentUserPhoto(comtHolder.feed_comments_2);
				removeUselessCommentUserPhoto(comtHolder.feed_comments_3);
			}
			
			/**
			 * Divider 1 sits between rows 1 and 2, so one comment shows no divider. Rows 2 and 3
			 * lose their avatar bitmaps.
			 */
			private void showOneComment() {
				feed_comments_1.setVisibility(View.VISIBLE);

				feed_comments_2.setVisibility(View.GONE);
				feed_comments_3.setVisibility(View.GONE);
				feed_comments_ellp.setVisibility(View.GONE);

				comment_divider_1.setVisibility(View.GONE);
				comment_divider_2.setVisibility(View.GONE);
				comment_divider_3.setVisibility(View.GONE);
				comment_divider_ellp.setVisibility(View.GONE);

				removeUselessCommentUserPhoto(comtHolder.feed_comments_2);
				removeUselessCommentUserPhoto(comtHolder.feed_comments_3);

				fillCommentContent(feed_comments_1,
						comtHolder.feed_comments_1, commtList.get(0), 0);
			}

			/**
			 * Two rows with one divider between them; row 3's avatar is cleared.
			 */
			private void showTwoComment() {
				feed_comments_1.setVisibility(View.VISIBLE);
				feed_comments_2.setVisibility(View.VISIBLE);

				feed_comments_3.setVisibility(View.GONE);
				feed_comments_ellp.setVisibility(View.GONE);

				comment_divider_1.setVisibility(View.VISIBLE);
				comment_divider_2.setVisibility(View.GONE);
				comment_divider_3.setVisibility(View.GONE);
				comment_divider_ellp.setVisibility(View.GONE);

				removeUselessCommentUserPhoto(comtHolder.feed_comments_3);

				fillCommentContent(feed_comments_1,
						comtHolder.feed_comments_1, commtList.get(0), 0);
				fillCommentContent(feed_comments_2,
						comtHolder.feed_comments_2, commtList.get(1), 1);
			}

			/**
			 * Three rows and two dividers; divider 3 stays hidden in every layout.
			 */
			private void showThreeComment() {
				feed_comments_1.setVisibility(View.VISIBLE);
				feed_comments_2.setVisibility(View.VISIBLE);
				feed_comments_3.setVisibility(View.VISIBLE);
				feed_comments_ellp.setVisibility(View.GONE);

				comment_divider_1.setVisibility(View.VISIBLE);
				comment_divider_2.setVisibility(View.VISIBLE);
				comment_divider_3.setVisibility(View.GONE);
				comment_divider_ellp.setVisibility(View.GONE);

				fillCommentContent(feed_comments_1,
						comtHolder.feed_comments_1, commtList.get(0), 0);
				fillCommentContent(feed_comments_2,
						comtHolder.feed_comments_2, commtList.get(1), 1);
				fillCommentContent(feed_comments_3,
						comtHolder.feed_comments_3, commtList.get(2), 2);
			}

			/**
			 * Shows the first comment, the ellipsis row, then the last two comments, passing their
			 * real indices so fillCommentContent can judge list position.
			 */
			private void showAllComment() {
				feed_comments_1.setVisibility(View.VISIBLE);
				feed_comments_2.setVisibility(View.VISIBLE);
				feed_comments_3.setVisibility(View.VISIBLE);
				feed_comments_ellp.setVisibility(View.VISIBLE);

				comment_divider_1.setVisibility(View.VISIBLE);
				comment_divider_2.setVisibility(View.VISIBLE);
				comment_divider_3.setVisibility(View.GONE);
				comment_divider_ellp.setVisibility(View.VISIBLE);

				int cmtSize = commtList.size();
				fillCommentContent(feed_comments_1,
						comtHolder.feed_comments_1, commtList.get(0), 0);
				fillCommentContent(feed_comments_2,
						comtHolder.feed_comments_2, commtList.get(cmtSize - 2),
						cmtSize - 2);
				fillCommentContent(feed_comments_3,
						comtHolder.feed_comments_3, commtList.get(cmtSize - 1),
						cmtSize - 1);
				fillEllipContent(feed_comments_ellp,
						comtHolder.feed_comments_ellp);
			}

			private void hideAllComment() {
				feed_comments_1.setVisibility(View.GONE);
				feed_comments_2.setVisibility(View.GONE);
				feed_comments_3.setVisibility(View.GONE);
				feed_comments_ellp.setVisibility(View.GONE);

				comment_divider_1.setVisibility(View.GONE);
				comment_divider_2.setVisibility(View.GONE);
				comment_divider_3.setVisibility(View.GONE);
				comment_divider_ellp.setVisibility(View.GONE);
				removeUselessCommentUserPhoto(comtHolder.feed_comments_1);
				removeUselessCommentUserPhoto(comtHolder.feed_comments_2);
				removeUselessCommentUserPhoto(comtHolder.feed_comments_3);
			}

			/**
			 * Clearing the bitmap stops a hidden or recycled slot from briefly showing a previous
			 * user's avatar.
			 */
			private void removeUselessCommentUserPhoto(
					NoteItemViewHolder.FeedComentHolder fc) {				
				fc.comentProPhoto.setImageBitmap(null);
			}
		}
		
		/**
		 * Height of the photo grid for its width. One image keeps its aspect ratio, capped at
		 * MAX_PHOTO_SHOW_HEIGHT. Two images make one row of (width - 10) / 2, three make one row
		 * of (width - 20) / 3, and five or six make two such rows. Every other count, including
		 * four, stays square. For example, width 600 gives 450 for one 800x600 image, 295 for two,
		 * 193 for three, 386 for five and 600 for four.
		 */
		private int getPhotoContainerHeight(List<ImageUtil.Image> images, int photoContainerWidth) {
			int photoContainerHeight = photoContainerWidth;
			int photoMargin = 10;
			switch (images.size()) {
			case 1:
				ImageUtil.Image im0 = images.get(0);
				// The division is in float. A zero picWidth with a positive height casts to
				// Integer.MAX_VALUE and is then capped; zero over zero gives 0.
				photoContainerHeight = (int) (photoContainerWidth * 1.0f * im0.picHeight / im0.picWidth);
				if(photoContainerHeight > ImageUtil.MAX_PHOTO_SHOW_HEIGHT) {
					photoContainerHeight = ImageUtil.MAX_PHOTO_SHOW_HEIGHT;
				}
				break;
			case 2:
				photoContainerHeight = (photoContainerWidth - photoMargin) / 2;
				break;
			case 3:
				photoContainerHeight = (photoContainerWidth - 20) / 3;
				break;
			case 5:
				// fall through..
			case 6:
				photoContainerHeight = ((photoContainerWidth - 20) / 3) * 2;
				break;
			default:
				// other counts fill a square grid
				break;
			}
			
			return photoContainerHeight;
		}
		
		/**
		 * One image uses one column, two or four use two, and every other count, including zero,
		 * uses three.
		 */
		private int getProperNumColumns(List<ImageUtil.Image> images) {
			int properNumColumns = 0;
			switch (images.size()) {
			case 1:
				properNumColumns = 1;
				break;
			case 2:
			case 4:
				properNumColumns = 2;
				break;
			case 3:
			case 5:
			case 6:
			default:
				properNumColumns = 3;
				break;
			}

			return properNumColumns;
		}
		
		private void cleanPhotoGridView(GridView gv) {
			// The grid's adapter must be a TimelinePhotoAdapter, or null, for this cast.
			TimelinePhotoAdapter adapter = (TimelinePhotoAdapter) gv.getAdapter();
			if (adapter != null) {
				adapter.cleanPhotoes();
			}
		}
		
		/**
		 * Treats a touch on the grid as a tap when the finger lifts within 10 pixels of where it
		 * went down on both axes, and then opens the note details. For example, down at (100,200)
		 * and up at (105,208) opens the details, while up at (115,200) does not. The event is
		 * always passed on to the view so the grid's own handling continues.
		 */
		private class GvOnTouchListener implements View.OnTouchListener {

			private int x = -1;
			private int y = -1;
			private Note note;
			
			public GvOnTouchListener(Note note) {
				this.note = note;
			}
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					x = (int) event.getX();
					y = (int) event.getY();
					break;
				case MotionEvent.ACTION_UP:
					int upX = (int) event.getX();
					int upY = (int) event.getY();
					// -1 marks that no ACTION_DOWN has been seen yet; the recorded point is not
					// reset after ACTION_UP.
					if(x != -1 && y != -1 && Math.abs(x-upX) < 10 && Math.abs(y-upY) < 10) {
						entryNoteDetail(note);
					}
					break;
				default:
					break;
				}
				return view.onTouchEvent(event);
			}
		}
		
		/**
		 * Scratch holder for the icon margins used by doEmotionControlMisc; it points into
		 * emotionIconOriginalMargins.
		 */
		private int[] emotionIconMargins;
		/**
		 * For photo notes it hides the footer emotion view, places an emotion button over the
		 * photo's top right, sizes the grid, and binds a fresh TimelinePhotoAdapter. It also
		 * points emotionView and emotionHolder at the overlay so doEmotions styles it. Other notes
		 * hide the photo container, clear and detach the grid adapter, and show the footer again.
		 */
		private void doPhoto() {
			RelativeLayout photoContainer = noteHolder.photoView;
			NoteItemViewHolder.PhotoHolder photoHolder = noteHolder.photoHolder;
			if (note.getRefType() == 10 || note.getRefType() == 2) {
					
				GridView gv = photoHolder.photoGv;
				
				NoteItemViewHolder.EmotionHolder existEmoHolder = photoHolder.photoEmotion;
				emotionView.setVisibility(View.GONE);
				RelativeLayout inflatEmoView;
				// The overlay is inflated once per row holder and then reused; a recycled row
				// takes its existing overlay.
				if (existEmoHolder != null) {
					inflatEmoView = (RelativeLayout) photoHolder.photoEmotion.emotionView;
					emotionView = inflatEmoView;
				} else {
					LayoutInflater mInflater = LayoutInflater.from(showAct);
					inflatEmoView = (RelativeLayout) 
					mInflater.inflate(R.layout.comment_button_thought, photoContainer, false);
					photoHolder.photoEmotion = 
					new NoteItemViewHolder.EmotionHolder(inflatEmoView);
				}
				
				emotionHolder = photoHolder.photoEmotion;
				List<ImageUtil.Image> images = note.images;
				
				int photoWidth = TIMELINE_TYPE == USERTIMELINE ? 
						ImageUtil.USER_TIMELINE_PHOTO_WIDTH : ImageUtil.HOME_TIMELINE_PHOTO_WIDTH;
				
				if(images != null) {
					// The grid gets the width computed by calcImageSize and the height from
					// getPhotoContainerHeight.
					int photoContainerHeight = getPhotoContainerHeight(images, photoContainerWidth);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(photoContainerWidth,
							photoContainerHeight);
					gv.setLayoutParams(lp);
				}
					
				
				RelativeLayout.LayoutParams emolp = (RelativeLayout.LayoutParams) emotionView.getLayoutParams();
				
				// The overlay copies the footer view's width and height and is aligned to the
				// container's top right.
				RelativeLayout.LayoutParams newEmolp = new RelativeLayout.LayoutParams(emolp.width, emolp.height);
				RelativeLayout.LayoutParams videolp = new RelativeLayout.LayoutParams(50, 50);

				newEmolp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				newEmolp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
				videolp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			
				// Only a newly inflated overlay is added to the container, so repeated binds never
				// stack overlays.
				if (existEmoHolder == null) {
					inflatEmoView.setLayoutParams(newEmolp);
					photoContainer.addView(inflatEmoView);
					emotionView = inflatEmoView;
				}
					

				photoContainer.setVisibility(View.VISIBLE);
				
				int photoMargin = 10;
				// make image grid
				if(images != null)
					gv.setNumColumns(getProperNumColumns(images));
				// Vertical spacing appears only with more than three images, where a second row
				// exists. Horizontal spacing appears with more than one image.
				if (images != null && images.size() > 3) {
					
					gv.setVerticalSpacing(photoMargin);
				} else {
					gv.setVerticalSpacing(0);
				}
					
				if (images != null && images.size() > 1) {
					
					gv.setHorizontalSpacing(photoMargin);
				} else {
					gv.setHorizontalSpacing(0);
				}
					
				if(images != null) {
					TimelinePhotoAdapter adapter = new TimelinePhotoAdapter(
							note.images, showAct, photoContainerWidth, 
							note.getRefType() == 10,
							note.isDraft(), note.hlsSupported
							); 
					Profile profile = ProfileDao.getCurrent();
					if (profile != null) {
						// The photo adapter is told the note id only when the current profile may
						// delete this note's pictures.
						if (profile.canDeleteNotePicture(note)) { 
							adapter.setOpNoteId(note.id);
						}
					}
					gv.setAdapter(adapter);
					gv.setOnTouchListener(new GvOnTouchListener(note));
				} else {
					gv.setAdapter(null);
				}
			} else {
				photoContainer.setVisibility(View.GONE);
				// The old adapter's photos are cleaned before it is detached.
				cleanPhotoGridView(photoHolder.photoGv);
				photoHolder.photoGv.setAdapter(null);
				emotionView.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Opens the note details for result with scroll-down off, keeping the activity's current
		 * title and title picture.
		 */
		private void entryNoteDetail(Note note) {
			Intent intent = new Intent(showAct, NoteDetailsActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.noteid", note.id);
			intent.putExtra("com.torlaren.minhang.yuan.flag", false);
			intent.putExtra("com.torlaren.minhang.yuan.scroll_down", false);
			showAct.startActivityForResultWithTitle(intent, BaseActivity.REQUEST_NOTE_DETAILS, showAct.curTitle,
					showAct.curTitlePicId);
		}
		
		/**
		 * Width of the photo grid: the display width minus the container's left and right margins,
		 * minus the author column for non-user timelines or the note's left margin for the user
		 * timeline. For example, 1080 - (20 + 120 + 20) = 920, and the timeline photo width
		 * becomes 908. It also sets the global ImageUtil height cap to four fifths of the display
		 * height, so 1920 gives 1536.
		 */
		private void calcImageSize() {

			int displayWidth = ViewUtils.getDisplayWidth(showAct);
			
			RelativeLayout rl_ = noteHolder.authLayout;
			int autherPhotoWidth = 0;
			if(TIMELINE_TYPE != USERTIMELINE){
				autherPhotoWidth = rl_.getLayoutParams().width;
			}		
			
			RelativeLayout lly = noteHolder.photoView;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lly.getLayoutParams();
			int photoWrapperWidth = 12;
			// Only the note view's left margin is used, and only for the user timeline.
			ViewGroup.MarginLayoutParams permalinkMargin = (ViewGroup.MarginLayoutParams)noteHolder.note.getLayoutParams();
			int marginAll = (TIMELINE_TYPE == USERTIMELINE)
					? permalinkMargin.leftMargin + lp.rightMargin + lp.leftMargin
					: lp.rightMargin + autherPhotoWidth + lp.leftMargin ;
					
			photoContainerWidth = displayWidth - marginAll;
			photoContainerMinHeight = 53;
			ImageUtil.MAX_PHOTO_SHOW_HEIGHT = ViewUtils.getDisplayHeight(showAct) * 4
					/ 5;		

			// Writes shared ImageUtil statics, which affects every later reader of the photo width
			// for that timeline kind.
			if (TIMELINE_TYPE == USERTIMELINE)
				ImageUtil.USER_TIMELINE_PHOTO_WIDTH = photoContainerWidth
						- photoWrapperWidth;
			else
				ImageUtil.HOME_TIMELINE_PHOTO_WIDTH = photoContainerWidth
						- photoWrapperWidth;

			isCalcPhotoWidth = true;

		}
		public void calcSharedTextYOff(){
			// 6dp in pixels; the shared text layouts use it as the centring offset.
			int yOri = ViewUtils.dipToPx(showAct, 6);
			sharedTextVCenterYoff = yOri;
		}
		
		public void doContentAdaption() {
			LogUtils.d("UPGRADE", "note type " + note.getRefType() + " note entry " + note.entry);
			// Sizes are computed before any step that uses photoContainerWidth or
			// sharedTextVCenterYoff.
			if(!isCalcPhotoWidth) {
				calcImageSize();
				calcSharedTextYOff();
			}
			
			doTopFlag();
			doShieldFlag();
			// Doing the content adaption to show proper view for content in note.
			if(TIMELINE_TYPE != USERTIMELINE) {
				// The user timeline layout shows no sender icon, so that step is skipped.
				doUserPhoto();
			}
			// Must come before doThought, which reads the isDistance result. doPhoto must come
			// before doEmotions so the photo overlay is the view that gets styled and bound.
			doTimelineTrackDot(note.entry, note.getRefType());
			doThought(note.getRefType());
			doComment();
			doPhoto();
			
			// Emotion area
			doEmotions();		
		}
	}

	/**
	 * Toggles a note's expanded state in noPackUpIds and redraws, so the next bind shows the full
	 * or the cut text. Collapsing also re-anchors the list so the shrinking row does not leave the
	 * view jumping.
	 */
	private class PackUpOrOpenClickListener implements View.OnClickListener{
		private String msgId;
		private TextView tv;
		public PackUpOrOpenClickListener(String msgId,TextView tv) {
			this.msgId = msgId;
			this.tv = tv;
		}
		@Override
		public void onClick(View v) {
			// Expanding adds the id and relabels the button to "collapse".
			if (!noPackUpIds.contains(msgId)) {
				noPackUpIds.add(msgId);
				tv.setText(R.string.collapse_text);
				notifyDataSetChanged();
			} else {
				noPackUpIds.remove(msgId);
				tv.setText(R.string.show_all_text);
				notifyDataSetChanged();
				ListView listView = null;
				if (TIMELINE_TYPE == USERTIMELINE) {
					UserTimelineActivity acticity = (UserTimelineActivity) showAct;
					listView = acticity.lv;
				} else if (TIMELINE_TYPE == SEARCHTIMELINE) {
					SearchActivity acticity = (SearchActivity) showAct;
					listView = acticity.lv;
				} else if (showAct instanceof HomeTimelineActivity) {
					HomeTimelineActivity acticity = (HomeTimelineActivity) showAct;
					listView = acticity.lv;
				} else if (showAct instanceof UserTimelineActivity) {
					UserTimelineActivity acticity = (UserTimelineActivity) showAct;
					listView = acticity.lv;
				}
				if (listView != null) {
					// The second visible child is pinned at its current top (less the list's top
					// padding). With only one child, the first visible position is simply
					// reselected.
					if(listView.getChildCount()>1){
						int top = listView.getChildAt(1).getTop() - listView.getPaddingTop();
						listView.setSelectionFromTop(listView.getFirstVisiblePosition()+1, top);
					}else{
						listView.setSelection(listView.getFirstVisiblePosition());
					}
				}
			}
			
		}
		
	}

	/**
	 * Holds what the activity needs to play one voice item: the url or local path, the play key (a
	 * note id or a comment time in milliseconds), the timer label, the button image and the
	 * length.
	 */
	private class VoiceOnClickListener implements View.OnClickListener {
		private String url;
		private String noteId;
		private TextView mTimer;
		private ImageView mControl;
		private int mLen;

		public VoiceOnClickListener(String url, String noteId, TextView txtTimer, ImageView btnControl, int audioLength) {
			this.url = url;
			this.noteId = noteId;
			mTimer = txtTimer;
			mControl = btnControl;
			mLen = audioLength;
		}

		@Override
		public void onClick(View v) {
			// Playback itself is left to the activity's handleVoice; play state comes back to the
			// adapter through setPlayState.
			showAct.handleVoice(this.url, this.noteId, this.mTimer, this.mControl, this.mLen);
		}
	}
}
