/*
 * Drives the notice composer from start to finish. The master opens the compose menu's notice
 * entry, attaches a video through the chooser's result or records a voice clip with the hold
 * button, and then moves to the range screen, picks the whole range and starts PublishService. The
 * send helper takes a copy of the parent's home feed before sending and polls until a note of the
 * expected type with an unseen id appears, then returns its JSON. The video tests then sign in as
 * the parent and find the note's tile on the board's timeline to check the poster and the save
 * flow. The gallery test checks that a content address with no file behind it is refused.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.ui.activity.ChatTest;
import com.torlaren.minhang.yuan.ui.activity.Fresh;
import com.torlaren.minhang.yuan.ui.activity.ImageChooseActivity;
import com.torlaren.minhang.yuan.ui.activity.ImageSelectActivityTest;
import com.torlaren.minhang.yuan.util.StorageUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One video or one voice clip: the composer takes the camera screen's video (the chooser's request-20
 * answer) or records a clip with its own press-and-hold button; PublishService uploads the file in parts and the
 * parent's timeline holds the note with the video or the voice clip.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVoicePublishTest {

    @Test
    public void videoFromCameraScreenReachesParent() throws Exception {
        AppHost host = new AppHost();
        Activity compose = composer(host);
        // The file goes into the composer's cache dir; its 300 KB come from a fixed seed, so every
        // run uploads the same bytes.
        File video = new File(compose.getCacheDir(), "video-" + System.nanoTime() + ".mp4");
        byte[] bytes = new byte[300 * 1024];
        new Random(7).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        compose.findViewById(R.id.tab_rl_video).performClick();
        // The video tab starts the chooser for a result; the plain started-activity queue is
        // popped as well, so that neither queue still holds the tab click's start.
        Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).getNextStartedActivity();
        assertEquals(ImageChooseActivity.class.getName(), chooser.getComponent().getClassName());
        // what ImageChooseActivity.done(path, true) hands back for the camera's video
        shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("com.torlaren.minhang.yuan.Type", 31)
                .putExtra("com.torlaren.minhang.yuan.String", video.getPath()).putExtra("com.torlaren.minhang.yuan.flag", true));
        // A visible preview container shows that the composer accepted the returned path as a
        // video attachment.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.publish_video_preview_container).getVisibility());
        // send waits for a note of type 10; the video's URL comes back in the note's images array,
        // not in its text.
        JSONObject n = send(host, compose, "视频", 10);
        String url = n.getJSONArray("images").getJSONObject(0).getString("url");
        // The failure message prints the whole note, so a wrong URL shape can be seen at once.
        assertTrue(n.toString(), url.contains("/2/v/"));
        // the parent's board: the note's tile shows the poster the file server made (TimelinePhotoAdapter: url + "/i", medium)
        Fresh.install();
        Activity board = host.signIn("13800000105", "parent423");
        String id = n.getString("id");
        ImageView[] poster = new ImageView[1];
        // The one-element array lets the lambda hand the tile out. The wait passes only once the
        // tile is on screen and its drawable is a BitmapDrawable that holds a bitmap.
        assertTrue(host.waitFor(() -> (poster[0] = poster(board, id)) != null && poster[0].getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) poster[0].getDrawable()).getBitmap() != null, 10000));
        // a video the file server does not hold has none
        HttpURLConnection c = (HttpURLConnection) new URL(url.substring(0, url.lastIndexOf('/') + 1) + "0/i/m").openConnection();
        assertEquals(404, c.getResponseCode());
    }

    @Test
    public void cancellingAVideosSecondSaveKeepsTheSavedCopy() throws Exception {
        AppHost host = new AppHost();
        Activity compose = composer(host);
        File video = new File(compose.getCacheDir(), "video-" + System.nanoTime() + ".mp4");
        // 3 MB of zero bytes; only the length of the saved copy is compared later, so the content
        // does not matter.
        Files.write(video.toPath(), new byte[3 * 1024 * 1024]);
        compose.findViewById(R.id.tab_rl_video).performClick();
        Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).getNextStartedActivity();
        shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("com.torlaren.minhang.yuan.Type", 31)
                .putExtra("com.torlaren.minhang.yuan.String", video.getPath()).putExtra("com.torlaren.minhang.yuan.flag", true));
        JSONObject n = send(host, compose, "存视频", 10);
        String url = n.getJSONArray("images").getJSONObject(0).getString("url");
        // This is where VideoManager puts the saved copy for this URL; its length is checked after
        // the first save and again after the cancelled one.
        File saved = new File(VideoManager.getInstance().getSavedPath(url));
        Fresh.install();
        Activity board = host.signIn("13800000105", "parent423");
        // Registers the test's media-store feed under MediaStore's authority, so the save's
        // media-store calls have a provider to reach.
        Robolectric.buildContentProvider(ImageSelectActivityTest.Feed.class).create(MediaStore.AUTHORITY);
        ImageView[] poster = new ImageView[1];
        assertTrue(host.waitFor(() -> (poster[0] = poster(board, n.optString("id"))) != null, 10000));
        // a long press on the tile offers to save the video
        poster[0].performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast naming the original-media folder is the sign that the first save has finished.
        assertTrue(host.waitFor(() -> board.getString(R.string.video_saved, StorageUtil.getOriginalMediaPath()).equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The first save wrote the whole video: the copy is as long as the uploaded file.
        assertEquals(video.length(), saved.length());

        // the video cache is cleaned in settings; saving again downloads it, and the user cancels that with back
        Activity settings = ChatTest.cleanVideoCache(host, board, url);
        settings.finish();
        // Back on the main tab, the board is given 300 ms to settle, and then the tile found
        // earlier is long-pressed again.
        board.findViewById(R.id.tab_rb_main).performClick();
        host.follow(300);
        poster[0].performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0); // the dialog hands the click on through the main looper
        // After the idle, the latest dialog is the one the second save opened, not the
        // confirmation that was just clicked.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.follow(1500);
        // The earlier copy still has its full length after the download was cancelled.
        assertEquals(video.length(), saved.length());
    }

    /** A video the gallery hands back as a content address with no file behind it is refused with the app's message. */
    @Test
    public void galleryVideoWithoutAFileIsRefusedWithAMessage() throws Exception {
        AppHost host = new AppHost();
        Activity compose = composer(host);
        compose.findViewById(R.id.tab_rl_video).performClick();
        // The chooser is started for real here, so that the gallery request it makes can itself be
        // caught.
        Activity choose = host.start(shadowOf(compose).getNextStartedActivityForResult().intent);
        Intent gallery = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The chooser is handed a document URI as the picked video.
        shadowOf(choose).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/video%3A7")));
        assertEquals(choose.getString(R.string.cannot_loading_picture), ShadowToast.getTextOfLatestToast());
        // After showing the message, the chooser is finishing.
        assertTrue(choose.isFinishing());
    }

    /** The picture view of the board's shown card for note id. */
    private static ImageView poster(Activity board, String id) {
        ListView lv = board.findViewById(R.id.main_view_pager).findViewById(R.id.timeline_list_view);
        // Child views exist only for visible rows, so child i shows adapter position firstVisible
        // + i; for example, if the first visible position is 3, child 0 shows item 3. The method
        // returns null when the note's card is not on screen.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (lv.getItemAtPosition(lv.getFirstVisiblePosition() + i) instanceof Note note && id.equals(note.id))
                return lv.getChildAt(i).findViewById(R.id.grid_photo_item);
        return null;
    }

    @Test
    public void recordedVoiceClipReachesParent() throws Exception {
        AppHost host = new AppHost();
        Activity compose = composer(host);
        compose.findViewById(R.id.tab_rl_voice).performClick();
        View record = compose.findViewById(R.id.voice_record_button);
        // The button is held down for 2.3 s of idle looper time and then released, and a further
        // 300 ms lets the duration label update.
        touch(record, MotionEvent.ACTION_DOWN);
        host.idle(2300);
        touch(record, MotionEvent.ACTION_UP);
        host.idle(300);
        String shown = ((TextView) compose.findViewById(R.id.voice_time)).getText().toString();
        // The label must be a whole number of seconds followed by 秒; the leading [1-9] rules out 0
        // and leading zeros.
        assertTrue(shown, shown.matches("[1-9][0-9]*秒"));
        // the microphone's bytes: Robolectric's recorder writes no file, so the clip is put where it was told to write
        Field f = compose.getClass().getDeclaredField("mRecordTempPath");
        f.setAccessible(true);
        // An AMR file begins with the six-byte header #!AMR\n; here it is followed by 3200 zero
        // bytes, 3206 bytes in all.
        byte[] amr = new byte[6 + 32 * 100];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        Files.write(new File((String) f.get(compose)).toPath(), amr);
        // A voice note has no text, so null leaves the content field as it is; send waits for a
        // note of type 17.
        JSONObject n = send(host, compose, null, 17);
        // The clip's URL is carried in the note's text, under the /2/a/ path.
        assertTrue(n.toString(), n.getString("text").contains("/2/a/"));
        // The server's len field must give the same number of seconds that the composer showed.
        assertEquals(shown, n.getInt("len") + "秒");
    }

    /** The master's compose menu -> 通知. */
    static Activity composer(AppHost host) {
        return noticeComposer(host, host.signIn("13900000011", "master123"));
    }

    /** A signed-in board's compose menu -> 通知. */
    static Activity noticeComposer(AppHost host, Activity board) {
        // Each click is followed by a wait on the UI; the activity that follow returns after the
        // notice entry is taken to be the composer.
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        return host.follow(1500);
    }

    /** next -> range 师生 / all -> send; returns the new note of that type as parent 13800000105 reads it. */
    private static JSONObject send(AppHost host, Activity compose, String text, int type) throws Exception {
        // A null text leaves the content field untouched.
        if (text != null) ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText(text);
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        assertTrue(choice instanceof PublishInfoChoiceActivity);
        Api.rangeAll(host, choice);
        // A copy of the parent's feed as raw JSON text; added() treats any note whose id already
        // occurs in this text as old.
        String before = Api.home("13800000105", "parent423");
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        // The click prepares the note; starting PublishService is what sends it within the test.
        host.startServices(PublishService.class);
        JSONObject[] found = new JSONObject[1];
        // Polls for up to 20 s; the one-element array carries the matched note out of the lambda.
        assertTrue("note in parent's home timeline", host.waitFor(() -> (found[0] = added(before, type)) != null, 20000));
        return found[0];
    }

    /**
     * Returns the first feed item that has the wanted type and whose id is not found anywhere in
     * the earlier text, or null if there is none yet. A parse error is rethrown unchecked instead
     * of being treated as not found.
     */
    private static JSONObject added(String before, int type) {
        try {
            JSONArray home = new JSONArray(Api.home("13800000105", "parent423"));
            for (int i = 0; i < home.length(); i++) {
                JSONObject n = home.getJSONObject(i);
                if (n.optInt("type") == type && !before.contains(n.getString("id"))) return n;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    public static void touch(View v, int action) {
        // Down time and event time are both now; the event has one pointer at (10, 10) in the
        // view's own coordinates, goes straight to the view without passing through its parents,
        // and is recycled afterwards.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
