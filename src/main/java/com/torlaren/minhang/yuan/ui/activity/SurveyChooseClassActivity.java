/*
 * Lets the user pick classes for a survey and returns the picked class user ids to the caller. The
 * starting selection arrives in EXTRA_CLASS_USER_ID_LIST. fetchMyClasses builds the class list
 * from local data according to the profile's role. If that list is empty on the first try,
 * refreshClasses fetches from the server and on success calls fetchMyClasses(true) once to show
 * whatever is then cached. The adapter holds the live selection: currentSelectedIds copies it in
 * onPause and onRestoreInstanceState and gives it back in onResume, and the right button returns
 * it with RESULT_OK.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.SurveyChooseClassAdapter;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class SurveyChooseClassActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    /**
     * The same key carries the incoming selection and the selection returned in the result intent.
     */
    public static final String EXTRA_CLASS_USER_ID_LIST = "survey.class_id_list";
    private static final String SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST = "saved.bundle.key.class_user_id_list";
    
    private TitleActionBar mTitleActionBar;
    
    private ListView mClassListView;
    private SurveyChooseClassAdapter mAdapter;
    
    private Profile mProfile;
    
    /**
     * Selection kept across pauses and recreation; it comes from the intent, the saved state, or
     * the adapter in onPause.
     */
    private ArrayList<String> currentSelectedIds;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_choose_class_activity);
        if(mInitViewFail) return;
        
        Bundle extra = getIntent().getExtras();
        if(extra == null) {
            finish();
            return;
        }
        
        mProfile = ProfileDao.getCurrent();
        currentSelectedIds = extra.getStringArrayList(EXTRA_CLASS_USER_ID_LIST);

        curTitle = getString(R.string.survey_choose_class_title);
        
        mTitleActionBar = (TitleActionBar) findViewById(R.id.survey_choose_class_title);
        mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.common_ok));
        mTitleActionBar.setTitleActionBarListener(this);
        
        mAdapter = new SurveyChooseClassAdapter(this);
        // The starting selection is handed to the adapter before any class rows are loaded.
        mAdapter.setSelectedIds(currentSelectedIds);
        
        mClassListView = (ListView) findViewById(R.id.survey_choose_class_list);
        mClassListView.setAdapter(mAdapter);
        mClassListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.itemClicked(view, position);
            }
        });
        
        fetchMyClasses(false);
    }
    
    private void fetchMyClasses(boolean localOnly) {
        List<ClassEntity> classes;
        // Managing-school and doctor profiles get the school's classes. Other profiles get only
        // the classes of the user ids in chargeOf, and ids with no cached class are skipped.
        if(mProfile.isManagingSchool() || mProfile.isDoctor()) {
            classes = ClassDao.getSchoolClasses(false);
        } else {
            classes = new ArrayList<ClassEntity>();
            if(mProfile.hasChargeOf()) {
                for(String userid : mProfile.chargeOf) {
                    ClassEntity ce = ClassDao.getClassByUserId(userid, false);
                    if(ce != null) {
                        classes.add(ce);
                    }
                }
            }
        }
        
        // Only the first pass (localOnly false) with an empty list goes to the server. After a
        // refresh, localOnly is true, so an empty result is shown instead of fetching again.
        if(localOnly == false && (classes == null || classes.size() <= 0)) {
            refreshClasses();
        } else {
            updateAdapter(classes);
        }
    }
    
    private void refreshClasses() {
        ClassProtocol protocol;
        // Only managing-school profiles fetch by school id; doctors and all others fetch their own
        // classes.
        if(mProfile.isManagingSchool()) {
            protocol = ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId());
        } else {
            protocol = ClassProtocol.getFetchMyClassProtocol();
        }

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                // The progress bar closes on both outcomes; on failure onException handles the
                // code and the list keeps its current rows.
                closeProgressBar();
                if(code == 0) {
                    fetchMyClasses(true);
                } else {
                    onException(code, exception, -1);
                }
            }
        });
        
        startProgressBar(R.string.common_processing, thread);
    }
    
    private void updateAdapter(List<ClassEntity> classes) {
        // Form masters also get loadMasterClasses, in addition to the two roles that read school
        // classes.
        if(mProfile.isManagingSchool() || mProfile.isDoctor()
                || mProfile.isFormMaster()) {
            mAdapter.loadMasterClasses(classes);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.loadClasses(classes);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setRightButtonState(boolean enabled) {
        mTitleActionBar.setRightButtonClickable(enabled);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        mAdapter.setSelectedIds(currentSelectedIds);
        mAdapter.notifyDataSetChanged();
        
        // OK is enabled only when at least one id is selected.
        setRightButtonState(currentSelectedIds.size() > 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Copying the adapter's selection here lets onResume restore it after another screen has
        // covered this one.
        currentSelectedIds = mAdapter.getSelectedIds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(outState != null) {
            // The adapter's selection is saved because it reflects taps that have not yet been
            // copied into currentSelectedIds.
            outState.putStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST, mAdapter.getSelectedIds());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart and before onResume, so the restored list is the one
        // onResume applies.
        currentSelectedIds =  savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                // Cancelling returns no data, so the caller keeps its previous selection.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case RIGHT:
                Intent intent = new Intent();
                ArrayList<String> selected = mAdapter.getSelectedIds();
                intent.putStringArrayListExtra(EXTRA_CLASS_USER_ID_LIST, selected);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }
}
