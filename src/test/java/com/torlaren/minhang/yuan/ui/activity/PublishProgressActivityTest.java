/*
 * Checks the queue of unsent notes through the progress screen. The test turns the network off by
 * clearing the active network, so two tagged notes stay as drafts. It then restores the network
 * and lets PublishService begin the first, and cuts the network again so that send ends in error.
 * On the progress screen the waiting draft is deleted and the failed one resent. The test then
 * checks another account's home feed through Api.home for the resent note and a later one, and
 * checks that the deleted note never appears. The nanoTime tag makes this run's texts unique, so
 * draft counts and feed checks ignore older notes.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.ui.activity.publish.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The progress screen: a failed draft is resent with its button, a waiting draft is deleted there and never
 * sent, and later notes still go out.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishProgressActivityTest {

    @Test
    public void resendFailedDraftDeleteWaitingDraft() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000011", "master123");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network is saved here so it can be restored after each offline stretch.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The leading space makes the tag the end of each note's text, which is what `drafts`
        // matches.
        String tag = " " + System.nanoTime();

        // offline: two notes stay drafts
        shadowOf(cm).setActiveNetworkInfo(null);
        compose(host, board, "第一条" + tag);
        compose(host, board, "第二条" + tag);
        // Both notes stay as drafts because no active network was available when they were sent.
        assertEquals(2, drafts(tag));

        // the network returns; the first draft's send is cut off
        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network alone changes nothing visible; the broadcast is what tells
        // receivers about the change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle(100);
        host.startServices(PublishService.class);
        // Polling until the service reports a note in progress; its id is captured to check that
        // same note's error.
        assertTrue(host.waitFor(() -> PublishService.getPublishingNoteId() != null, 3000));
        String first = PublishService.getPublishingNoteId();
        // Cutting the network while that note is sending makes it end in error, not finish.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(host.waitFor(() -> PublishService.isError(first), 5000));

        Activity progress = host.start(new Intent(board, PublishProgressActivity.class));
        ListView list = progress.findViewById(R.id.progress_draft_list);
        host.idle(200);
        int failed = -1, waiting = -1;
        // A visible draft button marks the failed row; any other row is waiting. If several rows
        // matched, the last one would win.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.item_draft_button).getVisibility() == View.VISIBLE) failed = i; else waiting = i;
        }
        assertTrue(failed >= 0 && waiting >= 0);

        // delete the waiting one (row tap -> 删除)
        list.performItemClick(list.getChildAt(waiting), waiting, 0);
        // Tapping a row opens a list dialog whose first entry deletes the draft.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        host.idle(200);
        assertEquals(1, drafts(tag));

        // resend the failed one
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the waiting draft gone, the failed one is the only row left, so it is child 0.
        list.getChildAt(0).findViewById(R.id.item_draft_button).performClick();
        host.startServices(PublishService.class);
        // The note is looked for on a different account's home feed, so it must have reached the
        // server.
        assertTrue(host.waitFor(() -> Api.home("13800000105", "parent423").contains("第一条" + tag), 15000));

        // a later note still goes out; the deleted one never does
        compose(host, board, "第三条" + tag);
        host.startServices(PublishService.class);
        assertTrue(host.waitFor(() -> Api.home("13800000105", "parent423").contains("第三条" + tag), 15000));
        // The deleted draft is checked only after the later note is delivered, so any pending send
        // would have gone out by then.
        assertFalse(Api.home("13800000105", "parent423").contains("第二条" + tag));
    }

    /** Drafts on the device whose text ends with tag. */
    private static long drafts(String tag) {
        // A null draft list counts as zero, and drafts with no text never match.
        return NoteDao.getDrafts() == null ? 0 : NoteDao.getDrafts().stream().filter(n -> n.text != null && n.text.endsWith(tag)).count();
    }

    /** Master: compose menu -> 通知 -> text -> whole school -> send. */
    public static void compose(AppHost host, Activity board, String text) {
        // The compose button opens a menu on the main screen, and `re_notice_content` is its
        // notice entry.
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        Activity compose = host.follow(1500);
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText(text);
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        // Api.rangeAll selects every recipient, the whole school, before sending.
        Api.rangeAll(host, choice);
        choice.findViewById(R.id.re_right_container).performClick();
        // The wait gives the send time to start before the caller goes on.
        host.follow(1000);
    }
}
