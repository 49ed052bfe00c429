/*
 * Backs a chat-recipient picker list: the load methods turn users or schools into ChatWithData
 * rows, and the update methods copy those rows into mMapList for display. updateSortWithData also
 * rebuilds mCharIndexMap, inserting letter header rows and moving names without a plain a–z start
 * under a trailing '#' header, so getSelectedPosition can map an index letter to a row. Selection
 * is kept as a set of user ids in mCheckedMap, which the load methods fill, setCheckedStatus
 * toggles and getView reads to tick each member's check box. getView inflates a layout per
 * dataType and reuses recycled rows through a Holder tag.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.app.Activity;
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

public class ChatWithAdapter2 extends BaseAdapter
{
    /**
     * Ids given to the two section header rows built by loadGroupData, so they can be told apart
     * from real school or user ids.
     */
    public static final String LOCAL_STAFF_GROUP_ID = "staff";
    public static final String LOCAL_CLASS_GROUP_ID = "class";

    /**
     * Rows currently shown; getCount, getItem and getView all index into it, and only
     * updateWithData, updateSortWithData and clearAdapter replace its contents.
     */
    public List<ChatWithData> mMapList = new ArrayList<ChatWithData>();
    /**
     * Maps a lowercase letter, or '#', to the row index of its header; keys are boxed chars, so
     * lookups must pass a char, not a String. Only updateSortWithData rebuilds it.
     */
    public HashMap<Object, Integer> mCharIndexMap = new HashMap<Object, Integer>();
    /**
     * Ids of selected users; a member row's check box is ticked when its userId is in here.
     */
    public HashSet<String> mCheckedMap = new HashSet<String>();

    private Activity mActivity;

    /**
     * The ordinals of these values are the view type ids, so their order must stay in step with
     * the cases in getItemViewType.
     */
    private enum ChatWithRowType {
        CHAT_WITH_ROW_GROUP,
        CHAT_WITH_ROW_USER,
        CHAT_WITH_ROW_COMMON,
        CHAT_WITH_ROW_SECTION
    }

    /**
     * One list row. dataType picks its layout and binding; header rows built by the sort step have
     * a null userId, and tokenStr is set only on rows built by loadGroupMemberData.
     */
    public static class ChatWithData {
        public static final int TYPE_GROUP      = 1;
        public static final int TYPE_USER       = 2;
        public static final int TYPE_COMMON     = 3;
        public static final int TYPE_SECTION    = 4;

        public int dataType;
        public String userId;
        public String userName;
        public HanziToPinyin.TokenTypeString tokenStr;
        public String userIcnUrl;
        public int userGender;
        public boolean isStaff;
    }

    /**
     * Views found once per inflated row and stored in its tag; cb_selected and iv_userIcon are
     * only filled for member rows.
     */
    private class Holder
    {
        private TextView tv_userName;
        private CheckBox cb_selected;
        private ImageView iv_userIcon;
    }

    public ChatWithAdapter2(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Empties the rows and the selection; mCharIndexMap keeps its last entries.
     */
    public void clearAdapter()
    {
        mMapList.clear();
        mCheckedMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Builds sorted member rows without changing mMapList; the caller passes the result to
     * updateWithData or updateSortWithData. It does replace mCheckedMap with checkedMap, so the
     * selection is reset on each call.
     */
    public List<ChatWithData> loadGroupMemberData(List<User> user, List<String> checkedMap)
    {
        List<Map<String, Object>> listTmp = new ArrayList<Map<String,Object>>();
        mCheckedMap.clear();
        if (checkedMap != null && checkedMap.size() > 0)
        {
            mCheckedMap.addAll(checkedMap);
        }

        if (user != null && user.size() > 0)
        {
            for (User entryStu : user)
            {
                if (!entryStu.isAccountSelf()) // 排除自身
                {
                    ChatWithData withDataTmp = new ChatWithData();
                    withDataTmp.userId = entryStu.id;
                    withDataTmp.userName = entryStu.getFullName();
                    withDataTmp.userGender = entryStu.gender;
                    withDataTmp.userIcnUrl = entryStu.icon;
                    withDataTmp.dataType = ChatWithData.TYPE_USER;
                    // tokenStr is required later by getSortedWithIndexMap, which reads its
                    // strTarget and strType.
                    withDataTmp.tokenStr = HanziToPinyin.getFullTokenLowerString(withDataTmp.userName);

                    // Each row is wrapped in a map under "data", with its token under "pinyin", so
                    // PinyinSortUtil's map comparator can order them; the rows are unwrapped below
                    // in that order.
                    Map<String, Object> gradTmp = new HashMap<String, Object>();
                    gradTmp.put("data", withDataTmp);
                    gradTmp.put("pinyin", withDataTmp.tokenStr);
                    listTmp.add(gradTmp);
                }
            }
        }

        if (listTmp.size() > 0)
        {
            Collections.sort(listTmp, PinyinSortUtil.getPinyinSortAdvacedFromMap());
        }

        List<ChatWithData> chatWithList = new ArrayList<ChatWithData>();
        for (Map<String, Object> entry : listTmp)
        {
            ChatWithData withData = (ChatWithData) entry.get("data");
            chatWithList.add(withData);
        }
        return chatWithList;
    }

    /**
     * Builds unsorted group rows: a colleague section header followed by one row per school, then
     * a class section header followed by one row per user. A section and its header are left out
     * when its list is null or empty. Replaces mCheckedMap like loadGroupMemberData.
     */
    public List<ChatWithData> loadGroupData(List<School> brSchools, List<User> user, List<String> checkedMap)
    {
        mCheckedMap.clear();
        if (checkedMap != null && checkedMap.size() > 0)
        {
            mCheckedMap.addAll(checkedMap);
        }

        List<ChatWithData> withList = new ArrayList<ChatWithAdapter2.ChatWithData>();

        // staff
        if (brSchools != null && brSchools.size() > 0)
        {
            ChatWithData withData = new ChatWithData();
            // isStaff marks which section each row belongs to, the header included.
            withData.isStaff = true;
            withData.userId = LOCAL_STAFF_GROUP_ID;
            withData.userName = mActivity.getResources().getString(R.string.chat_with_colleague);
            withData.dataType = ChatWithData.TYPE_SECTION;
            withList.add(withData);

            for (School school : brSchools)
            {
                ChatWithData withDataSchool = new ChatWithData();
                withDataSchool.isStaff = true;
                withDataSchool.userId = school.id;
                withDataSchool.userName = school.name;
                withDataSchool.dataType = ChatWithData.TYPE_GROUP;
                withList.add(withDataSchool);
            }
        }

        // class
        if (user != null && user.size() > 0)
        {
            ChatWithData withData = new ChatWithData();
            withData.isStaff = false;
            withData.userId = LOCAL_CLASS_GROUP_ID;
            withData.userName = mActivity.getResources().getString(R.string.chat_with_class);
            withData.dataType = ChatWithData.TYPE_SECTION;
            withList.add(withData);

            for (User stu : user)
            {
                ChatWithData withDataClass = new ChatWithData();
                withDataClass.isStaff = false;
                withDataClass.userId = stu.id;
                withDataClass.userName = stu.getFullName();
                withDataClass.dataType = ChatWithData.TYPE_GROUP;
                withList.add(withDataClass);
            }
        }
        return withList;
    }

    /**
     * Shows rows as given without touching mCharIndexMap; null or empty input leaves the list
     * empty.
     */
    public void updateWithData(List<ChatWithData> withData)
    {
        mMapList.clear();
        if (withData != null && withData.size() > 0)
        {
            mMapList.addAll(withData);
        }
        notifyDataSetChanged();
    }

    /**
     * Reorders withData in place before copying it, so the caller's list gains the header rows
     * too. Every item needs a non-null tokenStr.
     */
    public void updateSortWithData(List<ChatWithData> withData)
    {
        mMapList.clear();
        if (withData != null && withData.size() > 0)
        {
            getSortedWithIndexMap(withData, mCharIndexMap);
            mMapList.addAll(withData);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles the row's userId in the selection and redraws; out-of-range positions are ignored.
     */
    public void setCheckedStatus(int position)
    {
        if (position < 0 || position >= mMapList.size())
            return;

        ChatWithData chatWithData = mMapList.get(position);

        if (mCheckedMap.contains(chatWithData.userId))
        {
            mCheckedMap.remove(chatWithData.userId);
        }else
        {
            mCheckedMap.add(chatWithData.userId);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds ids on top of the existing selection; it redraws even when nothing is added.
     */
    public void addCheckedMap(Set<String> usersSet)
    {
        if (usersSet != null && usersSet.size() > 0)
        {
            mCheckedMap.addAll(usersSet);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the header row for a letter, or for the next letter up to 'z' that has one, else -1.
     * Example: tag 'B' with no 'b' header but 'c' at row 5 gives 5. '#' gets no forward scan
     * because it lies outside a–z.
     */
    public int getSelectedPosition(char tag)
    {
        int selection = -1;
        char currChar = Character.toLowerCase(tag);
        Integer currPos = mCharIndexMap.get(currChar);
        if (currPos != null)
        {
            selection = currPos;
        }else
        {
            if (currChar == '#')
                return selection;

            // The loop ends once charTp passes 'z'; the next char after 'z' is '{', so it does not
            // wrap.
            for (char charTp = currChar ; charTp <= 'z'; charTp ++)
            {
                currPos = mCharIndexMap.get(charTp);
                if (currPos != null)
                {
                    selection = currPos;
                    break;
                }
            }
        }
        return selection;
    }

    @Override
    public int getCount()
    {
        return mMapList.size();
    }

    @Override
    public Object getItem(int position)
    {
        if (position < 0 || position >= mMapList.size())
            return null;

        return mMapList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * With one type per row kind, the list keeps a recycle pool per kind, so a convertView in
     * getView comes from a row of the same dataType and has the views its Holder needs.
     */
    @Override
    public int getViewTypeCount()
    {
        return ChatWithRowType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        // An unknown dataType falls back to 0, the group type.
        int type = 0;
        if (mMapList == null)
            return type;

        ChatWithData cData = mMapList.get(position);
        if (cData == null)
            return  type;

        switch (cData.dataType)
        {
            case ChatWithData.TYPE_GROUP:
                type = ChatWithRowType.CHAT_WITH_ROW_GROUP.ordinal();
                break;
            case ChatWithData.TYPE_USER:
                type = ChatWithRowType.CHAT_WITH_ROW_USER.ordinal();
                break;
            case ChatWithData.TYPE_COMMON:
                type = ChatWithRowType.CHAT_WITH_ROW_COMMON.ordinal();
                break;
            case ChatWithData.TYPE_SECTION:
                type = ChatWithRowType.CHAT_WITH_ROW_SECTION.ordinal();
                break;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        View view = convertView;
        ChatWithData withData = mMapList.get(position);
        int type = withData.dataType;

        // A view is inflated only when none is offered for reuse; TYPE_COMMON rows take the
        // default branch and share the section layout.
        if (view == null)
        {
            holder = new Holder();
            switch (type)
            {
                case ChatWithData.TYPE_GROUP:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.chat_with_item_group, null);
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.gray));
                    break;

                case ChatWithData.TYPE_USER:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.chat_with_item_member, null);
                    holder.cb_selected = (CheckBox) view.findViewById(R.id.cb_selected);
                    holder.iv_userIcon = (ImageView) view.findViewById(R.id.iv_user);
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.gray));
                    break;

                case ChatWithData.TYPE_SECTION:
                default:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.common_text_item, null);
                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_common);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.black));
                    break;
            }
            // Storing the holder on the view lets reuse skip the findViewById calls.
            view.setTag(holder);
        }else
        {
            holder = (Holder) view.getTag();
        }
        if (withData == null)
            return view;

        if (withData.dataType == ChatWithData.TYPE_GROUP)
        {
            holder.tv_userName.setText(withData.userName);
        }else if (withData.dataType == ChatWithData.TYPE_USER)
        {
            // The check box is set both ways because a recycled view keeps the previous row's
            // state.
            if (mCheckedMap.contains(withData.userId))
            {
                holder.cb_selected.setChecked(true);
            }else
            {
                holder.cb_selected.setChecked(false);
            }

            ImageLoader.loadUserIcon(holder.iv_userIcon, mActivity,
                    withData.userIcnUrl, withData.userGender);
            EmotionManager.dealContent(holder.tv_userName, withData.userName);

        }else if (withData.dataType == ChatWithData.TYPE_COMMON)
        {
            EmotionManager.dealContent(holder.tv_userName, withData.userName);
        }else if (withData.dataType == ChatWithData.TYPE_SECTION)
        {
            EmotionManager.dealContent(holder.tv_userName, withData.userName);
        }
        return view;
    }

    /**
     * Rearranges chatWiths in place and fills indexMap. Example: rows A1 (a), C1 (c), C2 (c) and X
     * (empty target) end as [a, A1, c, C1, C2, #, X] with a→0, c→2 and '#'→5.
     */
    private void getSortedWithIndexMap (List<ChatWithData> chatWiths, HashMap<Object, Integer> indexMap)
    {
        indexMap.clear();

        char hasGot    = 0;
        char indicatorChar = 'a';
        int index = 0;
        List<ChatWithData> specialNamesWiths = new ArrayList<ChatWithData>();
        List<Integer> specialIndex = new ArrayList<Integer>();

        // 1.标记特殊出现的位置
        for (index = 0; index < chatWiths.size(); index ++)
        {
            ChatWithData chatWith = chatWiths.get(index);
            String tmpNameString = chatWith.tokenStr.strTarget;
            // A null or empty target is treated as "#", which is outside a–z and so counts as
            // special.
            if (tmpNameString == null || tmpNameString.length() == 0)
            {
                tmpNameString = "#";
            }
            char firstChar = tmpNameString.charAt(0);

            // Names not starting with a lowercase letter, or whose token has strType 3, are
            // gathered for the '#' group.
            if (firstChar < 'a' || firstChar > 'z' || chatWith.tokenStr.strType == 3)
            {
                specialIndex.add(index);
            }
        }

        // 2.取出特殊字符的姓名
        for (Integer i : specialIndex)
        {
            specialNamesWiths.add(chatWiths.get(i));
        }

        // 3.删除特殊字符的姓名
        for (ChatWithData tmpMap : specialNamesWiths)
        {
            // ChatWithData does not override equals, so remove drops that exact row, and earlier
            // removals do not shift which rows later ones find.
            chatWiths.remove(tmpMap);
        }

        // 4.记录每个首字母第一次出现的位置
        for (index = 0; index < chatWiths.size(); index ++)
        {
            ChatWithData chatWith = chatWiths.get(index);
            String tmpNameString = chatWith.tokenStr.strTarget;
            if (tmpNameString == null || tmpNameString.length() == 0)
            {
                tmpNameString = "#";
            }
            char firstChar = tmpNameString.charAt(0);

            // Only the first row of each letter is recorded. Example: first letters a, c, c, d
            // record a→0, c→1 and d→3, the second c being skipped through hasGot.
            if (firstChar != hasGot && firstChar >= indicatorChar && firstChar <= 'z')
            {
                indexMap.put(firstChar, index);
                hasGot = firstChar;
                indicatorChar ++;
            }
        }
        /// 5.加入首字母分隔行
        int tag = 0;
        char newchar = 'a';
        while (newchar <= 'z') {
            Integer pos = indexMap.get(newchar);
            if (pos != null) {
                ChatWithData initial = new ChatWithData();
                initial.dataType = ChatWithData.TYPE_COMMON;
                initial.userId = null;
                initial.userName = Character.toString(newchar);
                // tag counts the headers already inserted, each of which shifts later rows down by
                // one. Example: a at 0 and c at 1 give an 'a' header at 0 and a 'c' header at 1 +
                // 1 = 2.
                int newpos = pos + tag;
                chatWiths.add(newpos, initial);
                // From here on the map points at the header row, not the first name.
                indexMap.put(newchar, newpos);
                tag++;
            }
            newchar++;
        }

        /// 6.放#到指定地方去
        int conSize = chatWiths.size();
        if (specialNamesWiths.size() > 0)
        {
            ChatWithData initial = new ChatWithData();
            initial.dataType = ChatWithData.TYPE_COMMON;
            initial.userId = null;
            initial.userName = Character.toString((char)'#');

            chatWiths.add(conSize, initial);
            indexMap.put('#', conSize);
            chatWiths.addAll(conSize + 1, specialNamesWiths);
        }
    }
}
