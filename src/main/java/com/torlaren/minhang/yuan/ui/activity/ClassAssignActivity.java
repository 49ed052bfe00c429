/*
 * Shows one selectable list whose rows and outcome depend on the type extra: classes to assign to
 * a staff user, or a school, class or role to hand back to the caller. onCreate reads the type and
 * its extras, seeds the adapter's selection from saved state or from the incoming values, and only
 * then loads rows for that type. The title bar's confirm action either sends the class assignment
 * request, whose completion updates the local user record and closes the screen, or returns the
 * first selected id through setResult. The selection lives in the adapter and is carried across
 * recreation under a single bundle key.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ClassAssignAdapter;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class ClassAssignActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's selected ids; onCreate and
     * onRestoreInstanceState read the same key back.
     */
    private static final String SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST = "saved.bundle.key.class_user_id_list";

    /**
     * These are the values of the "com.torlaren.minhang.yuan.Type" extra. Any other value matches
     * neither switch in onCreate, so no rows are loaded.
     */
    public static final int TYPE_ASSIGN_CLASS_TO_STAFF = 1;
    public static final int TYPE_SELECT_SCHOOL = 2;
    public static final int TYPE_SELECT_CLASS_FOR_STUDENT = 3;
    public static final int TYPE_SELECT_ROLE_FOR_STAFF = 4;


    private ClassAssignAdapter mAdapter;
    private ListView mClassListView;
    private Profile mProfile;
    private String userId;
    private String schoolId;
    private String classId;
    private TextView tvNoneClasses;

    private TextView mRightBtn;
    private RelativeLayout mRightContainer;

    /**
     * Ids to preselect in the adapter. It stays null when there is nothing to preselect, such as a
     * staff user with no charge list or a school pick without a school_id extra. In role mode it
     * holds the string from roleTypeToString.
     */
    private ArrayList<String> currentSelectedIds;

    /**
     * Holds one of the TYPE_ constants once onCreate has read the extra; both switches, the
     * confirm handlers and updateAdapterWithClasses branch on it.
     */
    public int selectType = 0;
    /**
     * Role from the caller's extra; setSelectItem overwrites it with the parsed selection before
     * returning it.
     */
    private int roleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_choose_class_activity);

        if (mInitViewFail) return;

        Bundle bundle = this.getIntent().getExtras();
        // Every mode depends on extras, so a launch without any closes the screen at once.
        if (bundle == null) {
            finish();
            return;
        }

        mProfile = ProfileDao.getCurrent();
        // getInt gives 0 when the extra is missing, which matches no case, so no title, selection
        // or rows are set up.
        selectType = bundle.getInt("com.torlaren.minhang.yuan.Type");

        switch (selectType)
        {
            case TYPE_ASSIGN_CLASS_TO_STAFF:
                userId = bundle.getString("com.torlaren.minhang.medal_grid.student_id");
                if (userId == null) {
                    finish();
                    return;
                }

                final User user = UserDao.getUserByID(userId);
                // The target user must exist locally and the current profile must be allowed to
                // assign classes to them, otherwise the screen closes before any view is set up.
                if (user == null || !mProfile.canAssignClassForStaff(user)) {
                    finish();
                    return;
                }

                // Classes offered are those of the staff user's own school, read later by
                // fetchClasses.
                schoolId = user.schoolId;
                curTitle = this.getString(R.string.student_edit_assign_class);
                // After recreation the saved selection takes priority over the user's stored
                // charge list, so ticks made before a rotation are kept.
                if (savedInstanceState != null) {
                    currentSelectedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                } else {
                    // A new list is built from chargeOf so that ticking rows in the adapter does
                    // not change the user object's own collection.
                    if (user.hasChargeOf()) currentSelectedIds = new ArrayList<String>(user.chargeOf);
                }
                break;

            case TYPE_SELECT_SCHOOL:
                curTitle = this.getString(R.string.transfer_school_selectSchool);
                schoolId = bundle.getString("com.torlaren.minhang.school_id");
                if (savedInstanceState != null) {
                    currentSelectedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                } else {
                    if (schoolId != null) {
                        currentSelectedIds = new ArrayList<String>();
                        currentSelectedIds.add(schoolId);
                    }
                }
                break;

            case TYPE_SELECT_CLASS_FOR_STUDENT:
                curTitle = this.getString(R.string.transfer_school_selectClass);
                schoolId = bundle.getString("com.torlaren.minhang.school_id");
                classId = bundle.getString("com.torlaren.minhang.class_id");

                // Listing classes needs a school, so a class pick without school_id closes the
                // screen.
                if (schoolId == null) {
                    finish();
                    return;
                }
                if (savedInstanceState != null) {
                    currentSelectedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                } else {
                    if (classId != null) {
                        currentSelectedIds = new ArrayList<String>();
                        currentSelectedIds.add(classId);
                    }
                }
                break;

            case TYPE_SELECT_ROLE_FOR_STAFF:
                curTitle = this.getString(R.string.transfer_school_setUserRole);
                roleType = bundle.getInt("com.torlaren.minhang.role_type");

                if (savedInstanceState != null) {
                    currentSelectedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                } else {
                    currentSelectedIds = new ArrayList<String>();
                    // The role preselection is the string made by roleTypeToString; setSelectItem
                    // later turns the chosen id back into an int with stringToRoleType.
                    currentSelectedIds.add(roleTypeToString());
                }
                break;

        }

        // initTitle reads curTitle, so it has to run after the switch above has set it.
        initTitle();

        mAdapter = new ClassAssignAdapter(this);
        // The selection is handed over before any rows are loaded, so rows are drawn already
        // ticked.
        mAdapter.setSelectedIds(currentSelectedIds);
        mClassListView = (ListView) findViewById(R.id.survey_choose_class_list);
        mClassListView.setAdapter(mAdapter);


        tvNoneClasses = (TextView)findViewById(R.id.tv_school_none_created_classes);

        mClassListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter toggles the tapped row's selection itself; setRightButtonState is
                // public, apparently for it to call after such changes.
                mAdapter.itemClicked(view, position); // 位置传递
            }
        });

        // Rows are loaded in a second switch because the adapter and list view only exist from
        // this point.
        switch (selectType)
        {
            case TYPE_ASSIGN_CLASS_TO_STAFF:
                fetchClasses(false);
                break;

            case TYPE_SELECT_SCHOOL:
                loadSchools();
                break;

            case TYPE_SELECT_CLASS_FOR_STUDENT:
                fetchClasses(false);
                classId = bundle.getString("com.torlaren.minhang.class_id");
                break;

            case TYPE_SELECT_ROLE_FOR_STAFF:
                roleType = bundle.getInt("com.torlaren.minhang.role_type");
                loadRoleType();
                break;

        }

    }

    private void initTitle() {
        TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
        titleBar.setText(curTitle);

        RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackText = (TextView) findViewById(R.id.back_label_text);
        mBackText.setText("\u8fd4\u56de");
        mBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
        mRightContainer.setVisibility(View.VISIBLE);
        mRightBtn = (TextView) findViewById(R.id.title_right_bar);
        mRightBtn.setText(getString(R.string.common_ok));

        // Confirm: assign mode sends the request whatever is ticked, even nothing; the other modes
        // do nothing until at least one id is selected.
        mRightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectType == TYPE_ASSIGN_CLASS_TO_STAFF)
                {
                    sendAssignClassRequest();
                }
                else
                {
                    List<String> selectedIdList = mAdapter.getSelectedIds();
                    if(selectedIdList.size() > 0) setSelectItem();
                }

            }
        });
    }

    /**
     * Appends the value from the first role getter whose check matches, testing master, admin,
     * form master, doctor and teacher in that order. When no check matches the result is an empty
     * string.
     */
    private String roleTypeToString()
    {
        StringBuilder sb = new StringBuilder();
        if(User.isMaster(roleType))
        {
            sb.append(User.getWhoMaster());
        }
        else if(User.isAdmin(roleType))
        {
            sb.append(User.getWhoAdmin());
        }
        else if(User.isFormMaster(roleType))
        {
            sb.append(User.getWhoFormMaster());
        }
        else if(User.isDoctor(roleType))
        {
            sb.append(User.getWhoDoctor());
        }
        else if(User.isTeacher(roleType))
        {
            sb.append(User.getWhoTeacher());
        }
        return sb.toString();
    }

    /**
     * Parses a base-10 string into roleType; text that is not a number, including null, throws
     * NumberFormatException and falls back to the teacher role value.
     */
    private void stringToRoleType(String role)
    {
        try {
            roleType = Integer.parseInt(role, 10);
        }catch (NumberFormatException e) {
            roleType =  User.getWhoTeacher();
        }
    }

    private void loadSchools()
    {
        List<School> temp;
        // Branch schools of the current profile's school; the second argument is passed through
        // unchanged.
        temp = SchoolDao.getBranchSchools(ProfileDao.getCurrent().schoolId, -1);
        // The current schoolId goes with the rows so the adapter can relate it to the list.
        mAdapter.loadSchools(temp, schoolId);
        mAdapter.notifyDataSetChanged();
    }

    private void loadRoleType()
    {
        // Five labels in master, admin, form master, doctor, teacher order, the same order
        // roleTypeToString tests roles in.
        List<String> temp = new ArrayList<>();

        temp.add(this.getResources().getString(R.string.common_master));
        temp.add(this.getResources().getString(R.string.common_admin));
        temp.add(this.getResources().getString(R.string.common_form_master));
        temp.add(this.getResources().getString(R.string.common_doctor));
        temp.add(this.getResources().getString(R.string.common_teacher));

        mAdapter.loadRoleType(temp);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the school's classes from the local store first. If nothing is cached and localOnly is
     * false it fetches from the server instead. The completion calls back with localOnly true, so
     * an empty server result is shown rather than fetched again. Example: empty cache, call with
     * false, refreshClasses succeeds, call with true loads zero rows, and the empty message
     * appears.
     */
    private void fetchClasses(boolean localOnly) {
        List<ClassEntity> classes = ClassDao.getSchoolClasses(schoolId, false);
        if (!localOnly && (classes == null || classes.size() <= 0 )) {
            refreshClasses();
        } else {
            updateAdapterWithClasses(classes);
        }

    }

    private void refreshClasses() {
        ClassProtocol protocol = ClassProtocol.getFetchClassBySchoolProtocol(schoolId);
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errcode, HztException e) {
                // The loading layer closes on both outcomes before either is handled.
                closeLoadingLayer();

                if (errcode == 0) {
                	// localOnly true stops the refresh from repeating when the server also returns
                	// no classes.
                	fetchClasses(true);
                    if(mAdapter.getCount() == 0) {
                        mClassListView.setVisibility(View.GONE);
                        tvNoneClasses.setText(getResources().getString(R.string.school_none_created_class));
                        tvNoneClasses.setVisibility(View.VISIBLE);
                    }
                } else {
                    onException(errcode, e, -1);
                }
            }
        });
        // The layer is shown after the task starts; the completion above is what hides it again.
        showLoadingLayer();
    }

    private void updateAdapterWithClasses(List<ClassEntity> classes) {

        // Only the two class modes reach this method; each calls its own adapter overload.
        if(selectType == TYPE_ASSIGN_CLASS_TO_STAFF)
        {
            mAdapter.loadClasses(classes);
        }
        else if(selectType == TYPE_SELECT_CLASS_FOR_STUDENT)
        {
            mAdapter.loadClasses(classes, false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * In assign mode the adapter's ids are class user ids, and this maps each to its ClassEntity
     * id. Ids with no local class are dropped, and a null selection gives an empty list.
     */
    public List<String> getSelectedClassId() {
    	List<String> classIds = new ArrayList<String>();
        if (mAdapter.getSelectedIds() != null) {
            for (String userId : mAdapter.getSelectedIds()) {
                ClassEntity c = ClassDao.getClassByUserId(userId);
                if (c != null) {
                	classIds.add(c.id);
                }
            }
        }
        return classIds;
    }

    /**
     * Sends the mapped class ids together with the staff user's id; SetManageProtocolCompletion
     * handles the reply and hides the loading layer.
     */
    public void sendAssignClassRequest() {
        TaskUtil.executeProtocol(
                ClassProtocol.AssignClassProtocol(getSelectedClassId(), userId), new SetManageProtocolCompletion());
        showLoadingLayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saves the adapter's current selection, not currentSelectedIds, so ticks made since
            // onCreate are kept.
            savedInstanceState.putStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST, mAdapter.getSelectedIds());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        // Android calls this after onStart, so onCreate has already read the same key from this
        // bundle and passed it to the adapter.
        currentSelectedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows the confirm text white when at least one id is selected and gray when none is; assign
     * mode leaves the colour as it is.
     */
    public void setRightButtonState(boolean state)
    {
        if(selectType != TYPE_ASSIGN_CLASS_TO_STAFF)
        {
            List<String> selectedList = new ArrayList<>();
            // Before onCreate has built the adapter the list stays empty, which gives the gray
            // colour.
            if(mAdapter != null) selectedList = mAdapter.getSelectedIds();

            if(selectedList != null && selectedList.size() > 0)
            {
                mRightBtn.setTextColor(getResources().getColor(R.color.white));
            }
            else
            {
                mRightBtn.setTextColor(getResources().getColor(R.color.gray));
            }
        }

    }

    /**
     * Returns the first selected id to the caller under the extra key of the current mode, then
     * closes through the superclass's back handling. In assign mode no result is set and the
     * screen just closes.
     */
    public void setSelectItem()
    {

        List<String> selectedIds = mAdapter.getSelectedIds();
        assert(selectedIds.size() == 1);

        if(selectType==TYPE_SELECT_SCHOOL)
        {
            Intent intent = new Intent();
            intent.putExtra("com.torlaren.minhang.school_id", selectedIds.get(0));
            setResult(RESULT_OK, intent);
        }
        else if(selectType == TYPE_SELECT_CLASS_FOR_STUDENT)
        {
            Intent intent = new Intent();
            intent.putExtra("com.torlaren.minhang.class_id", selectedIds.get(0));
            setResult(RESULT_OK, intent);
        }
        else if(selectType == TYPE_SELECT_ROLE_FOR_STAFF)
        {
            Intent intent = new Intent();
            // The chosen role id is parsed back into an int, with text that is not a number
            // falling back to the teacher role.
            stringToRoleType(selectedIds.get(0));
            intent.putExtra("com.torlaren.minhang.role_type", roleType);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    /**
     * Handles the assign reply. On success the selected ids become the user's local charge list
     * and the screen closes. Codes 403 and 400 each show a dialog whose OK button closes the
     * screen. Other codes go to onException with a fallback message, and no failure is reported
     * while the screen is not showing.
     */
    private class SetManageProtocolCompletion implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int errcode, HztException e) {
            // Failures are reported only while the screen is showing, so no dialog is built for a
            // closed screen.
            closeLoadingLayer();
            if (errcode == 0) {

                // Stores the adapter's raw selected ids, the class user ids, not the class ids
                // that were sent.
                UserDao.updateUserChargeOf(userId, mAdapter.getSelectedIds());
                finish();
            }
            else if(ClassAssignActivity.this.isShowing())
            {
                if(errcode == 403){
                    new AlertDialog.Builder(ClassAssignActivity.this).setMessage(
                            R.string.admin_setting_failed_user_class).setNeutralButton(
                            R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }
                    ).show();
                }
                else if(errcode == 400){
                    new AlertDialog.Builder(ClassAssignActivity.this).setMessage(
                            R.string.admin_setting_failed_user_wrong_class).setNeutralButton(
                            R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }
                    ).show();
                }
                else {
                    onException(errcode, e, R.string.admin_setting_error_user_class);
                }
            }
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                super.onBackPressed();
                break;

            case RIGHT:
                if(selectType == TYPE_ASSIGN_CLASS_TO_STAFF)
                {
                    sendAssignClassRequest();
                }
                else
                {
                    setSelectItem();
                }
                break;

            default:
                break;
        }
    }

}
