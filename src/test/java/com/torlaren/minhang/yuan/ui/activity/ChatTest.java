package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.ui.adapter.ChatListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import com.torlaren.minhang.yuan.util.StorageUtil;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Job 13: the conversation list, conversations and chat settings against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static final String TEACHER = "5f4000000000000000000010";

    static ChatListAdapter.ChatListItem row(Activity list, String name) {
        ListView lv = list.findViewById(R.id.chat_list_listView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof ChatListAdapter.ChatListItem && name.equals(((ChatListAdapter.ChatListItem) o).name)) {
                return (ChatListAdapter.ChatListItem) o;
            }
        }
        return null;
    }

    static List<ChatEntry> entries(Activity chat) {
        List<ChatEntry> l = new ArrayList<>();
        ListView lv = chat.findViewById(R.id.chat_entry_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) instanceof ChatEntry) l.add((ChatEntry) lv.getAdapter().getItem(i));
        }
        return l;
    }

    static File file(Activity a, String name, boolean image) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (image) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[2048]);
                ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
            }
        }
        return f;
    }

    /** The camera screen (ImageChooseActivity type 40) hands back a photo or a video. */
    static void camera(AppHost host, Activity chat, String path, boolean video) {
        chat.findViewById(R.id.rl_chart_camera).performClick();
        Intent asked = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageChooseActivity.class.getName(), asked.getComponent().getClassName());
        Intent back = new Intent().putExtra("com.torlaren.minhang.yuan.Type", 40).putExtra("com.torlaren.minhang.yuan.flag", video);
        if (video) {
            back.putExtra("com.torlaren.minhang.yuan.String", path);
        } else {
            ImageEntry ie = new ImageEntry();
            ie.actualPath = path;
            back.putExtra("com.torlaren.minhang.yuan.String", ie.toJson());
        }
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, back);
        host.waitFor(() -> entries(chat).size() > 0 && entries(chat).get(entries(chat).size() - 1).type == (video ? 4 : 3), 8000);
    }

    @Test
    public void talkTabListsConversationsWithLastMessageAndUnread() {
        AppHost host = new AppHost();
        Activity board = host.signIn("13800000102", "parent123");
        board.findViewById(R.id.tab_rb_talk).performClick();
        Activity list = host.follow(3000);
        assertTrue(list instanceof ChatListActivity);
        ChatListAdapter.ChatListItem r = row(list, "张老师");
        assertNotNull(r);
        assertEquals("好的，我会留意的。", r.lastMessage);
        assertEquals(1, r.unread);
        // opening the chat reads it: back on the list the count is gone
        ListView lv = list.findViewById(R.id.chat_list_listView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == r) shadowOf(lv).performItemClick(i);
        }
        Activity chat = host.follow(3000);
        assertTrue(chat instanceof ChatEntryActivity);
        assertEquals(2, entries(chat).size());
        Activity again = host.start(new Intent(board, ChatListActivity.class));
        host.follow(3000);
        assertEquals(0, Math.max(0, row(again, "张老师").unread));

        Activity twin = host.start(new Intent(board, ChatListActivity2.class));
        host.follow(3000);
        assertNotNull(row(twin, "张老师"));
    }

    @Test
    public void oneToOneFromProfileInOrderToTheOtherUser() throws Exception {
        AppHost host = new AppHost();
        StorageUtil.setExtMediaMounted(true);
        Activity board = host.signIn("13900000015", "teacher223");
        Activity profile = host.start(new Intent(board, UserProfileActivity.class).putExtra("com.torlaren.minhang.yuan.String", "5f4000000000000000000103"));
        host.follow(2000);
        profile.findViewById(R.id.send_message_container).performClick();
        Activity chat = host.follow(3000);
        assertTrue(chat instanceof ChatEntryActivity);
        EditText text = chat.findViewById(R.id.message_reply_text_input);

        text.setText("   ");
        chat.findViewById(R.id.message_reply_send_button).performClick();
        host.follow(1000);
        assertEquals(0, entries(chat).size());

        text.setText("早上好");
        chat.findViewById(R.id.input_exp_btn).performClick();
        chat.findViewById(R.id.rl_chat_emotion).performClick();
        host.follow(300);
        ((View) chat.findViewById(R.id.reply_expression_container).findViewById(R.id.Expression_Item_Icon).getParent()).performClick();
        String withEmotion = text.getText().toString();
        assertTrue(withEmotion.length() > "早上好".length());
        chat.findViewById(R.id.message_reply_send_button).performClick();
        assertTrue(host.waitFor(() -> entries(chat).size() == 1, 5000));

        // voice: tap to record, tap to stop, send
        chat.findViewById(R.id.text_voice_switch).performClick();
        chat.findViewById(R.id.voice_reply).performClick();
        host.follow(1500);
        // the microphone writes the recorder's output file
        try (FileOutputStream out = new FileOutputStream((String) ReflectionHelpers.getField(chat, "recordTempPath"))) {
            out.write("#!AMR\n".getBytes());
            out.write(new byte[1000]);
        }
        chat.findViewById(R.id.voice_reply).performClick();
        chat.findViewById(R.id.voice_record_play_send_button).performClick();
        assertTrue(host.waitFor(() -> entries(chat).size() == 2, 8000));

        camera(host, chat, file(chat, "photo.jpg", true).getPath(), false);
        camera(host, chat, file(chat, "clip.mp4", false).getPath(), true);
        List<ChatEntry> sent = entries(chat);
        assertEquals(4, sent.size());
        assertEquals(withEmotion, sent.get(0).content);
        assertEquals(2, sent.get(1).type);
        assertTrue(sent.get(1).len >= 1);

        // the other user sees them in order
        Activity board2 = Users.addAccount(host, "13800000103", "parent223");
        board2.findViewById(R.id.tab_rb_talk).performClick();
        Activity list = host.follow(3000);
        assertEquals(4, row(list, "刘老师").unread);
        Activity chat2 = host.start(new Intent(board2, ChatEntryActivity.class)
                .putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true)
                .putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true)
                .putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", sent.get(0).chatId));
        assertTrue(host.waitFor(() -> entries(chat2).size() == 4, 5000));
        List<ChatEntry> seen = entries(chat2);
        for (int i = 0; i < 4; i++) {
            assertEquals(sent.get(i).id, seen.get(i).id);
        }

        // copy the text (the other's message: copy is the first item); delete own reply
        ListView lv = chat2.findViewById(R.id.chat_entry_list);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        ClipboardManager cb = (ClipboardManager) chat2.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(withEmotion, cb.getPrimaryClip().getItemAt(0).getText().toString());
        ((EditText) chat2.findViewById(R.id.message_reply_text_input)).setText("收到");
        chat2.findViewById(R.id.message_reply_send_button).performClick();
        assertTrue(host.waitFor(() -> entries(chat2).size() == 5, 5000));
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 5, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(host.waitFor(() -> entries(chat2).size() == 4, 5000));
        assertEquals(sent.get(3).id, entries(chat2).get(3).id);
    }
}
