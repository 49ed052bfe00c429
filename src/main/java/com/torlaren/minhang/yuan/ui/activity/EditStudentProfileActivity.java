/*
 * Shows and edits the profile of one user whose id comes from the launching intent. A kid gets a
 * section with its class, school and any locally cached parents; a staff member gets a single
 * staff section. onCreate reads the ids and the signed-in profile. onResume loads the user from
 * UserDao, or fetches it over the network first, and onUserUpdated then builds the views through
 * setViews and setupSection. Editing the name shows the title-bar done button, which sends a
 * rename protocol; transfer screens report back through onActivityResult, and onBackPressed
 * returns a flag saying whether anything changed.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ResetPasswordProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;

import java.util.HashSet;
import java.util.Set;

public class EditStudentProfileActivity extends BaseActivity {
    /**
     * Key under which schoolId survives activity recreation. It is written in onSaveInstanceState
     * and read back both in onCreate and in onRestoreInstanceState.
     */
    private static final String SAVED_BUNDLE_EXTRA_SCHOOL_ID = "com.torlaren.minhang.edit_student_profile_activity.school_id";
    /**
     * Signed-in account from ProfileDao.getCurrent(). Its permission checks decide which rows are
     * clickable, read-only or hidden. It is only assigned when the intent carried a user id.
     */
    private Profile mProfile;
    private String userId;
    private User mUser;
    /**
     * Starts as the intent's class id and is replaced when a transfer screen returns one. setViews
     * builds the kid section only when this is non-empty.
     */
    private String classId;
    /**
     * Starts as the profile's current school, is replaced by a staff user's own school in
     * onUserUpdated, and then by any school a transfer screen returns. onBackPressed compares it
     * with the profile's school to decide the result flag.
     */
    private String schoolId;
    private RelativeLayout mRightContainer;
    /**
     * True while the trimmed text in the editable name field differs from mUser's full name. It
     * drives the done button and makes back-press ask before leaving.
     */
    private boolean nameChanged = false;
    /**
     * Sent back to the caller as the flag extra. It becomes true after a successful rename, or
     * when schoolId ends up different from the profile's current school.
     */
    private boolean changedSuccess = false;
    /**
     * Last trimmed name that differed from the stored one. It is not cleared when the text is
     * changed back, so every sender also checks nameChanged or re-checks length.
     */
    private String updateName;
    private AlertDialog giveupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_student_profile_activity);
        // When the base class reports a failed view setup, this block is skipped and userId,
        // classId and mProfile stay null.
        if (!mInitViewFail) {
            Bundle extras = getIntent().getExtras();
            // The same student-id key is used whether the user turns out to be a kid or staff.
            userId = extras.getString("com.torlaren.minhang.medal_grid.student_id");
            classId = extras.getString("com.torlaren.minhang.class_id");
            if (userId != null) {
                mProfile = ProfileDao.getCurrent();
                // On first creation the school comes from the profile. After recreation the saved
                // value wins, so a school picked on a transfer screen is kept.
                if (savedInstanceState == null) {
                    schoolId = mProfile.getCurrentSchoolId();
                } else {
                    schoolId = savedInstanceState.getString(SAVED_BUNDLE_EXTRA_SCHOOL_ID);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user is looked up afresh on every resume, so views are rebuilt after returning from
        // a transfer screen. On a cache miss the views are built only once the network fetch
        // completes.
        mUser = UserDao.getUserByID(userId);
        if (mUser == null) {
            updateUser();
        } else {
            onUserUpdated();
        }
    }

    private void onUserUpdated() {
        if (mUser != null) {
            // Staff carry their own school. It replaces the profile's school for the
            // transfer-school screen and for the back-press comparison.
            if (mUser.isStaff()) {
                schoolId = mUser.schoolId;
            }
            setViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_TRANSFER_CLASS_ID comes from startTransferActivity and REQUEST_TRANSFER_SCHOOL_ID from showTransferSchoolActivity;
        // both may return a new class id.
        if (resultCode == RESULT_OK) {
            // 61: class transfer, 62: school transfer
            if (requestCode == REQUEST_TRANSFER_CLASS_ID
                    || requestCode == REQUEST_TRANSFER_SCHOOL_ID) {
                // The returned class id replaces the current one. The school is only replaced when
                // the result carries one, so a plain class transfer keeps the existing school. The
                // next onResume rebuilds the views from these values.
                classId = data.getStringExtra("com.torlaren.minhang.class_id");
                if(data.hasExtra("com.torlaren.minhang.school_id")) {
                    schoolId = data.getStringExtra("com.torlaren.minhang.school_id");
                }
            }
        }
    }

    private void updateUser() {
        // The fetch takes a set of ids, so the single id is wrapped in one.
        Set<String> userIds = new HashSet<String>();
        userIds.add(userId);
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new FetchUserTask(userIds),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, HztException exception) {
                        if (code == 0) {
                            // On success the fetched user is read back from UserDao, not from the
                            // task. On failure the error is reported with -1 as the message id and
                            // mUser keeps its value, which after onResume's miss is null, so no
                            // views are built.
                            mUser = UserDao.getUserByID(userId);
                        } else {
                            onException(code, exception, -1);
                        }
                        if (mUser != null) {
                            onUserUpdated();
                        }
                    }
                });
        // Hands the thread to the base activity, which tracks this screen's background work.
        registerThread(taskThread);
    }

    /**
     * Background task that runs UserProtocol.fetchUsers for the given ids; its completion callback
     * in updateUser reads the result back from UserDao.
     */
    private class FetchUserTask extends AbstractTask {
        private final Set<String> userId;

        private FetchUserTask(Set<String> userId) {
            this.userId = userId;
        }

        @Override
        public void execute() throws Exception {
            UserProtocol.fetchUsers(userId, true);
        }
    }

    /**
     * Fills one person's section; it is used for a staff user and for each parent of a kid. Staff
     * get an editable name, id, password and mobile rows, plus assign-class and transfer-school
     * rows that depend on permissions. Parents get a read-only name, the same basic rows and an
     * ext-mobile call. A user who is neither leaves the section untouched.
     */
    private void setupSection(View section, User user) {
        if (user.isStaff()) {
            setEditIconItem(section, user, true);
            setDoudouNumItem(section, user);
            setPasswordItem(section, user);
            setMobileItem(section, user);
            // Assign-class row: it is clickable with permission. For a teacher it is shown with a
            // listener that does nothing, so the row keeps its accessory but tapping it has no
            // effect. Otherwise it is hidden.
            if (mProfile.canAssignClassForStaff(user)) {
                setTransferItem(R.id.item_assign_class,
                        getString(R.string.student_edit_assign_class),
                        getString(R.string.student_edit_assign_class_op),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                assignClass();
                            }
                        });
            } else if (mProfile.isTeacher()) {
                setTransferItem(R.id.item_assign_class,
                        getString(R.string.student_edit_assign_class),
                        getString(R.string.student_edit_assign_class_op),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                //doing nothing
                            }
                        });
            } else {
                hideItemView(R.id.item_assign_class);
            }
            if (mProfile.canTransferSchool(user)) {
                // The school is looked up by the user's own school id. When it is not cached
                // locally, the row's value falls back to the transfer-school label text.
                School school = SchoolDao.getSchoolByID(user.schoolId);
                if(school != null) {
                    setTransferItem(R.id.item_transfer_school,
                        school.name,
                        getString(R.string.student_edit_transfer_school),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showTransferSchoolActivity();
                            }
                        });
                } else {
                    setTransferItem(R.id.item_transfer_school,
                            getString(R.string.student_edit_transfer_school),
                            getString(R.string.student_edit_transfer_school),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showTransferSchoolActivity();
                                }
                            });
                }
            } else {
                hideItemView(R.id.item_transfer_school);
            }
        } else if (user.isParent()) {
            setEditIconItem(section, user, false);
            setDoudouNumItem(section, user);
            setPasswordItem(section, user);
            setMobileItem(section, user);
            setExtMobileItem(section, user);
        }
    }

    /**
     * Started without a request code, so nothing comes back through onActivityResult. The views
     * refresh only through the next onResume.
     */
    private void assignClass() {
        hideSoftInput();
        Intent intent = new Intent(this, ClassAssignActivity.class);
        intent.putExtra("com.torlaren.minhang.medal_grid.student_id", userId);
        intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
        startActivity(intent);
    }

    private void showTransferSchoolActivity() {
        hideSoftInput();
        Intent intent = new Intent(this, TransferSchoolActivity.class);
        intent.putExtra("com.torlaren.minhang.medal_grid.student_id", userId);
        intent.putExtra("com.torlaren.minhang.class_id", classId);
        // Staff send their own school; everyone else sends the screen's schoolId, which may
        // already hold an earlier transfer's result.
        intent.putExtra("com.torlaren.minhang.school_id", mUser.isStaff() ? mUser.schoolId : schoolId);
        // REQUEST_TRANSFER_SCHOOL_ID is what onActivityResult watches for a school transfer.
        startActivityForResult(intent, REQUEST_TRANSFER_SCHOOL_ID);
    }

    /**
     * Builds the sections, title and title bar. Staff get the staff section, and a kid with a
     * non-empty classId gets the kid section plus parents. Any other user gets only the title bar,
     * with curTitle left at whatever it held.
     */
    private void setViews() {
        if (mUser.isStaff()) {
            curTitle = getResources().getString(R.string.student_edit_staff_title);
            View section = findViewById(R.id.edit_student_profile_section_staff);
            section.setVisibility(View.VISIBLE);
            setupSection(section, mUser);
        } else if (mUser.isKid() && classId != null && classId.length() > 0) {
            curTitle = getString(R.string.student_edit_title);
            View section = findViewById(R.id.kid_view);
            section.setVisibility(View.VISIBLE);
            setEditIconItem(section, mUser, true);
            // Class row: with permission it opens the transfer screen. For a teacher a null
            // listener makes setTransferItem show it read-only. Otherwise it is hidden. When the
            // class is not in ClassDao, its name falls back to the label text.
            if (mProfile.canTransferClass(mUser)) {
                ClassEntity classEntity = ClassDao.getClassById(classId);
                if(classEntity != null) {
                setTransferItem(R.id.kid_edit_transfer_class, classEntity.name,
                        getString(R.string.student_edit_transfer_class),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startTransferActivity();
                            }
                        });
                } else {
                    setTransferItem(R.id.kid_edit_transfer_class, getString(R.string.student_edit_transfer_class),
                            getString(R.string.student_edit_transfer_class),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    startTransferActivity();
                                }
                            });
                }
            } else if (mProfile.isTeacher()) {
                ClassEntity classEntity = ClassDao.getClassById(classId);
                if(classEntity != null) {
                    setTransferItem(R.id.kid_edit_transfer_class, classEntity.name,
                            getString(R.string.student_edit_transfer_class),
                            null);
                } else {
                    setTransferItem(R.id.kid_edit_transfer_class, getString(R.string.student_edit_transfer_class),
                            getString(R.string.student_edit_transfer_class),
                            null);
                }
            } else {
                hideItemView(R.id.kid_edit_transfer_class);
            }
            if (mProfile.canTransferSchool(mUser)) {
                // Unlike the staff branch, this uses the schoolId field, which may be the
                // profile's school or one chosen on a transfer screen.
                School school = SchoolDao.getSchoolByID(schoolId);
                if(school != null) {
                    setTransferItem(R.id.kid_transfer_school, school.name,
                            getString(R.string.student_edit_transfer_school),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showTransferSchoolActivity();
                                }
                            });
                } else {
                    setTransferItem(R.id.kid_transfer_school, getString(R.string.student_edit_transfer_school),
                            getString(R.string.student_edit_transfer_school),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showTransferSchoolActivity();
                                }
                            });
                }
            } else {
                hideItemView(R.id.kid_transfer_school);
            }
            // Parents come only from the local UserDao. Null or empty ids skip the lookup, and a
            // parent not cached gets no section.
            User dad = null, mom = null;
            if (mUser.dadUserId != null && mUser.dadUserId.length() > 0) {
                dad = UserDao.getUserByID(mUser.dadUserId);
            }
            if (mUser.momUserId != null && mUser.momUserId.length() > 0) {
                mom = UserDao.getUserByID(mUser.momUserId);
            }
            // The margin above the parent sections appears when at least one parent was found.
            if (dad != null || mom != null) {
                findViewById(R.id.edit_student_profile_parent_margin).setVisibility(View.VISIBLE);
            }
            if (dad != null) {
                View sectionDad = findViewById(R.id.edit_student_profile_section_dad);
                sectionDad.setVisibility(View.VISIBLE);
                setupSection(sectionDad, dad);
            }
            if (mom != null) {
                View sectionMom = findViewById(R.id.edit_student_profile_section_mom);
                sectionMom.setVisibility(View.VISIBLE);
                setupSection(sectionMom, mom);
            }
        }

        TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
        titleBar.setText(curTitle);
        RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
        mBackLabel.setText("返回");
        mBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
        mRightContainer.setVisibility(View.VISIBLE);
        TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
        mRightBtn.setText(getString(R.string.common_done));
        // Only a changed, non-empty trimmed name is sent. Clearing the field and tapping done does
        // nothing.
        mRightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                if (nameChanged && updateName != null && updateName.length() > 0) {
                    updateUserName();
                }
            }
        });
        // Hidden until the name watcher reports a change. mRightContainer is first assigned just
        // above, so setRightVisible only works once setViews has run.
        setRightVisible(false);
    }

    /**
     * Fills the icon row with the user's icon, a role cover and the full name. With canEdit a
     * watcher tracks edits against mUser; without it the name is greyed and made non-focusable.
     */
    private void setEditIconItem(View parent, User user, boolean canEdit) {
        View v = parent.findViewById(R.id.item_icon);
        if (user == null) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) v.findViewById(R.id.icon_image_view);
            ImageView imageViewCover = (ImageView) v.findViewById(R.id.icon_image_view_cover);
            EditText nameText = (EditText) v.findViewById(R.id.name_edit_text);
            ImageLoader.loadUserIcon(imageView, this, user);
            // cover by role: 11 master, 12 admin, 9 nurse, 0/1/2 parent, 10 teacher
            if (user.who == User.WHO_MASTER) {
                // The role checks stop at the first match. A role that none of them names leaves
                // the cover background unchanged.
                imageViewCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
            } else if (user.who == User.WHO_ADMIN) {
                imageViewCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
            } else if (user.who == User.WHO_NURSE_TEACHER) {
                imageViewCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
            } else if (user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID) {
                imageViewCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
            } else if (user.who == User.WHO_TEACHER) {
                imageViewCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
            }
            EmotionManager.dealContent(nameText, user.getFullName());

            if (canEdit) {
                nameText.addTextChangedListener(new EmotionTextWatcher(nameText, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String name = s.toString().trim();
                        // The text is compared with mUser, the user this screen edits, not with
                        // the row's user. For example, with a stored name "Li Ming", typing " Li
                        // Ming " trims to an equal string, so nameChanged goes false and the done
                        // button hides.
                        if (!name.equals(mUser.getFullName())) {
                            updateName = name;
                            nameChanged = true;
                        } else {
                            nameChanged = false;
                        }
                        setRightVisible(nameChanged);
                    }
                }));
            } else {
                nameText.setTextColor(getResources().getColor(R.color.edit_student_default_text_color));
                nameText.setFocusable(false);
            }
        }
    }

    private void startTransferActivity() {
        hideSoftInput();
        // Only kids open the class-transfer screen; for any other user the tap is ignored.
        if (mUser.isKid()) {
            Intent intent = new Intent(this, TransferActivity.class);
            intent.putExtra("com.torlaren.minhang.medal_grid.student_id", userId);
            // The class id is sent under a different key from the one onActivityResult reads back.
            intent.putExtra("com.torlaren.minhang.yuan.String", classId);
            // REQUEST_TRANSFER_CLASS_ID is what onActivityResult watches for a class transfer.
            startActivityForResult(intent, REQUEST_TRANSFER_CLASS_ID);
        }
    }

    private void hideItemView(int viewId) {
        findViewById(viewId).setVisibility(View.GONE);
    }

    /**
     * A null operator or hint leaves the existing text. A null listener turns the row into a
     * read-only class display: the label is overwritten with the class label, even over the hint
     * passed in, and the accessory is hidden.
     */
    private void setTransferItem(int viewId, String operator, String hint,
            View.OnClickListener listener) {
        View view = findViewById(viewId);
        view.setVisibility(View.VISIBLE);
        TextView tvOp = (TextView) view.findViewById(R.id.item_value);
        if (operator != null) {
            tvOp.setText(operator);
        }
        TextView tvHint = (TextView) view.findViewById(R.id.item_label);
        if (hint != null) {
            tvHint.setText(hint);
        }
        if (listener != null) {
            view.setOnClickListener(listener);
        } else {
            //没有修改班级权限
            tvHint.setText(getString(R.string.user_class_label));
            view.findViewById(R.id.accessory_view).setVisibility(View.GONE);
        }
    }

    /**
     * Read-only row showing the user's id; it has no operator and no listener.
     */
    private void setDoudouNumItem(View parent, User user) {
        View view = parent.findViewById(R.id.item_id);
        setEditNormalItem(view, getString(R.string.student_edit_doudouNo), null,
                user.doudouNo, null);
    }

    /**
     * Shows the initial password. The reset action appears only when the current profile allows it
     * for this user, checked with a fresh ProfileDao.getCurrent() rather than mProfile.
     */
    private void setPasswordItem(View parent, User user) {
        Profile profile = ProfileDao.getCurrent();
        String op = null;
        View.OnClickListener listener = null;
        if (profile.canResetPassword(user)) {
            op = getString(R.string.student_edit_reset_password);
            // The id is captured so the listener resets the password of this row's user, which may
            // be a parent rather than mUser.
            final String idToReset = user.id;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftInput();
                    TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                            ResetPasswordProtocol.sendResetProtocol(idToReset),
                            new SendResetProtocolCompletion());
                    registerThread(thread);
                    // The loading layer is closed by SendResetProtocolCompletion on both success
                    // and failure.
                    showLoadingLayer();
                }
            };
        }
        View view = parent.findViewById(R.id.item_pwd);
        setEditNormalItem(view, getString(R.string.student_edit_password), op,
                user.initialPasswd, listener);
    }

    private void setMobileItem(View parent, User user) {
        // The row is filled only for a non-empty mobile; otherwise it keeps its layout visibility.
        if (user.mobile != null && user.mobile.length() > 0) {
            View view = parent.findViewById(R.id.item_mobile);
            setEditNormalItem(view, getString(R.string.student_edit_bind_mobile), null, user.mobile,
                    null);
        }
    }

    private void setExtMobileItem(View parent, User user) {
    }

    /**
     * Null arguments leave the view's existing text. The operator view is made visible, white and
     * clickable only when a listener is given; without one it stays in its layout state.
     */
    private void setEditNormalItem(View itemView, String hint, String operator,
            String value, View.OnClickListener listener) {
        itemView.setVisibility(View.VISIBLE);
        TextView tvHint = (TextView) itemView.findViewById(R.id.hint_text_view);
        if (hint != null) {
            tvHint.setText(hint);
        }
        TextView tvValue = (TextView) itemView.findViewById(R.id.text_view);
        if (value != null) {
            tvValue.setText(value);
        }
        TextView tvOp = (TextView) itemView.findViewById(R.id.op_text_view);
        if (operator != null) {
            tvOp.setText(operator);
        }
        if (listener != null) {
            tvOp.setTextColor(getResources().getColor(R.color.white));
            tvOp.setVisibility(View.VISIBLE);
            tvOp.setOnClickListener(listener);
        }
    }

    /**
     * Kids are renamed within their class; anyone else goes through the staff protocol. Both send
     * updateName, and the loading layer stays until the completion closes it.
     */
    private void updateUserName() {
        StudentProtocol protocol;
        if (mUser.isKid()) {
            protocol = StudentProtocol.updateStudentName(classId, mUser.id, updateName);
        } else {
            protocol = StudentProtocol.updateStaffNameProtocol(mUser.id, updateName);
        }
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol,
                new SendUpdateNameProtocolCompletion());
        registerThread(thread);
        showLoadingLayer();
    }

    private class SendUpdateNameProtocolCompletion implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int code, HztException exception) {
            // This staff failure message serves non-kid failures for code 400 and for other
            // errors.
            int failedMessageId = R.string.student_edit_modify_staff_failed;
            closeLoadingLayer();
            if (code == 0) {
                nameChanged = false;
                setRightVisible(false);
                changedSuccess = true;
                // mUser is re-read and the parent sections are rebuilt the same way setViews does.
                // The icon row and kid section are not redone.
                mUser = UserDao.getUserByID(userId);
                User dad = null, mom = null;
                if (mUser.dadUserId != null && mUser.dadUserId.length() > 0) {
                    dad = UserDao.getUserByID(mUser.dadUserId);
                }
                if (mUser.momUserId != null && mUser.momUserId.length() > 0) {
                    mom = UserDao.getUserByID(mUser.momUserId);
                }
                if (dad != null || mom != null) {
                    findViewById(R.id.edit_student_profile_parent_margin).setVisibility(View.VISIBLE);
                }
                if (dad != null) {
                    View sectionDad = findViewById(R.id.edit_student_profile_section_dad);
                    sectionDad.setVisibility(View.VISIBLE);
                    setupSection(sectionDad, dad);
                }
                if (mom != null) {
                    View sectionMom = findViewById(R.id.edit_student_profile_section_mom);
                    sectionMom.setVisibility(View.VISIBLE);
                    setupSection(sectionMom, mom);
                }
                if (mUser.isKid()) {
                    activityToast.show(R.string.student_edit_modify_success,
                            Toast.LENGTH_SHORT);
                } else {
                    activityToast.show(R.string.student_edit_modify_staff_success,
                            Toast.LENGTH_SHORT);
                }
                // Clearing focus ends editing in the name field after the save.
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    focusedView.clearFocus();
                }
            } else if (code == 400) {
                if (mUser.isKid()) {
                    activityToast.show(
                            getString(R.string.student_edit_modify_failed_duplicated_name_format,
                                    updateName),
                            Toast.LENGTH_SHORT);
                } else {
                    activityToast.show(failedMessageId, Toast.LENGTH_SHORT);
                }
            } else {
                onException(code, exception, mUser.isKid() ? R.string.student_edit_modify_failed
                        : failedMessageId);
            }
        }
    }

    private class SendResetProtocolCompletion implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int code, HztException exception) {
            if (code == 0) {
                activityToast.show(R.string.reset_inital_password_successed,
                        Toast.LENGTH_SHORT);
            } else {
                activityToast.show(
                        R.string.reset_inital_password_failed,
                        Toast.LENGTH_SHORT);
            }
            // The loading layer is closed whichever way the reset ended.
            closeLoadingLayer();
        }
    }

    /**
     * The dialog is built once and reused, with a title for kids or staff. Confirming sends the
     * pending name and keeps the screen open, with the same completion as the done button. Giving
     * up finishes with the current changedSuccess flag.
     */
    private void showGiveupModifyDialog() {
        if (giveupDialog == null) {
            int titleId = mUser.isKid() ? R.string.student_edit_giveup_modify_name
                    : R.string.student_edit_giveup_modify_staff_name;
            giveupDialog = new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setPositiveButton(R.string.student_edit_do_modify,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (updateName != null && updateName.length() > 0) {
                                        updateUserName();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.student_edit_giveup_modify,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.putExtra("com.torlaren.minhang.yuan.flag", changedSuccess);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }).create();
        }
        // Shown only when not already on screen and the activity's own isShowing() check passes.
        if (!giveupDialog.isShowing() && this.isShowing()) {
            giveupDialog.show();
        }
    }

    /**
     * Hides the keyboard using the decor view's window token. A NullPointerException is swallowed,
     * so a failure is silent. It runs before leaving the screen and before starting network work.
     */
    public void hideSoftInput() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View docView = getWindow().getDecorView();
            if (docView != null) {
                imm.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves schoolId so a school chosen on a transfer screen survives recreation.
        outState.putString(SAVED_BUNDLE_EXTRA_SCHOOL_ID, schoolId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and restores the same value onCreate already read from the
        // bundle.
        schoolId = savedInstanceState.getString(SAVED_BUNDLE_EXTRA_SCHOOL_ID);
    }

    @Override
    public void onBackPressed() {
        hideSoftInput();
        // A pending name edit makes back-press ask instead of leaving.
        if (nameChanged) {
            showGiveupModifyDialog();
        } else {
            // A school differing from the profile's school counts as a change: profile school "A"
            // with schoolId "B" after a transfer returns true. Since staff set schoolId to their
            // own school, a staff user from another school also returns true.
            if(schoolId != null) {
                if(!schoolId.equals(ProfileDao.getCurrent().getCurrentSchoolId())) {
                    changedSuccess = true;
                }
            }
            Intent intent = new Intent();
            intent.putExtra("com.torlaren.minhang.yuan.flag", changedSuccess);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    /**
     * Needs mRightContainer, which setViews assigns, so calling this earlier fails.
     */
    public void setRightVisible(boolean visible) {
        mRightContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
