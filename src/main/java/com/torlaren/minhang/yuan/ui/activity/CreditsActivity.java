/*
 * Shows a ranked credits list for a period picked from a title-bar menu, and opens per-user
 * details from it. onCreate reads the user type from the intent. For type 4 it also requires a
 * class id. It then builds the menu, adapter and row clicks, and starts the first load through
 * getTeacherCreditsList. Each menu pick maps the chosen title to a type code through mMenuDatasMap
 * and reloads. A load runs a protocol on a background task and refreshes the adapter in its
 * completion. A sequence counter shared by both makes sure only the newest load updates the
 * screen.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.CreditsDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Credits;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CreditsProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.activity.bases.MagicMenuBaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.CreditsAdapter;
import com.torlaren.minhang.yuan.ui.widget.MagicMenu;
import com.torlaren.minhang.yuan.ui.widget.TitleBarPopupWindow;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditsActivity extends MagicMenuBaseActivity {
    private TextView mTvCreditsNone;
    private TaskUtil.TaskThread mLoadLocalDataTask;
    /**
     * 班级ID
     */
    private String mClassId;
    private CreditsAdapter mAdapter;
    private List<Credits> mCreditses;
    private ListView mListView;
    private ClassEntity cls;
    private Map<String, Integer> mMenuDatasMap;
    private String[] mCreditsTypeStr;
    /**
     * Type code sent to the protocol and to the details screen. It starts at 1, the code mapped to
     * the first menu title.
     */
    private int mCreditsType = 1;
    /**
     * User type from the launching intent. Values 1 and 2 choose which protocol loads data, and 4
     * requires a class id and enables row clicks.
     */
    private int mUserType = 0;
    /**
     * Incremented on each load. A completion whose captured value no longer matches it is
     * discarded.
     */
    private int mLoadSeq = 0;

    public CreditsActivity() {
        mCreditses = new ArrayList<Credits>();
        mMenuDatasMap = new HashMap<String, Integer>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //用户类型
            mUserType = extras.getInt("com.torlaren.minhang.yuan.flag", 0);

            // Type 4 callers must pass a non-empty class id. Without one the screen closes before
            // any view is set up.
            if (mUserType == 4) {
                //获得班级ID
                mClassId = extras.getString("com.torlaren.minhang.yuan.String");

                if (mClassId == null || mClassId.length() <= 0) {
                    //参数错误
                    finish();
                    return;
                }
                cls = ClassDao.getClassById(mClassId);
            }
        }
        initStringRes();
        // The first menu entry is the initial selection, so the title and mCreditsType (code 1)
        // must agree with the mapping in initStringRes.
        curTitle = mCreditsTypeStr[0];
        mCreditsType = 0 + 1;
        getTitleActionBar(R.id.credits_title);
        mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.credits_reg));

        initTitleMenu(R.id.credits_title, mCreditsTypeStr, new TitleBarPopupWindow.MenuItemOnClickListener() {
            @Override
            public void onClick(MagicMenu menu, String title, int position) {
                // The position indexes the same array the menu was built from. For example,
                // position 2 gives mCreditsTypeStr[2], which maps to code 4, and the list reloads
                // for that code.
                String titleName = mCreditsTypeStr[position];
                if (titleName != null && titleName.length() > 0) {
                    curTitle = titleName;
                    mTitleActionBar.setMiddleText(curTitle);
                    mCreditsType = mMenuDatasMap.get(curTitle);
                    getTeacherCreditsList();
                }
            }
        }, 0);

        mTitleActionBar.setTitleActionBarListener(this);

        Profile profile = ProfileDao.getCurrent();

        mListView = (ListView) findViewById(R.id.lv_credits);

        mTvCreditsNone = (TextView) findViewById(R.id.credits_tv_none_credits_toast);
        if (profile != null) {

            mAdapter = new CreditsAdapter(this, profile.isManagingSchool());
        } else {

            mAdapter = new CreditsAdapter(this, false);
        }
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.GONE);
        // 只有管委会中的人或用户类型为4时才可以点击
        if ((profile != null && profile.isManagingSchool()) || mUserType == 4) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tapped row opens CreditsDetailsActivity with that row's user id and the
                    // currently selected type code.
                    Credits credits = (Credits) mAdapter.getItem(position);
                    if (credits != null) {
                        startCreditsActivity(credits.userId, mCreditsType);
                    }
                }
            });
        }
        getTeacherCreditsList();
    }

    /**
     * Reads the menu titles and maps each one to its type code: index 0 to 1, 1 to 5, 2 to 4, 3 to
     * 3 and 4 to 2. The array needs at least five entries, and the titles must be distinct, or a
     * later put overwrites an earlier code.
     */
    private void initStringRes() {
        mCreditsTypeStr = getResources().getStringArray(R.array.credits_array);
        mMenuDatasMap.put(mCreditsTypeStr[0], 1);
        mMenuDatasMap.put(mCreditsTypeStr[1], 5);
        mMenuDatasMap.put(mCreditsTypeStr[2], 4);
        mMenuDatasMap.put(mCreditsTypeStr[3], 3);
        mMenuDatasMap.put(mCreditsTypeStr[4], 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton which) {
        // Middle opens the period menu, right opens the rules web page and closes the menu, and
        // left goes back. Other buttons do nothing.
        switch (which) {
            case MIDDLE:
                mTitleActionBar.showMenu();
                break;
            // 积分规则
            case RIGHT:
                startWebViewActivity();
                mTitleActionBar.hideMenu();
                break;
            case LEFT:
                onBackPressed();
                break;
        }
    }

    /**
     * Interrupts any running load, then starts a new one for the current type. The sequence number
     * and type are captured in finals, so the background work and the completion belong to this
     * call even if the user picks another period meanwhile.
     */
    private void getTeacherCreditsList() {
        // 终止正在执行的任务！
        if (mLoadLocalDataTask != null && !mLoadLocalDataTask.isInterrupted()) {
            mLoadLocalDataTask.interrupt();
        }
        final int loadSeq = ++mLoadSeq;
        final int creditsType = mCreditsType;
        final List<Credits> loaded = new ArrayList<Credits>();
        mLoadLocalDataTask = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                // Only user types 1 and 2 fetch data, and for any other type the task adds
                // nothing, so loaded stays empty. In both cases the protocol runs first, then its
                // results are read back in full from CreditsDao.
                if (mUserType == 1) {
                    CreditsProtocol.getTeacherCredits(creditsType).execute();
                    loaded.addAll(CreditsDao.getAllCredits());
                } else if (mUserType == 2) {
                    CreditsProtocol.getClassCredits(creditsType).execute();
                    loaded.addAll(CreditsDao.getAllCredits());
                }
            }
        }, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errCode, HztException exception) {
                // An interrupted older task may still complete. Its rows are dropped here because
                // a newer call has already advanced mLoadSeq.
                if (loadSeq != mLoadSeq) {
                    return;
                }
                mCreditses = loaded;
                if (errCode == 0) {
                    // The adapter receives a new ArrayList, so clearing mCreditses afterwards does
                    // not empty the shown list.
                    mAdapter.loadCreditsData(new ArrayList<Credits>(mCreditses));
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    mCreditses.clear();
                    closeLoadingLayer();
                } else {
                    closeLoadingLayer();
                    onException(errCode, exception, -1);
                }
                // Visibility follows the adapter count. After a failure, rows from the last
                // successful load stay on screen if there were any.
                if (mAdapter.getCount() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mTvCreditsNone.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mTvCreditsNone.setVisibility(View.VISIBLE);
                }
            }
        });
        showLoadingLayer();
    }
    
    /**
     * Passes the user id and type code under the same extra keys that CreditsDetailsActivity
     * reads.
     */
    private void startCreditsActivity(String userId, int type) {
        Intent i = new Intent(this, CreditsDetailsActivity.class);
        i.putExtra("com.torlaren.minhang.yuan.String", userId);
        i.putExtra("com.torlaren.minhang.yuan.flag", type);

        startActivityWithTitle(i, curTitle, curTitlePicId);
    }

    private void startWebViewActivity() {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("com.torlaren.minhang.yuan.flag", 2);
        startActivityWithTitle(i, curTitle, curTitlePicId);
    }

}
