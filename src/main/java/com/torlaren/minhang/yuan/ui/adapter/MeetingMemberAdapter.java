/*
 * Builds and shows a meeting's member list grouped into accepted, rejected and unreplied sections.
 * loadMeetingMembers turns the three user lists into one flat list of rows. Each non-empty group
 * becomes a header row with a count, followed by its users sorted by the pinyin tokens of their
 * full names. The method returns that list without touching the adapter, and loadDatas installs
 * it. getView uses one layout for both kinds of row and shows either the user block or the header
 * text according to itemType; getItem returns a User only for member rows.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.MeetingMemberActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.HanziToPinyin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MeetingMemberAdapter extends BaseAdapter {
    private MeetingMemberActivity mActivity;
    /**
     * Public and filled only by loadDatas; positions in getView and getItem index straight into
     * it.
     */
    public List<ItemData> mArrayList = new ArrayList<ItemData>();
    /**
     * Row kinds: 1 is a member row, and 2 to 4 are the three section headers.
     */
    private final int ITEM_COMMON = 1;
    private final int ITEM_ACCEPT = 2;
    private final int ITEM_REJECT = 3;
    private final int ITEM_UNREPLY = 4;


    /**
     * One row: user and tokenStr are set for member rows, count for header rows.
     */
    public class ItemData {
        private User user;
        private int itemType;
        private int count;
        private HanziToPinyin.TokenTypeString tokenStr;
    }

    public MeetingMemberAdapter(MeetingMemberActivity activity) {
        mActivity = activity;
    }

    /**
     * Each non-empty input list adds its header and then its sorted members, in the order
     * accepted, rejected, unreplied; a null or empty list adds no header.
     */
    public List<ItemData> loadMeetingMembers(List<User> acceptList, List<User> rejectList, List<User> unReplyList) {
        List<ItemData> itemList = new ArrayList<>();
        if (acceptList != null && acceptList.size() > 0) {
            List<ItemData> mAcceptListSort = new ArrayList<>();
            for (User itemUser : acceptList) {
                if (itemUser != null) {
                    ItemData item = new ItemData();
                    item.itemType = ITEM_COMMON;
                    item.user = itemUser;
                    item.tokenStr = HanziToPinyin.getFullTokenLowerString(itemUser.getFullName());
                    mAcceptListSort.add(item);
                }
            }
            Collections.sort(mAcceptListSort, new PinYinSortAdvace());
            ItemData item = new ItemData();
            item.itemType = ITEM_ACCEPT;
            // The count is the size of the input list, taken before null users are skipped, so a
            // list of five with one null shows 5 above four rows.
            item.count = acceptList.size();
            itemList.add(item);
            itemList.addAll(mAcceptListSort);
        }
        if (rejectList != null && rejectList.size() > 0) {
            List<ItemData> mRejectListSort = new ArrayList<>();
            for (User itemUser : rejectList) {
                if (itemUser != null) {
                    ItemData item = new ItemData();
                    item.itemType = ITEM_COMMON;
                    item.user = itemUser;
                    item.tokenStr = HanziToPinyin.getFullTokenLowerString(itemUser.getFullName());
                    mRejectListSort.add(item);
                }
            }
            Collections.sort(mRejectListSort, new PinYinSortAdvace());
            ItemData item = new ItemData();
            item.itemType = ITEM_REJECT;
            item.count = rejectList.size();
            itemList.add(item);
            itemList.addAll(mRejectListSort);
        }
        if (unReplyList != null && unReplyList.size() > 0) {
            List<ItemData> mUnRepltListSort = new ArrayList<>();
            for (User itemUser : unReplyList) {
                if (itemUser != null) {
                    ItemData item = new ItemData();
                    item.itemType = ITEM_COMMON;
                    item.user = itemUser;
                    item.tokenStr = HanziToPinyin.getFullTokenLowerString(itemUser.getFullName());
                    mUnRepltListSort.add(item);
                }
            }
            Collections.sort(mUnRepltListSort, new PinYinSortAdvace());
            ItemData item = new ItemData();
            item.itemType = ITEM_UNREPLY;
            item.count = unReplyList.size();
            itemList.add(item);
            itemList.addAll(mUnRepltListSort);
        }

        return itemList;
    }

    /**
     * Replaces all rows at once; the adapter is not told to redraw here.
     */
    public void loadDatas(List<ItemData> items) {
        mArrayList.clear();
        mArrayList.addAll(items);
    }

    @Override
    public int getCount() {
        return mArrayList != null ? mArrayList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Header rows and negative positions give null, so a caller has to check the result before
        // using it as a User.
        if (mArrayList == null || position < 0) {
            return null;
        } else {
            ItemData data = mArrayList.get(position);
            if (data.itemType == ITEM_COMMON) {
                return data.user;
            } else {
                return null;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.meeting_member_item, null);
            holder = new Holder();
            holder.rl_user = convertView.findViewById(R.id.rl_user);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_user_icn);
            holder.name = (TextView) convertView.findViewById(R.id.item_user_name);
            holder.tv_letter = (TextView) convertView.findViewById(R.id.sigle_text);
            // The letter view's colour is set once at inflation because it does not change per
            // row.
            holder.tv_letter.setTextColor(HztApp.context.getResources().getColor(R.color.white));
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemData data = mArrayList.get(position);
        if (data != null) {
            Resources res = HztApp.context.getResources();
            switch (data.itemType) {
                case ITEM_COMMON:
                    // Both visibilities are set in every branch because a recycled view may come
                    // from the other kind of row.
                    holder.rl_user.setVisibility(View.VISIBLE);
                    holder.tv_letter.setVisibility(View.GONE);
                    if (data.user != null) {
                        ImageLoader.loadUserIcon(holder.icon, mActivity, data.user);
                        // Rows are sorted by full name but show getMemoName, passed through
                        // EmotionManager.
                        EmotionManager.dealContent(holder.name, data.user.getMemoName());
                    }
                    break;
                case ITEM_ACCEPT:
                    holder.rl_user.setVisibility(View.GONE);
                    holder.tv_letter.setVisibility(View.VISIBLE);
                    // The header text is the label with the count in brackets, for example
                    // label(5).
                    holder.tv_letter.setText(String.format("%1$s(%2$d)", res.getString(R.string.meeting_accept_people), data.count));
                    break;
                case ITEM_REJECT:
                    holder.rl_user.setVisibility(View.GONE);
                    holder.tv_letter.setVisibility(View.VISIBLE);
                    holder.tv_letter.setText(String.format("%1$s(%2$d)", res.getString(R.string.meeting_reject_people), data.count));
                    break;
                case ITEM_UNREPLY:
                    holder.rl_user.setVisibility(View.GONE);
                    holder.tv_letter.setVisibility(View.VISIBLE);
                    holder.tv_letter.setText(String.format("%1$s(%2$d)", res.getString(R.string.meeting_unreply_people), data.count));
                    break;
            }
        }
        return convertView;
    }

    private class Holder {
        View rl_user;
        ImageView icon;
        TextView name;
        TextView tv_letter;
    }

    /**
     * Orders member rows by the collated strTarget of each tokenStr, then swaps a type 1 and type
     * 2 pair that share a first character.
     */
    private class PinYinSortAdvace implements Comparator<ItemData> {

        @Override
        public int compare(ItemData lhs, ItemData rhs) {
            if (lhs != null && rhs != null) {
                HanziToPinyin.TokenTypeString tokStrL = lhs.tokenStr;
                HanziToPinyin.TokenTypeString tokStrR = rhs.tokenStr;

                // A row whose tokenStr is null sorts as the string # with type 1.
                if (tokStrL == null) {
                    tokStrL = (new HanziToPinyin.TokenTypeString());
                    tokStrL.strTarget = new String("#");
                    tokStrL.strType = 1;
                }
                if (tokStrR == null) {
                    tokStrR = (new HanziToPinyin.TokenTypeString());
                    tokStrR.strTarget = new String("#");
                    tokStrR.strType = 1;
                }

                // A new collator is built on every comparison; IDENTICAL strength treats strings
                // that differ only in case or accents as unequal.
                final Collator myCollator = Collator.getInstance(Locale.ENGLISH);

                myCollator.setStrength(Collator.IDENTICAL);
                myCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
                String strL = tokStrL.strTarget;
                String strR = tokStrR.strTarget;

                int iResult = myCollator.compare(strL, strR);

                // reverse the order of a pinyin and an english token sharing the same first letter
                if ((tokStrL.strType == 2 &&
                        tokStrR.strType == 1 &&
                        iResult < 0) ||
                        (tokStrL.strType == 1 &&
                                tokStrR.strType == 2 &&
                                iResult > 0)) {
                    // The result is negated only when the first characters match. Two tokens
                    // starting with z, one of type 1 and one of type 2, always put the type 1
                    // token first, while tokens with different first letters keep the collator's
                    // order.
                    if (strL.length() > 0 && strR.length() > 0 && strL.charAt(0) == strR.charAt(0)) {
                        iResult = -iResult;
                    }
                }
                return iResult;
            } else {
                // A null row on either side compares as equal.
                return 0;
            }
        }
    }
}
