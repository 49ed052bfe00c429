/*
 * Exercises chat through the real screens under Robolectric: the conversation list with its last
 * messages and unread counts, sending text, emotion, voice, photo and video in a one-to-one chat
 * and reading them as the other account, group chat settings, the school-wide chat policy, and
 * saving a received video. Several helpers are shared with other test classes: row and entries
 * pull adapter items out of list views, file writes a small JPEG or a zero-filled clip with a
 * registered frame, camera fakes the result the camera chooser would return, and pickStaff ticks
 * people on the staff page. Each test signs in through its own AppHost, waits with follow or
 * waitFor, then checks what the screens show and what ChatDao, ChatEntryDao and the server hold.
 */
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
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.ui.adapter.ChatListAdapter;
import com.torlaren.minhang.yuan.ui.adapter.ChatWithAdapter;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The conversation list, conversations and chat settings against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static final String TEACHER = "5f4000000000000000000010";

    /** More tab -> settings -> clean cache with the video box ticked; the cached copy of url is gone. */
    public static Activity cleanVideoCache(AppHost host, Activity board, String url) {
        host.moreTab(board).findViewById(R.id.re_right_btn_container).performClick();
        Activity settings = host.follow(500);
        settings.findViewById(R.id.more_clear_cache).performClick();
        ((CheckBox) settings.findViewById(R.id.clean_cache_checkbox_video)).setChecked(true);
        settings.findViewById(R.id.clean_cache_button_clean).performClick();
        // The cached copy counts as gone once getFilePathIfExist returns null; the test fails if
        // that takes more than 3000 ms.
        assertTrue(host.waitFor(() -> VideoManager.getInstance().getFilePathIfExist(url) == null, 3000));
        return settings;
    }

    /**
     * Linear scan that returns the first item with that name, or null when none has it, which the
     * tests use to check that a chat left the list.
     */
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

    /**
     * Keeps only ChatEntry items, in adapter order, so any other kind of item in the adapter is
     * not counted.
     */
    static List<ChatEntry> entries(Activity chat) {
        List<ChatEntry> l = new ArrayList<>();
        ListView lv = chat.findViewById(R.id.chat_entry_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) instanceof ChatEntry) l.add((ChatEntry) lv.getAdapter().getItem(i));
        }
        return l;
    }

    /**
     * Written in the activity's cache directory, so the same name overwrites an earlier file.
     */
    static File file(Activity a, String name, boolean image) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (image) {
                // An image is a 40 by 30 JPEG.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // A clip is 2048 zero bytes plus a frame at time 1 registered for its path, so
                // reading its metadata finds a thumbnail.
                out.write(new byte[2048]);
                ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
            }
        }
        return f;
    }

    /** A user's profile -> 发消息: the one-to-one chat with that user. */
    static Activity chatFromProfile(AppHost host, Activity board, String userId) {
        Activity profile = host.start(new Intent(board, UserProfileActivity.class).putExtra("com.torlaren.minhang.yuan.String", userId));
        host.follow(2000);
        profile.findViewById(R.id.send_message_container).performClick();
        // Returns whatever is on top after the tap, normally the chat screen; callers check its
        // type.
        return host.follow(3000);
    }

    /** The camera screen (ImageChooseActivity type 40) hands back a photo or a video. */
    static void camera(AppHost host, Activity chat, String path, boolean video) {
        chat.findViewById(R.id.rl_chart_camera).performClick();
        Intent asked = shadowOf(chat).getNextStartedActivity();
        // Robolectric only records the start, so the chooser never runs; its reply is built here
        // instead.
        assertEquals(ImageChooseActivity.class.getName(), asked.getComponent().getClassName());
        Intent back = new Intent().putExtra("com.torlaren.minhang.yuan.Type", 40).putExtra("com.torlaren.minhang.yuan.flag", video);
        // A video goes back as a bare path, a photo wrapped as an ImageEntry in JSON.
        if (video) {
            back.putExtra("com.torlaren.minhang.yuan.String", path);
        } else {
            ImageEntry ie = new ImageEntry();
            ie.actualPath = path;
            back.putExtra("com.torlaren.minhang.yuan.String", ie.toJson());
        }
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, back);
        // Waits up to 8000 ms for the last entry to be a video (4) or a photo (3); callers check
        // the entries themselves.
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
        // Exactly one unread message in that conversation for this account.
        assertEquals(1, r.unread);
        ListView lv = list.findViewById(R.id.chat_list_listView);
        // the class's group chat has no message yet: it shows no date (not 1970-01-01)
        ChatListAdapter.ChatListItem group = row(list, "大一班群");
        assertNull(group.lastMessage);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == group) {
                // getView builds the row to read its time text; empty means no date shows.
                assertEquals("", ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.chat_list_item_time)).getText().toString());
            }
        }
        // opening the chat reads it: back on the list the count is gone
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The click goes to the position of the conversation found above.
            if (lv.getAdapter().getItem(i) == r) shadowOf(lv).performItemClick(i);
        }
        Activity chat = host.follow(3000);
        assertTrue(chat instanceof ChatEntryActivity);
        assertEquals(2, entries(chat).size());
        Activity again = host.start(new Intent(board, ChatListActivity.class));
        host.follow(3000);
        // Math.max treats a negative count the same as zero.
        assertEquals(0, Math.max(0, row(again, "张老师").unread));

        // The second list screen must show the same conversation.
        Activity twin = host.start(new Intent(board, ChatListActivity2.class));
        host.follow(3000);
        assertNotNull(row(twin, "张老师"));
    }

    @Test
    public void oneToOneFromProfileInOrderToTheOtherUser() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000015", "teacher223");
        Activity chat = chatFromProfile(host, board, "5f4000000000000000000103");
        assertTrue(chat instanceof ChatEntryActivity);
        EditText text = chat.findViewById(R.id.message_reply_text_input);

        // Only spaces: nothing may be sent, so no entry appears after a second.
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
        // The first tap on the voice button starts recording.
        chat.findViewById(R.id.voice_reply).performClick();
        host.follow(1500);
        // the microphone writes the recorder's output file
        try (FileOutputStream out = new FileOutputStream((String) ReflectionHelpers.getField(chat, "recordTempPath"))) {
            out.write("#!AMR\n".getBytes());
            out.write(new byte[1000]);
        }
        // The second tap stops recording; the send button then sends the clip.
        chat.findViewById(R.id.voice_reply).performClick();
        chat.findViewById(R.id.voice_record_play_send_button).performClick();
        assertTrue(host.waitFor(() -> entries(chat).size() == 2, 8000));

        camera(host, chat, file(chat, "photo.jpg", true).getPath(), false);
        camera(host, chat, file(chat, "clip.mp4", false).getPath(), true);
        List<ChatEntry> sent = entries(chat);
        // Text, voice, photo and video, in that order.
        assertEquals(4, sent.size());
        assertEquals(withEmotion, sent.get(0).content);
        assertEquals(2, sent.get(1).type);
        // The voice entry must carry a length of at least 1.
        assertTrue(sent.get(1).len >= 1);

        // the other user sees them in order
        Activity board2 = Users.addAccount(host, "13800000103", "parent223");
        board2.findViewById(R.id.tab_rb_talk).performClick();
        Activity list = host.follow(3000);
        // All four messages count as unread for the receiver.
        assertEquals(4, row(list, "刘老师").unread);
        // Opens the same conversation directly by its chat id as a one-to-one chat.
        Activity chat2 = host.start(new Intent(board2, ChatEntryActivity.class)
                .putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true)
                .putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true)
                .putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", sent.get(0).chatId));
        assertTrue(host.waitFor(() -> entries(chat2).size() == 4, 5000));
        List<ChatEntry> seen = entries(chat2);
        // Same ids in the same order as the sender's list.
        for (int i = 0; i < 4; i++) {
            assertEquals(sent.get(i).id, seen.get(i).id);
        }

        // copy the text (the other's message: copy is the first item); delete own reply
        ListView lv = chat2.findViewById(R.id.chat_entry_list);
        // List positions here run one above the index in entries (the last entry is at
        // entries.size()), so position 1 is the first message, the text with the emotion.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        ClipboardManager cb = (ClipboardManager) chat2.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(withEmotion, cb.getPrimaryClip().getItemAt(0).getText().toString());
        ((EditText) chat2.findViewById(R.id.message_reply_text_input)).setText("收到");
        chat2.findViewById(R.id.message_reply_send_button).performClick();
        host.waitFor(() -> entries(chat2).size() == 5, 8000);
        // Checked again so a timeout in waitFor above fails here.
        assertEquals(5, entries(chat2).size());
        // Position 5 is the reply just sent, the receiver's own message, whose first menu item
        // deletes it.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 5, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(host.waitFor(() -> entries(chat2).size() == 4, 5000));
        // With the reply gone, the last entry is again the sender's video.
        assertEquals(sent.get(3).id, entries(chat2).get(3).id);
    }

    @Test
    public void typedTextStaysWhenAPhotoIsSent() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000009", "nurse123");
        Activity chat = chatFromProfile(host, board, "5f4000000000000000000104");
        EditText text = chat.findViewById(R.id.message_reply_text_input);
        text.setText("下午见");
        camera(host, chat, file(chat, "draft.jpg", true).getPath(), false);
        assertEquals("下午见", text.getText().toString());
    }

    /**
     * Depth-first, v itself first; matches are appended to out, which is also returned.
     */
    static List<View> views(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views(((android.view.ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    /** Ticks people on the staff page of ChatWithActivity and confirms. */
    static Activity pickStaff(AppHost host, Activity with, String... names) {
        ListView lv = with.findViewById(R.id.lv_contact_list);
        // Position 1 of the contact list opens the school staff page.
        shadowOf(lv).performItemClick(1); // the school's staff
        host.follow(1500);
        for (String name : names) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                ChatWithAdapter.ChatWithData d = (ChatWithAdapter.ChatWithData) lv.getAdapter().getItem(i);
                // Ticks every row with that name; the cast assumes each item on the page is a
                // ChatWithData.
                if (name.equals(d.userName)) shadowOf(lv).performItemClick(i);
            }
        }
        // Confirming returns whatever screen comes on top, the new chat or, when adding members,
        // the settings page.
        with.findViewById(R.id.send_btn).performClick();
        return host.follow(3000);
    }

    @Test
    public void groupChatSettingsMembersRenameShowNamesClearAndLeave() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000013", "form123");
        board.findViewById(R.id.tab_rb_talk).performClick();
        Activity list = host.follow(3000);
        // The title's right button opens the contact picker for a new chat.
        list.findViewById(R.id.common_title_right_clickable).performClick();
        Activity chat = pickStaff(host, host.follow(2000), "陈老师", "李管理");
        assertTrue(chat instanceof ChatEntryActivity);
        ((EditText) chat.findViewById(R.id.message_reply_text_input)).setText("开会了");
        chat.findViewById(R.id.message_reply_send_button).performClick();
        assertTrue(host.waitFor(() -> entries(chat).size() == 1, 5000));
        String chatId = entries(chat).get(0).chatId;

        chat.findViewById(R.id.re_right_btn_container).performClick();
        Activity settings = host.follow(2500);
        assertTrue(settings instanceof ChatSettingActivity);
        View members = settings.findViewById(R.id.rl_members);
        // Three members: the creator and the two picked.
        assertTrue(host.waitFor(() -> views(members, R.id.iv_user, new ArrayList<>()).size() == 3, 5000));
        // add 刘老师
        views(members, R.id.ibtn_edit_item, new ArrayList<>()).get(0).performClick();
        Activity with = host.follow(2000);
        assertTrue(with instanceof ChatWithActivity);
        pickStaff(host, with, "刘老师");
        // Adding from settings ends the picker instead of opening a chat.
        assertTrue(with.isFinishing());
        ReflectionHelpers.callInstanceMethod(settings, "onResume"); // back on top, as the system resumes it
        host.follow(1500);
        assertTrue(host.waitFor(() -> views(members, R.id.iv_user, new ArrayList<>()).size() == 4, 5000));
        // a full row of members, then "+" and "-" below, all within the screen
        host.follow(300);
        android.view.ViewGroup grid = (android.view.ViewGroup) members;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every cell must have a width and end inside the grid's width, so nothing is cut off
            // at the right.
            assertTrue(grid.getChildAt(i).getWidth() > 0 && grid.getChildAt(i).getRight() <= grid.getWidth());
        }
        // remove 李管理
        views(members, R.id.ibtn_edit_item, new ArrayList<>()).get(1).performClick();
        host.follow(300);
        for (View item : views(members, R.id.tv_user_name, new ArrayList<>())) {
            if ("李管理".equals(((android.widget.TextView) item).getText().toString())) {
                ((View) item.getParent()).findViewById(R.id.iv_user_delete).performClick();
            }
        }
        assertTrue(host.waitFor(() -> views(members, R.id.iv_user, new ArrayList<>()).size() == 3, 5000));
        // show names off, clear the history, rename on the way back
        ((android.widget.CheckBox) settings.findViewById(R.id.settings_chat_name_visiable).findViewById(R.id.setting_name_btn)).setChecked(false);
        settings.findViewById(R.id.clean_chat_history).performClick();
        // Button -1 is DialogInterface.BUTTON_POSITIVE, the confirm button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        host.follow(1500);
        // After clearing, only system entries may remain.
        for (ChatEntry e : ChatEntryDao.getAllChatEntrys(chatId)) assertTrue(e.isSystemChatEntry()); // the text is gone
        ((EditText) settings.findViewById(R.id.settings_chat_name).findViewById(R.id.setting_edit_value)).setText("教研组");
        // Going back saves the new name and the unticked show-names box.
        settings.onBackPressed();
        host.follow(1500);
        assertTrue(settings.isFinishing());

        // Fetches the chat from the server before ChatDao is read, so the checks see what the
        // server stored.
        ChatProtocol detail = ChatProtocol.getChatDetail(chatId);
        detail.execute();
        Chat c = ChatDao.getChatByID(chatId);
        assertEquals("教研组", c.name);
        // 0 is the unticked show-names setting.
        assertEquals(0, c.showName);
        // The added member is in the list and the removed one is not.
        assertTrue(c.members.contains("5f4000000000000000000015"));
        assertFalse(c.members.contains("5f4000000000000000000012"));

        // leave the chat: it goes from the list
        Activity again = host.start(new Intent(board, ChatSettingActivity.class).putExtra("com.torlaren.minhang.yuan.String", chatId).putExtra("com.torlaren.minhang.yuan.flag", false));
        host.follow(1500);
        // Leaving asks for a confirmation, accepted with the positive button.
        again.findViewById(R.id.btn_delete_chat).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        host.follow(1500);
        Activity list2 = host.start(new Intent(board, ChatListActivity.class));
        host.follow(3000);
        assertNull(row(list2, "教研组"));
    }

    @Test
    public void masterSetsTheSchoolChatPolicyFromTheWorkTab() {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000011", "master123");
        board.findViewById(R.id.tab_rb_work).performClick();
        host.follow(800);
        board.findViewById(R.id.chat_setting_view).performClick();
        Activity policy = host.follow(2000);
        assertTrue(policy instanceof SettingChatActivity);
        android.widget.CheckBox teacher = policy.findViewById(R.id.settings_chat_teacher).findViewById(R.id.setting_check_button);
        // Flipped rather than set to a fixed value, so the test works whichever way it starts, and
        // restored at the end.
        boolean was = teacher.isChecked();
        teacher.setChecked(!was);
        // Going back saves the policy.
        policy.onBackPressed();
        host.follow(2000);
        assertTrue(policy.isFinishing());
        Activity reopened = host.start(new Intent(board, SettingChatActivity.class));
        host.follow(2000);
        assertEquals(!was, ((android.widget.CheckBox) reopened.findViewById(R.id.settings_chat_teacher).findViewById(R.id.setting_check_button)).isChecked());
        reopened.onBackPressed();
        host.follow(1500);
        // it is the school's policy: another manager of the school reads it, and puts it back for other tests
        Activity admin = com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivityTest.signIn(host, "13900000012", "admin123");
        Activity hers = host.start(new Intent(admin, SettingChatActivity.class));
        host.follow(2000);
        android.widget.CheckBox same = hers.findViewById(R.id.settings_chat_teacher).findViewById(R.id.setting_check_button);
        assertEquals(!was, same.isChecked());
        // Puts back the starting value and saves it with back.
        same.setChecked(was);
        hers.onBackPressed();
        host.follow(1500);
    }

    @Test
    public void cancellingAVideosSecondSaveKeepsTheSavedCopy() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000009", "nurse123");
        // An empty media cursor with only an id column, served through the MediaStore authority,
        // so media-store queries made while saving find no rows.
        ImageSelectActivityTest.Feed.rows = new android.database.MatrixCursor(new String[]{MediaStore.Video.Media._ID});
        org.robolectric.Robolectric.buildContentProvider(ImageSelectActivityTest.Feed.class).create(MediaStore.AUTHORITY);
        Activity chat = chatFromProfile(host, board, "5f4000000000000000000104");
        File clip = file(chat, "keep.mp4", false);
        // Grows the clip to 3 × 1024 × 1024 = 3,145,728 zero bytes; the frame file registered
        // stays keyed by its path.
        Files.write(clip.toPath(), new byte[3 * 1024 * 1024]);
        camera(host, chat, clip.getPath(), true);
        // Waits until the upload has replaced the local path with a server address.
        assertTrue(host.waitFor(() -> entries(chat).get(entries(chat).size() - 1).content.startsWith("http"), 8000));
        String url = entries(chat).get(entries(chat).size() - 1).content;
        File saved = new File(VideoManager.getInstance().getSavedPath(url));
        ListView lv = chat.findViewById(R.id.chat_entry_list);
        // one's own video: the menu's second item saves it
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, entries(chat).size(), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Saving is done when the toast shows the save message with the folder path.
        assertTrue(host.waitFor(() -> chat.getString(R.string.video_saved, StorageUtil.getOriginalMediaPath()).equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The saved copy must have all 3,145,728 bytes.
        assertEquals(clip.length(), saved.length());

        // the video cache is cleaned in settings; saving again downloads it, and the user cancels that with back
        cleanVideoCache(host, board, url);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, entries(chat).size(), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Back on the dialog shown for that download cancels it.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.follow(1500);
        // The cancelled download must leave the earlier saved copy at its full size.
        assertEquals(clip.length(), saved.length());
    }
}
