/*
 * Lists credits for the class passed in, one credits type at a time, with the type chosen from a
 * title popup menu. onCreate reads the user type and class, maps each menu title to a type code,
 * sets up the title bar and the list, and starts the first load. Each load runs CreditsProtocol in
 * the background, reads the stored credits back from CreditsDao and hands a copy to the adapter.
 * Choosing another menu entry interrupts the previous load and starts a new one, and tapping a row
 * opens the details screen for permitted profiles.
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
import com.torlaren.minhang.yuan.ui.adapter.ParentsCreditsAdapter;
import com.torlaren.minhang.yuan.ui.widget.MagicMenu;
import com.torlaren.minhang.yuan.ui.widget.TitleBarPopupWindow;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentsCreditsActivity extends MagicMenuBaseActivity {
    /**
     * Credits type code sent with each load; 1 matches the first menu entry, and menu clicks
     * replace it through mMenuDatasMap.
     */
    private int mCreditsType = 1;
    /**
     * User type from the flag extra; only 4 makes a load fetch anything.
     */
    private int mUserType = 0;
    private ClassEntity cls;
    private String mClassId;
    private ParentsCreditsAdapter mAdapter;
    /**
     * Current load thread, kept so that the next load can interrupt it.
     */
    private TaskUtil.TaskThread mLoadLocalDataTask;
    /**
     * Filled on the worker thread, then cleared by the completion once the adapter has taken a
     * copy.
     */
    private List<Credits> mCreditses = new ArrayList<Credits>();
    private String[] mCreditsTypeStr; // 积分方向名字
    /**
     * Maps each menu title to its credits type code.
     */
    private Map<String, Integer> mMenuDatasMap = new HashMap<String, Integer>();
    private TextView mTvCreditsNone;
    private ListView mListView;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_activity);
        // 获取传递过来的用户类型
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mUserType = b.getInt("com.torlaren.minhang.yuan.flag", 0);
            // Type 4 needs a class id, and an empty or missing one closes the screen; for other
            // types cls stays null and loads do no work.
            if (mUserType == 4) {
                mClassId = b.getString("com.torlaren.minhang.yuan.String");
                if (mClassId == null || mClassId.length() <= 0) {
                    finish();
                    return;
                }
                cls = ClassDao.getClassById(mClassId);
            }
        }

        initStringRes();
        // The first menu entry and type 1 are paired in initStringRes, so the title and the type
        // start in step.
        curTitle = mCreditsTypeStr[0];
        mCreditsType = 1;
        getTitleActionBar(R.id.credits_title);
        mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId,
                curTitle, getString(R.string.credits_reg));
        initTitleMenu(R.id.credits_title, mCreditsTypeStr, new TitleBarPopupWindow.MenuItemOnClickListener() {
            
            @Override
            public void onClick(MagicMenu menu, String itemStr, int indext) {
                String titleName = mCreditsTypeStr[indext];
                if(titleName != null && titleName.length() > 0){
                    curTitle = titleName;
                    mTitleActionBar.setMiddleText(titleName);
                    // The code is looked up by title text; for example, index 1 gives type 5 and
                    // index 4 gives type 2.
                    mCreditsType = mMenuDatasMap.get(titleName).intValue();
                    getTeacherCreditsList();

                }
            }
        }, 0);

        mTitleActionBar.setTitleActionBarListener(this);

        Profile mProfile = ProfileDao.getCurrent();
        mListView = (ListView) findViewById(R.id.lv_credits);
        
        mTvCreditsNone = (TextView)findViewById(R.id.credits_tv_none_credits_toast);

        mAdapter = new ParentsCreditsAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.GONE);
        
        // Rows are clickable only for profiles that manage a school or have a non-empty chargeOf
        // list.
        if ((null != mProfile) && (mProfile.isManagingSchool() || mProfile.chargeOf.size() > 0)) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Credits c = (Credits) mAdapter.getItem(arg2);
                    if (null != c) {
                        startCreditsActivity(c.userId, mCreditsType);
                    }
                }
            });
        }
        getTeacherCreditsList();
    }
    
    /**
     * Needs at least five entries in credits_array; entries 0 to 4 get the codes 1, 5, 4, 3 and 2.
     */
    private void initStringRes() {
        mCreditsTypeStr = getResources().getStringArray(R.array.credits_array);
        mMenuDatasMap.put(mCreditsTypeStr[0], 1);
        mMenuDatasMap.put(mCreditsTypeStr[1], 5);
        mMenuDatasMap.put(mCreditsTypeStr[2], 4);
        mMenuDatasMap.put(mCreditsTypeStr[3], 3);
        mMenuDatasMap.put(mCreditsTypeStr[4], 2);
    }
    
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;
        case MIDDLE: // 显示弹出菜单
            mTitleActionBar.showMenu();
            break;
        case RIGHT:
            startWebViewActivity();
            mTitleActionBar.hideMenu();
            break;
        default:
            break;
        }
    }
    
    /**
     * Loads credits of the current type for the class user and shows them in the list.
     */
    private void getTeacherCreditsList() {
        // Signals an unfinished previous load to stop before the new one starts, so a quick menu
        // change does not leave it running unasked.
        TaskUtil.TaskThread oldTask = mLoadLocalDataTask;
        if(oldTask != null){
            if(!oldTask.isInterrupted()){
                oldTask.interrupt();
            }
        }

        mLoadLocalDataTask = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                if(mUserType == 4){
                    CreditsProtocol.getKidCredits(cls.userId, mCreditsType).execute();
                    mCreditses = CreditsDao.getAllCredits();
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, HztException exception) {
                if (0 == errorCode) {
                    // A copy is handed over because mCreditses is cleared right after.
                    mAdapter.loadCreditsData(new ArrayList<Credits>(mCreditses));
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    mCreditses.clear();
                    closeProgressBar();
                } else {
                    closeProgressBar();
                    onException(errorCode, exception, -1);
                }
                
                // Visibility follows the adapter's count, so after a failed load the previous rows
                // stay shown.
                if(mAdapter.getCount() > 0){
                    mListView.setVisibility(View.VISIBLE);
                    mTvCreditsNone.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mTvCreditsNone.setVisibility(View.VISIBLE);
                }
            }
        });
        startProgressBar(R.string.main_menu_processing_loading, mLoadLocalDataTask);
    }
    
    /**
     * Opens the details screen using the same extra keys this activity reads, passing the row's
     * user id and the selected type.
     */
    private void startCreditsActivity(String userId, int creditsType) {
        Intent i = new Intent(this, ParentsCreditsDetailsActivity.class);
        i.putExtra("com.torlaren.minhang.yuan.String", userId);
        i.putExtra("com.torlaren.minhang.yuan.flag", creditsType);
        startActivityWithTitle(i, curTitle, curTitlePicId);
    }

    private void startWebViewActivity() {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("com.torlaren.minhang.yuan.flag", 2);
        startActivityWithTitle(i, curTitle, curTitlePicId);
    }
}
