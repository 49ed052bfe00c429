/*
 * Base for timeline screens that play voice notes through one shared audio player. handleVoice
 * gets the player from the subclass on first use, plays the URL, and attaches a listener that
 * updates the given timer text and play/pause image. onPause hides the player. Subclasses also
 * supply refresh and note-update logic.
 */
package com.torlaren.minhang.yuan.ui.activity.bases;

import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.AudioPlayerView;

import java.util.List;

/**
 * 时间线相关Activity的基类，放置共用的方法
 */
public abstract class TimelineBaseActivity extends BaseActivity {
    protected abstract AudioPlayerView getAudioPlayer();

    private AudioPlayerView mAudioPlayer;

    public void handleVoice(String url, String noteId, TextView txtTimer,
                            ImageView imgControl, int audioLength) {
        // Cached after the first non-null result; if the subclass returns null, nothing plays and
        // the next call asks again.
        if (mAudioPlayer == null)
            mAudioPlayer = getAudioPlayer();
        if (mAudioPlayer != null) {
            mAudioPlayer.playUrl(this, url);
            // Each call replaces the listener, so only the views from the latest call are updated.
            mAudioPlayer
                    .setPlayStateChangeListener(new AudioPlayerView.OnPlayerStateChangeListener(
                            txtTimer, imgControl, audioLength,
                            R.drawable.voice_play_bt, R.drawable.voice_pause_bt));

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the player only if a note was ever played.
        if (mAudioPlayer != null)
            mAudioPlayer.hide();
    }

    /**
     * 刷新时间线刷新操作，逻辑在各自具体的类中实现
     */
    public abstract void refreshDown();

    public abstract void updateNotes(List<String> temp);
}
