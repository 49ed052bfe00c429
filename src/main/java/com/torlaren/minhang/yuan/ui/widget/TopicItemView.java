/*
 * Renders one forum topic row by inflating its layout into itself and filling it from a Topic and
 * the sender found by id. setTopic writes the title, body and sender name through the emotion
 * formatter, loads the avatar and picks a role cover. updateCommentCount refreshes only the count
 * of a row that is already bound.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;

public class TopicItemView extends RelativeLayout {
	
	private Context mContext;
	
	private RoundedCornersImage mUserIcon;
	private ImageView mUserCover;
	private TextView mSenderName;
	private TextView mSenderTime;
	private TextView mTopicName;
	private TextView mTopicMessage;
	private TextView mCommentCount;
	private ImageView mCommentCountImg;

	public TopicItemView(Context context) {
		this(context, null, 0);
	}
	
	public TopicItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopicItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initialize();
	}
	
	private void initialize() {
		setClickable(false);
		// Inflating with this view as root attaches the layout as its children, so the view itself
		// is the row.
		View root = LayoutInflater.from(mContext).inflate(R.layout.forum_topic_item, this);
		
		mUserIcon = (RoundedCornersImage) root.findViewById(R.id.image_user_icon);
		mUserCover = (ImageView) root.findViewById(R.id.image_user_icon_cover);
		
		mSenderName = (TextView) root.findViewById(R.id.sender_name);
		mSenderTime = (TextView) root.findViewById(R.id.send_topic_time);
		mTopicName = (TextView) root.findViewById(R.id.topic_name);
		mTopicMessage = (TextView) root.findViewById(R.id.topic_message);
		
		mCommentCountImg = (ImageView) root.findViewById(R.id.comment_count_img);
		mCommentCount = (TextView) root.findViewById(R.id.comment_count);
	}
	
	public void setTopic(Topic topic,BaseActivity activity){
		EmotionManager.dealContent(mTopicName, topic.title);
		EmotionManager.dealContent(mTopicMessage, topic.text);
		// Concatenating with an empty string turns the count into text; an int passed to setText
		// would be taken as a string resource id.
		mCommentCount.setText("" + topic.commentCount);
		// The sender comes from the local store by topic.userId and is used directly, so that user
		// must already be stored.
		User user = UserDao.getUserByID(topic.userId);
		EmotionManager.dealContent(mSenderName, user.getFullName());
		// A non-empty icon string is loaded together with the gender; a null or empty one hands
		// the whole user to the loader instead.
		if (user.icon  != null && user.icon.length() != 0) {
			ImageLoader.loadUserIcon(mUserIcon, activity, user.icon, user.gender);
		}else{
			ImageLoader.loadUserIcon(mUserIcon, activity, user);
		}
		
		// Each listed who value picks a cover drawable. Any other value clears the background, which
		// may come from an earlier topic when the view is reused.
		if (user.who == User.WHO_MASTER) {
			mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
		}else if(user.who == User.WHO_ADMIN){
			mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
		}else if (user.who == User.WHO_NURSE_TEACHER ){
			mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
		}else if(user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID){
			mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
		}else if (user.who == User.WHO_TEACHER){
			mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
		}else{
			mUserCover.setBackgroundResource(0);
		}
		mSenderTime.setText(DateUtil.timeString(topic.createAt));
		
	}
	
	/**
	 * Lets the host swap the comment icon, which setTopic never changes.
	 */
	public void setTopicCommentCountImg(int resId){
		mCommentCountImg.setImageResource(resId);
	}
	
	/**
	 * Uses String.valueOf for the same reason as setTopic and leaves the rest of the row
	 * untouched.
	 */
	public void updateCommentCount(Topic topic) {
		mCommentCount.setText(String.valueOf(topic.commentCount));
	}
}
