/*
 * Tracks which range items of one class are chosen for publishing, keeping the chosen item ids in
 * a set that the row views, the counts and the result all read. Row taps go to the inherited
 * setItemSelectState, while selectItem, deSelectItem and clearAllSelected change the id set. Saved
 * choices come in through setSelectedId, keyed by class id. getSelected returns the current choice
 * under that same key, or only the first item's id when the whole list counts as selected.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.activity.PublishRangeActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RangeStudentAdapter extends RangeAbstractAdapter {
    private boolean mIsMultipleList;
    private String mClassId;
    /**
     * Ids of the chosen items; row check marks, getSelectedItemCount, hasSelectedItems and
     * getSelected all read this one set.
     */
    private Set<String> mSelectedIds = new HashSet<String>();

    public RangeStudentAdapter(final PublishRangeActivity activity, final String classId, final boolean isMultipleList) {
        super(activity);
        // A null class id is replaced by a fixed key, so getSelected and the lookup in
        // setSelectedId(Map) always use the same non-null key.
        if (classId == null) {
            mClassId = "dummy_class_id";
        } else {
            mClassId = classId;
        }
        mIsMultipleList = isMultipleList;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        setItemSelectState(view, position);
    }

    @Override
    protected boolean isItemSelected(final String id) {
        return mSelectedIds.contains(id);
    }

    @Override
    protected int getSelectedItemCount() {
        return mSelectedIds.size();
    }

    @Override
    protected void clearAllSelected() {
        // Resets both the all-selected flag and the id set, then redraws so that every visible
        // row's check mark is refreshed.
        isSelectedAll = false;
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    protected void selectItem(final RangeItem item) {
        // A single-choice item first drops every other chosen id, so choosing it leaves exactly
        // that id, e.g. {s1, s2} plus single item x gives {x}; a multiple item just joins the set.
        if (item.multiple == false) {
            mSelectedIds.clear();
        }
        mSelectedIds.add(item.id);
    }

    @Override
    protected void deSelectItem(final RangeItem item) {
        mSelectedIds.remove(item.id);
    }

    // 去掉单选项目,如果有被去掉的项目则返回true,否则返回false
    @Override
    protected boolean removeSingleChoiceItems() {
        // Each removal is kept in its own variable so all three ids are removed; joining the calls
        // with || would stop after the first one that succeeded.
        boolean isRemove1 = mSelectedIds.remove("item_id_all_in_class");
        boolean isRemove2 = mSelectedIds.remove("item_id_all_in_school");
        boolean isRemove3 = mSelectedIds.remove("item_id_all_teachers");
        return isRemove1 || isRemove2 || isRemove3;
    }

    @Override
    public void setSelectedId(final String parentId, final List<String> selectedId) {
        mSelectedIds.clear();
        // A missing or empty list, or one holding any of the three whole-group ids, is stored as
        // the all-selected flag and not as ids. The flag is set only for a multiple list, and the
        // set stays empty. This branch returns before the right button update, which the map
        // overload performs afterwards.
        if (selectedId == null || selectedId.size() == 0 || (selectedId.contains("item_id_all_in_school") || selectedId
                .contains("item_id_all_in_class") || selectedId.contains("item_id_all_teachers"))) {
            isSelectedAll = mIsMultipleList;
            return;
        }

        mSelectedIds.addAll(selectedId);
        mActivity.setRightButtonState(hasSelectedItems());
    }

    @Override
    public void setSelectedId(final Map<String, List<String>> selectedId) {
        // Only the entry stored under this adapter's class id is used; with no such entry the
        // selection is cleared. selectedId itself must be non-null.
        if (selectedId.containsKey(mClassId)) {
            setSelectedId(null, selectedId.get(mClassId));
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
        final Map<String, List<String>> map = new HashMap<String, List<String>>();
        final List<String> list = new ArrayList<String>();
        // When everything is selected, the result holds only the id of the item at position 0, so
        // mItems must be non-empty then. Otherwise class c1 with ids {s1, s3} gives {c1: [s1,
        // s3]}.
        if (isSelectedAll()) {
            list.add(mItems.get(0).id);
        } else {
            list.addAll(mSelectedIds);
        }
        map.put(mClassId, list);
        return map;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.select_range_item, null);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.item_name);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.item_check_button);
            holder.range = (TextView) convertView.findViewById(R.id.item_range);
            holder.accessoryView = (ImageView) convertView.findViewById(R.id.accessory_view);
            holder.checkBoxWrapper = convertView.findViewById(R.id.item_check_button_wrapper);
            // Set once on a freshly inflated row: the range text is never shown and the check
            // wrapper does not take clicks itself.
            holder.range.setVisibility(View.GONE);
            holder.checkBoxWrapper.setClickable(false);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final RangeItem item = mItems.get(position);

        // Both branches set visibility because a recycled row would otherwise keep the previous
        // item's state.
        if (item.showAccessory) {
            holder.accessoryView.setVisibility(View.VISIBLE);
        } else {
            holder.accessoryView.setVisibility(View.GONE);
        }

        // The check state is recomputed from the id set on every bind, not kept in the row.
        setItemChecked(holder, item, mSelectedIds.contains(item.id));
        EmotionManager.dealContent(holder.name, item.displayName);
        return convertView;
    }
}
