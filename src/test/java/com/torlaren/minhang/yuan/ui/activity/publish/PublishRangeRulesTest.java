package com.torlaren.minhang.yuan.ui.activity.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.services.PublishService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The publish rules: an empty note and a note without a range are refused on the device; a teacher's note to
 * chosen students reaches those students' parents and not the rest of the class.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishRangeRulesTest {

    @Test
    public void emptyNoteAndMissingRangeRefusedStudentRangeReachesOnlyTheirParents() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000015", "teacher223");
        board.findViewById(R.id.composer_button).performClick();
        host.follow(800);
        board.findViewById(R.id.re_notice_content).performClick();
        Activity compose = host.follow(1500);
        assertTrue(compose instanceof PublishInfoActivity);

        // nothing written: "next" is refused
        compose.findViewById(R.id.re_right_container).performClick();
        assertEquals(compose.getString(R.string.forum_send_null_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(compose).getNextStartedActivity());

        String text = "小明今天表现很好 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText(text);
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        assertTrue(choice instanceof PublishInfoChoiceActivity);

        // no range yet: "send" is refused and no draft is stored
        choice.findViewById(R.id.re_right_container).performClick();
        host.idle(300);
        assertEquals(choice.getString(R.string.publish_set_range_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(NoteDao.getDrafts() == null || NoteDao.getDrafts().stream().noneMatch(n -> text.equals(n.text)));

        // range: one student of 大一班 (this teacher sees the students of each of her classes)
        choice.findViewById(R.id.re_choice_range).performClick();
        PublishInfoRangeActivity2 range = (PublishInfoRangeActivity2) host.follow(2500);
        int group = -1, child = -1;
        for (int g = 0; g < range.groupItems.size(); g++) {
            if ("大一班".equals(range.groupItems.get(g).displayName)) group = g;
        }
        List<?> kids = range.childrenItems.get(group);
        for (int c = 0; c < kids.size(); c++) {
            if ("小明".equals(range.childrenItems.get(group).get(c).displayName)) child = c;
        }
        assertTrue(group >= 0 && child > 0);
        ExpandableListView elv = range.findViewById(R.id.lv_range_list);
        elv.performItemClick(null, group, 0);
        elv.performItemClick(null, group + 1 + child, 0);
        range.findViewById(R.id.re_right_container).performClick();
        host.returnResult(choice, range);
        host.idle(200);
        choice.findViewById(R.id.re_right_container).performClick();
        host.follow(2000);
        host.startServices(PublishService.class);

        assertTrue("小明's father sees it", host.waitFor(() -> Api.home("13800000101", "parent123").contains(text), 15000));
        assertFalse("小红's mother does not", Api.home("13800000103", "parent223").contains(text));
    }

    /** The form master ticks "all", then her class off again: nobody is chosen, so the range is refused, not kept as the class. */
    @Test
    public void untickedClassAfterAllIsNotKeptAsRange() throws Exception {
        AppHost host = new AppHost();
        Activity compose = VideoVoicePublishTest.noticeComposer(host, host.signIn("13900000013", "form123"));
        ((EditText) compose.findViewById(R.id.publish_comtent_edit)).setText("明天带水杯");
        compose.findViewById(R.id.re_right_container).performClick();
        Activity choice = host.follow(1500);
        choice.findViewById(R.id.re_choice_range).performClick();
        PublishInfoRangeActivity2 range = (PublishInfoRangeActivity2) host.follow(2500);
        assertEquals("大一班", range.childrenItems.get(0).get(1).displayName);
        ExpandableListView elv = range.findViewById(R.id.lv_range_list);
        elv.performItemClick(null, 0, 0);   // group "师生"
        elv.performItemClick(null, 1, 0);   // its "all" row
        elv.performItemClick(null, 2, 0);   // 大一班 off again
        range.findViewById(R.id.re_right_container).performClick();
        assertEquals("请先选择具体发布范围！", ShadowToast.getTextOfLatestToast());
        assertFalse(range.isFinishing());
    }
}
