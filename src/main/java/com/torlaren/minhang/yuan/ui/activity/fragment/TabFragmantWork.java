/*
 * Builds the work tab, a grid of tappable rows that each start another screen or only report the
 * tap through HztApp.clickEReport. The view tree is inflated once in onCreateView and kept in
 * rootView, so row visibility set in one pass stays until a later pass changes it. On each resume
 * the current Profile is reloaded, its User is looked up into sender, and initData shows or hides
 * rows by that user's role. onClick then picks the target by view id, and some cases read sender
 * or profile, so they rely on onResume having run first.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.AddClassActivity;
import com.torlaren.minhang.yuan.ui.activity.BarSannerActivity;
import com.torlaren.minhang.yuan.ui.activity.CheckInOutActivity;
import com.torlaren.minhang.yuan.ui.activity.EditStudentProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.MasterClassManageActivity;
import com.torlaren.minhang.yuan.ui.activity.NotificationCenterActivity;
import com.torlaren.minhang.yuan.ui.activity.SchoolProfileEditActivity;
import com.torlaren.minhang.yuan.ui.activity.SettingChatActivity;
import com.torlaren.minhang.yuan.ui.activity.StudentListActivity;
import com.torlaren.minhang.yuan.ui.activity.TeacherClassManageActivity;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.views.OverScrollView;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

@TargetApi(11)
public class TabFragmantWork extends Fragment implements View.OnClickListener {

    /**
     * Taken from the static BaseActivity.mActivity in onCreate and used as the Context for most
     * intents and for starting activities, instead of getActivity().
     */
    private BaseActivity mActivity;
    private TextView mTvTitle;
    private View rootView;
    private RelativeLayout mInputData,mWeekSchedule,mSchoolNotice,
            mMasterColumn,mHealthManage,mStudentCheckingIn,mTeacherCheckingIn,
            mModifyClassName,mCreateClass,mMasterManageClass,mManageTeacher,
            mManagePromoteClass,mTeacherManageClass,mSchoolProfileSetting,mChatSettingRl,displayEmty,mClassActivityDegree;
    /**
     * Current profile from ProfileDao; set in onCreate and read again on every resume by
     * updateHeader.
     */
    private Profile profile;
    private TextView manageLabel;
    private OverScrollView mOverScrollView;
    /**
     * User record for profile.id, filled by initData on resume; onClick's master_manage_class case
     * reads its role, so it must have been set by then.
     */
    private User sender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here as well as in onResume, so profile is not null between creation and the
        // first resume.
        profile = ProfileDao.getCurrent();
        mActivity = BaseActivity.mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated tree and its listeners are kept across view re-creation, so the lookups and
        // initListen run only for the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_fragment_work, container,
                    false);
            mOverScrollView = (OverScrollView) rootView.findViewById(R.id.OverScroller);
            mInputData = (RelativeLayout)rootView.findViewById(R.id.input_data_view);
            manageLabel = (TextView) rootView.findViewById(R.id.manage_text_label);
            mWeekSchedule = (RelativeLayout)rootView.findViewById(R.id.week_schedule_view);
            mSchoolNotice = (RelativeLayout)rootView.findViewById(R.id.school_notice_view);
            mMasterColumn = (RelativeLayout)rootView.findViewById(R.id.master_column_view);
            mStudentCheckingIn = (RelativeLayout) rootView.findViewById(R.id.student_checking_view);
            mTeacherCheckingIn = (RelativeLayout)rootView.findViewById(R.id.teacher_checking_view);
            mHealthManage = (RelativeLayout)rootView.findViewById(R.id.health_manage_view);
            mModifyClassName = (RelativeLayout)rootView.findViewById(R.id.modify_classname_view);
            mCreateClass = (RelativeLayout)rootView.findViewById(R.id.create_class_view);
            mManageTeacher = (RelativeLayout)rootView.findViewById(R.id.manage_teacher_view);
            mManagePromoteClass = (RelativeLayout)rootView.findViewById(R.id.manage_promote_class);
            mMasterManageClass = (RelativeLayout)rootView.findViewById(R.id.master_manage_class);
            mTeacherManageClass = (RelativeLayout)rootView.findViewById(R.id.teacher_manage_class);
            mSchoolProfileSetting = (RelativeLayout)rootView.findViewById(R.id.master_manage_school);
            mChatSettingRl = (RelativeLayout)rootView.findViewById(R.id.chat_setting_view);
            displayEmty = (RelativeLayout) rootView.findViewById(R.id.display_empty);
            mClassActivityDegree = (RelativeLayout) rootView.findViewById(R.id.class_activity_degree);
            mTvTitle = (TextView) rootView.findViewById(R.id.title_bar_name);
            initListen();
        }

        // A View can have only one parent, and Android throws if a view that still has one is
        // added again, so the cached root is detached from any earlier container before it is
        // returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }
    /**
     * Sets the title and row visibility from sender.who. Roles other than the three checked here
     * leave the visibility as it was.
     */
    private void  initData(){
        mTvTitle.setText(R.string.tab_title_work);
        sender = UserDao.getUserByID(profile.id);
        // Master and admin: sets only these four views, so rows hidden earlier keep the layout's
        // state or whatever a previous pass left.
        if (User.WHO_MASTER == sender.who || User.WHO_ADMIN == sender.who) {
            mOverScrollView.setVisibility(View.VISIBLE);
            mManageTeacher.setVisibility(View.VISIBLE);
            mTeacherManageClass.setVisibility(View.GONE);
            displayEmty.setVisibility(View.GONE);
        }else if(User.WHO_TEACHER == sender.who){
            mOverScrollView.setVisibility(View.VISIBLE);
            manageLabel.setVisibility(View.GONE);
            mManageTeacher.setVisibility(View.GONE);
            mManagePromoteClass.setVisibility(View.GONE);
            mInputData.setVisibility(View.GONE);
            mCreateClass.setVisibility(View.GONE);
            mMasterManageClass.setVisibility(View.VISIBLE);
            displayEmty.setVisibility(View.GONE);
            mSchoolProfileSetting.setVisibility(View.GONE);
            mTeacherManageClass.setVisibility(View.GONE);
            mChatSettingRl.setVisibility(View.GONE);
        }else if(User.WHO_NURSE_TEACHER == sender.who){
            mOverScrollView.setVisibility(View.GONE);
            manageLabel.setVisibility(View.GONE);
            mManageTeacher.setVisibility(View.GONE);
            mManagePromoteClass.setVisibility(View.GONE);
            mInputData.setVisibility(View.GONE);
            mCreateClass.setVisibility(View.GONE);
            mMasterManageClass.setVisibility(View.GONE);
            displayEmty.setVisibility(View.VISIBLE);
            mSchoolProfileSetting.setVisibility(View.GONE);
            mTeacherManageClass.setVisibility(View.GONE);
            mChatSettingRl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TCAgent.onPageStart(getActivity(), "TabFragmantWork");
        MobclickAgent.onPageStart("TabFragmantWork");
        // Reloads profile before initData so the sender lookup uses the current profile id.
        updateHeader();
        initData();
    }

    /**
     * Every row uses this fragment as its listener, and onClick tells them apart by view id.
     */
    private void initListen() {
        mInputData.setOnClickListener(this);
        mWeekSchedule.setOnClickListener(this);
        mSchoolNotice.setOnClickListener(this);
        mMasterColumn.setOnClickListener(this);
        mStudentCheckingIn.setOnClickListener(this);
        mTeacherCheckingIn.setOnClickListener(this);
        mHealthManage.setOnClickListener(this);
        mModifyClassName.setOnClickListener(this);
        mMasterManageClass.setOnClickListener(this);
        mCreateClass.setOnClickListener(this);
        mManageTeacher.setOnClickListener(this);
        mManagePromoteClass.setOnClickListener(this);
        mTeacherManageClass.setOnClickListener(this);
        mSchoolProfileSetting.setOnClickListener(this);
        mChatSettingRl.setOnClickListener(this);
        mClassActivityDegree.setOnClickListener(this);
    }


    /**
     * Only refreshes the cached profile; nothing on screen is updated here.
     */
    private void updateHeader() {
        profile = ProfileDao.getCurrent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page span that onResume opened in both analytics agents, under the same page
        // name.
        TCAgent.onPageEnd(mActivity, "TabFragmantWork");
        MobclickAgent.onPageEnd("TabFragmantWork");
    }

    @Override
    public void onClick(View v) {
        // Cases for the schedule, leader column, teacher check-in and health rows only report the
        // tap and open nothing.
        switch (v.getId()){
            case R.id.input_data_view:
                // The dialog text joins the scan_url string resource into the message; the
                // listener ignores nButtonId, so any button it reports opens the scanner screen.
                UiUtils.showDialog(getActivity(),
                        "提示", "请在电脑浏览器输入网址：\n " + getResources().getString(R.string.scan_url) + " \n 扫二维码登录导入数据",
                        R.string.app_ok,
                        new AppDialog.OnClickListener() {
                            @Override
                            public void onDialogClick(int nButtonId) {
                                Intent intent = new Intent(getActivity(), BarSannerActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent);
                            }
                        });
                // The report is sent when the dialog is shown, before and whether or not the user
                // confirms.
                HztApp.clickEReport(getString(R.string.setting_information));
                break;
            case R.id.week_schedule_view:
                HztApp.clickEReport(getString(R.string.setting_schedule));
                break;
            case R.id.school_notice_view:
                HztApp.clickEReport(getString(R.string.setting_notice));
                Intent intent_notice = new Intent(mActivity, NotificationCenterActivity.class);
                intent_notice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent_notice);
                break;
            case R.id.master_column_view:
                HztApp.clickEReport(getString(R.string.setting_leaders));
                break;
            case R.id.master_manage_class:
                // Users who are neither master nor admin get the same intent plus a
                // "com.torlaren.yuan.role" extra; the break inside the if keeps the second launch
                // from also running.
                if(User.WHO_MASTER != sender.who && User.WHO_ADMIN != sender.who){
                    Intent intent_manageclass = new Intent(mActivity, MasterClassManageActivity.class);
                    intent_manageclass.putExtra("com.torlaren.minhang.yuan.Int", MasterClassManageActivity.CREATED_CLASSES);
                    intent_manageclass.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent_manageclass.putExtra("com.torlaren.yuan.role", "role");
                    mActivity.startActivity(intent_manageclass);
                    HztApp.clickEReport(getString(R.string.common_created_class));
                    break;
                }
                // Master or admin path: same screen and mode without the role extra.
                Intent intent_manageclass = new Intent(mActivity, MasterClassManageActivity.class);
                intent_manageclass.putExtra("com.torlaren.minhang.yuan.Int", MasterClassManageActivity.CREATED_CLASSES);
                intent_manageclass.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent_manageclass);
                HztApp.clickEReport(getString(R.string.common_created_class));
                break;
            case R.id.manage_teacher_view:
                HztApp.clickEReport(getString(R.string.staff_manage));
                startStaffManageActivity(false);
                break;
            case R.id.manage_promote_class:
                HztApp.clickEReport(getString(R.string.common_promote_class));
                Intent intent_promote_class = new Intent(mActivity, MasterClassManageActivity.class);
                // Opens MasterClassManageActivity with the Int extra set to the literal 1 instead
                // of a named constant.
                intent_promote_class.putExtra("com.torlaren.minhang.yuan.Int", 1);
                intent_promote_class.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_promote_class);
                break;
            case R.id.class_activity_degree:
                HztApp.clickEReport(getString(R.string.view_parent_active_item));
                Intent intent_classActivity_degree = new Intent(mActivity, MasterClassManageActivity.class);
                intent_classActivity_degree.putExtra("com.torlaren.minhang.yuan.Int", MasterClassManageActivity.CREATED_CLASSES);
                // Same screen and mode as the class management row, plus a
                // "com.torlaren.yuan.degree" extra carrying the string "true".
                intent_classActivity_degree.putExtra("com.torlaren.yuan.degree", "true");
                intent_classActivity_degree.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_classActivity_degree);
                break;
            case R.id.create_class_view:
                HztApp.clickEReport(getString(R.string.setting_create_class));
                Intent intent_create_class = new Intent(mActivity, AddClassActivity.class);
                intent_create_class.putExtra("com.torlaren.minhang.yuan.Int", AddClassActivity.ADD_CLASS);
                startActivity(intent_create_class);
                break;
            case R.id.master_manage_school:
                HztApp.clickEReport(getString(R.string.common_school_profile));
                final Intent intent_teacher_school = new Intent(mActivity, SchoolProfileEditActivity.class);
                startActivity(intent_teacher_school);
                break;
            case R.id.chat_setting_view:
                HztApp.clickEReport(getString(R.string.common_chat_setting));
                Intent it = new Intent(mActivity, SettingChatActivity.class);
                startActivity(it);
                break;
            case R.id.student_checking_view:
              Intent intent1 = new Intent(mActivity, CheckInOutActivity.class);
                // Uses only the first id in chargeOf; for an empty or null list, or a class that
                // is not found, the String extra is null, e.g. chargeOf = [] sends null.
                ClassEntity checkClass = profile.chargeOf != null && profile.chargeOf.size() > 0 ? ClassDao.getClassByUserId(profile.chargeOf.get(0)) : null;
                intent1.putExtra("com.torlaren.minhang.yuan.String", checkClass == null ? null : checkClass.id);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent1);
                HztApp.clickEReport(getString(R.string.setting_students));
                break;
            case R.id.teacher_manage_class:
                HztApp.clickEReport(getString(R.string.menu_class_manager));
                final Intent intent_teacher_class = new Intent(mActivity, TeacherClassManageActivity.class);
                intent_teacher_class.putExtra("com.torlaren.minhang.yuan.String", getString(R.string.profile_set_school_profile));
                startActivity(intent_teacher_class);
                break;
            case R.id.teacher_checking_view:
                HztApp.clickEReport(getString(R.string.setting_teachers));
                break;
            case R.id.health_manage_view:
                HztApp.clickEReport(getString(R.string.setting_health));
                break;
            case R.id.modify_classname_view:
                Intent intent_class = new Intent(mActivity, EditStudentProfileActivity.class);
                // Passes the logged-in profile's own id under the student_id key.
                intent_class.putExtra("com.torlaren.minhang.medal_grid.student_id", profile.id);
                intent_class.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent_class);
                HztApp.clickEReport(getString(R.string.setting_changename));
                break;
            default:
                break;
        }
    }

    /**
     * Starts nothing unless profile.isManagingSchool() is true; isHq picks the HQ or regular staff
     * state, and onClick always passes false. The Boolean is unboxed in the if, so null would
     * throw.
     */
    private void startStaffManageActivity(Boolean isHq) {
        if (profile.isManagingSchool()) {
            Intent intent = new Intent(mActivity, StudentListActivity.class);
            if (isHq) {
                intent.putExtra("com.torlaren.minhang.yuan.Int", StudentListActivity.STATE_STAFF_MANAGE_HQ);
            } else {
                intent.putExtra("com.torlaren.minhang.yuan.Int", StudentListActivity.STATE_STAFF_MANAGE);
            }
            startActivity(intent);
        }
    }
}
