/*
 * Defines the item type for a sectioned member picker built on AbstractSectionSelectAdapter.
 * ForumMemberItem wraps a user, a class or raw values together with a section name and a checked
 * flag, and reports them through the getters Item declares. Each constructor feeds into the full
 * one. Concrete subclasses supply buildSections.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.BaseActivity;

/**
 *  圈组群选择Adapter
 */
public abstract class ForumAddMemberAbstractAdapter extends AbstractSectionSelectAdapter {

    // 子项（child item）
    public static class ForumMemberItem extends Item {

        // 用于拿到正确的头像
        public String  id;
        public String  name;
        public String  icon;
        public int     who;
        public int     orgType;
        /**
         * iconResource is -1 when the item is built from an icon URL, and icon is null when it is
         * built from a resource id. The getters return both as stored.
         */
        public int     iconResource;


        public ForumMemberItem(String id, String name, String icon, int who, int orgType,
                               boolean isClass, String section, boolean isChecked) {
            this(id, name, icon, who, orgType, -1, isClass, section, isChecked);
        }
        public ForumMemberItem(String id, String name, int who, int orgType, int iconResource,
                               boolean isClass, String section, boolean isChecked) {
            this(id, name, null, who, orgType, iconResource, isClass, section, isChecked);
        }

        /**
         * Every other constructor ends here. isClass is stored as showAccessory, which is
         * inherited from Item along with section and isChecked.
         */
        public ForumMemberItem(String id, String name, String icon, int who, int orgType,
                               int iconResource, boolean isClass, String section, boolean isChecked) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.who = who;
            this.orgType = orgType;
            this.iconResource = iconResource;
            this.showAccessory = isClass;
            this.section = section;
            this.isChecked = isChecked;
        }

        /**
         * Copies id, full name, icon URL, who and orgType from the user; the resource id is -1.
         */
        public ForumMemberItem(User user, boolean isClass, String section, boolean isChecked) {
            this(user.id, user.getFullName(), user.icon, user.who, user.orgType, isClass, section,
                    isChecked);
        }

        public ForumMemberItem(ClassEntity cls, String section, boolean isChecked) {
            // The class row shows the user looked up by cls.userId and is always marked as a
            // class. A class whose user is not stored locally shows the class's own id and name.
            this(UserDao.getUserByID(cls.userId), cls, section, isChecked);
        }

        /**
         * With no stored user, who is 0, orgType is 3 and icon is null. showAccessory is true in
         * both cases.
         */
        private ForumMemberItem(User user, ClassEntity cls, String section, boolean isChecked) {
            this(user != null ? user.id : cls.userId, user != null ? user.getFullName() : cls.name,
                    user != null ? user.icon : null, user != null ? user.who : 0,
                    user != null ? user.orgType : 3, true, section, isChecked);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public String getIcon() {
            return icon;
        }

        @Override
        public int getIconResource() {
            return iconResource;
        }

        @Override
        public int getWho() {
            return who;
        }

        @Override
        public int getOrgType() {
            return orgType;
        }
    }

    protected ForumAddMemberAbstractAdapter(BaseActivity ctxActivity) {
        super(ctxActivity);
    }

    abstract public int buildSections();
}
