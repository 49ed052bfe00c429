/*
 * Shows the schools returned for the current profile's school as a list sorted by pinyin, with a
 * letter header row before each group and a "#" group at the end. The list is rebuilt on every
 * resume: loadSchools feeds the adapter, setItems sorts and inserts the header rows, and
 * notifyDataSetChanged reloads the unread school ids before redrawing. Tapping a school other than
 * the current one runs the switch protocol. On success it opens the home timeline, and on failure
 * it hands the error to onException.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SchoolSwitchActivity extends BaseActivity {

    /**
     * Created together with the activity, so the click listener can read rows from the same
     * adapter that the ListView displays.
     */
    private SchoolListAdapter mAdapter = new SchoolListAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.school_switch_activity);

        String currentSchoolId = AccountDao.getCurrentSchoolId();
        // Without a current school there is nothing to switch from, and the early return skips the
        // rest of the setup after finish().
        if (currentSchoolId == null || currentSchoolId.length() <= 0) {
            finish(); // 如果当前没有选择学校，直接退出
            return;
        }

        School curSchool = SchoolDao.getSchoolByID(currentSchoolId);
        // If the current school is not found locally, the title is formatted with an empty
        // abbreviation instead of failing.
        curTitle = getString(R.string.school_switch_activity_title_format, curSchool == null ? "" : curSchool.getAbbrName());
        TitleActionBar titleBar = (TitleActionBar)findViewById(R.id.title_bar);
        titleBar.setTitleActionBar(3, null, R.drawable.ic_homepage, curTitle, null);
        titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton which) {
                // Only the left button is handled, and it acts like the system back key.
                if (which == TitleActionBar.TitleButton.LEFT) {
                    onBackPressed();
                }
            }
        });

        ListView mListView = (ListView) findViewById(R.id.school_choose_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Letter header rows hold no KEY_ITEM, so getRealItem returns null for them and
                // the tap is ignored; tapping the school that is already current also does
                // nothing.
                School school = mAdapter.getRealItem(position);
                if (school == null || school.id.equals(AccountDao.getCurrentSchoolId())) {
                    return;
                }

                TaskUtil.executeProtocol(SchoolProtocol.switchToSchool(school.id), new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errorCode, HztException exception) {
                        // An error code of 0 means the switch succeeded; any other code goes to
                        // onException with -1 as its third argument.
                        if (errorCode == 0) {
                            Intent intent = new Intent(SchoolSwitchActivity.this, HomeTimelineActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP removes the activities stacked above an
                            // existing HomeTimelineActivity, including this one, so back does not
                            // return to this list.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SchoolSwitchActivity.this.startActivity(intent);
                        } else {
                            onException(errorCode, exception, -1);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate means the list and its unread markers are refreshed
        // each time the screen comes back to the front.
        loadSchools();
    }

    private void loadSchools() {
        // The list comes from the profile's school id, not from AccountDao's current school id
        // that the title and click check use.
        List<School> mSchools = SchoolDao.getBranchSchools(ProfileDao.getCurrent().schoolId, -1);
        // setItems sorts and builds the header rows; the overridden notifyDataSetChanged then
        // refreshes the unread ids before the views are redrawn.
        mAdapter.setItems(mSchools);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps three lists. mRealItems holds schools in input order. mMapList holds the displayed
     * rows: a school row has KEY_ITEM and KEY_PINYIN, and a header row has only KEY_LETTER.
     * mSortedRealItems holds the schools in sorted order.
     */
    private class SchoolListAdapter extends BaseAdapter {

        private static final char SPECIAL_CHAR = '#';

        private static final String KEY_PINYIN = "PinyinSort.pinyin";
        private static final String KEY_ITEM = "PinyinSort.item";
        private static final String KEY_LETTER = "PinyinSort.letter";

        private List<Map<String, Object>> mMapList = new ArrayList<Map<String, Object>>();
        private List<School> mRealItems = new ArrayList<School>(); // 原始的item内容
        private List<School> mSortedRealItems = new ArrayList<School>(); // 排序后的item内容
        /**
         * Maps a header character ('a'..'z' or '#') to the position of its header row in mMapList
         * once sortIndexMap has finished.
         */
        private HashMap<Object, Integer> mCharIndexMap = new HashMap<Object, Integer>();

        private List<String> unreadSchoolIds = null;

        @Override
        public void notifyDataSetChanged() {
            // Read again on every refresh, so the unread dots follow the dictionary data without
            // the list being rebuilt.
            unreadSchoolIds = DictionaryDao.getUnreadSchoolIds();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts header rows as well as schools; getItemCount counts schools only.
            return mMapList.size();
        }

        public int getItemCount() {
            return mSortedRealItems.size();
        }

        // 设置内容列表, 返回排序后的真实项目列表
        public List<School> setItems(List<School> items) {
            mRealItems.clear();
            mRealItems.addAll(items);

            sortList(true);

            return mSortedRealItems;
        }

        @Override
        public Map<String, Object> getItem(int position) {
            // A position out of range yields null rather than an exception.
            return (position >= 0 && position < getCount()) ? mMapList.get(position) : null;
        }

        public School getRealItem(int position) {
            // Returns null for a header row because its map has no KEY_ITEM.
            return (School) (getItem(position).get(KEY_ITEM));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Holder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.school_switch_list_item, null);
                assert (view != null);

                holder = new Holder();
                holder.normalItem = view.findViewById(R.id.item_normal_row);
                holder.name = (TextView) view.findViewById(R.id.item_text);
                holder.separator = view.findViewById(R.id.item_separator);
                holder.unread = view.findViewById(R.id.item_unread);
                holder.letterItem = view.findViewById(R.id.item_letter_row);
                holder.letter = (TextView) view.findViewById(R.id.item_letter);

                view.setTag(holder);
            }
            else {
                holder = (Holder) view.getTag();
            }

            Map<String, Object> mapItem = getItem(position);
            // The row type is decided only by whether KEY_ITEM is present.
            boolean isLetterItem = !(mapItem.containsKey(KEY_ITEM));

            if (isLetterItem) {
                Character letter = (Character) mapItem.get(KEY_LETTER);
                if (letter == null) {
                    letter = SPECIAL_CHAR; // 出错的情况，使用特殊项
                }

                holder.normalItem.setVisibility(View.GONE);
                holder.letterItem.setVisibility(View.VISIBLE);
                // Pinyin letters are stored in lowercase and shown in uppercase, so 'b' shows as
                // "B", while '#' is shown unchanged.
                holder.letter.setText("" + (Character.isLetter(letter) ? Character.toUpperCase(letter) : letter));
            }
            else {
                School schoolItem = (School) mapItem.get(KEY_ITEM);

                holder.normalItem.setVisibility(View.VISIBLE);
                holder.letterItem.setVisibility(View.GONE);
                holder.name.setText(schoolItem.getAbbrName());

                if (unreadSchoolIds != null && unreadSchoolIds.contains(schoolItem.id)) {
                    holder.unread.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE rather than GONE keeps the unread marker's space in the row
                    // layout.
                    holder.unread.setVisibility(View.INVISIBLE);
                }

                // 下一行是字母分类行时不显示分隔线
                int nextPos = position + 1;
                // The last school of a group sits directly above the next header row, so its
                // separator is hidden; the final row of the list always shows its separator.
                if (nextPos < mAdapter.getCount() && !getItem(nextPos).containsKey(KEY_ITEM)) {
                    holder.separator.setVisibility(View.GONE);
                }
                else {
                    holder.separator.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        private Comparator<Map<String, Object>> mPinyinComparator = new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                int result = 0;
                // A null side counts as equal, which leaves its place unchanged in the sort.
                if (lhs == null || rhs == null) {
                    return result;
                }

                // 缺少pinyin的内容按特殊项"#"处理
                HanziToPinyin.TokenTypeString tokStrL = (HanziToPinyin.TokenTypeString) lhs.get(KEY_PINYIN);
                if (tokStrL == null) {
                    tokStrL = new HanziToPinyin.TokenTypeString();
                    tokStrL.strTarget = "#";
                    tokStrL.strType = 1;
                }
                HanziToPinyin.TokenTypeString tokStrR = (HanziToPinyin.TokenTypeString) rhs.get(KEY_PINYIN);
                if (tokStrR == null) {
                    tokStrR = new HanziToPinyin.TokenTypeString();
                    tokStrR.strTarget = "#";
                    tokStrR.strType = 1;
                }

                // A new English collator is built for each comparison; IDENTICAL strength means
                // that only fully identical strings compare as 0.
                Collator myCollator = Collator.getInstance(Locale.ENGLISH);
                myCollator.setStrength(Collator.IDENTICAL);
                myCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

                String strL = tokStrL.strTarget;
                String strR = tokStrR.strTarget;

                result = myCollator.compare(strL, strR);
                // When the token types differ and both strings start with the same character, the
                // collator's order is flipped whenever it had placed the type-2 entry first. So
                // within the same first character a type-1 entry sorts before a type-2 entry: for
                // example, lhs type 2 with result -1 becomes +1.
                if ((tokStrL.strType == 2 && tokStrR.strType == 1 && result < 0)
                        || (tokStrL.strType == 1 && tokStrR.strType == 2 && result > 0)) { // 两种类型的文字首字母相同时，反转比较结果
                    if (strL.length() > 0 && strR.length() > 0 && strL.charAt(0) == strR.charAt(0)) {
                        result = -result;
                    }
                }

                return result;
            }
        };

        /**
         * 排序和提取拼音过程。排序后将额外对mMapList增加字母标识项。
         *
         * @param needPinyinIndex
         *            -true，表示需要生成拼音的索引；
         */
        public void sortList(boolean needPinyinIndex) {
            // Everything is rebuilt from mRealItems, so calling this again replaces the earlier
            // rows and headers instead of adding to them.
            mMapList.clear();
            mSortedRealItems.clear();
            mCharIndexMap.clear();
            for (School item : mRealItems) {
                Map<String, Object> itemMap = new HashMap<String, Object>();
                itemMap.put(KEY_ITEM, item); // 放置真实的item为KEY_ITEM项，以备取用
                // The pinyin token of each school's pinyin key is stored next to the school so
                // that the comparator and the grouping can read it.
                itemMap.put(KEY_PINYIN, HanziToPinyin.getFullTokenLowerString(item.getPinyinKey()));

                mMapList.add(itemMap);
            }

            // With zero schools or one school, no sorting and no header rows are done, and
            // mSortedRealItems is left empty.
            if (mMapList.size() > 1) { // 多于1个item时
                sortIndexMap(needPinyinIndex);
            }
        }

        // 1.对mapList进行排序；2.根据排序好的情况，将额外对mMapList增加带有标识的条目
        private void sortIndexMap(boolean needPinyin) {
            if (mMapList == null || mMapList.size() <= 0) {
                return;
            }

            // 排序
            Collections.sort(mMapList, mPinyinComparator);

            // 建立索引的map和包含真实item的新列表
            // 1.枚举mapList，首字母为a-z的项记录首字母索引，其它项加入单独的特殊项列表
            // 2.将特殊项列表加入首字母为“#”的分类
            char current = 0x0;
            // The index stored for each letter is i - specials.size(), its position after the
            // special rows are removed. Example: sorted ["1a", "an", "ba"] gives specials=["1a"],
            // 'a'->0 and 'b'->1.
            List<Map<String, Object>> specials = new ArrayList<Map<String, Object>>(); // 特殊项（即非拼音的项目）
            int size = mMapList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = mMapList.get(i);
                mSortedRealItems.add((School) (map.get(KEY_ITEM)));

                // 将排序后的KEY_PINYIN项内容加入拼音筛选：
                // 英文 a-z；汉字->拼音->a-z；其它 #
                String pinyin = ((HanziToPinyin.TokenTypeString) map.get(KEY_PINYIN)).strTarget;
                if (pinyin == null || pinyin.length() == 0) {
                    // A school with no pinyin is put into the "#" group.
                    pinyin = "#";
                }
                char ch = pinyin.charAt(0);

                if (ch >= 'a' && ch <= 'z') {
                    // With needPinyin false, the letter rows get no index but non-letter rows are
                    // still collected, so the else branch at the end runs.
                    if (!needPinyin) {
                        continue; // 不需要计算拼音索引，只需要上面的排序及相应数据
                    }

                    // Only the first row of each letter is recorded, which relies on the sort
                    // having placed the same first letters next to each other.
                    if (ch != current) {
                        current = ch;
                        mCharIndexMap.put(current, i - specials.size());
                    }
                }
                else {
                    specials.add(map);
                }
            }

            // 将相应的字母标识项加入mapList
            if (mCharIndexMap.size() > 0) {
                // The special rows are taken out here and added again at the end, after their own
                // "#" header.
                mMapList.removeAll(specials);
                final int MAX_C = 'z';
                int addCount = 0;
                // Going from 'a' to 'z' inserts the headers in ascending position, so each earlier
                // insertion moves later positions by exactly addCount. Continuing the example: A
                // goes at 0+0=0 and B goes at 1+1=2, giving [A, an, B, ba].
                for (char c = 'a'; c <= MAX_C; ++c) {
                    Integer pos = mCharIndexMap.get(c);
                    if (pos == null) {
                        continue; // 没有这个首字母
                    }

                    Map<String, Object> letterItem = new HashMap<String, Object>();
                    letterItem.put(KEY_LETTER, c);

                    int newIndex = pos + addCount; // 需要增加之前的值，才是当前加入情况
                    mMapList.add(newIndex, letterItem);
                    mCharIndexMap.put(c, newIndex);

                    ++addCount;
                }

                int conSize = mMapList.size();

                if (specials.size() > 0) {
                    // 在最后加入特殊项的标识项，再加入specials中的内容
                    Map<String, Object> letterItem = new HashMap<String, Object>();
                    letterItem.put(KEY_LETTER, SPECIAL_CHAR);

                    // The "#" header is added after the last letter group and the special rows
                    // follow it, e.g. [A, an, B, ba, #, 1a].
                    mMapList.add(conSize, letterItem);
                    mCharIndexMap.put(SPECIAL_CHAR, conSize);

                    mMapList.addAll(conSize + 1, specials);
                }
            }
            else if (specials.size() > 0) {
                mMapList.removeAll(specials);
                mMapList.addAll(specials);
            }
        }

        /**
         * Caches the child views of a row so that a recycled convertView can skip the findViewById
         * calls; one layout serves both the school rows and the letter rows.
         */
        private class Holder {
            View normalItem;
            TextView name;
            View separator;
            View unread;

            // 拼音分类（字母）
            View letterItem;
            TextView letter;
        }
    }
}
