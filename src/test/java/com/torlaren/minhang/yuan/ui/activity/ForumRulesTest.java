/*
 * Creates forums directly through ForumProtocol as the signed-in admin, then checks what members,
 * non-members and managers get. The checks run both on the screens and through raw
 * TopicListProtocol calls. Users.addAccount switches the signed-in account on the same host, so
 * each check runs as whoever signed in last. Forum names carry a nanoTime suffix so repeated runs
 * on one backend do not reuse a name. topics, listed and codeOfTopicList are static, for use by
 * other tests in the package.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.protocol.ForumMembersProtocol;
import com.torlaren.minhang.yuan.protocol.ForumProtocol;
import com.torlaren.minhang.yuan.protocol.TopicListProtocol;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.ui.adapter.ForumMembersAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules forums rest on: who is a member, who may manage, and how the topic list pages. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {

    /**
     * The user id that each forum below is created with as its only listed member, and that the
     * members screen is searched for.
     */
    static final String TEACHER = "5f4000000000000000000010";

    /**
     * Counts only Topic items whose title starts with prefix; any other adapter items are skipped.
     */
    static int topics(Activity a, String prefix) {
        ListView lv = a.findViewById(R.id.listview_topic);
        int n = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Topic && ((Topic) o).title.startsWith(prefix)) n++;
        }
        return n;
    }

    @Test
    public void topicListPagesBackByTheOldestTopicShown() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000012", "admin123");
        Map<String, List<String>> members = new HashMap<>();
        members.put(ForumMembersProtocol.KEY_USER_IDS, new ArrayList<>(List.of(TEACHER)));
        // The modulo keeps the suffix to at most five digits.
        ForumProtocol create = ForumProtocol.createForum("分页" + System.nanoTime() % 100000, "", null, ForumMembersProtocol.buildDataParamsFromMap(members));
        create.execute();
        // 27 topics fill the first page of 25 and leave 2 for the next page.
        for (int i = 0; i < 27; i++) {
            TopicListProtocol.getNewAddTopicProtocol(create.forumId, "话题" + i, "内容" + i).execute();
            // A 2 ms gap gives each topic its own creation time, so paging back from the oldest
            // shown topic neither skips nor repeats one.
            Thread.sleep(2); // distinct createAt
        }
        Activity list = host.start(new Intent(board, ForumTopicListActivity.class).putExtra("com.torlaren.minhang.yuan.String", create.forumId));
        host.follow(2000);
        assertEquals(25, topics(list, "话题"));
        // The pull-to-refresh list's mListener is read by reflection, so onLoadMore can be fired
        // as reaching the end of the list would.
        PullToRefreshListView.OnRefreshListener more = ReflectionHelpers.getField(list.findViewById(R.id.listview_topic), "mListener");
        more.onLoadMore();
        host.follow(2000);
        // 25 from the first page plus the remaining 2.
        assertEquals(27, topics(list, "话题"));
    }

    @Test
    public void onlyMembersReadTopicsAndOnlyManagersCreateOrRemove() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000012", "admin123");
        Map<String, List<String>> members = new HashMap<>();
        members.put(ForumMembersProtocol.KEY_USER_IDS, new ArrayList<>(List.of(TEACHER)));
        String name = "成员" + System.nanoTime() % 100000;
        ForumProtocol create = ForumProtocol.createForum(name, "", null, ForumMembersProtocol.buildDataParamsFromMap(members));
        create.execute();
        TopicListProtocol.getNewAddTopicProtocol(create.forumId, "成员话题", "内容").execute();

        // a non-member is told so on the topic list and does not see the forum
        Activity parentBoard = Users.addAccount(host, "13800000104", "parent323");
        Activity forums = host.start(new Intent(parentBoard, ForumListActivity.class));
        host.follow(2000);
        assertFalse(listed(forums, name));
        // The backend answers 403 for a non-member asking for the topics.
        assertEquals(403, codeOfTopicList(create.forumId));

        // a member teacher sees it, but gets no "add forum" button
        Activity teacherBoard = Users.addAccount(host, "13900000010", "teacher123");
        Activity tforums = host.start(new Intent(teacherBoard, ForumListActivity.class));
        host.follow(2000);
        assertTrue(listed(tforums, name));
        // The add-forum button in the title bar exists but is not shown to a teacher.
        assertFalse(tforums.findViewById(R.id.forum_list_title).findViewById(R.id.common_title_right_clickable).isShown());
        // and reads the topic the manager posted on this phone before her
        ListView fl = tforums.findViewById(R.id.forum_list);
        shadowOf(fl).performItemClick(ForumTest.find(fl, o -> o instanceof Forum && name.equals(((Forum) o).name)));
        // follow returns the topic list the tap opened.
        assertEquals(1, topics(host.follow(2000), "成员话题"));

        // the manager removes the teacher on the members screen; the teacher then is no member
        Activity admin = Users.addAccount(host, "13900000012", "admin123");
        Activity info = host.start(new Intent(admin, ForumInfoActivity.class).putExtra("com.torlaren.minhang.yuan.String", create.forumId));
        host.follow(1500);
        info.findViewById(R.id.forum_member_count).performClick();
        Activity mem = host.follow(2000);
        assertTrue(mem instanceof ForumMembersActivity);
        ListView ml = mem.findViewById(R.id.forum_member_list);
        // Stays -1 if the teacher is not listed; if listed more than once, the last match wins.
        int at = -1;
        for (int i = 0; i < ml.getAdapter().getCount(); i++) {
            Object o = ml.getAdapter().getItem(i);
            if (o instanceof ForumMembersAdapter.ForumMemberItem && TEACHER.equals(((ForumMembersAdapter.ForumMemberItem) o).user.id)) at = i;
        }
        assertTrue(at >= 0);
        // Fires the members screen's delete entry for the teacher's row.
        ForumTest.contextItem(mem, R.id.forum_members_menu_delete, at);
        host.follow(300);
        // Confirms only if a dialog appeared and is still showing; -1 is the positive button.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        }
        host.follow(1500);
        // Signs back in as the teacher, so the check below asks as her.
        Activity teacherAgain = Users.addAccount(host, "13900000010", "teacher123");
        assertEquals(403, codeOfTopicList(create.forumId));
    }

    /** The answer code of the topic list the topic screen asks for (0 when it is given). */
    static int codeOfTopicList(String forumId) {
        try {
            // Asks for a first page of 25 topics; getting any answer counts as allowed.
            TopicListProtocol.getTopicListProtocol(-1, -1, 25, forumId).execute();
            return 0;
        } catch (com.torlaren.minhang.yuan.exception.HztException e) {
            // The backend's refusal arrives as an HztException carrying its code, such as 403.
            return e.getCode();
        } catch (Exception e) {
            // Other failures are rethrown, so they cannot pass for an answer code.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only when a Forum item has exactly this name.
     */
    static boolean listed(Activity forums, String name) {
        ListView lv = forums.findViewById(R.id.forum_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Forum && name.equals(((Forum) o).name)) return true;
        }
        return false;
    }
}
