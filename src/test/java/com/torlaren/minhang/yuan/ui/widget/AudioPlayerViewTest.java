/*
 * Tests voice messages in the chat screen under Robolectric's media shadows. In the first test, a
 * nurse account opens a parent's profile and starts a chat. It records with the tap-to-record
 * button and writes an AMR clip to the recorder's output path, then sends it. It then adds the
 * parent's account and opens the same chat. The parent taps the voice entry, and the test checks
 * the downloaded bytes, that playback starts, and that the bar pauses and closes it. The second
 * test sends a clip through ChatProtocol and checks that a ringing call pauses playback and that
 * the end of the call resumes it, unless the user had paused it first.
 */
package com.torlaren.minhang.yuan.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.ui.activity.ChatEntryActivity;
import com.torlaren.minhang.yuan.ui.activity.Fresh;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** A voice message recorded in a chat is fetched and played on the other side with the player bar. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerViewTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * Walks the adapter from the end and returns the newest item that is a ChatEntry, skipping
     * items of other types; returns null if there is none.
     */
    private static ChatEntry last(Activity chat) {
        ListView lv = chat.findViewById(R.id.chat_entry_list);
        for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--) {
            if (lv.getAdapter().getItem(i) instanceof ChatEntry) return (ChatEntry) lv.getAdapter().getItem(i);
        }
        return null;
    }

    @Test
    public void recordedVoiceIsPlayedByTheOtherSide() throws Exception {
        // Every shadow player reports a duration of 3000 ms, so the bar's time label must end in
        // /00:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Fresh.install();
        Activity board = host.signIn("13900000009", "nurse123");
        Activity profile = host.start(new Intent(board, UserProfileActivity.class)
                .putExtra("com.torlaren.minhang.yuan.String", "5f4000000000000000000105"));
        host.follow(2000);
        profile.findViewById(R.id.send_message_container).performClick();
        Activity chat = host.follow(3000);
        assertTrue("on top: " + chat, chat instanceof ChatEntryActivity);

        // tap to record: the microphone records AMR into the temp file; the timer counts the seconds
        chat.findViewById(R.id.text_voice_switch).performClick();
        chat.findViewById(R.id.voice_reply).performClick();
        // The recorder is read from the activity's mRecorder field so that its source, format and
        // state can be checked through the shadow.
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "mRecorder"));
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, rec.getOutputFormat());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        byte[] clip = new byte[1500];
        System.arraycopy("#!AMR\n".getBytes(), 0, clip, 0, 6);
        // The clip has the AMR header and then a fixed byte pattern, so the copy fetched on the
        // other side can be compared byte for byte.
        for (int i = 6; i < clip.length; i++) clip[i] = (byte) (i * 31);
        try (FileOutputStream out = new FileOutputStream(rec.getOutputPath())) {
            out.write(clip);
        }
        // 2.1 s of looper time lets the timer tick twice, which gives 02''.
        host.follow(2100);
        assertEquals("02''", ((TextView) chat.findViewById(R.id.voice_record_time_current)).getText().toString());
        chat.findViewById(R.id.voice_reply).performClick(); // tap to stop
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        // After stopping, the playback label shows the length as 2'', without the leading zero.
        assertEquals("2''", ((TextView) chat.findViewById(R.id.voice_record_play_time)).getText().toString());
        chat.findViewById(R.id.voice_record_play_send_button).performClick();
        // The entry counts as sent once it has type 2 and its content is an http URL rather than a
        // local path.
        assertTrue(host.waitFor(() -> last(chat) != null && last(chat).type == 2 && last(chat).content.startsWith("http"), 8000));
        ChatEntry sent = last(chat);
        assertEquals(2, sent.len);

        // the parent opens the chat and taps the voice: it is fetched, then played with the bar's controls
        Activity other = openChat(Users.addAccount(host, "13800000105", "parent423"), sent.chatId);
        assertTrue(host.waitFor(() -> last(other) != null && sent.id.equals(last(other).id), 5000));
        lastRow(other).findViewById(R.id.chat_entry_voice_icon).performClick();
        AudioPlayerView player = other.findViewById(R.id.audio_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        KMediaController bar = player.findViewById(R.id.media_controller);
        // The bar's first child holds the controls; this test uses index 0 as the pause button and
        // index 2 as the time label.
        ViewGroup controls = (ViewGroup) bar.getChildAt(0);
        ImageButton pause = (ImageButton) controls.getChildAt(0);
        TextView time = (TextView) controls.getChildAt(2);
        assertTrue(host.waitFor(() -> time.getText().toString().endsWith("/00:03"), 5000));
        // The clip must be in AudioManager's cache under the entry's URL, holding exactly the
        // bytes written to the recorder.
        String cached = AudioManager.getInstance().getFilePathIfExist(sent.content);
        assertNotNull(cached);
        assertArrayEquals(clip, Files.readAllBytes(Path.of(cached)));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // mPlayer is private, so it is read by reflection to check the shadow player's state.
        ShadowMediaPlayer mp = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(player, "mPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());

        // the bar's button pauses it; the close button hides the player
        pause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
        player.findViewById(R.id.media_controller_close).performClick();
        host.follow(1500);
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void aCallPausesTheVoiceButNotOneTheUserPaused() throws Exception {
        // A 30 s duration keeps the clip playing through all the call steps below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        Fresh.install();
        host.signIn("13900000009", "nurse123");
        // the nurse's voice message to 小丽妈妈, sent through the app's own call
        byte[] clip = new byte[1500];
        System.arraycopy("#!AMR\n".getBytes(), 0, clip, 0, 6);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat-voice.amr");
        Files.write(f.toPath(), clip);
        // Sends the clip through the app's chat protocol; getChatId afterwards gives the chat that
        // the parent opens.
        ChatProtocol send = ChatProtocol.sendChatEntry(0, 2, null, null, f.getPath(), null, 30, "5f4000000000000000000105");
        send.execute();

        // she opens the chat and plays it
        Activity chat = openChat(Users.addAccount(host, "13800000105", "parent423"), send.getChatId());
        assertTrue(host.waitFor(() -> last(chat) != null && last(chat).type == 2, 5000));
        lastRow(chat).findViewById(R.id.chat_entry_voice_icon).performClick();
        AudioPlayerView player = chat.findViewById(R.id.audio_player);
        // mPlayer may still be null just after the tap, so the wait checks for null before taking
        // its shadow.
        assertTrue(host.waitFor(() -> ReflectionHelpers.getField(player, "mPlayer") != null
                && shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(player, "mPlayer")).getState() == ShadowMediaPlayer.State.STARTED, 5000));
        ShadowMediaPlayer mp = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(player, "mPlayer"));

        // a call pauses it, and it plays on when the call ends
        ShadowTelephonyManager phone = shadowOf(chat.getSystemService(TelephonyManager.class));
        // Ringing pauses playback; after going back to idle, the same player is started again.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.follow(300);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.follow(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());

        // she pauses it with the bar's button: a call that comes and ends leaves it paused
        ViewGroup controls = (ViewGroup) ((KMediaController) player.findViewById(R.id.media_controller)).getChildAt(0);
        // Index 0 of the controls is the pause button, as in the first test.
        controls.getChildAt(0).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.follow(300);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.follow(300);
        // A pause made by the user outlasts the call: the return to idle does not restart the
        // player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
    }

    /** The talk tab of board, then the chat chatId. */
    private Activity openChat(Activity board, String chatId) {
        // Shows the talk tab and waits, then opens ChatEntryActivity straight away with the single
        // and talk flags set and the given chat id.
        board.findViewById(R.id.tab_rb_talk).performClick();
        host.follow(3000);
        return host.start(new Intent(board, ChatEntryActivity.class)
                .putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true)
                .putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true)
                .putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", chatId));
    }

    /** The row of the chat's last entry. */
    private static View lastRow(Activity chat) {
        // Steps back from the last position to the newest ChatEntry and builds a new row view for
        // it from the adapter, with no view to reuse.
        ListView lv = chat.findViewById(R.id.chat_entry_list);
        int at = lv.getAdapter().getCount() - 1;
        while (!(lv.getAdapter().getItem(at) instanceof ChatEntry)) at--;
        return lv.getAdapter().getView(at, null, lv);
    }
}
