/*
 * A Robolectric test that signs a parent in, opens the More tab and checks that the tab header
 * shows the parent's name. It then clicks settings, my info and my favourites in turn and checks
 * which screen each click starts.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More tab: settings, my info and my favourites open their screens. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentMoreTest {

    @Test
    public void parentOpensSettingsProfileAndFavourites() {
        AppHost host = new AppHost();
        Activity board = MainBoardActivityTest.signIn(host, "13800000101", "parent123");
        board.findViewById(R.id.tab_rb_more).performClick();
        host.idle(300);
        // Drops any start recorded while the tab opened, so each later read matches its own click.
        TabFragmantWorkTest.next(board);
        assertTrue(MainBoardActivityTest.shows(board.findViewById(R.id.main_fragment_container), "小明爸爸"));
        board.findViewById(R.id.re_right_btn_container).performClick();
        assertTrue(TabFragmantWorkTest.next(board).getComponent().getClassName().endsWith(".SettingInfoActivity"));
        board.findViewById(R.id.more_my_info).performClick();
        assertTrue(TabFragmantWorkTest.next(board).getComponent().getClassName().endsWith(".ProfileEditActivity"));
        board.findViewById(R.id.myfavorite).performClick();
        Intent fav = TabFragmantWorkTest.next(board);
        assertTrue(fav.getComponent().getClassName().endsWith(".UserTimelineActivity"));
        // The favourites intent must carry this fixed integer under the app's int extra key; 0 is
        // only the fallback when the extra is missing.
        assertEquals(12, fav.getIntExtra("com.torlaren.minhang.yuan.Int", 0));
    }
}
