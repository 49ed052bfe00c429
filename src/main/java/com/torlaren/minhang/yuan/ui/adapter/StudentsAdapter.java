/*
 * Backs a ListView that shows either a school's staff or the students of one class, with each row
 * held as a map whose "user" key carries an AdapterData and whose "pinyin" key carries the
 * lowercase pinyin of a name used for sorting. loadStaff queries, builds, sorts and installs staff
 * rows in one step under LOCK. For students the work is split: loadData builds the rows, resolving
 * each student's own account and the dad and mom accounts, and returns them without touching the
 * shown list, then loadStudent swaps them in and sorts them under LOCK. getView picks the layout
 * and the fields it binds from the adapterType given at construction. Delete buttons hand the
 * row's user id back to the activity's onDeleteClicked.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.StudentListActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentsAdapter extends BaseAdapter {
    private final Profile mProfile;
    private final StudentListActivity mActivity;

    /**
     * Static, so every instance shares one lock; it keeps getCount and getItem from seeing
     * mArrayList while a load is clearing or refilling it.
     */
    private final static Object LOCK = new Object();

    private static final int STATE_STAFF_MANAGE = 0;
    private static final int STATE_STUDENT_MANAGE = 1;
    private static final int STATE_HQ_STAFF_MANAGE = 2;

    /**
     * Set by the constructor to one of the STATE_ constants; getView compares it against them to
     * choose the layout and which fields to bind.
     */
    private int adapterType = -1;
    private boolean isDeleteMode = false;

    /**
     * The current profile is read once here, and getView later compares its id to each staff row
     * so that the user's own row never gets a delete button.
     */
    public StudentsAdapter(StudentListActivity activity, int types) {
        mProfile = ProfileDao.getCurrent();
        mActivity = activity;
        adapterType = types;
    }

    /**
     * Final and filled in place by both loaders, so the list the ListView reads is never replaced,
     * only cleared and refilled.
     */
    private final List<Map<String, Object>> mArrayList = new ArrayList<Map<String, Object>>();
    /**
     * Holds the last query result separately from mArrayList, so getStudentCount and getStaffCount
     * report the raw query size rather than the number of rows shown.
     */
    private  List<Student> mStudentList;
    private List<User> mStaffList;

    /**
     * 是否进入删除模式
     */
    public void setDeleteMode(boolean isDeleteMode) {
        // Only stored; the buttons change on the next getView pass, so the caller has to trigger a
        // redraw.
        this.isDeleteMode = isDeleteMode;
    }

    /**
     * 老师版的刷新方法
     */
    public void loadStaff(String mMasterSchoolId) {
        // The whole reload runs under LOCK so a concurrent getCount or getItem sees either the old
        // rows or the finished new ones.
        synchronized (LOCK) {
            if (mStaffList != null) {
                mStaffList.clear();
            }
            mStaffList = UserDao.getStaffList(mMasterSchoolId);

            mArrayList.clear();
            for (User staff : mStaffList) {
                StudentsAdapter.AdapterData cd = new StudentsAdapter.AdapterData();
                cd.userId = staff.id;
                cd.userDouNum = staff.doudouNo;
                // 老师名字
                cd.userName = staff.getFullNameAndMemoName();
                cd.icon = staff.icon;
                cd.userInitPwd = staff.initialPasswd;
                cd.userGender = staff.gender;
                // Looked up again only to get the role code; the result is dereferenced directly,
                // so every staff id must resolve to a stored user.
                User mUser = UserDao.getUserByID(cd.userId);
                cd.who = mUser.who;
                Map<String, Object> stdMap = new HashMap<String, Object>();
                stdMap.put("user", cd);
                // This pinyin is taken from the full and memo name, so staff rows sort by the same
                // text that getView shows.
                stdMap.put("pinyin",
                        HanziToPinyin
                                .getFullTokenLowerString(cd
                                        .userName));
                mArrayList.add(stdMap);
            }

            // Sorting is skipped for zero or one row; after sorting, the list is passed to
            // getSortedConnectionsIndexMap and its return value is discarded.
            if (mArrayList.size() > 1) {
                Collections.sort(mArrayList,
                        PinyinSortUtil.getPinyinSortAdvacedFromMap());
                PinyinSortUtil.getSortedConnectionsIndexMap(mArrayList);
            }
        }
    }

    /**
     * 按照classId查找该班级学生,家长等信息
     */
    public List<Map<String, Object>> loadData(String classId) {
        // Builds a fresh list and leaves mArrayList alone, so it can run outside LOCK before
        // loadStudent installs the result; it does overwrite mStudentList as a side effect.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        /**
         * 查询班级下的所有学生
         */
        mStudentList = StudentDao.getStudentsByClassId(classId);
        for (Student std : mStudentList) {
            Map<String, Object> stdMap = new HashMap<String, Object>();
            AdapterData cd = new AdapterData();
            cd.userId = std.userId;
            cd.stuName = std.name;

            // This lookup is for the student's own account; mUser is reused below for the dad and
            // then the mom, so these fields must be copied before it is reassigned.
            User mUser = UserDao.getUserByID(std.userId);
            cd.userDouNum = mUser.doudouNo;
            // 学生名字
            cd.userName = mUser.getFullNameAndMemoName();
            cd.icon = mUser.icon;
            cd.userInitPwd = mUser.initialPasswd;
            cd.who = mUser.who;
            cd.userGender = mUser.gender;

            // 若有爸爸账号，则获取其信息
            if (std.dadUserId != null) {
                // momUserId is copied here too and is set again in the mom branch below; when
                // there is no dad account, extMobile and the dad fields stay null.
                cd.dadUserId = std.dadUserId;
                cd.momUserId = std.momUserId;
                mUser = UserDao.getUserByID(cd.dadUserId);
                cd.dadDouNum = mUser.doudouNo;
                cd.dadPwd = mUser.initialPasswd;
                cd.extMobile = mUser.extMobile;
                // 爸爸手机号
                if (mUser.mobile != null && mUser.mobile.length() > 0) {
                    // A null or empty mobile is normalised to an empty string before it reaches
                    // the row.
                    cd.dadMobile = mUser.mobile;
                } else {
                    cd.dadMobile = "";
                }

            }

            if (std.momUserId != null) {
                cd.momUserId = std.momUserId;
                mUser = UserDao.getUserByID(cd.momUserId);
                cd.momDouNum = mUser.doudouNo;
                cd.momPwd = mUser.initialPasswd;
                // 妈妈手机号
                if (mUser.mobile != null && mUser.mobile.length() > 0) {
                    cd.momMobile = mUser.mobile;
                } else {
                    cd.momMobile = "";
                }

            }

            stdMap.put("user", cd);

            // Student rows sort by the student record's name, while the row shows the same name;
            // the account's full name is kept only in userName.
            stdMap.put("pinyin",
                    HanziToPinyin
                            .getFullTokenLowerString(cd.stuName));
            list.add(stdMap);
        }

        return list;
    }

    /**
     * 依据查找到的班级，加载学生信息
     */
    public void loadStudent(List<Map<String, Object>> list) {
        // Replaces the contents under LOCK and re-sorts them; a list of zero or one row is
        // installed unsorted.
        synchronized (LOCK) {
            mArrayList.clear();
            mArrayList.addAll(list);
            if (mArrayList.size() > 1) {
                Collections.sort(mArrayList,
                        PinyinSortUtil.getPinyinSortAdvacedFromMap());
                PinyinSortUtil.getSortedConnectionsIndexMap(mArrayList);
            }
        }

    }

    @Override
    public int getCount() {
        synchronized (LOCK) {
            return mArrayList.size();
        }
    }

    public int getStudentCount() {
        // Both counts are 0 until the matching loader has run.
        return mStudentList == null ? 0 : mStudentList.size();
    }

    public int getStaffCount() {
        return mStaffList == null ? 0 : mStaffList.size();
    }

    @Override
    public Object getItem(int position) {
        synchronized (LOCK) {
            return mArrayList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        Holder holder;

        if (v == null) {
            if (adapterType == STATE_STAFF_MANAGE
                    || adapterType == STATE_HQ_STAFF_MANAGE) {
                // Staff and HQ staff share the staff layout; every other type inflates the student
                // layout.
                v = LayoutInflater.from(HztApp.context).inflate(R.layout.staff_list_item,
                        parent, false);
                holder = new Holder();

                assert v != null;
                holder.studentView = v.findViewById(R.id.item_student_view);
                // userName exists only in the staff layout, so in student-layout holders it stays
                // null, and tv_num1 and the mobile views stay null in staff-layout holders.
                holder.userName = (TextView) v.findViewById(R.id.item_user_name);
                holder.tv_num = (TextView) v.findViewById(R.id.item_icode);
                holder.stuName = (TextView) v.findViewById(R.id.item_student_name);
                holder.icon = (ImageView) v.findViewById(R.id.item_user_icn);
                holder.iconCover = (ImageView) v.findViewById(R.id.item_user_icn_cover);
                holder.seperator = v.findViewById(R.id.item_seperator);
                holder.tv_pwd = (TextView) v.findViewById(R.id.item_password);
                holder.btnDelete = (ImageView) v.findViewById(R.id.item_btn_delete);
            } else {
                // 创建新的布局
                v = LayoutInflater.from(HztApp.context).inflate(
                        R.layout.student_list_item, parent, false);
                holder = new Holder();

                // 找到各布局的对应控件
                assert v != null;
                holder.studentView = v.findViewById(R.id.item_student_view);

                holder.stuName = (TextView) v
                        .findViewById(R.id.item_student_name);
                // In the student layout, tv_num and tv_pwd are the dad's account and password
                // views, and tv_num1 and tv_pwd1 are the mom's.
                holder.tv_num = (TextView) v
                        .findViewById(R.id.tv_item_dad_num);
                holder.tv_pwd = (TextView) v
                        .findViewById(R.id.tv_item_dad_pwd);
                holder.tv_num1 = (TextView) v
                        .findViewById(R.id.tv_item_mon_num);
                holder.tv_pwd1 = (TextView) v
                        .findViewById(R.id.tv_item_mon_pwd);
                holder.tv_dadMobile = (TextView) v
                        .findViewById(R.id.tv_item_dad_mobile);
                holder.tv_momMobile = (TextView) v
                        .findViewById(R.id.tv_item_mom_mobile);
                holder.tv_SMS_dadMobile = (TextView) v
                        .findViewById(R.id.tv_item_dad_sms_mobile);
                holder.tv_SMS_momMobile = (TextView) v
                        .findViewById(R.id.tv_item_mom_sms_mobile);

                holder.icon = (ImageView) v.findViewById(R.id.item_user_icn);
                holder.iconCover = (ImageView) v
                        .findViewById(R.id.item_user_icn_cover);
                holder.btnDelete = (ImageView) v
                        .findViewById(R.id.item_btn_delete);
                holder.seperator = v
                        .findViewById(R.id.item_seperator);
            }
            // 将holder对象作为tag放入布局中，复用时直接取出
            v.setTag(holder);
        } else {
            // 很多不需要重新赋值的布局，直接从tag中取出即可
            holder = (Holder) v.getTag();
        }

        // Read without LOCK; a row whose map has no "user" entry is kept but collapsed.
        AdapterData item = (AdapterData) mArrayList.get(position).get("user");
        if (item == null) {
            holder.studentView.setVisibility(View.GONE);

        } else {

            holder.studentView.setVisibility(View.VISIBLE);
            int count = getCount();
            if (count == 1 || count == 2) {
            } else {
                if (position % 2 == 0) {
                } else {
                }
            }
            // The count and position checks above have empty branches, so every row gets the light
            // background and separator.
            int viewItemBg = R.color.school_list_item_bg_light;
            int seperatorBg = R.drawable.school_item_seperator_light;

            holder.studentView.setBackgroundResource(viewItemBg);
            holder.seperator.setBackgroundResource(seperatorBg);

            // 学生管理
            if (adapterType == STATE_STUDENT_MANAGE) {
                // 加载学生名称
                EmotionManager.dealContent(holder.stuName, item.stuName);

                // In student mode the icon is always passed to ImageLoader, even when empty,
                // unlike the staff branch below, which falls back to the default drawable.
                ImageLoader.loadUserIcon(holder.icon, mActivity, item.icon, item.userGender);

                // 按身份设置头像角标
                if (item.who == User.WHO_MASTER) {
                    // The badge follows the row's role code, and a code that matches none of the
                    // branches clears the badge with resource 0.
                    holder.iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
                } else if (item.who == User.WHO_ADMIN) {
                    holder.iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                } else if (item.who == User.WHO_NURSE_TEACHER) {
                    holder.iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                } else if (item.who == User.WHO_DAD || item.who == User.WHO_MOM || item.who == User.WHO_KID) {
                    holder.iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
                } else if (item.who == User.WHO_TEACHER) {
                    holder.iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
                } else {
                    holder.iconCover.setBackgroundResource(0);
                }

                // 父亲用户名
                holder.tv_num.setText(item.dadDouNum);
                holder.tv_pwd.setText(item.dadPwd);
                // 母亲用户名
                holder.tv_num1.setText(item.momDouNum);
                holder.tv_pwd1.setText(item.momPwd);
                // 父亲手机号
                holder.tv_dadMobile.setText(item.dadMobile);
                // 母亲手机号
                holder.tv_momMobile.setText(item.momMobile);

                // 发短信接收的手机号
                holder.tv_SMS_dadMobile.setText(item.extMobile);

                // 删除模式下显示删除按钮并设置点击监听
                if (isDeleteMode) {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    // A new listener is set on every bind because recycled views move between
                    // rows; false tells the activity that a student or parent entry is being
                    // deleted.
                    holder.btnDelete.setOnClickListener(new OnClickDeleteButtonListener(
                            item.userId, false));
                } else {
                    // The button is only hidden, so any earlier listener stays attached but cannot
                    // be clicked.
                    holder.btnDelete.setVisibility(View.GONE);
                }
            } else {
                // Staff branch: the userName view shows a role label, and stuName shows the staff
                // member's name.
                holder.tv_num.setVisibility(View.VISIBLE);

                // The first matching check wins, so a user who passes both isMaster and isAdmin is
                // labelled as master, and anyone who matches no check is labelled as teacher.
                if (User.isMaster(item.who)) {
                    holder.userName.setText(R.string.common_master);
                } else if (User.isAdmin(item.who)) {
                    holder.userName.setText(R.string.common_admin);
                } else if (User.isFormMaster(item.who)) {
                    holder.userName.setText(R.string.common_form_master);
                } else if (User.isDoctor(item.who)) {
                    holder.userName.setText(R.string.common_doctor);
                } else if (User.isNurse(item.who)) {
                    holder.userName.setText(R.string.common_nurse);
                } else {
                    holder.userName.setText(R.string.common_teacher);
                }

                // 加载老师头像
                if (item.icon != null && item.icon.length() > 0) {
                    ImageLoader.loadUserIcon(holder.icon, mActivity, item.icon, item.userGender);
                } else {
                    holder.icon
                            .setImageResource(R.drawable.user_icon_default);
                }

                // 按身份设置头像角标
                if (item.who == User.WHO_MASTER) {
                    holder.iconCover
                            .setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
                } else if (item.who == User.WHO_ADMIN) {
                    holder.iconCover
                            .setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                } else if (item.who == User.WHO_NURSE_TEACHER) {
                    holder.iconCover
                            .setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                } else if (item.who == User.WHO_DAD || item.who == User.WHO_MOM || item.who == User.WHO_KID) {
                    holder.iconCover
                            .setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
                } else if (item.who == User.WHO_TEACHER) {
                    holder.iconCover
                            .setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
                } else {
                    holder.iconCover.setBackgroundResource(0);
                }

                // 老师名
                EmotionManager.dealContent(holder.stuName, item.userName);
                // 老师用户名
                holder.tv_num.setText(item.userDouNum);

                // 老师初始密码
                holder.tv_pwd.setText(item.userInitPwd);

                // 删除模式下，自己和主园长以外的人显示删除按钮
                User user = UserDao.getUserByID(item.userId);
                // The button is hidden outside delete mode, on the user's own row, and on the main
                // master's row; if the lookup returns null, the row is treated as not the main
                // master and the button is shown.
                if (!isDeleteMode || item.userId.equals(mProfile.id)
                        || (user != null && user.isMainMaster())) {
                    holder.btnDelete.setVisibility(View.GONE);
                } else {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    holder.btnDelete.setOnClickListener(new OnClickDeleteButtonListener(
                            item.userId, true));
                }

            }
        }

        return v;
    }

    // 设置列表选中位置
    public void setSelection(int id, ListView lv) {
        int count = getCount();
        // Ids outside the range are ignored; for example, with 5 rows, 4 selects the last row and
        // 5 does nothing.
        if (id >= 0 && id < count) {
            lv.setSelection(id);
        }
    }

    // 设置Holder类，该类用来保存每个布局中的信息
    private class Holder {
        View studentView;
        ImageView btnDelete;
        TextView userName;
        TextView stuName;
        TextView tv_num;
        TextView tv_pwd;
        TextView tv_num1;
        TextView tv_pwd1;
        // 父亲手机号
        TextView tv_dadMobile;

        // 母亲手机号
        TextView tv_momMobile;

        // 家长发送短信时用到的号码
        TextView tv_SMS_dadMobile;

        // 家长发送短信时用到的号码
        TextView tv_SMS_momMobile;
        ImageView icon;
        ImageView iconCover;
        View seperator;
    }

    // 作为新定义的user的类型
    public static class AdapterData {
        /**
         * Role code compared against the User.WHO_ constants to pick the avatar badge, and passed
         * to the User.is... checks to pick the staff label.
         */
        int who;
        public String dadUserId;
        public String momUserId;
        public String userId;
        public String stuName;
        String userName;
        String userInitPwd;
        String userDouNum;
        String dadDouNum;
        String dadPwd;
        String momDouNum;
        String momPwd;
        String dadMobile;
        // 家长接收小红花等信息时用的短信号码
        String extMobile;
        String momMobile;
        String icon;
        int userGender;
    }

    // 定义删除按钮的点击监听事件
    public class OnClickDeleteButtonListener implements View.OnClickListener {
        /**
         * The deleted row's user id, which for student rows is the student's account id.
         */
        private final String studentUserId;
        // 区分删除老师&&家长
        private boolean mDeleteTeacher = true;

        public OnClickDeleteButtonListener(String stdUid, Boolean deleteTeacher) {
            this.studentUserId = stdUid;
            mDeleteTeacher = deleteTeacher;
        }

        @Override
        public void onClick(View v) {
            // The actual deletion, and whether it targets staff or a student and parents, is left
            // to the activity.
            mActivity.onDeleteClicked(studentUserId, mDeleteTeacher);
        }
    }

}
