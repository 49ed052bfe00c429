/*
 * Base for list adapters in which the user picks who receives a publication, with an optional
 * first "all" row (all teachers, all in class or all in school). Subclasses own the selection and
 * implement select, deselect and counting. This class handles taps in setItemSelectState, keeps
 * isSelectedAll equal to whether every real (non-"all") row is selected, limits new picks by
 * MAX_COUNT, and tells the activity whether anything is selected. Static builders turn classes or
 * students into RangeItem lists with the "all" row first, which containsItemForAll relies on
 * because it looks only at position 0.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.ui.activity.PublishRangeActivity;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RangeAbstractAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener {

    /**
     * Ids of the synthetic "all" rows; all of them are put into mItemForAllSet so that
     * isItemForAll can recognise them.
     */
    public static final String ITEM_ID_ALL_TEACHERS = "item_id_all_teachers";
    public static final String ITEM_ID_ALL_IN_CLASS = "item_id_all_in_class";
    public static final String ITEM_ID_ALL_SCHOOL = "item_id_all_in_school";
    public final static String DUMMY_CLASS_ID = "dummy_class_id";
    /**
     * A single static inflater built from the application context, shared by every adapter
     * instance.
     */
    protected static LayoutInflater mLayoutInflater = LayoutInflater.from(HztApp.context);
    protected final Set<String> mItemForAllSet = new HashSet<String>();
    protected PublishRangeActivity mActivity;
    protected List<RangeItem> mItems = new ArrayList<RangeItem>();
    protected static int MAX_COUNT = 100;
    /**
     * True while every real row is selected; loadItems carries it over to newly loaded rows.
     */
    protected boolean isSelectedAll;

    public RangeAbstractAdapter(PublishRangeActivity activity) {
        this.mActivity = activity;

        mItemForAllSet.add(ITEM_ID_ALL_TEACHERS);
        mItemForAllSet.add(ITEM_ID_ALL_IN_CLASS);
        mItemForAllSet.add(ITEM_ID_ALL_SCHOOL);
    }

    /**
     * multiple decides whether checking a row updates only its own view or redraws the whole list;
     * showAccessory marks rows that open a child picker.
     */
    public static class RangeItem {
        public String id;
        public String displayName;
        public boolean isChecked;
        public boolean showAccessory;
        public boolean multiple;
    }

    protected class Holder {
        protected TextView name;
        protected TextView range;
        protected ImageView checkBox;
        protected ImageView accessoryView;
        protected View checkBoxWrapper;
    }

    protected boolean isItemForAll(String id) {
        return mItemForAllSet.contains(id);
    }

    /**
     * Only position 0 is examined, so an "all" row placed anywhere else is counted as a real row.
     */
    protected boolean containsItemForAll() {
        if (mItems == null || mItems.size() <= 0) return false;
        RangeItem item = mItems.get(0);
        return isItemForAll(item.id);
    }

    /**
     * Keeps the row's text colour, its check icon and item.isChecked in step.
     */
    protected void setItemChecked(Holder holder, RangeItem item, boolean check) {
        holder.name.setTextColor(mActivity.getResources().getColor(check ? R.color.common_theme_color : R.color.black));
        holder.checkBox.setImageResource(check ?
                R.drawable.settings_checked : R.drawable.settings_unchecked);
        item.isChecked = check;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public RangeItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected abstract void clearAllSelected();

    /**
     * If every real row is now selected, every row is selected, the "all" row included. Otherwise
     * any single-choice "all" entries are dropped, with a redraw only when one was actually
     * removed.
     */
    protected void updateSelectAll() {
        isSelectedAll = isSelectedAll();
        if (isSelectedAll) {
            doSelectAll();
        } else {
            if (removeSingleChoiceItems()) {
                notifyDataSetChanged();
            }
        }
    }

    protected abstract void selectItem(RangeItem item);

    protected abstract void deSelectItem(RangeItem item);

    protected abstract int getSelectedItemCount();

    protected abstract boolean isItemSelected(String id);

    protected abstract boolean removeSingleChoiceItems();

    /**
     * Example with rows [all, A, B] and selection {all, A, B}: real count 2, selected count 3
     * minus 1 for the "all" entry gives 2, so the result is true.
     */
    public boolean isSelectedAll() {
        return getRealItemCount() == getSelectedRealItemCount();
    }

    protected int getSelectedRealItemCount() {
        int selectedItemSize = getSelectedItemCount();
        // The break means at most one is subtracted, even when several "all" ids are selected at
        // once.
        if (containsItemForAll()) {
            for (String key : mItemForAllSet) {
                if (isItemSelected(key)) {
                    selectedItemSize--;
                    break;
                }
            }
        }
        return selectedItemSize;
    }

    /**
     * Calls selectItem on every row, the "all" row included, so its id also enters the selection.
     */
    protected void doSelectAll() {
        isSelectedAll = true;
        for (RangeItem item : mItems) {
            selectItem(item);
        }
        notifyDataSetChanged();
    }

    protected int getRealItemCount() {
        if (mItems == null || mItems.size() == 0) return 0;
        return containsItemForAll() ? mItems.size() - 1 : mItems.size();
    }

    /**
     * Handles a tap. The "all" row toggles between selecting everything and clearing everything.
     * Unchecking a real row leaves the select-all state. Checking a real row is refused at
     * MAX_COUNT and may turn select-all on.
     */
    protected void setItemSelectState(View view, int position) {
        RangeItem item = mItems.get(position);
        Holder holder = (Holder) view.getTag();
        assert holder != null;

        if (isItemForAll(item.id)) {
            // isChecked is flipped directly; doSelectAll or clearAllSelected then redraws the list
            // to match.
            item.isChecked = !item.isChecked;
            isSelectedAll = item.isChecked;
            if (isSelectedAll) {
                doSelectAll();
            } else {
                clearAllSelected();
            }
        } else {
            if (item.isChecked) {
                deSelectItem(item);
                setItemChecked(holder, item, false);

                // Leaving select-all: the "all" entries are dropped from the selection and the
                // list is redrawn so the "all" row shows unchecked.
                if (isSelectedAll) {
                    isSelectedAll = false;
                    removeSingleChoiceItems();
                    notifyDataSetChanged();
                }
            } else {
                // Tapping is refused once MAX_COUNT or more real items are selected.
                if (getSelectedRealItemCount() >= MAX_COUNT) {
                    mActivity.activityToast.show(R.string.user_count_reach_limit, Toast.LENGTH_LONG);
                    return;
                }

                selectItem(item);

                // Rows that allow multiple picks update in place; any other row redraws the whole
                // list.
                if (item.multiple) {
                    setItemChecked(holder, item, true);
                } else {
                    notifyDataSetChanged();
                }

                // Selecting the last unselected real row turns select-all on and checks the "all"
                // row too.
                updateSelectAll();
            }
        }

        // The activity's right button follows whether the selection is non-empty after every tap.
        mActivity.setRightButtonState(hasSelectedItems());
    }

    public abstract boolean hasSelectedItems();

    public abstract void setSelectedId(String id, List<String> childrenIds);

    public abstract void setSelectedId(Map<String, List<String>> selectedIdMap);

    public abstract Map<String, List<String>> getSelected();

    /**
     * Keeps select-all across reloads, otherwise recomputes it. With no rows and an empty
     * selection, 0 equals 0, so isSelectedAll becomes true.
     */
    public void loadItems(List<RangeItem> rangeItems) {
        mItems.clear();
        mItems.addAll(rangeItems);
        if (isSelectedAll) {
            doSelectAll();
        } else {
            updateSelectAll();
        }
    }

    /**
     * The "all" row's label depends on whether the current profile can publish school notes and on
     * teachersOnly; its id is ITEM_ID_ALL_TEACHERS or ITEM_ID_ALL_SCHOOL.
     */
    public static List<RangeItem> buildClassRangeItems(Context context, List<ClassEntity> classes,
                                                boolean isMultiple, boolean needAllItem,
                                                boolean teachersOnly) {

        List<RangeItem> result = new ArrayList<RangeItem>();

        if (needAllItem) {

            int allItemStringRes;
            Profile profile = ProfileDao.getCurrent();
            if (profile != null && profile.canPublishSchoolNote()) {
                if (teachersOnly) {
                    allItemStringRes = R.string.publish_range_all_teachers;
                } else {
                    allItemStringRes = R.string.publish_range_all_in_school;
                }
            } else {
                if (teachersOnly) {
                    allItemStringRes = R.string.publish_range_all_teachers_grade;
                } else {
                    allItemStringRes = R.string.publish_range_all_in_grade;
                }
            }

            RangeItem item = new RangeItem();

            item.displayName = context.getString(allItemStringRes);
            item.id = teachersOnly ? ITEM_ID_ALL_TEACHERS : ITEM_ID_ALL_SCHOOL;
            item.showAccessory = false;
            item.multiple = true;

            result.add(item);
        }

        for (ClassEntity c : classes) {

            RangeItem item = new RangeItem();

            item.displayName = c.name;
            // With teachersOnly and an "all" row, each row holds the class's userId instead of the
            // class id.
            item.id = (teachersOnly && needAllItem) ? c.userId : c.id;
            // Class rows open a student picker unless only teachers are being chosen.
            item.showAccessory = !teachersOnly;
            item.multiple = isMultiple;

            result.add(item);

        }

        return result;

    }

    /**
     * Always begins with the all-in-class row, followed by the students sorted by pinyin, with
     * names whose pinyin does not start with a–z placed last.
     */
    public static List<RangeItem> buildStudentRangeItems(Context context, List<Student> students) {

        List<RangeItem> result = new ArrayList<RangeItem>();

        RangeItem item = new RangeItem();

        item.displayName = context.getString(R.string.publish_range_all_in_class);
        item.id = ITEM_ID_ALL_IN_CLASS;
        item.showAccessory = false;
        item.multiple = true;

        result.add(item);

        List<Map<String,Object>> itemClasses = new ArrayList<Map<String,Object>>();
        for (Student stu : students) {

            RangeItem it = new RangeItem();

            it.displayName = stu.name;
            it.id = stu.userId;
            it.multiple = true;
            it.showAccessory = false;

            //add pinyin in map
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("user", it);
            // The value stored is a HanziToPinyin.TokenTypeString; the comparator and
            // getSortedConnectionsIndexMap read it from the "pinyin" key.
            map.put("pinyin", HanziToPinyin.getFullTokenLowerString(it.displayName));
            itemClasses.add(map);
        }

        // A list of zero or one student needs no sorting.
        if (itemClasses.size() > 1) {
            Collections.sort(itemClasses, PinyinSortUtil.getPinyinSortAdvacedFromMap());
            getSortedConnectionsIndexMap(itemClasses);
        }

        for (Map<String, Object> map : itemClasses) {
            result.add((RangeItem) map.get("user"));
        }

        return result;
    }

    // Moves entries whose pinyin does not start with a letter a-z to the end of the sorted list.
    private static void getSortedConnectionsIndexMap(List<Map<String,Object>> connections) {
        List<Map<String,Object>> specialNamesConnections = new ArrayList<Map<String,Object>>();
        List<Integer> specialIndex = new ArrayList<Integer>();

        for (int i = 0; i < connections.size(); i++) {
            Map<String,Object> connection = connections.get(i);
            HanziToPinyin.TokenTypeString pinyin = (HanziToPinyin.TokenTypeString) connection.get("pinyin");
            String strPinyin = pinyin.strTarget;
            if (strPinyin == null || strPinyin.length() == 0) {
                // A null or empty pinyin becomes "#", which falls outside a–z, so that entry is
                // moved to the end.
                strPinyin = "#";
            }
            char firstCharacter = strPinyin.charAt(0);

            if (firstCharacter < 'a' || firstCharacter > 'z') {
                specialIndex.add(i);
            }

        }

        // Entries are collected by index first and removed afterwards, so indices stay valid
        // during the scan.
        for (Integer integer : specialIndex) {
            specialNamesConnections.add(connections.get(integer.intValue()));
        }

        for (Map<String,Object> connection : specialNamesConnections) {
            connections.remove(connection);
        }

        int conSize = connections.size();
        if (specialNamesConnections.size() > 0) {
            // Appended in the order they were found, so they keep their sorted order among
            // themselves at the end.
            connections.addAll(conSize, specialNamesConnections);
        }
    }
}
