/*
 * Builds a pinyin-sorted student list with single-letter header rows and tracks which students are
 * marked by user id. setItems wraps each StudentItem in a map with its pinyin and sorts the maps.
 * getSortedConnectionsIndexMap then inserts header maps and records each letter's row in
 * charIndexMap. getView tells headers from students by the missing "std" entry.
 * getSlectionPosition and setSelection use charIndexMap to move a ListView to a letter, while
 * OnItemClickListener toggles ids in idList, which getView shows as markers.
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
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.StudentSelectActivity;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: StudentSelectAdapter
 * @Description: 选择学生列表
 */
@SuppressWarnings("unchecked")
public class StudentSelectAdapter extends BaseAdapter {
    /**
     * Each entry is either a student map holding "std" and "pinyin", or a header map holding only
     * "Letter" as an int character code.
     */
    public List<Map<String, Object>> mArrayList = new ArrayList<Map<String, Object>>();
    private List<String> idList = new ArrayList<String>();
    private StudentSelectActivity mActivity;
    /**
     * Keys are Character values because chars autobox on put. Each maps a lowercase letter or '#'
     * to the row of its header in mArrayList.
     */
    public HashMap<Object, Integer> charIndexMap = new HashMap<Object, Integer>();
    /**
     * Read only by getStudentCount; setItems does not fill it.
     */
    public List<StudentItem> items = new ArrayList<StudentSelectAdapter.StudentItem>();

    public StudentSelectAdapter(final StudentSelectActivity activity) {
        mActivity = activity;
    }

    /**
     * A null list leaves the current rows unchanged.
     */
    public void setItems(final List<StudentItem> newItems) {
        if (newItems != null) {
            final List<Map<String, Object>> listTmp = new ArrayList<Map<String, Object>>();
            for (final StudentItem std : newItems) {
                final Map<String, Object> stdMap = new HashMap<String, Object>();
                stdMap.put("std", std);
                stdMap.put("pinyin", HanziToPinyin.getFullTokenLowerString(std.name));
                listTmp.add(stdMap);
            }

            // With a single student there is no sort and no header, and charIndexMap keeps
            // whatever it held before.
            if (listTmp != null && listTmp.size() > 1) {
                Collections.sort(listTmp, PinyinSortUtil.getPinyinSortAdvacedFromMap());
                getSortedConnectionsIndexMap(listTmp);
            }

            mArrayList.clear();
            mArrayList.addAll(listTmp);
        }
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    public List<String> getSelectIds() {
        // Returns the live selection list itself, so later toggles show through it.
        return idList;
    }

    @Override
    public Object getItem(final int position) {
        return mArrayList.get(position);
    }
    
    public int  getStudentCount(){
    	// Counts items, not mArrayList, so header rows are not included.
    	return items ==null ? 0 : items.size();
    }

    public User getStudentUser(final int position) {
        // Header rows have no "std" entry, so this returns null for them.
        final StudentItem item = (StudentItem) mArrayList.get(position).get("std");
        return item != null ? item.user : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    public class StudentItem {
        public String name;
        public User user;

        public StudentItem(String name, User user) {
            this.name = name;
            this.user = user;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.student_select_list_item, parent, false);
            holder = new Holder();
            holder.studentView = convertView.findViewById(R.id.item_student_view);
            holder.stuName = (TextView) convertView.findViewById(R.id.item_student_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_user_icn);
            holder.marker = (ImageView) convertView.findViewById(R.id.item_marker);
            holder.letterView = (TextView) convertView.findViewById(R.id.item_letter_view);
            holder.seperator = convertView.findViewById(R.id.item_seperator);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        StudentItem itemStudent = null;
        boolean isLetter = false;
        char indexLetter = 0;
        itemStudent = (StudentItem) mArrayList.get(position).get("std");

        if (itemStudent == null) {
            // A map without a student is a header; its "Letter" int is cast back to a char and
            // shown in uppercase.
            indexLetter = (char) ((Integer) mArrayList.get(position).get("Letter")).intValue();
            if (indexLetter != 0) {
                isLetter = true;
            }
        }
        if (isLetter) {
            holder.studentView.setVisibility(View.GONE);
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setVisibility(View.VISIBLE);
            final char[] chars = { Character.toUpperCase(indexLetter) };
            final String textShow = new String(chars);
            holder.letterView.setText(textShow);
        } else {
            holder.studentView.setVisibility(View.VISIBLE);
            holder.letterView.setVisibility(View.GONE);
            int viewItemBg = 0;
            int seperatorBg = 0;
            // The count includes header rows. A single row is light, two rows are both dark, and
            // longer lists alternate dark on even and light on odd positions, e.g. rows 0, 1, 2
            // give dark, light, dark.
            final int count = getCount();
            if (count == 1) {
                viewItemBg = R.drawable.school_item_bg_selector_light;
                seperatorBg = R.drawable.school_item_seperator_light;
            } else if (count == 2) {
                viewItemBg = R.drawable.school_item_bg_selector_dark;
                seperatorBg = R.drawable.school_item_seperator_dark;
            } else {
                if (position % 2 == 0) {
                    viewItemBg = R.drawable.school_item_bg_selector_dark;
                    seperatorBg = R.drawable.school_item_seperator_dark;
                } else {
                    viewItemBg = R.drawable.school_item_bg_selector_light;
                    seperatorBg = R.drawable.school_item_seperator_light;
                }
            }
            holder.studentView.setBackgroundResource(viewItemBg);
            holder.seperator.setBackgroundResource(seperatorBg);
            final User usr = itemStudent.user;
            holder.stuName.setText(itemStudent.name);
            ImageLoader.loadUserIcon(holder.icon, mActivity, usr);

            // The marker follows idList. Both branches are needed so a recycled row drops a stale
            // marker.
            if (idList.contains(usr.id))
                holder.marker.setVisibility(View.VISIBLE);
            else
                holder.marker.setVisibility(View.GONE);
        }

        return convertView;

    }

    public void setSelection(final int index, final ListView lv) {
        // Out-of-range indexes, such as the -1 from getSlectionPosition, are ignored.
        if (index < 0 || index >= getCount())
            return;

        lv.setSelection(index);
    }

    /**
     * 
     * @MethodName: getSlectionPosition
     * @Description: 得到选择的位置
     * @param ch 字母
     * @return 位置, 没有找到时返回-1
     */
    public int getSlectionPosition(char ch) {
        final Map<Object, Integer> useMap = charIndexMap;
        // Lowercased because charIndexMap stores lowercase keys. If the letter has no header, the
        // scan takes the next letter up to 'z' that has one: with headers a and d, 'B' misses b
        // and c and returns d's row. With none after it, the '#' row is used, otherwise -1.
        ch = Character.toLowerCase(ch);
        Integer inte = useMap.get(ch);
        if (inte == null) {
            for (char i = ch; i <= 'z'; i++) {
                inte = useMap.get(i);
                if (inte != null)
                    return inte;
            }

            if (inte == null) {
                inte = useMap.get('#');
                if (inte != null)
                    return inte;
                return -1;
            }

        }
        return inte;
    }

    /**
     * 
     * @methodName getSortedConnectionsIndexMap
     * @Description 附加字母
     * @param connections
     */
    private void getSortedConnectionsIndexMap(final List<Map<String, Object>> connections) {

        // Rebuilds the letter index from scratch while editing connections in place; connections
        // must already be sorted by pinyin.
        charIndexMap.clear();

        char hasGot = 0;
        char indicatorChar = 'a';
        Map<String, Object> map;
        String pinyin;
        final List<Map<String, Object>> specialNamesConnections = new ArrayList<Map<String, Object>>();
        // 将特殊名字单独拿出来
        final List<Integer> specialIndex = new ArrayList<Integer>();
        // First pass: rows whose pinyin starts outside a–z are collected so they can go to the end
        // under '#'. A null or empty pinyin counts as '#'.
        for (int i = 0; i < connections.size(); i++) {
            map = connections.get(i);
            pinyin = ((HanziToPinyin.TokenTypeString) map.get("pinyin")).strTarget;
            if (pinyin == null || pinyin.length() == 0)
                pinyin = "#";
            final char firstChar = pinyin.charAt(0);

            if (firstChar < 'a' || firstChar > 'z') {
                specialIndex.add(i);
            }
        }

        for (final Integer integer : specialIndex) {
            specialNamesConnections.add(connections.get(integer));
        }
        // Rows are removed by object only after all indexes were read, so removals cannot shift
        // indexes still in use.
        for (final Map<String, Object> map2 : specialNamesConnections) {
            connections.remove(map2);
        }

        for (int i = 0; i < connections.size(); i++) {
            map = connections.get(i);
            pinyin = ((HanziToPinyin.TokenTypeString) map.get("pinyin")).strTarget;
            if (pinyin == null || pinyin.length() == 0)
                pinyin = "#";
            char firstChar = pinyin.charAt(0);

            // Records the first row of each new letter. indicatorChar moves one step per recorded
            // letter, not to the letter itself: first letters a, a, b, d give a→0, b→2, d→3.
            if (firstChar != hasGot && firstChar >= indicatorChar && firstChar <= 'z') {
                charIndexMap.put(firstChar, i);
                hasGot = firstChar;
                indicatorChar++;
            }
        }
        int addCount = 0;
        Map<String, Object> conMap;
        Integer inte;
        int newIndex;
        for (char ch = 'a'; ch <= 'z'; ch++) {
            inte = charIndexMap.get(ch);
            if (inte != null) {
                // Each inserted header pushes later rows down by one, so the insert index is the
                // old row plus headers already added: a→0, b→2+1=3, d→3+2=5, giving [A, a1, a2, B,
                // b1, D, d1]. The map is updated to the header's row.
                newIndex = inte + addCount;
                conMap = new HashMap<String, Object>();
                conMap.put("Letter", (int) ch);
                connections.add(newIndex, conMap);

                charIndexMap.put(ch, newIndex);
                addCount++;
            }
        }
        final int conSize = connections.size();
        if (specialNamesConnections.size() > 0) {
            conMap = new HashMap<String, Object>();
            // 35 is the character code of '#', matching the '#' key. The special rows follow this
            // header at the end, in their sorted order.
            conMap.put("Letter", 35);
            connections.add(conSize, conMap);
            charIndexMap.put('#', conSize);
            connections.addAll(conSize + 1, specialNamesConnections);
        }

    }

    private class Holder {
        View studentView;
        TextView stuName;
        ImageView icon;
        ImageView marker;
        TextView letterView;
        View seperator;
    }

    public class OnItemClickListener implements View.OnClickListener {
        private String userId;

        public OnItemClickListener(final String userId) {
            this.userId = userId;

        }

        @Override
        public void onClick(final View v) {
            // Toggle: an id is added on one tap and removed on the next, so this path never stores
            // it twice. notifyDataSetChanged then redraws the markers.
            if (idList.contains(userId)) {
                idList.remove(userId);
            } else {

                idList.add(userId);
            }
            notifyDataSetChanged();

        }
    }

}
