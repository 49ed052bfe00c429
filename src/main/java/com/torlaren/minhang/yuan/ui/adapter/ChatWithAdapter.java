/*
 * Backs a chat-target picker list. It turns schools, classes or users into ChatWithData rows,
 * keeps the rows in mMapList and the ticked ids in mCheckedMap, and draws each row by its
 * dataType. Callers build rows with loadGroupData or loadGroupMemberData, which also reset the
 * ticked ids, then hand the list to updateWithData or updateSortWithData. updateSortWithData
 * regroups a pinyin-sorted user list under letter header rows and a trailing '#' group. It records
 * each header's position in mCharIndexMap, so getSelectedPosition can jump to a letter.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatWithActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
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
 * The row list and both maps are public, so changes made to them from outside show only after
 * notifyDataSetChanged runs.
 */
public class ChatWithAdapter extends BaseAdapter {

    /**
     * View cache kept in each row's tag. Only user rows fill cb_selected, iv_userIcon and
     * iv_userCover; the other row kinds fill only tv_userName.
     */
    private class Holder {
        private TextView tv_userName;// 联系人姓名
        private ImageView iv_userIcon;// 联系人头像
        private ImageView iv_userCover;
        private CheckBox cb_selected;// 选择按钮
    }

    /**
     * One list row, whose dataType picks the layout and binding in getView. Letter and '#' header
     * rows have a null userId and no tokenStr, while user rows carry tokenStr for pinyin grouping.
     */
    public static class ChatWithData {
        public final static int TYPE_GROUP = 1;
        public final static int TYPE_USER = 2;
        public final static int TYPE_COMMON = 3;
        public final static int TYPE_SECTION = 4;

        public boolean isStaff;
        /**
         * Role code, compared against User.WHO_* in getView to pick the frame drawn over the
         * avatar.
         */
        public int who;
        public int dataType;
        public String userId;
        public String userName;
        public String userIcnUrl;
        public int userGender;
        /**
         * Pinyin token of userName. getSortedWithIndexMap reads the first char of strTarget and
         * sends strType 3 rows to the '#' group.
         */
        public HanziToPinyin.TokenTypeString tokenStr;
    }

    /**
     * The ordinals 0..3 are the view type ids returned by getItemViewType, and the constant count
     * feeds getViewTypeCount, so the ListView recycles a row only into a row of the same kind.
     */
    private enum ChatWithRowType {
        CHAT_WITH_ROW_GROUP, CHAT_WITH_ROW_USER, CHAT_WITH_ROW_COMMON,CHAT_WITH_ROW_SECTION
    }

    /**
     * Used to inflate rows, read resources and load icons; the constructor accepts only a
     * ChatWithActivity.
     */
    private BaseActivity mActivity;

    /**
     * Rows currently shown. getView and getItemViewType index into it, and updateWithData and
     * updateSortWithData replace its contents wholesale.
     */
    public List<ChatWithData> mMapList = new ArrayList<ChatWithData>();

    /**
     * Maps a lowercase letter or '#', boxed as Character, to the position of its header row in
     * mMapList. Lookups must use char keys, because a String key never matches.
     */
    public HashMap<Object, Integer> mCharIndexMap = new HashMap<Object, Integer>();

    /**
     * Fixed ids of the two section header rows built by loadGroupData.
     */
    public static final String LOCAL_STAFF_GROUP_ID = "staff";
    public static final String LOCAL_CLASS_GROUP_ID = "class";

    /**
     * Ticks are keyed by userId, so rows sharing an id are ticked together, and the set survives
     * updateWithData.
     */
    public HashSet<String> mCheckedMap = new HashSet<String>();

    public ChatWithAdapter(ChatWithActivity activity) {
        super();
        mActivity = activity;
    }
    
    /**
     * Empties the rows and the ticks, then redraws; mCharIndexMap is not cleared here.
     */
    public void clearAdapter(){
        mMapList.clear();
        mCheckedMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Builds user rows for every member except the account itself, ordered by the pinyin
     * comparator. The result is not shown until it is passed to updateWithData or
     * updateSortWithData.
     */
    public List<ChatWithData> loadGroupMemberData(List<User> mUser,List<String> checkedUser) {
        List<ChatWithData> withDataList = null;
        List<Map<String, Object>> listTmp = new ArrayList<Map<String, Object>>();
        // Ticks are reset before rows are built, so ids ticked earlier but absent from checkedUser
        // are dropped.
        mCheckedMap.clear();
        if(checkedUser != null && checkedUser.size() > 0)
        {
            mCheckedMap.addAll(checkedUser);
        }

        if (mUser != null && mUser.size() > 0) {
            for (User user : mUser) {
                if(!user.isAccountSelf())
                {
                    ChatWithData withData = new ChatWithData();
                    withData.userId = user.id;
                    withData.userName = user.getFullName();
                    withData.userGender = user.gender;
                    withData.userIcnUrl = user.icon;
                    withData.who = user.who;
                    withData.dataType = ChatWithData.TYPE_USER;
                    withData.tokenStr = HanziToPinyin.getFullTokenLowerString(withData.userName);

                    // Each row is wrapped in a map, with the row under data and its token under
                    // pinyin, which is the form handed to the map comparator; rows are unwrapped
                    // after sorting.
                    Map<String, Object> userMap = new HashMap<String, Object>();
                    userMap.put("data", withData);
                    userMap.put("pinyin", withData.tokenStr);

                    listTmp.add(userMap);
                }
            }
        }
        if (listTmp.size() > 0) {
            Collections.sort(listTmp, PinyinSortUtil.getPinyinSortAdvacedFromMap());
        }
        withDataList = new ArrayList<ChatWithData>();
        for (Map<String, Object> map : listTmp) {
            ChatWithData withData = (ChatWithData) map.get("data");

            withDataList.add(withData);
        }

        return withDataList;

    }

    /**
     * Builds up to two sections: a colleague header with one row per school, then a class header
     * with one row per user, each only when its input is non-empty. For example, two schools and
     * one user give five rows: header, school, school, header, user. isStaff marks the section a
     * row belongs to, and ticks are reset to checkedUser.
     */
    public List<ChatWithData> loadGroupData(List<School> mSchool, List<User> mUser,List<String> checkedUser) {
        List<ChatWithData> withDataList = null;
        mCheckedMap.clear();
        if(checkedUser != null && checkedUser.size() > 0)
        {
            mCheckedMap.addAll(checkedUser);
        }
        withDataList = new ArrayList<ChatWithData>();
        if (mSchool != null && mSchool.size() > 0) {

            ChatWithData withData = new ChatWithData();
            withData.isStaff = true;
            withData.userId = LOCAL_STAFF_GROUP_ID;
            withData.userName = mActivity.getResources().getString(R.string.chat_with_colleague);
            withData.dataType = ChatWithData.TYPE_SECTION;
            withDataList.add(withData);

            for (School school : mSchool) {
                ChatWithData cData = new ChatWithData();
                cData.isStaff = true;
                cData.userId = school.id;
                cData.userName = school.name;
                cData.dataType = ChatWithData.TYPE_GROUP;
                withDataList.add(cData);
            }

        }

        if (mUser != null && mUser.size() > 0) {
            ChatWithData withData = new ChatWithData();
            withData.isStaff = false;
            withData.userId = LOCAL_CLASS_GROUP_ID;
            withData.userName = mActivity.getResources().getString(R.string.chat_with_class);
            withData.dataType = ChatWithData.TYPE_SECTION;
            withDataList.add(withData);
            for (User user : mUser) {
                ChatWithData cData = new ChatWithData();
                cData.isStaff = false;
                cData.userId = user.id;
                cData.userName = user.getFullName();
                cData.dataType = ChatWithData.TYPE_GROUP;

                withDataList.add(cData);
            }

        }

        return withDataList;

    }

    /**
     * Shows listMap as given, with no index rows; a null or empty list just empties the view.
     */
    public void updateWithData(List<ChatWithData> listMap) {
        mMapList.clear();
        if (listMap != null && listMap.size() > 0) {
            mMapList.addAll(listMap);
        }
        notifyDataSetChanged();
    }

    /**
     * Regroups listMap in place before copying it, so the caller's list also gains the header
     * rows. Every row needs tokenStr set, as in rows from loadGroupMemberData. A null or empty
     * list empties the view but keeps mCharIndexMap from the previous call.
     */
    public void updateSortWithData(List<ChatWithData> listMap) {
        mMapList.clear();
        if (listMap != null && listMap.size() > 0) {
            getSortedWithIndexMap(listMap, mCharIndexMap);

            mMapList.addAll(listMap);
        }
        notifyDataSetChanged();
    }

    /**
     * Flips the tick of the row at position. An out-of-range position does nothing and skips the
     * redraw.
     */
    public void setCheckedStatus(int position) {
        if (position >= 0 && position < mMapList.size()) {
            ChatWithData data = mMapList.get(position);
            if (mCheckedMap.contains(data.userId)) {
                mCheckedMap.remove(data.userId);
            } else {
                mCheckedMap.add(data.userId);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Adds to the ticked set without clearing it, and redraws even when the set is null or empty.
     */
    public void addCheckedMap(Set<String> set) {
        if(set != null && set.size() > 0)
        {
            mCheckedMap.addAll(set);
        }
        notifyDataSetChanged();
    }

    /**
     * Maps an index-bar key to the header position to scroll to. An exact hit returns its header,
     * and any other miss scans forward to the next letter that has a header. With headers only for
     * a at 0 and d at 5, key C becomes c, misses, and returns 5; key Z with no z header returns
     * -1.
     */
    public int getSelectedPosition(char selKey) {
        int position = -1;
        char selectKeyLower = Character.toLowerCase(selKey);;
        Integer inte = mCharIndexMap.get(selectKeyLower);
        if(inte == null)
        {
            // No letters follow '#' to fall back on, so a missing '#' group yields -1.
            if(selectKeyLower == '#')
            {
                position = inte == null ? -1 : inte;
        
            }
            else
            {
                // 向后查找第一个有索引的字母
                for(; selectKeyLower <= 'z'; selectKeyLower++){
                    inte = mCharIndexMap.get(selectKeyLower);
                    if(inte != null)
                    {
                        position = inte;
                        break;
                    }
        
                }
            }
        }
        else
        {
            position = inte;
        }

        return position;
    }

    @Override
    public int getCount() {
        return mMapList.size();
    }

    /**
     * Returns null outside the list instead of throwing.
     */
    @Override
    public Object getItem(int position) {
        return position >= 0 && position < mMapList.size() ? mMapList.get(position) : null;
    }

    /**
     * A null id, as on header rows, always reads as unticked.
     */
    public boolean getItemChecked(String id) {
        return id != null && mCheckedMap.contains(id);
    }

    /**
     * All rows report id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return ChatWithRowType.values().length;
    }

    /**
     * Translates dataType 1..4 to ordinals 0..3, and an unknown dataType falls back to 0, the
     * group type. position must be in range, since get throws otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        int btype = 0;
        if (mMapList != null) {
            ChatWithData cData = mMapList.get(position);
            if (cData != null) {
                switch (cData.dataType) {
                    case ChatWithData.TYPE_GROUP:
                        btype = ChatWithRowType.CHAT_WITH_ROW_GROUP.ordinal();
                        break;
                    case ChatWithData.TYPE_USER:
                        btype = ChatWithRowType.CHAT_WITH_ROW_USER.ordinal();
                        break;
                    case ChatWithData.TYPE_COMMON:
                        btype = ChatWithRowType.CHAT_WITH_ROW_COMMON.ordinal();
                        break;
                    case ChatWithData.TYPE_SECTION:
                        btype = ChatWithRowType.CHAT_WITH_ROW_SECTION.ordinal();
                        break;
                    default:
                        break;
                }
            }
        }

        return btype;
    }

    /**
     * Inflates a layout for the row's kind only when no recycled view is given; otherwise it
     * reuses the Holder in the view's tag, then binds the row. Recycled views come from rows of
     * the same type, so the holder has the fields this kind needs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder = null;
        
        ChatWithData withData = mMapList.get(position);
        int type = withData.dataType;
        if (view == null) {
            holder = new Holder();
            switch (type) {
                case ChatWithData.TYPE_GROUP:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.chat_with_item_group, null);
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
                    // The colour is set once at inflate time and kept on reuse, since all rows of
                    // this kind share it.
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.gray));
                    break;
                case ChatWithData.TYPE_USER:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.chat_with_item_member, null);
                    holder.cb_selected = (CheckBox) view.findViewById(R.id.cb_selected);
                    holder.iv_userIcon = (ImageView) view.findViewById(R.id.iv_user);
                    holder.iv_userCover = (ImageView) view.findViewById(R.id.iv_user_cover);
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.gray));
                    break;
                case ChatWithData.TYPE_COMMON:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.common_text_item, null);
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_common);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.black));
                    break;
                case ChatWithData.TYPE_SECTION:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.common_text_item, null);
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_common);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.black));
                    break;

                default:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.common_text_item, null);
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_common);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.black));
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        if (withData != null) {
            if (withData.dataType == ChatWithData.TYPE_GROUP) {
                holder.tv_userName.setText(withData.userName);
            } else if (withData.dataType == ChatWithData.TYPE_USER) {
                // The tick is set both ways on every bind, so a reused row does not keep the
                // previous row's state.
                if (mCheckedMap.contains(withData.userId)) {
                    holder.cb_selected.setChecked(true);
                } else {
                    holder.cb_selected.setChecked(false);
                }
                ImageLoader.loadUserIcon(holder.iv_userIcon, mActivity, withData.userIcnUrl, withData.userGender);
                // The dad, mom and kid codes share the parent frame.
                if (withData.who == User.WHO_MASTER) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
                } else if (withData.who == User.WHO_ADMIN) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                } else if (withData.who == User.WHO_NURSE_TEACHER) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                } else if (withData.who == User.WHO_DAD || withData.who == User.WHO_MOM
                        || withData.who == User.WHO_KID) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
                } else if (withData.who == User.WHO_TEACHER) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
                } else {
                    // Clears the frame for any other role, so a reused row does not show the last
                    // row's frame.
                    holder.iv_userCover.setBackgroundResource(0);
                }
                // Names go through EmotionManager.dealContent instead of setText, unlike group
                // rows.
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            } else if (withData.dataType == ChatWithData.TYPE_COMMON) {
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            }else if (withData.dataType == ChatWithData.TYPE_SECTION) {
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            }
        }

        return view;
    }

    /**
     * 获取联系人的索引表
     * 
     * @param withDataList
     */
    private void getSortedWithIndexMap(List<ChatWithData> withDataList, HashMap<Object, Integer> map) {
        // Rebuilds the index from scratch and changes withDataList in place. It pulls out the '#'
        // rows, records the first position of each letter, inserts a header before each letter
        // group, and appends a '#' header followed by the pulled rows.
        map.clear();
        char indicatorChar = 'a';
        char hasGot = 0;
        char specChar = '#';
        List<ChatWithData> specialNamesWiths = new ArrayList<ChatWithData>();
        List<Integer> specialIndex = new ArrayList<Integer>();
        for (int i = 0; i < withDataList.size(); i++) {

            ChatWithData withData = withDataList.get(i);
            // tokenStr must be set on every row, since strTarget is read here; an empty target is
            // treated as '#'.
            String pinyin = withData.tokenStr.strTarget;

            if (pinyin == null || pinyin.length() == 0) {
                pinyin = "#";
            }

            char value = pinyin.charAt(0);
            // indicatorChar is still 'a' in this pass, so a first char outside a..z, or strType 3,
            // sends the row to the '#' group.
            if (!(value >= indicatorChar && value <= 'z') || withData.tokenStr.strType == 3) {
                specialIndex.add(i);

            }
        }

        for (Integer integer : specialIndex) {
            specialNamesWiths.add(withDataList.get(integer));
        }

        // remove relies on Object.equals, which ChatWithData does not override, so each pulled row
        // is removed by identity and the remaining rows keep their order.
        for (ChatWithData withData : specialNamesWiths) {
            withDataList.remove(withData);
        }

        for (int i = 0; i < withDataList.size(); i++) {

            ChatWithData withData = withDataList.get(i);
            String pinyin = withData.tokenStr.strTarget;

            if (pinyin == null || pinyin.length() == 0) {
                pinyin = "#";
            }

            char value = pinyin.charAt(0);
            // On a sorted list this records the first position of each new first letter. hasGot
            // skips repeats, and indicatorChar steps up by one per recorded letter, so it never
            // passes the current letter. First letters a, a, c, d give a to 0, c to 2 and d to 3.
            if (value != hasGot && (value >= indicatorChar && value <= 'z')) {
                map.put(value, i);
                hasGot = value;
                indicatorChar++;
            }
        }

        int count = 0;
        // Headers are inserted in letter order, and each insert shifts later groups down by one,
        // so count is added to the recorded index. Continuing the example, headers land at 0, 3
        // and 5: header, a, a, header, c, header, d.
        for (char value = 'a'; value <= 'z'; value++) {
            Integer inte = map.get(value);

            if (inte != null) {
                ChatWithData withData = new ChatWithData();
                withData.dataType = ChatWithData.TYPE_COMMON;
                withData.userId = null;
                // The header shows the lowercase letter itself and has a null userId.
                withData.userName = Character.toString(value);

                int newIndex = inte + count;
                withDataList.add(newIndex, withData);
                map.put(value, newIndex);
                count++;
            }
        }

        int conSize = withDataList.size();
        // The '#' group goes after all letter groups, behind its own header, and only when some
        // row was pulled out.
        if (specialNamesWiths.size() > 0) {

            ChatWithData withData = new ChatWithData();
            withData.dataType = ChatWithData.TYPE_COMMON;
            withData.userId = null;
            withData.userName = Character.toString(specChar);

            withDataList.add(conSize, withData);
            map.put(specChar, conSize);
            withDataList.addAll(conSize + 1, specialNamesWiths);

        }
    }
}
