/*
 * Caches the views of one timeline note item so they are looked up only once. The constructor
 * finds each child of the given root by id and stores it in a public field, including a nested
 * PhotoHolder for the photo grid. isSpacialLayoutSituation decides from a note's entry, type and
 * detail whether it needs a special layout, and loadPropLayout returns early in that case.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;

public class TimeNoteItemViewHolder {

    /**
     * 持有图片网格控件
     */
    public static class PhotoHolder {
        public GridView photoGv;
    }


    /**
     * The item view passed to the constructor; every view field below is found from it.
     */
    public View rootView;
    //对应时间轴item中的  note
    public View note;
    public RelativeLayout mTimelineAtLayout;
    public TextView mTimelineAtUserLabel;
    // 对应时间轴item中的xml user_press_content
    public RelativeLayout mUserPressContent;
    public ImageView mUserCover;
    public RoundedCornersImage mUserPhoto;
    public TextView mUserName;
    public TextView mFromLabel;
    public TextView mOrganizationName;
    public TextView mSendTime;
    public RelativeLayout mOperatorArrow;
    public ImageView mItemTagNormal;
    public ImageView mItemTagDailySchool;
    public ImageView mItemTop;
    public View mViewLine;

    // 对应时间轴item中的xml all_content_container
    public RelativeLayout mAllContentContainer;
    // 单独对应photo_container xml
    public RelativeLayout photoView;
    /**
     * Found by photo_grid in the whole root, the same id that photoHolder.photoGv is found by
     * inside photoView.
     */
    public GridView mPicGrid;
    // 对应时间轴item中的xml content_container
    public RelativeLayout mContentContainer;
    // 对应时间轴中的 item_text_content
    public TextView mContentText;


    public TextView mRepostText;
    // 对应时间轴item中的xml voice_content
    public RelativeLayout mVoiceThoughtLayout;
    public TextView mVoiceTime;
    public ImageView mVoiceLabel;
    public ImageView mVoicePlay;


    public TextView mPackUpOrOpen;
    /**
     * Looked up by item_user_pict, the same id as mUserPhoto, so both fields hold the same view
     * when that id is unique in the item.
     */
    public View mContentView;
    /**
     * Created and filled at the end of the constructor, after photoView is set.
     */
    public PhotoHolder photoHolder;

    //底部 button_tab 中的控件
    public LinearLayout mButtonTab;

    public RelativeLayout mBrowseContent;
    public TextView mBrowseCount;

    public RelativeLayout mNiceContent;
    public ImageView mNiceImg;
    public TextView mNiceCount;

    public RelativeLayout mCommentContent;
    public TextView mCommentCount;

    public LinearLayout mAllContent;

    public RelativeLayout mClickNameContent;
    public ImageView mIconNameContent;
    public TextView mNameContent;

    /**
     * Four separate comment lines shown under the item, from item_comment_text through
     * item_comment3_text.
     */
    public TextView mCommentTv;
    public TextView mCommentTv1;
    public TextView mCommentTv2;
    public TextView mCommentTv3;

    public RelativeLayout mShowMoreContent;
    public TextView mShowMore;


    /**
     * 该方法 将传入的rootView中 对应 id 赋值给对应 该对象成员
     */

    public TimeNoteItemViewHolder(View rootView) {
        // Each findViewById result is cast to the field's widget type, so the item layout must use
        // matching widget classes for these ids or the cast throws ClassCastException; an id
        // absent from the layout leaves its field null.
        this.rootView = rootView;
        // 以note_item的 布局 赋值
        note = rootView.findViewById(R.id.note);
        mTimelineAtLayout = (RelativeLayout) rootView.findViewById(R.id.timeline_at_layout);
        mTimelineAtUserLabel = (TextView) rootView.findViewById(R.id.timeline_at_user_label);
        mUserPressContent = (RelativeLayout) rootView.findViewById(R.id.user_press_content);
        // RoundedCornersImage is the avatar's widget type here, so item_user_pict must be that
        // class in the layout.
        mUserPhoto = (RoundedCornersImage) rootView.findViewById(R.id.item_user_pict);
        mUserCover = (ImageView) rootView.findViewById(R.id.item_user_cover);
        mUserName = (TextView) rootView.findViewById(R.id.item_user_name);
        mFromLabel = (TextView) rootView.findViewById(R.id.item_send_from_label);
        mOrganizationName = (TextView) rootView.findViewById(R.id.item_user_organization);
        mSendTime = (TextView) rootView.findViewById(R.id.item_send_time);
        //更多操作按钮
        mOperatorArrow = (RelativeLayout) rootView.findViewById(R.id.item_right_more_btn);
        // 标签组
        mItemTagNormal = (ImageView) rootView.findViewById(R.id.item_tag_normal);
        mItemTagDailySchool = (ImageView) rootView.findViewById(R.id.item_tag_dailyschool);
        mItemTop = (ImageView) rootView.findViewById(R.id.item_tag_top);
        // 横线
        mViewLine = rootView.findViewById(R.id.view_line);
        // 所有内容主体
        mAllContentContainer = (RelativeLayout) rootView.findViewById(R.id.all_content_container);

        mRepostText = (TextView) rootView.findViewById(R.id.repost_text);

        mContentContainer = (RelativeLayout) rootView.findViewById(R.id.content_container);
        // 正文内容
        mContentText = (TextView) rootView.findViewById(R.id.item_text_content);
        mPackUpOrOpen = (TextView) rootView.findViewById(R.id.pack_up_and_open);
        //声音布局
        mVoiceThoughtLayout = (RelativeLayout) rootView.findViewById(R.id.voice_content);
        mVoiceLabel = (ImageView) rootView.findViewById(R.id.voice_label);
        mVoicePlay = (ImageView) rootView.findViewById(R.id.voice_play_button);
        mVoiceTime = (TextView) rootView.findViewById(R.id.voice_time);

        // Uses item_user_pict again, not a content container id.
        mContentView = rootView.findViewById(R.id.item_user_pict);
        photoView = (RelativeLayout) rootView.findViewById(R.id.photo_container);
        mPicGrid = (GridView) rootView.findViewById(R.id.photo_grid);

        mButtonTab = (LinearLayout) rootView.findViewById(R.id.button_tab);

        mBrowseContent = (RelativeLayout) rootView.findViewById(R.id.re_browse_content);
        mBrowseCount = (TextView) rootView.findViewById(R.id.tv_browse_count);

        mNiceContent = (RelativeLayout) rootView.findViewById(R.id.re_nice_content);
        mNiceImg = (ImageView) rootView.findViewById(R.id.icon_tab_nice_img);
        mNiceCount = (TextView) rootView.findViewById(R.id.tv_nice_count);
        mCommentContent = (RelativeLayout) rootView.findViewById(R.id.re_comment_content);
        mCommentCount = (TextView) rootView.findViewById(R.id.tv_comment_count);

        mAllContent = (LinearLayout) rootView.findViewById(R.id.click_and_comment_content);
        mClickNameContent = (RelativeLayout) rootView.findViewById(R.id.item_click_name_content);
        mIconNameContent = (ImageView) rootView.findViewById(R.id.icon_name_content);
        mNameContent = (TextView) rootView.findViewById(R.id.text_name_content);

        mCommentTv = (TextView) rootView.findViewById(R.id.item_comment_text);
        mCommentTv1 = (TextView) rootView.findViewById(R.id.item_comment1_text);
        mCommentTv2 = (TextView) rootView.findViewById(R.id.item_comment2_text);
        mCommentTv3 = (TextView) rootView.findViewById(R.id.item_comment3_text);

        mShowMoreContent = (RelativeLayout) rootView.findViewById(R.id.show_more_comment);
        mShowMore = (TextView) rootView.findViewById(R.id.item_text_see_more);

        // photoView must be non-null here, so the item layout needs a photo_container; otherwise
        // this line throws NullPointerException.
        photoHolder = new TimeNoteItemViewHolder.PhotoHolder();
        photoHolder.photoGv = (GridView) photoView.findViewById(R.id.photo_grid);

    }

    //根据传入进来的 类型 判断是否是 特殊 的 layout
    public Boolean isSpacialLayoutSituation(int noteEntry, int noteType, Note note) {
        // Type 8 counts as special whatever the entry or detail.
        if (noteType == 8) {
            return true;
        }
        if (noteType == Note.TYPE_PLACE) {
            // For a system-entered place note, detail is read as a distance; a non-numeric detail
            // makes Float.valueOf throw NumberFormatException, and a null detail skips the check
            // and returns false.
            if (noteEntry == Note.ENTRY_SYSTEM && note.detail != null) {
                float phoneDistance = Float.valueOf(note.detail);
                // Only a distance strictly above Note.DISTANCE_BOUNDRY is special; a distance
                // equal to the boundary falls through to false.
                if (phoneDistance > Note.DISTANCE_BOUNDRY) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadPropLayout(int noteEntry, int noteType, Note note) {
        // Special layouts return before the type and entry switches are reached.
        if (isSpacialLayoutSituation(noteEntry, noteType, note)) {
            return;
        }

        switch (noteType) {
            case Note.TYPE_PHOTO:
            case Note.TYPE_VIDEO:
                break;
            default:
                break;

        }


        switch (noteEntry) {
            default:
                break;
        }


    }
}
