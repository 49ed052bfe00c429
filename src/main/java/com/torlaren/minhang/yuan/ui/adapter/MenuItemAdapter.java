/*
 * Builds and shows a grid of menu entries, three of which are parents holding sub entries. The
 * boolean constructor calls loadData, which reads the current Profile, refills the parents' sub
 * items and picks which entries appear and in what order. The array constructor takes a ready set
 * of entries and skips that. getView shows either a single icon or, for a parent with more than
 * one sub item when showMultiIcon is set, up to four mini icons from buildIconForMultiItems, plus
 * the label and an unread badge capped at 99+.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.ui.grid_item.MenuGridItem;

import java.util.ArrayList;
import java.util.List;

public class MenuItemAdapter extends BaseAdapter {

    //多级Item父菜单
    private final MenuGridItem mMultiItemCommu = new MenuGridItem(MenuGridItem.MenuItemType.COMMU_MULTI, R.drawable.menu_commu,
            R.string.menu_p2p);

    private final MenuGridItem mMultiItemPoint = new MenuGridItem(MenuGridItem.MenuItemType.POINT_MULTI, R.drawable.menu_point,
            R.string.menu_point);

    private final MenuGridItem mMultiItemDailyCheck = new MenuGridItem(MenuGridItem.MenuItemType.DAILY_CHECK_MULTI,
            R.drawable.menu_daily_check, R.string.menu_daily_check);

    //多级Item子菜单
    private final MenuGridItem mCommuSubItemChat = new MenuGridItem(MenuGridItem.MenuItemType.COMMU_SUB_CHAT,
            R.drawable.menu_item_chat, R.string.menu_p2p_chats);

    private final MenuGridItem mCommuSubItemForum = new MenuGridItem(MenuGridItem.MenuItemType.COMMU_SUB_FORUM,
            R.drawable.menu_item_forum, R.string.menu_p2p_forum);

    private final MenuGridItem mPointSubItemMy = new MenuGridItem(MenuGridItem.MenuItemType.POINT_MY_SUB,
            R.drawable.menu_item_point_my, R.string.menu_point_my);

    private final MenuGridItem mPointSubItemTeacher = new MenuGridItem(MenuGridItem.MenuItemType.POINT_TEACHER_SUB,
            R.drawable.menu_item_point_teacher, R.string.menu_point_teacher);

    private final MenuGridItem mPointSubItemClass = new MenuGridItem(MenuGridItem.MenuItemType.POINT_CLASS_SUB,
            R.drawable.menu_item_point_class, R.string.menu_point_class);

    private final MenuGridItem mPointSubItemParents = new MenuGridItem(MenuGridItem.MenuItemType.POINT_Parents_SUB,
            R.drawable.menu_item_point_parents, R.string.menu_point_parents);

    private final MenuGridItem mDailyCheckSubItemIn = new MenuGridItem(MenuGridItem.MenuItemType.DAILY_CHECK_SUB_IN,
            R.drawable.menu_item_check_in, R.string.menu_daily_check_in);

    private final MenuGridItem mDailyCheckSubItemOut = new MenuGridItem(MenuGridItem.MenuItemType.DAILY_CHECK_SUB_OUT,
            R.drawable.menu_item_check_out, R.string.menu_daily_check_out);

    private final MenuGridItem mDailyCheckSubItemHealth = new MenuGridItem(MenuGridItem.MenuItemType.DAILY_CHECK_SUB_HEALTH,
            R.drawable.menu_item_check_health, R.string.menu_daily_check_health);

    //单级Item
    private final MenuGridItem mItemSchoolManage = new MenuGridItem(MenuGridItem.MenuItemType.SCHOOL_MANAGE,
            R.drawable.menu_school_manage, R.string.menu_school_manage);

    private final MenuGridItem mItemMedal = new MenuGridItem(MenuGridItem.MenuItemType.MEDAL, R.drawable.menu_medal,
            R.string.menu_medal);

    private final MenuGridItem mItemClassManager = new MenuGridItem(MenuGridItem.MenuItemType.CLASS_MANAGER,
            R.drawable.menu_class_manager, R.string.menu_class_manager);

    private final MenuGridItem mItemNotify = new MenuGridItem(MenuGridItem.MenuItemType.NOTIFY, R.drawable.menu_notify,
            R.string.menu_notify);

    private final MenuGridItem mItemSecretary = new MenuGridItem(MenuGridItem.MenuItemType.SECRETARY,
            R.drawable.menu_secretary, R.string.menu_secretary);

    private final MenuGridItem mItemFavorite = new MenuGridItem(MenuGridItem.MenuItemType.FAVORITE, R.drawable.menu_favorite,
            R.string.menu_favorite);

    /**
     * The current entries in display order; null until loadData or setItems runs, and getCount
     * treats null as empty.
     */
    private MenuGridItem[] mItems;
    /**
     * Starts false and is not changed in this class; while it is false, every entry, parents
     * included, shows its single icon.
     */
    private boolean showMultiIcon = false;
    /**
     * Decides the label colour at inflation; the array constructor leaves it false.
     */
    private boolean isSubItemAdapter = false;

    public MenuItemAdapter(boolean isSubItem) {
        this.isSubItemAdapter = isSubItem;
        loadData();
    }

    /**
     * Does not call loadData, so no profile-based entries are built and the array is used as
     * given.
     */
    public MenuItemAdapter(MenuGridItem[] items) {
        setItems(items);
    }

    /**
     * The parents are fields that outlive each call, so their sub items are cleared first; without
     * that a second call would list chat and forum twice.
     */
    public void loadData() {

        Profile mProfile = ProfileDao.getCurrent();

        // reset sub items
        mMultiItemCommu.removeAllItems();
        mMultiItemPoint.removeAllItems();
        mMultiItemDailyCheck.removeAllItems();

        List<MenuGridItem> item = new ArrayList<MenuGridItem>();
        // School managers are checked first: chat and forums, then school management. Doctors and
        // form masters who do not manage a school get neither; everyone else gets chat and forums.
        // Staff get medals (not a master, whom handleMedalItem skips), credits and attendance
        // (masters, admins and form masters go straight to its history); staff who do not manage
        // the school get their classes' icon and cover. Notices, the secretary and favourites are
        // for everyone.
        if (mProfile.isManagingSchool()) {
            mMultiItemCommu.addSubItem(mCommuSubItemChat);
            mMultiItemCommu.addSubItem(mCommuSubItemForum);
            item.add(mMultiItemCommu);
            item.add(mItemSchoolManage);
        } else if (mProfile.isDoctor() || mProfile.isFormMaster()) {

        } else {
            // Reached only by profiles that neither manage a school nor are doctors or form
            // masters; the branch above adds nothing.
            mMultiItemCommu.addSubItem(mCommuSubItemChat);
            mMultiItemCommu.addSubItem(mCommuSubItemForum);
            item.add(mMultiItemCommu);
        }
        if (mProfile.isStaff()) {
            if (!mProfile.isMaster()) {
                item.add(mItemMedal);
            }
            mMultiItemPoint.addSubItem(mPointSubItemMy);
            mMultiItemPoint.addSubItem(mPointSubItemTeacher);
            mMultiItemPoint.addSubItem(mPointSubItemClass);
            mMultiItemPoint.addSubItem(mPointSubItemParents);
            item.add(mMultiItemPoint);
            mMultiItemDailyCheck.addSubItem(mDailyCheckSubItemIn);
            mMultiItemDailyCheck.addSubItem(mDailyCheckSubItemOut);
            mMultiItemDailyCheck.addSubItem(mDailyCheckSubItemHealth);
            item.add(mMultiItemDailyCheck);
            // School managers already got mItemSchoolManage above, so mItemClassManager is added
            // only for other staff.
            if (!mProfile.isManagingSchool()) {
                item.add(mItemClassManager);
            }
        }
        item.add(mItemNotify);
        item.add(mItemSecretary);
        item.add(mItemFavorite);

        // A staff member who is not a master, doctor or form master and does not manage the school
        // gets eight entries: mMultiItemCommu, mItemMedal, mMultiItemPoint, mMultiItemDailyCheck,
        // mItemClassManager, mItemNotify, mItemSecretary, mItemFavorite. A non-staff doctor gets
        // only the last three.
        mItems = item.toArray(new MenuGridItem[item.size()]);

    }

    public void setItems(MenuGridItem[] items) {
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public MenuGridItem getItem(int position) {
        // An out-of-range position gives null rather than throwing.
        return position >= 0 && position < getCount() ? mItems[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void buildIconForMultiItems(View multiIconView, MenuGridItem menuItem) {
        // A null entry or one with no sub items leaves the mini icons as the recycled view had
        // them.
        if (menuItem == null || menuItem.getSubItemCount() == 0) {
            return;
        }

        ImageView[] miniIcons = {
                (ImageView) multiIconView.findViewById(R.id.iv_item),
                (ImageView) multiIconView.findViewById(R.id.iv_item_1),
                (ImageView) multiIconView.findViewById(R.id.iv_item_2),
                (ImageView) multiIconView.findViewById(R.id.iv_item_3),
        };

        // Clear icons.
        for (ImageView icon : miniIcons) {
            // INVISIBLE keeps each slot's space in the layout, so a parent with three sub items
            // shows three icons and an empty fourth slot.
            icon.setVisibility(View.INVISIBLE);
        }

        int max = menuItem.getSubItemCount();
        // miniIcons has exactly four slots, so this cap also keeps the index below in range.
        if (max > 4) {// 只显示4个多级菜单
            max = 4;
        }

        for (int i = 0; i < max; i++) {
            miniIcons[i].setVisibility(View.VISIBLE);
            miniIcons[i].setImageResource(menuItem.getSubItemAt(i).getIconId());
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            // Inflating against parent without attaching lets the grid's layout params apply to
            // the cell.
            convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.menu_gridview_item, parent, false);
            holder = new Holder();
            holder.iv_menuItem = (ImageView) convertView.findViewById(R.id.iv_menu_icon);
            holder.multi_menuItem = convertView.findViewById(R.id.rl_menu_multi);
            // The colour depends only on isSubItemAdapter, which is fixed for the adapter's life,
            // so setting it once at inflation is enough.
            if (isSubItemAdapter) {
                holder.tv_menuDesc = (TextView) convertView.findViewById(R.id.tv_menu_desc);
                holder.tv_menuDesc.setTextColor(Color.WHITE);
            } else {
                holder.tv_menuDesc = (TextView) convertView.findViewById(R.id.tv_menu_desc);
                holder.tv_menuDesc.setTextColor(HztApp.context.getResources().getColor(R.color.menu_gridviewitem_item_desc));
            }
            holder.tv_unRead = (TextView) convertView.findViewById(R.id.tv_menu_unread);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        MenuGridItem item = getItem(position);

        // A null item leaves the recycled view's previous contents in place.
        if (item != null) {
            // A parent with exactly one sub item still shows its own single icon.
            if (item.getSubItemCount() > 1 && showMultiIcon) {
                holder.multi_menuItem.setVisibility(View.VISIBLE);
                holder.iv_menuItem.setVisibility(View.GONE);
                buildIconForMultiItems(holder.multi_menuItem, item);
            } else {
                holder.multi_menuItem.setVisibility(View.GONE);
                holder.iv_menuItem.setVisibility(View.VISIBLE);
                holder.iv_menuItem.setImageResource(item.getIconId());
            }

            holder.tv_menuDesc.setText(item.getLabelId());

            int unRead = item.getUnread();
            if (unRead > 0) {
                holder.tv_unRead.setVisibility(View.VISIBLE);
                // Counts above 99 show 99+, so 150 shows 99+ and 42 shows 42; zero or a negative
                // count hides the badge.
                holder.tv_unRead.setText(unRead > 99 ? "99+" : (unRead + ""));
            } else {
                holder.tv_unRead.setVisibility(View.GONE);
            }
        }


        return convertView;
    }

    private class Holder {
        ImageView iv_menuItem;
        View multi_menuItem;
        TextView tv_menuDesc;
        TextView tv_unRead;
    }
}
