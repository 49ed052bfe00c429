/*
 * Lists the current school's classes for a school manager, or the user's own classes otherwise,
 * under a header showing the count and above the school name. onCreate fills the list from
 * ClassDao at once. Each onResume runs a background task that fetches the school and then the
 * matching class list from the server, and on success rereads the classes through ClassDao.
 * Tapping the school row or a class opens UserTimelineActivity with that entry's user id. The
 * archived-classes link is visible only to managers.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ClassListAdapter;

import java.util.List;

public class ClassListActivity extends BaseActivity {

    private ClassListAdapter mAdapter;

    private ListView mListView;
    private TextView mTextHeader;
    private TextView mTextEmpty;
    private TextView mTextSchool;
    private Profile mProfile;
    /**
     * Set from the local store in onCreate and replaced by the server result in loadClasses. While
     * it is null the school row ignores taps.
     */
    private School mUserSchool;

    private TextView mArchivedClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_list_activity);

        if(mInitViewFail) return;

        mProfile = ProfileDao.getCurrent();
        curTitle=this.getString(R.string.class_list_title_text);

        mListView = (ListView) findViewById(R.id.classes_list);
        mTextHeader = (TextView) findViewById(R.id.class_list_header);
        mTextEmpty = (TextView) findViewById(R.id.class_list_empty);
        mTextSchool = (TextView) findViewById(R.id.tv_school_item);

        mArchivedClass = (TextView)findViewById(R.id.archived_class);

        // Only school managers see the archived-classes entry; the click listener is attached
        // either way.
        if (mProfile.isManagingSchool()) {
            mArchivedClass.setVisibility(View.VISIBLE);
            } else {
            mArchivedClass.setVisibility(View.GONE);
        }
        mArchivedClass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClassListActivity.this, ArchivedClass.class);
                startActivityWithTitle(intent, curTitle);
            }
        });

        // Local lookup so the name appears before the fetch; getClasses sets the name again
        // afterwards.
        mUserSchool = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
        if (mUserSchool != null) {
            mTextSchool.setText(mUserSchool.getName());
        }

        RelativeLayout schoolItem = (RelativeLayout) findViewById(R.id.class_list_school_item);
        schoolItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserSchool == null) return;
                Intent intent = new Intent(ClassListActivity.this, UserTimelineActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", mUserSchool.userId);

                startActivityWithTitle(intent, curTitle);
            }
        });

        // 初始化Adapter
        mAdapter = new ClassListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClassListAdapter.ClassListItem cli = mAdapter.getItem(position);
                Intent intent = new Intent(ClassListActivity.this, UserTimelineActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", cli.userId);
                startActivityWithTitle(intent, curTitle);
            }
        });

        // Fills the list from cached data right away, so it is not blank while the fetch started
        // in onResume runs.
        getClasses();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first display, so the server fetch repeats every time the screen
        // comes back to the front.
        loadClasses();
    }

    private void loadClasses() {
        // Runs through TaskUtil rather than inline. It fetches the school first and returns early
        // without fetching classes when none comes back. Otherwise it picks the school-wide or
        // personal class request the same way getClasses picks its query.
        AbstractTask task = new AbstractTask() {
            @Override
            public void execute() throws Exception {
                SchoolProtocol sp= SchoolProtocol.getFetchProtocol();
                sp.execute();
                mUserSchool = sp.getMySchool();
                if (mUserSchool == null)
                    return;
                if (mProfile.isManagingSchool()) { // 学校管理员
                    ClassProtocol cp = ClassProtocol.getFetchClassBySchoolProtocol(mUserSchool.id);
                    cp.execute();
                } else {
                    ClassProtocol cp = ClassProtocol.getFetchMyClassProtocol();
                    cp.execute();
                }
            }
        };

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errcode, HztException e) {
                // On success the list is rebuilt from ClassDao; failures are passed to
                // onException.
                if (errcode == 0) {
                    getClasses();
                } else {
                    onException(errcode, e, -1);
                }
                // The loading layer closes after both outcomes.
                closeLoadingLayer();
            }
        });
        showLoadingLayer();
        registerThread(thread);
    }

    /**
     * Uses the same manager check as loadClasses, so the rows read match the kind of list that was
     * fetched.
     */
    private void getClasses() {
        List<ClassEntity> classes;
        if (mProfile.isManagingSchool()) { // 学校管理员
            classes = ClassDao.getSchoolClasses(true);
        } else {
            classes = ClassDao.getMyClasses(true);
        }
        mAdapter.loadClasses(classes);
        mAdapter.notifyDataSetChanged();

        // count stays 0 for an empty list, which shows the empty message and the plural header.
        // For example 1 class selects the singular format, while 0 or 3 select the plural one.
        int count = 0;
        if (mAdapter.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mTextEmpty.setVisibility(View.GONE);
            count = mAdapter.getCount();
        } else {
            mListView.setVisibility(View.GONE);
            mTextEmpty.setVisibility(View.VISIBLE);
        }
        int res = R.string.class_list_header_format_pl;
        if (count == 1) {
            res = R.string.class_list_header_format;
        }

        mTextHeader.setText(getString(res, count));

        // The name is refreshed here because loadClasses may have replaced mUserSchool with the
        // server's copy.
        if (mUserSchool != null) {
            mTextSchool.setText(mUserSchool.getName());
        }
    }
}
