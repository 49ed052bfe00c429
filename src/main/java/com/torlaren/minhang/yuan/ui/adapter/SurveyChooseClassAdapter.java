/*
 * Backs a checkbox list for choosing the classes a survey goes to, keeping the selection as a list
 * of ids that getView reads to check each box. The loaders fill the rows: for masters, a leading
 * "all" row tagged ITEM_ID_ALL_SCHOOL followed by classes that can be picked together; for
 * teachers, classes where each pick replaces the last. itemClicked toggles a row, and selecting
 * every row (or the "all" row) puts all ids, including the sentinel, into the selection. After
 * each click, the activity's right button is enabled only if something is selected. setSelectedIds
 * expands a saved "all" selection from the current rows, so it should run after a loader.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.ui.activity.SurveyChooseClassActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class SurveyChooseClassAdapter extends BaseAdapter {
    public static final String ITEM_ID_ALL_SCHOOL = "item_id_all_in_school";
    /**
     * Clicks that would add to a selection already this size are refused with a toast; the
     * sentinel id counts toward the limit.
     */
    public static int MAX_COUNT = 100;

    /**
     * Created once when the class loads, from the application context.
     */
    private static LayoutInflater mLayoutInflater = LayoutInflater.from(HztApp.context);
    private List<ClassItem> items = new ArrayList<ClassItem>();
    private ArrayList<String> selectedIds = new ArrayList<String>();
    private SurveyChooseClassActivity mActivity;
    protected boolean isSelectedAll;

    public SurveyChooseClassAdapter(SurveyChooseClassActivity activity) {
        mActivity = activity;
        mActivity.setRightButtonState(selectedIds.size() > 0);
    }

    /**
     * When the saved ids include the sentinel, doSelectAll replaces them with the ids of the rows
     * currently loaded.
     */
    public void setSelectedIds(List<String> currentSelectedIds) {
        selectedIds.clear();
        if (currentSelectedIds != null && currentSelectedIds.size() > 0) {
            selectedIds.addAll(currentSelectedIds);
            if (selectedIds.contains(ITEM_ID_ALL_SCHOOL)) {
                doSelectAll();
            }
        }
    }

    /**
     * 园长加载班级
     */
    public void loadMasterClasses(List<ClassEntity> classes) {
        // Neither loader calls notifyDataSetChanged, so the caller refreshes the list.
        items.clear();

        ClassItem item = new ClassItem();
        if (ProfileDao.getCurrent().isManagingSchool() || ProfileDao.getCurrent().isDoctor()) {
            item.displayName = mActivity.getString(R.string.survey_all_school);
        } else {
            item.displayName = mActivity.getString(R.string.survey_all_student);
        }
        item.id = ITEM_ID_ALL_SCHOOL;
        item.multiple = false;
        item.isAll = true;

        items.add(item);

        for (ClassEntity c : classes) {
            item = new ClassItem();
            item.displayName = c.name;
            // The row id comes from the class entity's userId, and that id is what ends up in
            // selectedIds.
            item.id = c.userId;
            item.multiple = true;
            item.isAll = false;
            items.add(item);
        }
    }

    /**
     * 老师加载班级
     */
    public void loadClasses(List<ClassEntity> classes) {
        // No "all" row, and multiple is false, so checking a class clears the previous choice.
        items.clear();
        for (ClassEntity c : classes) {
            ClassItem item = new ClassItem();
            item.displayName = c.name;
            item.id = c.userId;
            item.multiple = false;
            item.isAll = false;
            items.add(item);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ClassItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.survey_choose_class_item, null);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.item_name);
            holder.checkBox = (CheckBox) view.findViewById(R.id.item_check_button);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        ClassItem item = items.get(position);
        EmotionManager.dealContent(holder.name, item.displayName);
        // The checkbox state comes from selectedIds rather than the recycled view, so reused rows
        // do not carry over stale checks.
        holder.checkBox.setChecked(selectedIds.contains(item.id));

        return view;
    }

    /**
     * Check select-all status and update the status in selectedIds.
     */
    protected void updateSelectAll() {
        isSelectedAll = isSelectedAll();
        if (isSelectedAll) {
            doSelectAll();
        } else {
            if (selectedIds.contains(SurveyChooseClassAdapter.ITEM_ID_ALL_SCHOOL)) {
                selectedIds.remove(SurveyChooseClassAdapter.ITEM_ID_ALL_SCHOOL);
                notifyDataSetChanged();
            }
        }
    }

    public boolean isSelectedAll() {
        boolean result;
        if (selectedIds.contains(SurveyChooseClassAdapter.ITEM_ID_ALL_SCHOOL)) {
            result = selectedIds.size() == items.size();
        } else {
            // Without the sentinel, all real rows count as selected when the size is one less than
            // the row count; for example, with an "all" row and 3 classes, selecting 3 ids gives 3
            // == 4 - 1, which is true.
            result = selectedIds.size() == items.size() - 1;
        }

        return result;
    }

    private boolean containsItemForAll() {
        Profile profile = ProfileDao.getCurrent();
        // These roles re-check the select-all state after each pick; the "all" row label in
        // loadMasterClasses depends on only the first two of these roles.
        return profile.isManagingSchool() || profile.isDoctor() || profile.isFormMaster();
    }

    protected void doSelectAll() {
        isSelectedAll = true;
        selectedIds.clear();
        // The sentinel id is added here along with the class ids because it belongs to the "all"
        // row.
        for (ClassItem item : items) {
            selectedIds.add(item.id);
        }
        notifyDataSetChanged();
    }

    public void itemClicked(View view, int position) {
        ClassItem item = items.get(position);
        Holder holder = (Holder) view.getTag();

        // The current choice is read from the clicked row's checkbox, so the view passed in must
        // be the row view that carries the Holder tag.
        if (item.isAll) {
            if (holder.checkBox.isChecked()) {
                holder.checkBox.setChecked(false);
                // We directly unselect all here.
                isSelectedAll = false;
                selectedIds.clear();
            } else {
                isSelectedAll = true;
                doSelectAll();
            }

            notifyDataSetChanged();
        } else {
            if (holder.checkBox.isChecked()) {
                holder.checkBox.setChecked(false);
                selectedIds.remove(item.id);
                if (isSelectedAll) {
                    isSelectedAll = false;
                    // Unchecking any class while all are selected also drops the sentinel, so the
                    // "all" row unchecks.
                    if (selectedIds.contains(SurveyChooseClassAdapter.ITEM_ID_ALL_SCHOOL)) {
                        selectedIds.remove(SurveyChooseClassAdapter.ITEM_ID_ALL_SCHOOL);
                    }
                    notifyDataSetChanged();
                }
            } else {
                if (selectedIds.size() >= MAX_COUNT) {
                    mActivity.activityToast.show(R.string.user_count_reach_limit, Toast.LENGTH_LONG);
                    // The early return skips the right-button update, which is fine because
                    // nothing changed.
                    return;
                }

                holder.checkBox.setChecked(true);
                if (item.multiple) {
                    selectedIds.add(item.id);
                    // For example, checking the third of 3 classes makes the count 3 == 4 - 1, so
                    // doSelectAll adds the sentinel and checks the "all" row too.
                    isSelectedAll = isSelectedAll();
                    if (isSelectedAll){
                        doSelectAll();
                    }
                } else {
                    selectedIds.clear();
                    selectedIds.add(item.id);
                }

                if (containsItemForAll()) {
                    updateSelectAll();
                }
                notifyDataSetChanged();
            }
        }

        mActivity.setRightButtonState(selectedIds.size() > 0);
    }

    public ArrayList<String> getSelectedIds() {
        // The live list is returned, so changes the caller makes to it change this adapter's
        // selection.
        return selectedIds;
    }

    public class ClassItem {
        public String displayName;
        public String id;
        public boolean multiple;
        public boolean isAll;
    }

    private class Holder {
        private TextView name;
        private CheckBox checkBox;
    }
}
