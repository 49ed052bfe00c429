/*
 * Tests for StreamingMediaPlayActivity, which receives its video through intent extras built by
 * play. The first test uploads a generated clip with FileUploadTask, opens the player on the
 * returned url, and checks that the file VideoManager caches for that url matches the upload byte
 * for byte. It also checks that an unknown url yields the not-available toast. The second test
 * plays a local file and drives pause, leave and return through an ActivityController.
 * Robolectric's ShadowMediaPlayer has to be given media info for each data source before the
 * player can use it, which both tests do before starting playback.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.protocol.FileServerProtocol;
import com.torlaren.minhang.yuan.protocol.FileUploadTask;
import com.torlaren.minhang.yuan.system.VideoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** A note's video is downloaded from the file server replacement, then played. */
@RunWith(RobolectricTestRunner.class)
public class StreamingMediaPlayActivityTest {

    private final AppHost host = new AppHost();

    /**
     * Builds the player intent for a url, with the preview at url + "/i", no autoplay, no local
     * file and no HLS; the second test switches the local-file flag on.
     */
    private static Intent play(String url) {
        // the intent TimelinePhotoAdapter builds for a note's video
        return new Intent(RuntimeEnvironment.getApplication(), StreamingMediaPlayActivity.class)
                .putExtra("com.torlaren.minhang.streaming_activity.video_url", url)
                .putExtra("com.torlaren.minhang.streaming_activity.video_pic_url", url + "/i")
                .putExtra("com.torlaren.minhang.streaming_activity.play_immediately", false)
                .putExtra("com.torlaren.minhang.streaming_activity.use_local_file", false)
                .putExtra("com.torlaren.minhang.streaming_activity.hls_supported", false);
    }

    @Test
    public void downloadsThenPlaysAndReportsAMissingVideo() throws Exception {
        Fresh.install();
        host.signIn("13900000010", "teacher123");
        // Runs before the upload, which follows it in the same order in both tests.
        new FileServerProtocol().execute();
        byte[] video = new byte[60 * 1024];
        // Fills the clip with (i * 7) truncated to a byte, a repeating non-zero pattern, so the
        // byte comparison below can tell a real copy from an empty file.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(f.toPath(), video);
        FileUploadTask up = new FileUploadTask(FileUploadTask.FILE_TYPE_VIDEO, f.getPath(), 0, 0, null, 0);
        up.execute();
        // The server's reply gives the url the player is opened with.
        String url = up.getResultObj().getString("url");
        // The player's download lands in the path VideoManager maps the url to, so the media info
        // is registered for that path.
        String cached = new File(VideoManager.getInstance().getFilePath(url)).getAbsolutePath();
        // Describes a 2000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(2000, 0));

        Activity a = host.start(play(url));
        View playButton = a.findViewById(R.id.playButton);
        playButton.performClick();
        // A hidden play button means playback has begun, which here happens only after the
        // download finishes.
        assertTrue(host.waitFor(() -> playButton.getVisibility() == View.GONE, 8000));
        assertArrayEquals(video, Files.readAllBytes(new File(cached).toPath()));
        a.finish();

        // Appending "0" gives a url with nothing uploaded behind it, so the player reports the
        // video as not available.
        Activity missing = host.start(play(url + "0"));
        missing.findViewById(R.id.playButton).performClick();
        assertTrue(host.waitFor(() -> missing.getString(R.string.video_play_not_available).equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void aVideoPausedBeforeLeavingPlaysAgainOnReturn() throws Exception {
        Fresh.install();
        host.signIn("13900000010", "teacher123");
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "draft.mp4");
        Files.write(f.toPath(), new byte[1024]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // a draft note's video, played from its local file
        ActivityController<StreamingMediaPlayActivity> c = Robolectric.buildActivity(StreamingMediaPlayActivity.class,
                play(f.getPath()).putExtra("com.torlaren.minhang.streaming_activity.use_local_file", true)).setup();
        View playButton = c.get().findViewById(R.id.playButton);
        playButton.performClick();
        assertTrue(host.waitFor(() -> playButton.getVisibility() == View.GONE, 3000));
        // a tap pauses it; the user leaves the screen and comes back
        long t = SystemClock.uptimeMillis();
        // A down and then an up touch on the screen pause playback, which brings the play button
        // back.
        c.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        c.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, playButton.getVisibility());
        // Leaving and returning runs pause, stop, restart, start and resume in the order the
        // system uses; a tap on play must still start the video again.
        c.pause().stop().restart().start().resume();
        playButton.performClick();
        assertTrue(host.waitFor(() -> playButton.getVisibility() == View.GONE, 3000));
        // it plays to its end, and the play button comes back
        assertTrue(host.waitFor(() -> playButton.getVisibility() == View.VISIBLE, 8000));
    }
}
