/*
 * Backs a list of activity entries: it holds ActivityEntity rows, fills them from ActivityDao by
 * category, and renders each as a list row. reload replaces the rows. loadMore pages older rows
 * using the last row's createAt as the upper bound. getView resolves the row's sender and target
 * note from the DAOs when they are missing and caches them on the entity, wires the sender icon,
 * then switches on the activity type to choose which extra views show. The showCommentRefInfo,
 * showNoteTypeInfo and medal/org helpers build the description for each note type. The adapter
 * never calls notifyDataSetChanged itself, so callers must do so after setItems, appendItems,
 * reload or loadMore.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ActivityDao;
import com.torlaren.minhang.yuan.dao.ConnectionDao;
import com.torlaren.minhang.yuan.dao.MedalDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.TopicDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.ActivityEntity;
import com.torlaren.minhang.yuan.entity.Connection;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.ActivityActivity;
import com.torlaren.minhang.yuan.ui.activity.StudentListActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.views.IconClickListener;
import com.torlaren.minhang.yuan.views.IconLongClickListener;
import com.torlaren.minhang.yuan.views.helpers.EmotionResIdHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdapter extends BaseAdapter {
	
	/**
	 * Passed as the limit to note.getWithUserNames in both the comment and the emotion branches
	 * for note type 6.
	 */
	public static final int WITH_DISPLAY_NAME_COUNT = 3; // 前端显示人员列表最大数
	
	/**
	 * Created once in the constructor and never reassigned; setItems and appendItems change its
	 * contents in place. Index 0 is read as the newest entry and the last index as the oldest,
	 * which the paging in loadMore relies on.
	 */
	private List<ActivityEntity> items;
	
	private ActivityActivity mActivity;
	
	/**
	 * The activity is kept for starting screens, reading strings and accepting friend requests;
	 * the list starts empty until reload or setItems runs.
	 */
	public ActivityAdapter(ActivityActivity activity) {
		mActivity = activity;
		items = new ArrayList<ActivityEntity>();
	}
	
	/**
	 * Both branches clear first, so a null or empty list leaves the adapter empty rather than
	 * keeping the old rows. The new elements are copied into the adapter's own list, not aliased.
	 */
	public void setItems(List<ActivityEntity> newItems) {
		if (newItems != null&&newItems.size()>0) {
			items.clear();
			items.addAll(newItems);
		}else{
			items.clear();
		}
	}
	
	/**
	 * Appends at the end, after the oldest shown row; null or empty input is ignored.
	 */
	public void appendItems(List<ActivityEntity> newItems) {
		if (newItems != null&&newItems.size()>0) {
			items.addAll(items.size(), newItems);
		}
	}

	/**
	 * Returns the row count after replacing, which is 0 when the DAO gives null or an empty list.
	 */
	public int reload(String category) {
		List<ActivityEntity> data = ActivityDao.getAll(category);
		setItems(data);
		return items.size();
	}

	/**
	 * Returns how many rows were added. With an empty list there is no bound to page from, so it
	 * falls back to a full reload and returns that count instead.
	 */
	public int loadMore(String category) {
		int count = 0;
		if (items.size() > 0) {
			// The oldest shown row's time becomes the upper bound, with 0 as the lower bound; for
			// example, a last createAt of 1000 ms asks getActivities(0, 1000, category).
			long until  = items.get(items.size() - 1).createAt.getTimeInMillis();
			List<ActivityEntity> temp = ActivityDao.getActivities(0L, until, category);
			items.addAll(items.size(), temp);
			count = temp.size();
		} else {
			count = reload(category);
		}
		return count;
	}
	
	/**
	 * -1 signals an empty adapter to callers; otherwise it is the millis of row 0.
	 */
	public long getNewestCreateAt() {
		return items.size()!=0 ? items.get(0).createAt.getTimeInMillis() : -1;
	}

	/**
	 * Same -1 convention, reading the last row, which is the bound loadMore pages from.
	 */
	public long getLastDisplayedCreateAt() {
		return items.size()!= 0 ? items.get(items.size() - 1).createAt.getTimeInMillis() : -1;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ActivityEntity getItem(int position) {
		ActivityEntity entity = null;
		if (getCount() != 0) {
			if (position < 0) {
				position = 0;
			} else if (position >= items.size()) {
				position = items.size() - 1;
			}
			entity = items.get(position);
		}
		return entity; 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views; it is stored as the row's tag so a recycled convertView skips
	 * the findViewById calls.
	 */
	private static class Holder {
		public ImageView actorIcon;
		public ImageView actorCover;
		public ImageView photoThumb;
		public ImageView emotion;
		public ImageView ivArrow;
		public TextView description;
		public TextView content;
		public TextView time;
		public TextView addFriend;
		public TextView applyButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;
		if (view == null) {
			// Inflating against parent with attachToRoot false gives the row the parent's layout
			// params while leaving the attaching to the list.
			view = LayoutInflater.from(HztApp.context)
					.inflate(R.layout.activity_list_item, parent, false);
			holder = new Holder();
			holder.actorIcon = (ImageView) view.findViewById(R.id.activity_actor_icon);
			holder.actorCover = (ImageView) view.findViewById(R.id.activity_actor_icon_cover);
			holder.photoThumb = (ImageView) view.findViewById(R.id.activity_photo);
			holder.emotion = (ImageView) view.findViewById(R.id.activity_emotion);
			holder.description = (TextView) view.findViewById(R.id.activity_description);
			holder.content = (TextView) view.findViewById(R.id.activity_content);
			holder.time = (TextView) view.findViewById(R.id.activity_time);
			holder.addFriend = (TextView) view.findViewById(R.id.activity_add_friend);
			holder.applyButton = (TextView) view.findViewById(R.id.activity_button);
			holder.ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		Resources res = view.getResources();
		ActivityEntity activity = getItem(position);
        // The looked-up sender is stored on the entity, so later binds of the same row skip the
        // DAO; it can still be null if the user is unknown.
        if (activity.sender == null) {
            activity.sender = UserDao.getUserByID(activity.senderId);
        }
        // Listeners are cleared first so a recycled row does not keep the previous sender's
        // handlers; with no sender, the icon stays without listeners.
        holder.actorIcon.setOnClickListener(null);
        holder.actorIcon.setOnLongClickListener(null);
        if (activity.sender != null) {
            String iconUrl = activity.sender.icon;
            // The default click opens the sender's timeline, passing the user id as the String
            // extra and carrying over the screen's current title.
            holder.actorIcon.setOnClickListener(new IconClickListener(mActivity,activity.sender.id) {
            	@Override
            	public void onClickDefault(View v, String userId) {
            		Intent intent = new Intent(HztApp.context, UserTimelineActivity.class);
            		intent.putExtra("com.torlaren.minhang.yuan.String", userId);

            		mActivity.startActivityWithTitle(intent, mActivity.curTitle);
            	}
            });
            holder.actorIcon.setOnLongClickListener(new IconLongClickListener(iconUrl,mActivity));
            
        }
		// Runs even when the sender is null, in which case loadUserIcon receives null.
		ImageLoader.loadUserIcon(holder.actorIcon, (Activity)parent.getContext(), activity.sender);
		
		// Resetting to 0 clears any cover left by a recycled row. Roles not matched below, and
		// rows without a sender, end up with no cover.
		holder.actorCover.setBackgroundResource(0);
		if (activity.sender != null) {
			if(activity.sender.who == User.WHO_MASTER){
	    		holder.actorCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
	    		
	    	}else if(activity.sender.who == User.WHO_ADMIN){
	    		holder.actorCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
	    		
	    	}else if(activity.sender.who == User.WHO_NURSE_TEACHER){
	    		holder.actorCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
	    		
	    	}else if(activity.sender.who == User.WHO_DAD || activity.sender.who == User.WHO_MOM || activity.sender.who == User.WHO_KID ){
	    		holder.actorCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
	    		
	    	}else if (activity.sender.who == User.WHO_TEACHER ){
	    		holder.actorCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
	    		
	    	}
		}
		

		// Both buttons are hidden on every bind; only the invite branch can show addFriend again.
		holder.addFriend.setVisibility(View.GONE);
		holder.applyButton.setVisibility(View.GONE);
		String content = null;
		switch (activity.type) {
		case ActivityEntity.ACTIVITY_VISIT: {
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			content = activity.getBriefString();

			break;
		}
		case ActivityEntity.ACTIVITY_COMMENT:
		case ActivityEntity.ACTIVITY_EVENT_REPLY:
		// Comment, event-reply and survey-reply rows share this branch. The target note is fetched
		// by targetId only when missing and is cached on activity.target.
		case ActivityEntity.ACTIVITY_SURVEY_REPLY: {
			holder.emotion.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			holder.description.setVisibility(View.GONE);
			Note note = (Note) activity.target;
			if (note == null) {
				note = NoteDao.getNoteByID(activity.targetId);
				activity.target = note;
			}
			content = activity.getBriefString();

			// When the target note is gone, the row shows the deleted-note text and hides the
			// photo and the arrow.
			if (note == null) {
				LogUtils.e(ActivityAdapter.class.getSimpleName(), "Note " + activity.targetId + " null");
				holder.description.setText(R.string.activity_note_deleted);
				holder.description.setVisibility(View.VISIBLE);
				holder.photoThumb.setVisibility(View.GONE);
				holder.ivArrow.setVisibility(View.GONE);
			} else {
				// These listed note types go to showCommentRefInfo. Type 18 is a repost and shows
				// the original note fetched by repostId. If that original is missing, nothing
				// further is drawn. Any other type is only logged.
				switch (note.noteType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 10:
				case 13:
				case 15:
				case 17: { 
					holder.ivArrow.setVisibility(View.VISIBLE);
					showCommentRefInfo(parent, holder, res, activity, note);
					break;
				}
				case 18: {
					holder.ivArrow.setVisibility(View.VISIBLE);
					// 显示被转发的原始内容
					Note refNote = NoteDao.getNoteByID(note.repostId);
					if (refNote != null) {
						showCommentRefInfo(parent, holder, res, activity, refNote);
					}
					break;
				}
				default:
					LogUtils.e("ActivityAdapter", String.format("Note type not handled! %d, %s, Activity: %d", note.noteType, note.id, activity.type));
				}

				// Null or empty responder lists count as 0. Each count picks the plural format
				// when above 1 and the singular one otherwise, including 0. For example, 2
				// accepted, 0 rejected and 1 other give all_formats with 3, accept_formats with 2
				// and reject_format with 0. Others appear only in the total.
				if (activity.type == ActivityEntity.ACTIVITY_EVENT_REPLY) {
					holder.description.setVisibility(View.VISIBLE);
					holder.ivArrow.setVisibility(View.VISIBLE);
					int acceptCount = 0;
					int rejectCount = 0;
					int otherCount = 0;
					if(note.eventAccepters!=null && note.eventAccepters.size() > 0){
						acceptCount = note.eventAccepters.size();
					}
					if(note.eventRejecters!=null && note.eventRejecters.size() > 0){
						rejectCount = note.eventRejecters.size();
					}
					if(note.eventOthers!=null && note.eventOthers.size() > 0){
						otherCount = note.eventOthers.size();
					}
					int countAll = acceptCount + rejectCount + otherCount;
					StringBuffer descCount = new StringBuffer();
					if(countAll > 1){
						descCount.append(String.format(HztApp.context.getString(R.string.meeting_activity_all_formats), countAll));
					}else{
						descCount.append(String.format(HztApp.context.getString(R.string.meeting_activity_all_format), countAll));
					}
					
					if(acceptCount > 1){
						descCount.append(String.format(HztApp.context.getString(R.string.meeting_activity_accept_formats), acceptCount));
					}else{
						descCount.append(String.format(HztApp.context.getString(R.string.meeting_activity_accept_format), acceptCount));
					}
					
					if(rejectCount > 1){
						descCount.append(String.format(HztApp.context.getString(R.string.meeting_activity_reject_formats), rejectCount));
					}else{
						descCount.append(String.format(HztApp.context.getString(R.string.meeting_activity_reject_format), rejectCount));
					}
					
					EmotionManager.dealContent(holder.description, descCount);
				} else if (activity.type == ActivityEntity.ACTIVITY_SURVEY_REPLY) {
					holder.description.setVisibility(View.VISIBLE);
					holder.ivArrow.setVisibility(View.VISIBLE);
					int countAll = 0;
					int countAnswer = 0;
					List<Note.SurveyClassAnswers> answerList = note.answerList;
					for (int i = 0; i < answerList.size(); i++) {
						countAll += answerList.get(i).allCount;
						countAnswer += answerList.get(i).repliedCount;
					}
					
					String descCount = String.format(HztApp.context.getString(R.string.survey_activity_all_format), String.valueOf(countAll), String.valueOf(countAnswer));

					EmotionManager.dealContent(holder.description, descCount);
				}
			}
			break;
		}
		// The emotion code comes from parsing activity.ext, so a non-numeric ext throws
		// NumberFormatException here. Photo is hidden up front, and showNoteTypeInfo relies on
		// that for types it does not touch.
		case ActivityEntity.ACTIVITY_EMOTION: {
			holder.emotion.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			Note note = (Note) activity.target;
			if (note == null) {
				note = NoteDao.getNoteByID(activity.targetId);
				activity.target = note;
			}
			Integer emotionCode = Integer.parseInt(activity.ext);
			holder.emotion.setImageResource(EmotionResIdHelper.getNormalEmotionIcon(emotionCode));
			content = activity.getBriefString();
			if (note == null) {
				LogUtils.e(ActivityAdapter.class.getSimpleName(), "Note " + activity.targetId + " null");
				holder.description.setText(R.string.activity_note_deleted);
				holder.photoThumb.setVisibility(View.GONE);
				holder.ivArrow.setVisibility(View.GONE);
			} else {
				// Description is hidden again once the note exists; showNoteTypeInfo re-shows it
				// per note type. Type 13 is not in this list, so here it falls to the logging
				// default.
				holder.description.setVisibility(View.GONE);

				switch (note.noteType) {
				case 1: 
				case 2: 
				case 3: 
				case 4: 
				case 5: 
				case 6: 
				case 7: 
				case 8: 
				case 10: 
				case 15: 
				case 17: { 
					showNoteTypeInfo(parent, holder, res, activity, note);
					break;
				}				
				case 18: {
					holder.ivArrow.setVisibility(View.VISIBLE);
					// 显示被转发的原始内容
					Note refNote = NoteDao.getNoteByID(note.repostId);
					if (refNote != null) {
						showNoteTypeInfo(parent, holder, res, activity, refNote);
					}
					break;
				}
				default:
					LogUtils.e("ActivityAdapter", String.format("Note type not handled! %d, %s, Activity: %d", note.noteType, note.id, activity.type));
				}
			}
			break;
		}
		case ActivityEntity.ACTIVITY_INVITE: {
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			// The add-friend button appears only when a current account exists and its connection
			// to the sender is pending and not yet active. Clicking it hands the sender id to
			// mActivity.acceptFriend.
			Account account = AccountDao.getCurrent();
			if (account != null) {
				String uid = account.userid;
				Connection conn = ConnectionDao.getConnection(uid, activity.senderId);
				// 尚未接受的好友请求，显示添加好友按钮
				if (conn != null && conn.pending && !conn.active) {
					holder.addFriend.setVisibility(View.VISIBLE);
					holder.addFriend.setOnClickListener(new AddFriendOnClickListener(activity.senderId));
				}
			}
			content = activity.getBriefString();
			break;
		}
		case ActivityEntity.ACTIVITY_CONNECT: {
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			content = activity.getBriefString();
			break;
		}
		// Accepted and rejected rows, unlike the other branches, leave ivArrow as it was.
		case ActivityEntity.ACTIVITY_APPLY_ACCEPTED: {
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			content = activity.getBriefString();
			break;
		}
		case ActivityEntity.ACTIVITY_APPLY_REJECTED: {
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			content = activity.getBriefString();
			break;
		}
		case ActivityEntity.ACTIVITY_MEDALS: {
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			content = activity.getBriefString();
			break;
		}
		// The topic is looked up by topicId. A missing topic shows the deleted text; otherwise the
		// topic prefix string is followed by the topic text.
		case ActivityEntity.ACTIVITY_TOPIC_COMMENT: {   //话题
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			content = activity.getBriefString();
			
			Topic topic = TopicDao.getObject(activity.topicId);
			if(topic==null){
				holder.description.setText(R.string.activity_note_deleted);
			}else{
				EmotionManager.dealContent(holder.description, mActivity.getString(R.string.activity_desc_topic) + topic.text);
			}
			break;
		}
		
		// Unknown types hide every extra view and show only the brief string.
		default: {
			holder.emotion.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.GONE);
			content = activity.getBriefString();
			break;
		}
		}
		
		// Every branch assigns content from getBriefString, so the main text is always that brief
		// string.
		EmotionManager.dealContent(holder.content, content);
		
		// The location suffix is added only when place is non-null and non-empty.
		String timeloc = DateUtil.timeString(activity.createAt);
		if (activity.place != null && activity.place.length() > 0) {
			timeloc += String.format(res.getString(R.string.common_at_location), activity.place);
		}
		holder.time.setText(timeloc);

		return view;
	}
	
	/**
	 * Used by the comment-style rows. It sets description and photo per note type but never
	 * ivArrow, which the caller sets. Types 2 and 10 read the first image, so their images list
	 * must be non-empty. For type 6, the text is replaced only when names come back non-null.
	 */
	private void showCommentRefInfo(ViewGroup parent, Holder holder,
			Resources res, ActivityEntity activity, Note note) {
		switch (note.noteType) {
		case 1: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			
			EmotionManager.dealContent(holder.description, note.text);
			break;
		}
		case 2: {
			holder.description.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.VISIBLE);

			// Type 2 loads the first image's URL as a thumbnail, with the default activity image
			// as the placeholder.
			ImageLoader.load(
					DownloadedImageManager.getInstance(),
					note.images.get(0).url,
					ImageProtocol.Shrink.THUMBNAIL,
					holder.photoThumb, (Activity) parent.getContext(), R.drawable.activity_image_default);
			break;
		}
		case 3: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);

			holder.description.setText(R.string.activity_go_to_sleep);
			break;
		}
		case 4: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);

			holder.description.setText(R.string.activity_wake_up);
			break;
		}
		case 5: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);

			String atName = note.atName;
			String arriveText = String.format(res.getString(R.string.activity_text_arrive), atName);
			EmotionManager.dealContent(holder.description, arriveText);
			break;
		}
		case 6: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			String withUsersString = note.getWithUserNames(WITH_DISPLAY_NAME_COUNT);
			if(null != withUsersString) {
				String arriveText = String.format(res.getString(R.string.activity_become_friends), withUsersString);
				EmotionManager.dealContent(holder.description, arriveText);
			}
			break;
		}
		case 7: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			
			holder.description.setText(R.string.change_cover);
			
			break;
		}
		case 8: {
			holder.photoThumb.setVisibility(View.GONE);
			holder.description.setVisibility(View.VISIBLE);
			// This variant formats the joiner with getFullName, while showNoteTypeInfo uses
			// sender.name. It falls back to the generic join text when the sender is unknown.
			User sender = UserDao.getUserByID(note.senderId);
			String ins = null;
			if (sender != null) {
				ins = String.format(res.getString(R.string.activity_join_kids_app), sender.getFullName());
			} else {
				ins = res.getString(R.string.join_kids_app);
			}
			holder.description.setVisibility(View.VISIBLE);
			EmotionManager.dealContent(holder.description, ins);
			
			break;
		}
		case 10: {
			holder.description.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.VISIBLE);
			
			// Type 10 appends "/i" to the first image's URL before requesting the thumbnail.
			ImageLoader.load(
					DownloadedImageManager.getInstance(),
					note.images.get(0).url + "/i",
					ImageProtocol.Shrink.THUMBNAIL,
					holder.photoThumb, (Activity) parent.getContext(), R.drawable.activity_image_default);
			break;
		}
		case 13: {
			String str = makeJoinOrg(note);
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			EmotionManager.dealContent(holder.description, str);
			break;
		}
		case 15: {
			String str = buildMedalString(note);
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			EmotionManager.dealContent(holder.description, str);
			break;
		}
		case 17:{
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			String ins = res.getString(R.string.activity_voice_note);
			holder.description.setText(ins);
			break;
		}
		default:
			LogUtils.e("ActivityAdapter", String.format("Note type not handled! %d, %s, Activity: %d", note.noteType, note.id, activity.type));
		}
	}

	/**
	 * Used by emotion rows. Unlike showCommentRefInfo it also sets ivArrow, handles type 18 by
	 * only making views visible, and has no type 13 case. Types 5, 6, 7, 8 and 17 leave the photo
	 * as the caller set it, which is hidden.
	 */
	private void showNoteTypeInfo(ViewGroup parent, Holder holder, Resources res, ActivityEntity activity, Note note) {
		
		switch (note.noteType) {
		case 1: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			EmotionManager.dealContent(holder.description, note.text);
			break;
		}
		case 2: {
			holder.description.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);

			ImageLoader.load(
					DownloadedImageManager.getInstance(),
					note.images.get(0).url,
					ImageProtocol.Shrink.THUMBNAIL,
					holder.photoThumb, (Activity) parent.getContext(), R.drawable.activity_image_default);
			break;
		}
		case 3: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.GONE);

			holder.description.setText(R.string.activity_go_to_sleep);
			break;
		}
		case 4: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.GONE);

			holder.description.setText(R.string.activity_wake_up);
			break;
		}
		case 5: {
			holder.description.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);

			String atName = note.atName;
			String arriveText = String.format(res.getString(R.string.activity_text_arrive), atName);
			EmotionManager.dealContent(holder.description, arriveText);
			break;
		}
		case 6: {
			holder.description.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			String withUsersString = note.getWithUserNames(WITH_DISPLAY_NAME_COUNT);
			if(null != withUsersString) {
				String s =  res.getString(R.string.activity_become_friends);
				String formatText  = String.format(s, withUsersString);
				EmotionManager.dealContent(holder.description, formatText);
			}
			break;
		}
		case 7: {
			holder.description.setVisibility(View.VISIBLE);
			
			holder.description.setText(R.string.change_cover);
			holder.ivArrow.setVisibility(View.GONE);
			break;
		}
		case 8: {
			User sender = UserDao.getUserByID(note.senderId);
			String ins = null;
			if (sender != null) {
				// Uses the bare name field here, with the same fallback text when the sender is
				// unknown.
				ins = String.format(res.getString(R.string.activity_join_kids_app), sender.name);
			} else {
				ins = res.getString(R.string.join_kids_app);
			}
			holder.description.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			EmotionManager.dealContent(holder.description, ins);
			
			break;
		}
		case 10: {
			holder.description.setVisibility(View.GONE);
			holder.photoThumb.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);

			ImageLoader.load(
					DownloadedImageManager.getInstance(),
					note.images.get(0).url + "/i",
					ImageProtocol.Shrink.THUMBNAIL,
					holder.photoThumb, (Activity) parent.getContext(), R.drawable.activity_image_default);
			break;
		}
		case 15: {
			String str = buildMedalString(note);
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			EmotionManager.dealContent(holder.description, str);
			break;
		}
		case 17:{
			holder.description.setVisibility(View.VISIBLE);
			
			holder.ivArrow.setVisibility(View.VISIBLE);
			String ins = res.getString(R.string.activity_voice_note);
			holder.description.setText(ins);
			break;
		}
		case 18: {
			holder.description.setVisibility(View.VISIBLE);
			holder.photoThumb.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			break;
		}
		default:
			LogUtils.e("ActivityAdapter", String.format("Note type not handled! %d, %s, Activity: %d", note.noteType, note.id, activity.type));
		}
	}

	/**
	 * Joins at most three medal names, each followed by the splitter, then drops the last
	 * character. With medals A, B, C, D and a one-character splitter s, this gives "AsBsCs" and
	 * then "AsBsC". The trim removes the whole trailing splitter only while the splitter is one
	 * character long.
	 */
	private String buildMedalingText(Note note) {
		StringBuffer sbuf = new StringBuffer(); // 勋章列表
		String spliter = mActivity.getString(R.string.common_item_splitter);
		// 只能显示三条勋章名，多的就不显示了
		int i = 0;
		// Each id is resolved through MedalDao, and the loop stops once three names are added.
		for (String medalId : note.medalList) {
			if (i == 3) {
				break;
			}
			Medal medal = MedalDao.getMedalById(medalId);
			sbuf.append(medal.name).append(spliter);
			i++;
		}
		sbuf.deleteCharAt(sbuf.length()-1); // 删除掉最后一个顿号
		return sbuf.toString();
	}
	
	/**
	 * 构造勋章消息串
	 */
	private String buildMedalString(Note note) {
		int prefixRes = R.string.medaling_format;
		String usrId = new String(note.with.get(0).id);
		boolean isSelf = usrId.equals(note.senderId);	// 是否自己颁发勋章
		if (isSelf) {
			prefixRes = R.string.medaling_format_self;
		}
		String prefix = mActivity.getString(prefixRes);
		String usrName = UserDao.getUserNameAndMemoNameById(usrId);
		return isSelf ? String.format(prefix, buildMedalingText(note)):String.format(prefix, usrName, buildMedalingText(note));
	}

	/**
	 * Treats the note's sender as the organization and picks the grade format when orgType is
	 * grade, else the class format. It fills the format with the first with-user's name and the
	 * organization's memo name. It needs a known sender and a non-empty with list.
	 */
	public String makeJoinOrg(Note note) {
		User org = UserDao.getUserByID(note.senderId);
		String s = null;
		if (org.orgType == User.ORG_TYPE_GRADE) {
			s = mActivity.getResources().getString(R.string.join_grade_format);
		} else {
			s = mActivity.getResources().getString(R.string.join_class_format);
		}
		String usrId = new String(note.with.get(0).id);	
		String usrName = UserDao.getUserNameById(usrId);
		String all = String.format(s, usrName, org.getMemoName());
		return all;
	}
	
	/**
	 * Opens the student list in manage state for the given id, passing the id as the String extra
	 * and the state as the Int extra, under the screen's current title.
	 */
	class ManageClassMemberOnClickListener implements View.OnClickListener{
		private String id;
		
		public ManageClassMemberOnClickListener(String id){
			this.id = id;
		}
		@Override
		public void onClick(View v) {
			Intent it = new Intent(mActivity,StudentListActivity.class);
			it.putExtra("com.torlaren.minhang.yuan.String", id);
			it.putExtra("com.torlaren.minhang.yuan.Int", StudentListActivity.STATE_STUDENT_MANAGE);
			mActivity.startActivityWithTitle(it, mActivity.curTitle);
		}
	}
	
	/**
	 * Holds the requesting user's id so the button click can pass it to mActivity.acceptFriend.
	 */
	class AddFriendOnClickListener implements View.OnClickListener {
		private String mUserId;
		public AddFriendOnClickListener(String userid){
			mUserId = userid;
		}
		
		@Override
		public void onClick(View v) {
			mActivity.acceptFriend(mUserId);
		}
		
	}
}
