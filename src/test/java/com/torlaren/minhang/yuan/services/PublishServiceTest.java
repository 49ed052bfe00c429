/*
 * Drives PublishService under Robolectric with drafts composed through
 * PublishProgressActivityTest.compose, and checks delivery with Api.home on a parent account. The
 * helpers sendOffline and networkReturns carry the shared steps. The first starts the service,
 * removes the active network once a note is publishing and waits for that draft to be marked
 * failed. The second restores the saved NetworkInfo, broadcasts CONNECTIVITY_ACTION and runs the
 * services that were started. The tests cover a failed draft listed on the progress screen and
 * later sent, a draft kept offline past the retry delay, a draft whose photo file was deleted, and
 * the success notification staying in the shade. Every note text ends in System.nanoTime, so
 * checks against the shared backend only match this run's note.
 */
package com.torlaren.minhang.yuan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.activity.publish.Api;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.ui.activity.PublishProgressActivity;
import com.torlaren.minhang.yuan.ui.activity.PublishProgressActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


/** A draft whose upload fails on a lost network stays a draft and is sent when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class PublishServiceTest {

    @Test
    public void failedDraftStaysAndIsSentWhenNetworkReturns() throws Exception {
        AppHost host = new AppHost();
        String text = "停电通知 " + System.nanoTime();
        Activity board = host.signIn("13900000011", "master123");
        // Leaves a composed draft in NoteDao; nothing is sent until the service is started.
        PublishProgressActivityTest.compose(host, board, text);

        // the network goes while the service waits its second before sending
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before sendOffline clears it, so networkReturns can put back the same object.
        NetworkInfo network = cm.getActiveNetworkInfo();
        String id = sendOffline(host, cm, text);
        // After the failure the draft is still stored, not dropped.
        assertTrue(NoteDao.getDrafts().stream().anyMatch(n -> id.equals(n.id)));

        // the progress screen lists the failed draft
        Activity progress = host.start(new Intent(board, PublishProgressActivity.class));
        ListView list = progress.findViewById(R.id.progress_draft_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Exactly one row: the failed draft from this test.
        assertEquals(1, list.getAdapter().getCount());

        // the network returns: the receiver starts the service again and the draft is sent
        networkReturns(host, cm, network);
        // Sent means the draft is gone; getDrafts may give null once none are left, so both cases
        // count; the send gets 10000 ms.
        assertTrue("sent", host.waitFor(() -> NoteDao.getDrafts() == null || NoteDao.getDrafts().stream().noneMatch(n -> id.equals(n.id)), 10000));
        // The note shows on a parent's home feed, so it reached a recipient and not only the
        // sender's side.
        assertTrue(com.torlaren.minhang.yuan.ui.activity.publish.Api.home("13800000105", "parent423").contains(text));
        // Once its last draft is gone the progress list hides itself with GONE.
        assertTrue("progress list emptied", host.waitFor(() -> list.getVisibility() == View.GONE, 3000));
    }

    /** Starts sending the composed draft and drops the network meanwhile; the draft is marked failed. Returns its id. */
    private static String sendOffline(AppHost host, ConnectivityManager cm, String text) throws Exception {
        // Robolectric only records startService calls, so the host runs the started service here.
        host.startServices(PublishService.class);
        // Waiting until a note is being published makes the network drop land in the middle of the
        // send.
        assertTrue(host.waitFor(() -> PublishService.getPublishingNoteId() != null, 3000));
        shadowOf(cm).setActiveNetworkInfo(null);
        // The draft is found by its unique text; get() throws if the composed draft was not
        // stored.
        String id = NoteDao.getDrafts().stream().filter(n -> text.equals(n.text)).findFirst().get().id;
        // isError is polled for up to 5000 ms.
        assertTrue("marked failed", host.waitFor(() -> PublishService.isError(id), 5000));
        return id;
    }

    /** The network comes back: the receiver hears of it and the service starts again. */
    private static void networkReturns(AppHost host, ConnectivityManager cm, NetworkInfo network) throws Exception {
        shadowOf(cm).setActiveNetworkInfo(network);
        // The receiver learns of the change only through this broadcast; idling 100 ms lets it run
        // before the service it started is run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle(100);
        host.startServices(PublishService.class);
    }

    /** The network stays away past the retry delay, so the paused draft leaves the queue: it is still sent when the network returns. */
    @Test
    public void draftPausedWhileOfflineIsSentWhenNetworkReturns() throws Exception {
        AppHost host = new AppHost();
        String text = "家长会 " + System.nanoTime();
        Activity board = host.signIn("13900000011", "master123");
        PublishProgressActivityTest.compose(host, board, text);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        String id = sendOffline(host, cm, text);
        // Keeps the phone offline for 17000 ms before the network returns.
        host.idle(17000);

        networkReturns(host, cm, network);
        // This test checks success only on the parent's feed.
        assertTrue("sent", host.waitFor(() -> Api.home("13800000105", "parent423").contains(text), 10000));
    }

    /** The photo of a waiting draft is deleted from the phone before it is sent: the draft is marked failed, not reported sent. */
    @Test
    public void draftWhosePhotoIsGoneIsMarkedFailed() throws Exception {
        AppHost host = new AppHost();
        String text = "运动会照片 " + System.nanoTime();
        Activity board = host.signIn("13900000011", "master123");
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        Activity compose = host.follow(1500);
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText(text);
        // A unique file in the compose screen's cache dir, so runs do not share a photo.
        File photo = new File(compose.getCacheDir(), "photo-" + System.nanoTime() + ".jpg");
        // Headless mode lets ImageIO and AWT write the JPEG without a display.
        System.setProperty("java.awt.headless", "true");
        // Writes a 640x480 all-black JPEG as the photo.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ImageEntry picked = new ImageEntry();
        // Both paths point at the same file, so deleting it later removes what either path names.
        picked.originalPath = picked.actualPath = photo.getPath();
        compose.findViewById(R.id.rl_chart_photo).performClick();
        // Takes the gallery request from the for-result queue so its request code can be answered
        // below.
        Intent gallery = shadowOf(compose).getNextStartedActivityForResult().intent;
        // Pops the next plain started activity as well, so it does not show up in later checks of
        // that queue.
        shadowOf(compose).getNextStartedActivity();
        // The picked photo goes back as its JSON string in a string-list extra under the key the
        // compose screen reads.
        shadowOf(compose).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "com.torlaren.minhang.filter_image_list", new ArrayList<>(List.of(picked.toJson()))));
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        Api.rangeAll(host, choice);
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(1000);
        // The id is read before the photo is deleted, while the draft is known to exist.
        String id = NoteDao.getDrafts().stream().filter(n -> text.equals(n.text)).findFirst().get().id;
        // The delete must succeed, or the service would find the photo and the test would prove
        // nothing.
        assertTrue(photo.delete());

        host.startServices(PublishService.class);
        assertTrue("marked failed", host.waitFor(() -> PublishService.isError(id), 5000));
        // The failed draft stays stored, like the offline case.
        assertTrue(NoteDao.getDrafts().stream().anyMatch(n -> id.equals(n.id)));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.id.noti_sharing_notes);
        // The shade entry for noti_sharing_notes may be absent, but if present its ticker must not
        // be the success text.
        assertTrue(n == null || !board.getString(R.string.uploading_moment_success).equals(String.valueOf(n.tickerText)));
    }

    @Test
    public void sentNoteLeavesItsResultInTheShade() throws Exception {
        AppHost host = new AppHost();
        String text = "开放日 " + System.nanoTime();
        Activity board = host.signIn("13900000011", "master123");
        PublishProgressActivityTest.compose(host, board, text);
        host.startServices(PublishService.class);
        assertTrue("sent", host.waitFor(() -> Api.home("13800000105", "parent423").contains(text), 10000));
        // the sending notification gives way to the result, which stays for the user to read
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String sent = board.getString(R.string.uploading_moment_success);
        // The result notification replaces the sending one under the same id; wait up to 3000 ms
        // for its ticker to become the success text.
        assertTrue(host.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.noti_sharing_notes);
            return n != null && sent.equals(String.valueOf(n.tickerText));
        }, 3000));
        // After another 500 ms the result must still be there, so it is not removed right after
        // being shown.
        host.idle(500);
        Notification n = shadowOf(nm).getNotification(R.id.noti_sharing_notes);
        assertTrue("still shown", n != null && sent.equals(String.valueOf(n.tickerText)));
    }
}
