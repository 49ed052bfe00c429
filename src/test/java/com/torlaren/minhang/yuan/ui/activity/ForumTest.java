/*
 * Exercises forums end to end. Forums are made either through the screens (create) or by raw
 * backend calls with call, authorised as userId:token. The app is then driven through the forum
 * list, topic list, comments and member screens. find and texts read adapter items rather than
 * child views, so they see every row whether or not it is laid out. finger instead goes through
 * the window, where an overlay left open would take the taps. Sign-ins done through call act as
 * other phones, so their posts count as new to the phone under test.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.ui.activity.fragment.TabFragmantWorkTest;
import com.torlaren.minhang.yuan.ui.adapter.AbstractSectionSelectAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Forums and their topics against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /**
     * Returns the first position whose item matches, or -1.
     */
    static int find(ListView lv, java.util.function.Predicate<Object> p) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (p.test(a.getItem(i))) return i;
        return -1;
    }

    /**
     * Calls onContextItemSelected with a menu item whose menu info reports only the position; the
     * target view is null and the id 0.
     */
    static void contextItem(Activity a, int itemId, int position) {
        // Overrides getMenuInfo, so the handler sees the chosen position without a real
        // long-press.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        a.onContextItemSelected(item);
    }

    /** Creates a forum from the forum list with the staff of the school as members; returns the list. */
    static Activity create(AppHost host, Activity board, String name) {
        Activity list = host.start(new Intent(board, ForumListActivity.class));
        host.follow(2000);
        // The title bar's right button opens the forum create screen.
        list.findViewById(R.id.forum_list_title).findViewById(R.id.common_title_right_clickable).performClick();
        Activity create = host.follow(1500);
        assertTrue(create instanceof ForumCreateActivity);
        ((EditText) create.findViewById(R.id.forum_name).findViewById(R.id.setting_edit_value)).setText(name);
        // The member count row opens the add-members screen.
        create.findViewById(R.id.forum_member_count).performClick();
        Activity add = host.follow(2500);
        assertTrue(add instanceof ForumAddMembersActivity);
        ListView lv = add.findViewById(R.id.forum_member_add_list);
        // allStaff is the id of the section item that stands for all staff.
        int staff = find(lv, o -> o instanceof AbstractSectionSelectAdapter.Item && "allStaff".equals(((AbstractSectionSelectAdapter.Item) o).getId()));
        // Tapping the check wrapper ticks the whole section; tapping the row instead opens the
        // staff list.
        lv.getAdapter().getView(staff, null, lv).findViewById(R.id.item_check_button_wrapper).performClick();
        add.findViewById(R.id.re_right_container).performClick();
        // Hands the add screen's result to the create screen by hand, using the request intent the
        // create screen started it with.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Saves the forum; the caller checks the outcome by whether the create screen finishes or
        // a toast shows.
        create.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        return create;
    }

    /** Unticking one of the staff the admin picked leaves the others picked, the first of the list too. */
    @Test
    public void untickingOneStaffKeepsTheFirstPicked() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000012", "admin123");
        Activity list = host.start(new Intent(board, ForumListActivity.class));
        host.follow(2000);
        list.findViewById(R.id.forum_list_title).findViewById(R.id.common_title_right_clickable).performClick();
        host.follow(1500).findViewById(R.id.forum_member_count).performClick();
        ListView lv = host.follow(2500).findViewById(R.id.forum_member_add_list);
        int staff = find(lv, o -> o instanceof AbstractSectionSelectAdapter.Item && "allStaff".equals(((AbstractSectionSelectAdapter.Item) o).getId()));
        // A row click, not the check wrapper, opens the staff list of the section.
        lv.getAdapter().getView(staff, null, lv).performClick();
        Activity staffs = host.follow(2500);
        ListView sl = staffs.findViewById(R.id.forum_member_add_list);
        String first = ((AbstractSectionSelectAdapter.Item) sl.getAdapter().getItem(0)).getId();
        // Rows 0, 1, 1: row 0 is ticked, while row 1 is ticked and then unticked, so only the
        // first remains.
        for (int row : new int[]{0, 1, 1}) sl.getAdapter().getView(row, null, sl).performClick();
        staffs.findViewById(R.id.re_right_container).performClick();
        // The picked ids come back as a string array list under EXTRA_SELECTED_LIST.
        assertEquals(java.util.List.of(first), shadowOf(staffs).getResultIntent().getStringArrayListExtra(ForumAddMembersActivity.EXTRA_SELECTED_LIST));
    }

    @Test
    public void createForumPostTopicCommentAndDelete() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000012", "admin123");
        // The suffix gives a name unlikely to have been used before on the backend.
        String name = "读书会" + System.nanoTime() % 10000;
        Activity create = create(host, board, name);
        // A successful create finishes its screen.
        assertTrue(create.isFinishing());
        Activity again = create(host, board, name);
        // Reusing the name is refused with the duplicate-name toast.
        assertEquals(again.getString(R.string.Forum_Error_Name_Duplicate), ShadowToast.getTextOfLatestToast());

        Activity list = host.start(new Intent(board, ForumListActivity.class));
        host.follow(2000);
        ListView forums = list.findViewById(R.id.forum_list);
        int at = find(forums, o -> o instanceof Forum && name.equals(((Forum) o).name));
        assertTrue(at >= 0);
        // Taps the forum's row by adapter position through the ListView shadow.
        shadowOf(forums).performItemClick(at);
        Activity topics = host.follow(2000);
        assertTrue(topics instanceof ForumTopicListActivity);

        topics.findViewById(R.id.add_new_topic).performClick();
        Activity post = host.follow(1500);
        post.findViewById(R.id.re_right_container).performClick();
        // Posting with an empty title and text is refused by a toast and leaves the screen open.
        assertEquals("标题或内容不能为空!", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.forum_topic_name)).setText("本周读什么");
        ((EditText) post.findViewById(R.id.forum_topic_content)).setText("大家推荐一下");
        post.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        assertTrue(post.isFinishing());

        // A new topic list screen loads the topics again, this time including the new one.
        Activity topics2 = host.start(new Intent(board, ForumTopicListActivity.class).putExtra("com.torlaren.minhang.yuan.String", ((Forum) forums.getAdapter().getItem(at)).forumId));
        host.follow(2000);
        ListView tl = topics2.findViewById(R.id.listview_topic);
        int t = find(tl, o -> o instanceof Topic && "本周读什么".equals(((Topic) o).title));
        assertTrue(t >= 0);
        // a teacher comments four times, a second apart, from another phone: this one shows the newest three and "show more"
        JSONObject teacher = call("POST", "signin", null, "loginName=13900000010&passwd=teacher123").getJSONObject("data");
        for (String text : new String[]{"一", "二", "三", "四"}) {
            // One second between comments makes their times distinct, which fixes their order.
            Thread.sleep(1000);
            call("POST", "s/topic/" + ((Topic) tl.getAdapter().getItem(t)).topicId + "/comment",
                    teacher.getString("userId") + ":" + teacher.getString("token"), "text=" + URLEncoder.encode(text, "UTF-8"));
        }
        shadowOf(tl).performItemClick(t);
        Activity comments = host.follow(2500);
        assertTrue(comments instanceof ForumTopicCommentsActivity);
        ListView cl = comments.findViewById(R.id.forum_comments_details_list);
        // The show-more row is a TopicComment with null text, listed above the newest three.
        assertEquals("[null, 二, 三, 四]", texts(cl)); // "show more" (no text) above the newest three, oldest first
        // a finger's taps, through the window: the loading layer, were it left open, takes them
        finger(comments, cl.getChildAt(find(cl, o -> o instanceof TopicComment && ((TopicComment) o).userId == null) - cl.getFirstVisiblePosition()));
        // Once expanded, all four show, oldest first.
        assertTrue(texts(cl), host.waitFor(() -> "[一, 二, 三, 四]".equals(texts(cl)), 5000));
        ((EditText) comments.findViewById(R.id.comment_dialog_text_input)).setText("推荐《小王子》");
        finger(comments, comments.findViewById(R.id.comment_dialog_send_button));
        assertTrue(host.waitFor(() -> find(cl, o -> o instanceof TopicComment && "推荐《小王子》".equals(((TopicComment) o).text)) >= 0, 5000));
        // Waits for the refreshes started by the new comment before its position is read.
        host.follow(1500); // the refreshes the comment started have settled
        int c = find(cl, o -> o instanceof TopicComment && "推荐《小王子》".equals(((TopicComment) o).text));
        contextItem(comments, R.id.note_detail_menu_comment_delete, c);
        host.follow(500);
        // -1 is the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        assertTrue(host.waitFor(() -> find(cl, o -> o instanceof TopicComment && "推荐《小王子》".equals(((TopicComment) o).text)) < 0, 5000));

        // Taken before the topic is deleted, so it can be looked for afterwards.
        String topicId = ((Topic) tl.getAdapter().getItem(t)).topicId;
        comments.findViewById(R.id.re_right_container).performClick();
        // The right button deletes the topic once the dialog is confirmed, which finishes the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        host.follow(2000);
        assertTrue(comments.isFinishing());
        Activity topics3 = host.start(new Intent(board, ForumTopicListActivity.class).putExtra("com.torlaren.minhang.yuan.String", ((Forum) forums.getAdapter().getItem(at)).forumId));
        host.follow(2000);
        ListView tl3 = topics3.findViewById(R.id.listview_topic);
        // The reloaded topic list no longer has the deleted topic.
        assertTrue(find(tl3, o -> o instanceof Topic && topicId.equals(((Topic) o).topicId)) < 0);
    }
    /** A tap on v's centre, dispatched to a's window as a finger's would be. */
    static void finger(Activity a, View v) {
        int[] at = new int[2];
        // Window coordinates, since the event goes to the decor view.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down and up share one time and one spot, which makes a single tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        // Runs the work the tap posted to the main looper before returning.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    /** The texts of the comment rows, top down. */
    static String texts(ListView lv) {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Items that are not comments are skipped; a null text shows as "null".
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItem(i) instanceof TopicComment) l.add(((TopicComment) lv.getAdapter().getItem(i)).text);
        return l.toString();
    }

    /** The forum list's badge counts the others' topics and comments since the member last fetched the forum's topics. */
    @Test
    public void badgeCountsWhatAMemberHasNotRead() throws Exception {
        AppHost host = new AppHost();
        // the admin, from her phone, opens a forum for the staff and posts a topic with a comment
        JSONObject admin = call("POST", "signin", null, "loginName=13900000012&passwd=admin123").getJSONObject("data");
        String auth = admin.getString("userId") + ":" + admin.getString("token");
        // The data field's allStaff flag makes every staff member a member.
        String forum = call("POST", "s/forum", auth, "name=" + enc("教研组" + System.nanoTime() % 10000) + "&data=" + enc("{\"allStaff\":true}"))
                .getJSONObject("data").getString("id");
        String topic = call("POST", "s/forum/" + forum + "/topic", auth, "title=" + enc("公开课安排") + "&text=" + enc("下周三"))
                .getJSONObject("data").getString("id");
        call("POST", "s/topic/" + topic + "/comment", auth, "text=" + enc("请各组报名"));

        Activity board = host.signIn("13900000010", "teacher123");
        ListView forums = forums(host, board);
        int at = find(forums, o -> o instanceof Forum && forum.equals(((Forum) o).forumId));
        TextView badge = forums.getAdapter().getView(at, null, forums).findViewById(R.id.tv_forum_unread);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // 2: the admin's topic and her comment, neither read by the teacher yet.
        assertEquals("2", badge.getText().toString());

        // she reads the topics; afterwards only the next comment is new
        shadowOf(forums).performItemClick(at);
        assertTrue(host.follow(2000) instanceof ForumTopicListActivity);
        call("POST", "s/topic/" + topic + "/comment", auth, "text=" + enc("我报名"));
        ListView again = forums(host, board);
        int at2 = find(again, o -> o instanceof Forum && forum.equals(((Forum) o).forumId));
        // Only the comment posted after that fetch counts now.
        assertEquals("1", ((TextView) again.getAdapter().getView(at2, null, again).findViewById(R.id.tv_forum_unread)).getText().toString());
    }

    /** The main menu (the home timeline's button) fetches the unread counts; then the forum list. */
    private static ListView forums(AppHost host, Activity board) {
        Activity home = host.start(new Intent(board, HomeTimelineActivity.class));
        // The home timeline's cancel button opens the main menu.
        home.findViewById(R.id.re_common_cancel).performClick();
        // TabFragmantWorkTest.next gives the intent the menu starts next; running it fetches the
        // unread counts.
        host.start(TabFragmantWorkTest.next(home));
        host.follow(2000);
        // The forum list is opened last, so its badges show the counts just fetched.
        Activity list = host.start(new Intent(board, ForumListActivity.class));
        host.follow(2000);
        return list.findViewById(R.id.forum_list);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void branchHeadOpensAForumFromTheMainMenu() throws Exception {
        AppHost host = new AppHost();
        // a forum of all staff, started on the admin's phone
        String name = "园务" + System.nanoTime() % 10000;
        JSONObject admin = call("POST", "signin", null, "loginName=13900000012&passwd=admin123").getJSONObject("data");
        // The admin's forum is made for all staff with the allStaff flag.
        call("POST", "s/forum", admin.getString("userId") + ":" + admin.getString("token"),
                "name=" + URLEncoder.encode(name, "UTF-8") + "&data=" + URLEncoder.encode("{\"allStaff\":true}", "UTF-8"));
        Activity menu = HomeTimelineActivityTest.branchMenu(host);
        // her own forum of all staff at the branch has the branch's staff alone: herself
        String branch = "分园教研" + System.nanoTime() % 10000;
        // The branch head creates her own all-staff forum through the screens; her menu activity
        // serves as the starting screen.
        assertTrue(create(host, menu, branch).isFinishing());
        HomeTimelineActivityTest.pick(host, menu, R.string.menu_p2p);
        Activity list = HomeTimelineActivityTest.pick(host, menu, R.string.menu_p2p_forum);
        assertTrue("on top: " + list, list instanceof ForumListActivity);
        ListView forums = list.findViewById(R.id.forum_list);
        // Waits up to 3 seconds for the list to load.
        assertTrue(host.waitFor(() -> find(forums, o -> o instanceof Forum && branch.equals(((Forum) o).name)) >= 0, 3000));
        View row = forums.getAdapter().getView(find(forums, o -> o instanceof Forum && branch.equals(((Forum) o).name)), null, forums);
        // Her all-staff forum has exactly one member: herself.
        assertEquals(list.getString(R.string.forum_member_count, 1), ((TextView) row.findViewById(R.id.tv_forum_member_count)).getText().toString());
        assertTrue(host.waitFor(() -> find(forums, o -> o instanceof Forum && name.equals(((Forum) o).name)) >= 0, 3000));
        // Opening the admin's forum must bring up its topic list.
        shadowOf(forums).performItemClick(find(forums, o -> o instanceof Forum && name.equals(((Forum) o).name)));
        Activity topics = host.follow(2000);
        assertTrue("on top: " + topics, topics instanceof ForumTopicListActivity);
    }
}
