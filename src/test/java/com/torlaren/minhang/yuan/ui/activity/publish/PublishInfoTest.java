package com.torlaren.minhang.yuan.ui.activity.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.services.PublishService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 6: publish a notice from the main board's compose menu to a range; it reaches the people in the range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishInfoTest {

    @Test
    public void noticeToWholeSchoolShowsInParentTimeline() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000011", "master123");
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        Activity compose = host.follow(1500);
        String text = "全园春游通知 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText(text);
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        assertTrue(choice instanceof PublishInfoChoiceActivity);
        choice.findViewById(R.id.re_choice_range).performClick();
        Activity range = host.follow(2500);
        ExpandableListView elv = range.findViewById(R.id.lv_range_list);
        elv.performItemClick(null, 0, 0);   // group "师生"
        elv.performItemClick(null, 1, 0);   // its "all" row
        AppHost.screenshot(range, "publish-range");
        range.findViewById(R.id.re_right_container).performClick();
        host.returnResult(choice, range);
        host.idle(200);
        AppHost.screenshot(choice, "publish-choice");
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        host.startServices(PublishService.class);
        assertTrue("note in parent's home timeline",
                host.waitFor(() -> Api.home("13800000105", "parent423").contains(text), 15000));
    }
}
