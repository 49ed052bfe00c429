package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.ui.activity.publish.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: the members of a meeting note (seeded: 小明's family joined, 小红's has not replied), by reply. */
@RunWith(RobolectricTestRunner.class)
public class MeetingMemberTest {

    @Test
    public void meetingMembersListedByReply() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13800000101", "parent123");
        String id = Api.idOf(Api.home("13900000013", "form123"), "亲子活动");
        // 大一班's timeline (a class row of ClassListActivity) brings the meeting note to the device
        host.start(new Intent(board, UserTimelineActivity.class).putExtra("com.torlaren.minhang.yuan.String", "5f2000000000000000000011"));
        assertTrue(host.waitFor(() -> NoteDao.getNoteByID(id) != null, 5000));
        // the meeting link (KeyWordListener, type 5)
        Activity members = host.start(new Intent(board, MeetingMemberActivity.class).putExtra("com.torlaren.minhang.yuan.String", id));
        ListView list = members.findViewById(R.id.meeting_member_list);
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) rows.append(texts(list.getChildAt(i)).trim()).append(" |");
        assertEquals("参加(1) |小明 |未回复(1) |小红 |", rows.toString());
    }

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
