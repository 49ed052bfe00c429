/*
 * Signs in as the master, reads an existing note's id from the server's home feed and opens the
 * publish-range screen with the same extras as the note details' repost entry. It then types a
 * comment, picks the whole range, sends, and starts PublishService. Last, it polls a parent's home
 * feed until an item holding that comment appears, and checks that the item has type 18 and that
 * its refNote id is the original note's id.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.services.PublishService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A note reposted to a range shows there as a repost of the original. */
@RunWith(RobolectricTestRunner.class)
public class RepostTest {

    @Test
    public void repostToWholeSchoolShowsAsRepostInParentTimeline() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000011", "master123");
        String original = Api.idOf(Api.home("13900000011", "master123"), "本周五下午三点召开家长会");
        // The repost screen gets only the note's id, so the test waits up to five seconds for the
        // signed-in board to have stored that note locally before opening the screen.
        assertTrue(host.waitFor(() -> NoteDao.getNoteByID(original) != null, 5000));

        // the note details' "repost" menu entry (NoteDetailsActivity.enterRepostActivity)
        Intent repost = new Intent(board, PublishInfoChoiceActivity.class).putExtra("from", "详情")
                .putExtra("publish_title", board.getString(R.string.repost_title))
                .putExtra("com.torlaren.minhang.yuan.String", original);
        Activity choice = host.start(repost);
        // The nanosecond suffix makes the comment unique, so the later contains() checks match
        // only the repost made by this run.
        String words = "请大家相互转告 " + System.nanoTime();
        ((EditText) choice.findViewById(R.id.publish_comtent_edit)).setText(words);
        Api.rangeAll(host, choice);
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        // PublishService is started by hand after the send click so that the repost goes to the
        // server while the test is still running.
        host.startServices(PublishService.class);

        assertTrue(host.waitFor(() -> Api.home("13800000105", "parent423").contains(words), 15000));
        JSONArray home = new JSONArray(Api.home("13800000105", "parent423"));
        JSONObject shown = null;
        // Every item is scanned, and the last one whose text contains the unique words is kept;
        // optString gives an empty string for items without text, so those items never match.
        for (int i = 0; i < home.length(); i++) {
            if (home.getJSONObject(i).optString("text").contains(words)) shown = home.getJSONObject(i);
        }
        assertNotNull(shown);
        assertTrue(shown.getInt("type") == 18 && original.equals(shown.getJSONObject("refNote").getString("id")));
    }
}
