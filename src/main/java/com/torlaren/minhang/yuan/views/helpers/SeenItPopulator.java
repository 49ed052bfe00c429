/*
 * Fills a fixed row of six avatar slots, each paired with an emotion icon, from a note's emotion
 * list. populateSeenItRow walks the list and looks up each author through UserDao, skipping those
 * not found. Each found author goes into the next free slot, picked through the two parallel id
 * arrays, and the slots left over are hidden. Unless the timeline type is 2, each avatar opens
 * that user's timeline on click and gets a long-click handler for its icon.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.views.IconClickListener;
import com.torlaren.minhang.yuan.views.IconLongClickListener;

import java.util.Iterator;
import java.util.List;

public class SeenItPopulator {
    /**
     * 点赞界面赋值
     */
    public static void populateSeenItRow(final BaseActivity activity, ViewGroup parentView, List<Note.Emotion> emotions, final int TIMELINE_TYPE, final boolean isSecretary) {
        // With a null or empty list the method returns before touching parentView, so its
        // visibility and every slot keep whatever state they had.
        if (emotions == null || emotions.size() <= 0) {
            return;
        } else {
            parentView.setVisibility(View.VISIBLE);
        }
        // i counts filled slots, not list positions, so it only advances when a user was found.
        int i = 0;
        Note.Emotion emotion;
        User user;
        Iterator<Note.Emotion> iterator = emotions.iterator();

        while (iterator.hasNext()) {
            // Checked before next(), so at most six slots (indices 0 to 5) are filled; with eight
            // emotions the loop stops once i reaches 6 and the last two are never read.
            if (i > 5) {
                break;
            }

            emotion = iterator.next();

            /** 因为没有更优的解决方案，有的情况下这里会出现null 所以多一点点判断*/
            user = (UserDao.getUserByID(emotion.userId));
            if (user == null) {
                // Skipping leaves i unchanged, so the next found user takes this slot; if the
                // second user is missing, emotions 1, 3 and 4 take slots 0, 1 and 2.
                continue;
            }

            ImageView userIcon = (ImageView) parentView.findViewById(seen_photo_id[i]);

            userIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadUserIcon(userIcon, activity, user.icon, user.gender);

            if (TIMELINE_TYPE != 2) {
                userIcon.setOnClickListener(new IconClickListener(activity, emotion.userId, isSecretary) {
                    @Override
                    public void onClickDefault(View view, String userID) {
                        Intent intent = new Intent(activity, UserTimelineActivity.class);
                        intent.putExtra("com.torlaren.minhang.yuan.String", userID);
                        activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
                    }
                });
                userIcon.setOnLongClickListener(new IconLongClickListener(user.icon, activity));
            }

            ImageView userEmotion = (ImageView) parentView.findViewById(seen_emotion_id[i]);
            userEmotion.setVisibility(View.VISIBLE);
            userEmotion.setImageResource(EmotionResIdHelper.getExtraSmallEmotionIcon(emotion.emotion));
            i++;

        }

        // Continues from the first unfilled slot: with three users shown, i is 3 and slots 3 to 5
        // are hidden; when all six were filled this loop does nothing.
        for (; i < 6; i++) {
            /** 最多显示6个头像，隐藏其余未使用的位置*/
            ImageView userIcon = (ImageView) parentView.findViewById(seen_photo_id[i]);
            userIcon.setVisibility(View.GONE);

            ImageView userEmotion = (ImageView) parentView.findViewById(seen_emotion_id[i]);
            userEmotion.setVisibility(View.GONE);
        }
    }

    /**
     * Both arrays hold six ids indexed by slot, so the same i picks an avatar and its emotion
     * icon, and their length bounds i.
     */
    private static int seen_photo_id[] = {
            R.id.note_emotion_seenit_0, R.id.note_emotion_seenit_1,
            R.id.note_emotion_seenit_2, R.id.note_emotion_seenit_3,
            R.id.note_emotion_seenit_4, R.id.note_emotion_seenit_5};

    private static int seen_emotion_id[] = {
            R.id.note_emotion_seenit_emo_0, R.id.note_emotion_seenit_emo_1,
            R.id.note_emotion_seenit_emo_2, R.id.note_emotion_seenit_emo_3,
            R.id.note_emotion_seenit_emo_4, R.id.note_emotion_seenit_emo_5};
}
