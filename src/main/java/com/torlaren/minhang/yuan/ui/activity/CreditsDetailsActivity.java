/*
 * Shows one user's credits history for a selectable period and pages in more rows with
 * pull-to-load. onCreate looks up the user from the intent extras and closes the screen if none is
 * found. It then builds three lookup maps linking menu titles, type codes and menu positions, and
 * issues the first load. Menu picks and load-more both go through getDailyPoints, which interrupts
 * a running task and starts a LoadDataTask. The task fills mPointDatas from mUserID, mType and
 * mCurPage, and its completion hands those rows to the adapter. mCleanData, mIsLoadMore and
 * mCurPage are shared across these steps and rolled back when a load is interrupted or fails.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.CreditsDetailsData;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CreditsProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.activity.bases.MagicMenuBaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.CreditsDetailAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.MagicMenu;
import com.torlaren.minhang.yuan.ui.widget.TitleBarPopupWindow;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditsDetailsActivity extends MagicMenuBaseActivity {
    /**
     * Menu title to type code.
     */
    private Map<String, Integer> mMenuDatasMap = new HashMap<String, Integer>();
    /**
     * Type code to menu title, the inverse of mMenuDatasMap.
     */
    private Map<Integer, String> mMenuMap = new HashMap<Integer, String>();
    /**
     * Menu title to its position in the popup menu, used to preselect the entry for the incoming
     * type.
     */
    private Map<String, Integer> mPositionMap = new HashMap<String, Integer>();
    private  String[] mCreditsType;

    private ImageView mIv_userIcn;
    private TextView mTv_userName;
    private TextView mTv_none;

    private List<CreditsDetailsData> mPointDatas = new ArrayList<CreditsDetailsData>();

    private PullToRefreshListView mListView;
    private CreditsDetailAdapter mAdapter;
    private TaskUtil.TaskThread mLoadLocalDataTask;
    /**
     * Zero-based page asked for by the next load. Load-more increments it, and it steps back when
     * that load is interrupted or fails.
     */
    private int mCurPage = 0;
    /**
     * When true, the next completed load is passed to the adapter as a fresh start and the list
     * scrolls to the top. It is reset after use.
     */
    private boolean mCleanData = false;
    /**
     * Set while a load-more request is pending, so repeated pull-ups do not advance the page
     * twice.
     */
    private boolean mIsLoadMore = false;
    private boolean mIsFromMyCredits = false;

    private RelativeLayout mView;
    private int position;
    private String mUserID;
    private int mType;
    private ImageView imageTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_detail_activity);
        Bundle extras = getIntent().getExtras();
        User user = null;
        if (extras != null) {
            mUserID = extras.getString("com.torlaren.minhang.yuan.String");
            // Defaults to code 1 when the extra is absent.
            mType = extras.getInt("com.torlaren.minhang.yuan.flag", 1);
            if (mUserID != null) {
                user = UserDao.getUserByID(mUserID);
            }
        }
        // Without a known user nothing is set up, and finish() is the only action on this path.
        if (user == null) {
            finish();
        }else {
            initStringRes();
            getMenuPosition();
            // titleActionBar
            getTitleActionBar(R.id.point_details_title);
            // Preselects the menu entry for the incoming type. For example, type 4 maps to
            // mCreditsType[2], whose position is 2. A positive type must be one of the five codes
            // mapped in initStringRes for these lookups to succeed.
            if (mType > 0) {
                curTitle = mMenuMap.get(mType);
                position = mPositionMap.get(curTitle);
            }
            mTitleActionBar.setTitleActionBar(1, getString(R.string.common_back), preTitlePicId, curTitle, getString(R.string.credits_reg));
            initTitleMenu(R.id.point_details_title, mCreditsType, new TitleBarPopupWindow.MenuItemOnClickListener() {
                @Override
                public void onClick(MagicMenu menu, String title, int position) {
                    String titleName = mCreditsType[position];
                    if (titleName != null && titleName.length() > 0) {
                        curTitle = titleName;
                        mType = mMenuDatasMap.get(curTitle);
                        mTitleActionBar.setMiddleText(curTitle);

                        // A period switch restarts paging from page 0 and marks the rows as a
                        // fresh list. Code 1 turns pull-to-load off, and other codes turn it on.
                        mCleanData = true;
                        mCurPage = 0;

                        if (mType == 1) {
                            mListView.setPullLoadEnable(false);
                        } else {
                            mListView.setPullLoadEnable(true);
                        }
                        getDailyPoints();
                        // Set again because getDailyPoints clears mCleanData when it interrupts a
                        // running load, and the new period's rows must still start a fresh list.
                        mCleanData = true;
                    }
                }
            }, position);

            mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {

                @Override public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {

                    if (clicked == TitleActionBar.TitleButton.LEFT) {

                        onBackPressed();
                        return;
                    } else if (clicked == TitleActionBar.TitleButton.MIDDLE) {

                        mTitleActionBar.showMenu();
                    } else if (clicked == TitleActionBar.TitleButton.RIGHT) {

                        startWebViewActivity();
                        mTitleActionBar.hideMenu();
                    }
                }
            });
            // ---titleActionBar
            imageTrack = (ImageView) findViewById(R.id.credits_details_track);
            mView = (RelativeLayout) findViewById(R.id.point_detail_desc);
            mTv_userName = (TextView) findViewById(R.id.point_detail_user_name);
            mIv_userIcn = (ImageView) findViewById(R.id.point_detail_user_icn);
            ImageLoader.loadUserIcon(mIv_userIcn, this, user);
            EmotionManager.dealContent(mTv_userName, user.getFullName());
            mView.setVisibility(View.VISIBLE);
            mTv_none = (TextView) findViewById(R.id.point_detail_none_record);
            mListView = (PullToRefreshListView) findViewById(R.id.point_details_list);

            mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override public void onRefresh() {
                    // 不需要刷新，数据由服务器端发过来
                }

                // The flag blocks a second pull while one page is loading. The completion clears
                // it, or getDailyPoints clears it if that load is interrupted.
                @Override public void onLoadMore() {
                    if (!mIsLoadMore) {
                        mCurPage++;
                        getDailyPoints();
                        mIsLoadMore = true;
                    }
                }

            });

            mAdapter = new CreditsDetailAdapter();
            mListView.setAdapter(mAdapter);
            // 关闭下拉刷新
            mListView.setPullRefreshEnable(false);
            if (mType == 1) {
                mListView.setPullLoadEnable(false);
            }else {
                mListView.setPullLoadEnable(true);
            }
            mCleanData = true;
            getDailyPoints();
        }
    }

    /**
     * Reads the five detail-menu titles and maps them both ways to type codes: index 0 with 1, 1
     * with 5, 2 with 4, 3 with 3 and 4 with 2. These are the same codes CreditsActivity passes in,
     * so an incoming type resolves to its title.
     */
    private void initStringRes() {
        mCreditsType = HztApp.context.getResources().getStringArray(R.array.credits_detail_array);
        mMenuDatasMap.put(mCreditsType[0], 1);
        mMenuMap.put(1, mCreditsType[0]);
        mMenuDatasMap.put(mCreditsType[1], 5);
        mMenuMap.put(5, mCreditsType[1]);
        mMenuDatasMap.put(mCreditsType[2], 4);
        mMenuMap.put(4, mCreditsType[2]);
        mMenuDatasMap.put(mCreditsType[3], 3);
        mMenuMap.put(3, mCreditsType[3]);
        mMenuDatasMap.put(mCreditsType[4], 2);
        mMenuMap.put(2, mCreditsType[4]);
    }

    /**
     * Records each title's menu position. Since initStringRes tied array index i to a code, this
     * gives each title back its own index. For example, code 2 is title index 4, so its position
     * is 4.
     */
    private void getMenuPosition() {
        String total = mMenuMap.get(1);
        String day = mMenuMap.get(2);
        String week = mMenuMap.get(3);
        String month = mMenuMap.get(4);
        String term = mMenuMap.get(5);
        mPositionMap.put(total, 0);
        mPositionMap.put(day, 4);
        mPositionMap.put(week, 3);
        mPositionMap.put(month, 2);
        mPositionMap.put(term, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    private void startWebViewActivity() {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("com.torlaren.minhang.yuan.flag", 2);
        startActivityWithTitle(i, curTitle, curTitlePicId);
    }

    /**
     * 获取积分详情
     */
    private void getDailyPoints() {
        // Only a live task that is not cancelled gets interrupted, and its pending state is
        // undone. A pending load-more had already advanced mCurPage, so the page steps back, never
        // below 0, and mCleanData is cleared.
        if (mLoadLocalDataTask == null || !mLoadLocalDataTask.isAlive() || mLoadLocalDataTask.isCancelled()) {
            // 没有正在执行的task
        } else {
            // 终止前一个task， 因为此前的的已经没意义了吧……
            mLoadLocalDataTask.interrupt();
            if (mIsLoadMore) {
                mIsLoadMore = false;
                if (mCurPage > 0) {
                    mCurPage--;
                }else {
                    mCurPage = 0;
                }
            }
            if (mCleanData) {
                mCleanData = false;
            }
        }

        // The task and its completion are one object, so the completion reads the same shared
        // fields that the background step filled.
        LoadDataTask loadDataTask = new LoadDataTask();
        mLoadLocalDataTask = TaskUtil.executeProtocol(loadDataTask, loadDataTask.mOnDataLoadDone);
        registerThread(mLoadLocalDataTask);
        showLoadingLayer();
    }

    /**
     * Task for loading personal details data
     * 
     */
    private class LoadDataTask extends AbstractTask {
        public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                if (errCode == 0) {
                    // The adapter receives the page together with mCleanData, which is reset only
                    // after this call.
                    mAdapter.setAdapterData(mPointDatas, mCleanData);
                    if (mAdapter.getCount() > 0) {
                        mTv_none.setVisibility(View.GONE);
                        mView.setVisibility(View.VISIBLE);
                        imageTrack.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.VISIBLE);
                    }else {
                        mTv_none.setVisibility(View.VISIBLE);
                        mView.setVisibility(View.GONE);
                        imageTrack.setVisibility(View.GONE);
                        mListView.setVisibility(View.GONE);
                    }
                    // Fewer than 10 rows counts as the last page, so pull-to-load stops. A full
                    // page turns it back on, except for code 1.
                    if (mPointDatas.size() < 10) {
                        mListView.setPullLoadEnable(false);
                    }else {
                        if (mType != 1) {
                            mListView.setPullLoadEnable(true);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    if (mCleanData) {
                        mCleanData = false;
                        mListView.setSelection(0);
                    }
                    if (mIsLoadMore) {
                        mIsLoadMore = false;
                    }
                } else {
                    closeLoadingLayer();
                    // A failed load-more gives back its page, so the next pull asks for the same
                    // page again.
                    if (mIsLoadMore) {
                        mIsLoadMore = false;
                        if (mCurPage > 0) {
                            mCurPage--;
                        }
                    }

                    onException(errCode, exception, -1);
                }
                closeLoadingLayer();
                // Cleared after every completion, so leftover rows are not handed to the adapter
                // again.
                mPointDatas.clear();
            }

        };

        /**
         * Runs on the task thread and reads mUserID, mType and mCurPage when it runs, not when the
         * task was created. The result replaces mPointDatas for the completion to use.
         */
        @Override
        public void execute() throws Exception {

            CreditsProtocol creditsProtocol = CreditsProtocol.getCreditsDetails(mUserID, mType, mCurPage, -1, false);
            creditsProtocol.execute();
            mPointDatas = creditsProtocol.getTeacherCreditsDetailsData();

        }

    }

}
