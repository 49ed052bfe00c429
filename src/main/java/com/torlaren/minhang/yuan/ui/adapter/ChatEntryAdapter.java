/*
 * Adapts the chat entries of one chat to a ListView, building a different row layout for each
 * message type and sender side. loadChatEntrys fills or extends chatEntryList from ChatEntryDao,
 * and getItemViewType and getView then turn each entry into a row with an avatar, a name, a time
 * label and type-specific content. Voice playback state lives in three fields: an audio button
 * click records which entry was tapped, the activity reports progress through setPlayState, and
 * getView reads both when it redraws voice rows. Clicks on avatars and video play buttons open
 * other activities through the nested listeners.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatEntryActivity;
import com.torlaren.minhang.yuan.ui.activity.StreamingMediaPlayActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.URLSpanUtil;
import com.torlaren.minhang.yuan.views.IconClickListener;
import com.torlaren.minhang.yuan.views.IconLongClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatEntryAdapter extends BaseAdapter {
    /**
     * Holds the entries in display order, oldest first. It is public and replaced wholesale by a
     * full load, so callers should not keep a reference to an earlier list.
     */
    public List<ChatEntry> chatEntryList = new ArrayList<ChatEntry>();

    private ChatEntryActivity mActivity;
    private Context mContext;
    /**
     * When false, getView hides the sender name on every row, not only on the user's own messages.
     */
    private boolean mIsNameVisiable;

    /**
     * Id of the voice entry whose audio button was last tapped. It is cleared only by
     * setPlayState(3).
     */
    private String chatEntryPlayId;
    /**
     * Only the value 1 changes how a voice row is drawn in getView; other values make the row show
     * the entry's own length.
     */
    private int playState;
    private int playCurrentTime;
    
    public ChatEntryAdapter(ChatEntryActivity activity, Context context, boolean isNameVisiable) {
        mActivity = activity;
        mContext = context;
        mIsNameVisiable = isNameVisiable;
    }

    public void setNameVisiable(boolean isVisiable) {
        mIsNameVisiable = isVisiable;
    }
    
    /**
     * With both bounds null, the current list is replaced by every entry of the chat and the full
     * size is returned. If until is set, older entries are prepended; otherwise entries after
     * since are appended. In those two cases only the number of new entries is returned, for
     * example 20 entries plus 10 prepended gives a list of 30 and returns 10. When both bounds are
     * given, until takes precedence and since is ignored. No change notification is sent here, so
     * the caller must call notifyDataSetChanged.
     */
    public int loadChatEntrys(String chatId, Calendar since, Calendar until) {
        List<ChatEntry> chatEntryListTmp;
        if (since == null && until == null) {
            if(chatEntryList != null) {
                chatEntryList.clear();
            }

            // This assignment replaces the list object rather than filling the cleared one, so the
            // clear above only empties the old list.
            chatEntryList = ChatEntryDao.getAllChatEntrys(chatId);
            return chatEntryList.size();
        }
        else if (until != null) {
            chatEntryListTmp = ChatEntryDao.getChatEntrysByUntil(chatId, until.getTimeInMillis());
            // Inserting at index 0 keeps the order oldest first, because these entries come before
            // the ones already shown.
            chatEntryList.addAll(0, chatEntryListTmp);
            return chatEntryListTmp.size();
        }
        else {
            chatEntryListTmp = ChatEntryDao.getChatEntrysBySince(chatId, since.getTimeInMillis());
            chatEntryList.addAll(chatEntryListTmp);
            return chatEntryListTmp.size();
        } 
    }
    
    /**
     * Unlike loadChatEntrys, this empties the list and refreshes the view at once.
     */
    public void cleanHistoryCache() {
        if (chatEntryList != null) {
            chatEntryList.clear();
        }
        
        notifyDataSetChanged();
    }

    /**
     * 通过聊天记录id获取这行数据的position值
     */
    public int getItemPosition(String chatEntryId) {
        // A linear scan that returns the first entry with a matching id, or -1 when none matches.
        // Each entry must have a non-null id.
        for (int i = 0; i < this.chatEntryList.size(); i++) {
            ChatEntry entry = chatEntryList.get(i);
            if (entry.id.equals(chatEntryId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return chatEntryList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return (position < chatEntryList.size()) ? chatEntryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Returns nine, one per ChatEntryRowType constant. getItemViewType must return only
        // ordinals of this enum, so that it stays below this count as ListView requires.
        return ChatEntryRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The mapping here must match the layouts that getView inflates for the same entry. A
        // recycled view is then reused only for a row whose holder has the fields its type needs,
        // such as mIvAudioCtr for voice rows.
        int rowtype;
        if (position >= chatEntryList.size()) {
            // Positions past the end fall back to ordinal 0, the self text row.
            rowtype = 0;
        } else {
            ChatEntry chatEntry = chatEntryList.get(position);
            switch (chatEntry.type) {
                case ChatEntry.TYPE_TEXT:
                    rowtype = chatEntry.isSelf() ? 
                            ChatEntryRowType.CHAT_ENTRY_SELF_TEXT_ROW.ordinal() : 
                                ChatEntryRowType.CHAT_ENTRY_OTHER_TEXT_ROW.ordinal();
                    break;
                case ChatEntry.TYPE_VOICES:
                    rowtype = chatEntry.isSelf() ? 
                            ChatEntryRowType.CHAT_ENTRY_SELF_VOICE_ROW.ordinal() : 
                                ChatEntryRowType.CHAT_ENTRY_OTHER_VOICE_ROW.ordinal();
                    break;
                case ChatEntry.TYPE_IMAGE:
                    rowtype = chatEntry.isSelf() ? 
                            ChatEntryRowType.CHAT_ENTRY_SELF_IMAGE_ROW.ordinal() : 
                                ChatEntryRowType.CHAT_ENTRY_OTHER_IMAGE_ROW.ordinal();
                    break;
                case ChatEntry.TYPE_VIDEO:
                    rowtype = chatEntry.isSelf() ? 
                            ChatEntryRowType.CHAT_ENTRY_SELF_VIDEO_ROW.ordinal() : 
                                ChatEntryRowType.CHAT_ENTRY_OTHER_VIDEO_ROW.ordinal();
                    break;
                case ChatEntry.TYPE_INVITE:
                case ChatEntry.TYPE_KICKED:
                case ChatEntry.TYPE_QUIT:
                case ChatEntry.TYPE_MODIFY:
                    // The four system types share one centred row with no sender side.
                    rowtype = ChatEntryRowType.CHAT_ENTRY_SYSTEM_ROW.ordinal();
                    break;
                default:
                    // Unknown types use the text row for their side, just as getView inflates a
                    // text layout for them.
                    rowtype = chatEntry.isSelf() ? 
                            ChatEntryRowType.CHAT_ENTRY_SELF_TEXT_ROW.ordinal() : 
                                ChatEntryRowType.CHAT_ENTRY_OTHER_TEXT_ROW.ordinal();
            }
        }
        return rowtype;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ChatEntry entry = chatEntryList.get(position);
        Holder holder;
        // A new row is inflated only when ListView has no recycled view of this type. Otherwise
        // the holder stored in the view's tag is reused, so findViewById runs once per row view.
        if (view == null) {
            holder = new Holder();
            switch (entry.type) {
                case ChatEntry.TYPE_TEXT:
                    if (entry.isSelf()) {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_self_text_item,
                                parent, false);
                    } else {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_other_text_item,
                                parent, false);
                    }
                    holder.mTvContent = (TextView) view.findViewById(R.id.chat_entry_content);
                    break;
                case ChatEntry.TYPE_VOICES:
                    if (entry.isSelf()) {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_self_voice_item,
                                parent, false);
                    } else {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_other_voice_item,
                                parent, false);
                    }
                    holder.mIvAudioCtr = (ImageView) view.findViewById(R.id.chat_entry_voice_icon);
                    holder.mTvContent = (TextView) view.findViewById(R.id.chat_entry_content);
                    holder.mTvAudioLength = (TextView) view.findViewById(R.id.chat_entry_voice_length);
                    break;
                case ChatEntry.TYPE_IMAGE:
                    if (entry.isSelf()) {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_self_photo_item,
                                parent, false);
                    } else {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_other_photo_item,
                                parent, false);
                    }
                    holder.mIvPhoto = (ImageView) view.findViewById(R.id.chat_entry_photo);
                    break;
                case ChatEntry.TYPE_VIDEO:
                    if (entry.isSelf()) {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_self_video_item,
                                parent, false);
                    } else {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_other_video_item,
                                parent, false);
                    }
                    holder.mIvVideo = (ImageView) view.findViewById(R.id.chat_entry_video);
                    holder.mIvVideoPlay = (ImageView) view.findViewById(R.id.chat_entry_video_play);
                    break;
                case ChatEntry.TYPE_INVITE:
                case ChatEntry.TYPE_KICKED:
                case ChatEntry.TYPE_QUIT:
                case ChatEntry.TYPE_MODIFY:
                    view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_system_item, parent,
                            false);
                    holder.mTvContent = (TextView) view.findViewById(R.id.chat_entry_content);
                    break;
                default:
                    if (entry.isSelf()) {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_self_text_item,
                                parent, false);
                    } else {
                        view = LayoutInflater.from(mContext).inflate(R.layout.chat_entry_other_text_item,
                                parent, false);
                    }
                    holder.mTvContent = (TextView) view.findViewById(R.id.chat_entry_content);
            }
            // These views are looked up for every layout, so a field stays null whenever the
            // inflated layout lacks that id.
            holder.time = (TextView) view.findViewById(R.id.chat_entry_time);
            holder.mIvUser = (ImageView) view.findViewById(R.id.chat_entry_actor_icon);
            holder.mIvUserCover = (ImageView) view.findViewById(R.id.chat_entry_actor_icon_cover);
            holder.mTvUserName = (TextView) view.findViewById(R.id.chat_entry_actor_name);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // 处理此行数据
        if (entry != null) {
            if (entry.createAt != null) {
                // The first row always shows its time. A later row shows it only when its minute
                // differs from that of the row above. For example, entries at 10:05:10 and
                // 10:05:50 share one label, while an entry at 10:06:00 gets its own.
                if (position == 0) {
                    // 第一条聊天记录，必须显示时间
                    holder.time.setVisibility(View.VISIBLE);
                    setChatEntryTime(entry, holder);
                } else {
                    // 如果当前行与上一行数据的时间在同一分钟内，则隐藏时间，否则显示时间
                    ChatEntry lastChatEntry = chatEntryList.get(position - 1);
                    if ((lastChatEntry == null || !DateUtil.timeInTheSameMinute(
                            lastChatEntry.createAt, entry.createAt))) {
                        holder.time.setVisibility(View.VISIBLE);
                        setChatEntryTime(entry, holder);
                    } else {
                        holder.time.setVisibility(View.GONE);
                    }
                }
            }

            // The sender is looked up on every bind, and only the four content types use the
            // avatar, cover and name views.
            User user = UserDao.getUserByID(entry.userId);
            if ((entry.type == ChatEntry.TYPE_TEXT || entry.type == ChatEntry.TYPE_VOICES
                    || entry.type == ChatEntry.TYPE_IMAGE || entry.type == ChatEntry.TYPE_VIDEO)
                    && user != null) {
                // 设置头像
                ImageLoader.loadUserIcon(holder.mIvUser, mActivity, user);
                // Clicking the avatar goes through UserIconClickListeners, and a long click hands
                // the user's icon to IconLongClickListener.
                holder.mIvUser.setOnClickListener(new UserIconClickListeners(mActivity, user.id));
                holder.mIvUser.setOnLongClickListener(new IconLongClickListener(user.icon, mActivity));
                // 设置头像边框
                if (user.who == User.WHO_MASTER) {
                    holder.mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_m);
                } else if (user.who == User.WHO_ADMIN) {
                    holder.mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                } else if (user.who == User.WHO_NURSE_TEACHER) {
                    holder.mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                } else if (user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID) {
                    holder.mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_m);
                } else {
                    holder.mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_m);
                }
                // 设置姓名显示
                if (!mIsNameVisiable || entry.isSelf()) {
                    holder.mTvUserName.setVisibility(View.GONE);
                    holder.mTvUserName.setText("");
                } else {
                    holder.mTvUserName.setVisibility(View.VISIBLE);
                    holder.mTvUserName.setText(user.name);
                }
            } else if (entry.type == ChatEntry.TYPE_TEXT || entry.type == ChatEntry.TYPE_VOICES
                    || entry.type == ChatEntry.TYPE_IMAGE || entry.type == ChatEntry.TYPE_VIDEO) {
                holder.mIvUser.setImageDrawable(null);
                holder.mIvUser.setOnClickListener(null);
                holder.mIvUser.setOnLongClickListener(null);
                holder.mIvUserCover.setBackgroundResource(0);
                holder.mTvUserName.setVisibility(View.GONE);
                holder.mTvUserName.setText("");
            }

            // 根据聊天记录的类型显示内容
            if (entry.type == ChatEntry.TYPE_TEXT) {
                if (entry.content != null) {
                    // EmotionManager.dealContent renders the text into the view, and
                    // URLSpanUtil.removeUnderlines then restyles the links in that result, so this
                    // order matters.
                    EmotionManager.dealContent(holder.mTvContent, entry.content);
                    URLSpanUtil.removeUnderlines(holder.mTvContent);
                }
            } else if (entry.type == ChatEntry.TYPE_VOICES) {
                holder.mTvContent.setText(R.string.chat_entry_voice);

                // Only the entry that was tapped last, and only while playState is 1, shows the
                // live playback time. Every other voice row shows its full length. With
                // playCurrentTime 7, for example, the label reads 7''.
                if (entry.id.equals(chatEntryPlayId)
                        && playState == 1) {

                    if (entry.isSelf()) {
                        holder.mIvAudioCtr.setImageResource(R.drawable.btn_video_selector_left);
                    } else {
                        holder.mIvAudioCtr.setImageResource(R.drawable.btn_video_selector);
                    }
                    
                    holder.mTvAudioLength.setText(playCurrentTime + "''");

                } else {
                    if (entry.isSelf()) {
                        holder.mIvAudioCtr.setImageResource(R.drawable.btn_video_selector_left);
                    } else {
                        holder.mIvAudioCtr.setImageResource(R.drawable.btn_video_selector);
                    }
                    
                    holder.mTvAudioLength.setText(entry.len + "''");
                }
                
                // A fresh listener is set on every bind, so a recycled button always refers to the
                // entry now shown.
                holder.mIvAudioCtr.setOnClickListener(new OnAudioButtonClickListener(entry.id, entry.content, entry.len,
                        holder.mTvAudioLength, holder.mIvAudioCtr, entry.isSelf()));
                
            } else if (entry.type == ChatEntry.TYPE_IMAGE) {
                ImageLoader.load(DownloadedImageManager.getInstance(), entry.content, ImageProtocol.Shrink.THUMBNAIL,
                        holder.mIvPhoto, mActivity);
            } else if (entry.type == ChatEntry.TYPE_VIDEO) {
                // The video thumbnail is fetched from the video's content path with "/i" appended.
                // startVideoPlayActivity passes the same path as the preview picture.
                String imagePath = entry.content + "/i";
                ImageLoader.load(DownloadedImageManager.getInstance(), imagePath, ImageProtocol.Shrink.THUMBNAIL,
                        holder.mIvVideo, mActivity);
                holder.mIvVideoPlay.setOnClickListener(new VideoPlayOnClickListener(entry));
            } else if (entry.isSystemChatEntry()) {
                // System entries render the text returned by getChatEntryContent, not the raw
                // content field.
                EmotionManager.dealContent(holder.mTvContent, entry.getChatEntryContent());
                URLSpanUtil.removeUnderlines(holder.mTvContent);
            } else {
                // Types not handled above show a fixed unknown-type string, but only when the
                // entry has content.
                if (entry.content != null) {
                    EmotionManager.dealContent(holder.mTvContent,
                            view.getResources().getString(R.string.chat_entry_unknown_type));
                    URLSpanUtil.removeUnderlines(holder.mTvContent);
                }
            }
        }
        return view;
    }

    /**
     * The time is formatted with DateUtil.timeTo24Hours, followed by a space and the location when
     * loc is non-empty; otherwise a single trailing space follows.
     */
    private void setChatEntryTime(ChatEntry entry, Holder holder){
        String timeloc = DateUtil.timeTo24Hours(entry.createAt);
        if (null!=entry.loc && entry.loc.length()>0) {
            holder.time.setText(timeloc + " " + entry.loc);
        }
        else {
            holder.time.setText(timeloc + " ");
        }
    }
    
    /**
     * Opens a different screen depending on whose avatar was clicked, keeping the current
     * activity's title for the new screen.
     */
    private class UserIconClickListeners extends IconClickListener {
        String userId;
        BaseActivity activity;

        private UserIconClickListeners(BaseActivity activity, String userId) {
            super(activity, userId);
            this.userId = userId;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // If the clicked id is the current profile's id, the default action runs; any other
            // non-empty id opens that user's profile. An empty or null id does nothing.
            Profile profile = ProfileDao.getCurrent();

            if (userId != null && userId.length() > 0) {
                if (profile != null && userId.equals(profile.id)) {
                    onClickDefault(v, userId);
                } else {
                    startUserProfileActivity(userId);
                }
            }
        }

        @Override
        public void onClickDefault(View v, String userId) {
            // A chat screen opens only when the id differs from the account's current user id. The
            // title comes from the outer adapter's activity, which in getView is the same object
            // passed to this listener.
            if (!userId.equals(AccountDao.getCurrentUserId())) {
                Intent intent = new Intent(activity, ChatEntryActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                activity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
            }
        }

        private void startUserProfileActivity(String userId) {
            Intent intent = new Intent(activity, UserProfileActivity.class);
            intent.putExtra("com.torlaren.minhang.yuan.String", userId);
            // The extra flag marks the profile screen as opened from a chat.
            intent.putExtra("com.torlaren.minhang.yuan.chat_profile", true);
            activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
        }

    }

    /**
     * Caches the child views of one row. Fields that a row's layout does not contain stay null, so
     * getView must touch only the fields its entry type set up.
     */
    private static class Holder {
        public TextView mTvContent;
        public TextView time;
        public TextView mTvAudioLength;
        public ImageView mIvUser;
        public ImageView mIvUserCover;
        public TextView mTvUserName;
        public ImageView mIvPhoto;
        public ImageView mIvVideo;
        public ImageView mIvVideoPlay;  // 播放按钮
        public ImageView mIvAudioCtr;
    }

    /**
     * Does not redraw by itself, so the caller must call notifyDataSetChanged for voice rows to
     * update. State 1 stores the new time, state 2 keeps the last time, and state 3 clears the
     * tapped entry and resets both values to zero. Any other value is ignored.
     */
    public void setPlayState(int playState, int playCurrentTime) {
        
        if (playState == 1) {
            this.playState = playState;
            this.playCurrentTime = playCurrentTime;
        } else if (playState == 2) {
            this.playState = playState;
        } else if (playState == 3) {
            this.chatEntryPlayId = null;
            this.playState = 0;
            this.playCurrentTime = 0;
        }
        
    }

    public class OnAudioButtonClickListener implements View.OnClickListener {
        private String mChatEntryId;
        private String mUrl;
        private int mLen;
        private TextView mTimer;
        private ImageView mControl;
        private boolean mIsSelf;
        public OnAudioButtonClickListener(String chatEntryId, String url, int len,
                TextView txtTimer, ImageView btnControl, boolean isSelf) {
            mChatEntryId = chatEntryId;
            mUrl = url;
            mLen = len;
            mTimer = txtTimer;
            mControl = btnControl;
            mIsSelf = isSelf;
        }

        @Override
        public void onClick(View view) {

            // The tapped entry's id is stored before playback is handed to the activity. getView
            // can then match the progress reported through setPlayState to this row.
            chatEntryPlayId = mChatEntryId;
            mActivity.audioOnClickHandle(mUrl, mLen, mTimer, mIsSelf, mControl);

        }
    }

    /**
     * Ordinals of these constants are the view type ids used by getItemViewType. getViewTypeCount
     * counts the constants, so adding one raises the count to match.
     */
    private enum ChatEntryRowType {
        CHAT_ENTRY_SELF_TEXT_ROW,
        CHAT_ENTRY_SELF_VOICE_ROW,
        CHAT_ENTRY_SELF_IMAGE_ROW,
        CHAT_ENTRY_SELF_VIDEO_ROW,
        CHAT_ENTRY_OTHER_TEXT_ROW,
        CHAT_ENTRY_OTHER_VOICE_ROW,
        CHAT_ENTRY_OTHER_IMAGE_ROW,
        CHAT_ENTRY_OTHER_VIDEO_ROW,
        CHAT_ENTRY_SYSTEM_ROW
    }

    /**
     * Keeps the entry bound at click time so the player gets that entry's content path.
     */
    private class VideoPlayOnClickListener implements View.OnClickListener {
        private ChatEntry chatEntry;

        public VideoPlayOnClickListener(ChatEntry chatEntry) {
            this.chatEntry = chatEntry;
        }

        @Override
        public void onClick(View v) {
            startVideoPlayActivity(chatEntry);
        }
    }
    
    /**
     * Starts the streaming player on the remote video path, set to play at once, with the
     * local-file and HLS flags off.
     */
    private void startVideoPlayActivity(ChatEntry entry) {
        Intent intent = new Intent(mActivity, StreamingMediaPlayActivity.class);
        intent.putExtra("com.torlaren.minhang.streaming_activity.video_url", entry.content);
        intent.putExtra("com.torlaren.minhang.streaming_activity.video_pic_url", entry.content + "/i");
        intent.putExtra("com.torlaren.minhang.streaming_activity.play_immediately", true);
        intent.putExtra("com.torlaren.minhang.streaming_activity.use_local_file", false);
        intent.putExtra("com.torlaren.minhang.streaming_activity.hls_supported", false);
        intent.putExtra("com.torlaren.minhang.yuan.Type", 0);
        mActivity.startActivity(intent);
    }
}
