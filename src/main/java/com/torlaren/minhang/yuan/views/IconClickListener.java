/*
 * Routes a click on a user's avatar to one of three outcomes: a chat screen with the secretary
 * account, the UserProfileActivity for another user, or the subclass's onClickDefault. Each
 * instance is bound to one BaseActivity and one user id at construction. The isSecretary flag
 * picks which decision tree onClick walks, and both trees compare the id against the signed-in
 * profile from ProfileDao.getCurrent. The static onClickAction makes a similar choice without an
 * instance or subclass, and falls back to UserTimelineActivity instead of onClickDefault.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Intent;
import android.view.View;

import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatEntryActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;

public abstract class IconClickListener implements View.OnClickListener {
    private BaseActivity activity;
    private String       userId;

    public IconClickListener(BaseActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    /**
     * 带小秘书标识的构造函数
     *
     * @param activity
     * @param userId
     * @param isSecretary
     */
    public IconClickListener(BaseActivity activity, String userId,
            boolean isSecretary) {
        this.activity = activity;
        this.userId = userId;
        this.isSecretary = isSecretary;
    }

    /**
     * Declared after the constructors, but field initialisers run before either constructor body,
     * so the three-argument constructor's value stands and the two-argument one leaves it false.
     */
    private boolean isSecretary = false;

    @Override
    public void onClick(View v) {
        Profile profile = ProfileDao.getCurrent();
        // In secretary mode the secretary id opens chat, the signed-in user's own id goes to
        // onClickDefault, and any other id opens the profile screen; no user type lookup happens
        // here. If there is no current profile or userId is null, the click does nothing.
        if (isSecretary) {
            if (userId != null && userId.length() > 0
                    && userId.equals(AccountDao.secretaryId)) {
                startChatEntryActivity(userId);
            } else {
                if (profile != null && userId != null) {
                    if (userId.equals(profile.id)) {
                        onClickDefault(v, userId);
                    } else {
                        startUserProfileActivity(userId);
                    }
                }
            }
        } else {
            // A null or empty id does nothing at all. Otherwise the stored user's type decides:
            // only a TYPE_COMMON user can lead to the profile screen, while organisations, other
            // types and ids with no record all end in onClickDefault.
            if (userId != null && userId.length() > 0) {
                User user = UserDao.getUserByID(userId);
                // The own-avatar check only applies to common users. For example, with profile.id
                // "u1", clicking "u1" calls onClickDefault and clicking common user "u2" opens
                // UserProfileActivity.
                if (user != null && user.type == User.TYPE_COMMON) {
                    // 点击的是自己的头像或者好友
                    if (profile != null && userId.equals(profile.id)) {
                        // 点击的是自己的头像
                        onClickDefault(v, userId);
                    } else {
                        // 点击的是好友头像
                        startUserProfileActivity(userId);
                    }
                } else if (user != null && user.type == User.TYPE_ORG) {
                    // 点击的是企业
                    onClickDefault(v, userId);
                } else {
                    // 其他不常见的用户类型不应该出现
                    onClickDefault(v, userId);
                }
            }
        }
    }

    /**
     * 默认的头像点击方法
     *
     * @param view
     *            点击对象
     * @param userId
     */
    public abstract void onClickDefault(View view, String userId);

    /**
     * 跳转到个人或者企业个人主页
     *
     * @param con
     * @param userId
     */
    private static void onDefaultClick(BaseActivity con, String userId) {
        // Only reached from onClickAction, for ids that are neither the secretary, the signed-in
        // user nor a common user. It opens the user timeline and passes the id under the same
        // extra key the profile screen uses.
        Intent it = new Intent(con, UserTimelineActivity.class);
        it.putExtra("com.torlaren.minhang.yuan.String", userId);
        // The current screen's title and title picture id go along with the intent, as in every
        // navigation in this class.
        con.startActivityWithTitle(it, con.curTitle, con.curTitlePicId);
    }

    /**
     * 头像点击具体操作
     *
     * @param con
     * @param userId
     */
    public static void onClickAction(BaseActivity con, String userId) {
        // The checks run in the order secretary, self, common user, and the first match wins, so
        // the secretary id opens chat even if it also matches the current profile. A null or empty
        // id skips the secretary branch.
        if (userId != null && userId.length() > 0
                && userId.equals(AccountDao.secretaryId)) {
            // 点击的是小秘书
            Intent intent = new Intent(con, ChatEntryActivity.class);
            // These four chat extras match those in startChatEntryActivity; keep the two sets
            // identical so both paths open the chat the same way.
            intent.putExtra(
                    "com.torlaren.minhang.chat_entry_activity.single_flag", true);
            intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", false);
            intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag",
                    true);
            intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id",
                    userId);
            con.startActivityWithTitle(intent, con.curTitle,
                    con.curTitlePicId);
        } else {
            Profile pf = ProfileDao.getCurrent();
            // Unlike onClick, self is tested before the user lookup, so one's own avatar opens
            // UserProfileActivity whatever the stored user type is.
            if (pf != null && pf.id.equals(userId)) {
                // 点击自己头像
                Intent intent = new Intent(con, UserProfileActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                con.startActivityWithTitle(intent, con.curTitle,
                        con.curTitlePicId);
            } else {
                User user = UserDao.getUserByID(userId);
                if (user != null && user.type == User.TYPE_COMMON) {
                    // 点击的是好友头像
                    Intent intent = new Intent(con, UserProfileActivity.class);
                    intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                    con.startActivityWithTitle(intent, con.curTitle,
                            con.curTitlePicId);
                } else {
                    // Organisations, other user types and ids with no stored user all land here.
                    onDefaultClick(con, userId);
                }
            }
        }
    }

    /**
     * 跳转到用户个人主页
     * @param userId
     */
    private void startUserProfileActivity(String userId) {
        Intent intent;
        intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", userId);
        activity.startActivityWithTitle(intent, activity.curTitle,
                activity.curTitlePicId);
    }

    /**
     * 跳转到小秘书聊天
     * @param userId
     */
    private void startChatEntryActivity(String userId) {
        Intent intent;
        intent = new Intent(activity, ChatEntryActivity.class);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag",
                true);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", false);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id",
                userId);
        activity.startActivityWithTitle(intent, activity.curTitle,
                activity.curTitlePicId);
    }
}
