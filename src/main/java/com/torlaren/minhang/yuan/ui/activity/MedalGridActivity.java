/*
 * Shows a grid of medals, or of students holding one medal, in one of five modes picked by the
 * integer Type extra, and opens a follow-up screen when an item is chosen. onCreate reads the
 * extras and fills in the class user id from the student's record when it is absent. It then sets
 * the title and description for the mode, builds the adapter with the issuing and multiple flags,
 * and calls getMedals. getMedals fills mMedalList in a background task and sorts it in the viewing
 * modes, and its completion hands the list to the adapter. In the multiple-medals issuing mode the
 * right title button calls done, which sends every selected id in one request and closes the
 * screen on success.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.MedalDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.Medaling;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.MedalProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.MedalGridAdapter;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedalGridActivity extends BaseActivity {
    private TitleActionBar mTitleBar;

    /**
     * Stays -1 when the Type extra is missing, which makes onCreate throw.
     */
    private int type = -1;
    /**
     * Defaults to true but every known mode sets it in onCreate before it is passed to the
     * adapter.
     */
    private boolean isIssuing = true;
    /**
     * True only in TYPE_ISSUE_MULTIPLE_MEDALS, where the adapter is built to allow several
     * selections.
     */
    private boolean isMultiple = false;
    private String mUserId;
    private String mMedalId;
    /**
     * Required by every mode except TYPE_VIEW_SPEC_STUDENT, and sent on to every screen opened
     * from here.
     */
    private String mClassUserId;

    /**
     * Written on the background task in getMedals and read in its completion; in
     * TYPE_VIEW_SPEC_MEDAL each entry stands for a student rather than a medal.
     */
    private List<Medal> mMedalList;
    private GridView mGridView;
    private TextView mTextDesc;
    private MedalGridAdapter mAdapter;

    /**
     * Values of the Type extra; the two issuing modes come first, then the three viewing modes.
     */
    public static final int TYPE_ISSUE_MULTIPLE_STUDENTS = 1;
    public static final int TYPE_ISSUE_MULTIPLE_MEDALS = 2;
    public static final int TYPE_VIEW_CLASS = 3;
    public static final int TYPE_VIEW_SPEC_STUDENT = 4;
    public static final int TYPE_VIEW_SPEC_MEDAL = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medal_grid_activity);
        // If the base class flagged a failed view setup, no field below is set, which is why
        // onResume checks mAdapter for null.
        if (mInitViewFail) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no mode to show, so the screen closes without loading anything.
        if (bundle == null) {
            this.finish();
            return;
        }

        type = bundle.getInt("com.torlaren.minhang.yuan.Type", -1);

        mUserId = bundle.getString("com.torlaren.minhang.medal_grid.student_id");
        mMedalId = bundle.getString("com.torlaren.minhang.medal_grid.medal_id");
        mClassUserId = bundle.getString("com.torlaren.minhang.medal_grid.class_user_id");
        // Falls back to the class of the given student, but only when that student is found
        // through UserDao.
        if ((mClassUserId == null || mClassUserId.length() <= 0) && mUserId != null && mUserId.length() > 0) {
            User user = UserDao.getUserByID(mUserId);
            if (user != null) {
                mClassUserId = user.clsUserId;
            }
        }
        // For example, type 4 with no class user id passes, while type 3 with no class user id
        // throws.
        if (type == -1 || (type != TYPE_VIEW_SPEC_STUDENT && mClassUserId == null))
            throw new HztException(HztException.CONTENT_ERROR, "ClassUserId or type is not provided.");

        // When the notify flag is set, the back label becomes the common back string instead of
        // the one the base class holds.
        if (bundle.getBoolean("com.torlaren.minhang.yuan.notify", false)) {
            preTitle = getResources().getString(R.string.common_back);
        }
        // title bar layout: 3 by default, 1 when issuing several medals to one student
        int titleBarType = 3;
        String desc = "";
        int titleResId = 0;
        // Cleared so that the title is always taken from titleResId below.
        curTitle = null;
        Profile profile = ProfileDao.getCurrent();
        switch (type) {
        case TYPE_VIEW_CLASS:
            isIssuing = false;
            User clsUser = UserDao.getUserByID(mClassUserId);
            desc = getString(R.string.medal_grid_desc_class_medals, clsUser.getFullName());
            titleResId = R.string.medal_grid_title;
            break;
        case TYPE_VIEW_SPEC_MEDAL:
            isIssuing = false;
            if (mMedalId == null) {
                throw new HztException(HztException.CONTENT_ERROR,
                        "medalId is not provided.");
            }
            Medal medal = MedalDao.getMedalById(mMedalId);
            desc = getString(R.string.medal_grid_desc_spec_medal, medal.name);
            titleResId = R.string.medal_grid_title;
            break;
        case TYPE_VIEW_SPEC_STUDENT:
            isIssuing = false;
            if (mUserId == null) {
                throw new HztException(HztException.CONTENT_ERROR, "userId is not provided.");
            }
            User user = UserDao.getUserByID(mUserId);
            desc = getString(R.string.medal_grid_desc_spec_student, user.getMemoName());
            titleResId = R.string.medal_grid_title;
            break;
        case TYPE_ISSUE_MULTIPLE_STUDENTS:
            isIssuing = true;
            isMultiple = false;
            desc = getString(R.string.medal_grid_desc_issuing, profile.getFullName());
            titleResId = R.string.medal_issuing_title;
            break;
        case TYPE_ISSUE_MULTIPLE_MEDALS:
            isIssuing = true;
            isMultiple = true;
            if (mUserId == null) {
                throw new HztException(HztException.CONTENT_ERROR, "userId is not provided.");
            }
            // Layout 1 is used only here, and it is the only mode in which a right-button click
            // reaches done.
            titleBarType = 1;
            User stu = UserDao.getUserByID(mUserId);
            desc = getString(R.string.medal_grid_desc_issuing_stu, stu.getMemoName());
            titleResId = R.string.medal_issuing_title;
            break;
        default:
            break;
        }

        mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
        if (curTitle == null) {
            curTitle = getString(titleResId);
        }
        mTitleBar.setTitleActionBar(titleBarType, preTitle, preTitlePicId, curTitle, getString(R.string.common_done));
        // The done button starts disabled; setFinishButtonState is the only shown way to enable
        // it.
        mTitleBar.setRightButtonClickable(false);
        mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                switch (clicked) {
                case LEFT:
                    onBackPressed();
                    break;
                case RIGHT:
                    if (type == TYPE_ISSUE_MULTIPLE_MEDALS) {
                        done();
                    }
                    break;
                default:
                    break;
                }
            }
        });

        mTextDesc = (TextView) findViewById(R.id.medal_grid_description);
        mTextDesc.setText(desc);

        mGridView = (GridView) findViewById(R.id.medal_issuing_list);
        // The adapter gets the mode flags; it receives the list only after getMedals completes.
        mAdapter = new MedalGridAdapter(this, isMultiple, isIssuing);
        mGridView.setAdapter(mAdapter);

        getMedals();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null when onCreate returned early; otherwise the grid is redrawn each time
        // the screen comes back to the front.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void getMedals() {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                switch (type) {
                case TYPE_VIEW_CLASS:
                case TYPE_ISSUE_MULTIPLE_STUDENTS:
                case TYPE_ISSUE_MULTIPLE_MEDALS:
                    // Class viewing and both issuing modes all show the class's medal list,
                    // fetched by class user id.
                    MedalProtocol protocol1 = MedalProtocol.getFetchMedalsProtocol(mClassUserId);
                    protocol1.execute();
                    mMedalList = protocol1.getMedalResult();
                    break;
                case TYPE_VIEW_SPEC_STUDENT:
                    MedalProtocol protocol3 = MedalProtocol.getUserMedals(mUserId);
                    protocol3.execute();
                    mMedalList = protocol3.getMedalResult();
                    break;
                case TYPE_VIEW_SPEC_MEDAL:
                    List<Medaling> allMedalings = MedalProtocol.fetchAllMedalingsInClassByMedalId(mClassUserId,
                            mMedalId);
                    // one item per student, counting how often the medal was given
                    Map<String, Medal> studentMedalItem = new HashMap<String, Medal>();
                    // Records are folded per user: records for users A, A, B give A a count of 2
                    // and B a count of 1. A user missing from UserDao is skipped and never enters
                    // the map, so each later record for that user triggers a new lookup. The
                    // entry's id holds the user id, which onItemClicked passes on to
                    // showUserMedaling in this mode.
                    for (Medaling m : allMedalings) {
                        if (studentMedalItem.containsKey(m.userId)) {
                            studentMedalItem.get(m.userId).count++;
                        }
                        else {
                            Medal newMedal = new Medal();
                            User u = UserDao.getUserByID(m.userId);
                            if (u != null) {
                                newMedal.id = u.id;
                                newMedal.name = u.getFullName();
                                newMedal.icon = u.icon;
                                newMedal.count = 1;
                                studentMedalItem.put(m.userId, newMedal);
                            }
                        }
                    }
                    // HashMap iteration order is unspecified, so only the sort below gives the
                    // list a defined order.
                    mMedalList = new ArrayList<Medal>();
                    for (String key : studentMedalItem.keySet()) {
                        mMedalList.add(studentMedalItem.get(key));
                    }
                    break;
                default:
                    break;
                }

                // Sorting runs on the task before the completion callback, so the adapter only
                // ever receives the final order.
                sortMedals();
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, HztException e) {
                closeProgressBar();
                if (resultCode == 0) {
                    // A null list leaves the adapter's items as they were, but the grid is still
                    // redrawn.
                    if (mMedalList != null) {
                        mAdapter.setItems(mMedalList);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    onException(resultCode, e, -1);
                }
            }
        });

        // The progress bar is tied to the task thread, and the thread is registered with the
        // activity.
        startProgressBar(R.string.medal_issuing_loading, thread);
        registerThread(thread);
    }

    private void done() {
        // An empty selection shows a dialog and sends nothing.
        List<String> selectedIds = mAdapter.getSelectMedalIdsAndRates();
        if (selectedIds.size() <= 0) {
            new AlertDialog.Builder(this).setMessage(R.string.medal_issuing_no_medal_selected)
                    .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            // All selected ids go to the single student mUserId in one request.
            MedalProtocol p = MedalProtocol.IssueMultipleMedals(mUserId, selectedIds);
            TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int resultCode, HztException e) {
                    if (resultCode == 0) {
                        // The toast uses the application context, so it stays valid after the
                        // activity finishes on the next line.
                        Toast.makeText(HztApp.context, R.string.medal_issuing_done, Toast.LENGTH_SHORT).show();
                        MedalGridActivity.this.finish();
                    }
                    else {
                        onException(resultCode, e, -1);
                    }
                }
            });
        }
    }

    /**
     * Opens student selection for one medal within the current class; the current title is passed
     * along with the intent.
     */
    public void showChooseStudents(String medalId) {
        Intent intent = new Intent(this, StudentSelectActivity.class);
        intent.putExtra("com.torlaren.minhang.medal_grid.medal_id", medalId);
        intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", mClassUserId);
        startActivityWithTitle(intent, curTitle);
    }

    /**
     * Opens this same screen in TYPE_VIEW_SPEC_MEDAL mode, so a tap in the class view leads to a
     * grid of students holding that medal.
     */
    private void showSpecMedal(String medalId) {
        Intent intent = new Intent(this, MedalGridActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.Type", TYPE_VIEW_SPEC_MEDAL);
        intent.putExtra("com.torlaren.minhang.medal_grid.medal_id", medalId);
        intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", mClassUserId);
        startActivityWithTitle(intent, curTitle);
    }

    /**
     * Used in TYPE_VIEW_SPEC_MEDAL, where mMedalId is this screen's medal and userId is the tapped
     * student.
     */
    private void showUserMedaling(String userId) {
        Intent intent = new Intent(this, MedalingActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.Type", MedalingActivity.TYPE_STUDENTS_MEDALING);
        intent.putExtra("com.torlaren.minhang.medal_grid.medal_id", mMedalId);
        intent.putExtra("com.torlaren.minhang.medal_grid.student_id", userId);
        intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", mClassUserId);
        startActivityWithTitle(intent, curTitle);
    }

    /**
     * Used in TYPE_VIEW_SPEC_STUDENT, where mUserId is this screen's student and medalId is the
     * tapped medal.
     */
    private void showMedalMedaling(String medalId) {
        Intent intent = new Intent(this, MedalingActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.Type", MedalingActivity.TYPE_MEDAL_MEDALING);
        intent.putExtra("com.torlaren.minhang.medal_grid.medal_id", medalId);
        intent.putExtra("com.torlaren.minhang.medal_grid.student_id", mUserId);
        intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", mClassUserId);
        startActivityWithTitle(intent, curTitle);
    }

    /**
     * Only the three viewing modes are sorted; the issuing modes keep the order the protocol
     * returned.
     */
    private void sortMedals() {
        if (mMedalList != null) {
            switch (type) {
            case TYPE_VIEW_CLASS:
            case TYPE_VIEW_SPEC_STUDENT:
            case TYPE_VIEW_SPEC_MEDAL:
                // highest count first, then most recently awarded first
                Collections.sort(mMedalList, new Comparator<Medal>() {
                    @Override
                    public int compare(Medal object1, Medal object2) {
                        int compare = 0;
                        // Counts 5 and 3 give 3 - 5 = -2, so the medal with count 5 comes first.
                        if (object2.count != object1.count) {
                            compare = object2.count - object1.count;
                        } else {
                            // With equal counts the later time comes first; if either time is null
                            // the result is 0, and because Collections.sort is stable the two keep
                            // their order.
                            if (object1.lastMedalingTime != null && object2.lastMedalingTime != null) {
                                long t2 = object2.lastMedalingTime.getTimeInMillis();
                                long t1 = object1.lastMedalingTime.getTimeInMillis();
                                if (t2 < t1) {
                                    compare = -1;
                                } else if (t2 > t1) {
                                    compare = 1;
                                }
                            }
                        }
                        return compare;
                    }
                });
                break;
            default:
                break;
            }
        }
    }

    /**
     * True only when the grid items are students, in TYPE_VIEW_SPEC_MEDAL.
     */
    public boolean isUsers() {
        return type == TYPE_VIEW_SPEC_MEDAL;
    }

    public void setFinishButtonState(boolean isClickable) {
        mTitleBar.setRightButtonClickable(isClickable);
    }

    /**
     * A tapped medal in the class view opens its students, and a tapped medal in the student view
     * opens its records. A tapped student in the medal view opens that student's records, while
     * taps in the issuing modes do nothing.
     */
    public void onItemClicked(String id) {
        switch (type) {
        case TYPE_VIEW_CLASS:
            showSpecMedal(id);
            break;
        case TYPE_VIEW_SPEC_STUDENT:
            showMedalMedaling(id);
            break;
        case TYPE_VIEW_SPEC_MEDAL:
            showUserMedaling(id);
            break;
        default:
            break;
        }
    }
}
