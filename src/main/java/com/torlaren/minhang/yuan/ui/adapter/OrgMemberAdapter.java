/*
 * Turns a list of organisation members, either teachers or students, into rows with an avatar and
 * a name; student rows also get SMS and call buttons and open the member's timeline when tapped.
 * Both setters wrap each member in a map that holds a UserItem under "user" and its pinyin tokens
 * under "pinyin", sort the maps by pinyin and then fill items. getItem reads the "user" value back
 * by position. For students, a private pass moves names that do not start with a lowercase letter
 * to the end behind a '#' header map and records where each section starts in charIndexMap; the
 * header maps are then stripped again. The SMS and call buttons open a dialog listing the parents
 * who have a mobile number, and the chosen number is passed to the activity's sendSMSTo or dialTo.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.OrgMemberActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 机构成员（老师或学生）列表的适配器
 */
public class OrgMemberAdapter extends BaseAdapter {
    /**
     * 是否是学生列表
     */
    private boolean isStudentList;

    /**
     * Maps a section's first character to its starting position in items. The keys are boxed
     * Character values ('a'..'z' and '#'), so lookups must use a Character, not a String. Only
     * setStudentItems clears and refills this map.
     */
    public HashMap<Object, Integer> charIndexMap = new HashMap<Object, Integer>();

    private OrgMemberActivity mActivity;
    private AlertDialog messageDialog; // 发送短信提示框
    private AlertDialog phoneDialog; // 拨打电话提示框

    /**
     * The rows actually shown; each map carries its UserItem under the key "user".
     */
    private List<Map<String, Object>> items;
    /**
     * Scratch list shared by both setters and cleared at the start of each, so it only holds data
     * from the last call.
     */
    List<Map<String, Object>> listTmp = new ArrayList<Map<String, Object>>();

    public OrgMemberAdapter(OrgMemberActivity activity) {
        this.mActivity = activity;
        items = new ArrayList<Map<String, Object>>();
    }

    /**
     * Members that are null are skipped. The display name is the member's full name, and the
     * pinyin of that full name drives the sort order.
     */
    public void setTeacherItems(List<User> itemsToAdd) {
        this.isStudentList = false; // 不是学生列表

        items.clear();
        listTmp.clear();
        for (User u : itemsToAdd) {
            if (u != null) {
                Map<String, Object> user = new HashMap<String, Object>();
                // The UserItem constructor also looks up the member's student and parent records,
                // so this runs database lookups for each teacher.
                user.put("user", new UserItem(u, u.getFullName()));
                user.put("pinyin", HanziToPinyin.getFullTokenLowerString(u.getFullName()));
                listTmp.add(user);
            }
        }
        // Sorting and indexing run only with two or more entries, because a single entry is
        // already in order.
        if (listTmp.size() > 1) {
            Collections.sort(listTmp, PinyinSortUtil.getPinyinSortAdvacedFromMap());
            PinyinSortUtil.getSortedConnectionsIndexMap(listTmp);
        }

        items.addAll(listTmp);
    }

    /**
     * Takes ready-made UserItems, so the caller decides the display names. items is cleared only
     * after sorting and indexing have finished on listTmp.
     */
    public void setStudentItems(List<UserItem> itemsToAdd) {
        this.isStudentList = true; // 是学生列表

        listTmp.clear();
        for (UserItem usi : itemsToAdd) {
            if (usi != null) {
                Map<String, Object> us = new HashMap<String, Object>();
                us.put("user", usi);
                us.put("pinyin", HanziToPinyin.getFullTokenLowerString(usi.name));
                listTmp.add(us);
            }
        }
        // Clearing the map before the size check means a list with zero or one student leaves no
        // stale section positions behind.
        charIndexMap.clear();
        if (listTmp.size() > 1) {
            Collections.sort(listTmp, PinyinSortUtil.getPinyinSortAdvacedFromMap());
            getSortedConnectionsIndexMap(listTmp);
        }

        items.clear();
        // 去掉排序时插入的分组标题条目
        List<Map<String, Object>> letterMap = new ArrayList<Map<String, Object>>();
        // A map with no "user" value is a group header. A header whose "Letter" is 0 is kept,
        // while any other header (such as the '#' one with 35) is collected for removal.
        for (int i = 0; i < listTmp.size(); i++) {
            UserItem usi = (UserItem) listTmp.get(i).get("user");
            if (usi == null) {
                int k = (char) ((Integer) listTmp.get(i).get("Letter")).intValue();
                if (k == 0) {
                    continue;
                } else {
                    letterMap.add(listTmp.get(i));
                }
            }
        }
        // Removing the header shifts the special entries up by one, so the '#' position recorded
        // earlier now points at the first special entry. For example, with 5 letter entries and 2
        // special ones, the header sits at 5 and the specials at 6 and 7; after removal the
        // specials are at 5 and 6, and charIndexMap's '#' value of 5 lands on the first of them.
        listTmp.removeAll(letterMap);
        items.addAll(listTmp);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    public UserItem getItem(int position) {
        return items != null && position >= 0 && position < getCount() ? (UserItem) items.get(position).get(
                "user") : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;

        if (view == null) {
            // The arrow visibility is decided once, when the row is first built, from the list
            // type active at that moment.
            view = LayoutInflater.from(HztApp.context).inflate(R.layout.org_member_list_item, null);
            holder = new Holder();
            holder.icon = (ImageView) view.findViewById(R.id.item_user_icn);
            holder.name = (TextView) view.findViewById(R.id.item_user_name);

            holder.messageBtn = (ImageView) view.findViewById(R.id.message_btn);
            holder.phoneBtn = (ImageView) view.findViewById(R.id.phone_btn);
            holder.arrow = (ImageView) view.findViewById(R.id.item_arrows);
            holder.arrow.setVisibility(this.isStudentList ? View.VISIBLE : View.GONE);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        UserItem uitem = getItem(position);
        if (uitem != null) {
            // A UserItem without a User gets the not-active text colour; otherwise it gets the
            // normal class-name colour.
            ImageLoader.loadUserIcon(holder.icon, mActivity, uitem.user);
            EmotionManager.dealContent(holder.name, uitem.name);
            holder.name.setTextColor(mActivity.getResources().getColor(
                    uitem.user == null ? R.color.common_not_active_member_tv_color : R.color.class_name_color));

            if (isStudentList) { // 只有在学生列表中才能使用短信和电话按钮
                // 发送短信和拨打电话的图标是否是灰色的
                if (parentHasBindMobile(uitem.dadMobile, uitem.momMobile) == false) {
                    holder.messageBtn.setBackgroundResource(R.drawable.common_message_button_gray);
                    holder.phoneBtn.setBackgroundResource(R.drawable.common_phone_button_gray);
                    holder.messageBtn.setOnClickListener(null);
                    holder.phoneBtn.setOnClickListener(null);
                } else {
                    holder.messageBtn.setBackgroundResource(R.drawable.common_message_button);
                    holder.phoneBtn.setBackgroundResource(R.drawable.common_phone_button);
                    // The listeners keep the position, not the item, and call getItem when
                    // clicked, so they act on whatever items holds at that moment.
                    holder.messageBtn.setOnClickListener(new MessageOnClickListener(position));
                    holder.phoneBtn.setOnClickListener(new PhoneOnClickListener(position));
                }

                view.setOnClickListener(new ItemOnClickListener(uitem.user.id));
            }
            // For teacher lists the buttons are hidden rather than only made inactive.
            holder.messageBtn.setVisibility(isStudentList ? View.VISIBLE : View.GONE);
            holder.phoneBtn.setVisibility(isStudentList ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    /**
     * 判断家长中是否有人留有手机号
     */
    public boolean parentHasBindMobile(String dadMobile, String momMobile) {
        // Returns true when at least one parent has a non-empty mobile number; the father's number
        // is checked first.
        if (mobileExists(dadMobile)) {
            return true;
        }
        if (mobileExists(momMobile)) {
            return true;
        }
        return false;
    }

    /**
     * Only null and the empty string count as missing; a string of spaces counts as a number.
     */
    private static boolean mobileExists(String mobile) {
        if (mobile != null && mobile.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 把拼音不以小写英文字母开头的条目移到列表末尾（前面加一个'#'分组条目），并记录各首字母及'#'分组在列表中的起始位置。
     */
    private void getSortedConnectionsIndexMap(List<Map<String, Object>> connections) {
        // Expects connections to be sorted already and every "pinyin" value to be a
        // HanziToPinyin.TokenTypeString. This first pass finds the special entries by index, and a
        // second pass records the letter positions.
        char hasGot = 0; // 存放已得到的字母
        char indicatorC = 'a';
        List<Map<String, Object>> specialNamesConnections = new ArrayList<Map<String, Object>>(); // 存放特殊名字，如特殊符号开头、0-9数字开头、外文文字开头
        List<Integer> specialIndex = new ArrayList<Integer>(); // 存放特殊名字在connections中的位置
        for (int i = 0; i < connections.size(); i++) {
            String pinyin = ((HanziToPinyin.TokenTypeString) connections.get(i).get("pinyin")).strTarget;
            // A missing or empty pinyin is treated as "#", so such names always end up in the
            // special group.
            if (pinyin == null || pinyin.length() == 0) {
                pinyin = "#";
            }
            int k = pinyin.charAt(0);
            // The range 97–122 is 'a'..'z'; uppercase letters, digits and other characters all
            // count as special.
            if (k < 97 || k > 122) { // 判断是否小写英文字母。
                specialIndex.add(i);
            }
        }
        // The special entries are collected first and removed afterwards by object, because
        // removing them by index inside the scan would shift the later indices.
        for (Integer sIndex : specialIndex) {
            specialNamesConnections.add(connections.get(sIndex));
        }
        for (Map<String, Object> mapS : specialNamesConnections) {
            connections.remove(mapS);
        }
        for (int i = 0; i < connections.size(); i++) {
            String pinyin = ((HanziToPinyin.TokenTypeString) connections.get(i).get("pinyin")).strTarget;
            if (pinyin == null || pinyin.length() == 0) {
                pinyin = "#";
            }
            char k = pinyin.charAt(0);
            // 记录每个首字母第一次出现的位置
            if (k != hasGot && k >= indicatorC && k <= 'z') {
                hasGot = k;
                indicatorC++;
                charIndexMap.put(k, i);
            }
        }
        // The '#' header goes right after the last letter entry, its position is saved under '#',
        // and the special entries follow it in their sorted order. Nothing is added when there are
        // no special entries.
        int conSize = connections.size();
        if (specialNamesConnections.size() > 0) {
            Map<String, Object> conMap = new HashMap<String, Object>();
            conMap.put("Letter", 35); // '#'的ASCII码
            connections.add(conSize, conMap);
            charIndexMap.put('#', conSize);
            connections.addAll(conSize + 1, specialNamesConnections);
        }
    }

    /**
     * Caches one row's child views; it is stored as the row's tag so a recycled row skips the
     * findViewById calls.
     */
    private class Holder {
        ImageView icon;
        TextView name;
        ImageView messageBtn; // 发送短信的按钮
        ImageView phoneBtn; // 拨打电话的按钮
        ImageView arrow; // 在学生列表中是否显示箭头

    }

    /**
     * 点击条目进入该用户的时间轴
     */
    private class ItemOnClickListener implements View.OnClickListener {
        /**
         * The id of the member whose timeline opens when the row is tapped.
         */
        private String mUserId;

        public ItemOnClickListener(String userId) {
            super();
            this.mUserId = userId;
        }

        public void onClick(View v) {
            Intent intent = new Intent(mActivity, UserTimelineActivity.class);
            // The user id travels under this string key, so the timeline activity must read the
            // same key.
            intent.putExtra("com.torlaren.minhang.yuan.String", mUserId);
            mActivity.startActivity(intent);
        }

    }

    /**
     * Bundles a member with the names and mobile numbers of the parents found in the database. A
     * null user leaves every field null. A null name falls back to user.name.
     */
    public static class UserItem {
        public User user;
        public String name;

        public String dadUserId;
        public String dadName;
        public String dadMobile;
        public String momUserId;
        public String momName;
        public String momMobile;

        public UserItem(User user, String name) {
            if (user != null) {

                this.user = user;
                if (name == null) {
                    this.name = user.name;
                } else {
                    this.name = name;
                }

                // The student record is looked up by user id; when it or a parent id is missing,
                // that parent's fields stay null.
                Student student = StudentDao.getStudentByUserId(user.id);
                if (student != null && student.dadUserId != null) {
                    dadUserId = student.dadUserId;
                    User dadUser = UserDao.getUserByID(dadUserId);
                    if (dadUser != null) {
                        dadName = dadUser.name;
                        // Only non-empty numbers are stored, so a later mobileExists check on
                        // these fields only has to rule out null.
                        if (mobileExists(dadUser.mobile)) {
                            dadMobile = dadUser.mobile;
                        }
                    }
                }

                if (student != null && student.momUserId != null) {
                    momUserId = student.momUserId;
                    User momUser = UserDao.getUserByID(momUserId);
                    if (momUser != null) {
                        momName = momUser.name;
                        if (mobileExists(momUser.mobile)) {
                            momMobile = momUser.mobile;
                        }
                    }

                }
            }
        }
    }

    /**
     * 点击发送短信按钮.弹出发送给谁的提示框框
     */
    private class MessageOnClickListener implements View.OnClickListener {
        /**
         * The row position captured when the row was bound; it is read through getItem when the
         * button is clicked.
         */
        private int mPosition;

        public MessageOnClickListener(int position) {
            super();
            this.mPosition = position;
        }

        public void onClick(View view) {
            UserItem uitem = getItem(this.mPosition);

            String[] items;
            // Builds the choices as: both parents plus cancel (3 items), or one parent plus cancel
            // (2 items). The cancel entry therefore sits at index 2 or 1.
            if (mobileExists(uitem.dadMobile) && mobileExists(uitem.momMobile)) {
                // 爸爸和妈妈都存在
                items = new String[] { uitem.dadName, uitem.momName,
                        mActivity.getResources().getString(R.string.common_cancel) };
            } else if (mobileExists(uitem.dadMobile)) {
                items = new String[] { uitem.dadName,
                        mActivity.getResources().getString(R.string.common_cancel) };
            } else if (mobileExists(uitem.momMobile)) {
                items = new String[] { uitem.momName,
                        mActivity.getResources().getString(R.string.common_cancel) };
            } else {
                // This branch is only reached if the numbers changed after binding, because
                // getView gives no listener to rows without any number.
                return; // 不应该到这一步啦。
            }

            messageDialog = null;
            DialogListAdapter adapter = new DialogListAdapter(items);

            messageDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.send_sms_title)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {

                        // The same three cases are checked again so that which lines up with the
                        // list built above. For example, with only the mother's number, 0 sends to
                        // her and 1 (cancel) only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            UserItem uitem = getItem(mPosition);
                            if (mobileExists(uitem.dadMobile) && mobileExists(uitem.momMobile)) {
                                if (which == 0) {
                                    mActivity.sendSMSTo(uitem.dadMobile);
                                } else if (which == 1) {
                                    mActivity.sendSMSTo(uitem.momMobile);
                                }
                            } else if (mobileExists(uitem.dadMobile)) {
                                if (which == 0) {
                                    mActivity.sendSMSTo(uitem.dadMobile);
                                }
                            } else if (mobileExists(uitem.momMobile)) {
                                if (which == 0) {
                                    mActivity.sendSMSTo(uitem.momMobile);
                                }
                            }
                            dialog.dismiss();
                        }
                    }).create();
            messageDialog.show();

        }
    }

    /**
     * Shows the dialog choices as one text row per string.
     */
    private class DialogListAdapter extends BaseAdapter {
        private String[] mItems;

        public DialogListAdapter(String[] items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public String getItem(int position) {
            // Returns null for an out-of-range position, so setText receives null instead of
            // throwing.
            return position >= 0 && position < getCount() ? mItems[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(mActivity).inflate(R.layout.simple_text_dialog_item, null);
            }
            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(getItem(position));
            return v;
        }
    }

    // 点击拨打电话按钮的事件
    private class PhoneOnClickListener implements View.OnClickListener {
        /**
         * The row position, resolved through getItem only when the button is clicked.
         */
        private int mPosition;

        public PhoneOnClickListener(int position) {
            super();
            this.mPosition = position;
        }

        public void onClick(View view) {
            UserItem uitem = getItem(this.mPosition);

            String[] items;
            // The choices follow the same layout as in the SMS dialog, so the index mapping in the
            // click handler below matches it.
            if (mobileExists(uitem.dadMobile) && mobileExists(uitem.momMobile)) {
                items = new String[] { uitem.dadName, uitem.momName,
                        mActivity.getResources().getString(R.string.common_cancel) };
            } else if (mobileExists(uitem.dadMobile)) {
                items = new String[] { uitem.dadName,
                        mActivity.getResources().getString(R.string.common_cancel) };
            } else if (mobileExists(uitem.momMobile)) {
                items = new String[] { uitem.momName,
                        mActivity.getResources().getString(R.string.common_cancel) };
            } else {
                return;
            }

            phoneDialog = null;
            DialogListAdapter adapter = new DialogListAdapter(items);
            phoneDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.call_title)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            UserItem uitem = getItem(mPosition);
                            // A which value pointing at cancel matches none of the branches and
                            // only dismisses the dialog.
                            if (mobileExists(uitem.dadMobile) && mobileExists(uitem.momMobile)) {
                                if (which == 0) {
                                    mActivity.dialTo(uitem.dadMobile);
                                } else if (which == 1) {
                                    mActivity.dialTo(uitem.momMobile);
                                }
                            } else if (mobileExists(uitem.dadMobile)) {
                                if (which == 0) {
                                    mActivity.dialTo(uitem.dadMobile);
                                }
                            } else if (mobileExists(uitem.momMobile)) {
                                if (which == 0) {
                                    mActivity.dialTo(uitem.momMobile);
                                }
                            }
                            dialog.dismiss();
                        }
                    }).create();
            phoneDialog.show();
        }
    }
}
