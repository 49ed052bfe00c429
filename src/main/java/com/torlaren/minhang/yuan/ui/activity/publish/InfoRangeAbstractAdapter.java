/*
 * Provides the shared selection logic for list adapters that choose who a published item goes to,
 * and leaves storage of the selection to subclasses through abstract hooks. Rows are RangeItem
 * objects in mItems. An optional "select all" row is recognised only at index 0, by an id in
 * mItemForAllSet, and is left out of real counts. Row clicks go into setItemSelectState, which
 * calls the subclass's selectItem or deSelectItem, enforces MAX_COUNT, recomputes isSelectedAll
 * through updateSelectAll and then refreshes the activity's right button. Static builders create
 * the row lists for classes and for pinyin-sorted students, and those lists are handed to
 * loadItems.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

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
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as the list's item click listener, so each concrete subclass must supply onItemClick
 * as well as getView.
 */
public abstract class InfoRangeAbstractAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    public static final String ITEM_ID_ALL_SCHOOL = "item_id_all_in_school";
    public static final String DUMMY_CLASS_ID = "dummy_class_id";
    public static final String ITEM_ID_ALL_TEACHERS = "item_id_all_teachers";

    /**
     * View holder stored in each row's tag; getView fills it once per inflated row and
     * setItemSelectState reads it back from the clicked view.
     */
    protected class Holder {
        protected TextView name;
        protected TextView range;
        protected ImageView checkBox;
        protected ImageView accessoryView;
        protected View checkBoxWrapper;
    }

    /**
     * The inflater is built once from the application context when the class loads, and every
     * adapter instance shares it.
     */
    protected static LayoutInflater mLayoutInflater = LayoutInflater.from(HztApp.context);
    /**
     * Ids of the rows that stand for a whole group; the constructor fills it with the four marker
     * constants.
     */
    protected final Set<String> mItemForAllSet = new HashSet<String>();
    protected List<RangeItem> mItems = new ArrayList<RangeItem>();
    protected PublishInfoRangeActivity mActivity;
    /**
     * Cached select-all state. updateSelectAll, doSelectAll, setItemSelectState and the
     * subclasses' clear and set methods rewrite it, and loadItems reads it to decide whether new
     * rows start fully selected.
     */
    protected boolean isSelectedAll;
    public static final String ITEM_ID_ALL = "item_id_all";
    public static final String ITEM_ID_ALL_IN_CLASS = "item_id_all_in_class";
    /**
     * Upper limit on real (non-marker) selections, checked before each single-row pick.
     */
    protected static int MAX_COUNT = 100;

    public InfoRangeAbstractAdapter(PublishInfoRangeActivity publishInfoRangeActivity) {
        mActivity = publishInfoRangeActivity;
        mItemForAllSet.add(ITEM_ID_ALL_TEACHERS);
        mItemForAllSet.add(ITEM_ID_ALL_IN_CLASS);
        mItemForAllSet.add(ITEM_ID_ALL_SCHOOL);
        mItemForAllSet.add(ITEM_ID_ALL);
    }

    protected boolean isItemForAll(String id) {
        return mItemForAllSet.contains(id);
    }

    /**
     * Only index 0 is checked, so a marker row placed anywhere else is counted as an ordinary row.
     */
    protected boolean containsItemForAll() {
        if (mItems != null && mItems.size() > 0)
            return isItemForAll(mItems.get(0).id);
        return false;
    }

    /**
     * Besides swapping the checkbox image, this writes the checked flag into the item, and
     * setItemSelectState later reads that flag to choose between selecting and deselecting.
     */
    protected void setItemChecked(Holder holder, RangeItem item, boolean checked) {
        holder.name.setTextColor(mActivity.getResources().getColor(R.color.black));
        holder.checkBox.setImageResource(checked ? R.drawable.checkbox_black_checked : R.drawable.checkbox_black_normal);
        item.isChecked = checked;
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

    /**
     * Re-derives the select-all flag after a change. When every real row is selected, the marker
     * rows are selected too; otherwise any selected marker entries are dropped, and the list is
     * redrawn only if one was removed.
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

    abstract protected boolean isItemSelected(String id);

    abstract protected int getSelectedItemCount();

    abstract public Map<String, List<String>> getSelected();

    abstract protected void clearAllSelected();

    abstract protected void selectItem(RangeItem item);

    abstract protected void deSelectItem(RangeItem item);

    abstract protected boolean removeSingleChoiceItems();

    abstract public void setSelectedId(String classId, List<String> selectedIds);

    abstract public void setSelectedId(Map<String, List<String>> selectedIdMap);

    public abstract boolean hasSelectedItems();

    /**
     * Compares counts rather than ids, with the marker row left out of both sides; e.g. an all row
     * plus 5 rows, with 5 real rows selected, gives 5 == 5. With no rows and nothing selected it
     * also gives 0 == 0.
     */
    public boolean isSelectedAll() {
        return getRealItemCount() == getSelectedRealItemCount();
    }

    /**
     * Subtracts one when any marker id is in the selection, but only if the list starts with a
     * marker row; e.g. 4 selections that include the all marker count as 3.
     */
    protected int getSelectedRealItemCount() {
        int selectedItemSize = getSelectedItemCount();
        if (containsItemForAll()) {
            for (String key : mItemForAllSet) {
                if (isItemSelected(key)) {
                    return selectedItemSize - 1;
                }
            }
        }
        return selectedItemSize;
    }

    /**
     * The flag is set before selecting. Selecting every row includes the marker row at index 0,
     * and one refresh then redraws all checkboxes.
     */
    public void doSelectAll() {
        isSelectedAll = true;
        for (RangeItem rangeItem : mItems) {
            selectItem(rangeItem);
        }
        notifyDataSetChanged();
    }

    /**
     * e.g. 7 rows headed by an all row give 6; an empty or null list gives 0.
     */
    protected int getRealItemCount() {
        int itemCount = 0;
        if (mItems != null && mItems.size() != 0) {
            itemCount = mItems.size();
            if (containsItemForAll()) {
                itemCount--;
            }
        }
        return itemCount;
    }

    /**
     * Central click handler shared by row clicks and checkbox-wrapper clicks; itemView must carry
     * the Holder that getView set as its tag.
     */
    protected void setItemSelectState(View itemView, int position) {
        RangeItem item = mItems.get(position);
        final Holder holder = (Holder) itemView.getTag();
        assert holder != null;
        // The marker row toggles everything: its new checked state either selects every row or
        // clears the whole selection.
        if (isItemForAll(item.id)) {
            item.isChecked = !item.isChecked;
            isSelectedAll = item.isChecked;
            if (isSelectedAll) {
                doSelectAll();
            } else {
                clearAllSelected();
            }
        } else {
            // Unchecking one row while all were selected drops the select-all state, removes the
            // marker entries from the selection and redraws, so the all row shows unchecked.
            if (item.isChecked) {
                deSelectItem(item);
                setItemChecked(holder, item, false);
                if (isSelectedAll) {
                    isSelectedAll = false;
                    removeSingleChoiceItems();
                    notifyDataSetChanged();
                }
            } else {
                // Checked before the add, so MAX_COUNT or more blocks further picks. The
                // early return also skips the right-button update.
                if (getSelectedRealItemCount() >= MAX_COUNT) {
                    mActivity.activityToast.show(R.string.user_count_reach_limit, Toast.LENGTH_LONG);
                    return;
                }
                selectItem(item);
                // Multi-choice rows redraw only their own holder; a single-choice pick may have
                // cleared other selections inside selectItem, so the whole list is refreshed
                // instead.
                if (item.multiple) {
                    setItemChecked(holder, item, true);
                } else {
                    notifyDataSetChanged();
                }
                // Picking the last unselected real row turns this into a full selection, which
                // also checks the all row.
                updateSelectAll();
            }
        }
        // Reached on every path except the limit return, so the activity's button tracks whether
        // anything is selected.
        mActivity.setRightButtonState(hasSelectedItems());
    }

    /**
     * Replaces the rows. A select-all state set beforehand, e.g. by setSelectedId, is applied to
     * the new rows; otherwise the state is recomputed from the current selection.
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
     * Builds class rows, optionally headed by an all row whose label depends on the current
     * profile: school-wide when it may publish school notes, otherwise a grade label for teachers
     * only or for everyone. Class rows use the class's userId as id and show the accessory only
     * when teachersOnly is false.
     */
    public static List<RangeItem> buildClassRangeItems(Context context,
                                                       List<ClassEntity> classes,
                                                       boolean isMultiple,
                                                       boolean needAllItem,
                                                       boolean teachersOnly) {
        List<RangeItem> result = new ArrayList<RangeItem>();
        if (needAllItem) {
            int stringId;
            Profile profile = ProfileDao.getCurrent();
            if (profile != null && profile.canPublishSchoolNote()) {
                stringId = R.string.publish_range_all_school;
            } else {
                stringId = teachersOnly ? R.string.publish_range_all_teachers_grade : R.string.publish_range_all_in_grade;
            }
            RangeItem item = new RangeItem();
            item.displayName = context.getString(stringId);
            item.id = ITEM_ID_ALL;
            item.showAccessory = false;
            item.multiple = true;
            result.add(item);
        }
        for (ClassEntity c : classes) {
            RangeItem rangeItem = new RangeItem();
            rangeItem.displayName = c.name;
            rangeItem.id = c.userId;
            rangeItem.showAccessory = !teachersOnly;
            rangeItem.multiple = isMultiple;
            result.add(rangeItem);
        }
        return result;
    }

    /**
     * Builds student rows that always start with the all-in-class row. The students follow,
     * ordered by the full lowercase pinyin of their names, with names whose pinyin does not start
     * with a–z placed last.
     */
    public static List<RangeItem> buildStudentRangeItems(Context context, List<Student> students) {
        List<RangeItem> result = new ArrayList<RangeItem>();
        RangeItem item = new RangeItem();
        item.displayName = context.getString(R.string.publish_range_all_in_class);
        item.id = ITEM_ID_ALL_IN_CLASS;
        item.showAccessory = false;
        item.multiple = true;
        result.add(item);
        // Each student row is paired with its pinyin token in a map, so the comparator and the
        // later reordering can read it under the "pinyin" key.
        List<Map<String, Object>> itemClasses = new ArrayList<Map<String, Object>>();
        for (Student stu : students) {
            RangeItem studentItem = new RangeItem();
            studentItem.displayName = stu.name;
            studentItem.id = stu.userId;
            studentItem.multiple = true;
            studentItem.showAccessory = false;
            Map<String, Object> stdMap = new HashMap<String, Object>();
            stdMap.put("user", studentItem);
            stdMap.put("pinyin", HanziToPinyin.getFullTokenLowerString(studentItem.displayName));
            itemClasses.add(stdMap);
        }
        // 名称汉字通过拼音方式进行排序
        if (itemClasses.size() > 1) {
            Collections.sort(itemClasses, PinyinSortUtil.getPinyinSortAdvacedFromMap());
            // 将其中非字母类型的拼音联系人转移到最后
            getSortedConnectionsIndexMap(itemClasses);
        }
        // 不管是否安拼音重新排序，最终的数据传递都要通过该过程，不能省略
        for (Map<String, Object> itemClass : itemClasses) {
            result.add((RangeItem) itemClass.get("user"));
        }
        return result;
    }

    //排序实用方法
    private static void getSortedConnectionsIndexMap(
            List<Map<String, Object>> connections) {
        // Moves every entry whose pinyin starts outside a–z to the end of the list, in place; a
        // null or empty pinyin counts as "#". Relative order is kept within both groups, e.g.
        // sorted ["#x", "li", "wang"] becomes ["li", "wang", "#x"].
        List<Map<String, Object>> specialNamesConnections = new ArrayList<Map<String, Object>>();
        int size = connections.size();
        List<Integer> specialIndex = new ArrayList<Integer>();
        // Indexes are collected first and entries are removed afterwards, so this loop never walks
        // a list that is shrinking.
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = connections.get(i);
            HanziToPinyin.TokenTypeString cCName = (HanziToPinyin.TokenTypeString) map.get("pinyin");
            String name = cCName.strTarget;
            if (name == null || name.length() == 0) {
                name = "#";
            }
            char firstName = name.charAt(0);
            if (!(firstName >= 'a' && firstName <= 'z')) {
                specialIndex.add(i);
            }
        }
        for (Integer index : specialIndex) {
            specialNamesConnections.add(connections.get(index));
        }
        for (Map<String, Object> connection : specialNamesConnections) {
            connections.remove(connection);
        }
        int conSize = connections.size();
        if (specialNamesConnections.size() > 0) {
            connections.addAll(conSize, specialNamesConnections);
        }
    }

    /**
     * One selectable row. id keys the selection, and multiple lets the row be chosen alongside
     * others. showAccessory shows the accessory icon, and in the class adapter such rows also open
     * the student chooser. isChecked mirrors the state last drawn.
     */
    public static class RangeItem {
        public String displayName;
        public boolean multiple;
        public boolean showAccessory;
        public String id;
        public boolean isChecked;
        public List<String> checkedIds;
        public List<String> checkedNames;
    }
}
