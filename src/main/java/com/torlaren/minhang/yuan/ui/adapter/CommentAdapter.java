/*
 * Shows the comment list of a note detail screen as an Android list adapter, one row per comment.
 * Rows with a user id show the author (with an optional reply target and operator), the text or
 * voice body, any repost, the time and the location. A row whose comment has no user id becomes a
 * "load more" placeholder instead. Clicks go back to the owning NoteDetailsActivity: items report
 * their position, voice rows forward playback, and names, avatars and locations open other
 * activities. The activity reports playback through setPlayState, which getView then reads to
 * decide how each voice row looks.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.minhang.yuan.ui.activity.PlaceActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.timeline.KeyWordListener;
import com.torlaren.minhang.yuan.ui.timeline.TimelineContentMaker.KeyWordWrapper;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.URLSpanUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AudioPlayInterface, so the audio player can update the playback fields below and ask
 * the list to redraw through notfiyRefrsh.
 */
public class CommentAdapter extends BaseAdapter implements AudioPlayInterface {

    /**
     * Holds the rows in display order, and may include placeholder entries whose userId is null.
     * Every loader and remover below changes this list without notifying, so the caller must
     * trigger a refresh afterwards.
     */
    private List<Comment> mComments = new ArrayList<Comment>();
    private NoteDetailsActivity mActivity;
    private Boolean isSecretary = false;
    /**
     * Updated only when a real comment row is clicked, just before the activity is told about the
     * click.
     */
    private int selectedPosition;
    /**
     * Holds the id of the voice comment now playing. That id is the comment's creation time in
     * milliseconds as a string, the same value getView builds for each voice row. It is null after
     * a stop.
     */
    private String notePlayingId;
    /**
     * Holds one of the ARG_STATE_AUDIO_* codes, or 0 once playback has stopped.
     */
    private int playState;
    /**
     * Updated only by a play report. A pause keeps the last value and a stop resets it to 0.
     */
    private int playCurrentTime;

    public static final int ARG_STATE_AUDIO_PLAY = 1;
    public static final int ARG_STATE_AUDIO_PAUSE = 2;
    public static final int ARG_STATE_AUDIO_STOP = 3;

    public CommentAdapter(NoteDetailsActivity context, Boolean isSecretary) {
        this.mActivity = context;
        this.isSecretary = isSecretary;
    }

    /**
     * Replaces all rows with the given list. A null argument leaves the current rows untouched
     * rather than clearing them.
     */
    public void loadComments(List<Comment> list) {
        if (list != null) {
            if (mComments != null) {
                mComments.clear();
            } else {
                mComments = new ArrayList<Comment>();
            }
            mComments.addAll(list);
        }
    }

    /**
     * Inserts the batch before index pos. pos must lie between 0 and the current size, otherwise
     * List.addAll throws IndexOutOfBoundsException.
     */
    public void addCommentsAtPos(List<Comment> list, int pos) {
        if (list != null && mComments != null) {
            mComments.addAll(pos, list);
        }
    }

    /**
     * Finds the first placeholder, meaning the first comment whose userId is null, and returns its
     * index. It returns 0 when there is none, so a result of 0 cannot tell "placeholder at the
     * top" from "no placeholder".
     */
    public int getRefreshMorePos() {
        if (mComments != null) {
            for (int i = 0; i < mComments.size(); i++) {
                Comment com = mComments.get(i);
                if (com.userId == null) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mComments != null ? mComments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Only the upper bound is checked: a position at or past the end gives null, while a
        // negative one still throws from List.get.
        return (mComments != null && mComments.size() > position) ? mComments
                .get(position) : null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public void notfiyRefrsh() {
        this.notifyDataSetChanged();
    }

    @Override
    public void setPlayState(int arg_Status, int arg_Position, String arg_NoteId) {

        LogUtils.v("voice", arg_Status + " " + arg_Position + " " + arg_NoteId);

        this.notePlayingId = arg_NoteId;
        if (arg_Status == ARG_STATE_AUDIO_PLAY) {
            playState = arg_Status;
            playCurrentTime = arg_Position;
        } else if (arg_Status == ARG_STATE_AUDIO_PAUSE) {
            playState = arg_Status;
        } else if (arg_Status == ARG_STATE_AUDIO_STOP) {
            this.notePlayingId = null;
            playState = 0;
            playCurrentTime = 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder = null;
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(
                    R.layout.comment_item, parent, false);
            holder = new Holder();
            holder.tv_username = (TextView) view
                    .findViewById(R.id.comment_username);
            holder.tv_commentBody = (TextView) view
                    .findViewById(R.id.comment_body);
            holder.voiceIv = (ImageView) view
                    .findViewById(R.id.voice_item_bg_cmt);
            holder.voiceLength = (TextView) view
                    .findViewById(R.id.voice_item_seconds_cmt);
            holder.voiceItem = (RelativeLayout) view
                    .findViewById(R.id.voice_item_comment);
            holder.tv_time = (TextView) view.findViewById(R.id.comment_age);
            holder.tv_location = (TextView) view
                    .findViewById(R.id.comment_location_text);
            holder.autherPhoto = (ImageView) view
                    .findViewById(R.id.author_photo);
            holder.operatorPhoto = (ImageView) view
                    .findViewById(R.id.operator_photo);
            holder.senderIconFliper = (ViewFlipper) view
                    .findViewById(R.id.sender_icon_flipper);
            holder.ll_location = (LinearLayout) view
                    .findViewById(R.id.comment_location);
            holder.repostText = (TextView) view.findViewById(R.id.repost_text);
            holder.textVoiceLayout = (RelativeLayout) view
                    .findViewById(R.id.text_voice_layout);
            holder.commentLayout = (RelativeLayout) view
                    .findViewById(R.id.feed_activity_item_comment);
            holder.showMoreComment = (TextView) view
                    .findViewById(R.id.show_more_comments);
            holder.refreshMore = (RelativeLayout) view
                    .findViewById(R.id.refresh_more);
            holder.progressBar = (ProgressBar) view
                    .findViewById(R.id.progressbar);
            holder.shieldFlag = (ImageView) view
                    .findViewById(R.id.note_shield_flag_comment);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // The position must be in range for the list. A null entry skips all binding, so a
        // recycled view keeps whatever it showed before.
        Comment comment = this.mComments.get(position);
        if (comment != null) {
            if (comment.userId != null) {

                view.setClickable(false);
                holder.refreshMore.setVisibility(View.GONE);
                holder.commentLayout.setVisibility(View.VISIBLE);
                User user = UserDao.getUserByID(comment.userId);
                // When the author is not found locally, the name and avatar are cleared. No later
                // branch fills them, because each one needs a non-null user.
                if (user == null) {
                    holder.tv_username.setText("");
                    holder.autherPhoto.setImageBitmap(null);
                }
                // With a non-empty reply target and both users known, the name line reads author,
                // reply string, target, and each name is colored and clickable on its own.
                if (comment.replyUserId != null
                        && comment.replyUserId.length() > 0) {
                    User replyUser = UserDao.getUserByID(comment.replyUserId);
                    if (user != null && replyUser != null) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(user.getMemoName())
                                .append(mActivity.getResources().getString(
                                        R.string.comment_reply))
                                .append(replyUser.getMemoName());
                        ImageLoader.loadUserIcon(holder.autherPhoto,
                                mActivity, user);
                        SpannableString spanString = EmotionManager
                                .buildExpression(buf, holder.tv_username
                                        .getTextSize());

                        SpannableStringBuilder style = new SpannableStringBuilder(
                                spanString);
                        holder.tv_username.setMovementMethod(LinkMovementMethod
                                .getInstance());
                        // The span offsets come from the raw lengths of the names and the reply
                        // string. They therefore match the built text only while buildExpression
                        // keeps characters in place. Example: author "Ann", a reply string of
                        // length 4 and target "Bo" give spans [0,3) and [7,9).
                        style.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(
                                R.color.common_theme_color)), 0, user
                                .getMemoName().length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        style.setSpan(
                                new MyClickableSpan(comment.userId),
                                0,
                                user.getMemoName().length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        int start = user.getMemoName().length()
                                + mActivity.getResources().getString(
                                R.string.comment_reply).length();
                        style.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(
                                        R.color.common_theme_color)), start,
                                start + replyUser.getMemoName().length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        style.setSpan(
                                new MyClickableSpan(comment.replyUserId),
                                start,
                                start + replyUser.getMemoName().length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.tv_username.setText(style);

                    } else if (user != null) {
                        ImageLoader.loadUserIcon(holder.autherPhoto,
                                mActivity, user);
                        SpannableString spanString = EmotionManager
                                .buildExpression(user.getMemoName(),
                                        holder.tv_username.getTextSize());

                        SpannableStringBuilder style = new SpannableStringBuilder(
                                spanString);
                        // LinkMovementMethod is what sends touches on the name line to the
                        // ClickableSpans. Without it the spans would draw but not respond to
                        // clicks.
                        holder.tv_username.setMovementMethod(LinkMovementMethod
                                .getInstance());
                        style.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(
                                R.color.common_theme_color)), 0,
                                spanString.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        style.setSpan(
                                new MyClickableSpan(comment.userId),
                                0,
                                spanString.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.tv_username.setText(style);

                    }

                } else if (user != null) {
                    ImageLoader.loadUserIcon(holder.autherPhoto,
                            mActivity, user);
                    SpannableString spanString = EmotionManager
                            .buildExpression(user.getMemoName(),
                                    holder.tv_username.getTextSize());

                    SpannableStringBuilder style = new SpannableStringBuilder(
                            spanString);
                    holder.tv_username.setMovementMethod(LinkMovementMethod
                            .getInstance());
                    style.setSpan(
                            new ForegroundColorSpan(mActivity.getResources().getColor(
                                    R.color.common_theme_color)), 0,
                            spanString.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.setSpan(
                            new MyClickableSpan(comment.userId),
                            0,
                            spanString.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.tv_username.setText(style);
                }

                holder.tv_username.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtils.e("");
                    }
                });

                // 设置操作者信息
                if (comment.operator != null && comment.operator.length() > 0
                        && !comment.operator.equals(comment.userId)) {
                    // The operator avatar is shown only when an operator is set and differs from
                    // the author. The author and operator avatars then take turns in the flipper
                    // every 5000 ms.
                    String url = UserDao.getUserIconUrlById(comment.operator);
                    int gender = UserDao.getUserGenderById(comment.operator);
                    holder.operatorPhoto.setVisibility(View.VISIBLE);
                    ImageLoader.loadUserIcon(holder.operatorPhoto, mActivity,
                            url, gender);
                    if (holder.senderIconFliper.isFlipping()) {
                        holder.senderIconFliper.clearAnimation();
                    }
                    // The flipper's children are rebuilt on every bind, so a recycled row never
                    // keeps another comment's operator avatar.
                    holder.senderIconFliper.removeAllViews();
                    holder.senderIconFliper.addView(holder.autherPhoto);
                    holder.senderIconFliper.addView(holder.operatorPhoto);
                    holder.senderIconFliper.setFlipInterval(5000);
                    holder.senderIconFliper.startFlipping();

                } else {
                    // Without a distinct operator, the operator avatar is removed from the flipper
                    // and flipping stops, leaving only the author avatar.
                    holder.senderIconFliper.clearAnimation();
                    holder.operatorPhoto.setVisibility(View.GONE);
                    holder.operatorPhoto.setImageBitmap(null);
                    holder.senderIconFliper.removeView(holder.operatorPhoto);
                    if( holder.senderIconFliper.isFlipping() ) {
                        holder.senderIconFliper.stopFlipping();
                    }
                }
                // Tapping the avatar area passes KeyWordListener the author and operator names.
                // The current profile is left out of that list.
                List<KeyWordWrapper> lk = this.makeOrgIconListeners(comment);
                OnClickListener l = new KeyWordListener(mActivity, lk, false, -1L,false);
                holder.senderIconFliper.setOnClickListener(l);

                // 设置转发信息
                holder.repostText.setVisibility(View.GONE);
                // The repost text and the text/voice block are hidden first. Only a repost or a
                // non-null body can show them again, which clears stale content from a recycled
                // row.
                holder.textVoiceLayout.setVisibility(View.GONE);
                if (comment.repostText != null) {
                    // When the comment is a repost, the block gets the repost background.
                    // Otherwise the background is reset to none, so a recycled row does not keep
                    // it.
                    holder.textVoiceLayout
                            .setBackgroundResource(R.drawable.repost_content_background);
                    holder.repostText.setVisibility(View.VISIBLE);
                    EmotionManager
                            .dealContent(holder.repostText, comment.repostText);
                } else {
                    holder.textVoiceLayout.setBackgroundResource(0);
                }
                // 文本或者语音
                if (comment.text != null) {
                    holder.textVoiceLayout.setVisibility(View.VISIBLE);
                    if (comment.type == Comment.TYPE_TEXT) {// 文本类型
                        holder.voiceItem.setVisibility(View.GONE);
                        holder.tv_commentBody.setVisibility(View.VISIBLE);
                        EmotionManager.dealContent(holder.tv_commentBody,
                                comment.text);
                        // Runs after dealContent has set the text, because it works on the text
                        // that is already in the view.
                        URLSpanUtil.removeUnderlines(holder.tv_commentBody);
                    } else if (comment.type == Comment.TYPE_VOICE) { // 语音类型
                        // The creation time in milliseconds is the key that links a voice row to
                        // notePlayingId. Example: a comment created at 1500 ms gets the id "1500".
                        String cmtTimeStamp = String.valueOf(comment.createAt
                                .getTimeInMillis());
                        holder.voiceItem.setVisibility(View.VISIBLE);
                        holder.voiceIv.setVisibility(View.VISIBLE);
                        holder.voiceItem
                                .setOnClickListener(new CommentVoiceOnclick(
                                        comment.text, cmtTimeStamp,
                                        holder.voiceLength, holder.voiceIv,
                                        comment.len));

                        // Only rows that are not playing are reset to the play icon and their full
                        // length, for example len 12 showing as "12 ''". The row that is playing
                        // keeps what the playback updates drew on it.
                        if (!cmtTimeStamp.equals(notePlayingId)) {
                            holder.voiceIv
                                    .setImageResource(R.drawable.voice_play_bt);
                            holder.voiceLength.setText(comment.len + " ''");
                        }

                        // 语音转文字
                        if (comment.voiceCmtAttach != null
                                && comment.voiceCmtAttach.length() > 0) {
                            // If the voice comment has an attached transcript, it appears in the
                            // body view under the voice control. Otherwise the body view is
                            // hidden.
                            holder.tv_commentBody.setVisibility(View.VISIBLE);
                            holder.tv_commentBody
                                    .setText(comment.voiceCmtAttach);
                        } else {
                            holder.tv_commentBody.setVisibility(View.GONE);
                        }
                    }
                }
                String time = DateUtil.timeString(comment.createAt);

                holder.tv_time.setText(time);

                // 显示地理位置
                if (comment.location != null && comment.location.length() > 0) {
                    // A click on the location opens the place screen for this location string.
                    holder.ll_location.setVisibility(View.VISIBLE);
                    EmotionManager.dealContent(holder.tv_location,
                            comment.location);
                    holder.ll_location
                            .setOnClickListener(new commentMapOnClick(
                                    comment.location));
                } else {
                    holder.ll_location.setVisibility(View.GONE);
                }
            } else {

                // 加载更多评论的处理
                holder.commentLayout.setVisibility(View.GONE);
                // Placeholder row: it shows a progress bar while the activity reports it is
                // loading more, and the "show more" text otherwise.
                holder.refreshMore.setVisibility(View.VISIBLE);
                if (mActivity.isLoadingMore()) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.showMoreComment.setVisibility(View.GONE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.showMoreComment.setVisibility(View.VISIBLE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Holder holder = (Holder) v.getTag();
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.showMoreComment.setVisibility(View.GONE);
                    }
                });
            }

            // The shield flag can appear only on the first row, and only when the activity asks
            // for it.
            if (mActivity.isShowShieldFlagInComment() && position == 0) {
                holder.shieldFlag.setVisibility(View.VISIBLE);
            } else {
                holder.shieldFlag.setVisibility(View.GONE);
            }
            view.setClickable(true);
            view.setLongClickable(true);
            // This listener is set on every non-null row. It handles both placeholder clicks and
            // comment clicks, and keeps the bound position for use at click time.
            view.setOnClickListener(new OnCommentItemClickListener(position));
        }
        return view;
    }

    /**
     * Removes the row at index i without notifying. i must be within the list's range, or
     * List.remove throws.
     */
    public void removePos(int i) {
        this.mComments.remove(i);
    }

    /**
     * Caches a row's child views once per inflation, so later binds skip the findViewById lookups.
     * It is stored as the row's tag.
     */
    private static class Holder {
        private TextView tv_username;
        private TextView tv_time;
        private TextView tv_commentBody;
        private TextView tv_location;
        private LinearLayout ll_location;
        private ImageView voiceIv;
        private TextView voiceLength;
        private RelativeLayout voiceItem;
        private ImageView autherPhoto;
        private ImageView operatorPhoto;
        private ViewFlipper senderIconFliper;
        private TextView repostText;
        private RelativeLayout textVoiceLayout;
        private RelativeLayout commentLayout;
        private RelativeLayout refreshMore;
        private TextView showMoreComment;

        private ImageView shieldFlag;
        private ProgressBar progressBar;
    }

    /**
     * Reads the comment at click time using the stored position. The entry looked up is therefore
     * whatever sits at that index when the click happens.
     */
    class OnCommentItemClickListener implements OnClickListener {
        private int position;

        public OnCommentItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            Comment comment = mComments.get(position);
            // A placeholder click only switches the row to its loading look. The fetch itself is
            // not started here.
            if (comment != null && comment.userId == null) {
                Holder holder = (Holder) v.getTag();
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.showMoreComment.setVisibility(View.GONE);
            } else {

                selectedPosition = position;
                mActivity.onCommentItemClicked(position);

            }
        }
    }

    /**
     * Builds the keyword list for the avatar click: an entry for the author and one for the
     * operator, leaving out the current profile. comment.userId must be non-null, because equals
     * is called on it. Example: author "u1", operator "u2" and a current profile of "u2" give only
     * the "u1" entry.
     */
    public List<KeyWordWrapper> makeOrgIconListeners(Comment comment) {
        List<KeyWordWrapper> keyWordList = new ArrayList<>();
        Profile pf = ProfileDao.getCurrent();
        if (!comment.userId.equals(pf.id)) {
            String nameOrg = UserDao.getUserNameById(comment.userId);
            keyWordList.add(new KeyWordWrapper(nameOrg, 0, new String(comment.userId)));
        }
        if (comment.operator != null && comment.operator.length() > 0
                && !comment.operator.equals(pf.id)) {
            String operatorName = UserDao.getUserNameById(comment.operator);
            keyWordList.add(new KeyWordWrapper(operatorName, 0, new String(comment.operator)));
        }

        return keyWordList;

    }

    /**
     * Makes one user's name clickable inside a text. It draws in the theme color without an
     * underline, and on click it opens that user's screen.
     */
    public class MyClickableSpan extends ClickableSpan {

        String userId;

        private MyClickableSpan(String userId) {

            this.userId = userId;
        }

        // 改变颜色
        @Override
        public void updateDrawState(TextPaint ds) {

            super.updateDrawState(ds);
            ds.setColor(mActivity.getResources().getColor(
                    R.color.common_theme_color));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {

            // The user must still be found locally, because user.type is read without a null
            // check. Organization users open their timeline. Any other user opens a profile,
            // unless it is the current profile, in which case nothing opens.
            User user = UserDao.getUserByID(userId);
            if (user.type == User.TYPE_ORG) {
                Intent intent = new Intent(mActivity, UserTimelineActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                mActivity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
            } else {
                Profile profile = ProfileDao.getCurrent();
                if (!userId.equals(profile.id)) {
                    Intent intent = new Intent(mActivity,
                            UserProfileActivity.class);
                    intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                    mActivity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
                }
            }
        }

    }

    /**
     * Opens PlaceActivity for a comment's location. It passes the location string and a flag value
     * of 1 under the app's extra keys.
     */
    private class commentMapOnClick implements OnClickListener {
        private String commentLocation;

        public commentMapOnClick(String commentLocation) {
            this.commentLocation = commentLocation;
        }

        @Override
        public void onClick(View v) {
            String paramLoc = commentLocation;
            Intent intent = new Intent(mActivity, PlaceActivity.class);
            intent.putExtra("com.torlaren.minhang.yuan.String", paramLoc);
            int flag = 1;
            intent.putExtra("com.torlaren.minhang.yuan.flag", flag);
            mActivity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
        }
    }

    /**
     * Captures a voice row's audio path, timestamp id, timer text, control icon and length at bind
     * time. On click it passes them to the activity's audio handler.
     */
    private class CommentVoiceOnclick implements OnClickListener {

        private String voicePath;
        private String cmtId;
        private TextView mTimer;
        private ImageView mControl;
        private int mLen;

        public CommentVoiceOnclick(String url, String cmtId, TextView txtTimer,
                                   ImageView imgControl, int audioLength) {
            this.voicePath = url;
            this.cmtId = cmtId;
            this.mTimer = txtTimer;
            this.mControl = imgControl;
            this.mLen = audioLength;
        }

        @Override
        public void onClick(View v) {

            mActivity.audioOnClickHandle(voicePath, cmtId, mTimer, mControl, mLen);
        }

    }

}
