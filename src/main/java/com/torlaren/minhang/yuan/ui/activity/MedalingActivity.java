/*
 * Lists the medal records of one student or of one medal in a pull-to-refresh list, loading in two
 * stages. doRefresh lets only one load run at a time by checking a flag under REFRESH_LOCK. It
 * chooses a forward, backward or normal mode from its since and until arguments and runs the
 * protocol. On success refreshOnCompletion starts reloadTask, which reads the records from
 * MedalingDao for that mode. reloadOnCompletion then replaces or appends the records in the
 * adapter, turns off load-more after a short page, and calls finishLoading, which clears the flag.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.MedalDao;
import com.torlaren.minhang.yuan.dao.MedalingDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.Medaling;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.MedalProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.MedalingAdapter;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class MedalingActivity extends BaseActivity {
    private PullToRefreshListView mListView;

    private int type;
    private String mUserId;
    private String mMedalId;
    private String mClassUserId;

    /**
     * Set by doRefresh and cleared once the protocol completes; onCreate uses it to attach the
     * first progress bar.
     */
    private TaskUtil.TaskThread mRunnerThread;

    /**
     * Guards only the refreshing flag, so checking and setting it happen as one step.
     */
    private Object REFRESH_LOCK = new Object();

    private boolean refreshing = false;

    /**
     * Set in doRefresh, read by reloadTask and reloadOnCompletion, and reset after each load.
     */
    private Integer mRefreshingType = TYPE_NOT_REFRESHING;
    private static final int TYPE_NOT_REFRESHING = 0;
    private static final int TYPE_FORWARD = 1;
    private static final int TYPE_BACKWARD = 2;
    private static final int TYPE_NORMAL = 3;

    /**
     * Once set it is never cleared, so load-more stays off for the rest of the screen's life.
     */
    private Boolean isHideFooterView = false;

    private MedalingAdapter mAdapter;

    public static final int TYPE_STUDENTS_MEDALING = 1;
    public static final int TYPE_MEDAL_MEDALING = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medaling_activity);
        if (mInitViewFail) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // A missing extra throws rather than closing the screen.
            throw new HztException(HztException.CONTENT_ERROR, "No extra.");
        }
        type = bundle.getInt("com.torlaren.minhang.yuan.Type", -1);
        mUserId = bundle.getString("com.torlaren.minhang.medal_grid.student_id");
        mMedalId = bundle.getString("com.torlaren.minhang.medal_grid.medal_id");
        mClassUserId = bundle.getString("com.torlaren.minhang.medal_grid.class_user_id");
        // The title is the student's full name or the medal's name, looked up locally; any other
        // type throws.
        switch (type) {
        case TYPE_STUDENTS_MEDALING:
            User student = UserDao.getUserByID(mUserId);
            curTitle = student.getFullName();
            break;
        case TYPE_MEDAL_MEDALING:
            Medal medal = MedalDao.getMedalById(mMedalId);
            curTitle = medal.name;
            break;
        default:
            throw new HztException(HztException.CONTENT_ERROR, "No such type.");
        }

        TitleActionBar titlebar = (TitleActionBar) findViewById(R.id.title_bar);
        titlebar.setTitleActionBar(3, getString(R.string.common_back), 0,
                curTitle, null);
        titlebar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                if (clicked == TitleActionBar.TitleButton.LEFT) {
                    onBackPressed();
                }
            }
        });

        mListView = (PullToRefreshListView) findViewById(R.id.medaling_list);
        mListView.setPullLoadEnable(true);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                long since;
                // Pulling down asks for records newer than the first item; with an empty list, -1
                // makes this a normal refresh.
                if (mAdapter.getCount() > 0) {
                    since = mAdapter.getItem(0).createAt.getTimeInMillis();
                } else {
                    since = -1;
                }
                doRefresh(since, -1, -1);
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });

        mAdapter = new MedalingAdapter(mUserId, mMedalId);
        mListView.setAdapter(mAdapter);
        // The progress bar is shown only for the first load, and only if doRefresh actually
        // started a thread.
        if (doRefresh(-1, -1, -1) && mRunnerThread != null) {
            startProgressBar(R.string.medal_issuing_loading, mRunnerThread);
        }
    }

    /**
     * A value of -1 means "not given". since wins over until: since 1000 with until -1 gives a
     * forward refresh, and both at -1 give a normal refresh. Returns false without starting
     * anything when a load is already running.
     */
    private boolean doRefresh(long since, long until, int count) {
        synchronized (REFRESH_LOCK) {
            if (refreshing) {
                return false;
            }
            refreshing = true;
        }
        if (since != -1) {
            mRefreshingType = TYPE_FORWARD;
        } else if (until != -1) {
            mRefreshingType = TYPE_BACKWARD;
        } else {
            mRefreshingType = TYPE_NORMAL;
        }
        MedalProtocol protocol = MedalProtocol.getUserMedalMedaling(mUserId, mMedalId, mClassUserId, since, until,
                count);
        mRunnerThread = TaskUtil.executeProtocol(protocol, refreshOnCompletion);
        registerThread(mRunnerThread);
        return true;
    }

    private void loadMore() {
        long until;
        if (mAdapter.getCount() > 0) {
            // Loading more asks for records older than the last item's creation time.
            until = mAdapter.getItem(mAdapter.getCount() - 1).createAt.getTimeInMillis();
        } else {
            until = -1;
        }
        doRefresh(-1, until, -1);
    }

    /**
     * Shared between reloadTask, which fills it, and reloadOnCompletion, which hands it to the
     * adapter and then clears it.
     */
    private List<Medaling> tempItems = new ArrayList<Medaling>();

    /**
     * Runs only after the protocol succeeds, and reads the records from MedalingDao according to
     * mRefreshingType.
     */
    private AbstractTask reloadTask = new AbstractTask() {
        @Override
        public void execute() throws Exception {
            switch (mRefreshingType) {
            case TYPE_NORMAL:
            case TYPE_FORWARD:
                tempItems = MedalingDao.getMedalingsByUserIdAndMedalId(mUserId, mMedalId);
                int loadSizeForward = tempItems.size();

                // fewer than a full page loaded: nothing more to load
                if (mRefreshingType == TYPE_NORMAL && loadSizeForward < 49) {
                    isHideFooterView = true;
                }
                break;
            case TYPE_BACKWARD:
                // The backward read uses the adapter's last displayed time, not the until passed
                // to doRefresh; -1 yields an empty list.
                long until = mAdapter.getLastDisplayedCreateAt();
                if (until != -1) {
                    tempItems = MedalingDao.getMedalingsByUserIdAndMedalId(mUserId, mMedalId, until);
                    int loadSizeBackward = tempItems.size();
                    // For example, 30 older records is fewer than 49, so load-more is turned off.
                    if (loadSizeBackward < 49) {
                        isHideFooterView = true;
                    }
                }
                else {
                    tempItems = new ArrayList<Medaling>();
                }
                break;
            }
        }
    };

    private TaskUtil.ProtocolCompletion reloadOnCompletion = new TaskUtil.ProtocolCompletion() {
        @Override
        public void onComplete(int resultCode, HztException e) {
            // Normal and forward loads replace the list, while backward loads append to it.
            switch (mRefreshingType) {
            case TYPE_NORMAL:
            case TYPE_FORWARD:
                mAdapter.setItems(tempItems);
                break;
            case TYPE_BACKWARD:
                mAdapter.appendItems(tempItems);
                break;
            }
            mAdapter.notifyDataSetChanged();
            if (isHideFooterView) {
                mListView.setPullLoadEnable(false);
            }
            finishLoading();

            // Resetting the mode here marks the two-stage load as over.
            mRefreshingType = TYPE_NOT_REFRESHING;
            tempItems.clear();
        }
    };

    private TaskUtil.ProtocolCompletion refreshOnCompletion = new TaskUtil.ProtocolCompletion() {
        @Override
        public void onComplete(int resultCode, HztException e) {
            // On success the second stage starts; on failure the error is reported and the loading
            // state ends here instead.
            if (resultCode == 0) {
                registerThread(TaskUtil.executeProtocol(reloadTask, reloadOnCompletion));
            }
            else {
                onException(resultCode, e, -1);
                finishLoading();
                closeProgressBar();
            }
            mRunnerThread = null;
        }
    };

    /**
     * Stops both list indicators and clears the flag so the next doRefresh may start; the progress
     * bar is closed as well.
     */
    private void finishLoading() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        synchronized (REFRESH_LOCK) {
            refreshing = false;
        }
        closeProgressBar();
    }
}
