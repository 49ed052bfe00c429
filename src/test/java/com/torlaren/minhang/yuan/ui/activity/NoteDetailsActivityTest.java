/*
 * Exercises NoteDetailsActivity, opened from the main board, for a master and for a teacher. open
 * taps a timeline row; if a links sheet appears it picks the comment entry, otherwise it follows
 * the screen the tap started. Each change made on screen is checked on the server through server,
 * which runs the app's batch protocol for one id and reads the refreshed local copy, so most waits
 * poll the server instead of the views. Action sheets are read by collecting every TextView in the
 * latest dialog, and choose taps the matching one. Fresh.install runs before each test.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.FavoriteDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reading a note from the main board and reacting to it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class NoteDetailsActivityTest {

    /**
     * The exact texts of seeded notes; rows are matched by equality with these.
     */
    private static final String NOTICE = "本周五下午三点召开家长会，请各位家长准时参加。";
    private static final String TRIP = "周六小一班去公园春游。";
    private static final String CHECKUP = "下周一小一班体检，请穿便于穿脱的衣服。";

    private final AppHost host = new AppHost();

    @org.junit.Before
    public void fresh() {
        Fresh.install();
    }

    @Test
    public void masterCommentsRepliesLikesFavouritesAndPins() throws Exception {
        // The note's id comes back from the details screen's own intent extra, so later server
        // checks use the id the app opened.
        NoteDetailsActivity d = open(host.signIn("13900000011", "master123"), NOTICE);
        String id = d.getIntent().getStringExtra("com.torlaren.minhang.yuan.noteid");
        // The starting count is read from the server because other tests share it; every later
        // comment check is relative to it.
        int comments = server(id).getComments().size();

        // the app's own check refuses an empty or blank comment
        EditText input = d.findViewById(R.id.comment_dialog_text_input);
        // Whitespace only: the toast must be the app's input hint and the server's count must stay
        // the same.
        input.setText("   ");
        d.findViewById(R.id.comment_dialog_send_button).performClick();
        host.follow(500);
        assertEquals(d.getString(R.string.note_detail_tip_input_char), ShadowToast.getTextOfLatestToast());
        assertEquals(comments, server(id).getComments().size());

        // reply to the parent's comment: the comment menu offers reply, the comment goes out with replyUserId
        ListView list = d.findViewById(R.id.notedetails_comment_list);
        // The row of the comment written by this user id; tapping it opens the comment action
        // sheet.
        int parent = position(list, "5f4000000000000000000101");
        list.performItemClick(list.getAdapter().getView(parent, null, list), parent, parent);
        choose(d.getString(R.string.comment_reply));
        // The reply strip becomes visible once reply is chosen, and the sent comment then carries
        // the replied user's id.
        assertEquals(View.VISIBLE, d.findViewById(R.id.comment_reply).getVisibility());
        input.setText("请准时到");
        d.findViewById(R.id.comment_dialog_send_button).performClick();
        assertTrue(host.waitFor(() -> server(id).getComments().size() == comments + 1, 5000));
        // last picks the newest comment by createAt, so this is the one just sent even when others
        // exist.
        Comment reply = last(server(id));
        assertEquals("请准时到", reply.text);
        assertEquals("5f4000000000000000000101", reply.replyUserId);
        // The on-screen count follows the server: with 4 comments before, the label must read "5".
        assertTrue(host.waitFor(() -> ("" + (comments + 1)).equals(text(d, R.id.tv_comment_count)), 3000));

        // one's own comment: the menu offers delete only, and the server loses it
        int own = position(list, "5f4000000000000000000011");
        list.performItemClick(list.getAdapter().getView(own, null, list), own, own);
        // The sheet holds only two TextViews, so one's own comment offers no reply entry.
        assertEquals(2, rows(ShadowDialog.getLatestDialog()).size()); // delete + cancel
        choose(d.getString(R.string.note_delete));
        assertTrue(host.waitFor(() -> server(id).getComments().size() == comments, 5000));

        // start from no emotion and no favourite by the master (other tests share the server)
        if (hasEmotion(server(id), "5f4000000000000000000011")) {
            d.findViewById(R.id.btn_emotion).performClick();
            assertTrue(host.waitFor(() -> !hasEmotion(server(id), "5f4000000000000000000011"), 5000));
        }
        if (favourite(id)) {
            menu(d, d.getString(R.string.note_remove_bookmark));
            assertTrue(host.waitFor(() -> !favourite(id), 5000));
        }
        // emotion on and off: the likes tab lists the master, then nobody
        d.findViewById(R.id.btn_emotion).performClick();
        assertTrue(host.waitFor(() -> hasEmotion(server(id), "5f4000000000000000000011"), 5000));
        // Switches to the likes tab; at least one row is required, since other users may have
        // reacted too.
        d.findViewById(R.id.re_nice_content).performClick();
        ListView likes = d.findViewById(R.id.notedetails_nice_list);
        assertTrue(host.waitFor(() -> likes.getVisibility() == View.VISIBLE && likes.getAdapter().getCount() >= 1, 5000));
        d.findViewById(R.id.btn_emotion).performClick();
        assertTrue(host.waitFor(() -> !hasEmotion(server(id), "5f4000000000000000000011"), 5000));
        // the visitors tab lists who has seen it (the master, by opening it)
        ListView visits = d.findViewById(R.id.notedetails_visits_list);
        // The visitors list is checked with at least one row for the same reason.
        assertTrue(host.waitFor(() -> visits.getAdapter() != null && visits.getAdapter().getCount() >= 1, 3000));

        // favourite, then unfavourite, from the "more" menu
        menu(d, d.getString(R.string.note_add_bookmark));
        assertTrue(host.waitFor(() -> favourite(id), 5000));
        menu(d, d.getString(R.string.note_remove_bookmark));
        assertTrue(host.waitFor(() -> !favourite(id), 5000));

        // pin on top; a second pinned notice is refused with the app's message for the server's limit
        menu(d, d.getString(R.string.note_top_title));
        // Pin, unpin and delete each ask for confirmation before anything is sent.
        confirm();
        assertTrue(host.waitFor(() -> server(id).isOnTopNote(), 5000));
        d.finish();
        // The board is started anew from the application context, because d has finished.
        NoteDetailsActivity trip = open(host.start(new Intent(RuntimeEnvironment.getApplication(),
                com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity.class)), TRIP);
        String tripId = trip.getIntent().getStringExtra("com.torlaren.minhang.yuan.noteid");
        menu(trip, trip.getString(R.string.note_top_title));
        confirm();
        assertTrue(host.waitFor(() -> trip.getString(R.string.note_top_exceed).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The server still has the trip note unpinned after the refusal.
        assertFalse(server(tripId).isOnTopNote());
        // unpin again so the limit is free for others
        NoteDetailsActivity again = (NoteDetailsActivity) host.start(d.getIntent());
        host.follow(1500);
        menu(again, again.getString(R.string.note_cancel_top_title));
        confirm();
        assertTrue(host.waitFor(() -> !server(id).isOnTopNote(), 5000));
    }

    @Test
    public void teacherFollowsLinksAndDeletesOwnNote() throws Exception {
        Activity board = host.signIn("13900000015", "teacher223");
        // the place and the person named in a note are links: tapping the row offers them with the note itself
        assertTrue(pick(tapRow(board, TRIP), "春申公园") instanceof PlaceActivity);
        assertTrue(pick(tapRow(board, TRIP), "小丽妈妈") instanceof UserProfileActivity);

        NoteDetailsActivity d = open(board, CHECKUP);
        String id = d.getIntent().getStringExtra("com.torlaren.minhang.yuan.noteid");
        List<String> items = menu(d, d.getString(R.string.common_delete_note));
        // items holds every row of the sheet the delete was chosen from, so the missing pin entry
        // is checked on that same sheet.
        assertFalse(items.contains(d.getString(R.string.note_top_title))); // a teacher may not pin
        confirm();
        assertTrue(host.waitFor(d::isFinishing, 5000));
        // Once the note is deleted, server gets the not-found code and returns null.
        assertTrue(host.waitFor(() -> server(id) == null, 3000));
    }

    // ---- helpers

    /** Finds the timeline row with this text on the main board and taps its content; returns the links sheet, if any. */
    private AlertDialog tapRow(Activity board, String noteText) {
        // A one-element array lets the lambda keep the row it found.
        View[] row = new View[1];
        // The wait's result is not checked; the assertNotNull after it reports a miss with the
        // board and the top screen.
        host.waitFor(() -> (row[0] = row(board, noteText)) != null, 8000);
        assertNotNull("no row for " + noteText + " on " + board + " top " + host.top(), row[0]);
        row[0].findViewById(R.id.all_content_container).performClick();
        host.idle(100);
        Dialog pick = ShadowDialog.getLatestDialog();
        // Returns null when the tap showed no dialog; open then treats the screen already started
        // as the details screen.
        return pick instanceof AlertDialog && pick.isShowing() ? (AlertDialog) pick : null;
    }

    private View row(Activity board, String noteText) {
        // Scans every ListView in the board's window and builds the matching row's view from its
        // adapter; null if no Note item has this text.
        for (View v : all(board.getWindow().getDecorView())) {
            if (!(v instanceof ListView)) continue;
            ListView lv = (ListView) v;
            ListAdapter a = lv.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++)
                if (a.getItem(i) instanceof Note && noteText.equals(((Note) a.getItem(i)).text)) return a.getView(i, null, lv);
        }
        return null;
    }

    /** Picks this item of a note's links sheet; returns the screen it starts. */
    private Activity pick(AlertDialog links, String item) {
        // Items are compared to the string with equals, so a match needs String items; offered
        // keeps everything seen for the failure message.
        ListAdapter items = links.getListView().getAdapter();
        List<Object> offered = new ArrayList<>();
        for (int k = 0; k < items.getCount(); k++) {
            offered.add(items.getItem(k));
            if (item.equals(items.getItem(k))) {
                shadowOf(links).clickOnItem(k);
                return host.follow(2500);
            }
        }
        throw new AssertionError(item + " not in " + offered);
    }

    private NoteDetailsActivity open(Activity board, String noteText) {
        AlertDialog links = tapRow(board, noteText);
        // With a sheet, the entry labelled with the comment tip is the one that opens the details
        // screen.
        Activity top = links == null ? host.follow(2500) : pick(links, board.getString(R.string.dialog_comment_tip));
        assertTrue("on top: " + top, top instanceof NoteDetailsActivity);
        return (NoteDetailsActivity) top;
    }

    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        // Depth first, parent before children, including views that are not visible.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int position(ListView list, String userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (userId.equals(((Comment) list.getAdapter().getItem(i)).userId)) return i;
        throw new AssertionError("no comment by " + userId);
    }

    private static List<TextView> rows(Dialog dialog) {
        List<TextView> out = new ArrayList<>();
        // Every TextView in the dialog's view tree, in tree order.
        for (View v : all(dialog.getWindow().getDecorView())) if (v instanceof TextView) out.add((TextView) v);
        return out;
    }

    /** Taps the row with this text in the action sheet on top; returns the rows it offered. */
    private List<String> choose(String item) {
        List<String> texts = new ArrayList<>();
        TextView hit = null;
        for (TextView tv : rows(ShadowDialog.getLatestDialog())) {
            texts.add(tv.getText().toString());
            // contentEquals compares the characters, so styled text still matches; a later match
            // replaces an earlier one.
            if (item.contentEquals(tv.getText())) hit = tv;
        }
        assertNotNull(item + " not in " + texts, hit);
        hit.performClick();
        host.follow(200);
        return texts;
    }

    private List<String> menu(Activity d, String item) {
        // The button on the right of the title bar opens the note's action sheet.
        d.findViewById(R.id.re_right_btn_container).performClick();
        return choose(item);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The note as the server now has it (null once it is gone), through the app's batch call. */
    private static Note server(String id) {
        try {
            Set<String> ids = new HashSet<>();
            ids.add(id);
            // The batch call for this one id refreshes the local copy that getNoteByID then reads.
            new NoteBatchProtocol(ids, true, true).execute();
            return NoteDao.getNoteByID(id);
        } catch (HztException e) {
            // Error code 80000 is read as the note being gone; any other failure fails the test.
            if (e.getCode() == 80000) return null;
            throw new AssertionError(e);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Comment last(Note n) {
        Comment c = null;
        // On equal times the first one found is kept; returns null when the note has no comments.
        for (Comment x : n.getComments()) if (c == null || x.createAt.after(c.createAt)) c = x;
        return c;
    }

    private static boolean hasEmotion(Note n, String userId) {
        // A null emotions list counts as no reactions.
        if (n.emotions != null) for (Note.Emotion e : n.emotions) if (userId.equals(e.userId)) return true;
        return false;
    }

    private static boolean favourite(String id) {
        // Calls server first, so FavoriteDao reads the state just fetched.
        server(id);
        return FavoriteDao.isFavorite(id);
    }
}
