/*
 * Builds the board from the stored profile. The profile's role picks the timeline tabs; each is a
 * title in a strip and a content fragment in a ViewPager. The Work and More fragments and the side
 * menu are added once, then shown or hidden in place of the main tab. Without a stored profile the
 * board fetches one and relaunches itself. Note actions arrive from the content fragments as
 * popups. Each runs as a background protocol task whose completion updates local stores, shows a
 * toast and notifies NotesUpdater so timelines redraw.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.FavoriteDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.TabClassify;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CommentsProtocol;
import com.torlaren.minhang.yuan.protocol.FavoriteProtocol;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;
import com.torlaren.minhang.yuan.protocol.NoteOperationProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.protocol.SubmitNoteProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatListActivity;
import com.torlaren.minhang.yuan.ui.activity.GuideFirstSignInActivity;
import com.torlaren.minhang.yuan.ui.activity.publish.PublishInfoActivity;
import com.torlaren.minhang.yuan.ui.activity.publish.PublishInfoChoiceActivity;
import com.torlaren.minhang.yuan.ui.timeline.OperateMenusAnimationListener;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.TabsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main board after sign-in: the role's timeline tabs (TabsUtils) in a pager, the side menu
 * (LeftFragment), the Work and More tabs, the talk entry (ChatListActivity), the compose menu and
 * the per-note popups the content fragments ask for.
 */
public class MainBoardActivity extends BaseActivity implements View.OnClickListener,
        CommentPopupWindow.ICommentInterface {

    /**
     * Role tabs in display order; a pager position and a child index of mTabStrip both index this
     * list.
     */
    private List<TabClassify> mTabs;
    private ViewPager mViewPager;
    private LinearLayout mTabStrip;
    private View mMainTab, mLeftMenu, mLeftShade;
    private LeftFragment mLeftFragment;
    private TabFragmantWork mWorkFragment;
    private TabFragmentMore mMoreFragment;
    private RadioButton mRbMain, mRbWork, mRbMore;
    private BoardMenusListener mOperateMenus;
    private CommentPopupWindow mComWindow;
    private SelectPicPopupWindow mMenuWindow;
    /**
     * Note the comment popup was opened for; sendComment reads it.
     */
    private String mCommentNoteId;
    /**
     * True while a comment is being sent; another send during that time is dropped.
     */
    private boolean mSending;
    /**
     * Pager position last selected. It stays -1 when onCreate returned early, and onStart then
     * skips the menu switch.
     */
    private int mCurrentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mains);
        if (mInitViewFail) {
            return;
        }
        Profile profile = ProfileDao.getCurrent();
        if (profile == null) {
            // An account without a stored profile (one HztApp moved over from an older version) fetches it, then the board starts again.
            TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int errCode, HztException exception) {
                    if (errCode == 0 && ProfileDao.getCurrent() != null) {
                        // The relaunch goes through the application context, which needs
                        // FLAG_ACTIVITY_NEW_TASK. If the fetch fails or still leaves no profile,
                        // nothing restarts.
                        HztApp.context.startActivity(new Intent(HztApp.context, MainBoardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            });
            // This instance finishes at once, before any view is wired.
            finish();
            return;
        }
        // Checked only on a fresh start, so a recreated board does not open the guide again; the
        // flag is cleared before the guide opens.
        if (savedInstanceState == null && DictionaryDao.getFirstTimeStatus()) {
            // The sign-in said this is the account's first: the guide asks for name, gender, icon and cover once.
            DictionaryDao.setFirstTimeStatus(false);
            startActivity(new Intent(this, GuideFirstSignInActivity.class));
        }
        mTabs = getRoleTabs(profile);
        mMainTab = findViewById(R.id.main_tab_main);
        mTabStrip = (LinearLayout) findViewById(R.id.main_tab_strip);
        mViewPager = (ViewPager) findViewById(R.id.main_view_pager);
        mLeftMenu = findViewById(R.id.left_menu_frame);
        mLeftShade = findViewById(R.id.left_menu_shade);
        mLeftShade.setOnClickListener(this);
        findViewById(R.id.main_left_menu_button).setOnClickListener(this);

        FragmentManager fm = getSupportFragmentManager();
        // Only left is checked to decide. The three fragments are added in one transaction below,
        // so they come back together.
        mLeftFragment = (LeftFragment) fm.findFragmentByTag("left");
        mWorkFragment = (TabFragmantWork) fm.findFragmentByTag("work");
        mMoreFragment = (TabFragmentMore) fm.findFragmentByTag("more");
        if (mLeftFragment == null) {
            // First start; after a restore the fragment manager brings these back itself.
            mLeftFragment = new LeftFragment();
            mWorkFragment = new TabFragmantWork();
            mMoreFragment = new TabFragmentMore();
            // Work and More start hidden, and only showSideTab shows them.
            fm.beginTransaction().add(R.id.left_menu_frame, mLeftFragment, "left")
                    .add(R.id.main_fragment_container, mWorkFragment, "work")
                    .add(R.id.main_fragment_container, mMoreFragment, "more")
                    .hide(mWorkFragment).hide(mMoreFragment).commit();
        }

        for (int i = 0; i < mTabs.size(); i++) {
            TextView title = (TextView) getLayoutInflater().inflate(R.layout.tab_item, mTabStrip, false);
            title.setText(mTabs.get(i).getTitle());
            // A final copy of i for the listener, since the loop variable itself can't be
            // captured.
            final int index = i;
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title of the page already shown sends that page back to its top
                    // instead of switching.
                    if (mViewPager.getCurrentItem() == index) {
                        backToTop(mTabs.get(index).getType());
                    } else {
                        mViewPager.setCurrentItem(index);
                    }
                }
            });
            mTabStrip.addView(title);
        }
        // FragmentPagerAdapter calls getItem only for a page it has no fragment for, so restored
        // pages keep their restored fragments.
        mViewPager.setAdapter(new FragmentPagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {
                return createContentFragment(mTabs.get(position).getType());
            }

            @Override
            public int getCount() {
                return mTabs.size();
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTimelineTab(position);
            }
        });

        mRbMain = (RadioButton) findViewById(R.id.tab_rb_main);
        mRbWork = (RadioButton) findViewById(R.id.tab_rb_work);
        mRbMore = (RadioButton) findViewById(R.id.tab_rb_more);
        mRbMain.setOnClickListener(this);
        mRbWork.setOnClickListener(this);
        mRbMore.setOnClickListener(this);
        findViewById(R.id.tab_rb_talk).setOnClickListener(this);
        ((RadioGroup) findViewById(R.id.main_radio_group)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Recolors every radio button on each change: the checked one gets the
                        // first color, every other the second.
                        for (int i = 0; i < group.getChildCount(); i++) {
                            View child = group.getChildAt(i);
                            if (child instanceof RadioButton) {
                                ((RadioButton) child).setTextColor(child.getId() == checkedId ? 0xFF3F9FE0 : 0xFF333333);
                            }
                        }
                    }
                });

        mOperateMenus = new BoardMenusListener(this);
        mComWindow = new CommentPopupWindow(this, this);
        // On a first start the side menu has no view yet, so selecting page 0 here only marks the
        // title; onStart sets the menus.
        showMainTab(true);
        selectTimelineTab(0);
        // the weekly cache clean, or the low-storage notice (BaseActivity)
        checkStorageSpace();
    }

    /** Tab set by role: head and admin, teacher or nurse with or without a class, doctor, parent. */
    private static List<TabClassify> getRoleTabs(Profile p) {
        // A profile has a class when chargeOf is non-empty; a null list counts as none.
        boolean withClass = p.chargeOf != null && p.chargeOf.size() > 0;
        // The checks run in this order, so a profile that is both head and staff gets the head and
        // admin tabs. Example: a doctor with one class in chargeOf gets the health tabs with
        // class. A profile of none of these roles gets the parent tabs.
        if (p.isMaster() || p.isAdmin()) {
            return TabsUtils.getMasterAndAdminsTabs();
        } else if (p.isDoctor()) {
            return withClass ? TabsUtils.getHealthWithClassTabs() : TabsUtils.getHealthWithOutClassTabs();
        } else if (p.isStaff()) {
            return withClass ? TabsUtils.getTeacherWithClassTabs() : TabsUtils.getTeacherWithOutClassTabs();
        }
        return TabsUtils.getParentsTabs();
    }

    private static Fragment createContentFragment(int type) {
        // These type numbers pair with backToTop's actions; any other type gets the notice
        // fragment.
        switch (type) {
            case 2:
                return new DailySchoolContentFragment();
            case 8:
                return new ClassContentFragment();
            case 9:
                return new NurseContentFragment();
            case 7:
                return new ParentContentFragment();
            default:
                return new NoticeContentFragment();
        }
    }

    /** The content fragments scroll back to the top on these actions. */
    private void backToTop(int type) {
        String action;
        // Same types as createContentFragment, so tapping a tab again reaches the fragment made
        // for it; other types go to the notice action.
        switch (type) {
            case 2: action = "com.torlaren.minhang.yuan.dailyschool"; break;
            case 8: action = "com.torlaren.minhang.yuan.class"; break;
            case 9: action = "com.torlaren.minhang.yuan.nures"; break;
            case 7: action = "com.torlaren.minhang.yuan.parent"; break;
            default: action = "com.torlaren.minhang.yuan.notice"; break;
        }
        sendBroadcast(new Intent(action));
    }

    private void selectTimelineTab(int position) {
        // Only the selected title is marked and drawn in opaque white; the others are translucent
        // white.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView title = (TextView) mTabStrip.getChildAt(i);
            title.setSelected(i == position);
            title.setTextColor(i == position ? 0xFFFFFFFF : 0x99FFFFFF);
        }
        mCurrentTab = position;
        // The side menu's views exist once the fragments reach the activity-created state (onStart).
        if (mLeftFragment.getView() != null) {
            mLeftFragment.switchMenus(mTabs.get(position).getType());
        }
    }

    /**
     * The compose menu belongs to the main tab: it is made visible with it and gone otherwise.
     * Returning to main hides both side fragments in one transaction.
     */
    private void showMainTab(boolean main) {
        mMainTab.setVisibility(main ? View.VISIBLE : View.GONE);
        if (main) {
            mRbMain.setChecked(true);
            mOperateMenus.setMenuVisible();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(mWorkFragment).hide(mMoreFragment).commit();
        } else {
            mOperateMenus.setMenuGone();
        }
    }

    private void showSideTab(Fragment show, Fragment hide) {
        // The main tab is hidden first; then one transaction hides the other side fragment and
        // shows the chosen one.
        showMainTab(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(hide).show(show).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_rb_main:
                showMainTab(true);
                break;
            case R.id.tab_rb_work:
                showSideTab(mWorkFragment, mMoreFragment);
                break;
            case R.id.tab_rb_more:
                showSideTab(mMoreFragment, mWorkFragment);
                break;
            // Tapping talk checks its radio button. The expression below moves the check back: to
            // Main when the main tab shows, otherwise to More if Work is hidden and to Work if
            // not.
            case R.id.tab_rb_talk:
                // The talk tab opens the conversation list; the board keeps its current tab.
                (mMainTab.getVisibility() == View.VISIBLE ? mRbMain
                        : mWorkFragment.isHidden() ? mRbMore : mRbWork).setChecked(true);
                startActivity(new Intent(this, ChatListActivity.class));
                break;
            case R.id.main_left_menu_button:
            case R.id.left_menu_shade:
                toggle();
                break;
            default:
                break;
        }
    }

    /** Opens the side menu when closed and closes it when open, sliding it from the left. */
    public void toggle() {
        // The current visibility decides the direction. Opening slides the menu in from one full
        // width to the left; closing slides it back out. Both take 250 ms.
        boolean open = mLeftMenu.getVisibility() != View.VISIBLE;
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, open ? -1f : 0f,
                Animation.RELATIVE_TO_SELF, open ? 0f : -1f, 0, 0, 0, 0);
        slide.setDuration(250);
        // Visibility changes before the animation starts. The shade goes with the menu, and a tap
        // on it closes the menu through onClick.
        mLeftMenu.setVisibility(open ? View.VISIBLE : View.GONE);
        mLeftShade.setVisibility(open ? View.VISIBLE : View.GONE);
        mLeftMenu.startAnimation(slide);
    }

    public boolean isMenuShowing() {
        return mLeftMenu != null && mLeftMenu.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the side menu for the current page now that its views exist.
        if (mCurrentTab >= 0) {
            mLeftFragment.switchMenus(mTabs.get(mCurrentTab).getType());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The compose button hides itself when a publish screen opens; bring it back on return.
        if (mOperateMenus != null && mMainTab.getVisibility() == View.VISIBLE) {
            // Only while the main tab shows, since the compose menu is gone on Work and More.
            mOperateMenus.showComposerScaleAm();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the side menu first, then an open compose menu whose base layer is visible,
        // and only then leaves the board.
        if (isMenuShowing()) {
            toggle();
        } else if (mOperateMenus != null && mOperateMenus.isShowing()
                && findViewById(R.id.baseLayer).getVisibility() == View.VISIBLE) {
            mOperateMenus.closeAmMenu();
        } else {
            super.onBackPressed();
        }
    }

    /** The note action sheet; the row tapped is matched by its label, as the window builds it. */
    public void showPopupMenu(final String combinId, final String noteId) {
        // mMenuWindow is assigned before the window can be tapped, so the listener can dismiss it.
        mMenuWindow = new SelectPicPopupWindow(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMenuWindow.dismiss();
                // The row's item text is the label that doNoteOperation compares with the string
                // resources.
                doNoteOperation(String.valueOf(parent.getItemAtPosition(position)), combinId, noteId);
            }
        }, combinId, noteId);
        mMenuWindow.showAtLocation((View) findViewById(R.id.main_board_root),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void showPopupComment(int position, String noteId) {
        mCommentNoteId = noteId;
        mComWindow.showAtLocation((View) findViewById(R.id.main_board_root),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced up so typing can start at once; sendComment hides it again.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    private void doNoteOperation(String label, String combinId, String noteId) {
        // When transRepostToNormalNote yields null, nothing happens.
        Note note = Note.transRepostToNormalNote(NoteDao.getNoteByID(noteId));
        if (note == null) {
            return;
        }
        // Both bookmark labels lead to setFavNote, which works out the direction itself from
        // FavoriteDao.
        if (label.equals(getString(R.string.note_add_bookmark)) || label.equals(getString(R.string.note_remove_bookmark))) {
            setFavNote(note, combinId);
        } else if (label.equals(getString(R.string.share_info))) {
            activityToast.show("正在接入中...", Toast.LENGTH_SHORT);
        } else if (label.equals(getString(R.string.note_repost))) {
            Intent intent = new Intent(this, PublishInfoChoiceActivity.class);
            intent.putExtra("from", "返回");
            intent.putExtra("publish_title", getString(R.string.repost_title));
            intent.putExtra("com.torlaren.minhang.yuan.String", note.id);
            startActivity(intent);
        } else if (label.equals(getString(R.string.note_top_title)) || label.equals(getString(R.string.note_cancel_top_title))) {
            setTopNote(note, combinId);
        } else if (label.equals(getString(R.string.common_delete))) {
            deleteNote(note, combinId);
        }
    }

    private void setFavNote(final Note note, final String combinId) {
        // The request asks for the opposite of the local favorite state. The local list changes
        // only after the server call succeeds.
        final boolean fav = !FavoriteDao.isFavorite(note.id);
        registerThread(TaskUtil.executeProtocol(FavoriteProtocol.getFavoriteProtocol(note.id, fav),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errCode, HztException exception) {
                        closeLoadingLayer();
                        if (errCode == 0) {
                            if (fav) {
                                FavoriteDao.insert(note.id);
                                activityToast.show(R.string.note_bookmark_success, Toast.LENGTH_SHORT);
                            } else {
                                FavoriteDao.remove(note.id);
                                activityToast.show(R.string.note_remove_bookmark, Toast.LENGTH_SHORT);
                            }
                            NotesUpdater.notifyNoteUpdated(combinId, MainBoardActivity.this);
                        } else if (errCode == 404) {
                            activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                            NotesUpdater.removeNoteFromStores(combinId, -1, MainBoardActivity.this, note);
                        } else if (errCode != HztException.STATUS_CANCELED) {
                            activityToast.show(R.string.note_bookmark_failed, Toast.LENGTH_SHORT);
                            onException(errCode, exception, -1);
                        }
                    }
                }));
        showLoadingLayer();
    }

    private void setTopNote(final Note note, final String oldCombinId) {
        // The request carries the note's id and its present on-top state.
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(
                NoteOperationProtocol.getNoteOnTopProtocol(note.id, note.isOnTopNote()),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errCode, HztException exception) {
                        closeProgressBar();
                        if (errCode == 0) {
                            Note newNote = NoteDao.getNoteByID(note.id);
                            Map<String, String> info = new HashMap<String, String>();
                            info.put("id", note.id);
                            // The combined id is rebuilt from the reloaded note's creation time
                            // and id. NotesUpdater gets both old and new ids so timelines can
                            // replace the entry. Example: a changed createAt gives a new combined
                            // id while id and oldId stay equal.
                            info.put("combinId", MiscUtils.getCombinId(newNote.createAt.getTimeInMillis(), note.id));
                            info.put("oldId", note.id);
                            info.put("oldCombinId", oldCombinId);
                            NotesUpdater.notifyNoteOnTopReplaced(info, MainBoardActivity.this);
                        } else if (errCode == 20028) {
                            activityToast.show(R.string.note_top_exceed, Toast.LENGTH_SHORT);
                        } else if (errCode == 403) {
                            activityToast.show(R.string.note_top_permission_denied, Toast.LENGTH_SHORT);
                        } else if (errCode == 404) {
                            activityToast.show(R.string.note_top_not_found, Toast.LENGTH_SHORT);
                            NotesUpdater.removeNoteFromStores(oldCombinId, -1, MainBoardActivity.this, note);
                        } else {
                            activityToast.show(R.string.note_top_failed, Toast.LENGTH_SHORT);
                            onException(errCode, exception, -1);
                        }
                    }
                });
        startProgressBar(R.string.common_processing, t, true);
    }

    private void deleteNote(final Note note, final String combinId) {
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(SubmitNoteProtocol.deleteNote(note.id),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errCode, HztException exception) {
                        closeProgressBar();
                        // 404 is handled like success: the note is gone from the server either
                        // way, so it is removed locally and the deletion announced.
                        if (errCode == 0 || errCode == 404) {
                            activityToast.show(R.string.delete_success, Toast.LENGTH_SHORT);
                            NotesUpdater.removeNoteFromStores(combinId, -1, MainBoardActivity.this, note);
                            NotesUpdater.notifyNoteDeleted(combinId, MainBoardActivity.this);
                        } else if (errCode != HztException.STATUS_CANCELED) {
                            onException(errCode, exception, -1);
                            activityToast.show(R.string.delete_failure, Toast.LENGTH_SHORT);
                        }
                    }
                });
        startProgressBar(R.string.delete_note_process, t, true);
    }

    @Override
    public void sendComment(final String message, EditText editText) {
        if (message == null || message.length() == 0) {
            activityToast.show(R.string.forum_send_null_message, Toast.LENGTH_LONG);
            return;
        }
        // While a send is running this call does nothing; the completion clears the flag whatever
        // the result.
        if (mSending) {
            return;
        }
        mSending = true;
        mComWindow.dismiss();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Copied now, so a later popup for another note can't change which note this comment goes
        // to.
        final String noteId = mCommentNoteId;
        registerThread(TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                Profile profile = ProfileDao.getCurrent();
                // The current place is attached only when the profile has lbs set; otherwise the
                // location is null.
                String loc = profile != null && profile.lbs ? AppLocationManager.getInstance().place : null;
                new CommentsProtocol(noteId, message, loc, null).execute();
                // The comment and then a batch call for just this note run one after the other in
                // the same background task.
                Set<String> ids = new HashSet<String>();
                ids.add(noteId);
                new NoteBatchProtocol(ids, true, false, false).execute();
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                mSending = false;
                closeLoadingLayer();
                if (errCode == 0) {
                    // The combined id is rebuilt from the stored note's creation time and id. With
                    // no stored note no update is announced, but the success toast still shows.
                    Note note = NoteDao.getNoteByID(noteId);
                    if (note != null) {
                        NotesUpdater.notifyNoteUpdated(
                                MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id), MainBoardActivity.this);
                    }
                    activityToast.show(R.string.errcode_success, Toast.LENGTH_SHORT);
                } else {
                    activityToast.show(R.string.publish_failure, Toast.LENGTH_SHORT);
                }
            }
        }));
        showLoadingLayer();
    }

    /** The board's compose menu: each item opens the publish screen of its type. */
    private class BoardMenusListener extends OperateMenusAnimationListener {
        BoardMenusListener(MainBoardActivity activity) {
            super(activity);
        }

        @Override
        public void publishButtonClicked(int position) {
            // The animated menu is hidden before the publish screen opens.
            hideAnimationMenu();
            Intent intent = new Intent(MainBoardActivity.this, PublishInfoActivity.class);
            intent.putExtra("from", "主页");
            // The item position goes in unchanged as the Type extra, so the menu's order decides
            // the publish type.
            intent.putExtra("com.torlaren.minhang.yuan.Type", position);
            startActivity(intent);
        }
    }
}
