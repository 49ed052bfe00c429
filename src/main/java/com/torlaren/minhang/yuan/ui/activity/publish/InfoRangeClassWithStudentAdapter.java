/*
 * Adapter for choosing classes, where a class can be taken whole or narrowed to some of its
 * students. The selection lives in mSelectedMap, keyed by class id, and each value lists chosen
 * student ids; an empty list means the whole class, and that is what selectItem and doSelectAll
 * store. Rows without an accessory toggle through the base setItemSelectState on a row click.
 * Accessory rows open the activity's student chooser, which reports back through
 * setSelectedId(classId, ids), and their checkbox toggles through CheckBoxOnClickListener. getView
 * draws each row's checkbox and, for checked classes, the chosen student names.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoRangeClassWithStudentAdapter extends InfoRangeAbstractAdapter {
    /**
     * getSelected returns this map itself rather than a copy, so callers see later changes.
     */
    private Map<String, List<String>> mSelectedMap = new HashMap<String, List<String>>();

    public InfoRangeClassWithStudentAdapter(PublishInfoRangeActivity publishInfoRangeActivity) {
        super(publishInfoRangeActivity);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        RangeItem item = getItem(position);
        // A row click on an accessory row does not change the selection; the class's current
        // student list is passed to the chooser, and it is null when the class is not selected.
        if (!item.showAccessory) {
            setItemSelectState(view, position);
        } else {
            mActivity.chooseStudent(item.id, (ArrayList) mSelectedMap.get(item.id));
        }
    }

    @Override
    public void setSelectedId(String classId, List<String> selectedIds) {
        // Marker entries are removed first, so narrowing one class ends any whole-school or
        // all-teachers selection. A null list unselects the class, and any list, even an empty
        // one, selects it.
        removeSingleChoiceItems();
        if (selectedIds == null) {
            if (mSelectedMap.containsKey(classId)) {
                mSelectedMap.remove(classId);
            }
        } else {
            mSelectedMap.put(classId, selectedIds);
        }
        mActivity.setRightButtonState(hasSelectedItems());
        updateSelectAll();
    }

    @Override
    public void setSelectedId(Map<String, List<String>> selectedIdMap) {
        mSelectedMap.clear();
        // A null, empty or marker-keyed map means everything is selected. Only the flag is set
        // here; the rows get checked when loadItems next calls doSelectAll.
        if (selectedIdMap == null || selectedIdMap.size() == 0
                || selectedIdMap.containsKey(ITEM_ID_ALL_SCHOOL)
                || selectedIdMap.containsKey(ITEM_ID_ALL_IN_CLASS)
                || selectedIdMap.containsKey(ITEM_ID_ALL_TEACHERS)) {
            isSelectedAll = true;
        } else {
            mSelectedMap.putAll(selectedIdMap);
            mActivity.setRightButtonState(hasSelectedItems());
        }
    }

    @Override
    protected void setItemChecked(Holder holder, RangeItem item, boolean checked) {
        super.setItemChecked(holder, item, checked);
        if (checked) {
            // A checked class row shows who is picked under its name, e.g. an empty list shows the
            // all-in-class label; marker rows and rows without an accessory hide this line.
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

    @Override
    protected void clearAllSelected() {
        isSelectedAll = false;
        mSelectedMap.clear();
        notifyDataSetChanged();
    }

    /**
     * A full selection needs every class selected with none narrowed to specific students; e.g.
     * three classes all selected but one holding ["s1"] returns false.
     */
    @Override
    public boolean isSelectedAll() {
        boolean selectedAll = super.isSelectedAll();
        if (selectedAll) {
            for (String key : mSelectedMap.keySet()) {
                if (isItemForAll(key)) {
                    continue;
                }
                List<String> ids = mSelectedMap.get(key);
                if (ids != null && ids.size() > 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void selectItem(RangeItem item) {
        // Overwrites any earlier student list, so selecting all resets narrowed classes to whole
        // classes.
        mSelectedMap.put(item.id, new ArrayList<String>());
    }

    @Override
    protected void deSelectItem(RangeItem item) {
        mSelectedMap.remove(item.id);
    }

    @Override
    public boolean hasSelectedItems() {
        return mSelectedMap != null && mSelectedMap.size() > 0;
    }

    @Override
    public Map<String, List<String>> getSelected() {
        return mSelectedMap;
    }

    @Override
    protected boolean isItemSelected(String id) {
        return mSelectedMap.containsKey(id);
    }

    @Override
    protected int getSelectedItemCount() {
        return mSelectedMap.size();
    }

    @Override
    protected boolean removeSingleChoiceItems() {
        // Only the school and teachers markers are removed; every other key stays.
        boolean removed20 = (mSelectedMap.remove(ITEM_ID_ALL_SCHOOL) != null);
        boolean removed21 = (mSelectedMap.remove(ITEM_ID_ALL_TEACHERS) != null);
        return removed20 || removed21;
    }

    /**
     * Returns the all-in-class label for a null, empty or marker-only list. Otherwise it joins the
     * names looked up by id with the localized splitter and skips ids with no stored student; e.g.
     * ids a and b give a's name, the splitter, then b's name.
     */
    public String getStudentsName(List<String> students) {
        if (students == null || students.size() == 0 || (students.size() == 1 && students.get(0).equals(ITEM_ID_ALL_IN_CLASS))) {
            return mActivity.getString(R.string.publish_range_all_in_class);
        }
        String splitter = mActivity.getString(R.string.common_item_splitter);
        StringBuilder stringBuilder = new StringBuilder();
        for (String id : students) {
            Student student = StudentDao.getStudentByUserId(id);
            if (student != null) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(splitter);
                }
                stringBuilder.append(student.name);
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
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
        // Rows alternate white and list gray by position parity.
        view.setBackgroundColor(position % 2 == 0 ? mActivity.getResources().getColor(R.color.white) : mActivity.getResources().getColor(R.color.list_item_gray));
        RangeItem item = mItems.get(position);
        if (item.showAccessory) {
            holder.accessoryView.setVisibility(View.VISIBLE);
            // Accessory rows get a fresh listener on every bind, so the captured position matches
            // the row being drawn; for other rows the wrapper is made non-clickable.
            holder.checkBoxWrapper.setOnClickListener(new CheckBoxOnClickListener(view, position));
        } else {
            holder.accessoryView.setVisibility(View.GONE);
            holder.checkBoxWrapper.setClickable(false);
        }
        // The checked state comes from the map rather than item.isChecked, so recycled views show
        // the current selection.
        setItemChecked(holder, item, mSelectedMap.containsKey(item.id));
        EmotionManager.dealContent(holder.name, item.displayName);
        return view;
    }

    /**
     * A checkbox tap on an accessory row toggles the whole class through the shared handler, apart
     * from the row tap that opens the chooser.
     */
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
