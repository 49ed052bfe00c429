/*
 * Checks MeetingMemberActivity's member list twice: for a seeded meeting note fetched to the
 * device through a class timeline, and for a meeting a branch manager publishes from the compose
 * screen. Both cases wait on the list adapter and then flatten the visible row texts with texts.
 * The assertions therefore compare the rendered order of group headers, each with a count, and the
 * names under them. published finds the sent note in the local store by its unique text, skipping
 * drafts.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.ui.activity.publish.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The members of a meeting note (seeded: 小明's family joined, 小红's has not replied), by reply; a meeting
 * created with the home timeline's compose button.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingMemberTest {

    @Test
    public void meetingMembersListedByReply() throws Exception {
        AppHost host = new AppHost();
        // Signs in as a parent, while Api.home reads another account's home timeline to find the
        // meeting note's id by its text.
        Activity board = host.signIn("13800000101", "parent123");
        String id = Api.idOf(Api.home("13900000013", "form123"), "亲子活动");
        // 大一班's timeline (a class row of ClassListActivity) brings the meeting note to the device
        host.start(new Intent(board, UserTimelineActivity.class).putExtra("com.torlaren.minhang.yuan.String", "5f2000000000000000000011"));
        // The members screen needs the note stored locally, so the test waits up to five seconds
        // for the timeline to save it before opening.
        assertTrue(host.waitFor(() -> NoteDao.getNoteByID(id) != null, 5000));
        // the meeting link (KeyWordListener, type 5)
        Activity members = host.start(new Intent(board, MeetingMemberActivity.class).putExtra("com.torlaren.minhang.yuan.String", id));
        ListView list = members.findViewById(R.id.meeting_member_list);
        // Four rows: two headers with one member under each.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000));
        StringBuilder rows = new StringBuilder();
        // Only the list's attached children are read, which covers all four rows while they fit on
        // screen; each row ends with " |" so the joined string shows the row boundaries.
        for (int i = 0; i < list.getChildCount(); i++) rows.append(texts(list.getChildAt(i)).trim()).append(" |");
        assertEquals("参加(1) |小明 |未回复(1) |小红 |", rows.toString());
    }

    @Test
    public void hqManagerCreatesAMeetingWithTheHomeTimelinesComposeButton() throws Exception {
        AppHost host = new AppHost();
        // switchToBranch returns several screens; index 1 is the one used as the branch home
        // timeline.
        Activity branch = SchoolSwitchTest.switchToBranch(host)[1];

        // the compose button fans out PublishAnimation's items; the second is the post (entry 6), which offers 会议
        Activity compose = SurveyTest.composeFrom(host, branch);
        assertEquals(6, compose.getIntent().getIntExtra("com.torlaren.minhang.yuan.Type", 0));
        // The nanosecond suffix keeps this text apart from notes that other tests of the run leave
        // on the shared server.
        String text = "分园家长会 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.note_edit)).setText(text);
        // Addresses every teacher and student before the type is switched.
        compose.findViewById(R.id.choose_all_teacher_and_student).performClick();
        ListView items = SurveyTest.titleMenu(host, compose);
        assertEquals("会议", items.getAdapter().getItem(1));
        items.performItemClick(items.getChildAt(1), 1, 1);
        // Short idles let each tap's dialog or view change settle before the next step looks for
        // it.
        host.idle(300);
        compose.findViewById(R.id.publish_meeting_time_container).performClick();
        host.idle(300);
        // Accepts the time picker's preset value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(300);
        compose.findViewById(R.id.common_title_right_clickable).performClick();
        host.follow(2000);
        // Publishing runs in PublishService, which Robolectric does not start by itself, so
        // startServices runs it once the compose screen has closed.
        host.startServices(PublishService.class);

        ListView list = branch.findViewById(R.id.timeline_list_view);
        // the timeline's refresh also fetches the kids the meeting names
        assertTrue(host.waitFor(() -> HomeTimelineActivityTest.holds(list, text) && published(text) != null
                && UserDao.getUserByID("5f4000000000000000000211") != null && "小宇".equals(UserDao.getUserByID("5f4000000000000000000211").getFullName()), 8000));
        // Checks that the type switch reached the sent note.
        assertEquals(Note.ENTRY_MEETING, published(text).entry);
        // the meeting link opens its members: the branch's kids (a kid moved in by another test of this run too), none replied yet
        Activity members = host.start(new Intent(branch, MeetingMemberActivity.class).putExtra("com.torlaren.minhang.yuan.String", published(text).id));
        ListView rows = members.findViewById(R.id.meeting_member_list);
        // The list's flattened text is the failure message; the first header is the no-reply
        // group, since nobody has answered yet.
        assertTrue(texts(rows), host.waitFor(() -> texts(rows).trim().startsWith("未回复(") && texts(rows).contains("小宇"), 5000));
    }

    private static Note published(String text) {
        // A draft can share the sent note's text, so drafts are skipped; null means the sent note
        // is not stored yet.
        for (Note n : AbstractDao.getAll(Note.class)) if (text.equals(n.text) && !n.isDraft()) return n;
        return null;
    }

    /**
     * Recursive: a TextView gives its text plus a space, a group joins its visible children, and
     * any other view gives an empty string. A row with one name TextView gives "name ", which
     * callers trim.
     */
    static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getVisibility() == android.view.View.VISIBLE) b.append(texts(g.getChildAt(i)));
        }
        return b.toString();
    }
}
