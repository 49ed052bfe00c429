/*
 * Checks that the share entry in a note's pop-up menu only shows a "coming soon" toast. A
 * headmaster signs in, and buttons collects every visible more button on the board. The test then
 * opens each one's menu in turn until a menu lists the share string, and clicks that row.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The note menu's share entry only tells that sharing is being integrated. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Walks the view tree depth first and adds each shown view with the more-button id, in layout
     * order. The same list is filled and returned.
     */
    static java.util.List<android.view.View> buttons(android.view.View v, java.util.List<android.view.View> out) {
        if (v.getId() == R.id.item_right_more_btn && v.isShown()) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) buttons(((android.view.ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void shareEntryOfTheNoteMenuSaysItIsComing() {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000011", "master123");
        host.follow(1500);
        // the first note whose menu offers sharing (it goes with the right to delete the note)
        ListView rows = null;
        int share = -1;
        for (android.view.View more : buttons(board.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            more.performClick();
            host.follow(300);
            // The menu's ListView is reached by reflection, through the board's mMenuWindow field
            // and then that object's mlistView field.
            rows = ReflectionHelpers.getField(ReflectionHelpers.getField(board, "mMenuWindow"), "mlistView");
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // If the share string appears more than once, the last matching index wins.
                if (board.getString(R.string.share_info).equals(rows.getAdapter().getItem(i))) share = i;
            }
            if (share >= 0) break;
        }
        // Fails if none of the visible note menus offered sharing.
        assertTrue(share >= 0);
        shadowOf(rows).performItemClick(share);
        assertEquals("正在接入中...", ShadowToast.getTextOfLatestToast());
    }
}
