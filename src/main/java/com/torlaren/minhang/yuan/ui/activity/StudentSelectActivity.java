/*
 * Lists the students of the class tied to a given user and opens a medal grid, either for one
 * tapped student or, from the right title button, for the whole class. onCreate reads the user id
 * extra and shows cached students at once when a class is already cached, then calls
 * loadStudentData(false). That task resolves the class id (fetching classes if none is cached),
 * rebuilds mUsers from local data, and on completion refreshes the list and starts fetchStudents.
 * When that fetch succeeds it calls loadStudentData(true), which rebuilds the list once more and
 * stops there. mClassId and mUsers are written by the task's execute and read by its completion
 * and the UI.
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
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.StudentSelectAdapter;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class StudentSelectActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Stays null until a cached class is found or the task fetches one; the task's completion
     * finishes the activity if it is still null.
     */
    private String mClassId;
    private ListView mListView;
    private User mUser;
    private TextView emptyListText;
    private TitleActionBar mTitleActionBar;
    
    /**
     * Rows shown by the list; cleared and refilled by both loadLocalData and the task's execute,
     * then handed to the adapter with setItems.
     */
    private List<StudentSelectAdapter.StudentItem> mUsers = new ArrayList<StudentSelectAdapter.StudentItem>();
    private StudentSelectAdapter mMemberAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.student_select_activity);
        // When mInitViewFail is set, setup stops here and no views are bound.
        if (mInitViewFail)
            return;
        
        Bundle extras = getIntent().getExtras();
        String userId = null;
        if (extras != null) {
            userId = extras.getString("com.torlaren.minhang.medal_grid.class_user_id");
            mUser = UserDao.getUserByID(userId);
        }

        // The user id must be passed and must also exist locally, since the class lookup below
        // needs mUser.
        if (userId == null || mUser == null) {
            finish();
            return;
        }
        
        curTitle = getString(R.string.student_select_title);
        
        mTitleActionBar = (TitleActionBar)findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBar(1, preTitle,
                preTitlePicId, this.curTitle, getString(R.string.student_select_medaling_btn_text));
        mTitleActionBar.setTitleActionBarListener(this);
        
        mListView = (ListView) findViewById(R.id.member_list);
        mMemberAdapter = new StudentSelectAdapter(this);
        mListView.setAdapter(mMemberAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position with no user ignores the click.
                User usr = mMemberAdapter.getStudentUser(position);
                if(usr != null) {
                    Intent intent = new Intent(StudentSelectActivity.this, MedalGridActivity.class);
                    // Type 2 with a student id is sent for a single student; the right title
                    // button sends type 3 with no student id.
                    intent.putExtra("com.torlaren.minhang.yuan.Type", 2);
                    intent.putExtra("com.torlaren.minhang.medal_grid.student_id", usr.id);
                    intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", mUser.id);
                    startActivityWithTitle(intent, curTitle);
                }
            }
        });

        emptyListText = (TextView) findViewById(R.id.empty_list);
        emptyListText.setText(R.string.student_select_list_empty);
        
        // mClassId stays null when no class is cached for this user; the background task then
        // fetches the class from the server.
        ClassEntity c = ClassDao.getClassByUserId(mUser.id);
        if (c != null) {
            mClassId = c.id;
        } else {
            mClassId = null;
        }

        // Cached students are shown first, so the list is not empty while the refresh runs.
        if (mClassId != null) {
            loadLocalData();
        }
        loadStudentData(false);
    }

    private void loadLocalData() {
        if (mClassId == null) {
            finish();
            return;
        }
        
        List<Student> students = StudentDao.getStudentsByClassId(mClassId);
        mUsers.clear();
        for (Student stu : students) {
            String id = stu.userId;
            // Students with an empty user id, or whose user is not stored locally, are left out of
            // the list.
            if (id.length() > 0) {
                User user = UserDao.getUserByID(id);
                if (user != null) {
                    mUsers.add(mMemberAdapter.new StudentItem(stu.name, user));
                }
            }
        }
        
        if (mUsers.size() > 0) {
            emptyListText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mMemberAdapter.setItems(mUsers);
            mMemberAdapter.notifyDataSetChanged();
        } else {
            mListView.setVisibility(View.GONE);
            emptyListText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * localOnly true skips fetchStudents after display. Without it, each successful fetch would
     * start another fetch. The sequence is onCreate → loadStudentData(false) → fetchStudents →
     * loadStudentData(true) → end.
     */
    private void loadStudentData(final boolean localOnly) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                // With no class id, classes are fetched and the lookup is repeated; a second miss
                // returns with mClassId still null.
                if (mClassId == null) {
                    ClassProtocol.getFetchMyClassProtocol().execute();
                    ClassEntity c = ClassDao.getClassByUserId(mUser.id);
                    if (c == null) {
                        return;
                    } else {
                        mClassId = c.id;
                    }
                } 
                List<Student> students = StudentDao.getStudentsByClassId(mClassId);
                mUsers.clear();
                for (Student stu : students) {
                    String id = stu.userId;
                    if (id.length() > 0) {
                        User user = UserDao.getUserByID(id);
                        if (user != null) {
                            mUsers.add(mMemberAdapter.new StudentItem(stu.name, user));
                        }
                    }
                }
                
            }
        }, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException exception) {
                StudentSelectActivity.this.closeProgressBar();
                // Runs whatever the result code is. A class id that is still null means even the
                // fetched classes have none for this user, so the screen closes.
                if (mClassId == null) {
                    finish();
                } else {
                    if (mUsers.size() > 0) {
                        emptyListText.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        mMemberAdapter.setItems(mUsers);
                        mMemberAdapter.notifyDataSetChanged();
                    } else {
                        mListView.setVisibility(View.GONE);
                        emptyListText.setVisibility(View.VISIBLE);
                    }
                    
                    if (! localOnly) {
                        fetchStudents();
                    }
                }
            }
        });
        
        // The progress bar appears only while nothing is listed yet; with cached rows the refresh
        // happens without it.
        if (this.mUsers == null || this.mUsers.size() <= 0) {
            startProgressBar(R.string.student_select_loading, thread);
            this.emptyListText.setVisibility(View.GONE);
        }
        registerThread(thread);
    }
    
    private void fetchStudents() {

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol.getFetchAllProtocol(mClassId), new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException exception) {
                StudentSelectActivity.this.closeProgressBar();
                // Only code 0 reloads the list; any other code goes to onException and leaves the
                // current rows.
                if (code == 0) {
                    loadStudentData(true);
                } else {
                    onException(code, exception, -1);
                }
            }
            
        });
        if (this.mUsers == null || this.mUsers.size() <= 0) {
            startProgressBar(R.string.student_select_loading, thread);
            this.emptyListText.setVisibility(View.GONE);
        }
        this.registerThread(thread);
    }
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Left closes the screen; right opens the grid for the class as a whole, passing only the
        // class user id.
        if(clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if(clicked == TitleActionBar.TitleButton.RIGHT) {
            Intent it = new Intent(this, MedalGridActivity.class);
            it.putExtra("com.torlaren.minhang.yuan.Type", 3);
            it.putExtra("com.torlaren.minhang.medal_grid.class_user_id" , mUser.id);
            startActivityWithTitle(it,curTitle);
        }
    }
}
