/*
 * Builds a grid of member avatars, four per row, inside a RelativeLayout, optionally followed by
 * "+" and "−" buttons chosen by the edit type. The public populateMembersView copies the given
 * members into mMembers and lays them out. The private overload rebuilds the grid from that stored
 * list whenever delete mode changes. Delete mode shows a delete badge on every member except the
 * logged-in user and hides the buttons. Button, badge and rebuild actions cast the host activity
 * to ChatSettingActivity, so that is the only host they work with.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatSettingActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MemberEdit {

    /**
     * Edit types: NONE adds no buttons, ADD adds only "+", and ALL adds "+" and, if members allow,
     * "−".
     */
    public static final int TYPE_EDIT_NONE = 1;
    public static final int TYPE_EDIT_ADD = 2;
    public static final int TYPE_EDIT_ALL = 3;

    private Context context;

    private BaseActivity mActivity;

    /**
     * Holds the members from the last public populate call; the no-argument rebuild draws from
     * this list.
     */
    private List<User> mMembers;

    private int mEditType;

    private ViewGroup mViewGroup;

    /**
     * Set by the "−" button, and cleared by hideDeleteView or a "+" click; it decides badge and
     * button visibility on the next rebuild.
     */
    private boolean mIsDelMode;

    private Account account;

    public MemberEdit(Context context, BaseActivity activity, ViewGroup viewGroup, int editType) {
        // The current account is read once here; its userid is the one member that never gets a
        // delete badge.
        account = AccountDao.getCurrent();
        mIsDelMode = false;
        mMembers = new ArrayList<User>();
        this.context = context;
        this.mActivity = activity;
        this.mViewGroup = viewGroup;
        this.mEditType = editType;
    }

    public void setEditType(int type) {
        this.mEditType = type;
    }

    /**
     * Rebuilds only when delete mode was on, so calling it outside delete mode does no layout
     * work.
     */
    public void hideDeleteView() {
        if (mIsDelMode) {
            mIsDelMode = false;
            populateMembersView();
        }
    }

    /**
     * Inflates one member cell, sets its role frame, name and click handlers, then places it at
     * grid slot iconPos.
     */
    private void addMemberIcon(ViewGroup paramRelativeLayout, User user, int iconPos, int rawCounts, String ownerId) {
        View view = mActivity.getLayoutInflater().inflate(R.layout.chat_setting_member_item, null);
        ImageView iv_userIcon = (ImageView) view.findViewById(R.id.iv_user);
        ImageView iv_userCover = (ImageView) view.findViewById(R.id.iv_user_cover);
        iv_userIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.loadUserIcon(iv_userIcon, mActivity, user);
        // The cover frame follows the user's role; dad, mom and kid share the parent frame, and
        // other roles get no cover background.
        if (user.who == User.WHO_MASTER) {
            iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
        } else if (user.who == User.WHO_ADMIN) {
            iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
        } else if (user.who == User.WHO_NURSE_TEACHER) {
            iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
        } else if ((user.who == User.WHO_DAD) || (user.who == User.WHO_MOM) || (user.who == User.WHO_KID)) {
            iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
        } else if (user.who == User.WHO_TEACHER) {
            iv_userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
        }

        if (user != null) {
            iv_userIcon.setOnClickListener(new UserIconOnClickListener(user.id));

            TextView tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
            // The owner's name is shown in the theme color and everyone else in light gray; with a
            // null ownerId, as in the rebuild path, the layout's default color stays.
            if (ownerId != null) {
                if (user.id.equals(ownerId)) {
                    tv_userName.setTextColor(context.getResources().getColor(R.color.common_theme_color));
                } else {
                    tv_userName.setTextColor(context.getResources().getColor(R.color.hint_light_gray));
                }
            }
            EmotionManager.dealContent(tv_userName, user.getFullName());
        }

        ImageView iv_delete = (ImageView) view.findViewById(R.id.iv_user_delete);
        // A badge appears only in delete mode and never on the current user's own cell, so users
        // cannot remove themselves here.
        if (mIsDelMode && !user.id.equals(account.userid)) {
            iv_delete.setVisibility(View.VISIBLE);
            iv_delete.setOnClickListener(new delOnClickListener(user.id));
        } else {
            iv_delete.setOnClickListener(null);
            iv_delete.setVisibility(View.GONE);
        }

        // Adding to the parent first gives the inflated view (inflated with no root)
        // parent-generated layout params, which setMemberIconLayoutParams then casts to
        // RelativeLayout.LayoutParams. The group must be a RelativeLayout, and this order must
        // stay.
        paramRelativeLayout.addView(view);
        setMemberIconLayoutParams(view, iconPos, rawCounts);
    }

    /**
     * Adds the "+" cell (add true) or the "−" cell at slot iconPos, using the same grid placement
     * as member cells.
     */
    private void addEditBtn(ViewGroup paramRelativeLayout, boolean add, int iconPos, int rawCounts) {
        View view = mActivity.getLayoutInflater().inflate(R.layout.chat_setting_btn_item, null);
        ImageView btn = (ImageView) view.findViewById(R.id.ibtn_edit_item);
        if (add) {
            btn.setImageResource(R.drawable.chat_setting_add_btn_selector);
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Delete mode is cleared without a redraw before the activity opens its
                    // chat-with screen.
                    mIsDelMode = false;
                    ((ChatSettingActivity) mActivity).startChatWithActivity();
                }
            });
        } else {
            btn.setImageResource(R.drawable.chat_setting_min_btn_selector);
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ((ChatSettingActivity) mActivity).hideSoftKeypad();
                    ((ChatSettingActivity) mActivity).mHandler.postDelayed(new Runnable() {
                        // Runs 50 ms after the keypad hide request on the activity's handler; each
                        // "−" press flips delete mode and redraws the grid.
                        public void run() {
                            mIsDelMode = !mIsDelMode;
                            populateMembersView();
                        }
                    }, 50);
                }
            });
        }
        // In delete mode both buttons are GONE, yet their cells are still added and positioned in
        // the grid.
        if (mIsDelMode) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
        }

        paramRelativeLayout.addView(view);
        setMemberIconLayoutParams(view, iconPos, rawCounts);
    }

    /**
     * View ids are iconPos + 1, so slot n can refer to slot n-1 by the id n. With rowCounts 4,
     * slot 0 is pinned top-left. Slot 4 starts a row below id 4+1-4=1, which is slot 0. Slot 5
     * aligns top with id 5, slot 4, and sits right of it.
     */
    private void setMemberIconLayoutParams(View paramView, int iconPos, int rowCounts) {
        paramView.setId(iconPos + 1);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) paramView.getLayoutParams();
        if (iconPos % rowCounts == 0) {
            if (iconPos == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                int aboveId = (iconPos + 1 - rowCounts);
                layoutParams.addRule(RelativeLayout.BELOW, aboveId);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, iconPos);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, iconPos);
        }
        // 10 dp on each side gives a 20 dp gap between neighbors, which is the gap size subtracted
        // in the padding calculation.
        layoutParams.leftMargin = ViewUtils.dipToPx(context, 10);
        layoutParams.rightMargin = ViewUtils.dipToPx(context, 10);
        paramView.setLayoutParams(layoutParams);
    }

    public void populateMembersView(List<User> members, String ownerId) {
        // On a null or empty list it returns before clearing mMembers or the views, so the
        // previous grid remains.
        if (mMembers == null || members == null || members.size() == 0) {
            return;
        }
        mMembers.clear();
        mMembers.addAll(members);
        int ownPadTop = mViewGroup.getPaddingTop();
        int ownPadBottom = mViewGroup.getPaddingBottom();
        int ownPadLeft = mViewGroup.getPaddingLeft();
        int ownPadRight = mViewGroup.getPaddingRight();
        // For example, on a 1080 px display with dipToPx scaling by 3 and no own padding, the
        // usable width is 1080-60=1020. The leftover is then 1020-186*4-60*3=96, so 48 px is added
        // on each side to center the four columns.
        int displayWidth = ViewUtils.getDisplayWidth(context) - ViewUtils.dipToPx(context, 20) - ownPadLeft - ownPadRight;
        int rowCounts = 4;
        int dividerWidth = displayWidth - ViewUtils.dipToPx(context, 62) * rowCounts
                - ViewUtils.dipToPx(context, 20) * (rowCounts - 1);
        // Unlike the rebuild overload, this keeps the group's existing left and right padding and
        // adds the centering share on top.
        mViewGroup.setPadding(dividerWidth / 2 + ownPadLeft, ownPadTop, dividerWidth / 2 + ownPadRight, ownPadBottom);
        mViewGroup.removeAllViews();
        int iconCount = 0;
        for (User user : members) {
            addMemberIcon(mViewGroup, user, iconCount, rowCounts, ownerId);
            iconCount++;
        }
        // 判断是否显示“＋”、“－”按钮
        if (mEditType == TYPE_EDIT_ALL) {
            addEditBtn(mViewGroup, true, iconCount, rowCounts);
            // With a single member only "+" is shown.
            if (members.size() > 1) {
                iconCount++;
                addEditBtn(mViewGroup, false, iconCount, rowCounts);
            }
        } else if (mEditType == TYPE_EDIT_ADD) {
            addEditBtn(mViewGroup, true, iconCount, rowCounts);
        }
    }

    /**
     * Rebuilds from mMembers with ownerId null, so names keep the default color. Centering padding
     * here uses the display width alone and ignores the group's own side padding.
     */
    private void populateMembersView() {
        int ownPadTop = mViewGroup.getPaddingTop();
        int ownPadBottom = mViewGroup.getPaddingBottom();
        int displayWidth = ViewUtils.getDisplayWidth(context) - ViewUtils.dipToPx(context, 20);
        int rowCounts = 4;
        int dividerWidth = displayWidth - ViewUtils.dipToPx(context, 62) * rowCounts
                - ViewUtils.dipToPx(context, 20) * (rowCounts - 1);
        mViewGroup.setPadding(dividerWidth / 2, ownPadTop, dividerWidth / 2, ownPadBottom);
        mViewGroup.removeAllViews();
        int iconCount = 0;
        for (User user : mMembers) {
            addMemberIcon(mViewGroup, user, iconCount, rowCounts, null);
            iconCount++;
        }
        // 判断是否显示“＋”、“－”按钮
        if (mEditType == TYPE_EDIT_ALL) {
            addEditBtn(mViewGroup, true, iconCount, rowCounts);
            // Here "−" is added whenever any member is stored, unlike the public path, which needs
            // more than one.
            if (mMembers.size() > 0) {
                iconCount++;
                addEditBtn(mViewGroup, false, iconCount, rowCounts);
            }
        } else if (mEditType == TYPE_EDIT_ADD) {
            addEditBtn(mViewGroup, true, iconCount, rowCounts);
        }
    }

    // ----------------------------------------------监听事件--------------------------------------------------

    private class UserIconOnClickListener implements android.view.View.OnClickListener {

        private String userId;

        public UserIconOnClickListener(String userId) {
            this.userId = userId;
        }

        /**
         * Opens the profile screen with the user id extra, carrying over the activity's current
         * title and title picture.
         */
        public void onClick(View v) {
            if (userId != null) {
                Intent intent = new Intent(mActivity, UserProfileActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                mActivity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
            }
        }
    }

    private class delOnClickListener implements View.OnClickListener {

        private String mUserId;

        public delOnClickListener(String userId) {
            this.mUserId = userId;
        }

        /**
         * Only delegates to the activity; mMembers and the grid stay as they are until a populate
         * call.
         */
        public void onClick(View v) {
            ((ChatSettingActivity) mActivity).deleteChatMember(mUserId);
        }
    }

}
