/*
 * Robolectric tests for sharing a photo into the app from another app, each run through an AppHost
 * signed in as the same teacher. The static photo helper writes a random-pixel JPEG to the
 * external cache. shareIn sends that file as an ACTION_SEND to FilterImageActivity, waits for the
 * filter page to show it, and presses the choose button to reach the composer. The tests then work
 * the composer's range, target, location and SMS rows. After each click that opens a screen,
 * host.follow fetches the new top activity, and host.returnResult hands a picker's answer back to
 * the composer. Publishing is confirmed by reading two parents' timelines through Api.home.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.ui.activity.publish.Api;
import com.torlaren.minhang.yuan.ui.activity.publish.VideoVoicePublishTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Random;

/** An image shared from another app goes through the filter screen into the legacy composer and is published. */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {

    @Test
    public void sharedImageIsPublishedThroughLegacyComposer() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000015", "teacher223");
        Activity compose = shareIn(host, board, photo(board, 640, 480));
        assertTrue("on top: " + compose, compose instanceof PublishActivity);
        // The nanoTime suffix makes the note text unique to this run, so the timeline search below
        // can only match this note.
        String text = "分享的照片 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.note_edit)).setText(text);
        // Opens the class picker; host.follow then returns it as the top activity, waiting up to
        // 2.5 s.
        compose.findViewById(R.id.publish_set_range_container).performClick();
        Activity range = host.follow(2500);
        ListView classes = range.findViewById(R.id.range_list);
        // Row 1 must be 大一班 before it is clicked, because the timeline checks below depend on
        // which class was chosen.
        assertEquals("大一班", ((TextView) classes.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
        classes.performItemClick(classes.getChildAt(1), 1, 0);
        // The title bar's right button confirms the pick, and returnResult then delivers the
        // picker's result to the composer.
        range.findViewById(R.id.common_title_right_clickable).performClick();
        host.returnResult(compose, range);
        host.idle(300);
        // place: the device has no fix (so no geocoder call to an outside host); the user searches by name
        compose.findViewById(R.id.publish_set_location_container).performClick();
        Activity place = host.follow(1000);
        ListView places = place.findViewById(R.id.place_list);
        ((EditText) place.findViewById(R.id.search_box)).setText("公园");
        // Polls for up to 10 s until the search for 公园 lists more than one place; the first row is
        // then taken.
        assertTrue(host.waitFor(() -> places.getAdapter().getCount() > 1, 10000));
        places.performItemClick(places.getChildAt(0), 0, 0);
        host.returnResult(compose, place);
        host.idle(300);
        // The first search hit must be 春申公园, and the composer shows its name once the place
        // picker's result is in.
        assertEquals("春申公园", ((TextView) compose.findViewById(R.id.publish_location_name)).getText().toString());
        compose.findViewById(R.id.common_title_right_clickable).performClick();
        host.follow(2000);
        // The note is sent only once PublishService has been started here; the timeline wait below
        // depends on that.
        host.startServices(PublishService.class);
        // The parent of 大一班 sees the note within 15 s, while the parent of 小一班 never does, so the
        // range choice was applied.
        assertTrue("in 大一班 parent's timeline", host.waitFor(() -> Api.home("13800000101", "parent123").contains(text), 15000));
        assertFalse("not in 小一班", Api.home("13800000105", "parent423").contains(text));
        JSONArray home = new JSONArray(Api.home("13800000101", "parent123"));
        // Finds the published note by its exact text and checks that it carries the chosen place
        // and exactly one image, the shared photo.
        for (int i = 0; i < home.length(); i++) {
            JSONObject n = home.getJSONObject(i);
            if (text.equals(n.optString("text"))) {
                assertEquals("春申公园", n.getJSONObject("at").getString("name"));
                assertEquals(1, n.getJSONArray("images").length());
            }
        }
    }

    /** With the shared photo attached the note goes without SMS: a tap on the SMS row offers no SMS choice. */
    @Test
    public void smsRowIsOffWhileAPhotoIsAttached() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000015", "teacher223");
        // Every test starts the same way: a fresh host, the teacher's sign-in and the share of a
        // 640 by 480 photo.
        Activity compose = shareIn(host, board, photo(board, 640, 480));
        View sms = compose.findViewById(R.id.publish_by_sms);
        assertEquals(View.VISIBLE, sms.getVisibility());
        // The latest dialog is remembered so the check below can tell whether the SMS row opened a
        // new one.
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        // A down and then an up touch are sent to the row. If the latest dialog is still the same
        // object afterwards, no SMS choice was offered.
        VideoVoicePublishTest.touch(sms, MotionEvent.ACTION_DOWN);
        VideoVoicePublishTest.touch(sms, MotionEvent.ACTION_UP);
        host.idle(300);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** After 大一班 and then 小明 are chosen, opening the class picker and cancelling it keeps 小明 as the target. */
    @Test
    public void cancelledClassPickKeepsTheChosenStudents() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000015", "teacher223");
        Activity compose = shareIn(host, board, photo(board, 640, 480));
        compose.findViewById(R.id.publish_set_range_container).performClick();
        Activity range = host.follow(2500);
        ListView classes = range.findViewById(R.id.range_list);
        // As in the first test, row 1 of the class picker is 大一班.
        classes.performItemClick(classes.getChildAt(1), 1, 0);
        range.findViewById(R.id.common_title_right_clickable).performClick();
        host.returnResult(compose, range);
        // The target picker lists the students of the class chosen above.
        compose.findViewById(R.id.publish_set_target_container).performClick();
        Activity students = host.follow(2500);
        ListView rows = students.findViewById(R.id.range_list);
        // the whole class comes ticked: 全班 (row 0) unticks it, then 小明 is ticked
        assertEquals("小明", ((TextView) rows.getChildAt(2).findViewById(R.id.item_name)).getText().toString());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        host.idle(300);
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        students.findViewById(R.id.common_title_right_clickable).performClick();
        host.returnResult(compose, students);
        TextView target = compose.findViewById(R.id.publish_target_name);
        assertEquals("小明", target.getText().toString());
        // the composer is paused under the class picker and resumed once its result is in, as the system does
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(compose), "controller");
        compose.findViewById(R.id.publish_set_range_container).performClick();
        // The composer is paused before the picker comes up and resumed after the cancelled result
        // arrives, the same order the system uses. The target label must survive that resume.
        screen.pause();
        Activity again = host.follow(2500);
        // The left title button cancels the class picker, so no new class choice is returned.
        again.findViewById(R.id.common_title_left_clickable).performClick();
        host.returnResult(compose, again);
        screen.resume();
        host.idle(300);
        assertEquals("小明", target.getText().toString());
    }

    /** Shares the photo to the filter screen and takes it (选定) once its page shows it: the composer. */
    static Activity shareIn(AppHost host, Activity board, File photo) {
        // The intent names FilterImageActivity explicitly and carries the photo as a file Uri in
        // EXTRA_STREAM with a JPEG type, the way another app's share would.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(board, FilterImageActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Activity filter = host.start(share);
        // the shared picture is copied and decoded on worker threads; the button takes it once the page shows it
        ViewPager pages = filter.findViewById(R.id.image_list);
        // Waits up to 8 s for the first pager child to hold a drawable. This assumes that child is
        // an ImageView.
        assertTrue(host.waitFor(() -> pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0)).getDrawable() != null, 8000));
        filter.findViewById(R.id.filter_chosen_button).performClick();
        // After 选定 is pressed, the next top activity, expected to be the composer, is returned.
        return host.follow(3000);
    }

    /**
     * Creates a w by h JPEG of random colour noise in the activity's external cache and returns
     * the file.
     */
    static File photo(Activity c, int w, int h) throws Exception {
        // Headless mode is set before any AWT class is used, so the image can be built without a
        // display.
        System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The seed depends only on the size, so equal sizes give equal pixels; 640 by 480 gives
        // 640*31+480 = 20320.
        Random r = new Random(w * 31L + h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, r.nextInt(0xffffff));
        // The nanoTime in the name keeps each call's file separate from earlier ones in the same
        // cache.
        File f = new File(c.getExternalCacheDir(), "shared-" + System.nanoTime() + ".jpg");
        javax.imageio.ImageIO.write(b, "jpg", f);
        return f;
    }
}
