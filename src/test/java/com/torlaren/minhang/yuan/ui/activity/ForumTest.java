package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.receivers.DefaultPushReceiverTest;
import com.torlaren.minhang.yuan.ui.adapter.AbstractSectionSelectAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Job 25: forums and their topics against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    static int find(ListView lv, java.util.function.Predicate<Object> p) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (p.test(a.getItem(i))) return i;
        return -1;
    }

    static void contextItem(Activity a, int itemId, int position) {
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
        list.findViewById(R.id.forum_list_title).findViewById(R.id.common_title_right_clickable).performClick();
        Activity create = host.follow(1500);
        assertTrue(create instanceof ForumCreateActivity);
        ((EditText) create.findViewById(R.id.forum_name).findViewById(R.id.setting_edit_value)).setText(name);
        create.findViewById(R.id.forum_member_count).performClick();
        Activity add = host.follow(2500);
        assertTrue(add instanceof ForumAddMembersActivity);
        ListView lv = add.findViewById(R.id.forum_member_add_list);
        int staff = find(lv, o -> o instanceof AbstractSectionSelectAdapter.Item && "allStaff".equals(((AbstractSectionSelectAdapter.Item) o).getId()));
        lv.getAdapter().getView(staff, null, lv).findViewById(R.id.item_check_button_wrapper).performClick();
        add.findViewById(R.id.re_right_container).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        create.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        return create;
    }

    @Test
    public void createForumPostTopicCommentAndDelete() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000012", "admin123");
        String name = "读书会" + System.nanoTime() % 10000;
        Activity create = create(host, board, name);
        assertTrue(create.isFinishing());
        Activity again = create(host, board, name);
        assertEquals(again.getString(R.string.Forum_Error_Name_Duplicate), ShadowToast.getTextOfLatestToast());

        Activity list = host.start(new Intent(board, ForumListActivity.class));
        host.follow(2000);
        ListView forums = list.findViewById(R.id.forum_list);
        int at = find(forums, o -> o instanceof Forum && name.equals(((Forum) o).name));
        assertTrue(at >= 0);
        shadowOf(forums).performItemClick(at);
        Activity topics = host.follow(2000);
        assertTrue(topics instanceof ForumTopicListActivity);

        topics.findViewById(R.id.add_new_topic).performClick();
        Activity post = host.follow(1500);
        post.findViewById(R.id.re_right_container).performClick();
        assertEquals("标题或内容不能为空!", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.forum_topic_name)).setText("本周读什么");
        ((EditText) post.findViewById(R.id.forum_topic_content)).setText("大家推荐一下");
        post.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        assertTrue(post.isFinishing());

        Activity topics2 = host.start(new Intent(board, ForumTopicListActivity.class).putExtra("com.torlaren.minhang.yuan.String", ((Forum) forums.getAdapter().getItem(at)).forumId));
        host.follow(2000);
        ListView tl = topics2.findViewById(R.id.listview_topic);
        int t = find(tl, o -> o instanceof Topic && "本周读什么".equals(((Topic) o).title));
        assertTrue(t >= 0);
        // a teacher comments four times from another phone: this one shows the newest three and "show more"
        JSONObject teacher = DefaultPushReceiverTest.call("POST", "signin", null, "loginName=13900000010&passwd=teacher123").getJSONObject("data");
        for (String text : new String[]{"一", "二", "三", "四"}) {
            DefaultPushReceiverTest.call("POST", "s/topic/" + ((Topic) tl.getAdapter().getItem(t)).topicId + "/comment",
                    teacher.getString("userId") + ":" + teacher.getString("token"), "text=" + URLEncoder.encode(text, "UTF-8"));
        }
        shadowOf(tl).performItemClick(t);
        Activity comments = host.follow(2500);
        assertTrue(comments instanceof ForumTopicCommentsActivity);
        ListView cl = comments.findViewById(R.id.forum_comments_details_list);
        assertTrue(find(cl, o -> o instanceof TopicComment && ((TopicComment) o).userId == null) >= 0);
        assertTrue(find(cl, o -> o instanceof TopicComment && "二".equals(((TopicComment) o).text)) >= 0);
        assertTrue(find(cl, o -> o instanceof TopicComment && "一".equals(((TopicComment) o).text)) < 0);
        ((EditText) comments.findViewById(R.id.comment_dialog_text_input)).setText("推荐《小王子》");
        comments.findViewById(R.id.comment_dialog_send_button).performClick();
        assertTrue(host.waitFor(() -> find(cl, o -> o instanceof TopicComment && "推荐《小王子》".equals(((TopicComment) o).text)) >= 0, 5000));
        host.follow(1500); // the refreshes the comment started have settled
        int c = find(cl, o -> o instanceof TopicComment && "推荐《小王子》".equals(((TopicComment) o).text));
        contextItem(comments, R.id.note_detail_menu_comment_delete, c);
        host.follow(500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        assertTrue(host.waitFor(() -> find(cl, o -> o instanceof TopicComment && "推荐《小王子》".equals(((TopicComment) o).text)) < 0, 5000));

        String topicId = ((Topic) tl.getAdapter().getItem(t)).topicId;
        comments.findViewById(R.id.re_right_container).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        host.follow(2000);
        assertTrue(comments.isFinishing());
        Activity topics3 = host.start(new Intent(board, ForumTopicListActivity.class).putExtra("com.torlaren.minhang.yuan.String", ((Forum) forums.getAdapter().getItem(at)).forumId));
        host.follow(2000);
        ListView tl3 = topics3.findViewById(R.id.listview_topic);
        assertTrue(find(tl3, o -> o instanceof Topic && topicId.equals(((Topic) o).topicId)) < 0);
    }
}
