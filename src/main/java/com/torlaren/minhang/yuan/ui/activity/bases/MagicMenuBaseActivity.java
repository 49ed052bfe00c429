/*
 * Base activity that attaches a dropdown menu to a TitleActionBar and keeps the focused item
 * across pause, resume and recreation. mCurrentFocus starts at -1. onCreate or
 * onRestoreInstanceState fill it from the saved bundle, and initTitleMenu uses the caller's
 * default only while it is still -1. onPause copies the bar's focus back and onResume pushes it
 * into the bar. Because the bar is found by view id, initTitleMenu must run after the content view
 * is set. Tapping the middle title button opens the menu.
 */
package com.torlaren.minhang.yuan.ui.activity.bases;

import android.os.Bundle;

import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.TitleBarPopupWindow;
import com.torlaren.minhang.yuan.views.TitleActionBar;

public abstract class MagicMenuBaseActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    protected TitleActionBar mTitleActionBar;

    private static final String SAVED_BUNDLE_MENU_FOCUS_POSITION =
            "com.torlaren.minhang.magic_menu.focused_position";
    /**
     * -1 means no focus is known yet.
     */
    private int mCurrentFocus = -1;

    /* Restore the saved menu focus, if any */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A bundle without the key yields 0, not -1, so the default passed to initTitleMenu is
            // then ignored.
            mCurrentFocus = savedInstanceState.getInt(SAVED_BUNDLE_MENU_FOCUS_POSITION, 0);
        }
    }

    protected void initTitleMenu(int titleBarId, String[] menuItems,
                         TitleBarPopupWindow.MenuItemOnClickListener listener, int defaultFocus) {
        // Caches the bar found by id; if the id is missing the field stays null and a non-empty
        // menu throws NullPointerException below.
        if (mTitleActionBar == null)
            getTitleActionBar(titleBarId);
        /*
         * A focus restored from the saved state takes precedence;
         * the default focus is only used when none was restored.
         */
        if (mCurrentFocus == -1)
            mCurrentFocus = defaultFocus;
        // With a null or empty item list nothing is built, but the focus is still recorded.
        if (menuItems != null && menuItems.length > 0)
            mTitleActionBar.buildTitleMenu(this, menuItems, listener, mCurrentFocus);
    }

    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.MIDDLE && mTitleActionBar != null)
            mTitleActionBar.showMenu();
    }

    protected TitleActionBar getTitleActionBar(int resId) {
        if (mTitleActionBar == null) {
            mTitleActionBar = (TitleActionBar) findViewById(resId);
        }
        return mTitleActionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTitleActionBar != null) {
            mTitleActionBar.setMenuFocus(mCurrentFocus);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTitleActionBar != null) {
            // Captures the user's current choice so onResume can put it back.
            mCurrentFocus = mTitleActionBar.getMenuFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTitleActionBar != null) {
            // Nothing is saved when no bar was found, so a later restore reads 0.
            outState.putInt(SAVED_BUNDLE_MENU_FOCUS_POSITION, mTitleActionBar.getMenuFocus());
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and before onResume, so a focus chosen during onCreate is replaced
        // here and onResume applies the restored value.
        mCurrentFocus = savedInstanceState.getInt(SAVED_BUNDLE_MENU_FOCUS_POSITION, 0);
    }
}
