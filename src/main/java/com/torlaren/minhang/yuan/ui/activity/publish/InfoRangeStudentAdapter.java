/*
 * Adapter for choosing students of a single class; the all-in-class row comes first when the rows
 * are built by buildStudentRangeItems. Chosen ids sit in the mSelectedIds set, and single-choice
 * rows clear it before adding, so a list of non-multiple rows holds at most one id. Every row
 * click goes through the base setItemSelectState. getSelected reports the result under mClassId
 * and collapses a full selection to the first row's id.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfoRangeStudentAdapter extends InfoRangeAbstractAdapter {
    private Set<String> mSelectedIds = new HashSet<String>();
    private String mClassId;
    private boolean mIsMultipleList;

    /**
     * A null class id is replaced by DUMMY_CLASS_ID, so the key used by getSelected and
     * setSelectedId(map) is never null.
     */
    public InfoRangeStudentAdapter(PublishInfoRangeActivity publishInfoRangeActivity, String classId, boolean isMultipleList) {
        super(publishInfoRangeActivity);
        if (classId == null) {
            mClassId = DUMMY_CLASS_ID;
        } else {
            mClassId = classId;
        }
        mIsMultipleList = isMultipleList;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        setItemSelectState(view, position);
    }

    @Override
    protected boolean isItemSelected(String id) {
        return mSelectedIds.contains(id);
    }

    @Override
    protected int getSelectedItemCount() {
        return mSelectedIds.size();
    }

    @Override
    protected void clearAllSelected() {
        isSelectedAll = false;
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    protected void selectItem(RangeItem item) {
        // A single-choice pick replaces the whole selection, which is why setItemSelectState
        // redraws the whole list for such rows.
        if (!item.multiple) {
            mSelectedIds.clear();
        }
        mSelectedIds.add(item.id);
    }

    @Override
    protected void deSelectItem(RangeItem item) {
        mSelectedIds.remove(item.id);
    }

    @Override
    protected boolean removeSingleChoiceItems() {
        boolean removed0 = mSelectedIds.remove(ITEM_ID_ALL_IN_CLASS);
        boolean removed1 = mSelectedIds.remove(ITEM_ID_ALL_SCHOOL);
        boolean removed2 = mSelectedIds.remove(ITEM_ID_ALL_TEACHERS);
        return removed0 || removed1 || removed2;
    }

    @Override
    public void setSelectedId(String classId, List<String> selectedIds) {
        mSelectedIds.clear();
        // The class id argument is not used. An empty list or a marker id means the whole class,
        // but select-all is set only for multiple-choice lists, so a single-choice list is left
        // with nothing selected.
        if (selectedIds == null || selectedIds.size() == 0
                || selectedIds.contains(ITEM_ID_ALL_SCHOOL)
                || selectedIds.contains(ITEM_ID_ALL_IN_CLASS)
                || selectedIds.contains(ITEM_ID_ALL_TEACHERS)) {
            isSelectedAll = mIsMultipleList;
        } else {
            mSelectedIds.addAll(selectedIds);
            mActivity.setRightButtonState(hasSelectedItems());
        }
    }

    @Override
    public void setSelectedId(Map<String, List<String>> selectedIdMap) {
        // Only this adapter's class entry is read; if it is missing, the selection is emptied.
        if (selectedIdMap.containsKey(mClassId)) {
            setSelectedId(null, selectedIdMap.get(mClassId));
        } else {
            mSelectedIds.clear();
        }
        mActivity.setRightButtonState(hasSelectedItems());
    }

    @Override
    public boolean hasSelectedItems() {
        return mSelectedIds != null && mSelectedIds.size() > 0;
    }

    @Override
    public Map<String, List<String>> getSelected() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        ArrayList<String> list = new ArrayList<String>();
        // e.g. with the whole class picked, the result is {mClassId: [first row's id]}, which is
        // the all-in-class marker when the rows come from buildStudentRangeItems, instead of every
        // student id.
        if (isSelectedAll()) {
            list.add(mItems.get(0).id);
        } else {
            list.addAll(mSelectedIds);
        }
        map.put(mClassId, list);
        return map;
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
            // Student rows never show a sub-range or use the wrapper, so both are set once at
            // inflation and taps fall through to the row click.
            holder.range.setVisibility(View.GONE);
            holder.checkBoxWrapper.setClickable(false);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Odd rows use light gray here, unlike the class adapter's list gray.
        view.setBackgroundColor(position % 2 == 0 ? mActivity.getResources().getColor(R.color.white) : mActivity.getResources().getColor(R.color.light_gray));
        RangeItem item = mItems.get(position);
        if (item.showAccessory) {
            holder.accessoryView.setVisibility(View.VISIBLE);
        } else {
            holder.accessoryView.setVisibility(View.GONE);
        }
        setItemChecked(holder, item, mSelectedIds.contains(item.id));
        EmotionManager.dealContent(holder.name, item.displayName);
        return view;
    }
}
