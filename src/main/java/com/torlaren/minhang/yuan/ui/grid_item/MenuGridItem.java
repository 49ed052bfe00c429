package com.torlaren.minhang.yuan.ui.grid_item;

import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.entity.ChatExtra;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the main grid menu: its type, icon, label and, for a multi entry, its sub items.
 */
public class MenuGridItem {

    public enum MenuItemType {
        HOME, SCHOOL_MANAGE, NOTIFY, SECRETARY, MEDAL, FAVORITE, COMMU_SUB_CHAT, COMMU_SUB_FORUM, POINT_MULTI,
        POINT_MY_SUB, POINT_TEACHER_SUB, POINT_CLASS_SUB, POINT_Parents_SUB, DAILY_CHECK_SUB_IN, DAILY_CHECK_SUB_OUT,
        DAILY_CHECK_SUB_HEALTH, COMMU_MULTI, DAILY_CHECK_MULTI, CLASS_MANAGER
    }

    public MenuItemType mMenuType;
    private int mIconId;
    private int mLabelId;
    private final List<MenuGridItem> mSubItems = new ArrayList<MenuGridItem>();

    public MenuGridItem(MenuItemType type, int iconId, int labelId) {
        mMenuType = type;
        mIconId = iconId;
        mLabelId = labelId;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getLabelId() {
        return mLabelId;
    }

    /**
     * Unread count of this entry plus that of its sub items; the chat entry counts the unread
     * chat rows UnreadProtocol stores.
     */
    public int getUnread() {
        int unread = 0;
        if (mMenuType == MenuItemType.COMMU_SUB_CHAT) {
            for (ChatExtra extra : ChatExtraDao.getAllChatExtra(ChatExtra.TYPE_UNREAD)) {
                unread += extra.unread;
            }
        }
        for (MenuGridItem item : mSubItems) {
            unread += item.getUnread();
        }
        return unread;
    }

    public void addSubItem(MenuGridItem item) {
        mSubItems.add(item);
    }

    public void removeAllItems() {
        mSubItems.clear();
    }

    public int getSubItemCount() {
        return mSubItems.size();
    }

    public MenuGridItem getSubItemAt(int index) {
        return mSubItems.get(index);
    }

    public MenuGridItem[] getSubItemAsArray() {
        return mSubItems.toArray(new MenuGridItem[mSubItems.size()]);
    }
}
