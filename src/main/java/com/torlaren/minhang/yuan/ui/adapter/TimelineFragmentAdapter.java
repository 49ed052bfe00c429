/*
 * Shows timeline notes in an Android list. Each row belongs to one NoteStoreItem in
 * listStoreItems, and the row's Note is loaded from NoteDao by extId. When mNoteSubType asks for
 * it, the store items are first filtered by the note's entry. getView reuses row views through
 * TimeNoteItemViewHolder and passes each Note to one shared NoteContentAdapter, which fills the
 * header, tag, text or voice, comments, photos and likes in a fixed order and then sets the click
 * handlers. Voice playback state (notePlayingId, playState) is shared by the play-button listener
 * and row binding, so a reused row can restart the playing animation. Subclasses send likes
 * through sendEmotion, and row actions go to IItemOperateInterface.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.comparable.CommentComparable;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.timeline.KeyWordListener;
import com.torlaren.minhang.yuan.ui.timeline.TimelineContentMaker;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.ScreenUtils;
import com.torlaren.minhang.yuan.util.URLSpanUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.util.VoiceUtil;
import com.torlaren.minhang.yuan.views.helpers.TimeNoteItemViewHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses must implement sendEmotion. The two AudioPlayInterface methods, setPlayState and
 * notfiyRefrsh, are implemented near the end of the class.
 */
public abstract class TimelineFragmentAdapter extends BaseAdapter implements AudioPlayInterface {
	/**
	 * Inflater built from the activity, used only when getView has no view to reuse.
	 */
	private LayoutInflater mListContainer;
	/**
	 * Layout resource inflated for every new row. It must contain the views that
	 * TimeNoteItemViewHolder looks up.
	 */
	private int mItemViewResource;
	/**
	 * Comparator rebuilt on each doComment call and used to sort a note's comments before they are
	 * shown.
	 */
	private CommentComparable commentComparable;

	//格子图片的宽度占手机宽度的百分比
	public static final float PHOTO_CONTAINER_WIDTH_SCALE = 0.73f;

	// 相册显示一张图片时的宽度比例
	public static final float IMAGE_ONE_PIC_WIDTH_SCALE = 0.55f;

	// 相册显示的最高高度
	public static final float IMAGE_HEIGHT_SCALE = 0.3125f;

	/**
	 * Resources come from the application context, not the activity, and supply the strings and
	 * colors used during binding.
	 */
	private Resources res;
	/**
	 * Public and changed by callers. getCount and getItem read it on every call, so changes show
	 * once notifyDataSetChanged runs.
	 */
	public List<NoteStoreItem> listStoreItems;
	/**
	 * One instance serves every row. Its fields hold whichever row was bound last, so
	 * setMainContent must come before each doContentAdaption call.
	 */
	NoteContentAdapter noteAdapter;

	public TimelineFragmentAdapter(BaseActivity mActivity, int resource, IItemOperateInterface opInter, boolean isFromHomeTimeline, int timelineType,int noteSubType) {
		// Must be set before getScreenDemension and dip2px run below, since both read mActivity.
		this.mActivity = mActivity;
		this.mListContainer = LayoutInflater.from(mActivity); // 创建视图容器并设置上下文
		this.mItemViewResource = resource;
		noteAdapter = new NoteContentAdapter();
		listStoreItems = new ArrayList<NoteStoreItem>();
		this.res = HztApp.context.getResources();
		mOpInter = opInter;
		mIsFromHomeTimeline = isFromHomeTimeline;
		mTimelineType = timelineType;
		mNoteSubType = noteSubType;
		// Full physical display size, which can include system bars. The text folding in doThought
		// and the collapse check reuse it.
		mScreenDemension = getScreenDemension();
		mWindowWidth = mScreenDemension.width;
		// All three values come from dip2px, so they round to the nearest pixel at the current
		// density.
		int headWidth = dip2px(45.0f), textWidth = dip2px(14.0f), textMarginRight = dip2px(47.0f);
		// Pixel room left for the @-user label. Example: width 1080 at density 3 gives head 135
		// and margin 141, so 1080 - 135 - 141 = 804.
		mMaxAtLabelPxSize = mWindowWidth - headWidth - textMarginRight;
		// Rough count of characters that fit, using 14dp per character. With the same numbers,
		// (1080 - 135) / 42 = 22 after integer division.
		mMaxAtLabelLen = (mWindowWidth - headWidth) / textWidth;
		LogUtils.e("maxAtLabelSize:" + mMaxAtLabelPxSize + " windowWidth:" + mWindowWidth + " headWidth:" + headWidth + " textWidth:" + textWidth);
	}

	/**
	 * Returns the real display size. API 17 and up use getRealMetrics. API 14 to 16 call
	 * getRawWidth and getRawHeight by reflection. Older APIs, or any reflection failure, fall back
	 * to getWidth and getHeight.
	 */
	private ScreenDemension getScreenDemension() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int realWidth,realHeight;
		if (Build.VERSION.SDK_INT >= 17){
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			realWidth = realMetrics.widthPixels;
			realHeight = realMetrics.heightPixels;

		} else if (Build.VERSION.SDK_INT >= 14) {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				// The reflective calls return boxed Integers, which are cast and unboxed here.
				realWidth = (Integer) mGetRawW.invoke(display);
				realHeight = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				// Any exception from the reflection path ends up here, so the method always
				// returns a size.
				realWidth = display.getWidth();
				realHeight = display.getHeight();
				LogUtils.e("Display Info", "Couldn't use reflection to get the real display metrics.");
			}

		} else {
			realWidth = display.getWidth();
			realHeight = display.getHeight();
		}
		return new ScreenDemension(realWidth, realHeight);
	}

	@Override
	public int getCount() {
		// Counts the filtered list. When sub-type filtering is on, each call rebuilds that list
		// and reads every note from NoteDao.
		return this.getSubTypeItem(listStoreItems).size();
	}

	@Override
	public Note getItem(int position) {
		Note note = null;
		// getSubTypeItem runs twice here. With filtering on, that means two full passes over the
		// store list.
		if (position < this.getSubTypeItem(listStoreItems).size() && position >= 0) {
			NoteStoreItem noteItem = this.getSubTypeItem(listStoreItems).get(position);
			Note item = NoteDao.getNoteByID(noteItem.extId);
			if (item == null) {
				NotesUpdater.removeNoteFromStores(noteItem.combinId, -1, mActivity, null);
			}
			note = Note.transRepostToNormalNote(item);
		}
		return note;
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeNoteItemViewHolder noteHolder = null;
		View v = null;
		if (convertView == null) {
			// Inflated with no parent, so the root layout parameters in the resource do not apply.
			v = mListContainer.inflate(mItemViewResource, null);
			noteHolder = new TimeNoteItemViewHolder(v);
			v.setTag(noteHolder);
		} else {
			v = convertView;
			noteHolder = (TimeNoteItemViewHolder) convertView.getTag();
		}
		// When getItem returns null, the row is returned without binding and keeps what a previous
		// bind left on it.
		Note note = getItem(position);
		if (note != null) {
			if (note.unsupportedType()) {
				Note newNote = note.getFakeNoteForUnsupportType();
				newNote.entry = 4;
				newNote.text = res.getString(R.string.note_unknown_type);
				note = newNote;
			}
			// Binding state is loaded first. doContentAdaption reads it and fails if it has never
			// been set.
			noteAdapter.setMainContent(note, position, noteHolder, mOpInter);
			noteAdapter.doContentAdaption();
		}
		return v;
	}

	/**
	 * Sub-types -1, 8 and 9 return the same list object unchanged. Any other value builds a new
	 * list of items whose note exists and whose entry equals mNoteSubType. Example: with
	 * mNoteSubType 3 and entries 3, 5, 3, two items remain, and position 1 maps to the third store
	 * item. Every position in this adapter indexes this filtered list.
	 */
	private List<NoteStoreItem> getSubTypeItem(List<NoteStoreItem> listItem) {
		List<NoteStoreItem> newListItem;
		if(mNoteSubType == -1 || mNoteSubType == 8 || mNoteSubType == 9)
			newListItem = listItem;
		else{
			//按子类型过滤
			newListItem = new ArrayList<NoteStoreItem>();
			if(listItem!=null&&listItem.size() > 0){
				NoteStoreItem noteStoreItem = null;
				Note note = null;
				for(int i = 0 ; i < listItem.size();i++){
					noteStoreItem = listItem.get(i);
					note = NoteDao.getNoteByID(noteStoreItem.extId);
					if(note != null && note.entry == mNoteSubType){
						newListItem.add(noteStoreItem);
					}
				}
			}
		}
		return newListItem;
	}

	/**
	 * Binds one note into one row holder. The listeners created during binding copy mPosition, so
	 * they keep their own row position after these fields move on to another row.
	 */
	private class NoteContentAdapter {
		private Note note;
		private int mPosition;
		private TextView commentView, commentView1, commentView2, commentView3;
		/**
		 * Set after the first calcImageSize call. The photo sizes are therefore worked out once
		 * per adapter, from the first row bound.
		 */
		private Boolean isCalcPhotoWidth = false;
		/**
		 * Photo grid width in pixels. Written by calcImageSize, read by doPhoto.
		 */
		private int photoContainerWidth;
		private TimeNoteItemViewHolder mNoteHolder;
		private IItemOperateInterface mCallBack;

		/**
		 * Stores the note, position, holder and callback for the next doContentAdaption. Also
		 * caches the four comment TextViews so doComment can fill them.
		 */
		public void setMainContent(Note note, int position, TimeNoteItemViewHolder noteHolder, IItemOperateInterface callBack) {
			this.note = note;
			this.mNoteHolder = noteHolder;
			mPosition = position;
			commentView = noteHolder.mCommentTv;
			commentView1 = noteHolder.mCommentTv1;
			commentView2 = noteHolder.mCommentTv2;
			commentView3 = noteHolder.mCommentTv3;
			mCallBack = callBack;
		}

		private boolean isAboutListNotEmpty(List aboutList) {
			return aboutList != null && aboutList.size() > 0;
		}


		/**
		 * The note belongs to the profile when the profile id matches the operator, or the sender
		 * when operator is null or empty. profile.id must not be null, because equals is called on
		 * it.
		 */
		private boolean isSelf(Profile profile) {
			return profile != null && profile.id.equals(TextUtils.isEmpty(note.operator) ? note.senderId : note.operator);
		}

		/**
		 * Shows the @-user layer only on the current profile's own notes. Its text comes from the
		 * maker, limited by the length and pixel width worked out in the constructor.
		 */
		private void processAtLayer(TimelineContentMaker maker) {
			Profile profile = ProfileDao.getCurrent();
			if (isSelf(profile)) {
				LogUtils.e("mMaxAtLableLen:" + mMaxAtLabelLen);
				mNoteHolder.mTimelineAtLayout.setVisibility(View.VISIBLE);
				mNoteHolder.mTimelineAtUserLabel.setText(maker.getFormatedAboutListString(profile, mMaxAtLabelLen, mMaxAtLabelPxSize, mNoteHolder.mTimelineAtUserLabel));
			} else {
				mNoteHolder.mTimelineAtLayout.setVisibility(View.GONE);
			}
		}

		/**
		 * Sets both states explicitly, because a reused row may still show the flag from an
		 * earlier note.
		 */
		private void doTopFlag() {
			ImageView topFlag = mNoteHolder.mItemTop;
			if (note.isOnTopNote()) {
				topFlag.setVisibility(View.VISIBLE);
			} else {
				topFlag.setVisibility(View.GONE);
			}
		}

		/**
		 * Binds the whole row. calcImageSize must run before doPhoto, because doPhoto reads
		 * photoContainerWidth. doThought builds the text and sets the content click listeners,
		 * doEmotions the like state, and doClick the remaining click handlers.
		 */
		public void doContentAdaption() {
			LogUtils.d("UPGRADE", "note type " + note.getRefType() + " note entry " + note.entry);
			if (!isCalcPhotoWidth) {
				calcImageSize();
			}
			doTopFlag();
			// On user timelines the header is not bound, so its views keep whatever they last
			// showed.
			if (TIMELINE_TYPE != USERTIMELINE) {
				doUser();
			}
			doFlag();
			doThought(note.getRefType());
			doComment();
			doPhoto();
			doEmotions();
			doClick();
			//浏览数
			if (note.visitCount != 0) {
				// A count of zero shows the word label instead of "0".
				mNoteHolder.mBrowseCount.setText(note.visitCount + "");
			} else {
				mNoteHolder.mBrowseCount.setText("浏览");
			}
		}

		/**
		 * Click handler shared by the author area, like, comment and more buttons. It keeps only
		 * the position and fetches the Note again on click, so it acts on the current data at that
		 * position.
		 */
		private class doClickListner implements View.OnClickListener {
			private int mPos;

			public doClickListner(int position) {
				this.mPos = position;
			}

			@Override
			public void onClick(View v) {
				Note note = getItem(mPos);
				if (note != null) {
					switch (v.getId()) {
						case R.id.user_press_content:
							jumpProfileInfo(v, note);
							break;
						case R.id.re_nice_content:
							onEmotionClick(v, mPos);
							break;
						case R.id.re_comment_content:
							// Comment-enabled notes open the inline comment editor through the
							// callback. Otherwise the details screen opens with page number 2.
							if (note.isCommentEnabled == true) {
								mCallBack.showComentEdit(mPos, note.id);
							} else {
								entryNoteDetail(note, 2);
							}
							break;
						case R.id.item_right_more_btn:
							// The store id is taken from the filtered list at the same position,
							// so it matches the note fetched above.
							mCallBack.showOperateDialog(mPos, getSubTypeItem(listStoreItems).get(mPos).combinId, note.id);
						default:
							break;
					}
				}
			}
		}

		/**
		 * Draft notes get a comment button that is disabled and not clickable, with a white
		 * background. Other notes get the selector background and a click handler. The author area
		 * is made clickable only when the adapter was built for the home timeline.
		 */
		private void doClick() {
			mNoteHolder.mOperatorArrow.setOnClickListener(new doClickListner(mPosition));
			if (!note.isDraft()) {
				mNoteHolder.mCommentContent.setClickable(true);
				mNoteHolder.mCommentContent.setEnabled(true);
				mNoteHolder.mCommentContent.setBackgroundResource(R.drawable.btn_tab_selector);
				mNoteHolder.mCommentContent.setOnClickListener(new doClickListner(mPosition));
			} else {
				mNoteHolder.mCommentContent.setClickable(false);
				mNoteHolder.mCommentContent.setEnabled(false);
				mNoteHolder.mCommentContent.setBackgroundResource(R.color.white);
			}
			if (mIsFromHomeTimeline) {
				mNoteHolder.mUserPressContent.setOnClickListener(new doClickListner(mPosition));
			}
		}

		/**
		 * Works out the photo grid width from the display width less the photo layout's left and
		 * right margins, scaled by PHOTO_CONTAINER_WIDTH_SCALE. Example: 1080 px wide with margins
		 * of 20 each gives (1080 - 40) * 0.73 = 759. The results are written into static ImageUtil
		 * fields, which other code also reads.
		 */
		private void calcImageSize() {
			int displayWidth = ViewUtils.getDisplayWidth(mActivity);
			int autherPhotoWidth;
			if (TIMELINE_TYPE == USERTIMELINE) {
				RelativeLayout photoLayout = mNoteHolder.photoView;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) photoLayout.getLayoutParams();
				// The author photo width is fixed at 0, so only the margins are taken off.
				autherPhotoWidth = 0;
				photoContainerWidth = (int) ((displayWidth - (lp.rightMargin + autherPhotoWidth + lp.leftMargin)) * PHOTO_CONTAINER_WIDTH_SCALE);
			} else {
				RelativeLayout photoLayout = mNoteHolder.photoView;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) photoLayout.getLayoutParams();
				autherPhotoWidth = 0;
				photoContainerWidth = (int) ((displayWidth - (lp.rightMargin + autherPhotoWidth + lp.leftMargin)) * PHOTO_CONTAINER_WIDTH_SCALE);
			}
			// Example: a display 1920 px high gives 1920 * 0.3125 = 600 px as the largest photo
			// side.
			ImageUtil.MAX_PHOTO_SHOW_HEIGHT = (int) (ViewUtils.getDisplayHeight(mActivity) * IMAGE_HEIGHT_SCALE);
			if (TIMELINE_TYPE == USERTIMELINE) {
				// Continuing the example, 759 - 12 = 747 px. Only the field for the current
				// timeline type is written.
				ImageUtil.USER_TIMELINE_PHOTO_WIDTH = photoContainerWidth - 12;
			} else {
				ImageUtil.HOME_TIMELINE_PHOTO_WIDTH = photoContainerWidth - 12;
			}
			isCalcPhotoWidth = true;
		}

		/**
		 * Width and height in pixels for the photo grid, or for a single photo.
		 */
		public class CurrentImageContainer {
			/** 图片的宽 **/
			public int width;
			/** 容器的高 **/
			public int height;
		}

		/**
		 * Caps the longer side of a single image at MAX_PHOTO_SHOW_HEIGHT and keeps its aspect
		 * ratio. Images that are already small keep their own size. Example with a cap of 600:
		 * 1200x800 becomes 600x400, 600x1500 becomes 240x600, and 300x200 stays 300x200. Square
		 * images take the wide-image branch.
		 */
		public CurrentImageContainer getOnePictSize(ImageUtil.Image image) {
			CurrentImageContainer cImageContainer = new CurrentImageContainer();
			if (image.picWidth >= image.picHeight) { // 显示宽图
				if (image.picWidth > ImageUtil.MAX_PHOTO_SHOW_HEIGHT) {
					cImageContainer.width = ImageUtil.MAX_PHOTO_SHOW_HEIGHT;
					cImageContainer.height = (int) (1.0f * ImageUtil.MAX_PHOTO_SHOW_HEIGHT * image.picHeight / image.picWidth);
				} else {
					cImageContainer.width = image.picWidth;
					cImageContainer.height = image.picHeight;
				}
			} else if (image.picWidth < image.picHeight) {
				if (image.picHeight > ImageUtil.MAX_PHOTO_SHOW_HEIGHT) {
					cImageContainer.height = ImageUtil.MAX_PHOTO_SHOW_HEIGHT;
					cImageContainer.width = (int) (1.0f * ImageUtil.MAX_PHOTO_SHOW_HEIGHT * image.picWidth / image.picHeight);
				} else {
					cImageContainer.width = image.picWidth;
					cImageContainer.height = image.picHeight;
				}
			}
			return cImageContainer;
		}

		/**
		 * Grid size by image count, with a 10 px gap. Example with width 759: 2 images give
		 * 499x246, 3 give 759x246, 4 give 499x499, and 5 or 6 give 759x499. Any other count,
		 * including 0, gives a 759x759 square. The parameter hides the field of the same name.
		 */
		private CurrentImageContainer getPhotoContainerHeight(List<ImageUtil.Image> images, int photoContainerWidth) {
			int photoMargin = 10;
			CurrentImageContainer cImageContainer = new CurrentImageContainer();
			switch (images.size()) {
				case 1:
					ImageUtil.Image im0 = images.get(0);
					cImageContainer = getOnePictSize(im0);
					break;
				case 2:
					cImageContainer.height = (photoContainerWidth - 2 * photoMargin) / 3;
					cImageContainer.width = (photoContainerWidth - photoMargin) * 2 / 3; //高：宽 = 1:2
					break;
				case 3:
					cImageContainer.height = (photoContainerWidth - 2 * photoMargin) / 3;
					cImageContainer.width = photoContainerWidth;
					break;
				case 4:
					cImageContainer.height = (photoContainerWidth - photoMargin) * 2 / 3;
					cImageContainer.width = (photoContainerWidth - photoMargin) * 2 / 3;
					break;
				case 5:
					cImageContainer.height = (photoContainerWidth - photoMargin) * 2 / 3;
					cImageContainer.width = photoContainerWidth;
					break;
				case 6:
					cImageContainer.height = (photoContainerWidth - photoMargin) * 2 / 3;
					cImageContainer.width = photoContainerWidth;
					break;
				default:
					cImageContainer.height = photoContainerWidth;
					cImageContainer.width = photoContainerWidth;
			}
			return cImageContainer;
		}

		/**
		 * One image uses 1 column, 2 or 4 images use 2, and every other count, including 0, uses
		 * 3. This matches the grid sizes above.
		 */
		private int getProperNumColumns(List<ImageUtil.Image> images) {
			int numColumns;
			switch (images.size()) {
				case 1:
					numColumns = 1;
					break;
				case 2:
				case 4:
					numColumns = 2;
					break;
				case 3:
				default:
					numColumns = 3;
					break;
			}
			return numColumns;
		}

		/**
		 * Tells a tap on the photo grid from a drag. ACTION_DOWN records where the touch started.
		 * An ACTION_UP within 10 px on both axes opens the details screen on page 1. Until the
		 * first ACTION_DOWN, x and y stay -1, so an up event opens nothing.
		 */
		private class GvOnTouchListener implements View.OnTouchListener {
			private int x = -1, y = -1;
			private Note note;

			public GvOnTouchListener(Note note) {
				this.note = note;
			}

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						this.x = (int) event.getX();
						this.y = (int) event.getY();
						break;
					case MotionEvent.ACTION_UP:
						int upX = (int) event.getX();
						int upY = (int) event.getY();
						if (this.x != -1 && this.y != -1 && (Math.abs(x - upX) < 10) && (Math.abs(y - upY) < 10)) {
							entryNoteDetail(note, 1);
						}
						break;
				}
				// The event is still passed to the view's own onTouchEvent, so the grid scrolls
				// and handles its item touches as before.
				return view.onTouchEvent(event);
			}
		}

		private void cleanPhotoGridView(GridView gv) {
			// The cast assumes the grid adapter is either a TimelinePhotoAdapter or null.
			TimelinePhotoAdapter adapter = (TimelinePhotoAdapter) gv.getAdapter();
			if (adapter != null) {
				adapter.cleanPhotoes();
			}
		}

		/**
		 * Only ref types 2 and 10 show photos. For other notes, the container is hidden and the
		 * grid's adapter is cleared so a reused row keeps no images. When images is null, the
		 * container is shown but the grid gets no size, columns or adapter.
		 */
		private void doPhoto() {
			RelativeLayout photoContainer = mNoteHolder.photoView;
			TimeNoteItemViewHolder.PhotoHolder photoHolder = mNoteHolder.photoHolder;
			if (note.getRefType() != 2 && note.getRefType() != 10) {
				photoContainer.setVisibility(View.GONE);
				cleanPhotoGridView(photoHolder.photoGv);
				photoHolder.photoGv.setAdapter(null);
			} else {
				GridView gv = photoHolder.photoGv;
				List<ImageUtil.Image> images = note.images;
				int photoWidth = TIMELINE_TYPE == USERTIMELINE ? ImageUtil.USER_TIMELINE_PHOTO_WIDTH : ImageUtil.HOME_TIMELINE_PHOTO_WIDTH;
				CurrentImageContainer mCurrentImageContainer = new CurrentImageContainer();
				if (images != null) {
					mCurrentImageContainer = getPhotoContainerHeight(images, photoContainerWidth);
					// New layout params each time, so the size from an earlier note on this reused
					// row is replaced.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mCurrentImageContainer.width, mCurrentImageContainer.height);
					gv.setLayoutParams(lp);
				}
				final int playIconWidth = 50, playIconHeight = 50;
				RelativeLayout.LayoutParams videolp = new RelativeLayout.LayoutParams(playIconWidth, playIconHeight);
				videolp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				photoContainer.setVisibility(View.VISIBLE);
				int photoMargin = 10;
				if (images != null) {
					gv.setNumColumns(getProperNumColumns(images));
				}
				// Vertical spacing only when there are more than three images. Horizontal spacing
				// applies whenever there are at least two.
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
				if (images != null) {
					// A new photo adapter for every bind. It gets the grid width, whether the ref
					// type is 10, the draft flag and the HLS flag.
					TimelinePhotoAdapter adapter = new TimelinePhotoAdapter(note.images, mActivity, mCurrentImageContainer.width, note.getRefType() == 10, note.isDraft(), note.hlsSupported);
					Profile profile = ProfileDao.getCurrent();
					// The note id is passed only when the current profile may delete this note's
					// pictures.
					if (profile != null && profile.canDeleteNotePicture(note)) {
						adapter.setOpNoteId(note.id);
					}
					gv.setAdapter(adapter);
					// The touch listener is replaced on each bind, so it always holds the note
					// shown in this row.
					gv.setOnTouchListener(new GvOnTouchListener(note));
				} else {
					gv.setAdapter(null);
				}
			}
		}

		/**
		 * Opens NoteDetailsActivity for a result with REQUEST_NOTE_DETAILS. The extras carry the
		 * note id, two false flags, the page number (1 from a photo tap, 2 from the comment
		 * button) and mTimelineType. The activity's current title and title picture are passed
		 * along.
		 */
		private void entryNoteDetail(Note note, int pageNumber) {
			Intent intent = new Intent(mActivity, NoteDetailsActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.noteid", note.id);
			intent.putExtra("com.torlaren.minhang.yuan.flag", false);
			intent.putExtra("com.torlaren.minhang.yuan.scroll_down", false);
			intent.putExtra("com.torlaren.minhang.yuan.pagenumber", pageNumber);
			Log.e("hzt", "TimelineFragmentAdapter mTimelineType is " + mTimelineType);
			intent.putExtra("timelineType", mTimelineType);
			mActivity.startActivityForResultWithTitle(intent, BaseActivity.REQUEST_NOTE_DETAILS, mActivity.curTitle, mActivity.curTitlePicId);
		}

		private boolean isCmtHasAttachInfo(Note note) {
			return note != null && (note.getRefType() == 2 || note.getRefType() == 10) && (note.atName != null || (note.with != null && note.with.size() > 0) || (note.aboutList != null && note.aboutList.size() > 0) || (note.repostId != null));
		}

		@SuppressLint("NewApi")
		private void doEmotions() {
			if (!note.unsupportedType()) {
				List<Note.Emotion> emotions = note.emotions;
				String content;
				if (emotions != null && emotions.size() > 0) {
					// True when the current user is among the likers. In that case the pressed
					// icon is shown.
					boolean isClick = checkClickStatus(emotions);
					if (isClick) {
						mNoteHolder.mNiceImg.setBackgroundResource(R.drawable.icon_tab_nice_pressed);
						mNoteHolder.mNiceContent.setClickable(false);
					} else {
						mNoteHolder.mNiceContent.setClickable(true);
						mNoteHolder.mNiceImg.setBackgroundResource(R.drawable.icon_tab_nice_normal);
					}
					mNoteHolder.mNiceCount.setText(emotions.size() + "");
					content = null;
					for (int i = 0; i < emotions.size(); i++) {
						if (i == 0) {
							content = UserDao.getUserNameById(emotions.get(i).userId);
						} else {
							content = content + "," + UserDao.getUserNameById(emotions.get(i).userId);
						}
					}
					mNoteHolder.mNameContent.setText(content);
					mNoteHolder.mClickNameContent.setVisibility(View.VISIBLE);
				} else {
					mNoteHolder.mNiceImg.setBackgroundResource(R.drawable.icon_tab_nice_normal);
					mNoteHolder.mNiceCount.setText("赞");
					mNoteHolder.mClickNameContent.setVisibility(View.GONE);
				}
				// This runs after the liked check, so any non-draft note ends up with a clickable
				// like button and a click handler.
				if (!note.isDraft()) {
					mNoteHolder.mNiceContent.setClickable(true);
					mNoteHolder.mNiceContent.setEnabled(true);
					mNoteHolder.mNiceContent.setBackgroundResource(R.drawable.btn_tab_selector);
					mNoteHolder.mNiceContent.setOnClickListener(new doClickListner(mPosition));
				} else if (note.isDraft()) {
					mNoteHolder.mNiceContent.setClickable(false);
					mNoteHolder.mNiceContent.setEnabled(false);
					mNoteHolder.mNiceContent.setBackgroundResource(R.color.white);
				}
			}
			if (note.isDraft()) {
				mNoteHolder.mButtonTab.setEnabled(false);
				mNoteHolder.mButtonTab.setClickable(false);
			} else {
				mNoteHolder.mButtonTab.setEnabled(true);
				mNoteHolder.mButtonTab.setClickable(true);
			}
		}

		/**
		 * Returns true when any emotion's userId equals the current account id. A null list
		 * returns false. AccountDao must return a non-null id, because equals is called on it.
		 */
		public boolean checkClickStatus(List<Note.Emotion> emotions) {
			String mClickedUserId;
			String mCurrentUserId;
			mCurrentUserId = AccountDao.getCurrentUserId();
			if (emotions != null) {
				for (int i = 0; i < emotions.size(); i++) {
					mClickedUserId = emotions.get(i).userId;
					if (mCurrentUserId.equals(mClickedUserId)) {
						return true;
					}
				}
			} else {
				return false;
			}
			return false;
		}

		@SuppressLint("NewApi")
		private void doComment() {
			List<Comment> comments = new ArrayList<Comment>();
			List<Note.Emotion> emotions = null;
			commentComparable = new CommentComparable();
			if (note.unsupportedType()) {
				comments = null;
				emotions = null;
			} else {
				comments = note.getComments();
				if (comments != null && comments.isEmpty()) {
					comments = null;
				}
				if (note.emotions != null) {
					emotions = note.emotions;
				}
			}
			if (comments != null) {
				// Collections.sort reorders the list object returned by getComments itself.
				Collections.sort(comments, commentComparable);
			}
			// Example: five comments fill all three views, and show-more becomes visible. One
			// comment shows only commentView.
			if (comments != null && comments.size() > 0) {
				mNoteHolder.mCommentCount.setText(note.commentCount + "");
				if (comments.size() > 1) {
					if (comments.size() > 2) {
						if (comments.size() > 3) {
							commentView1.setVisibility(View.VISIBLE);
							commentView2.setVisibility(View.VISIBLE);
							User comment1user = UserDao.getUserByID(comments.get(1).userId);
							commentView1.setText(getStyle(comment1user, comments.get(1)));
							User comment2user = UserDao.getUserByID(comments.get(2).userId);
							commentView2.setText(getStyle(comment2user, comments.get(2)));
						} else {
							commentView2.setVisibility(View.VISIBLE);
							User comment2user = UserDao.getUserByID(comments.get(2).userId);
							commentView2.setText(getStyle(comment2user, comments.get(2)));
							commentView1.setVisibility(View.VISIBLE);
							User comment1user = UserDao.getUserByID(comments.get(1).userId);
							commentView1.setText(getStyle(comment1user, comments.get(1)));
						}
					} else {
						commentView1.setVisibility(View.VISIBLE);
						User comment1user = UserDao.getUserByID(comments.get(1).userId);
						commentView1.setText(getStyle(comment1user, comments.get(1)));
						commentView2.setVisibility(View.GONE);
						commentView3.setVisibility(View.GONE);
					}
				} else {
					commentView1.setVisibility(View.GONE);
					commentView2.setVisibility(View.GONE);
					commentView3.setVisibility(View.GONE);
				}
				// The first comment is always written last, whatever the count. getStyle may
				// return null, which leaves the view with empty text.
				User user = UserDao.getUserByID(comments.get(0).userId);
				commentView.setVisibility(View.VISIBLE);
				commentView.setText(getStyle(user, comments.get(0)));
				if (comments.size() > 3) {
					mNoteHolder.mShowMoreContent.setVisibility(View.VISIBLE);
				} else {
					mNoteHolder.mShowMoreContent.setVisibility(View.GONE);
				}
			} else {
				mNoteHolder.mCommentCount.setText("评论");
				commentView.setVisibility(View.GONE);
				commentView1.setVisibility(View.GONE);
				commentView2.setVisibility(View.GONE);
				commentView3.setVisibility(View.GONE);
				mNoteHolder.mShowMoreContent.setVisibility(View.GONE);
			}
			// The shared likes-and-comments area is shown when either list has entries.
			if ((emotions != null && emotions.size() != 0) || (comments != null && comments.size() != 0)) {
				mNoteHolder.mAllContent.setVisibility(View.VISIBLE);
			} else {
				mNoteHolder.mAllContent.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds "name + reply word + reply name + ：+ text" and colors each part. Example: "Ann",
		 * a reply word of length r, and "Bo" give send-time color on 0..3, comment color on
		 * 3..3+r, send-time color up to the colon, then comment color for the text. A missing
		 * reply user falls back to "Ann：text" with the name and colon colored. A null author
		 * returns null.
		 */
		private SpannableStringBuilder getStyle(User user, Comment comment) {
			SpannableStringBuilder replyStyle;
			if (comment.replyUserId != null && comment.replyUserId.length() > 0) {
				User reply = UserDao.getUserByID(comment.replyUserId);
				if (user != null && reply != null) {
					StringBuilder userName = new StringBuilder();
					userName.append(user.getMemoName());
					userName.append(res.getString(R.string.comment_reply));
					userName.append(reply.getMemoName());
					userName.append("：");
					StringBuilder allCommentText = new StringBuilder();
					allCommentText.append(userName);
					allCommentText.append(comment.text);
					replyStyle = new SpannableStringBuilder(allCommentText);
					replyStyle.setSpan(new ForegroundColorSpan(res.getColor(R.color.item_send_time)), 0, user.getMemoName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					// The reply word is read again here through the activity's resources, and its
					// length must match the text appended above for the spans to line up.
					int end = user.getMemoName().length() + mActivity.getResources().getString(R.string.comment_reply).length();
					replyStyle.setSpan(new ForegroundColorSpan(res.getColor(R.color.item_comment_text)), user.getMemoName().length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					replyStyle.setSpan(new ForegroundColorSpan(res.getColor(R.color.item_send_time)), end, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					replyStyle.setSpan(new ForegroundColorSpan(res.getColor(R.color.item_comment_text)), userName.length(), allCommentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (user != null) {
					StringBuilder allCommentText = new StringBuilder();
					allCommentText.append(user.getMemoName());
					allCommentText.append("：");
					allCommentText.append(comment.text);
					replyStyle = new SpannableStringBuilder(allCommentText);
					// The span runs to name length + 1 so it covers the full-width colon as well.
					replyStyle.setSpan(new ForegroundColorSpan(res.getColor(R.color.item_send_time)), 0, user.getMemoName().length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				} else {
					return null;
				}
			} else if (user != null) {
				StringBuilder allCommentText = new StringBuilder();
				allCommentText.append(user.getMemoName());
				allCommentText.append("：");
				allCommentText.append(comment.text);
				replyStyle = new SpannableStringBuilder(allCommentText);
				replyStyle.setSpan(new ForegroundColorSpan(res.getColor(R.color.item_send_time)), 0, user.getMemoName().length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			} else {
				return null;
			}
			return replyStyle;
		}

		/**
		 * Fills the author's name, icon and organization label. Notice notes hide the label. With
		 * an operator they show the sender's name and icon. Without one they show the sender's
		 * school, if any. Other notes show the operator or sender, plus the sender's name or a
		 * class or school label. Each UserDao lookup used here is expected to return a user.
		 */
		private void doUser() {
			ImageView autherPhotoView = mNoteHolder.mUserPhoto;
			String user_icon_url = null;
			int gender = 0;
			String name;
			int orgType = 0;
			User user = null;
			if (note.entry == Note.NOTE_TYPE_NOTICE) {
				mNoteHolder.mFromLabel.setVisibility(View.GONE);
				mNoteHolder.mOrganizationName.setVisibility(View.GONE);
				if (note.operator != null && !"".equals(note.operator)) {
					User appUser = UserDao.getUserByID(note.senderId);
					name = appUser.name;
					mNoteHolder.mUserName.setText(name);
					user_icon_url = UserDao.getUserIconUrlById(note.senderId);
					gender = UserDao.getUserGenderById(note.senderId);
					// For notices with an operator, the name and icon come from the sender, but
					// the cover at the end uses the operator.
					user = UserDao.getUserByID(note.operator);
					orgType = appUser.orgType;
				} else {
					user = UserDao.getUserByID(note.senderId);
					School school = user.getSchool();
					if (school != null) {
						name = school.name;
						mNoteHolder.mUserName.setText(name);
						user_icon_url = UserDao.getUserIconUrlById(school.userId);
						gender = UserDao.getUserGenderById(school.userId);
						// The school's own user supplies the icon and gender, and the org type is
						// forced to school.
						orgType = User.ORG_TYPE_SCHOOL;
					} else {
						mNoteHolder.mUserName.setText(user.name);
						user_icon_url = UserDao.getUserIconUrlById(note.senderId);
						gender = UserDao.getUserGenderById(note.senderId);
						orgType = user.orgType;
					}
				}
			} else {
				mNoteHolder.mFromLabel.setVisibility(View.VISIBLE);
				mNoteHolder.mOrganizationName.setVisibility(View.VISIBLE);
				if (note.operator != null && !"".equals(note.operator)) {
					user = UserDao.getUserByID(note.operator);
					name = user.name;
					mNoteHolder.mUserName.setText(name);
					user_icon_url = UserDao.getUserIconUrlById(note.operator);
					gender = UserDao.getUserGenderById(note.operator);
					User appUser = UserDao.getUserByID(note.senderId);
					mNoteHolder.mOrganizationName.setText(appUser.name);
					orgType = user.orgType;
				} else {
					user = UserDao.getUserByID(note.senderId);
					name = user.name;
					mNoteHolder.mUserName.setText(name);
					user_icon_url = UserDao.getUserIconUrlById(note.senderId);
					gender = user.gender;
					orgType = user.orgType;
					// For parents and kids the label is their class user's name. For nurses,
					// masters and admins it is their school's name. When that lookup fails, both
					// the "from" label and the organization label are hidden.
					switch (user.who) {
						case User.WHO_KID:
						case User.WHO_DAD:
						case User.WHO_MOM:
							User myClass = UserDao.getUserByID(user.clsUserId);
							if (myClass != null) {
								mNoteHolder.mOrganizationName.setText(myClass.name);
							} else {
								mNoteHolder.mFromLabel.setVisibility(View.GONE);
								mNoteHolder.mOrganizationName.setVisibility(View.GONE);
							}
							break;
						case User.WHO_NURSE_TEACHER:
						case User.WHO_MASTER:
						case User.WHO_ADMIN:
							School mySchool = user.getSchool();
							if (mySchool != null) {
								mNoteHolder.mOrganizationName.setText(mySchool.name);
							} else {
								mNoteHolder.mFromLabel.setVisibility(View.GONE);
								mNoteHolder.mOrganizationName.setVisibility(View.GONE);
							}
							break;
						default:
							break;
					}
				}
			}
			ImageLoader.loadUserIcon(autherPhotoView, mActivity, user_icon_url, gender, orgType);
			tempUserOrg = orgType;
			// The send time comes from getRealCreateAtTime, formatted by DateUtil.timeString.
			mNoteHolder.mSendTime.setText(DateUtil.timeString(note.getRealCreateAtTime()));
			doUserCircleCover(user);
		}

		/**
		 * Only who values 0, 1, 2, 9, 10, 11 and 12 set a cover. Any other value clears it. user
		 * must not be null.
		 */
		private void doUserCircleCover(User user) {
			if (user.who == User.WHO_MASTER) {
				mNoteHolder.mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
			} else if (user.who == User.WHO_ADMIN) {
				mNoteHolder.mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
			} else if (user.who == User.WHO_NURSE_TEACHER) {
				mNoteHolder.mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
			} else if (user.who == User.WHO_KID || user.who == User.WHO_DAD || user.who == User.WHO_MOM) {
				mNoteHolder.mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
			} else if (user.who == User.WHO_TEACHER) {
				mNoteHolder.mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
			} else {
				// Resource 0 removes any cover left on a reused row.
				mNoteHolder.mUserCover.setBackgroundResource(0);
			}
		}

		/**
		 * Resets to the normal tag visible and the daily-school tag hidden before the switch, so a
		 * reused row starts clean. Entries not listed keep the normal tag visible with its current
		 * background.
		 */
		private void doFlag() {
			mNoteHolder.mItemTagNormal.setVisibility(View.VISIBLE);
			mNoteHolder.mItemTagDailySchool.setVisibility(View.GONE);
			switch (note.entry) {
				case Note.NOTE_TYPE_NOTICE:
					mNoteHolder.mItemTagNormal.setBackgroundResource(R.drawable.icon_notice);
					break;
				case Note.NOTE_TYPE_DALIYSCHOOL:
					mNoteHolder.mItemTagDailySchool.setVisibility(View.VISIBLE);
					mNoteHolder.mItemTagNormal.setVisibility(View.GONE);
					break;
				case Note.NOTE_TYPE_LIFE:
					mNoteHolder.mItemTagNormal.setBackgroundResource(R.drawable.icon_left);
					break;
				case Note.NOTE_TYPE_STUDY:
					mNoteHolder.mItemTagNormal.setBackgroundResource(R.drawable.icon_study);
					break;
				case Note.NOTE_TYPE_FOOD:
					mNoteHolder.mItemTagNormal.setBackgroundResource(R.drawable.icon_flag_food);
					break;
				case Note.NOTE_TYPE_HEALTH:
					mNoteHolder.mItemTagNormal.setBackgroundResource(R.drawable.icon_flag_health);
					break;
				case Note.NOTE_TYPE_SPORT:
					mNoteHolder.mItemTagNormal.setBackgroundResource(R.drawable.icon_sports);
					break;
				case Note.NOTE_TYPE_GAME:
					mNoteHolder.mItemTagNormal.setBackgroundResource(R.drawable.icon_game);
					break;
				case Note.NOTE_TYPE_PARENT:
					mNoteHolder.mItemTagNormal.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}

		private void doThought(int noteType) {
			// Puts the main text and optional repost text into the row, or a voice player for
			// voice notes. It then adds the keyword click listeners and folds text longer than
			// five lines behind a show-all toggle.
			String contantText = note.text;
			TextView mainThought = mNoteHolder.mContentText;
			String thoughtContent = null;
			// Raw text, with atName appended when present, goes in first. It stays only when the
			// maker returns no content, and then the view is hidden anyway.
			if (note.atName != null && !"".equals(note.atName)) {
				String contantTextAddAtName = contantText + note.atName;
				mNoteHolder.mContentText.setText(contantTextAddAtName);
			} else {
				mNoteHolder.mContentText.setText(contantText);
			}
			List<TimelineContentMaker.KeyWordWrapper> keyWordWapperList = null;
			// One maker per bind, used for the @-layer, the formatted content and the keyword list
			// below.
			TimelineContentMaker maker = new TimelineContentMaker(note, res, (Comment) null);
			boolean isDone = false;
			if (!isDone) {
				TextView mContentText = mainThought;
				// Reposts get the repost background and a visible repost text. Other notes clear
				// both, and their padding is also reset to zero.
				if (note.repostId != null) {
					mNoteHolder.mRepostText.setVisibility(View.VISIBLE);
					mNoteHolder.mContentContainer.setBackgroundResource(R.drawable.repost_bg);
				} else {
					mNoteHolder.mRepostText.setVisibility(View.GONE);
					mNoteHolder.mContentContainer.setBackgroundResource(0);
					mNoteHolder.mContentContainer.setPadding(0, 0, 0, 0);
				}
				// Must come before the content text, since it shares the same maker.
				processAtLayer(maker);
				thoughtContent = maker.makeThoughtContent();
				if (thoughtContent != null && thoughtContent.length() > 0) {
					// The maker receives the view's current text size along with the content.
					SpannableString sp = maker.makeThought(thoughtContent, mContentText.getTextSize());
					SpannableStringBuilder repostStyle = new SpannableStringBuilder(sp);
					mNoteHolder.mContentText.setVisibility(View.VISIBLE);
					try {
						mNoteHolder.mContentText.setText(repostStyle);
					} catch (IndexOutOfBoundsException e) {
						mNoteHolder.mContentText.setText(thoughtContent);
					}
					// For reposts, the styled content goes into the repost view and the main view
					// shows the note's own text through EmotionManager, hidden when that text is
					// empty.
					if (note.repostId != null) {
						try {
							mNoteHolder.mRepostText.setText(repostStyle);
						} catch (IndexOutOfBoundsException e) {
							mNoteHolder.mRepostText.setText(thoughtContent);
						}

						URLSpanUtil.wrapUrl(mNoteHolder.mRepostText);
						if (note.text != null && note.text.length() > 0) {
							String text = note.text;
							EmotionManager.dealContent(mNoteHolder.mContentText, text);
							URLSpanUtil.wrapUrl(mNoteHolder.mContentText);
							mNoteHolder.mContentText.setVisibility(View.VISIBLE);
						} else {
							mNoteHolder.mContentText.setVisibility(View.GONE);
						}
					} else {
						mNoteHolder.mContentText.setVisibility(View.VISIBLE);
						SpannableStringBuilder normalStyle = new SpannableStringBuilder(sp);
						try {
							mainThought.setText(normalStyle);
						} catch (IndexOutOfBoundsException e) {
							ViewUtils.measureTextViewHeight(mActivity, thoughtContent, (int) mainThought.getTextSize(), ScreenUtils.getScreenWidth(mActivity));
							mainThought.setText(thoughtContent);
						}
						URLSpanUtil.wrapUrl(mNoteHolder.mContentText);
					}
				} else {
					mNoteHolder.mContentText.setVisibility(View.GONE);
				}
				// Ref type 17, or any positive len, switches the row to the voice player and hides
				// the text view, whatever was set above.
				if (note.getRefType() == 17 || note.len > 0) {
					if (note.repostId != null) {
						mNoteHolder.mRepostText.setVisibility(View.VISIBLE);
						mNoteHolder.mContentContainer.setBackgroundResource(R.drawable.repost_bg);
					} else {
						mNoteHolder.mRepostText.setVisibility(View.GONE);
						mNoteHolder.mContentContainer.setBackgroundResource(0);
						mNoteHolder.mContentContainer.setPadding(0, 0, 0, 0);
					}
					mNoteHolder.mContentText.setVisibility(View.GONE);
					mNoteHolder.mVoiceThoughtLayout.setVisibility(View.VISIBLE);
					// The tag lets VoiceLayoutOnClickListener check that the reused button still
					// belongs to this note.
					mNoteHolder.mVoicePlay.setTag(note.id);
					mNoteHolder.mVoicePlay.setOnClickListener(new VoiceLayoutOnClickListener(note.id, note.text, mNoteHolder.mVoiceLabel));
					// The label is reset to the still voice icon first, so a reused row never
					// keeps another note's animation.
					mNoteHolder.mVoiceLabel.clearAnimation();
					Drawable image = mActivity.getResources().getDrawable(R.drawable.tab_icon_label_voice_0);
					mNoteHolder.mVoiceLabel.setImageDrawable(image);
					// If this note is the one playing, the animation is restarted on the recycled
					// label. In either case, when len is at least 1, the button width and the seconds
					// label follow len.
					if (note.id.equals(notePlayingId)) {
						if (playState == ARG_STATE_AUDIO_PLAY) {
							mNoteHolder.mVoiceLabel.setImageResource(R.drawable.anim_voice_play);
							AnimationDrawable animationDrawable = (AnimationDrawable) mNoteHolder.mVoiceLabel.getDrawable();
							animationDrawable.start();
						}
					}
					if (note.len >= 1) {
						ViewGroup.LayoutParams para = mNoteHolder.mVoicePlay.getLayoutParams();
						para.width = ViewUtils.setUpPlayButtonWidthByTime(mActivity, note.len);
						mNoteHolder.mVoicePlay.setLayoutParams(para);
						mNoteHolder.mVoiceTime.setText(String.valueOf(note.len + "秒"));
						LogUtils.e("TimelineFragmentAdapter: voice url=" + note.text);
					}
				} else {
					mNoteHolder.mVoiceThoughtLayout.setVisibility(View.GONE);
				}
			}
			View rootView = mNoteHolder.rootView;
			keyWordWapperList = maker.getKeyWordList();
			String keyWordRootContent = null;
			// Demo timeline rows get none of these content click listeners.
			if (TIMELINE_TYPE != DEMOTIMELINE) {
				if (note.getRefType() == 17) {
					if (note.isDraft()) {
						keyWordRootContent = note.voicePath;
					} else {
						keyWordRootContent = note.text;
					}
				}
				// All three listeners get the same keyword list and identity. Only the last
				// argument differs: 1 for the content area and browse button, 2 for show-more.
				mNoteHolder.mAllContentContainer.setOnClickListener(new KeyWordListener(mActivity, keyWordWapperList, true, note.identity, false, 1));
				// The browse button follows the same draft rule as the comment and like buttons:
				// disabled and white for drafts.
				if (!note.isDraft()) {
					mNoteHolder.mBrowseContent.setClickable(true);
					mNoteHolder.mBrowseContent.setEnabled(true);
					mNoteHolder.mBrowseContent.setBackgroundResource(R.drawable.btn_tab_selector);
					mNoteHolder.mBrowseContent.setOnClickListener(new KeyWordListener(mActivity, keyWordWapperList, true, note.identity, false, 1));
				} else {
					mNoteHolder.mBrowseContent.setClickable(false);
					mNoteHolder.mBrowseContent.setEnabled(false);
					mNoteHolder.mBrowseContent.setBackgroundResource(R.color.white);
				}
				mNoteHolder.mShowMore.setOnClickListener(new KeyWordListener(mActivity, keyWordWapperList, true, note.identity, false, 2));
			}
			// Both tags are compared by ShowAllContentOnClickListener, so a click on a row reused
			// for another note does nothing.
			mNoteHolder.mContentText.setTag(note.id);
			mNoteHolder.mPackUpOrOpen.setTag(note.id);
			// Clears any five-line folding left by an earlier note before the lines are counted.
			mNoteHolder.mContentText.setSingleLine(false);
			mNoteHolder.mContentText.setEllipsize(null);
			/** 大于5行处理 **/
			int lineCount = mNoteHolder.mContentText.getLineCount();
			if (lineCount == 0) {
				TextPaint tp = mNoteHolder.mContentText.getPaint();
				StaticLayout staticLayout = new StaticLayout(
						mNoteHolder.mContentText.getText(), tp,
						mScreenDemension.width - 2 * dip2px(15f),
						Layout.Alignment.ALIGN_NORMAL, (float) 0.0, (float) 0.0, false);
				int sl_lineCount = staticLayout.getLineCount();
				// The measured count can only raise lineCount, never lower it.
				if (lineCount < sl_lineCount) {
					lineCount = sl_lineCount;
				}
			}
			LogUtils.e("wrapUrl line len:" + mNoteHolder.mContentText.getLineCount() + " sl len:"
					+ lineCount +
					"\n" +
					mNoteHolder.mContentText.getText().toString());
			// Example: 8 lines on a note marked closed show 5 lines ending in an ellipsis, with
			// "show all". Open notes show every line with "collapse". At 5 lines or fewer the
			// toggle is hidden and the view is sized to exactly lineCount lines.
			if (lineCount > 5) {
				LogUtils.e("wrapUrl in 5");
				mNoteHolder.mPackUpOrOpen.setVisibility(View.VISIBLE);
				if (note.isContentPackupLabelClosed) {
					mNoteHolder.mPackUpOrOpen.setText(R.string.show_all_text);
					mNoteHolder.mContentText.setEllipsize(TextUtils.TruncateAt.END);
					mNoteHolder.mContentText.setLines(5);
				} else {
					mNoteHolder.mPackUpOrOpen.setText(R.string.collapse_text);
					mNoteHolder.mContentText.setSingleLine(false);
					mNoteHolder.mContentText.setEllipsize(null);
				}
				mNoteHolder.mPackUpOrOpen.setOnClickListener(new ShowAllContentOnClickListener(mPosition, note, mNoteHolder, mCallBack));
			} else {
				LogUtils.e("wrapUrl in single");
				mNoteHolder.mPackUpOrOpen.setVisibility(View.GONE);
				mNoteHolder.mPackUpOrOpen.setText(R.string.show_all_text);
				mNoteHolder.mContentText.setLines(lineCount);
				mNoteHolder.mContentText.setEllipsize(null);
			}
		}

		/**
		 * Toggles one note's text between five folded lines and full length. The state lives in
		 * the note's isContentPackupLabelClosed, which doThought reads on every later bind.
		 */
		private class ShowAllContentOnClickListener implements View.OnClickListener {

			private String mTag;
			private Note mNote;
			private int mPosition;
			private IItemOperateInterface mCallBack;
			private TimeNoteItemViewHolder mHolder;

			public ShowAllContentOnClickListener(int position, Note note, TimeNoteItemViewHolder holder, IItemOperateInterface callBack) {
				mPosition = position;
				mNote = note;
				mTag = note.id;
				mHolder = holder;
				mCallBack = callBack;
			}

			@Override
			public void onClick(View v) {
				// Only acts if the clicked view still carries this note's id.
				if (v.getTag() != null && v.getTag().equals(mTag)) {
					if (mNote.isContentPackupLabelClosed) {
						((TextView) v).setText(R.string.collapse_text);
						mHolder.mContentText.setSingleLine(false);
						mHolder.mContentText.setEllipsize(null);
					} else {
						// When collapsing, if the expanded text is at least as tall as the screen,
						// the callback gets position + 1. Example: 60 lines of 40 px is 2400 px,
						// which is at least 1920, so pickUpFullText fires.
						float screenHeight = mScreenDemension.height;
						float textHeight = mHolder.mContentText.getLineCount() * mHolder.mContentText.getLineHeight();
						LogUtils.e("wrapUrl screenHeight:" + screenHeight + " textHeight:" + textHeight);
						if (textHeight >= screenHeight) {
							mCallBack.pickUpFullText(mPosition + 1);
						}
						((TextView) v).setText(R.string.show_all_text);
						mHolder.mContentText.setEllipsize(TextUtils.TruncateAt.END);
						mHolder.mContentText.setLines(5);
					}
					// The flag flips only after the views are updated, so both branches above read
					// the state from before the click.
					mNote.isContentPackupLabelClosed = !mNote.isContentPackupLabelClosed;
				}
			}
		}

		/**
		 * Opens the profile of the author the header shows. Notices with an operator go to the
		 * sender. Notices without one go to the sender's school user, if there is a school. Other
		 * notes go to the operator or the sender. The user id, org type and a fixed source flag
		 * are passed as extras.
		 */
		private void jumpProfileInfo(View v, Note note) {
			if (note != null) {
				int userOrg = 0;
				User user = null;
				if (note.entry == Note.NOTE_TYPE_NOTICE) {
					if (note.operator != null && !"".equals(note.operator)) {
						user = UserDao.getUserByID(note.senderId);
						userOrg = user.orgType;
					} else {
						user = UserDao.getUserByID(note.senderId);
						School school = user.getSchool();
						if (school != null) {
							user = UserDao.getUserByID(school.userId);
							userOrg = User.ORG_TYPE_SCHOOL;
						} else {
							user = UserDao.getUserByID(note.senderId);
							userOrg = user.orgType;
						}
					}
				} else {
					if (note.operator != null && !"".equals(note.operator)) {
						user = UserDao.getUserByID(note.operator);
						userOrg = user.orgType;
					} else {
						user = UserDao.getUserByID(note.senderId);
						userOrg = user.orgType;
					}
				}
				Intent intent = new Intent(mActivity, UserProfileActivity.class);
				intent.putExtra("com.torlaren.minhang.yuan.String", user.id);
				intent.putExtra("com.torlaren.minhang.yuan.Int", userOrg);
				intent.putExtra("from_flag", "主页");
				mActivity.startActivity(intent);
			}
		}

		@SuppressLint("NewApi")
		private void onEmotionClick(View v, int position) {
			Note note;
			//获取点击的条目
			LogUtils.e("position", String.format("!!!!!!!!!!!!%d", position));
			note = getItem(position);
			List<Note.Emotion> emotions;
			emotions = note.emotions;
			String emotionType = "";
			String IdCombin = "";
			int emotionId = 4;
			boolean isClicked = checkClickStatus(emotions);
			//判断是否已加赞
			if (!isClicked) {
				mNoteHolder.mNiceImg.setBackgroundResource(R.drawable.icon_tab_nice_pressed);
				emotionType = "emotion";
				IdCombin = getSubTypeItem(listStoreItems).get(position).combinId;
				// A non-null list always passes this check, so the count shown is size + 1. Only a
				// null list shows "1".
				if (note.emotions != null && note.emotions.size() >= 0) {
					mNoteHolder.mNiceCount.setText(note.emotions.size() + 1 + "");
				} else {
					mNoteHolder.mNiceCount.setText("1");
				}
				LogUtils.e("emotion", String.format("!!!!!!!!!!!!%d", emotionId));
				sendEmotion(position, getSubTypeItem(listStoreItems).get(position).combinId,
						new Object[]{emotionType, IdCombin, emotionId});
				notfiyRefrsh();
			} else {
				mNoteHolder.mNiceImg.setBackgroundResource(R.drawable.icon_tab_nice_normal);
				emotionType = "delete";
				IdCombin = getSubTypeItem(listStoreItems).get(position).combinId;
				if (note.emotions != null && note.emotions.size() > 0) {
					mNoteHolder.mNiceCount.setText(note.emotions.size() - 1 + "");
				} else {
					mNoteHolder.mNiceCount.setText("赞");
				}
				LogUtils.e("emotion", String.format("!!!!!!!!!!!!%d", emotionId));
				sendEmotion(position, getSubTypeItem(listStoreItems).get(position).combinId,
						new Object[]{emotionType, IdCombin, emotionId});
				notfiyRefrsh();
			}
		}

	}

	/**
	 * Plays or stops a voice note when its button is clicked. The URL is the note's text, and the
	 * label is the row's voice icon at bind time. The tag check skips buttons that have been
	 * reused for another note.
	 */
	private class VoiceLayoutOnClickListener implements View.OnClickListener {

		private String noteId, url;
		private ImageView mVoiceLabel;

		public VoiceLayoutOnClickListener(String noteId, String url, ImageView voiceLable) {
			this.url = url;
			this.noteId = noteId;
			mVoiceLabel = voiceLable;
		}

		@Override
		public void onClick(View v) {
			LogUtils.e("\nlayout tag: " + v.getTag() + "\nnote.id: " + noteId);
			if (v.getTag() != null && v.getTag().equals(noteId)) {
				// Plays only URLs that VoiceUtil accepts as a remote URL or a draft voice.
				// Anything else shows an error toast.
				if (noteId != null && (VoiceUtil.isUrl(url) || VoiceUtil.isDraftVoice(url))) {
					//点击的是正在播放或停止的声音文件
					String voiceSessionId = HztApp.voiceUtil.getVoiceSessionId();
					// Clicking the note whose session is current stops it. Clicking any other note
					// starts playing it.
					if (voiceSessionId != null && noteId.equals(voiceSessionId)) {
						if (HztApp.voiceUtil.isPlaying()) {
						}
						HztApp.voiceUtil.stopVoicePlay();
					} else {
						//点击将要播放的声音文件
						LogUtils.e("timeline voice url:" + url);
						HztApp.voiceUtil.playUrl(mActivity, url, false, noteId, new VoiceUtil.VoicePlayingStatusChangedListener() {
							@Override
							public void onPrepare() {
								// Records this note as playing before playback starts, so a row
								// bound in the meantime restarts the animation in doThought.
								setPlayState(ARG_STATE_AUDIO_PLAY, 0, noteId);
							}

							@Override
							public void onStart() {
								// The animation and reset run only while this note is still the
								// one marked as playing.
								if (noteId.equals(notePlayingId)) {
									mVoiceLabel.setImageResource(R.drawable.anim_voice_play);
									AnimationDrawable animationDrawable = (AnimationDrawable) mVoiceLabel.getDrawable();
									animationDrawable.start();
								}
							}

							@Override
							public void onStop() {
								if (noteId.equals(notePlayingId)) {
									mVoiceLabel.clearAnimation();
									Drawable image = mActivity.getResources().getDrawable(R.drawable.tab_icon_label_voice_0);
									mVoiceLabel.setImageDrawable(image);
									setPlayState(ARG_STATE_AUDIO_STOP, 0, noteId);
								}
							}

							@Override
							public void onError() {
								mActivity.activityToast.show("播放出错", Toast.LENGTH_SHORT);
							}
						});
					}
				} else {
					mActivity.activityToast.show("播放出错", Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Playback state codes for setPlayState. A playState of 0 means nothing is playing.
	 */
	public final int ARG_STATE_AUDIO_PLAY = 1;
	public final int ARG_STATE_AUDIO_PAUSE = 2;
	public final int ARG_STATE_AUDIO_STOP = 3;
	/**
	 * Read by doThought to restart the animation on the playing note's row after reuse.
	 */
	private String notePlayingId;
	private int playState;
	private int playCurrentTime;

	@Override
	public void setPlayState(int state, int currentTime, String noteId) {
		this.notePlayingId = noteId;
		if (state == ARG_STATE_AUDIO_PLAY) {
			playState = state;
			playCurrentTime = currentTime;
		} else if (state == ARG_STATE_AUDIO_PAUSE) {
			playState = state;
		} else if (state == ARG_STATE_AUDIO_STOP) {
			notePlayingId = null;
			playState = 0;
			playCurrentTime = 0;
		}
	}

	@Override
	public void notfiyRefrsh() {
		// Rebinds every visible row from the current data.
		notifyDataSetChanged();
	}

	/**
	 * Called by onEmotionClick with the filtered position, the store item's combinId, and {type,
	 * combinId, emotion id}.
	 */
	public abstract void sendEmotion(int position, String storiId, Object[] obj);

	/**
	 * Callbacks for row actions. pickUpFullText gets the row position plus one. The other two get
	 * the filtered position, and showOperateDialog also gets the store combinId.
	 */
	public interface IItemOperateInterface {
		public abstract void pickUpFullText(int against);

		public abstract void showComentEdit(int position, String noteId);

		public abstract void showOperateDialog(int position, String storiId, String noteId);

	}

	/**
	 * Display size in pixels as returned by getScreenDemension.
	 */
	private class ScreenDemension {
		public int width;
		public int height;

		public ScreenDemension(int width, int height) {
			this.height = height;
			this.width = width;
		}
	}

	private int tempUserOrg;

	/**
	 * Timeline type codes. Row binding compares TIMELINE_TYPE with USERTIMELINE and DEMOTIMELINE.
	 * mTimelineType is only sent on to the details screen.
	 */
	public static final int HOMETIMELINE = 0;
	public static final int USERTIMELINE = 1;
	public static final int DEMOTIMELINE = 2;
	public static final int SEARCHTIMELINE = 4;
	/**
	 * Package-private and starts at -1. The constructor's timelineType goes to mTimelineType, not
	 * here, so this field must be set from within the package for user- or demo-timeline layouts
	 * to apply.
	 */
	int TIMELINE_TYPE = -1;
	private boolean mIsFromHomeTimeline = false;
	IItemOperateInterface mOpInter;
	private int mTimelineType = HOMETIMELINE;
	/**
	 * Entry value used to filter rows. -1, 8 and 9 turn filtering off.
	 */
	private int mNoteSubType;
	private BaseActivity mActivity;
	private ScreenDemension mScreenDemension;
	private int mWindowWidth;
	/**
	 * Pixel width and character count limits for the @-user label, worked out in the constructor.
	 */
	private int mMaxAtLabelPxSize,mMaxAtLabelLen;

	/**
	 * Converts dp to px and rounds to the nearest pixel. Example: 15dp at density 2.0 gives 30.5,
	 * which truncates to 30.
	 */
	private int dip2px(float dpVlaue) {
		//获得当前屏幕密度
		final float scale = mActivity.getResources().getDisplayMetrics().density;
		return (int) (dpVlaue * scale + 0.5f);
	}

	private List<String> noPackUpIds = new ArrayList<String>();

}
