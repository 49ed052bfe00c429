/*
 * Shows parent-activity statistics for one class and lists the students whose parents are
 * inactive, with buttons to message or call a parent. The class comes from a user id in the launch
 * intent. Each resume runs loadData on a task thread. It fetches the class's rate result and posts
 * the counts and percentages to the UI thread. It then fetches the listed students, sorts them by
 * the pinyin of their full names, fetches their parents, and stores the ordered ids in
 * mStudentList. The completion callback rebuilds the rows with updateNoActiveStudentList. Each row
 * listener keeps only its row index and later looks the student up again in mStudentList through
 * connectParent.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ParentActiveProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;
import com.torlaren.minhang.yuan.util.UiUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewClassActivity extends BaseActivity {

    private LinearLayout mNoActiveStudentList;
    private TextView mTvTotalCount;
    private TextView mTvTotalMessage;
    private TextView mTvAddMessage;
    private TextView mTvTotalComments;
    private TextView mTvAddComments;
    private TextView mTvTotalRate;
    private TextView mTvDailyRate;
    private TextView mTvWeekRate;
    private TextView mTvMonthRate;
    private LinearLayout mLLNoActiveStudent;
    private TextView titleBar;
    private ClassEntity mClass;
    /**
     * Student ids in display order. Row index i in the inactive list refers to entry i here, and
     * loadData's task replaces the whole list rather than editing it.
     */
    private ArrayList<String> mStudentList = new ArrayList<String>();
    /**
     * dadMobile and momMobile are scratch values that both updateNoActiveStudentList and
     * connectParent reset and overwrite for each student, so they only hold the numbers of
     * whichever student was handled last.
     */
    private String dadMobile = "";
    private String momMobile = "";

    private static final int CONTACT_DAD = 0;
    private static final int CONTACT_MOM = 1;
    /**
     * Contact type codes passed to ContactParentOnClickListener; connectParent only compares
     * against these two.
     */
    private static final int CONTACT_TYPE_SMS = 3;
    private static final int CONTACT_TYPE_DIAL = 4;

    private View right_btn;
    private TextView right_TV;
    private TextView option_TextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_class_activity);

        // setTitleBar reads only mClass.name, so this value does not change what is shown.
        int titletype = 3;

        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            // The extra holds the class's user id, which ClassDao resolves to the class entity.
            // setViews must run before setTitleBar because it is what assigns titleBar.
            String clsUserId = extras.getString("com.torlaren.minhang.yuan.String");
            mClass = ClassDao.getClassByUserId(clsUserId);
            setViews();
            setTitleBar(titletype);
        } else {
            // With no extras there is no class id to look up, so the screen closes at once.
            finish();
        }
    }

    private void setViews() {
        mNoActiveStudentList = (LinearLayout)findViewById(R.id.offline_student);

        mTvTotalCount = (TextView)findViewById(R.id.total_student);

        mTvTotalMessage = (TextView)findViewById(R.id.total_message);
        mTvAddMessage = (TextView)findViewById(R.id.add_message);

        mTvTotalComments = (TextView)findViewById(R.id.total_comments);
        mTvAddComments = (TextView)findViewById(R.id.add_comments);

        mTvTotalRate = (TextView)findViewById(R.id.total_rate);
        mTvDailyRate = (TextView)findViewById(R.id.daily_rate);
        mTvWeekRate = (TextView)findViewById(R.id.week_rate);
        mTvMonthRate = (TextView)findViewById(R.id.month_rate);

        mLLNoActiveStudent = (LinearLayout)findViewById(R.id.no_active_student);
        titleBar = (TextView)findViewById(R.id.title_bar_name);
        // option_TextView and right_TV both bind to the same title_right_bar view.
        option_TextView = (TextView)findViewById(R.id.title_right_bar);

        final RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        final ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        final TextView mBackLabel = (TextView)  findViewById(R.id.back_label_text);
        mBackLabel.setText(getString(R.string.common_back));

        // The title bar's back area forwards clicks to onBackPressed, so it behaves like the
        // hardware back key.
        mBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewClassActivity.this.onBackPressed();
            }
        });

        right_btn = findViewById(R.id.re_right_container);
        right_TV = (TextView) findViewById(R.id.title_right_bar);
    }

    private void setTitleBar(int titleType) {
        curTitle = mClass.name;

        titleBar.setText(curTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the statistics each time the screen returns to the foreground.
        // Each call starts a new task and a new progress bar.
        loadData();
    }

    /**
     * 取家长活跃的数据
     */
    private void loadData() {
        TaskUtil.TaskThread mThread = TaskUtil.executeProtocol(
                new AbstractTask() {
                    @Override
                    public void execute() throws Exception {
                        // The protocol runs synchronously on the task thread. Its result stays
                        // null if no data came back, and later steps check for that.
                        ParentActiveProtocol mProtocol = ParentActiveProtocol.getParentRateByClassId(mClass.id);
                        mProtocol.execute();
                        final ParentActiveProtocol.ParentActiveResult mResult = mProtocol.getResult();
                        // View updates must happen on the UI thread. The statistics are posted as
                        // soon as the rate result arrives, so they can appear before the student
                        // list is ready.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mResult != null) {
                                    updateStatisticsUI(mResult);
                                }
                            }
                        });
                        if(mResult != null) {
                            if (mResult.offlineKids != null && mResult.offlineKids.size() > 0) {
                            // The HashSet removes duplicate ids before the batch fetch. The loop
                            // below then looks each id up in UserDao and skips any id with no
                            // stored user.
                            Set<String> idList = new HashSet<String>(mResult.offlineKids);

                            UserProtocol.fetchUsers(idList, false);
                            // The set is emptied here so it can be reused for the parents' ids
                            // further down.
                            idList.clear();

                            ArrayList<String> mList = new ArrayList<String>();

                            List<Map<String, Object>> connections = new ArrayList<Map<String, Object>>();
                            Iterator<String> iterator = mResult.offlineKids.iterator();
                            while (iterator.hasNext()) {
                                String userId = iterator.next();
                                User user = UserDao.getUserByID(userId);
                                if (user == null) {
                                    continue;
                                }
                                // Each map carries the student id plus the lowercase pinyin of the
                                // full name, which is the map shape the PinyinSortUtil comparator
                                // is applied to.
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("user", userId);
                                map.put("pinyin", HanziToPinyin.getFullTokenLowerString(user.getFullName()));
                                connections.add(map);
                            }

                            // A list with zero or one entry is already in order, so sorting only
                            // happens for two or more.
                            if (connections.size() > 1) {
                                Collections.sort(connections, PinyinSortUtil.getPinyinSortAdvacedFromMap());
                                PinyinSortUtil.getSortedConnectionsIndexMap(connections);

                            }

                                // Copies the sorted ids into mList, dropping entries whose "user"
                                // value is missing, not a String, or empty.
                                for (Map<String, Object> m : connections) {
                                    Object obj = m.get("user");
                                    if (obj != null && obj instanceof String) {
                                        String userId = (String) obj;
                                        if(!isStringEmpty(userId)) {
                                            mList.add(userId);
                                        }
                                    }
                                }

                                idList.clear();


                                // Gathers each listed student's non-empty dad and mom ids into one
                                // de-duplicated set, so a single fetch covers every parent.
                                // updateNoActiveStudentList and connectParent later read these
                                // parents for mobile numbers.
                                for(String userId : mList) {
                                    if(!isStringEmpty(userId)) {
                                        User mUser = UserDao.getUserByID(userId);
                                        if (mUser != null) {
                                            if (!isStringEmpty(mUser.dadUserId)) {
                                                idList.add(mUser.dadUserId);
                                            }
                                            if (!isStringEmpty(mUser.momUserId)) {
                                                idList.add(mUser.momUserId);
                                            }
                                        }
                                    }
                                }

                                UserProtocol.fetchUsers(idList, false);
                                // mStudentList is only assigned when offlineKids is non-empty.
                                // With a null result or null or empty offlineKids, the previous
                                // list is kept.
                                mStudentList = mList;
                            }
                        }
                    }
                }, new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int result, HztException exception) {
                        // Whether the inactive-student section is shown depends only on
                        // mStudentList, and is decided before the result code is checked.
                        if(mStudentList != null && mStudentList.size() > 0) {
                            mLLNoActiveStudent.setVisibility(View.VISIBLE);
                        } else {
                            mLLNoActiveStudent.setVisibility(View.GONE);
                        }
                        // A result of 0 rebuilds the rows, and 404 means the server had no data
                        // and only shows a toast. Any other code goes to onException with -1. In
                        // every branch the progress bar is then closed.
                        if(result == 0) {
                            updateNoActiveStudentList();
                        } else if(result == 404) {
                            activityToast.show(
                                    getString(R.string.view_parent_active_no_data) , 1);
                        }else {
                            onException(result, exception, -1);
                        }
                        closeProgressBar();
                    }
                }
        );
        startProgressBar(R.string.processing_setting_info, mThread);
    }

    private void updateStatisticsUI(ParentActiveProtocol.ParentActiveResult result) {
        // studentCount is the denominator for all four rates below.
        int totalCount = result.studentCount;
        mTvTotalCount.setText("(" + result.studentCount +")");
        mTvTotalMessage.setText(""+result.noteCount);
        mTvAddMessage.setText(""+result.newNoteCount);

        mTvTotalComments.setText("" +result.parentComments);
        mTvAddComments.setText(""+result.newParentComments);

        // Each rate is shown as "count(percent)". For example, 3 of 12 students' parents signed in
        // gives "3(25.00%)", with the percent sign placed according to the default locale.
        String format = "%d(%s)";
        mTvTotalRate.setText(String.format(format, result.kidOfParentsSignedIn, getPercentage(result.kidOfParentsSignedIn, totalCount)));
        mTvDailyRate.setText(String.format(format, result.kidOfParentUv, getPercentage(result.kidOfParentUv, totalCount)));
        mTvWeekRate.setText(String.format(format, result.kidOfParentWeekUv, getPercentage(result.kidOfParentWeekUv, totalCount)));
        mTvMonthRate.setText(String.format(format, result.kidOfParentMonthUv, getPercentage(result.kidOfParentMonthUv, totalCount)));
    }


    /**
     * Returns "0.00%" when divisor is 0, avoiding division by zero. Otherwise the ratio is
     * computed as a double, turned into a string, parsed back, and formatted with the default
     * locale's percent format at exactly two decimals. For example, dividend 1 and divisor 3 gives
     * 0.333… and then "33.33%".
     */
    private String getPercentage(int dividend, int divisor) {
        String yzbfb = "0.00%";
        String result;
        if(divisor == 0) {
            result = yzbfb;
        } else {
            result = dividend/(double)divisor+"";
            NumberFormat nt = NumberFormat.getPercentInstance(); //定义输出的类型
            nt .setMaximumFractionDigits(2); //精确到的小数点
            nt .setMinimumFractionDigits(2);
            yzbfb = nt.format(Double.parseDouble(result));
        }
        return yzbfb;
    }

    /**
     * Treats null and a zero-length string alike; whitespace-only strings count as non-empty.
     */
    private boolean isStringEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    /**
     * Clears the container and inflates one row for each id in a copy of mStudentList, so the loop
     * is not affected if the field is reassigned meanwhile. If an id is empty or has no stored
     * user, the row is still added, but its name stays blank and it gets no click listeners.
     */
    private synchronized void updateNoActiveStudentList() {
        mNoActiveStudentList.removeAllViews();

        ArrayList<String> studentList = new ArrayList<String>(mStudentList);

        int length = studentList.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < length; i ++) {

            dadMobile = "";
            momMobile = "";
            View view = inflater.inflate(R.layout.view_activty_not_online_listitem, null, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mTvStudentName = (TextView)view.findViewById(R.id.tv_name);
            viewHolder.mIvSendMessage = (ImageView)view.findViewById(R.id.send_message);
            viewHolder.mIvCallPhone = (ImageView)view.findViewById(R.id.call_phone);
            viewHolder.mViewLine = (View)view.findViewById(R.id.view_line);
            if(viewHolder.mTvStudentName != null) {
                // The last row hides its separator line.
                if(i == length - 1) {
                    viewHolder.mViewLine.setVisibility(View.GONE);
                }
                String userId = studentList.get(i);

                if(!isStringEmpty(userId)) {
                    User user = UserDao.getUserByID(userId);
                    if (user != null) {
                        EmotionManager.dealContent(viewHolder.mTvStudentName, user.getFullName());
                        //上一层已进行了UserDao.getUserByID(userId)
                        if (!isStringEmpty(user.dadUserId)) {
                            User dad = UserDao.getUserByID(user.dadUserId);
                            if (dad != null) {
                                dadMobile = dad.mobile;
                            }
                        }
                        if (!isStringEmpty(user.momUserId)) {
                            User mom = UserDao.getUserByID(user.momUserId);
                            if (mom != null) {
                                momMobile = mom.mobile;
                            }
                        }

                        // When neither parent has a mobile number, the call icon switches to the
                        // dictitem_phone drawable. Both listeners then get isEmpty = 1, so
                        // connectParent shows a notice instead of offering to dial.
                        if(isStringEmpty(dadMobile) && isStringEmpty(momMobile)) {
                            viewHolder.mIvCallPhone.setBackgroundResource(R.drawable.dictitem_phone);
                            viewHolder.mIvSendMessage.setOnClickListener(
                                    new ContactParentOnClickListener(CONTACT_TYPE_SMS, i, 1));
                            viewHolder.mIvCallPhone.setOnClickListener(
                                    new ContactParentOnClickListener(CONTACT_TYPE_DIAL, i, 1));

                        } else {
                            viewHolder.mIvSendMessage.setOnClickListener(
                                    new ContactParentOnClickListener(CONTACT_TYPE_SMS, i));
                            viewHolder.mIvCallPhone.setOnClickListener(
                                    new ContactParentOnClickListener(CONTACT_TYPE_DIAL, i));
                        }
                    }
                }
                mNoActiveStudentList.addView(view);
            }
        }
    }

    /**
     * Holds the contact type, the row index and the isEmpty flag. With the two-argument
     * constructor, isEmpty keeps its default of 0, which selects connectParent's normal branch.
     */
    private class ContactParentOnClickListener implements View.OnClickListener {
        private int mType;
        private int mIndex;
        private int isEmpty;

        private ContactParentOnClickListener(int type, int index) {
            mType = type;
            mIndex = index;
        }
        private ContactParentOnClickListener(int type, int index, int isEmpty) {
            mType = type;
            mIndex = index;
            this.isEmpty = isEmpty;
        }

        @Override
        public void onClick(View v) {
            connectParent(mType, mIndex, isEmpty);
        }
    }

    /**
     * Resolves the student from mStudentList by index, rejecting out-of-range indexes since the
     * list may have been replaced by a later load. It then re-reads both parents, and
     * visibleParent collects the names of the parents who have a non-empty mobile.
     */
    private void connectParent(int type, int index, int isEmpty) {
        if(index < 0 || index >= mStudentList.size()) {
            return;
        }

        User mUser = UserDao.getUserByID(mStudentList.get(index));
        if (mUser != null) {
            List<String> visibleParent = new ArrayList<String>();
            dadMobile = "";
            momMobile = "";
            User dad = null;
            User mom = null;
            if (!isStringEmpty(mUser.dadUserId)) {
                dad = UserDao.getUserByID(mUser.dadUserId);
                if (dad != null) {
                    dadMobile = dad.mobile;
                    if(!isStringEmpty(dadMobile)) {
                        visibleParent.add(dad.getFullName());
                    }
                }
            }
            if (!isStringEmpty(mUser.momUserId)) {
                mom = UserDao.getUserByID(mUser.momUserId);
                if (mom != null) {
                    momMobile = mom.mobile;
                    if(!isStringEmpty(momMobile)) {
                        visibleParent.add(mom.getFullName());
                    }
                }
            }

            String mobile = "";
            String postposition = "";
            // If exactly one parent has a mobile number, that number and the matching dad or mom
            // suffix are used. Otherwise mom's number is preferred and dad's is the fallback. For
            // example, if mom has no mobile and dad has one, the size is 1, so dad is chosen; if
            // both have one, mom is chosen.
            if(visibleParent.size() == 1) {
                if(!isStringEmpty(momMobile)) {
                    mobile = momMobile;
                    postposition = getString(R.string.mom_name_modify);
                } else if(!isStringEmpty(dadMobile)) {
                    mobile = dadMobile;
                    postposition = getString(R.string.dad_name_modify);
                }
            } else {
                mobile = momMobile;
                postposition = getString(R.string.mom_name_modify);
                if(TextUtils.isEmpty(mobile)) {
                    mobile = dadMobile;
                    postposition = getString(R.string.dad_name_modify);
                }
            }

            // isEmpty == 1 marks a row where, when it was built, neither parent had a mobile
            // number.
            if(isEmpty == 1) {
                if(type == CONTACT_TYPE_SMS) {
                    if (mom != null) {
                        // The extras open ChatEntryActivity as a one-to-one chat keyed to mom.id.
                        // Nothing opens when there is no mom user.
                        Intent intent = new Intent(mActivity, ChatEntryActivity.class);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", false);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id", mom.id);
                        mActivity.startActivityWithTitle(intent, "", 0);
                    }
                } else if(type == CONTACT_TYPE_DIAL) {
                    // Shows a notice dialog whose OK callback does nothing, so no call is placed.
                    UiUtils.showDialog(this, getString(R.string.dialog_title),
                            getResources().getString(R.string.notice_kids_mom_phone)
                            , R.string.app_ok,
                            new AppDialog.OnClickListener() {
                                @Override
                                public void onDialogClick(int nButtonId) {
                                }
                            });
                }
            } else {
                if(type == CONTACT_TYPE_SMS) {
                    if (mom != null) {
                        Intent intent = new Intent(mActivity, ChatEntryActivity.class);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", false);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true);
                        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id", mom.id);
                        mActivity.startActivityWithTitle(intent, "", 0);
                    }
                } else if(type == CONTACT_TYPE_DIAL) {
                    // The number is copied into a final local so that the anonymous dialog
                    // listener can capture it.
                    final String finalMobile = mobile;
                    // The confirmation text is the call prompt followed by the student's name and
                    // the chosen parent's suffix. The dialog callback then dials finalMobile
                    // through dialTo.
                    UiUtils.showDialog(this, getString(R.string.dialog_title),
                            getResources().getString(R.string.view_parent_active_call_phone)
                                    + mUser.name + postposition, R.string.app_ok,
                            new AppDialog.OnClickListener() {
                                @Override
                                public void onDialogClick(int nButtonId) {
                                    ViewClassActivity.this.dialTo(finalMobile);

                                }
                            });
                }
            }
    }
}

        /**
         * List adapter over plain strings. getItem returns null for positions outside 0 to
         * getCount() - 1. getView reuses convertView when one is given and otherwise inflates
         * simple_text_dialog_item.
         */
        private class DialogListAdapter extends BaseAdapter {

            private List<String> mItems;

            public DialogListAdapter(List<String> items) {
                mItems = items;
            }

            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public String getItem(int position) {

                return position>= 0 && position < getCount()? mItems
                        .get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(ViewClassActivity.this).inflate(
                            R.layout.simple_text_dialog_item, null);
                }

                TextView t = (TextView) view.findViewById(R.id.text);
                t.setText(getItem(position));
                return view;
            }
        }

    /**
     * Groups one row's views only while that row is being built in updateNoActiveStudentList; it
     * is not stored on the view as a tag.
     */
    private class ViewHolder {
        private TextView mTvStudentName;
        private ImageView mIvSendMessage;
        private ImageView mIvCallPhone;
        private View mViewLine;
    }
}
