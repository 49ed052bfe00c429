/*
 * Account management screen that lists every stored account with its user's avatar, role cover and
 * name. The list is rebuilt from AccountDao on each resume and each time the edit toggle flips. In
 * normal mode, tapping a row switches to that account if it holds a token and opens sign-in
 * otherwise; in edit mode each row shows a delete button instead. A last row starts sign-in for
 * another account, and the logout row opens a sign-out dialog for the current login name.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.SpfUtil;
import com.torlaren.minhang.yuan.views.SignoutDialog;

import java.util.List;

/**
 * 账号管理
 */
public class AccountManageActivity extends BaseActivity {

    private TextView titleBar;
    private View back_btn;
    private View rightBtn;
    private TextView optionTextView;

    private LinearLayout llAccount;
    /**
     * Decides which buttons buildAccountList() shows and whether rows respond to taps; only the
     * right title button flips it.
     */
    private boolean mEditMode = false;

    /**
     * onCreate
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_manage_activity);
        // When the inherited mInitViewFail is set, none of the views below are looked up or wired.
        if (mInitViewFail)
            return;

        titleBar = (TextView) findViewById(R.id.title_bar_name);
        titleBar.setText(getResources().getString(R.string.account_manage_account));

        back_btn = findViewById(R.id.re_common_cancel);
        back_btn.setVisibility(View.VISIBLE);

        ImageView backArrow = (ImageView) findViewById(R.id.btn_back_img);
        backArrow.setVisibility(View.VISIBLE);

        TextView backLabelText = (TextView) findViewById(R.id.back_label_text);
        backLabelText.setText(getString(R.string.more_group_name));

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计 更多页面账户管理返回按钮。
                HztApp.clickEReport("更多页面账户管理返回按钮");
                onBackPressed();
            }
        });

        rightBtn = findViewById(R.id.re_right_container);
        optionTextView = (TextView) findViewById(R.id.title_right_bar);
        rightBtn.setVisibility(View.VISIBLE);
        optionTextView.setText(getResources().getString(R.string.set_manage_edit));

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计 更多页面账户管理确定按钮。
                HztApp.clickEReport("更多页面账户管理确定按钮");
                // Toggling rebuilds the whole list instead of updating rows, because delete
                // handlers and clickability are set only while the list is built.
                mEditMode = !mEditMode;
                if (mEditMode)
                    optionTextView.setText(getResources().getString(R.string.common_done));
                else
                    optionTextView.setText(getResources().getString(R.string.set_manage_edit));
                buildAccountList();
            }
        });

        llAccount = (LinearLayout) findViewById(R.id.ll_accounts);

        View view = findViewById(R.id.account_manage_logout);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Prefers the current account's login string, then the current profile's doudouNo;
                // if neither is non-empty, the dialog gets null.
                String signInString = null;
                Account account = AccountDao.getCurrent();
                if (null != account && null != account.accountString && account.accountString.length() > 0)
                    signInString = account.accountString;
                else {
                    Profile profile = ProfileDao.getCurrent();
                    if (profile != null && profile.doudouNo != null && profile.doudouNo.length() > 0)
                        signInString = profile.doudouNo;
                }
                new SignoutDialog(AccountManageActivity.this, signInString);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, so accounts added, removed or switched on other screens show up
        // when the user comes back.
        buildAccountList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void buildAccountList() {
        // Old rows are cleared first; without this, each rebuild would append a second copy of the
        // list.
        if (null != llAccount)
            llAccount.removeAllViews();
        List<Account> accounts = AccountDao.getAccounts();
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            for (Account a : accounts) {
                View v = inflater.inflate(R.layout.account_item, null);
                User user = UserDao.getUserByID(a.userid);
                // No row is added when UserDao.getUserByID finds no User for the account's user
                // id.
                if (user != null) {
                    ImageView imageView = (ImageView) v
                            .findViewById(R.id.account_icon);
                    ImageLoader.loadUserIcon(imageView, this, user);
                    ImageView imageCover = (ImageView) v.findViewById(R.id.account_icon_cover);
                    // Role cover chosen by user.who: dad, mom and kid share the parent cover, and
                    // any other value leaves the cover with no background.
                    if (user.who == User.WHO_MASTER) {
                        imageCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
                    } else if (user.who == User.WHO_ADMIN) {
                        imageCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                    } else if (user.who == User.WHO_NURSE_TEACHER) {
                        imageCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                    } else if (user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID) {
                        imageCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
                    } else if (user.who == User.WHO_TEACHER) {
                        imageCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
                    }
                    TextView textView = (TextView) v
                            .findViewById(R.id.account_name);
                    EmotionManager.dealContent(textView, user.getFullName());
                    // A null or empty token marks an account that must sign in again. For example,
                    // a token "" has length 0, so the name is gray and a tap opens SignInActivity
                    // instead of the main board.
                    if (a.token == null || a.token.length() <= 0)
                        textView.setTextColor(getResources().getColor(R.color.med_gray));
                    else
                        textView.setTextColor(getResources().getColor(R.color.black));
                    ImageView delete = (ImageView) v.findViewById(R.id.btn_delete);
                    ImageView cur = (ImageView) v.findViewById(R.id.btn_current);
                    // The delete button holds its row view and the row holds its Account (set
                    // below), so the delete handler reaches the account as button to row to
                    // account without capturing the loop variable.
                    delete.setTag(v);
                    if (mEditMode) {
                        cur.setVisibility(View.GONE);
                        delete.setVisibility(View.VISIBLE);
                        delete.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                View view = (View) v.getTag();
                                Account account = (Account) view.getTag();
                                if (account != null) {
                                    // status 1 marks the current account; the same value shows the
                                    // current marker in normal mode. Deleting that account also
                                    // signs out, while any other account is only removed from the
                                    // store and its row dropped in place.
                                    if (1 == account.status)
                                        accountDeleteCurrentHandle(account);
                                    else {
                                        AccountDao.deleteAccountByUserId(account.userid);
                                        llAccount.removeView(view);
                                    }
                                }
                            }
                        });
                    } else {
                        delete.setVisibility(View.GONE);
                        if (1 == a.status)
                            cur.setVisibility(View.VISIBLE);
                        else
                            cur.setVisibility(View.GONE);
                    }
                    llAccount.addView(v);
                    // The tag is set after the delete listener is attached but before any click
                    // can run, so both handlers find the Account.
                    v.setTag(a);
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Account account = (Account) v.getTag();

                            accountItemHandle(account);
                        }
                    });
                    // In edit mode rows ignore taps, so only the delete buttons act.
                    if (mEditMode)
                        v.setClickable(false);
                    else
                        v.setClickable(true);
                }
            }

            // The last row reuses the account item layout with the avatar and separator hidden,
            // and serves as the add-account entry.
            View v = inflater.inflate(R.layout.account_item, null);

            View userIconWrapper =  v.findViewById(R.id.friend_picture_wrapper);
            userIconWrapper.setVisibility(View.GONE);

            TextView addname = (TextView) v
                    .findViewById(R.id.account_name);
            addname.setText(R.string.account_add_account);
            View l = v.findViewById(R.id.line);
            l.setVisibility(View.GONE);
            llAccount.addView(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current account is read before Account.deactivate() runs, so the saved
                    // id and login name belong to the account that was active at the tap.
                    Account account = AccountDao.getCurrent();
                    Account.deactivate();

                    Intent intent = new Intent(AccountManageActivity.this,
                            SignInActivity.class);
                    intent.putExtra("modifyPwd", "addAccount");
                    startActivity(intent);

                    // 记住当前账号的用户 id 和登录名
                    SpfUtil sft = new SpfUtil(HztApp.context, "com.torlaren.minhang.yuan.sigln");
                    // Nothing is saved when there was no current account.
                    if (account != null) {
                        sft.putPrefs("com.torlaren.minhang.yuan.singln_userId_value", account.userid);
                        sft.putPrefs("com.torlaren.minhang.yuan.singln_value", account.accountString);
                    }
                }
            });
            if (mEditMode)
                v.setClickable(false);
            else
                v.setClickable(true);
        }
    }

    /**
     * 处理删除一个账号，也就是退出。
     *
     * @param account
     */
    private void accountDeleteCurrentHandle(Account account) {

        // Deactivates and deletes the account, then opens SignInActivity filled in with its login
        // string. If that string is empty, the user's doudouNo is used when that user exists. This
        // activity is not finished.
        Account.deactivate();
        AccountDao.deleteAccountByUserId(account.userid);
        Intent intent = new Intent(AccountManageActivity.this, SignInActivity.class);
        if (null != account.accountString && account.accountString.length() > 0)
            intent.putExtra("com.torlaren.minhang.yuan.String", account.accountString);
        else {
            User user = UserDao.getUserByIdIfExist(account.userid);
            if (null != user)
                intent.putExtra("com.torlaren.minhang.yuan.String", user.doudouNo);
        }
        startActivity(intent);
    }

    /**
     * 处理点击某一账号事件。
     *
     * @param account
     */
    private void accountItemHandle(Account account) {
        // A null account does nothing.
        if (null != account) {
            // Account.deactivate() runs before the token check, so it applies in both branches.
            Account.deactivate();
            // With a token, the account is activated and MainBoardActivity is started with
            // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing instance of it.
            // Without a token, sign-in opens filled in the same way as for a deleted current
            // account.
            if (null != account.token && account.token.length() > 0) {
                account.activate();
                Intent intent = new Intent(AccountManageActivity.this, MainBoardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(AccountManageActivity.this, SignInActivity.class);
                if (null != account.accountString && account.accountString.length() > 0)
                    intent.putExtra("com.torlaren.minhang.yuan.String", account.accountString);
                else {
                    User user = UserDao.getUserByIdIfExist(account.userid);
                    if (null != user)
                        intent.putExtra("com.torlaren.minhang.yuan.String", user.doudouNo);
                }
                startActivity(intent);
            }
        }
    }
}
