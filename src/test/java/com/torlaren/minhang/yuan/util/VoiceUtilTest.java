/*
 * Each test builds small AMR-headed clip files in the app's cache directory, uploads them with
 * FileUploadTask and publishes voice notes with SubmitNoteProtocol. It then drives the screens
 * through AppHost and reads the outcome from HztApp.voiceUtil, the AudioManager cache and
 * Robolectric's shadow of the player. The media info provider set at the start of each test gives
 * every data source a fixed 3000 ms length, so the end of playback is reached by letting time
 * pass. voiceNote repeats the first test's publishing steps, and row finds a published note's
 * position in the timeline adapter.
 */
package com.torlaren.minhang.yuan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.protocol.AudioProtocol;
import com.torlaren.minhang.yuan.protocol.FileServerProtocol;
import com.torlaren.minhang.yuan.protocol.FileUploadTask;
import com.torlaren.minhang.yuan.protocol.SubmitNoteProtocol;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.ui.activity.Fresh;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** A voice note's clip is fetched from the file server and played from its details, and stops at its end. */
@RunWith(RobolectricTestRunner.class)
public class VoiceUtilTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with its own
     * AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void voiceNoteIsDownloadedAndPlayedToTheEnd() throws Exception {
        // MediaInfo(3000, 0) means every source lasts 3000 ms and prepares with no delay; the
        // end-of-clip step below relies on this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Fresh.install();
        host.signIn("13900000010", "teacher123");
        // a 3 s voice note (the clip uploaded and the note published through the app's own calls)
        new FileServerProtocol().execute();
        // A 3000-byte clip: the first 6 bytes are the AMR file header and the rest is a fill that
        // depends on the position, so a byte-for-byte compare catches any change to the data.
        byte[] clip = new byte[3000];
        System.arraycopy("#!AMR\n".getBytes(), 0, clip, 0, 6);
        // Each value is truncated to a byte: i = 6 gives 78, i = 20 gives 260, which is stored as
        // 4.
        for (int i = 6; i < clip.length; i++) clip[i] = (byte) (i * 13);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note-voice.amr");
        Files.write(f.toPath(), clip);
        FileUploadTask up = new FileUploadTask(FileUploadTask.FILE_TYPE_AUDIO, f.getPath(), 3, 0, null, 0);
        up.execute();
        // The upload result's "url" is the key that AudioManager uses for the cached copy, and the
        // asserts below look it up by this key.
        String url = up.getResultObj().getString("url");
        Note n = new Note();
        n.noteType = Note.TYPE_VOICE;
        n.entry = 1;
        n.toTaget = 1;
        n.len = 3;
        // The attachment is the upload result object itself, wrapped in a one-element JSON array.
        n.attachments = new JSONArray().put(up.getResultObj()).toString();
        n.userTime = Calendar.getInstance();
        SubmitNoteProtocol publish = SubmitNoteProtocol.publish(n);
        publish.execute();
        String id = publish.getPublishedNoteId();
        // Nothing is cached for this url yet, so a cached path found after the tap must come from
        // what the app did after this point.
        assertNull(AudioManager.getInstance().getFilePathIfExist(url));

        // the details, as a notification opens them: the voice box shows 3 s; a tap plays it
        Activity details = host.start(new Intent(RuntimeEnvironment.getApplication(), NoteDetailsActivity.class)
                .putExtra("com.torlaren.minhang.yuan.noteid", id));
        host.follow(2000);
        // The expected "3秒" matches the 3 set as the note's len.
        assertEquals("3秒", ((TextView) details.findViewById(R.id.voice_time)).getText().toString());
        details.findViewById(R.id.voice_play_button).performClick();
        assertTrue(host.waitFor(() -> HztApp.voiceUtil.isPlaying(), 5000));
        String cached = AudioManager.getInstance().getFilePathIfExist(url);
        assertNotNull(cached);
        // The cached copy must equal the uploaded bytes exactly, including the header.
        assertArrayEquals(clip, Files.readAllBytes(new File(cached).toPath()));
        // While a clip plays, the session id is the id of the note being played.
        assertEquals(id, HztApp.voiceUtil.getVoiceSessionId());
        ImageView label = details.findViewById(R.id.voice_label);
        assertTrue(label.getDrawable() instanceof AnimationDrawable);

        // at the clip's end the player stops and the label is still again
        host.follow(3500);
        assertFalse(HztApp.voiceUtil.isPlaying());
        assertNull(HztApp.voiceUtil.getVoiceSessionId());
        assertFalse(label.getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void aSecondVoiceTappedWhileTheFirstIsStartingIsTheOnePlayed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Fresh.install();
        host.signIn("13900000010", "teacher123");
        // two voice notes the teacher published from another phone
        new FileServerProtocol().execute();
        // Seeds 13 and 17 make the two clips differ from byte 6 on (78 against 102 there).
        String first = voiceNote("first-voice.amr", 13), second = voiceNote("second-voice.amr", 17);

        // on this phone's board both are listed, their clips already fetched; the user taps the first voice and, at once, the second
        Fresh.install();
        Activity board = host.signIn("13900000010", "teacher123");
        new AudioProtocol(first).execute();
        new AudioProtocol(second).execute();
        ListView list = board.findViewById(R.id.main_view_pager).findViewById(R.id.timeline_list_view);
        // row returns -1 until a note appears, so this waits for both notes to be listed, for at
        // most 5000 ms.
        assertTrue(host.waitFor(() -> row(list, first) >= 0 && row(list, second) >= 0, 5000));
        // The ListView wraps its adapter in a HeaderViewListAdapter; the positions from row refer
        // to the wrapped adapter, so row views are built from that adapter and not from the list.
        ListAdapter notes = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // getView with a null convertView builds a new row view for that note; the two clicks run
        // back to back with no wait in between.
        notes.getView(row(list, first), null, list).findViewById(R.id.voice_play_button).performClick();
        notes.getView(row(list, second), null, list).findViewById(R.id.voice_play_button).performClick();
        // the second voice is the one that plays
        assertTrue(host.waitFor(() -> HztApp.voiceUtil.isPlaying(), 3000));
        // The player is read from the private field mPlayer by reflection, and its shadow reports
        // the last data source that was set.
        MediaPlayer player = ReflectionHelpers.getField(HztApp.voiceUtil, "mPlayer");
        // The data source must be the cached file of the second clip, so the first tap's start
        // must not have replaced the second one.
        assertEquals(DataSource.toDataSource(board, Uri.parse(AudioManager.getInstance().getFilePathIfExist(second))),
                shadowOf(player).getDataSource());
    }

    /** A 3 s voice note published through the app's own calls; its clip's url. */
    private static String voiceNote(String name, int seed) throws Exception {
        // Same steps as the first test's setup, with the byte fill set by seed; it returns the
        // clip url rather than the note id.
        byte[] clip = new byte[3000];
        System.arraycopy("#!AMR\n".getBytes(), 0, clip, 0, 6);
        for (int i = 6; i < clip.length; i++) clip[i] = (byte) (i * seed);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), clip);
        FileUploadTask up = new FileUploadTask(FileUploadTask.FILE_TYPE_AUDIO, f.getPath(), 3, 0, null, 0);
        up.execute();
        Note n = new Note();
        n.noteType = Note.TYPE_VOICE;
        n.entry = 1;
        n.toTaget = 1;
        n.len = 3;
        n.attachments = new JSONArray().put(up.getResultObj()).toString();
        n.userTime = Calendar.getInstance();
        SubmitNoteProtocol.publish(n).execute();
        return up.getResultObj().getString("url");
    }

    /** The position in the timeline's notes of the voice note with this clip, or -1. */
    private static int row(ListView list, String url) {
        // Items are read again on each call, so a waiting loop sees rows as they are added.
        ListAdapter notes = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < notes.getCount(); i++) {
            // A note matches when its text equals the clip url; items that are not Note are
            // skipped, and the first match wins.
            if (notes.getItem(i) instanceof Note && url.equals(((Note) notes.getItem(i)).text)) return i;
        }
        return -1;
    }
}
