/*
 * A recipient picker whose rows are classes, plus an optional "all" row. The selection maps each
 * row id to a list of chosen student user ids, where an empty or null list means the whole class.
 * Tapping a row that has an accessory opens the activity's student chooser, which reports back
 * through setSelectedId(id, children); the row's checkbox wrapper instead toggles the whole class
 * through the base tap logic. Select-all also requires that no class is limited to some of its
 * students.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.ui.activity.PublishRangeActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RangeClassWithStudentAdapter extends RangeAbstractAdapter {

    /**
     * Row id to chosen student ids; selectItem stores an empty list, which getStudentsName shows
     * as the whole class.
     */
    private Map<String, List<String>> mSelectedMap = new HashMap<String, List<String>>();

    public RangeClassWithStudentAdapter(PublishRangeActivity activity) {
        super(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        RangeItem item = getItem(position);

        // Rows without an accessory toggle directly; the others open the chooser with the current
        // student list, or null if the class is not selected.
        if (!item.showAccessory) {
            setItemSelectState(view, position);
        } else {
            mActivity.chooseStudent(item.id, (ArrayList<String>) mSelectedMap.get(item.id));
        }
    }

    /**
     * Result from the student chooser: "all" entries are removed first, a null list unselects the
     * class, and any other list replaces its selection. updateSelectAll may then turn select-all
     * back on.
     */
    public void setSelectedId(String id, List<String> children) {

        removeSingleChoiceItems();
        mSelectedMap.remove(ITEM_ID_ALL_IN_CLASS);

        if (children == null) {
            if (mSelectedMap.containsKey(id)) {
                mSelectedMap.remove(id);
            }
        } else {
            mSelectedMap.put(id, children);
        }

        mActivity.setRightButtonState(hasSelectedItems());
        updateSelectAll();
    }

    public void setSelectedId(Map<String, List<String>> selectedIdMap) {

        mSelectedMap.clear();

        // A missing or empty map, or one holding any "all" key, means everything: the map stays
        // empty and only isSelectedAll is set, so a later loadItems fills the selection by calling
        // doSelectAll.
        if (selectedIdMap == null || selectedIdMap.size() == 0 ||
                selectedIdMap.containsKey(ITEM_ID_ALL_SCHOOL) ||
                selectedIdMap.containsKey(ITEM_ID_ALL_IN_CLASS) ||
                selectedIdMap.containsKey(ITEM_ID_ALL_TEACHERS)) {
            isSelectedAll = true;
            return;
        }

        mSelectedMap.putAll(selectedIdMap);
        mActivity.setRightButtonState(hasSelectedItems());
    }

    /**
     * The student summary line appears only for checked class rows that have an accessory; it is
     * hidden for the "all" row and for unchecked rows.
     */
    protected void setItemChecked(Holder holder, RangeItem item, boolean check) {
        super.setItemChecked(holder, item, check);
        if (check) {
            if (item.showAccessory && !isItemForAll(item.id)) {
                holder.range.setVisibility(View.VISIBLE);
                holder.range.setText(getStudentsName(mSelectedMap.get(item.id)));
            } else {
                holder.range.setVisibility(View.GONE);
            }
        } else {
            holder.range.setVisibility(View.GONE);
        }
    }

    protected void clearAllSelected() {
        isSelectedAll = false;
        mSelectedMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Every row being keyed is not enough: {c1: [], c2: [s1]} returns false, because c2 has only
     * some students chosen.
     */
    public boolean isSelectedAll() {
        if (super.isSelectedAll()) {
            List<String> ids;
            for (String key : mSelectedMap.keySet()) {
                if (!isItemForAll(key)) {
                    ids = mSelectedMap.get(key);
                    if (ids != null && ids.size() > 0) return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    protected void selectItem(RangeItem item) {
        mSelectedMap.put(item.id, new ArrayList<String>());
    }

    protected void deSelectItem(RangeItem item) {
        mSelectedMap.remove(item.id);
    }

    public boolean hasSelectedItems() {
        return mSelectedMap != null && mSelectedMap.size() > 0;
    }

    public Map<String, List<String>> getSelected() {
        return mSelectedMap;
    }

    protected boolean isItemSelected(String id) {
        return mSelectedMap.containsKey(id);
    }

    protected int getSelectedItemCount() {
        return mSelectedMap.size();
    }

    /**
     * Only the school and teachers "all" entries are removed; setSelectedId removes
     * ITEM_ID_ALL_IN_CLASS itself. Returns true when something was removed, so callers know to
     * redraw.
     */
    protected boolean removeSingleChoiceItems() {
        boolean r0 = mSelectedMap.remove(ITEM_ID_ALL_SCHOOL) != null;
        boolean r1 = mSelectedMap.remove(ITEM_ID_ALL_TEACHERS) != null;
        return r0 || r1;
    }

    /**
     * Example: for [s1, s2] where s2 is not found in StudentDao, the result is just s1's name;
     * unknown ids are skipped along with their separator.
     */
    public String getStudentsName(List<String> students) {

        String result;
        if (students == null || students.size() == 0
                || (students.size() == 1 && students.get(0).equals(ITEM_ID_ALL_IN_CLASS))) {
            result = mActivity.getString(R.string.publish_range_all_in_class);
        } else {
            String splitter = mActivity.getString(R.string.common_item_splitter);
            StringBuilder stringBuilder = new StringBuilder();
            for (String id : students) {
                Student student = StudentDao.getStudentByUserId(id);
                if (student != null) {
                    if (stringBuilder.length() > 0) stringBuilder.append(splitter);
                    stringBuilder.append(student.name);
                }
            }
            result = stringBuilder.toString();
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.select_range_item, null);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.item_name);
            holder.checkBox = (ImageView) view.findViewById(R.id.item_check_button);
            holder.range = (TextView) view.findViewById(R.id.item_range);
            holder.accessoryView = (ImageView) view.findViewById(R.id.accessory_view);
            holder.checkBoxWrapper = view.findViewById(R.id.item_check_button_wrapper);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        RangeItem item = mItems.get(position);

        if (item.showAccessory) {
            holder.accessoryView.setVisibility(View.VISIBLE);
            // The wrapper toggles the whole class without opening the chooser; a new listener is
            // created on each bind so it holds this row's current position.
            holder.checkBoxWrapper.setOnClickListener(new CheckBoxOnClickListener(view, position));
        } else {
            holder.accessoryView.setVisibility(View.GONE);
            holder.checkBoxWrapper.setClickable(false);
        }

        // The checked state is taken from mSelectedMap, not from item.isChecked, so a redraw
        // always reflects the stored selection.
        setItemChecked(holder, item, mSelectedMap.containsKey(item.id));

        EmotionManager.dealContent(holder.name, item.displayName);

        return view;
    }

    private class CheckBoxOnClickListener implements View.OnClickListener {

        private final View mWrapperView;
        private final int mPosition;

        public CheckBoxOnClickListener(View wrapperView, int position) {
            mWrapperView = wrapperView;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            setItemSelectState(mWrapperView, mPosition);
        }
    }
}
