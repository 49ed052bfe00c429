/*
 * Feeds an expandable list of chat groups and members. The load methods turn users and schools
 * into ChatWithData rows. The update methods copy those rows into mGroupList and give each row a
 * parallel child list in mChildList, which starts empty. getGroupView and getChildView then bind
 * rows to views by dataType. loadGroupData yields staff and class section headings, each followed
 * by group rows with counts, while loadGroupMemberData yields user rows sorted by pinyin.
 * updateSortWithData also splits sorted rows under lowercase letter headers plus a trailing '#'
 * block and records each header's position in mCharIndexMap. Every update ends in
 * notifyDataSetChanged so the list redraws from the new rows.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatEntryActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate every row, to read colors, strings and drawables, and to start the chat and
     * dial activities.
     */
    private BaseActivity mActivity;
    /**
     * Top-level rows. Index i here must always have a matching list at index i of mChildList,
     * because every child method indexes mChildList by group position.
     */
    public List<ChatWithData> mGroupList = new ArrayList<ChatWithData>();
    /**
     * Children per group. Each list starts empty on every update and is filled only through
     * updateChildWithData.
     */
    public List<List<ChatWithData>> mChildList = new ArrayList<List<ChatWithData>>();
    /**
     * Keys are Character letters 'a' to 'z' plus '#'. Values are the positions of the matching
     * header rows in mGroupList, written by getSortedWithIndexMap.
     */
    public HashMap<Object, Integer> mCharIndexMap = new HashMap<Object, Integer>();


    public DictAdapter(BaseActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Set as userId on the two section heading rows built by loadGroupData, the staff heading and
     * the class heading, which carry no school or user id of their own.
     */
    public static final String LOCAL_STAFF_GROUP_ID = "staff"; //老师分组特殊userId
    public static final String LOCAL_CLASS_GROUP_ID = "class"; //班级分组特殊userId

    ////////////////////////////////////////////////////////////////////
    //////////////////////////创建GroupData及ChildData//////////////////////
    ///////////////////////////////////////////////////////////////////

    /**
     * "群成员"菜单数据
     *
     * @param users
     * @param uIds
     * @return
     */
    public List<ChatWithData> loadGroupMemberData(List<User> users,
                                                  List<String> uIds) {
        // Each row is wrapped in a map with keys "data" and "pinyin" because the PinyinSortUtil
        // comparator sorts these maps. The rows are unwrapped again after sorting.
        List<Map<String, Object>> listTmp = new ArrayList<Map<String, Object>>();
        // Null or empty users give an empty list. The account's own user is skipped, so a group
        // holding only that account also gives an empty list.
        if (users != null && users.size() > 0) {
            for (User user : users) {
                if (!user.isAccountSelf()) {
                    ChatWithData withData = new ChatWithData();
                    withData.userId = user.id;
                    withData.userName = user.getFullName();
                    withData.count = user.studentCount;
                    withData.userGender = user.gender;
                    withData.userIcnUrl = user.icon;
                    withData.dataType = ChatWithData.TYPE_USER;
                    // tokenStr is the lowercase full pinyin of the name. getSortedWithIndexMap
                    // later picks each row's letter header from its strTarget and strType.
                    withData.tokenStr = HanziToPinyin.getFullTokenLowerString(withData.userName); //汉字转拼音
                    withData.mobile = user.mobile;
                    withData.who = user.who;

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
        List<ChatWithData> withDataList = new ArrayList<ChatWithData>();
        for (Map<String, Object> map : listTmp) {
            ChatWithData withData = (ChatWithData) map.get("data");
            withDataList.add(withData);
        }
        return withDataList;
    }

    /**
     * "群"菜单数据
     *
     * @param brSchools
     * @param users
     * @param uIds
     * @return
     */
    public List<ChatWithData> loadGroupData(List<School> brSchools,
                                            List<User> users, List<String> uIds) {
        // Rows come out flat in this order: staff heading, one group row per school, class
        // heading, one group row per user. A heading is added only when its list is non-empty, so
        // two schools and null users give three rows: the staff heading and two group rows.
        List<ChatWithData> withDataList = new ArrayList<ChatWithData>();
        if (brSchools != null && brSchools.size() > 0) {
            ChatWithData withData = new ChatWithData();
            withData.isStaff = true;
            withData.userId = LOCAL_STAFF_GROUP_ID;
            withData.userName = mActivity.getResources().getString(R.string.chat_with_colleague);
            withData.dataType = ChatWithData.TYPE_SECTION;
            withDataList.add(withData);

            for (School school : brSchools) {
                ChatWithData withData1 = new ChatWithData();
                withData1.isStaff = true;
                withData1.userId = school.id;
                withData1.userName = school.name;
                withData1.count = school.staffCount;
                withData1.dataType = ChatWithData.TYPE_GROUP;
                withDataList.add(withData1);
            }
        }

        if (users != null && users.size() > 0) {
            ChatWithData withData = new ChatWithData();
            withData.isStaff = false;
            withData.userId = LOCAL_CLASS_GROUP_ID;
            withData.userName = mActivity.getResources().getString(R.string.chat_with_class);
            withData.dataType = ChatWithData.TYPE_SECTION;
            withDataList.add(withData);

            // Each class comes from a User. Its studentCount becomes the count the views show
            // beside the name.
            for (User user : users) {
                ChatWithData withData1 = new ChatWithData();
                withData1.isStaff = false;
                withData1.userId = user.id;
                withData1.count = user.studentCount;
                withData1.userName = user.getFullName();
                withData1.dataType = ChatWithData.TYPE_GROUP;
                withDataList.add(withData1);
            }
        }
        return withDataList;
    }

    /**
     * group数据更新
     *
     * @param mapList
     */
    public void updateWithData(List<ChatWithData> mapList) {
        // Both lists are cleared before refilling, so a null or empty argument leaves the adapter
        // with no rows.
        mGroupList.clear();
        mChildList.clear();
        if (mapList != null && mapList.size() > 0) {
            mGroupList.addAll(mapList);
            // One empty child list per group keeps mChildList the same size as mGroupList. Groups
            // show no children until updateChildWithData fills them.
            for (int idx = 0; idx < mapList.size(); idx++) {
                List<ChatWithData> childItem = new ArrayList<ChatWithData>();
                mChildList.add(childItem);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * child数据更新
     *
     * @param mapList
     */
    public void updateChildWithData(int groupPosition, List<ChatWithData> mapList) {
        // Null or empty input leaves the group's existing children in place instead of clearing
        // them. groupPosition must name an existing group, or get throws
        // IndexOutOfBoundsException.
        if (mapList != null && mapList.size() > 0) {
            mChildList.get(groupPosition).clear();
            mChildList.get(groupPosition).addAll(mapList);
        }
        notifyDataSetChanged();
    }

    /**
     * 拼音排序后的数据更新
     *
     * @param mapList
     */
    public void updateSortWithData(List<ChatWithData> mapList) {
        // The group rows are replaced and each one gets an empty child list. The
        // caller's list is changed in place by the header insertion before it is copied in.
        // mCharIndexMap is rebuilt only for non-empty input.
        mGroupList.clear();
        mChildList.clear();
        if (mapList != null && mapList.size() > 0) {
            // Headers are inserted before the copy so that the positions stored in mCharIndexMap
            // match indices in mGroupList.
            getSortedWithIndexMap(mapList, mCharIndexMap);
            mGroupList.addAll(mapList);
            // Child lists are counted from mGroupList after the copy, so the inserted header rows
            // get one each as well.
            for (int idx = 0; idx < mGroupList.size(); idx++) {
                mChildList.add(new ArrayList<ChatWithData>());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 获取单个字母索引位置的
     *
     * @param withDataList
     * @param charIndexMap
     */
    private void getSortedWithIndexMap(List<ChatWithData> withDataList, HashMap<Object, Integer> charIndexMap) {
        // Expects withDataList already sorted by pinyin, with tokenStr set on every row. Rows
        // whose pinyin is null or empty, starts outside 'a' to 'z', or has strType 3 move to the
        // end under a '#' header. The rest get a header row before the first row of each starting
        // letter. Example: pinyin [an, bai, bo, chen, 123] becomes [a, an, b, bai, bo, c, chen, #,
        // 123], with map a=0, b=2, c=5, #=7.
        charIndexMap.clear();
        // hasGot holds the last letter recorded, so repeats of that letter are skipped.
        // indicatorChar rises by one per recorded letter, and a letter below it is skipped.
        char hasGot = 0;
        char indicatorChar = 'a';
        List<ChatWithData> specialNamesWiths = new ArrayList<ChatWithData>(); //特殊字符的列表
        List<Integer> specialIndex = new ArrayList<Integer>(); //特殊字符的索引
        //获取特殊字符的索引
        for (int i = 0; i < withDataList.size(); i++) {
            ChatWithData withData = withDataList.get(i);
            String pinyin = withData.tokenStr.strTarget;
            // A null or empty pinyin is read as "#". That lies outside 'a' to 'z', so the row
            // counts as special.
            if (pinyin == null || pinyin.length() == 0) {
                pinyin = "#";
            }
            char captal = pinyin.charAt(0);
            if (captal < 'a' || captal > 'z' || withData.tokenStr.strType == 3) {
                specialIndex.add(i); //将特殊字符的索引放入集合
            }
        }
        //获取特殊字符的实体
        for (Integer i : specialIndex) {
            specialNamesWiths.add(withDataList.get(i));
        }
        //去除withDataList中的特殊字符的实体
        for (ChatWithData e : specialNamesWiths) {
            // remove(Object) matches by equals, which ChatWithData does not override, so each call
            // removes that exact instance.
            withDataList.remove(e);
        }
        //遍历应该出现的字母
        for (int i = 0; i < withDataList.size(); i++) {
            ChatWithData withData = withDataList.get(i);
            String pinyin = withData.tokenStr.strTarget;
            if (pinyin == null || pinyin.length() == 0) {
                pinyin = "#";
            }
            char captal = pinyin.charAt(0);
            if (captal == hasGot) {
                continue;
            }
            if (captal < indicatorChar) {
                continue;
            }
            if (captal > 'z' || captal < 'a') {
                continue;
            }
            hasGot = captal;
            //将该字母指向的索引位置放入map
            charIndexMap.put(captal, i);
            //更新下一个字母的索引位置
            indicatorChar += 1;
        }
        // Letters are walked from 'a' to 'z', and each header insert pushes every later row down
        // by one; addCount adds that shift to the recorded index. Example: a=0, b=1, c=3 become
        // inserts at 0, 2 and 5.
        int addCount = 0;
        char captal;
        for (captal = 'a'; captal <= 'z'; captal++) {
            // captal autoboxes to Character here, the same key type the put calls above stored.
            Integer inte = charIndexMap.get(captal);
            if (inte != null) {
                ChatWithData withData = new ChatWithData();
                withData.dataType = ChatWithData.TYPE_COMMON;
                withData.userId = null;
                withData.userName = Character.toString(captal);
                int newIndex = inte + addCount;
                withDataList.add(newIndex, withData); //添加字母
                charIndexMap.put(captal, newIndex); //修改其索引
                addCount++;
            }
        }
        // conSize is the end of the letter-headed rows. The '#' header goes there, and the special
        // rows follow it in their original relative order. With no special rows, no '#' key is
        // stored.
        int conSize = withDataList.size();
        //添加特殊字符
        if (specialNamesWiths.size() > 0) {
            ChatWithData withData = new ChatWithData();
            withData.dataType = ChatWithData.TYPE_COMMON;
            withData.userId = null;
            withData.userName = Character.toString('#');
            withDataList.add(conSize, withData);
            charIndexMap.put('#', conSize);
            withDataList.addAll(conSize + 1, specialNamesWiths);
        }
    }

    private enum ChatWithRowType {
        CHAT_WITH_ROW_GROUP, CHAT_WITH_ROW_USER, CHAT_WITH_ROW_COMMON, CHAT_WITH_ROW_SECTION
    }

    /**
     * One row of either list. dataType picks the layout and which fields the views read.
     * TYPE_GROUP uses userName and count. TYPE_USER uses icon, gender, who, name, id and mobile.
     * TYPE_COMMON and TYPE_SECTION show userName as a letter or section heading.
     */
    static public class ChatWithData {

        public static final int TYPE_GROUP = 1;

        public static final int TYPE_USER = 2;

        public static final int TYPE_COMMON = 3;

        public static final int TYPE_SECTION = 4;

        /**
         * True for the school rows and the staff heading from loadGroupData, false for the class
         * rows and the class heading.
         */
        public boolean isStaff;
        public String userId;
        public String userName;
        public int userGender;
        public int who;
        public String userIcnUrl;
        public int dataType;
        public int count; // 当dataType为分组时有效，表示分组项个数
        /**
         * getSortedWithIndexMap reads this without a null check, so it must be set on every row
         * passed to updateSortWithData.
         */
        public HanziToPinyin.TokenTypeString tokenStr;
        /**
         * getChildView calls equals on this whenever the row's view has a phone button, so it must
         * not be null for those rows.
         */
        public String mobile;//手机号码
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, in line with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildList.get(groupPosition).size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View view = convertView;
        Holder holder;

        final ChatWithData withData = mChildList.get(groupPosition)
                .get(childPosition);

        int type = withData.dataType;

        // The layout is chosen by dataType only when no view is recycled. A recycled view keeps
        // its earlier layout and holder, and the binding below fills whichever holder fields
        // exist.
        if (view == null) {
            holder = new Holder();
            switch (type) {
                // Group children reuse the group layout but bind only the gray name text.
                case ChatWithData.TYPE_GROUP:
                    view = LayoutInflater.from(mActivity).inflate(
                            R.layout.dict_item_group, null);

                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.gray));
                    break;
                case ChatWithData.TYPE_USER:
                    view = LayoutInflater.from(mActivity).inflate(
                            R.layout.dict_item_member, null);

                    holder.iv_userIcon = (ImageView) view
                            .findViewById(R.id.iv_user);
                    holder.iv_userCover = (ImageView) view
                            .findViewById(R.id.iv_user_cover);
                    holder.tv_userName = (TextView) view
                            .findViewById(R.id.tv_user_name);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.gray));
                    holder.iv_chat = (ImageView) view.findViewById(R.id.dictitem_chat);
                    holder.iv_phone = (ImageView) view.findViewById(R.id.dictitem_phone);
                    break;
                // Letter headers, section headings and unknown types all use the same plain text
                // row: black text on a light gray background.
                case ChatWithData.TYPE_COMMON:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.common_text_item, null);
                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_common);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.black));
                    break;
                case ChatWithData.TYPE_SECTION:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.common_text_item, null);
                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                    holder.tv_userName = (TextView) view.findViewById(R.id.tv_common);
                    holder.tv_userName.setTextColor(mActivity.getResources().getColor(R.color.black));
                    break;
                default:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.common_text_item, null);
                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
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
                // Group rows show the name followed by the count in brackets: userName "Grade 1"
                // with count 30 gives "Grade 1(30)".
                holder.tv_userName.setText(withData.userName + "(" + withData.count + ")");
            } else if (withData.dataType == ChatWithData.TYPE_USER) {
                ImageLoader.loadUserIcon(holder.iv_userIcon, mActivity,
                        withData.userIcnUrl, withData.userGender);
                // who selects the cover drawable. Any value not listed clears the cover background.
                if (withData.who == User.WHO_MASTER) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
                } else if (withData.who == User.WHO_ADMIN) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                } else if (withData.who == User.WHO_NURSE_TEACHER) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                } else if (withData.who == User.WHO_DAD ||
                        withData.who == User.WHO_MOM ||
                        withData.who == User.WHO_KID) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
                } else if (withData.who == User.WHO_TEACHER) {
                    holder.iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
                } else {
                    holder.iv_userCover.setBackgroundResource(0);
                }
                // Names go through EmotionManager.dealContent, unlike group rows, which use
                // setText directly.
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            } else if (withData.dataType == ChatWithData.TYPE_COMMON) {
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            } else if (withData.dataType == ChatWithData.TYPE_SECTION) {
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            }
        }

        // A new listener is set on each bind so that a recycled view opens the chat for the row it
        // now shows. The extras set single_flag true, del_flag false and talk_flag true, and pass
        // withData.userId.
        if (holder.iv_chat != null && withData != null) {
            holder.iv_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mActivity,
                            ChatEntryActivity.class);
                    intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag",
                            true);
                    intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag",
                            false);
                    intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag",
                            true);
                    intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id",
                            withData.userId);
                    mActivity.startActivityWithTitle(intent, "", 0);
                }
            });
        }

        // The phone icon gets its active drawable and a dial listener only when mobile is
        // non-empty. Otherwise only the listener is removed, so taps do nothing.
        if (holder.iv_phone != null && withData != null && !withData.mobile.equals("")) {
            // The drawable is loaded once per holder and reused on later binds of that view.
            if (holder.phoneDrawable == null) {
                holder.phoneDrawable = mActivity.getResources().getDrawable(R.drawable.dictitem_phone_active);
            }
            holder.iv_phone.setImageDrawable(holder.phoneDrawable);
            holder.iv_phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCall(withData.mobile);
                }
            });
        } else if (holder.iv_phone != null) {
            holder.iv_phone.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Builds a tel: URI, so "tel:" plus 12345 gives tel:12345. ACTION_DIAL opens the dialer with
     * the number filled in and does not place the call.
     */
    private void doCall(String phoneNum) {
        StringBuffer strBuff = new StringBuffer("tel:").append(phoneNum);
        Uri uri = Uri.parse(strBuff.toString());
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        mActivity.startActivity(intent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Declares two group view types. getGroupType defers to the superclass, so section rows and
     * group rows still reuse each other's views, which is why getGroupView sets visibility again
     * on reuse.
     */
    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return super.getGroupType(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null for positions outside mGroupList instead of throwing.
        return (groupPosition >= 0 && groupPosition < mGroupList.size()) ? mGroupList
                .get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;

        final ChatWithData withData = mGroupList.get(groupPosition);

        int type = withData.dataType;

        // Every group row uses dict_item_group, which holds both a section part and a group part;
        // dataType decides which part is visible.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(mActivity).inflate(
                    R.layout.dict_item_group, null);

            holder.linearLayout_section = (RelativeLayout) view.findViewById(R.id.dict_section_item);
            holder.linearLayout_group = (RelativeLayout) view.findViewById(R.id.dict_group_item);

            holder.tv_sectionName = (TextView) view.findViewById(R.id.tv_section_name);
            holder.tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
            holder.iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);


            switch (type) {
                case ChatWithData.TYPE_GROUP:
                    holder.linearLayout_section.setVisibility(View.GONE);
                    holder.linearLayout_group.setVisibility(View.VISIBLE);
                    break;
                case ChatWithData.TYPE_USER:
                    break;
                case ChatWithData.TYPE_COMMON:
                    break;
                case ChatWithData.TYPE_SECTION:
                    holder.linearLayout_section.setVisibility(View.VISIBLE);
                    holder.linearLayout_group.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            view.setTag(holder);

        } else {
            // A recycled view may have shown the other kind of row, so visibility is set again
            // here. TYPE_USER and TYPE_COMMON rows keep whatever visibility the recycled view had.
            holder = (Holder) view.getTag();
            switch (type) {
                case ChatWithData.TYPE_GROUP:
                    holder.linearLayout_section.setVisibility(View.GONE);
                    holder.linearLayout_group.setVisibility(View.VISIBLE);
                    break;
                case ChatWithData.TYPE_USER:
                    break;
                case ChatWithData.TYPE_COMMON:
                    break;
                case ChatWithData.TYPE_SECTION:
                    holder.linearLayout_section.setVisibility(View.VISIBLE);
                    holder.linearLayout_group.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }


        if (withData != null) {
            if (withData.dataType == ChatWithData.TYPE_GROUP) {
                holder.tv_userName.setText(withData.userName + "(" + withData.count + ")");
            } else if (withData.dataType == ChatWithData.TYPE_USER) {
                ImageLoader.loadUserIcon(holder.iv_userIcon, mActivity,
                        withData.userIcnUrl, withData.userGender);
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            } else if (withData.dataType == ChatWithData.TYPE_COMMON) {
                EmotionManager.dealContent(holder.tv_userName, withData.userName);
            } else if (withData.dataType == ChatWithData.TYPE_SECTION) {
                // Section headings write into tv_sectionName; every other type writes into
                // tv_userName.
                EmotionManager.dealContent(holder.tv_sectionName, withData.userName);
            }
        }

        // The arrow shows the blue drawable when the group is expanded and the gray right-pointing
        // one when collapsed. The drawable is fetched again on every bind.
        if (holder.iv_arrow != null) {
            if (isExpanded) {
                Drawable ivDrawable = mActivity.getResources().getDrawable(R.drawable.btn_arrow_blue);
                holder.iv_arrow.setImageDrawable(ivDrawable);
            } else {
                Drawable ivDrawable = mActivity.getResources().getDrawable(R.drawable.btn_arrow_gray_right);
                holder.iv_arrow.setImageDrawable(ivDrawable);
            }
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Same bounds-checked lookup as getGroup, over group rows only.
     */
    public Object getItem(int position) {
        return (position >= 0 && position < mGroupList.size()) ? mGroupList
                .get(position) : null;
    }

    /**
     * Stored in each row view's tag. One class serves both group and child layouts, so fields a
     * layout lacks stay null, which is why getChildView checks iv_chat and iv_phone for null.
     */
    private class Holder {
        private TextView tv_userName;
        private TextView tv_sectionName;
        private ImageView iv_userIcon;
        private ImageView iv_userCover;
        private ImageView iv_chat;
        private ImageView iv_phone;
        private Drawable phoneDrawable;
        private ImageView iv_arrow;
        private RelativeLayout linearLayout_group;
        private RelativeLayout linearLayout_section;
    }

}
