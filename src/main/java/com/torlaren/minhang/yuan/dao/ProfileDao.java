/*
 * Holds the current account's Profile in a static field and reloads it from the database whenever
 * the dirty flag is set or the field is null. Each write here goes through insert, update or
 * delete, which save the row and then reset both the field and the flag, so the next getCurrent
 * reads fresh data. update also copies name, icon and cover into the matching User row so the two
 * rows stay in step.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;

public class ProfileDao extends AbstractDao {

    /**
     * Cached profile; it is null until the first load and after each write.
     */
    private static Profile mProfile;
    /**
     * When true, the next getCurrent queries the database again even if mProfile is set.
     */
    private static boolean dirty = true;

    public static Profile getCurrent() {
        if (dirty || mProfile == null) {
            Account account = AccountDao.getCurrent();
            // With no logged-in account there is no profile, and the cached fields are left
            // unchanged.
            if (account == null)
                return null;
            mProfile = getObject(Profile.class, new QueryBuilder().addEquals("id",
                    account.userid));
            dirty = false;
        }
        return mProfile;
    }

    public static void updateNewProfile(Profile input) {
        // Setting dirty first forces getCurrent to load the stored row instead of a cached copy.
        dirty = true;
        Profile old = getCurrent();

        if (old == null) {
            insert(input);
        } else {
            // Text fields are overwritten only with non-empty input, so a partial update keeps the
            // stored values. lbs and the four notification flags are always copied from input.
            if (input.name != null && input.name.length() > 0)
                old.name = input.name;
            old.lbs = input.lbs;
            if (input.mobile != null && input.mobile.length() > 0)
                old.mobile = input.mobile;

            // birthDay is kept unless the input supplies a non-null value.
            if (input.birthDay != null)
                old.birthDay = input.birthDay;
            if (input.area != null && input.area.length() != 0)
                old.area = input.area;
            if (input.url != null && input.url.length() != 0)
                old.url = input.url;
            if (input.email != null && input.email.length() != 0)
                old.email = input.email;
            if (input.desc != null && input.desc.length() != 0)
                old.desc = input.desc;
            old.notificationComment = input.notificationComment;
            old.notificationEmotion = input.notificationEmotion;
            old.notificationChat = input.notificationChat;
            old.notificationYuan = input.notificationYuan;

            update(old);
        }
    }

    public static void updateIcon(String newIcon) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.icon = newIcon;
            update(profile);
        }
    }

    public static void updateMobile(String newMobile) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.mobile = newMobile;
            update(profile);
        }
    }

    public static void updateCover(String newCover) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.cover = newCover;
            update(profile);
        }
    }

    public static void updateSchoolName(String newSchoolName) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.schoolName = newSchoolName;
            update(profile);
        }
    }

    public static void insert(Profile object) {
        AbstractDao.insert(object);
        mProfile = null;
        dirty = true;
    }

    public static void update(Profile object) {
        AbstractDao.update(object);
        User user = UserDao.getUserByIdIfExist(object.id);
        if (user != null) {
            user.name = object.name;
            user.icon = object.icon;
            user.cover = object.cover;

            AbstractDao.update(user);
        }
        mProfile = null;
        dirty = true;
    }

    public static void delete(Profile object) {
        AbstractDao.delete(object);
        mProfile = null;
        dirty = true;
    }

    /**
     * Clears only the cached object; getCurrent also reloads when mProfile is null, so this alone
     * forces a fresh read.
     */
    public static void clean() {
        mProfile = null;
    }

    public static void updateChatSetting(int chatM, int chatT, int chatC) {
        Profile profile = getCurrent();
        if (profile != null) {
            profile.chatM = chatM;
            profile.chatT = chatT;
            profile.chatC = chatC;
            update(profile);
        }
    }

    public static String getCurrentProfileTagString() {
        Profile profile = ProfileDao.getCurrent();
        if (profile == null) {
            return null;
        }
        // An empty tag string is reported as null, the same as a missing profile.
        if (profile.pushTagString == null || profile.pushTagString.length() <= 0) {
            return null;
        }
        return profile.pushTagString;
    }
}
