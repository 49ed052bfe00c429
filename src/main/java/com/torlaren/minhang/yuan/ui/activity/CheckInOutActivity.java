/*
 * Shows a class's students in a grid so a teacher can mark them for check-in or check-out,
 * choosing the mode from an intent extra. On each resume, and whenever a connectivity broadcast
 * reports a network, loadStudents either reuses the current list or runs LoadStudentTask, which
 * rebuilds mStudents, mSelectedIds and mSubmittedIds from server status calls and the local
 * student database while holding LOCK. Tapping a grid cell toggles a student's selection. The
 * right title button opens confirmation dialog 9, whose confirm button posts the selected IDs
 * through DailyCheckProtocol. If a network call fails, isLoadedFromLocal is set, which keeps the
 * submit button disabled and the description showing a load failure. Lists survive recreation by
 * storing each StudentItem as a JSON string in the saved-state bundle.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.protocol.DailyCheckProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInOutActivity extends BaseActivity {

    /**
     * Mode values read from the "Type" extra; any value other than TYPE_CHECK_IN is treated as
     * check-out in onCreate and LoadStudentTask.
     */
    public static final int TYPE_CHECK_IN = 1;
    public static final int TYPE_CHECK_OUT = 2;
    private static final String SAVED_BUNDLE_EXTRA_STUDENT_LIST = "com.torlaren.minhang.check_in_out_activity.student_list";
    private static final String SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST = "com.torlaren.minhang.check_in_out_activity.selected_ids";
    private static final String SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST = "com.torlaren.minhang.check_in_out_activity.submitted_ids";
    /**
     * Static, so one monitor is shared by every instance of this activity; it guards the student
     * and ID lists while the task rebuilds them and while the adapter is refilled.
     */
    private static final Object LOCK = new Object();
    private String mClassId;
    private String mClassName;
    private TextView mTextDesc;
    private GridViewAdapter mAdapter;
    private int mType;
    /**
     * String resource ids picked in onCreate according to mType, so the rest of the class can
     * format text without checking the mode again.
     */
    private int STRING_SUBMITTED;
    private int STRING_CONFIRM_TITLE;
    private int STRING_DESC_SELECTED_FORMAT;
    private int STRING_CONFIRM_MESSAGE_FORMAT;
    private int STRING_ALL_OK;
    /**
     * Set by LoadStudentTask when any server call throws HztNetworkException; while true,
     * setTextDesc does nothing and the submit button stays disabled.
     */
    private boolean isLoadedFromLocal = false;
    private final ArrayList<StudentItem> mStudents = new ArrayList<StudentItem>();
    /**
     * IDs the user currently intends to submit; it grows and shrinks with grid taps and with the
     * automatic preselection in LoadStudentTask.
     */
    private Set<String> mSelectedIds = new HashSet<String>();
    /**
     * IDs the server reports as already checked in (check-in mode) or already checked out
     * (check-out mode), pruned to students of this class at the end of the task.
     */
    private ArrayList<String> mSubmittedIds = new ArrayList<String>();

    private TitleActionBar mTitleActionBar;
    private final NetworkStateListener mListener = new NetworkStateListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_out_activity);

        // 如果初始化视图失败，则退出
        if (mInitViewFail) {
            return;
        }

        // Saved state, when present, overrides these intent values a few lines below.
        mType = getIntent().getIntExtra("com.torlaren.minhang.yuan.Type", TYPE_CHECK_IN); // 默认为签到
        mClassId = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");

        // Restore from resume/create
        if (savedInstanceState != null) {
            // Restored values replace the intent values; the submitted list is replaced, while
            // saved selections are added to the empty set.
            mType = savedInstanceState.getInt("com.torlaren.minhang.yuan.Type", TYPE_CHECK_IN); // 默认为签到
            mClassId = savedInstanceState.getString("com.torlaren.minhang.yuan.String");

            ArrayList<String> submit = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST);
            if (submit != null) {
                mSubmittedIds = submit;
            }

            final List<String> saved = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST);
            if (saved != null) {
                mSelectedIds.addAll(saved);
            }
            final ArrayList<String> items = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_STUDENT_LIST);

            // Each saved entry is parsed back from JSON; an entry that fails to parse gets a null
            // id and is dropped, as is one with an empty id.
            if (items != null && items.size() > 0) {
                mStudents.clear();
                for (String str : items) {
                    StudentItem si = new StudentItem(str);
                    if (si.id != null && si.id.length() > 0) {
                        mStudents.add(si);
                    }
                }
            }
        }

        // 获取班级姓名，如果没有班级id，则退出
        if (mClassId != null && mClassId.length() > 0) {
            // Without a class record the name becomes an empty string, which only affects the
            // confirmation message text.
            final ClassEntity cls = ClassDao.getClassById(mClassId);
            if (cls != null) {
                mClassName = cls.name;
            } else {
                mClassName = "";
            }
        } else {
            Toast.makeText(this, "Class id is null.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Both branches assign every mode-specific resource id, so later formatting never sees an
        // unset id.
        final int titleId;
        final int btnId;
        if (mType == TYPE_CHECK_IN) // 签到
        {
            titleId = R.string.check_in_title;
            btnId = R.string.check_in_done;
            STRING_DESC_SELECTED_FORMAT = R.string.check_in_desc_selected_format;
            STRING_SUBMITTED = R.string.check_in_submitted;
            STRING_CONFIRM_TITLE = R.string.check_in_confirm_title;
            STRING_CONFIRM_MESSAGE_FORMAT = R.string.check_in_confirm_message_format;
            STRING_ALL_OK = R.string.check_in_desc_all;
        } else // 签退
        {
            titleId = R.string.check_out_title;
            btnId = R.string.check_out_done;
            STRING_DESC_SELECTED_FORMAT = R.string.check_out_desc_selected_format;
            STRING_SUBMITTED = R.string.check_out_submitted;
            STRING_CONFIRM_TITLE = R.string.check_out_confirm_title;
            STRING_CONFIRM_MESSAGE_FORMAT = R.string.check_out_confirm_message_format;
            STRING_ALL_OK = R.string.check_out_desc_all;
        }

        curTitle = (getString(titleId));

        // Title
        mTitleActionBar = (TitleActionBar) findViewById(R.id.check_in_out_title_bar);
        mTitleActionBar.setTitleActionBar(1, null, R.drawable.ic_menu,
                curTitle, 0, getString(btnId), 0
        );
        // The left button goes through onBackPressed so that the unsaved-selection prompt still
        // applies; the right button opens the submit confirmation.
        mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton button) {
                switch (button) {
                    case LEFT:
                        onBackPressed();
                        break;
                    case RIGHT:
                        confirmSubmit();
                        break;
                }
            }
        });

        mTextDesc = (TextView) findViewById(R.id.check_in_out_desc);
        mTextDesc.setText(R.string.check_in_out_loading);
        GridView mGridView = (GridView) findViewById(R.id.check_in_out_grid_view);
        mAdapter = new GridViewAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is the same StudentItem object held in mStudents, because the adapter
                // copies references and not the items, so changing its status here is kept in
                // saved state too.
                final StudentItem item = mAdapter.getItem(i);
                if (item.status == STATUS.CHECKED_OUT || item.status == STATUS.CHECKED_IN) {
                    // 已签到或已签退的学生不能再选择
                    return;
                }
                // The status icon is swapped directly on the tapped cell's holder instead of
                // refreshing the whole grid.
                final GridViewAdapter.Holder holder = (GridViewAdapter.Holder) view.getTag();

                if (item.status == STATUS.CHECKED) {
                    mSelectedIds.remove(item.id);
                    holder.ivIconStatus.setImageResource(R.drawable.check_in_out_unchecked);
                    item.status = STATUS.UNCHECKED;
                } else if (item.status == STATUS.UNCHECKED) {
                    mSelectedIds.add(item.id);
                    holder.ivIconStatus.setImageResource(R.drawable.check_in_out_checked);
                    item.status = STATUS.CHECKED;
                }

                // Submission stays disabled after an offline load even if the user selects
                // students, and also when nothing is selected.
                mTitleActionBar.setRightButtonClickable(!isLoadedFromLocal && mSelectedIds.size() != 0);
                setTextDesc();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so connectivity reloads only happen while
        // the activity is in the foreground.
        registerReceiver(mListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Runs on every resume; if the list was restored or already loaded online, it is reused
        // without a server call.
        loadStudents();
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws if the receiver is not registered; the catch lets onPause
        // still reach super.onPause.
        try {
            unregisterReceiver(mListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("com.torlaren.minhang.yuan.Type", mType);
        outState.putString("com.torlaren.minhang.yuan.String", mClassId);

        // Empty collections are not written, so restore code must treat a missing key as empty;
        // both restore paths do this.
        if (mSelectedIds.size() > 0) {
            outState.putStringArrayList(SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST, new ArrayList<String>(mSelectedIds));
        }

        if (mSubmittedIds.size() > 0) {
            outState.putStringArrayList(SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST, mSubmittedIds);
        }

        // Each student is stored as a JSON string because the bundle holds string lists here, not
        // the custom StudentItem objects.
        if (mStudents.size() > 0) {
            final ArrayList<String> items = new ArrayList<String>();
            int studentCount = mStudents.size();
            for (int i = 0; i < studentCount; i++) {
                StudentItem si = mStudents.get(i);
                // A null entry returns at once, so the student list key is left out, while the
                // type, class id and ID lists already put stay in the bundle.
                if (si == null) {
                    return;
                }
                items.add(si.toJSONString());
            }
            outState.putStringArrayList(SAVED_BUNDLE_EXTRA_STUDENT_LIST, items);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // Repeats the restore done in onCreate, but rebuilds mSelectedIds as a new set instead of
        // adding to the existing one.
        super.onRestoreInstanceState(savedInstanceState);
        //获取简单数据元素
        mType = savedInstanceState.getInt("com.torlaren.minhang.yuan.Type", TYPE_CHECK_IN); // 默认为签到
        mClassId = savedInstanceState.getString("com.torlaren.minhang.yuan.String");

        mSubmittedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST);
        if (mSubmittedIds == null) {
            mSubmittedIds = new ArrayList<String>();
        }

        final List<String> saved = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST);
        if (saved != null) {
            mSelectedIds = new HashSet<String>(saved);
        } else {
            mSelectedIds = new HashSet<String>();
        }

        final ArrayList<String> items = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_STUDENT_LIST);
        if (items != null && items.size() > 0) {
            mStudents.clear();
            for (String str : items) {
                StudentItem si = new StudentItem(str);
                if (si.id != null && si.id.length() > 0) {
                    mStudents.add(si);
                }
            }
        }
    }

    /**
     * Reports students not yet handled as total minus selected minus already submitted; for
     * example, 30 students with 5 selected and 20 submitted gives 30 - 5 - 20 = 5.
     */
    private String getConfirmationString() {
        final int studentCount = mStudents.size();
        final int selectedCount = mSelectedIds.size();
        final int notSubmitCount = studentCount - mSelectedIds.size() - mSubmittedIds.size();

        return getString(STRING_CONFIRM_MESSAGE_FORMAT, mClassName, studentCount, notSubmitCount, selectedCount);
    }

    @Override
    public void onBackPressed() {
        // Leaving with a pending selection goes through exit dialog 10 rather than finishing right
        // away.
        if (mSelectedIds.size() > 0) {
            // 选择了一些学生后，直接退出需要进行提示
            showDialogEx(10);
        } else {
            super.onBackPressed();
        }
    }

    // Dialog 9: submit confirmation; dialog 10: exit confirmation
    @Override
    public Dialog onCreateDialog(int id) {
        // The message is built once here; onPrepareDialog refreshes it before each later showing,
        // because the counts change between showings.
        if (id == 9) {
            return new AlertDialog.Builder(this)
                    .setTitle(STRING_CONFIRM_TITLE)
                    .setMessage(getConfirmationString())
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog is dismissed after submitResult starts the request, so
                            // the confirm tap always closes it whatever the outcome.
                            submitResult();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        } else if (id == 10) {
            return new AlertDialog.Builder(this)
                    .setTitle(STRING_CONFIRM_TITLE)
                    .setMessage(getString(R.string.check_in_out_exit_confirm_format, mSelectedIds.size()))
                    .setPositiveButton(R.string.check_in_out_i_will_leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Leaving discards the pending selection without submitting it.
                            finish();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.check_in_out_stay_here, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Reusing a dialog keeps its old message, so both dialogs get their text rebuilt here from
        // the current counts.
        if (id == 9) {

            AlertDialog dlg = (AlertDialog) dialog;

            if (dlg != null) {
                dlg.setMessage(getConfirmationString());
            }
        } else if (id == 10) {

            AlertDialog dlg = (AlertDialog) dialog;

            if (dlg != null) {
                dlg.setMessage(getString(R.string.check_in_out_exit_confirm_format, mSelectedIds.size()));
            }
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    private void confirmSubmit() {
        showDialogEx(9);
    }

    private void submitResult() {
        // Guards the confirm path, which can still be reached with an empty selection once the
        // dialog is open.
        if (mSelectedIds.size() == 0) {
            //如果没有选中的学生提示,然后终止
            activityToast.show(R.string.check_in_out_no_student_selected, Toast.LENGTH_SHORT);
            return;
        }

        // The request gets a copy of the selected set as a list, so later taps cannot change what
        // is being sent.
        TaskUtil.executeProtocol(
                mType == TYPE_CHECK_IN ? // 是否签到？
                        // 进行签到
                        DailyCheckProtocol.doCheckInProtocol(mClassId, new ArrayList<String>(mSelectedIds))
                        :
                        // 否则，进行签退
                        DailyCheckProtocol.doCheckOutProtocol(mClassId, new ArrayList<String>(mSelectedIds)),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int error, HztException e) {
                        // Success and 403 both close the screen, 400 keeps it open so the user can
                        // change the selection, and any other code goes to the shared onException
                        // handler.
                        if (error == 0) {
                            Toast.makeText(CheckInOutActivity.this, STRING_SUBMITTED, Toast.LENGTH_LONG).show();

                            finish();
                        } else if (error == 400) {
                            activityToast.show(R.string.check_in_out_error_student_not_in_class, Toast.LENGTH_LONG);
                        } else if (error == 403) {
                            Toast.makeText(CheckInOutActivity.this, R.string.check_in_out_error_not_charge_of, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            onException(error, e, -1);
                        }
                    }
                }
        );
    }

    /**
     * Skipped after an offline load so the failure text set in loadStudents stays visible.
     */
    private void setTextDesc() {
        if (isLoadedFromLocal) {
            return;
        }

        // Shows the all-done text when every student has a submitted record; with zero students
        // and zero submissions this also matches, since 0 equals 0.
        if (mSubmittedIds.size() == mStudents.size()) {
            mTextDesc.setText(STRING_ALL_OK);
        } else {
            // For example, 30 students with 12 submitted and 4 selected formats the text with 18
            // not yet handled and 4 selected.
            final int selected = mSelectedIds.size();
            final int attended = mSubmittedIds.size();
            final int notAttended = mStudents.size() - attended;

            mTextDesc.setText(
                    Html.fromHtml(
                            getString(STRING_DESC_SELECTED_FORMAT, notAttended, selected)
                    )
            );
        }
    }

    private void loadStudents() {
        // Reuses a restored or already loaded online list; an empty list or an earlier offline
        // load makes it fetch again.
        if (mStudents.size() != 0 && !isLoadedFromLocal) {
            // Taken so the adapter is not refilled while LoadStudentTask is clearing or rebuilding
            // the same lists.
            synchronized (LOCK) {
                setTextDesc();

                mAdapter.setItems(mStudents);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            TaskUtil.executeProtocol(
                    new LoadStudentTask(),
                    new TaskUtil.ProtocolCompletion() {
                        @Override
                        public void onComplete(int error, HztException e) {
                            // The loading layer is closed on both outcomes, before the lists are
                            // touched.
                            closeLoadingLayer();

                            if (error == 0) {
                                synchronized (LOCK) {
                                    // An offline load keeps the students for display but clears
                                    // the selection, so nothing is left to submit.
                                    if (isLoadedFromLocal) {
                                        mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
                                        mSelectedIds.clear();
                                    } else {
                                        setTextDesc();
                                    }

                                    mAdapter.setItems(mStudents);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
                                onException(error, e, -1);
                            }

                            // The button's state follows the selection left by the task, which is
                            // empty after an offline load.
                            if (mSelectedIds.size() > 0) {
                                mTitleActionBar.setRightButtonClickable(true);
                            } else {
                                mTitleActionBar.setRightButtonClickable(false);
                            }
                        }
                    }
            );

            // Called after the task is handed to TaskUtil; the completion callback above is what
            // closes it.
            showLoadingLayer();
        }
    }

    private enum STATUS {
        /**
         * Ordinals are saved in instance state, so reordering these constants changes how saved
         * statuses are read back; CHECKED and UNCHECKED can be toggled, the other two are fixed.
         */
        CHECKED, UNCHECKED, CHECKED_IN, CHECKED_OUT
    }

    private class StudentItem implements Serializable {
        /**
         * Looked up from the enum so a saved ordinal can be turned back into a STATUS.
         */
        private final STATUS[] values = STATUS.values();
        public String id;
        public String icon;
        public String name;
        public STATUS status;

        public StudentItem() {
        }

        /**
         * A missing status defaults to index 0, which is CHECKED; for example "status":1 gives
         * UNCHECKED, and a parse failure leaves id null so callers drop the item.
         */
        public StudentItem(String jsonString) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                id = obj.optString("id", "");
                icon = obj.optString("icon", "");
                name = obj.optString("name", "");
                int index = obj.optInt("status", 0);
                if (index >= 0 && index < values.length) {
                    status = values[index];
                }
            } catch (JSONException e) {
                id = null;
            }
        }

        /**
         * Writes the same keys the JSON constructor reads, with status as its ordinal, so an item
         * saved here parses back to the same values.
         */
        public String toJSONString() {
            final JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("icon", icon);
                obj.put("name", name);
                obj.put("status", status.ordinal());

                return obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private class GridViewAdapter extends BaseAdapter {
        /**
         * Holds references to the activity's StudentItem objects; setItems replaces the list
         * contents but shares the items.
         */
        private final List<StudentItem> mItems = new ArrayList<StudentItem>();
        /**
         * Records every icon URL handed to the image loader so clear can ask
         * DownloadedImageManager to recycle those medium bitmaps together.
         */
        private final Set<String> loadedImageUrl = new HashSet<String>();

        public GridViewAdapter() {
        }

        public GridViewAdapter(List<StudentItem> items) {
            setItems(items);
        }

        public void setItems(List<StudentItem> items) {
            mItems.clear();
            mItems.addAll(items);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public StudentItem getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            Holder holder;

            // Recycled cells reuse their Holder from the view tag, so inflating and view lookups
            // happen only for new cells.
            if (v == null) {
                holder = new Holder();
                v = LayoutInflater.from(CheckInOutActivity.this).inflate(R.layout.check_in_out_grid_item, null);

                holder.ivIcon = (ImageView) v.findViewById(R.id.check_in_out_grid_item_icon);
                holder.ivIconStatus = (ImageView) v.findViewById(R.id.check_in_out_grid_item_status);
                holder.tvName = (TextView) v.findViewById(R.id.check_in_out_grid_item_name);

                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }

            final StudentItem item = getItem(i);

            // 图标
            ImageLoader.load(DownloadedImageManager.getInstance(),
                    item.icon, ImageProtocol.Shrink.MEDIUM, holder.ivIcon, CheckInOutActivity.this, R.drawable.user_icon_default);
            loadedImageUrl.add(item.icon);
            // 名字
            EmotionManager.dealContent(holder.tvName, item.name);

            // 状态
            final int statusResId;
            // Any status not named below, such as CHECKED, gets the checked drawable.
            switch (item.status) {
                case UNCHECKED:
                    statusResId = R.drawable.check_in_out_unchecked;
                    break;
                case CHECKED_IN:
                    statusResId = R.drawable.check_in_out_checked_in;
                    break;
                case CHECKED_OUT:
                    statusResId = R.drawable.check_in_out_checked_out;
                    break;
                default:
                    statusResId = R.drawable.check_in_out_checked;
                    break;
            }

            holder.ivIconStatus.setImageResource(statusResId);

            return v;
        }

        public void clear() {
            DownloadedImageManager.getInstance().recycleMediumBitmap(
                    new ArrayList<String>(loadedImageUrl), ImageProtocol.Shrink.MEDIUM);
            loadedImageUrl.clear();
        }

        public class Holder {
            ImageView ivIcon;
            ImageView ivIconStatus;
            TextView tvName;
        }
    }

    /**
     * Runs the whole reload inside LOCK: it fetches the roster, then check-in status, then, in
     * check-out mode, check-out status, and finally rebuilds the grid items from the local student
     * and user tables.
     */
    private class LoadStudentTask extends AbstractTask {
        @Override
        public void execute() throws Exception {

            synchronized (LOCK) {
                // Reset at the start, so only a network failure during this run leaves it true.
                isLoadedFromLocal = false;

                mStudents.clear();
                mSelectedIds.clear();

                // 正常更新一次学生列表
                final StudentProtocol protocol = StudentProtocol.getFetchAllProtocol(mClassId);
                try {
                    protocol.execute();
                } catch (HztNetworkException e) {
                    isLoadedFromLocal = true;
                }

                // 获取签到数据
                ArrayList<String> checkInIds;

                if (isLoadedFromLocal) {
                    checkInIds = new ArrayList<String>();
                } else {
                    DailyCheckProtocol checkInProtocol = DailyCheckProtocol.getCheckInStatusProtocol(mClassId);
                    try {
                        checkInProtocol.execute();
                        checkInIds = new ArrayList<String>(checkInProtocol.getUserIdResult());
                    } catch (HztNetworkException e) {
                        isLoadedFromLocal = true;
                        checkInIds = new ArrayList<String>();
                    }
                }

                // In check-in mode the check-in list also counts as the submitted list; check-out
                // mode needs a second server call for the checked-out IDs.
                if (mType == TYPE_CHECK_IN) // 签到
                {
                    mSubmittedIds = checkInIds;
                } else {
                    if (isLoadedFromLocal) {
                        mSubmittedIds = new ArrayList<String>();
                    } else {
                        DailyCheckProtocol dcProtocol = DailyCheckProtocol.getCheckOutStatusProtocol(mClassId);
                        try {
                            dcProtocol.execute();
                            mSubmittedIds = new ArrayList<String>(dcProtocol.getUserIdResult());
                        } catch (HztNetworkException e) {
                            isLoadedFromLocal = true;
                            mSubmittedIds = new ArrayList<String>();
                        }
                    }
                }

                // Treats a class with no submissions for this mode as not yet handled today, which
                // decides whether students are preselected.
                final boolean isFirstTime = (mSubmittedIds.size() == 0); // 并不是很准确，但是这样也行

                final List<String> stuIds = new ArrayList<String>();

                // 从数据库里面获取该班级的所有学生数据
                final List<Student> students = StudentDao.getStudentByClassIdSorted(mClassId);
                for (Student student : students) {
                    // Each student's name and icon come from the matching user row.
                    final User user = UserDao.getUserByID(student.userId);

                    final StudentItem item = new StudentItem();
                    stuIds.add(student.userId);
                    item.id = student.userId;
                    item.icon = user.icon;
                    item.name = user.getFullName();

                    if (isFirstTime) {
                        // 第一次进入该界面，还没有提交过
                        if (mType == TYPE_CHECK_IN) {
                            // Online, every student starts selected for check-in; offline, none
                            // are, because submission is disabled anyway.
                            if (isLoadedFromLocal) {
                                // 如果只能从本地载入，那么全部不选中
                                item.status = STATUS.UNCHECKED;
                            } else {
                                item.status = STATUS.CHECKED;
                                mSelectedIds.add(student.userId);
                            }
                        } else { // 否则，为签退
                            // 如果没有签到，那么不选中
                            if (checkInIds.contains(item.id)) {
                                item.status = STATUS.CHECKED;
                                mSelectedIds.add(student.userId);
                            } else {
                                item.status = STATUS.UNCHECKED;
                            }
                        }
                    } else {
                        // 不是第一次进入该界面，有签到过和签退了的
                        if (mType == TYPE_CHECK_IN) {
                            // Students already submitted are shown as done and cannot be tapped;
                            // the rest start unselected.
                            if (mSubmittedIds.contains(item.id)) {
                                item.status = STATUS.CHECKED_IN;
                            } else {
                                item.status = STATUS.UNCHECKED;
                            }
                        } else {
                            // A student already checked out is fixed, one checked in but not out
                            // is preselected, and one never checked in is left unselected.
                            if (mSubmittedIds.contains(item.id)) {
                                item.status = STATUS.CHECKED_OUT;
                            } else if (checkInIds.contains(item.id)) {
                                item.status = STATUS.CHECKED;
                                mSelectedIds.add(student.userId);
                            } else {
                                item.status = STATUS.UNCHECKED;
                            }
                        }
                    }

                    mStudents.add(item);
                }

                // 删除已提交列表中不在本班学生列表里的id
                final List<String> toDelete = new ArrayList<String>();

                for (String submittedId : mSubmittedIds) {
                    if (!stuIds.contains(submittedId)) {
                        toDelete.add(submittedId);
                    }
                }

                mSubmittedIds.removeAll(toDelete);
            }
        }
    }

    private class NetworkStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast that does not report lost connectivity triggers a reload, so an
            // offline list gets refreshed once the network comes back.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (!noConnectivity) {
                    loadStudents();
                }
            }
        }
    }
}
