/*
 * End-to-end Robolectric tests of notice publishing: sign in, write a note in the composer, attach
 * a generated photo, pick a range, send. Sending does not reach the backend until PublishService
 * is started by hand through host.startServices. The tests then poll the backend through Api as a
 * different account until the note shows up in that account's home timeline. The third test
 * rebuilds the composer as a turn of the phone would and checks that the chosen photo is still
 * passed on to the choice screen. photo() writes the JPEG files that stand in for the gallery's
 * pick.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.ui.activity.ImageSelectActivity;
import com.torlaren.minhang.yuan.services.PublishService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Publish a notice from the main board's compose menu to a range; it reaches the people in the range. */
@RunWith(RobolectricTestRunner.class)
public class PublishInfoTest {

    @Test
    public void noticeWithPhotoToWholeSchoolShowsInParentTimeline() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000011", "master123");
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        Activity compose = host.follow(1500);
        // The nanoTime suffix makes the text unique, so the timeline search cannot match a note
        // left by an earlier run.
        String text = "全园春游通知 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText(text);
        // the gallery picker's answer (ImageSelectActivity, request 31): one photo made here
        ImageEntry photo = new ImageEntry();
        // Both paths point at the same cache file, so the composer has a real file to send
        // whichever path it reads.
        photo.originalPath = photo.actualPath = photo(compose, 640, 480).getPath();
        Intent picked = new Intent().putStringArrayListExtra("com.torlaren.minhang.filter_image_list",
                new ArrayList<>(List.of(photo.toJson())));
        compose.findViewById(R.id.rl_chart_photo).performClick();
        // Clicking the photo entry records a start-for-result of the gallery; its intent is needed
        // to address the fake result below.
        Intent gallery = shadowOf(compose).getNextStartedActivityForResult().intent;
        // Also takes the gallery start off the plain started-activity record, so later steps do
        // not take it for the next screen.
        shadowOf(compose).getNextStartedActivity();
        assertEquals(ImageSelectActivity.class.getName(), gallery.getComponent().getClassName());
        // Delivers the picked list to the composer's onActivityResult as if the gallery had
        // answered.
        shadowOf(compose).receiveResult(gallery, Activity.RESULT_OK, picked);
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        assertTrue(choice instanceof PublishInfoChoiceActivity);
        choice.findViewById(R.id.re_choice_range).performClick();
        Activity range = host.follow(2500);
        ExpandableListView elv = range.findViewById(R.id.lv_range_list);
        // The group row comes first in the flattened list; once it is expanded, position 1 is its
        // first child.
        elv.performItemClick(null, 0, 0);   // group "师生"
        elv.performItemClick(null, 1, 0);   // its "all" row
        AppHost.screenshot(range, "publish-range");
        range.findViewById(R.id.re_right_container).performClick();
        // The range screen's result is carried back into the choice screen, which does not happen
        // by itself under Robolectric.
        host.returnResult(choice, range);
        host.idle(200);
        AppHost.screenshot(choice, "publish-choice");
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        // The note is only uploaded once the service runs; until then the poll below would find
        // nothing.
        host.startServices(PublishService.class);
        assertTrue("note in parent's home timeline",
                host.waitFor(() -> Api.home("13800000105", "parent423").contains(text), 15000));
        JSONArray home = new JSONArray(Api.home("13800000105", "parent423"));
        for (int i = 0; i < home.length(); i++) {
            JSONObject n = home.getJSONObject(i);
            // Only the note with exactly this text is examined, not others in the timeline.
            if (text.equals(n.optString("text"))) {
                assertEquals(1, n.getInt("entry"));
                assertEquals(1, n.getJSONArray("images").length());
                // The image must come back as a server URL holding this path segment, not as the
                // local cache path.
                assertTrue(n.getJSONArray("images").getJSONObject(0).getString("url").contains("/2/i/"));
            }
        }
    }

    /** A parent's range is their child's class (profile chargeOf): the note reaches another parent of that class. */
    @Test
    public void parentPublishesToChildClassAndAnotherParentSeesIt() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13800000101", "parent123");
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        Activity compose = host.follow(1500);
        String text = "小明爸爸的分享 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText(text);
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        assertTrue(choice instanceof PublishInfoChoiceActivity);
        // rangeAll makes the same group-then-all clicks as the first test and returns the range
        // screen so its groups can be read.
        PublishInfoRangeActivity2 range = (PublishInfoRangeActivity2) Api.rangeAll(host, choice);
        // A parent's single group is the child's class, so ticking all targets only that class.
        assertEquals("大一班", range.groupItems.get(0).displayName);
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        host.startServices(PublishService.class);
        assertTrue("小红's mother sees it", host.waitFor(() -> Api.home("13800000103", "parent223").contains(text), 15000));
        // No waitFor here: by the time the other parent has the note, the upload is done, so a
        // single read suffices.
        assertFalse("中一班's father does not", Api.home("13800000104", "parent323").contains(text));
    }

    /** Turning the phone recreates the composer: the chosen photo stays and "next" goes on with it. */
    @Test
    public void chosenPhotoSurvivesRecreation() throws Exception {
        AppHost host = new AppHost();
        Activity compose = VideoVoicePublishTest.composer(host);
        ImageEntry photo = new ImageEntry();
        photo.originalPath = photo.actualPath = photo(compose, 640, 480).getPath();
        compose.findViewById(R.id.rl_chart_photo).performClick();
        Intent gallery = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).getNextStartedActivity();
        shadowOf(compose).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "com.torlaren.minhang.filter_image_list", new ArrayList<>(List.of(photo.toJson()))));
        // what the system does on a turn: save the state, destroy, create a new composer from it
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(compose), "controller");
        Activity turned = screen.recreate().get();
        assertTrue(turned != compose);
        turned.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        assertTrue(choice instanceof PublishInfoChoiceActivity);
        // The photo's actual path must reach the choice screen in the picUrls extra after
        // recreation, showing the list was saved and restored.
        assertEquals(List.of(photo.actualPath), choice.getIntent().getStringArrayListExtra("picUrls"));
    }

    /** A noisy JPEG of the given size in the app's cache, as a camera or gallery would leave it. */
    static File photo(Context c, int w, int h) throws Exception {
        // Headless mode lets AWT build and encode images without a display.
        System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The seed depends only on the size; for 640 by 480 it is 640 * 31 + 480 = 20320, so
        // same-size photos have the same pixels.
        Random r = new Random(w * 31L + h);
        // Random colours in every pixel keep the JPEG from compressing to almost nothing, like a
        // real photo.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, r.nextInt(0xffffff));
        // The nanoTime name stops a second photo of the same size from overwriting the first in
        // the cache directory.
        File f = new File(c.getCacheDir(), "photo-" + System.nanoTime() + ".jpg");
        javax.imageio.ImageIO.write(b, "jpg", f);
        return f;
    }
}
