/*
 * Shows the members of a class organisation (the staff in charge and the students bound to user
 * accounts) after checking that the organisation belongs to the current profile's school. onCreate
 * checks the user passed in, finds the views and sets the two visibility flags. It then fills the
 * lists from local data through buildMemberList and updateUi, and finally starts fetchUsers. The
 * background fetch runs the student and staff protocols, and its completion calls buildMemberList
 * and updateUi again, so cached data shows first and is then refreshed. buildMemberList must run
 * before updateUi, which reads mAdminList.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.OrgMemberAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class OrgMemberActivity extends BaseActivity {
    /**
     * Intent extra key holding the id of the organisation user whose members are listed; onCreate
     * finishes the activity when the extra or the bundle is missing.
     */
    public static final String EXTRA_USER_ID = "com.torlaren.yuan.org_member_activity.userid";
    private User mUser;
    private Profile mProfile;
    /**
     * Staff in charge of the organisation with form masters removed; it stays null until
     * buildMemberList first runs, so updateUi must not be called earlier.
     */
    private List<User> mAdminList;
    private List<User> mMemberList = new ArrayList<User>();
    private OrgMemberAdapter mAdminAdapter;
    private OrgMemberAdapter mMemberAdapter;
    /**
     * One item per student that has a bound user id, paired with the student's name; replaced by
     * buildMemberList whenever a class is found.
     */
    private List<OrgMemberAdapter.UserItem> mStuMemberList = new ArrayList<OrgMemberAdapter.UserItem>();

    private View mViewFoldedListContainer;
    private TextView mTextFoldedListHeader;
    private Button mBtnFoldedListHeaderButton;
    private ListView mFoldedListView;

    private View mViewMemberListContainer;
    private TextView mTextListHeader;
    private ListView mListView;
    private TextView mTextListViewNone;

    private View mViewAdminArea;
    private View mViewAdminButtons;
    private Button mBtnAdmin1;
    private Button mBtnAdmin2;
    private View mViewAdminText;
    private TextView mTextAdmin;

    /**
     * String resources for the admin summary and the list header, in singular and plural forms;
     * onCreate sets the class values again for class organisations.
     */
    private int strResAdminFormat = R.string.member_class_admin_all_format;
    private int strResAdminFormatPl = R.string.member_class_admin_all_format_pl;
    private int strResAdminNone = R.string.member_class_admin_none;
    private int strResListHeaderFormat = R.string.member_class_list_header_format;
    private int strResListHeaderFormatPl = R.string.member_class_list_header_format_pl;
    /**
     * True when the profile is a master, an admin or in charge of this class; it decides whether
     * the admin area and student list are shown or the not-admin message replaces them.
     */
    private boolean canSeeStudent = false;
    /**
     * True only when the profile is in charge of this class; in this activity its only use is to
     * feed canSeeStudent.
     */
    private boolean canAddStudent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_member_activity);

        // Skips all setup when the base activity reports that its views failed to initialise.
        if (mInitViewFail) {return;}

        Bundle bundle = getIntent().getExtras();
        if (null == bundle) {
            finish();
            return;
        }

        String userId = bundle.getString(EXTRA_USER_ID);
        if (null == userId) {
            finish();
            return;
        }

        // The do-while(false) lets each failed check call finish() and then break; finish() alone
        // would not stop onCreate, so the break keeps the later steps from running on a rejected
        // user.
        do {
            mUser = UserDao.getUserByID(userId);
            if (null == mUser) {
                finish();
                break;
            }

            mProfile = ProfileDao.getCurrent();

            School school = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
            // Common users are not organisations, so there is no member list to show.
            if (mUser.type == User.TYPE_COMMON) {
                finish();
                break;
            }

            // A school organisation must be the current school itself; any other organisation must
            // have a non-empty top organisation id equal to the current school's user.
            if (mUser.orgType == User.ORG_TYPE_SCHOOL) {
                if (!mUser.id.equals(school.userId)) {
                    finish();
                    break;
                }
            } else {
                if ((null == mUser.topOrgUserId) || (0 >= mUser.topOrgUserId.length()) || !mUser.topOrgUserId.equals(school.userId)) {
                    finish();
                    break;
                }
            }

            curTitle = mUser.getFullName();

            mViewMemberListContainer = findViewById(R.id.member_list_contiainer);

            mViewAdminArea = findViewById(R.id.member_list_admin_area);
            mViewAdminText = findViewById(R.id.member_list_admin_item);
            mTextAdmin = (TextView) findViewById(R.id.member_admin_item_text);
            mViewAdminButtons = findViewById(R.id.member_list_admin_item_buttons);
            mBtnAdmin1 = (Button) findViewById(R.id.member_list_admin_btn_1);
            mBtnAdmin2 = (Button) findViewById(R.id.member_list_admin_btn_2);

            mTextListHeader = (TextView) findViewById(R.id.member_list_header_text);
            mListView = (ListView) findViewById(R.id.member_list);
            mTextListViewNone = (TextView) findViewById(R.id.member_list_none_text);

            mViewFoldedListContainer = findViewById(R.id.member_folded_list_container);
            mTextFoldedListHeader = (TextView) findViewById(R.id.member_folded_list_header_text);
            mBtnFoldedListHeaderButton = (Button) findViewById(R.id.member_folded_list_header_btn);
            mFoldedListView = (ListView) findViewById(R.id.member_folded_list);


            mMemberAdapter = new OrgMemberAdapter(this);
            mListView.setAdapter(mMemberAdapter);

            // Only class organisations continue; every other type finishes the activity in the
            // else branch.
            if (mUser.orgType == User.ORG_TYPE_CLASS) {
                canAddStudent = (null != mProfile) && mProfile.isChargeOf(mUser.id);
                canSeeStudent = (null != mProfile) && (mProfile.isMaster() || mProfile.isAdmin() || canAddStudent);
                
                if (canSeeStudent) {
                    mListView.setVisibility(View.VISIBLE);
                    mTextListViewNone.setVisibility(View.GONE);
                } else {
                    // Without rights the student list is replaced by the not-admin message, and
                    // the folded container shows the staff list directly with its hide button
                    // removed.
                    mListView.setVisibility(View.GONE);
                    mTextListViewNone.setVisibility(View.VISIBLE);
                    mTextListViewNone.setText(R.string.member_class_not_admin);
                    mViewFoldedListContainer.setVisibility(View.VISIBLE);
                    mBtnFoldedListHeaderButton.setVisibility(View.GONE);
                }

                strResAdminFormat = R.string.member_class_admin_all_format;
                strResAdminFormatPl = R.string.member_class_admin_all_format_pl;
                strResAdminNone = R.string.member_class_admin_none;
                strResListHeaderFormat = R.string.member_class_list_header_format;
                strResListHeaderFormatPl = R.string.member_class_list_header_format_pl;
            } else {
                finish();
                break;
            }

            // Fills the lists from local data first, so the screen has content while fetchUsers
            // refreshes it.
            buildMemberList();
            updateUi();

            fetchUsers();

        } while (false);
    }

    /**
     * Pushes mAdminList and mStuMemberList into the views; called once from onCreate and again
     * after each successful fetch. The admin area picks its form by count: zero shows the none
     * text, one or two show the names as buttons, and more shows a clickable summary. For example,
     * 3 admins give the plural format filled with 3.
     */
    private void updateUi() {
        int count = mAdminList.size();
        if (mUser.orgType == User.ORG_TYPE_CLASS) {
            // Plural header unless the count is exactly one, so 1 gives the singular format while
            // 0 or 4 give the plural.
            int strRes = R.string.member_class_folded_list_header_format_pl;
            if (count == 1) {
                strRes = R.string.member_class_folded_list_header_format;
            }
            mTextFoldedListHeader.setText(getString(strRes, count));
        }

        if (canSeeStudent) {
            if (count <= 0) {
                mViewAdminButtons.setVisibility(View.GONE);
                mViewAdminText.setVisibility(View.VISIBLE);
                mTextAdmin.setText(strResAdminNone);
            } else if (count <= 2) {
                mViewAdminText.setVisibility(View.GONE);
                mViewAdminButtons.setVisibility(View.VISIBLE);
                EmotionManager.dealContent(mBtnAdmin1, mAdminList.get(0).getFullName());
                if (count == 2) {
                    mBtnAdmin2.setVisibility(View.VISIBLE);
                    EmotionManager.dealContent(mBtnAdmin2, mAdminList.get(1).getFullName());
                } else {
                    mBtnAdmin2.setVisibility(View.GONE);
                }
            } else {
                mViewAdminButtons.setVisibility(View.GONE);
                mViewAdminText.setVisibility(View.VISIBLE);
                int strRes = strResAdminFormatPl;
                if (count == 1) {
                    strRes = strResAdminFormat;
                }
                mTextAdmin.setText(getString(strRes, count));

                // The open and hide listeners are set only in the many-admins branch, the only
                // case where the summary leads to the folded list.
                mViewAdminText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showAdmins();
                    }
                });

                mBtnFoldedListHeaderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        hideAdmins();
                    }
                });
            }
        } else {
            // Users who cannot see students get no admin summary; buildMemberList has already put
            // the staff into the folded list for them.
            mViewAdminArea.setVisibility(View.GONE);
        }

        // mStuMemberList stays empty until buildMemberList finds a class.
        count = mStuMemberList.size();
        if (canSeeStudent) {
            // The empty-list message is set only for users with rights; others keep the not-admin
            // message set in onCreate.
            mTextListViewNone.setText(R.string.member_class_list_none);
        }
        int strRes = strResListHeaderFormatPl;
        if (count == 1) {
            strRes = strResListHeaderFormat;
        }
        mTextListHeader.setText(getString(strRes, count));
        if (canSeeStudent) {
            if (count <= 0) {
                mTextListViewNone.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mTextListViewNone.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // Class organisations feed student items; the teacher branch would use
                // mMemberList.
                if (mUser.orgType == User.ORG_TYPE_CLASS) {
                    mMemberAdapter.setStudentItems(mStuMemberList);
                } else {
                    mMemberAdapter.setTeacherItems(mMemberList);
                }
                mMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds a student only when it has a non-empty user id, pairing the stored user for that id
     * with the student's own name. Students without an account are left out, so 30 students of
     * whom 25 are bound give 25 items.
     */
    private void addBindStudent(List<OrgMemberAdapter.UserItem> listUser, Student stu) {
        String userId = stu.userId;
        if (null != userId && 0 < userId.length()) {
            OrgMemberAdapter.UserItem ui = new OrgMemberAdapter.UserItem(
                    UserDao.getUserByID(userId), stu.name);
            listUser.add(ui);
        }
    }

    /**
     * Rebuilds mAdminList and the member lists from the DAOs, with no network access.
     */
    private void buildMemberList() {
        mAdminList = UserDao.getUserInCharge(mUser.id);
        // Form masters are collected first and removed afterwards, because removing from
        // mAdminList while iterating over it would throw ConcurrentModificationException.
        List<User> listTutor = new ArrayList<User>();
        for (User u : mAdminList) {
            if (u.isFormMaster()) {
                listTutor.add(u);
            }
        }

        if (0 != listTutor.size()) {
            mAdminList.removeAll(listTutor);
        }

        if (mUser.orgType == User.ORG_TYPE_SCHOOL) {
            mMemberList = UserDao.getUserInSchool();
        } else if (mUser.orgType == User.ORG_TYPE_CLASS) {
            // If no class is stored for this user, mStuMemberList keeps its previous contents.
            ClassEntity c = ClassDao.getClassByUserId(mUser.id);
            if (null != c) {
                String classId = c.id;
                List<Student> listStu = StudentDao.getStudentsByClassId(classId);

                List<OrgMemberAdapter.UserItem> usrs = new ArrayList<OrgMemberAdapter.UserItem>();

                for (Student stu : listStu) {
                    addBindStudent(usrs, stu);
                }
                mStuMemberList = usrs;
                
                if (!canSeeStudent) {
                    if (null != mAdminList) {
                        // The folded adapter is created once, reused on later rebuilds, and given
                        // the fresh admin list each time.
                        if (null == mAdminAdapter) {
                            mAdminAdapter = new OrgMemberAdapter(this);
                            mFoldedListView.setAdapter(mAdminAdapter);
                        }
                        mAdminAdapter.setTeacherItems(mAdminList);
                        mAdminAdapter.notifyDataSetChanged();
                    }
                }                
            }
        } else {
            mMemberList = new ArrayList<User>();
        }
    }

    /**
     * Swaps the member list for the folded staff list; the adapter is created and filled only on
     * the first call, so later calls only change visibility.
     */
    private void showAdmins() {
        mViewFoldedListContainer.setVisibility(View.VISIBLE);
        mViewMemberListContainer.setVisibility(View.GONE);

        if (null == mAdminAdapter) {
            mAdminAdapter = new OrgMemberAdapter(this);
            mFoldedListView.setAdapter(mAdminAdapter);
            mAdminAdapter.setTeacherItems(mAdminList);
            mAdminAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns from the staff list to the member list.
     */
    private void hideAdmins() {
        mViewFoldedListContainer.setVisibility(View.GONE);
        mViewMemberListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs FetchUserTask on a task thread with a progress bar tied to it. On success the lists are
     * rebuilt from the DAOs and the views refreshed; otherwise the error code and exception go to
     * onException.
     */
    private void fetchUsers() {
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new FetchUserTask(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, HztException exception) {
                closeProgressBar();
                if (0 == errorCode) {
                    buildMemberList();
                    updateUi();
                } else {
                    onException(errorCode, exception, -1);
                }
            }
        });

        this.startProgressBar(R.string.member_list_fetching_staff, t);
        this.registerThread(t);
    }

    /**
     * Fetches all students of this user's class and then the school staff, one after the other;
     * the completion reads the results back through the DAOs rather than from this task.
     */
    private class FetchUserTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            ClassEntity c = ClassDao.getClassByUserId(mUser.id);
            String classId = c.id;
            StudentProtocol.getFetchAllProtocol(classId).execute();
            UserProtocol.getSchoolStaffProtocol().execute();
        }
    }

}
