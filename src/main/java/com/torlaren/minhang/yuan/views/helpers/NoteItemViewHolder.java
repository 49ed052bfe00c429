/*
 * Caches the child views of one note list item so they are looked up once, in the constructor, and
 * then read through public fields. The item holds three alternative content layouts (thought,
 * shared and API), and each has its own comment block and emotion button; the constructor wraps
 * those in a MiscHolder stored as that layout's tag. loadPropLayout then picks which of the three
 * is visible for a given note and points commentView and emotionView at that layout's holders. It
 * must run before those two fields are read, because they stay null until then.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.views.CircularImage;

public class NoteItemViewHolder {
    


    /**
     * The item view passed to the constructor; every other view field is found inside it.
     */
    public View    rootView;
    public View    note;
    public ImageView noteOnTopFlag;
    public ImageView autherPhoto;               // 记录发送人的头像
    public ImageView operatorPhoto;             // 记录操作人的头像
    public ViewFlipper senderIconFliper;

    public ImageView postType;                  // 标识note类别的图标

    public ImageView bigDot;
    public ImageView smallDot;

    public CircularImage friendIcon;
    
    
    public static final int commentTagKey = 0;
    public static final int emotionTagKey = 1;
    public RelativeLayout photoView;            // 记录照片的布局
    public RelativeLayout noteThought;          // 记录思想内容的布局
    public RelativeLayout noteShared;           // 记录分享内容的布局
    public RelativeLayout noteApi;              // 记录Api动态的布局
    public LinearLayout   sharedTextLayout;     // 记录分享内容的布局
    
    public TextView       mainShared;           // 记录分享内容的主标题
    public TextView       subShared;            // 记录分享内容的描述
    public TextView       noteAPi;              // 记录Api动态的内容

    public RelativeLayout mainThoughtContainer; // 记录思想内容的布局
    public TextView       repostText;           // 记录转发的文字
    public TextView       mainThought;          // 记录思想内容
    public TextView       packUpOrOpen;         // 记录收起或者展开操作按钮
    public TextView       repostPackUpOrOpen;   // 记录转发时收起或者展开操作按钮
    public RelativeLayout voiceThoughtLayout;   // 记录语音内容的布局
    public TextView       voiceThoughtTime;     // 记录语音时长
    public ImageView      voiceBg;              // 记录语音的背景

    public ImageView shieldFlag;                // 记录屏蔽标识
    public RelativeLayout authLayout;           // 记录发送人的布局
    /**
     * Filled by the constructor with the grid from the shared layout and a null emotion holder.
     */
    public PhotoHolder    photoHolder;
    /**
     * Unlike the other fields, these two are not set by the constructor. loadPropLayout assigns
     * them from the tag of whichever content layout it makes visible, and it replaces them on
     * every call.
     */
    public EmotionHolder  emotionView;
    public CommentHolder  commentView;

    public NoteItemViewHolder(View v) {
        rootView = v;
        note     = v.findViewById(R.id.note);
        noteOnTopFlag = (ImageView) v.findViewById(R.id.note_on_top_flag);
        autherPhoto = (ImageView) v.findViewById(R.id.author_photo);
        operatorPhoto = (ImageView) v.findViewById(R.id.operator_photo);
        senderIconFliper = (ViewFlipper) v.findViewById(R.id.sender_icon_flipper);
        postType = (ImageView) v.findViewById(R.id.feed_post_type);
        bigDot = (ImageView) v.findViewById(R.id.moment_bigdot);
        smallDot = (ImageView) v.findViewById(R.id.moment_smalldot);
        friendIcon = (CircularImage) v.findViewById(R.id.moment_people_photo);
        photoView = (RelativeLayout) v.findViewById(R.id.photo_container);
        noteThought = (RelativeLayout) v.findViewById(R.id.note_thought);
        noteShared = (RelativeLayout) v.findViewById(R.id.note_shared);
        noteApi = (RelativeLayout) v.findViewById(R.id.note_api);
        
        // The three content layouts reuse the ids feed_comments and btn_emotion2, so each lookup
        // is scoped to its own layout. A search from the root would return the same first match
        // for all three.
        View commtView = noteThought.findViewById(R.id.feed_comments);
        View emotView = noteThought.findViewById(R.id.btn_emotion2);
        // loadPropLayout reads this tag back with a cast to MiscHolder, so the layout's tag must
        // keep holding that object.
        noteThought.setTag(new MiscHolder(new EmotionHolder(emotView),new CommentHolder(commtView)));
        
        commtView = noteShared.findViewById(R.id.feed_comments);
        emotView = noteShared.findViewById(R.id.btn_emotion2);
        noteShared.setTag(new MiscHolder(new EmotionHolder(emotView),new CommentHolder(commtView)));
        
        commtView = noteApi.findViewById(R.id.feed_comments);
        emotView = noteApi.findViewById(R.id.btn_emotion2);
        noteApi.setTag(new MiscHolder(new EmotionHolder(emotView),new CommentHolder(commtView)));
        sharedTextLayout = (LinearLayout) v.findViewById(R.id.note_shared_left_of_comment_button);
        
        mainShared = (TextView) v.findViewById(R.id.shared_main_text);
        subShared = (TextView) v.findViewById(R.id.shared_sub_text);
        noteAPi = (TextView) v.findViewById(R.id.note_api_text);
        
        mainThoughtContainer = (RelativeLayout) v.findViewById(R.id.content_container);
        repostText = (TextView) v.findViewById(R.id.repost_text);
        mainThought = (TextView) v.findViewById(R.id.thought_main);
        packUpOrOpen = (TextView) v.findViewById(R.id.pack_up_and_open);
        repostPackUpOrOpen  = (TextView) v.findViewById(R.id.repost_pack_up_and_open);
        voiceThoughtLayout = (RelativeLayout) v.findViewById(R.id.voice_item);
        voiceThoughtTime = (TextView) v.findViewById(R.id.voice_item_seconds);
        voiceBg = (ImageView) v.findViewById(R.id.voice_item_bg);
        shieldFlag = (ImageView) v.findViewById(R.id.note_shield_flag);
        authLayout = (RelativeLayout) v.findViewById(R.id.author);
        // photoEmotion is set to null explicitly. The photo grid is looked up only inside the
        // shared layout, so photo notes need that layout visible, which loadPropLayout does for
        // photo and video types.
        photoHolder = new PhotoHolder();
        photoHolder.photoEmotion = null;
        photoHolder.photoGv = (GridView) noteShared.findViewById(R.id.photo_grid);
        
    }
    
    /**
     * Views of a single comment row. CommentHolder builds one for each of its three rows, and
     * because the rows share inner ids, every lookup is scoped to the row view given.
     */
    public static class FeedComentHolder {
        
        public View voiceItem;             // 记录一条评论的布局
        public View voiceClickable;        // 记录评论的语音布局
        public ImageView voiceBg;          // 记录评论的语音背景
        public TextView voiceSeconds;      // 记录评论语音的时长
        
        public ImageView comentProPhoto;   // 记录评论人的头像
        public TextView  voiceUserName;    // 记录评论人的名字
        public TextView  commentMain;      // 记录评论的主标题
        public TextView  commentSub;      // 记录评论的副标题
        public RelativeLayout commnetContentContainer;
        public TextView repostText;
        
        public FeedComentHolder(View feedCommet) {
            this.voiceItem = feedCommet.findViewById(R.id.voice_mix_ll);
            this.voiceClickable = feedCommet.findViewById(R.id.feed_voice_item);
            this.voiceBg = (ImageView) feedCommet.findViewById(R.id.feed_voice_item_bg);
            this.voiceSeconds = (TextView) feedCommet.findViewById(R.id.feed_voice_item_seconds);
            this.comentProPhoto = (ImageView) feedCommet.findViewById(R.id.comment_profile_photo);
            this.voiceUserName = (TextView) feedCommet.findViewById(R.id.comment_voice_name);
            this.commentMain = (TextView) feedCommet.findViewById(R.id.comment_body);
            this.commentSub = (TextView) feedCommet.findViewById(R.id.comment_sub);
            this.commnetContentContainer = (RelativeLayout) feedCommet.findViewById(R.id.commnet_container);
            this.repostText = (TextView) feedCommet.findViewById(R.id.repost_text);
        }
    }
    
    /**
     * Views of one comment block: three comment rows, an ellipsis row, per-row dividers, a survey
     * box with five label/value rows, a more button and a trailing divider. The outer constructor
     * builds one for each content layout, so each layout has its own instance.
     */
    public static class CommentHolder {
        public View commentView;           // 记录评论
        public View feedComEmotion;             // 记录评论中的emotion
        public View comDividerEmotion;     // 记录评论和emotion之间的分割线
        
        public View feed_comments_1_view;  // 记录第一条评论
        public FeedComentHolder feed_comments_1;
        
        public View feed_comments_2_view;  // 记录第二条评论
        public FeedComentHolder feed_comments_2;
        
        public View feed_comments_ellp_view;      // 记录省略号的布局
        public TextView feed_comments_ellp;
      
        public View feed_comments_3_view;  // 记录第三号评论
        public FeedComentHolder feed_comments_3;

        public View comment_divider_1; // 记录第一条评论后的分割线
        public View comment_divider_2; // 记录第二条评论后的分割线
        public View comment_divider_3; // 记录第三条评论后的分割线
        public View comment_divider_ellp; // 记录省略号下的分割线

        public View feed_comments_append_view; // 记录问卷调查那一个框

        public LinearLayout feed_comments_survey_content; // 记录问卷调查的内容

        public TextView feed_comments_append_extra_content; // 记录更多信息

        public View feed_comments_append_survey_1_view; // 问卷调查的 截至日期
        public TextView feed_comments_deadline;
        public TextView feed_comments_deadline_content;

        public View feed_comments_append_survey_2_view; // 问卷调查的 问题数量
        public TextView feed_comments_question;
        public TextView feed_comments_question_content;

        public View feed_comments_append_survey_3_view; // 问卷调查的 参与人数
        public TextView feed_comments_people;
        public TextView feed_comments_people_content;

        public View feed_comments_append_survey_4_view; // 问卷调查的 已回答人数
        public TextView feed_comments_replied;
        public TextView feed_comments_replied_content;

        public View feed_comments_append_survey_5_view; // 问卷调查的 未回答人数
        public TextView feed_comments_not_replied;
        public TextView feed_comments_not_replied_content;

        public ImageView feed_comments_append_more; // 评论末尾的更多按钮

        public View feed_comments_append_divider; // 问卷调查框下的分割线
        
        /**
         * 评论的布局实体类
         */
        CommentHolder(View commentRootView) {
            this.commentView = commentRootView;
            this.feedComEmotion = this.commentView.findViewById(R.id.feed_comments_emotions);
            this.comDividerEmotion = this.commentView.findViewById(R.id.comment_divider_emotions);
            this.feed_comments_1_view = commentView.findViewById(R.id.feed_comments_1);
            this.feed_comments_1 = new FeedComentHolder(feed_comments_1_view);
            this.feed_comments_2_view = commentView.findViewById(R.id.feed_comments_2);
            this.feed_comments_2 = new FeedComentHolder(feed_comments_2_view);
            this.feed_comments_ellp_view = commentView.findViewById(R.id.feed_comments_ellipsis);
            // The ellipsis row is dereferenced here, so the block's layout must contain it or
            // construction throws a NullPointerException.
            this.feed_comments_ellp = (TextView)feed_comments_ellp_view.findViewById(R.id.comments_ellipsis_text);
            this.feed_comments_3_view = commentView.findViewById(R.id.feed_comments_3);
            this.feed_comments_3 = new FeedComentHolder(feed_comments_3_view);

            this.comment_divider_1 = commentView.findViewById(R.id.comment_divider_1);
            this.comment_divider_2 = commentView.findViewById(R.id.comment_divider_2);
            this.comment_divider_3 = commentView.findViewById(R.id.comment_divider_3);
            this.comment_divider_ellp = commentView.findViewById(R.id.comment_divider_ellipsis);

            this.feed_comments_append_view = commentView.findViewById(R.id.feed_comments_append);

            // Everything in the survey box is found through feed_comments_append_view, so that
            // view must be present.
            this.feed_comments_survey_content = (LinearLayout) this.feed_comments_append_view.findViewById(R.id.survey_detail_result);

            this.feed_comments_append_extra_content = (TextView) this.feed_comments_append_view.findViewById(R.id.feed_comments_append_extra_content);

            // All five survey rows use survey_options for the label and survey_answers for the
            // value, which is why each pair is found through its own row view rather than through
            // the box.
            this.feed_comments_append_survey_1_view = this.feed_comments_append_view.findViewById(R.id.survey_deadline);

            this.feed_comments_deadline = (TextView)feed_comments_append_survey_1_view.findViewById(R.id.survey_options);
            this.feed_comments_deadline_content = (TextView)feed_comments_append_survey_1_view.findViewById(R.id.survey_answers);

            this.feed_comments_append_survey_2_view = this.feed_comments_append_view.findViewById(R.id.survey_question_counts);

            this.feed_comments_question = (TextView)feed_comments_append_survey_2_view.findViewById(R.id.survey_options);
            this.feed_comments_question_content = (TextView)feed_comments_append_survey_2_view.findViewById(R.id.survey_answers);

            this.feed_comments_append_survey_3_view = this.feed_comments_append_view.findViewById(R.id.survey_participants);

            this.feed_comments_people = (TextView)feed_comments_append_survey_3_view.findViewById(R.id.survey_options);
            this.feed_comments_people_content = (TextView)feed_comments_append_survey_3_view.findViewById(R.id.survey_answers);

            this.feed_comments_append_survey_4_view = this.feed_comments_append_view.findViewById(R.id.survey_answers_counts);

            this.feed_comments_replied = (TextView)feed_comments_append_survey_4_view.findViewById(R.id.survey_options);
            this.feed_comments_replied_content = (TextView)feed_comments_append_survey_4_view.findViewById(R.id.survey_answers);

            this.feed_comments_append_survey_5_view = this.feed_comments_append_view.findViewById(R.id.survey_no_answer_counts);

            this.feed_comments_not_replied = (TextView)feed_comments_append_survey_5_view.findViewById(R.id.survey_options);
            this.feed_comments_not_replied_content = (TextView)feed_comments_append_survey_5_view.findViewById(R.id.survey_answers);


            // The more button and trailing divider are searched from the block root, not from the
            // survey box.
            this.feed_comments_append_more = (ImageView)this.commentView.findViewById(R.id.feed_comments_append_more);

            this.feed_comments_append_divider = this.commentView.findViewById(R.id.feed_comments_append_divider);
        }
    }
    
    /**
     * Views of one emotion button: the icon, the image and the count text, all found within the
     * view passed in.
     */
    public static class EmotionHolder {
        public View emotionView;          // 记录emotion的布局
        public ImageView comt_button_icon; // 记录emotion的图标
        public ImageView comt_button_img;  // 记录emotion中的图像
        public TextView seenCount;    // 记录emotion中的内容
        
        
        public EmotionHolder(View emotionView) {
            this.emotionView = emotionView;
            this.comt_button_icon = (ImageView) emotionView.findViewById(R.id.comment_button_icon);
            this.comt_button_img = (ImageView) emotionView.findViewById(R.id.comment_button_image);
            this.seenCount = (TextView) emotionView.findViewById(R.id.comment_button_text);
        }
    }
    
    /**
     * A plain pair with no constructor; the outer constructor fills photoGv and leaves
     * photoEmotion null.
     */
    public static class PhotoHolder {
        public EmotionHolder  photoEmotion;  // 记录属于照片的emotion
        public GridView photoGv;
    }
    
    /**
     * Pairs the emotion and comment holders of one content layout so that both fit in that
     * layout's single view tag.
     */
    public static class MiscHolder {
        public EmotionHolder  emoHolder;
        public CommentHolder  comHolder;
        
        public MiscHolder(EmotionHolder eh, CommentHolder ch){
            this.emoHolder = eh;
            this.comHolder = ch;
        }
    }
    
    /**
     * Returns true for noteType 8, or for a TYPE_PLACE note with ENTRY_SYSTEM whose detail parses
     * to a float greater than Note.DISTANCE_BOUNDRY. note is dereferenced only in that second
     * test, after the type and entry checks pass. A null detail gives false before any parsing,
     * while a non-numeric detail makes Float.valueOf throw NumberFormatException.
     */
    public Boolean isSpacialLayoutSituation(int noteEntry, int noteType, Note note){
        if(noteType == 8){
            return true;
        }else if((noteType == Note.TYPE_PLACE) && 
                (noteEntry == Note.ENTRY_SYSTEM) && 
                (note.detail != null) && 
                (Float.valueOf(note.detail) > Note.DISTANCE_BOUNDRY)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Shows exactly one of the three content layouts and binds commentView and emotionView to that
     * layout's MiscHolder. The special case from isSpacialLayoutSituation is checked first, then
     * the photo and video types, then the entry switch. For example, a system-entry note that is
     * neither special nor photo or video gets the API layout, while an ENTRY_AT note of the same
     * type gets the shared layout. Every branch sets all three visibilities, so a layout left
     * visible by an earlier call is hidden.
     */
    public void loadPropLayout(int noteEntry, int noteType, Note note){
        if(isSpacialLayoutSituation(noteEntry, noteType, note)){
            noteThought.setVisibility(View.GONE);
            noteApi.setVisibility(View.GONE);
            noteShared.setVisibility(View.VISIBLE);
            MiscHolder mh = (MiscHolder)noteShared.getTag();
            commentView = mh.comHolder;
            emotionView = mh.emoHolder;
        }else{
            switch (noteType) {
            
            case Note.TYPE_PHOTO:
            case Note.TYPE_VIDEO:
                noteThought.setVisibility(View.GONE);
                noteApi.setVisibility(View.GONE);
                noteShared.setVisibility(View.VISIBLE);
                MiscHolder mh = (MiscHolder)noteShared.getTag();
                commentView = mh.comHolder;
                emotionView = mh.emoHolder;
                if (note.shielded) {
                }
                break;
            default:
                switch (noteEntry) {
                case Note.ENTRY_WITH:
                case Note.ENTRY_AT:
                case Note.ENTRY_SLEEP_WAKE:
                    noteThought.setVisibility(View.GONE);
                    noteApi.setVisibility(View.GONE);
                    noteShared.setVisibility(View.VISIBLE);
                    // This is the mh declared in the photo case; all cases of a switch share one
                    // scope.
                    mh = (MiscHolder)noteShared.getTag();
                    commentView = mh.comHolder;
                    emotionView = mh.emoHolder;
                    break;
                case Note.ENTRY_SYSTEM:
                    noteThought.setVisibility(View.GONE);
                    noteShared.setVisibility(View.GONE);
                    noteApi.setVisibility(View.VISIBLE);
                    MiscHolder mhApi = (MiscHolder)noteApi.getTag();
                    commentView = mhApi.comHolder;
                    emotionView = mhApi.emoHolder;
                    break;
                // Any other entry value falls back to the thought layout.
                default:
                    noteApi.setVisibility(View.GONE);
                    noteShared.setVisibility(View.GONE);
                    noteThought.setVisibility(View.VISIBLE);
                    MiscHolder mhThought = (MiscHolder)noteThought.getTag();
                    commentView = mhThought.comHolder;
                    emotionView = mhThought.emoHolder;
                    break;
                }
                break;
            }
        }
    }

}
