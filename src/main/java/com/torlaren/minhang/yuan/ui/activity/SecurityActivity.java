/*
 * Runs the account-security screen as a small state machine kept in mState. The launching intent
 * picks the first state, and every later step changes mState and calls setViews(), which shows the
 * one panel that fits the state and rebuilds the title bar. The flows are: change the password
 * after the current one is typed in a popup; set or change the three security questions after the
 * system list and the user's own list are loaded; and reset a forgotten password by email, by
 * answering security questions, or by an SMS code and a countdown. Each server call goes through
 * TaskUtil.executeProtocol with a completion callback that first closes the progress indicator and
 * then moves the state on. The back key and the title-bar left button walk the same states
 * backward.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AccountProtocol;
import com.torlaren.minhang.yuan.protocol.AccountSecurityProtocol;
import com.torlaren.minhang.yuan.protocol.MobileBindProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.EncryptionUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SpfUtil;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全设置：设置/修改/显示/找回密码
 */
public class SecurityActivity extends BaseActivity {

    /**
     * Log tag for the LogUtils.v calls in buildRestSeQuestionsPara and TvListener.
     */
    private String TAG = SecurityActivity.class.getSimpleName();

    /**
     * The PWD_TYPE_* values matter only when a field's text is null: they pick which "please
     * enter" message validatePasswordTextView returns. PWD_TYPE_NORMAL falls to the default
     * message.
     */
    private static final int PWD_TYPE_NORMAL = 0;
    private static final int PWD_TYPE_CURRENT = PWD_TYPE_NORMAL + 1;
    private static final int PWD_TYPE_NEW = PWD_TYPE_NORMAL + 2;
    private static final int PWD_TYPE_CONFIRM_NEW = PWD_TYPE_NORMAL + 3;

    /**
     * The length check runs before the regex. A 5-character entry such as "abc_1" gets the length
     * message even though every character is allowed.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;  // 密码的最短长度
    /**
     * Accepts one or more ASCII letters, digits or underscores and nothing else. "abc-123" fails
     * on the hyphen, and so does "abcdef " on its trailing space.
     */
    private static final String REGEX_VALID_PASSWORD = "^[0-9a-zA-Z_]{1,}$";

    /**
     * Set from the intent in onCreate, where only 0, 1, 3 and 6 are kept. After that it changes
     * only through the STATE_* constants in callbacks, back handling and restore.
     */
    int mState = 0;// 当前界面状态，见 STATE_* 常量
    int index = 0;

    /**
     * Replaced on the background thread by GetSeQuesTask. layoutViews falls back to its first
     * three entries when the user does not have exactly three saved questions, so it must then
     * hold at least three.
     */
    private List<String> allSeQuestions = new ArrayList<String>(); // 可选的密保问题句，存储所有的
    /**
     * Each entry is "question\nanswer", as layoutViews splits it on "\n". GetSeQuesTask fills it
     * with the logged-in user's questions and GetUserQuestions with the questions of the account
     * being reset.
     */
    private List<String> mySeQuestions = new ArrayList<String>(); // 已有的密保问题
    /**
     * The same questions as allSeQuestions, each with a leading space. It is the backing list
     * given to every row's dropdown adapter in layoutViews.
     */
    private List<String> filterSeQuestions = new ArrayList<String>(); // 过滤后的密保问题数组
    /**
     * Holds one slot per question row: initLlstr adds three nulls, and TvListener stores the
     * candidate list it showed for that row. AutoItemListner later turns a clicked dropdown
     * position back into text through this list.
     */
    private List<List<String>> llStr = new ArrayList<List<String>>(3); //存放显示好的记载数据源
    private LinearLayout seQuLl; // 密保问题
    private LinearLayout pwdChangeLl; // 修改密码
    private LinearLayout getCurAccountLl; // 重置密码，获取账号
    private LinearLayout setActionLl; // 选择密保重置或修改
    private View rightView; // 保存，确定修改或删除
    private TextView titleBar;
    private View leftBtn;
    private TextView rightTextView;
    private TextView leftText;
    /**
     * Sent as the credential to changePwd, setMeSecurityQuestions and getMeSecurityQuestions. It
     * comes from the intent extra or from the password popup, and it is kept across recreation.
     */
    private String originPwd;  //原始密码，如果是重置进行修改原始密码 就是输入的初始密码
    /**
     * Filled by onSaveGetAccount from etAccount, so in the phone flow it holds the typed number.
     * The verify and reset calls send it, and onRestoreInstanceState re-runs the lookup with it.
     */
    private String email; //重置密码时输入的账号/邮箱/手机号
    /**
     * A prefilled account from the intent or the saved bundle. setViews copies it into etAccount
     * once and then clears it.
     */
    private String preAccount = null;

    private EditText etAccount;
    private View inputPwdView;
    private EditText etInputOrigin; // 新密码的输入框
    private EditText etInputNew; // 确认新密码的输入框，只有重置密码和修改密码才有

    /**
     * Built in setViews only for STATE_MODIFY_SE_QU and STATE_VERIFY_SE_QU, always as three rows.
     * layoutViews, setOnlyTextSelection and the answer builders index 0 to 2.
     */
    View[] selectionViews; // 所有的密保问题View，如果不满足3个，代码会抛出异常
    private TextView tv_lable; //获取账号，点击隐藏提示内容
    /**
     * The reset channel. It defaults to FLAG_BY_SE_QU and is read from the intent only when
     * starting in state 3, giving -1 if the extra is missing. onSaveGetAccount treats -1 like the
     * security-question channel, and setViews then leaves curTitle unchanged.
     */
    private int mFlag = 1;
    private TextView mButtonCode;
    private EditText mBindCode;
    /**
     * The phone number as typed when an SMS is sent or a code is checked. It is masked into the
     * code-entry label and inserted into error dialogs.
     */
    private String mText;
    /**
     * The SMS code captured by VerifyCode and sent again with the new password in onResetByMobile.
     */
    private String mCode;

    /**
     * Milliseconds between countdown ticks.
     */
    private static final long COUNTER_INTERVAL = 1000;
    private static final int MESSAGE_COUNT_DOWN = 1;
    /**
     * Guards counter, which onCountingDown decrements and stopCountdown resets.
     */
    private static final Object LOCK = new Object();
    /**
     * Seconds left before the code can be requested again; -1 means no countdown is running.
     * onSmsSent starts at 60 when the value is 0 or less, and otherwise keeps the remaining value.
     */
    private long counter = -1;
    /**
     * Once true, the phone flow moves from sending an SMS to checking the code in
     * onSaveGetAccount. It also makes the save button in STATE_RESET_PWD_BY_SE_QU call
     * onResetByMobile, and it makes back return to number entry.
     */
    private boolean mIsSmsSent = false;

    /**
     * Reset channels 1, 2 and 3, matched against mFlag.
     */
    public static final int FLAG_BY_SE_QU = 1;
    public static final int FLAG_BY_EMAIL = FLAG_BY_SE_QU + 1;
    public static final int FLAG_BY_PHONE = FLAG_BY_SE_QU + 2;

    public static final String emailReg = "^([a-zA-Z0-9_-])+((\\.([a-zA-Z0-9_-])+)){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$";

    /**
     * 0 直接进入修改密码输入框
     */
    public static final int STATE_MODIFY_PWD = 0;
    /**
     * 1 修改密保问题
     */
    public static final int STATE_MODIFY_SE_QU = STATE_MODIFY_PWD + 1;
    /**
     * 获取账号 账号 密保 邮箱
     */
    public static final int STATE_RESET_PWD_GET_ACCOUNT = STATE_MODIFY_PWD + 3;
    /**
     * 验证密码问题正确与否
     */
    public static final int STATE_VERIFY_SE_QU = STATE_MODIFY_PWD + 4;
    /**
     * 通过正确的密保重置密码
     */
    public static final int STATE_RESET_PWD_BY_SE_QU = STATE_MODIFY_PWD + 5;
    /*
     * 选择修改密保还是重置密码的action界面
     */
    public static final int STATE_SELECT_ACTION = 6;

    /**
     * Keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private static String BUNDLE_SAVED_ORIGIN_PASSWORD = "bundle-saved-origin-password";
    private static String BUNDLE_SAVED_EMAIL = "bundle-saved-email";
    private static String BUNDLE_SAVED_STATUS = "bundle-saved-status";
    private static String BUNDLE_SAVED_ACCOUNT = "bundle-saved-account";

    /**
     * These two flags decide where a successful getRelatedSeQuestions goes: to STATE_MODIFY_SE_QU
     * or to STATE_MODIFY_PWD. Cancelling the popup clears both, so success then changes nothing.
     */
    private Boolean isShowModifyAlert = false;//判断是否显示修改密码的窗口
    private Boolean isShowSecurityQuestionAlert = false;//判断是否显示修改密保问题的窗口
    /**
     * Opened at the end of onCreate and written only in the changePwd success callback, where it
     * stores the encrypted new password under the account string.
     */
    private SpfUtil sft;
    private AlertDialog inputPwdDialog;//窗口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mInitViewFail is inherited from BaseActivity. When it is true, none of the screen state
        // below is set up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_activity);
        if (!mInitViewFail) {
            // Three extras: Type gives the starting state, String the current password, and Object
            // a prefilled account.
            mState = getIntent().getIntExtra("com.torlaren.minhang.yuan.Type", -1);
            originPwd = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");
            preAccount = getIntent().getStringExtra("com.torlaren.minhang.yuan.Object");

            // States 4 and 5 are reached only from inside this screen, after an account lookup or
            // a code check. Any other value, including -1 for a missing extra, closes the
            // activity.
            if (!(mState == STATE_MODIFY_PWD || mState == STATE_MODIFY_SE_QU || mState == STATE_RESET_PWD_GET_ACCOUNT || mState == STATE_SELECT_ACTION)) {
                finish();
            } else {
                // 3 is STATE_RESET_PWD_GET_ACCOUNT; only this start reads the reset channel.
                if (mState == 3) {
                    mFlag = getIntent().getIntExtra("com.torlaren.minhang.yuan.flag", -1);
                }
                // initLlstr must come before setViews so the three llStr slots exist before any
                // TvListener calls set(index).
                initLlstr();
                setViews();
                // Starting in STATE_MODIFY_SE_QU first asks for the current password. Because the
                // flag is set here, the later successful fetch lays out the question rows.
                if (mState == 1) {
                    isShowSecurityQuestionAlert = true;
                    showInputPwdDialog(0);
                }
                // Created after setViews and the popup, so nothing before a server callback may
                // use sft.
                sft = new SpfUtil(this, "com.torlaren.minhang.yuan.sigln");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only identifiers and the state. The question lists, answers and SMS state are not
        // kept and must be fetched or entered again.
        if (outState != null) {
            outState.putString(BUNDLE_SAVED_ACCOUNT, preAccount);
            outState.putString(BUNDLE_SAVED_EMAIL, email);
            outState.putString(BUNDLE_SAVED_ORIGIN_PASSWORD, originPwd);
            outState.putInt(BUNDLE_SAVED_STATUS, mState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            preAccount = savedInstanceState.getString(BUNDLE_SAVED_ACCOUNT);
            email = savedInstanceState.getString(BUNDLE_SAVED_EMAIL);
            originPwd = savedInstanceState.getString(BUNDLE_SAVED_ORIGIN_PASSWORD);
            mState = savedInstanceState.getInt(BUNDLE_SAVED_STATUS);
            switch (mState) {
                // States 0, 3 and 6 fall through to one break, because setViews alone rebuilds
                // their screens.
                case STATE_MODIFY_PWD:

                case STATE_RESET_PWD_GET_ACCOUNT:

                case STATE_SELECT_ACTION:
                    // 不需要处理
                    break;
                // The question lists live only in memory, so they are fetched again with the
                // restored originPwd.
                case STATE_MODIFY_SE_QU: {
                    // 需要重新获取密保问题
                    getRelatedSeQuestions();
                }
                break;

                case STATE_VERIFY_SE_QU:

                // Answers and verification results are not saved, so both verification states drop
                // back to account entry and repeat the lookup with the restored email. On success
                // the lookup returns to STATE_VERIFY_SE_QU.
                case STATE_RESET_PWD_BY_SE_QU: {
                    mState = STATE_RESET_PWD_GET_ACCOUNT;
                    // etAccount is set only by setViews in state 3, so it may still be null in
                    // this new instance and is looked up directly.
                    if (etAccount == null) {
                        etAccount = (EditText) findViewById(R.id.account_se_qu_et);
                    }
                    etAccount.setText(email);

                    // 重新获取密保问题
                    onSaveGetAccount();
                }
                break;
                // An unknown saved state returns here, skipping both setViews and the super call.
                default:
                    return;
            }

            // 重建界面
            setViews();
        }
        // Called after the screen is rebuilt, so the framework restores view state on top of it.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills the three question rows. Exactly three saved questions show the user's own, with their
     * answers when editing and blank answers when verifying; any other count shows the first three
     * system questions with blank answers.
     */
    private void layoutViews() {
        boolean isUseEverQues = false;
        if (mySeQuestions != null && mySeQuestions.size() == 3) {
            isUseEverQues = true;
        }

        TextView tvLabel = (TextView) findViewById(R.id.modify_se_qu_tip);

        if (!isUseEverQues) {
            tvLabel.setText(R.string.setting_security_question);
        }

        for (int i = 0; i < 3; i++) {
            View view = selectionViews[i];
            TextView tv = (TextView) view.findViewById(R.id.tv_mask);
            EditText et = (EditText) view.findViewById(R.id.et_ans);
            // Outside verification, each row gets a fresh dropdown over filterSeQuestions and a
            // click listener bound to that row's label and index. During verification the
            // questions cannot be changed.
            if (mState != STATE_VERIFY_SE_QU) {
                AutoCompleteTextView auct = (AutoCompleteTextView) view.findViewById(R.id.auto_cmp);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, filterSeQuestions);
                auct.setAdapter(adapter);
                auct.setOnItemClickListener(new AutoItemListner(tv, i));
            }
            String useText;
            String useAns;

            if (isUseEverQues) {
                // For "What city?\nParis", the label gets "What city?" and, when editing, the
                // answer field gets "Paris".
                useText = mySeQuestions.get(i).split("\n")[0];
                if (mState != STATE_VERIFY_SE_QU) {
                    useAns = mySeQuestions.get(i).split("\n")[1];
                } else {
                    useAns = "";
                }
            } else {
                useText = allSeQuestions.get(i);
                useAns = "";
            }
            tv.setText(useText);
            et.setText(useAns);
        }

        // Labels become tappable only where questions may be changed.
        if (mState != STATE_VERIFY_SE_QU) {
            setOnlyTextSelection();
        }
    }

    /**
     * Returns the three labels now shown, trimmed and in row order. TvListener uses them to keep a
     * question from appearing twice.
     */
    private List<String> buildOnlyStrListForAutoTextView() {
        List<String> existStr = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            TextView tv = (TextView) selectionViews[i].findViewById(R.id.tv_mask);
            existStr.add(tv.getText().toString().trim());
        }
        return existStr;
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyBoard() {
        // If there is no input service, focused view or window token, this does nothing.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View focusView = this.getCurrentFocus();
            if (focusView != null) {
                IBinder windowToken = focusView.getWindowToken();
                if (windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    /**
     * Each label gets a TvListener carrying its row index, which selects its llStr slot.
     */
    private void setOnlyTextSelection() {
        for (int i = 0; i < 3; i++) {
            TextView tv = (TextView) selectionViews[i].findViewById(R.id.tv_mask);
            tv.setOnClickListener(new TvListener(i));
        }

    }

    /**
     * 通过系统密保问题获得所有的问题
     */
    private void getRelatedSeQuestions() {
        // GetSeQuesTask runs in the background, and the callback runs when it ends. The progress
        // layer is shown after dispatch and closed first thing in the callback.
        TaskUtil.executeProtocol(new GetSeQuesTask(),
                new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int code, HztException exception) {
                        closeProgressLayer();
                        // On success the screen changes only if one of the popup flags is still
                        // set. Otherwise only the progress layer closes.
                        if (code == 0) {
                            //判断是否显示修改密保问题的窗口
                            if (isShowSecurityQuestionAlert) {
                                // The state must change before setViews, because setViews builds
                                // selectionViews only in question states, and layoutViews reads
                                // them.
                                mState = STATE_MODIFY_SE_QU;
                                setViews();
                                layoutViews();
                                seQuLl.setVisibility(View.VISIBLE);
                            } else if (isShowModifyAlert) {
                                mState = STATE_MODIFY_PWD;
                                setViews();
                            }
                        } else if (code == 403) {
                            //密码错误的情况下
                            showInputPwdDialog(R.string.wrong_pwd_request_retry);
                        } else {
                            onException(code, exception, -1);
                        }
                    }

                });

        showProgressLayer(getString(R.string.note_detail_update_note));
    }

    /**
     * 修改密保
     */
    private void doModifySeQuestions() {
        // Stops with a toast if any answer is blank. Otherwise it sends the current password with
        // the three "question\nanswer" entries, and success returns to the action menu.
        List<String> paras = new ArrayList<String>();
        boolean isEmpty = buildRestSeQuestionsPara(paras);
        if (isEmpty) {
            activityToast.show(R.string.modify_se_qu_empty_tip, Toast.LENGTH_LONG);
        } else {
            // The returned task is passed to startProgressBar, which ties the progress bar to this
            // request.
            TaskUtil.TaskThread task = TaskUtil.executeProtocol(AccountSecurityProtocol.setMeSecurityQuestions(originPwd, paras),
                    new TaskUtil.ProtocolCompletion() {
                        @Override
                        public void onComplete(int code, HztException exception) {
                            closeProgressBar();
                            if (code == 0) {
                                mState = STATE_SELECT_ACTION;
                                setViews();
                            } else {
                                activityToast.show(R.string.class_select_first_time_alert_message, Toast.LENGTH_LONG);


                            }
                        }
                    }
            );

            startProgressBar(R.string.operating, task);
        }
    }

    /**
     * 构建修改密保问题的参数
     *
     * @param paras 输出的 "问题\n答案" 列表
     * @return 有答案为空时返回true
     */
    private boolean buildRestSeQuestionsPara(List<String> paras) {
        // Stops at the first blank answer, so paras may be partly filled and callers discard it
        // when true. With answers "a", "", "c", paras holds only "Q1\na" and the method returns
        // true.
        for (View view : selectionViews) {
            TextView tv = (TextView) view.findViewById(R.id.tv_mask);
            String qu = tv.getText().toString().trim();

            EditText et = (EditText) view.findViewById(R.id.et_ans);
            String ans = et.getText().toString().trim();

            if (ans == null || ans.length() == 0) {
                // 发现答案为空，直接终止
                return true;
            } else {
                paras.add(qu + "\n" + ans);
            }
            LogUtils.v(TAG, qu + ans);
        }
        // 没有发现答案为空的情况
        return false;
    }

    /**
     * 清空编辑框内容
     */
    private void clearEdit() {
        // Both fields are looked up only by setViews in STATE_MODIFY_PWD or
        // STATE_RESET_PWD_BY_SE_QU, so one of those must have run first.
        etInputNew.setText("");
        etInputOrigin.setText("");
    }

    /**
     * 检查传入的密码编辑框是否满足规则 最短为6位、可以为大小写字母、数字或下划线
     *
     * @param pwdTextView 传入的密码编辑框
     * @return 密码未正确填写时候提示字符串的ID，密码正确的时候返回-1
     */
    private int validatePasswordTextView(TextView pwdTextView, int pwdType) {
        // Returns -1 when the text passes, or a string id otherwise. An empty string is shorter
        // than 6 and gets the length message. "abc12" gives the length message, "abcdef!" the
        // character message, and "abc_123" gives -1.
        int alert = -1;
        boolean isNone = false;
        if (pwdTextView.getText() != null) {
            String tmp = pwdTextView.getText().toString();

            if (tmp.length() < PASSWORD_MIN_LENGTH) {
                alert = R.string.change_passwd_invalid_length;
            } else if (!tmp.matches(REGEX_VALID_PASSWORD)) {
                alert = R.string.change_passwd_invalid_char;
            }
        } else {
            isNone = true;
        }
        // pwdType is used only when getText() was null. In every other case alert was already
        // decided above.
        if (alert == -1 && isNone) {
            switch (pwdType) {
                case PWD_TYPE_CURRENT:
                    alert = R.string.change_passwd_input_old;
                    break;
                case PWD_TYPE_NEW:
                    alert = R.string.change_passwd_input_new;
                    break;
                case PWD_TYPE_CONFIRM_NEW:
                    alert = R.string.change_pwd_input_login_confirm_new_pwd;
                    break;
                default:
                    alert = R.string.password_alert_no_pwd;
            }
        }
        return alert;
    }

    /**
     * Runs the save or next step of the right title button for the current state. The action menu
     * and unknown states do nothing.
     */
    private void doRightTitleAction() {
        switch (mState) {
            // 如果是修改密码
            case STATE_MODIFY_PWD:
                onModifyPwd();
                break;
            // 修改密保问题
            case STATE_MODIFY_SE_QU:
                onModifySeQu();
                break;
            // 获取重置密码的账号
            case STATE_RESET_PWD_GET_ACCOUNT:
                onSaveGetAccount();
                break;
            // 验证密保问题
            case STATE_VERIFY_SE_QU:
                onVerifySeQu();
                break;
            // 通过密保重置问题
            case STATE_RESET_PWD_BY_SE_QU:
                // Both reset routes end in this state, and mIsSmsSent says which one was taken, so
                // it picks the server call that matches the proof the user gave.
                if (mIsSmsSent) {
                    onResetByMobile();
                } else {
                    onResetBySeQu();
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * 修改密码
     */
    private void onModifyPwd() {
        // The values sent are trimmed, but validation reads the raw fields, so a trailing space
        // fails the character rule rather than being dropped.
        String newPwd = etInputOrigin.getText().toString().trim();
        String newConfirmPwd = etInputNew.getText().toString().trim();

        // 检查新密码设定
        int msg = validatePasswordTextView(etInputOrigin, PWD_TYPE_NEW);
        if (msg != -1) {
            showPwdInvalidDialog(etInputOrigin, msg);
        } else {
            // 检查确认密码
            msg = validatePasswordTextView(etInputNew, PWD_TYPE_CONFIRM_NEW);
            if (msg != -1) {
                showPwdInvalidDialog(etInputNew, msg);
            } else {
                // 验证新密码以及新密码确认，以上两个值相等
                if (!newPwd.equals(newConfirmPwd)) {
                    showPwdInvalidDialog(etInputNew, R.string.change_pwd_input_not_same);
                } else {
                    // Sends the password confirmed in the popup together with the new one.
                    TaskUtil.executeProtocol(AccountSecurityProtocol.changePwd(originPwd, newPwd),
                            new TaskUtil.ProtocolCompletion() {
                                @Override
                                public void onComplete(int code, HztException exception) {
                                    closeProgressLayer();
                                    if (code == 0) {//操作成功
                                        activityToast.show(R.string.modify_pwd_success, Toast.LENGTH_LONG);
                                        //新密码
                                        etInputOrigin.setText("");
                                        //确认密码
                                        etInputNew.setText("");
                                        mState = STATE_SELECT_ACTION;
                                        setViews();
                                        //获取账户名
                                        Account account = AccountDao.getCurrent();
                                        sft.putPrefs(account.accountString, EncryptionUtil.encrypt(newPwd));
                                        //跳转到登录界面
                                        Intent intent = new Intent(SecurityActivity.this, SignInActivity.class);
                                        intent.putExtra("modifyPwd", "account");
                                        startActivity(intent);
                                    } else {
                                        // isShowing comes from BaseActivity; the dialog appears
                                        // only while it is true. Its OK button refocuses the
                                        // new-password field after 100 ms.
                                        if (isShowing()) {
                                            UiUtils.showDialog(SecurityActivity.this, getString(R.string.origin_pwd_wrong),
                                                    getString(R.string.origin_pwd_wrong), R.string.app_ok, new AppDialog.OnClickListener() {
                                                        @Override
                                                        public void onDialogClick(int nButtonId) {
                                                            HztApp.handler.postDelayed(new GetFocusRunnable(etInputOrigin), 100);
                                                        }
                                                    });
                                        }
                                    }
                                }
                            });
                    showProgressLayer(getString(R.string.processing_saving_settings));
                }
            }
        }
    }

    /**
     * Shows the message in a dialog whose button later posts GetFocusRunnable on HztApp.handler,
     * so the field is focused 100 ms after the click handler returns.
     */
    private void showPwdInvalidDialog(final EditText et, int msg) {
        UiUtils.showDialog(this, "提示", getString(msg), R.string.app_ok, new AppDialog.OnClickListener() {
            @Override
            public void onDialogClick(int nButtonId) {
                HztApp.handler.postDelayed(new GetFocusRunnable(et), 100);
            }
        });
    }

    /**
     * Moves the cursor to the end of the field, focuses it and asks the input method to show
     * implicitly. It runs later on HztApp.handler, never inside the dialog callback itself.
     */
    private class GetFocusRunnable implements Runnable {

        private EditText et;

        public GetFocusRunnable(EditText focusEt) {
            this.et = focusEt;
        }

        @Override
        public void run() {
            et.setSelection(et.length());
            et.requestFocus();
            InputMethodManager manager = (InputMethodManager) SecurityActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * The DialogInterface version of the same refocus: it dismisses the dialog and then posts
     * GetFocusRunnable with the same 100 ms delay.
     */
    private class InvalidPasswordDialogOnClickListener implements DialogInterface.OnClickListener {

        EditText et;

        public InvalidPasswordDialogOnClickListener(EditText et) {
            this.et = et;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            HztApp.handler.postDelayed(new GetFocusRunnable(et), 100);
        }
    }

    /**
     * 重置密码时候获取账号
     */
    private void onSaveGetAccount() {

        // Branches by channel. Email is checked against emailReg before resetPassword. Phone goes
        // through isValid and then either checks the code or sends an SMS, depending on
        // mIsSmsSent. Any other flag looks up the account's security questions.
        email = etAccount.getText().toString();
        if (email != null && email.length() != 0) {

            if (mFlag == FLAG_BY_EMAIL) {
                if (email.matches(emailReg)) {
                    // 重置密码，发送至个人邮箱
                    resetPassword(email);
                } else {
                    // 提示错误
                    Toast.makeText(this, R.string.email_error_tips, Toast.LENGTH_LONG).show();
                }

            } else if (mFlag == FLAG_BY_PHONE) {
                if (isValid(etAccount, mFlag, mIsSmsSent, mBindCode)) {
                    if (mIsSmsSent) {
                        VerifyCode();
                    } else {
                        sendSms();
                    }
                }
            } else {
                // Code 400 clears and refocuses the field. Code 0 with a non-empty list moves to
                // verification. Code 403 reports an unknown account. Other codes only close the
                // progress bar.
                TaskUtil.TaskThread gCond = TaskUtil.executeProtocol(
                        new GetUserQuestions(email),
                        new TaskUtil.ProtocolCompletion() {

                            @Override
                            public void onComplete(int code, HztException exception) {
                                closeProgressBar();
                                if (code == 400) {
                                    activityToast.show(R.string.reset_pwd_account_wrong_tip, Toast.LENGTH_LONG);
                                    etAccount.setText("");
                                    etAccount.requestFocus();
                                } else if (code == 0) {
                                    // 获得现有的所有密保问题
                                    if (mySeQuestions != null && mySeQuestions.size() != 0) {
                                        // The same order as elsewhere: the state first, so
                                        // setViews builds the rows, then layoutViews fills them
                                        // with questions and blank answers.
                                        mState = STATE_VERIFY_SE_QU;
                                        setViews();
                                        layoutViews();
                                    } else {
                                        activityToast.show(R.string.no_se_qu_found_tip, Toast.LENGTH_LONG);
                                    }
                                } else if (code == 403) {
                                    activityToast.show(R.string.security_account_none_exist, Toast.LENGTH_LONG);
                                }

                            }
                        }
                );
                startProgressBar(R.string.main_menu_processing_loading, gCond);
            }
        } else {
            // An empty field shows the hint that fits the channel instead of calling the server.
            if (mFlag == FLAG_BY_EMAIL) {
                activityToast.show(R.string.se_qu_account_et_hint_email, Toast.LENGTH_LONG);
            } else if (mFlag == FLAG_BY_PHONE) {
                activityToast.show(R.string.se_qu_account_et_hint_phone, Toast.LENGTH_LONG);
            } else {
                activityToast.show(R.string.se_qu_account_et_hint, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * 通过邮箱重置密码
     */
    private void resetPassword(String email) {
        // The progress bar is started before dispatch with no task. On success onBackPressed runs:
        // in state 3 with the email channel, none of its branches match, so it reaches
        // super.onBackPressed and leaves the screen.
        startProgressBar(R.string.processing_reset, null, false);
        TaskUtil.executeProtocol(AccountProtocol.resetPassword(email), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeProgressBar();
                if (code == 0) {
                    Toast.makeText(SecurityActivity.this, R.string.account_reset_success, Toast.LENGTH_LONG).show();
                    SecurityActivity.this.onBackPressed();
                } else if (code == 404) {
                    Toast.makeText(SecurityActivity.this, R.string.account_reset_email_not_found, Toast.LENGTH_LONG).show();
                } else {
                    onException(code, exception, R.string.account_reset_failed);
                }
            }
        });
    }

    /**
     * Runs on the TaskUtil thread without a password; only the account identifier is sent. It
     * replaces mySeQuestions, which the completion callback then reads.
     */
    private class GetUserQuestions extends AbstractTask {

        String email;//获取的邮箱账号

        public GetUserQuestions(String email) {
            this.email = email;
        }

        @Override
        public void execute() throws Exception {
            AccountSecurityProtocol prol = AccountSecurityProtocol.getUserQuestions(email);
            prol.execute();
            mySeQuestions = prol.getQuesListResult();
        }

    }

    /**
     * Each call builds a new focusable PopupWindow 80% of the screen wide, so 1080 px gives 864,
     * centred over titleBar. titleBar is assigned in setViews, so the popup must come after it.
     */
    private void showInputPwdDialog(int titleId) {
        inputPwdView = getLayoutInflater().inflate(R.layout.alertdialog_account_suecrity_layout, null);
        DisplayMetrics dis = getResources().getDisplayMetrics();
        int widths = dis.widthPixels;
        widths = (int) (widths * 0.8);
        final PopupWindow mPopupWindow = new PopupWindow(inputPwdView, widths, LayoutParams.WRAP_CONTENT, true);
        final EditText et = (EditText) inputPwdView.findViewById(R.id.input_edtextview);
        TextView mtitle = (TextView) inputPwdView.findViewById(R.id.titleView);
        TextView mble = (TextView) inputPwdView.findViewById(R.id.titleView_ble);
        // Title id 0 shows the change-password title. Any other value shows the fixed prompt and
        // hides the second title line; the security-question menu passes 1, and the 403 retry
        // passes a string id.
        if (titleId == 0) {
            mtitle.setText(getString(R.string.modify_pwd));
        } else {
            mtitle.setText("请输入当前账号的密码");
            mble.setVisibility(View.GONE);
        }

        Button btn_ok = (Button) inputPwdView.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) inputPwdView.findViewById(R.id.btn_cancel);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(titleBar, Gravity.CENTER, 0, 0);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The popup closes before validation. Invalid input shows a toast and opens a
                // fresh popup with title 0, so the user stays in the loop until the input passes
                // or they cancel. Valid input is trimmed, stored as originPwd and used to fetch
                // the questions.
                mPopupWindow.dismiss();
                int msg = validatePasswordTextView(et, PWD_TYPE_NORMAL);
                if (msg != -1) {
                    activityToast.show(msg, Toast.LENGTH_LONG);
                    et.setText("");
                    showInputPwdDialog(0);
                } else {
                    originPwd = et.getText().toString().trim();
                    getRelatedSeQuestions();//获取相关的信息
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing both flags means a fetch that finishes later will not switch screens.
                mPopupWindow.dismiss();
                isShowSecurityQuestionAlert = false;
                isShowModifyAlert = false;
            }
        });

    }

    /**
     * Adds three more entries on every call, so onCreate calls it once to make slots 0 to 2 valid
     * for llStr.set.
     */
    private void initLlstr() {
        /**
         * 为每个密保问题预留一个候选列表的位置
         */
        for (int i = 0; i < 3; i++) {
            llStr.add(null);
        }
    }

    /**
     * Reads the password from the reset_email field in inputPwdView and follows the same
     * validate-then-fetch path as the popup's OK button.
     */
    private class DoModifyQuesListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            EditText et = (EditText) inputPwdView.findViewById(R.id.reset_email);
            int msg = validatePasswordTextView(et, PWD_TYPE_NORMAL);
            if (msg != -1) {
                activityToast.show(msg, Toast.LENGTH_LONG);
                et.setText("");
                showInputPwdDialog(0);
            } else {
                originPwd = et.getText().toString().trim();
                getRelatedSeQuestions();
            }
        }
    }

    /**
     * Tapping a row label hides the keyboard and takes the AutoCompleteTextView that setViews
     * stored as the label's tag. It refills the adapter with the system questions not shown on any
     * row, each with a leading space, then focuses that view. With system questions A to E and
     * rows showing A, B and C, the candidates are " D" and " E".
     */
    private class TvListener implements View.OnClickListener {
        int index;

        public TvListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            hideKeyBoard();
            AutoCompleteTextView autv = (AutoCompleteTextView) v.getTag();
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) autv.getAdapter();
            List<String> newStrs = new ArrayList<String>();
            adapter.clear();
            List<String> existStrs = buildOnlyStrListForAutoTextView();
            for (String question : allSeQuestions) {
                boolean isAdd = true;
                for (String existing : existStrs) {
                    if (existing.trim().equals(question.trim())) {
                        isAdd = false;
                        break;
                    }
                }
                if (isAdd) {
                    newStrs.add(" " + question.trim());
                    adapter.add(" " + question.trim());
                }
            }
            adapter.notifyDataSetChanged();
            autv.setText(" ");
            autv.requestFocus();
            LogUtils.v(TAG, llStr.size() + "");
            LogUtils.v(TAG, index + "");
            // Stored in the same order as the adapter was filled, so a clicked dropdown position
            // indexes this list directly.
            llStr.set(index, newStrs);
        }
    }

    /**
     * 获取所有的密码问题信息
     */
    private class GetSeQuesTask extends AbstractTask {

        /**
         * Makes two calls in sequence on the background thread: first the system questions, kept
         * raw and with a leading space, then the user's own questions using originPwd. A failing
         * call ends the task there, and the callback reports the result code.
         */
        @Override
        public void execute() throws Exception {
            AccountSecurityProtocol prol = AccountSecurityProtocol.getSysSecurityQuestions();
            prol.execute();
            allSeQuestions = prol.getQuesListResult();
            List<String> filtered = new ArrayList<String>();
            for (String question : allSeQuestions) {
                filtered.add(" " + question);
            }
            filterSeQuestions = filtered;

            prol = AccountSecurityProtocol.getMeSecurityQuestions(originPwd);
            prol.execute();
            mySeQuestions = prol.getQuesListResult();
        }

    }

    /**
     * Only a RESULT_OK return from the bind screen rebuilds the view, so the mobile and email rows
     * reread ProfileDao.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_BIND:
                    setViews();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Looks up every view again on each call, resets the listeners, hides the keyboard and hides
     * the right button. It then shows the panel for mState, sets curTitle and the left label, and
     * writes the title bar last. Callers change mState first.
     */
    private void setViews() {
        seQuLl = (LinearLayout) findViewById(R.id.se_selection_container);
        pwdChangeLl = (LinearLayout) findViewById(R.id.change_pwd_ll);
        getCurAccountLl = (LinearLayout) findViewById(R.id.account_ll);
        setActionLl = (LinearLayout) findViewById(R.id.choose_reset_or_modify_se_action);
        mButtonCode = (TextView) findViewById(R.id.bind_code_button);
        // The resend button checks the typed number with isValidMobile before sending another SMS.
        mButtonCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidMobile(etAccount, FLAG_BY_PHONE)) {
                    sendSms();
                }
            }
        });
        mBindCode = (EditText) findViewById(R.id.bind_code_editor);
        String leftTitleStr = getResources().getString(R.string.more_setting);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(seQuLl.getApplicationWindowToken(), 0);
        rightView = findViewById(R.id.re_right_container);
        // Hidden by default. Each state that has a save or next step shows it again; the action
        // menu leaves it hidden.
        rightView.setVisibility(View.GONE);
        rightTextView = (TextView) findViewById(R.id.title_right_bar);
        rightTextView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HztApp.clickEReport("安全管理");
                doRightTitleAction();
            }
        });
        //判断状态  即修改密码，修改密保问题 还是显示要进行的操作
        if (mState == STATE_SELECT_ACTION) {
            // The action menu shows only its own panel, and its title comes from curTitle, which
            // BaseActivity holds.
            setActionLl.setVisibility(View.VISIBLE);
            seQuLl.setVisibility(View.GONE);
            pwdChangeLl.setVisibility(View.GONE);
            getCurAccountLl.setVisibility(View.GONE);
            curTitle = getResources().getString(R.string.account_security);
            //修改密码
            setMenu(R.id.reset_pwd_item, R.string.modify_pwd, null, R.color.red, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HztApp.clickEReport("修改密码");
                    isShowModifyAlert = true;
                    isShowSecurityQuestionAlert = false;
                    showInputPwdDialog(0);
                }
            });
            //修改密保问题
            String value = null;
            // With questions not set, the row shows a red "not set" value and the "set questions"
            // label. Otherwise value stays null, so the side text is hidden and the label reads
            // "modify questions".
            if (ProfileDao.getCurrent().questionsEnabled == 0) {
                value = getString(R.string.security_not_set_questions);
            }
            if (ProfileDao.getCurrent().questionsEnabled == 0) {
                setMenu(R.id.modify_se_item, R.string.modify_security_set_questions, value, R.color.red, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        HztApp.clickEReport("密码保护问题");
                        isShowSecurityQuestionAlert = true;
                        isShowModifyAlert = false;
                        showInputPwdDialog(1);
                    }
                });
            } else {
                setMenu(R.id.modify_se_item, R.string.modify_security_modify_questions, value, R.color.red, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        HztApp.clickEReport("密码保护问题");
                        isShowSecurityQuestionAlert = true;
                        isShowModifyAlert = false;
                        showInputPwdDialog(1);
                    }
                });
            }
            // Only this part checks for a null profile; the question rows above call
            // ProfileDao.getCurrent() directly.
            Profile profile = ProfileDao.getCurrent();
            if (profile != null) {
                int colorRes;
                // 手机绑定
                if (profile.mobile != null && profile.mobile.length() > 0) {
                    // A bound number is shown in gray; otherwise the row shows "not bound" in red.
                    // The email row below follows the same rule.
                    value = profile.mobile;
                    colorRes = R.color.gray_black;
                } else {
                    value = getString(R.string.common_not_binded);
                    colorRes = R.color.red;
                }
                setMenu(R.id.settings_text_mobile, R.string.common_edit_mobile, value, colorRes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HztApp.clickEReport(getString(R.string.common_edit_mobile));
                        // Type 2 opens mobile binding and type 1 opens email binding; both return
                        // with REQUEST_BIND.
                        startBindActivity(2);
                    }
                });

                // 邮箱绑定
                if (profile.email != null && profile.email.length() > 0) {
                    value = profile.email;
                    colorRes = R.color.gray_black;
                } else {
                    value = getString(R.string.common_not_binded);
                    colorRes = R.color.red;
                }
                setMenu(R.id.settings_text_email, R.string.security_bind_title_email, value, colorRes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HztApp.clickEReport(getString(R.string.security_bind_title_email));
                        startBindActivity(1);
                    }
                });
            }
        } else {
            setActionLl.setVisibility(View.GONE);
        }
        //重置密码时获取账号
        if (mState == STATE_RESET_PWD_GET_ACCOUNT) {
            // Account entry shows only its own panel and the next button; etAccount is looked up
            // here for onSaveGetAccount and the SMS code.
            seQuLl.setVisibility(View.GONE);
            pwdChangeLl.setVisibility(View.GONE);
            getCurAccountLl.setVisibility(View.VISIBLE);
            rightView.setVisibility(View.VISIBLE);
            etAccount = (EditText) findViewById(R.id.account_se_qu_et);
            // The title follows the channel; a flag of -1 leaves curTitle as it was.
            if (mFlag == FLAG_BY_SE_QU) {
                curTitle = getResources().getString(R.string.reset_pwd_by_se_qu);
            } else if (mFlag == FLAG_BY_EMAIL) {
                curTitle = getResources().getString(R.string.reset_pwd_by_email);
            } else if (mFlag == FLAG_BY_PHONE) {
                curTitle = getResources().getString(R.string.reset_pwd_by_phone);
            }

            getResources().getString(R.string.emotion_delete_yes);
            leftTitleStr = getResources().getString(R.string.common_back);

            tv_lable = (TextView) findViewById(R.id.reset_pwd_get_account_label);
            if (mFlag == FLAG_BY_EMAIL) {
                tv_lable.setText(R.string.se_qu_account_et_label_text_email);
                etAccount.setHint(R.string.se_qu_account_et_hint_email);
            } else if (mFlag == FLAG_BY_PHONE) {
                tv_lable.setText(R.string.se_qu_account_et_label_text_phone);
                etAccount.setHint(R.string.se_qu_account_et_hint_phone);
            }

            // After an SMS is sent, the label shows the number masked by StringUtil.replaceAtIndex
            // from position 3. The number field is replaced by the code field and the resend
            // button.
            if (mIsSmsSent) {
                curTitle = getResources().getString(R.string.common_reset_pwd);
                String starred = StringUtil.replaceAtIndex(mText, 3, "****");
                tv_lable.setText(getString(R.string.security_bind_text_hint_code_get_format, starred));
                etAccount.setVisibility(View.GONE);
                mBindCode.setVisibility(View.VISIBLE);
                mBindCode.setFocusable(true);
                mButtonCode.setVisibility(View.VISIBLE);
            }
            //onSaveInstanceState(String)中保存账户名后，前进后退不被销毁重建时再次显示
            if (preAccount != null) {
                // preAccount is used once: a later call to setViews keeps whatever the user typed.
                etAccount.setText(preAccount);
                preAccount = null;
            }
        } else {
            getCurAccountLl.setVisibility(View.GONE);
        }
        // The password-change panel: it hides the auto-login label and labels the right button as
        // a confirm.
        if (mState == STATE_MODIFY_PWD) {
            leftTitleStr = getResources().getString(R.string.account_security);
            curTitle = getResources().getString(R.string.modify_pwd);
            seQuLl.setVisibility(View.GONE);
            pwdChangeLl.setVisibility(View.VISIBLE);
            rightView.setVisibility(View.VISIBLE);
            etInputOrigin = (EditText) findViewById(R.id.pwd_input_et_origin);
            etInputNew = (EditText) findViewById(R.id.pwd_input_et_new);
            findViewById(R.id.reset_pwd_auto_login_label).setVisibility(View.GONE);
            rightTextView.setText(getResources().getString(R.string.sure_modify));
            rightTextView.setVisibility(View.VISIBLE);
        } else if (mState == STATE_MODIFY_SE_QU || mState == STATE_VERIFY_SE_QU || mState == STATE_RESET_PWD_BY_SE_QU) {
            // 填写密保，密保不需要单独做一个界面
            if (mState != STATE_RESET_PWD_BY_SE_QU) {
                // Reset keeps the password panel visible for entering the new password; the
                // question states hide it.
                pwdChangeLl.setVisibility(View.GONE);
            } else {
                pwdChangeLl.setVisibility(View.VISIBLE);
            }

            if (mState == STATE_MODIFY_SE_QU) {
                leftTitleStr = getResources().getString(R.string.common_back);
                // The title follows whether questions were ever set; the save button is shown in
                // both cases.
                if (ProfileDao.getCurrent().questionsEnabled == 0) {
                    curTitle = getResources().getString(R.string.modify_security_set_questions);
                    rightView.setVisibility(View.VISIBLE);
                } else {
                    curTitle = getResources().getString(R.string.modify_security_modify_questions);
                }
                rightTextView.setText(getResources().getString(R.string.common_save));
                rightView.setVisibility(View.VISIBLE);
                rightTextView.setVisibility(View.VISIBLE);
            } else if (mState == STATE_VERIFY_SE_QU) {
                // Verification reuses the question rows with a different tip and a confirm button.
                curTitle = getResources().getString(R.string.common_reset_pwd);
                TextView tv = (TextView) findViewById(R.id.modify_se_qu_tip);
                tv.setText(R.string.common_reset_by_se_label_tx);
                rightTextView.setText(getResources().getString(R.string.emotion_delete_yes));
                rightView.setVisibility(View.VISIBLE);
                rightTextView.setVisibility(View.VISIBLE);
                seQuLl.setVisibility(View.VISIBLE);
            } else if (mState == STATE_RESET_PWD_BY_SE_QU) {
                // Both reset routes land here. The password panel is reused with reset hints and
                // the auto-login label, and the question rows are hidden but not rebuilt, so their
                // answers stay for onResetBySeQu.
                seQuLl.setVisibility(View.GONE);
                etInputNew = (EditText) findViewById(R.id.pwd_input_et_new);
                etInputOrigin = (EditText) findViewById(R.id.pwd_input_et_origin);
                etInputOrigin.setHint(R.string.change_pwd_input_login_new_pwd);
                etInputNew.setHint(R.string.change_pwd_input_login_confirm_new_pwd);
                findViewById(R.id.reset_pwd_auto_login_label).setVisibility(View.VISIBLE);
                rightTextView.setText(getResources().getString(R.string.common_save));
                findViewById(R.id.origin_pwd_root).setVisibility(View.VISIBLE);
                findViewById(R.id.reset_pwd_auto_login_label).setVisibility(View.VISIBLE);
                rightView.setVisibility(View.VISIBLE);
                rightTextView.setVisibility(View.VISIBLE);
            }

            // Rows are rebuilt only in the question states. Each label's tag stores its
            // AutoCompleteTextView, which TvListener reads back.
            if (mState != STATE_RESET_PWD_BY_SE_QU) {
                // 根据设置过密保不一样的问题，展示界面
                View seRoot1 = findViewById(R.id.se_qu_1);
                View seRoot2 = findViewById(R.id.se_qu_2);
                View seRoot3 = findViewById(R.id.se_qu_3);

                selectionViews = new View[]{seRoot1, seRoot2, seRoot3};

                for (View view : selectionViews) {
                    AutoCompleteTextView auct = (AutoCompleteTextView) view.findViewById(R.id.auto_cmp);
                    TextView showTv = (TextView) view.findViewById(R.id.tv_mask);
                    showTv.setTag(auct);
                }

                EditText[] editors = new EditText[]{(EditText) selectionViews[0].findViewById(R.id.et_ans),
                        (EditText) selectionViews[1].findViewById(R.id.et_ans),
                        (EditText) selectionViews[2].findViewById(R.id.et_ans),};

                // The loop runs for i = 0 and 1, so answers one and two move on with Next and the
                // last answer closes the keyboard with Done.
                for (int i = 0; i < editors.length - 1; i++) {
                    editors[i].setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    editors[i].setOnEditorActionListener(new SecurityQuestionEditorActionListener(editors[i + 1]));
                }
                editors[editors.length - 1].setImeOptions(EditorInfo.IME_ACTION_DONE);
                editors[editors.length - 1].setOnEditorActionListener(new SecurityQuestionEditorActionListener(null));
            }
        }

        // Title-bar parts shared by every state; leftTitleStr and curTitle were chosen above.
        titleBar = (TextView) findViewById(R.id.title_bar_name);
        leftBtn = findViewById(R.id.re_common_cancel);
        View leftBack = findViewById(R.id.btn_back_img);
        leftBack.setVisibility(View.VISIBLE);
        leftText = (TextView) findViewById(R.id.back_label_text);
        leftText.setText(leftTitleStr);
        leftBtn.setVisibility(View.VISIBLE);
        titleBar.setText(curTitle);
        // Verification and reset go back to account entry, and the two modify states go back to
        // the action menu, clearing the password fields first when leaving STATE_MODIFY_PWD.
        // States 3 and 6 delegate to onBackPressed, which also handles undoing a sent SMS.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == STATE_VERIFY_SE_QU || mState == STATE_RESET_PWD_BY_SE_QU) {
                    mState = STATE_RESET_PWD_GET_ACCOUNT;
                    setViews();
                } else if (mState != STATE_MODIFY_SE_QU && mState != STATE_MODIFY_PWD) {
                    onBackPressed();
                } else {
                    if (mState == STATE_MODIFY_PWD) {
                        clearEdit();
                    }
                    mState = STATE_SELECT_ACTION;
                    setViews();
                }

            }
        });

    }

    /**
     * Moves focus to the next answer field or, for the last one, hides the keyboard.
     */
    private class SecurityQuestionEditorActionListener implements TextView.OnEditorActionListener {

        private EditText mNext;

        public SecurityQuestionEditorActionListener(EditText nextEditor) {
            mNext = nextEditor;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A soft-keyboard action arrives with a null event. A hardware key is handled on
            // key-up only, so one press does not move focus twice.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                if (mNext != null) {
                    mNext.requestFocus();
                } else {
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
            }
            // Always consumes the action, so the input method's default Next or Done handling does
            // not run as well.
            return true;
        }
    }

    /**
     * Fills one settings row: a label, an optional side value in the given colour (hidden when
     * value is null), no icon, a visible arrow, and a click listener on the whole row.
     */
    private void setMenu(int parentViewId, int labelStringId, String value, int valueTextColorId, final View.OnClickListener listener) {
        View view = findViewById(parentViewId);
        view.setOnClickListener(listener);
        TextView label = (TextView) view.findViewById(R.id.select_tv);
        label.setText(labelStringId);
        label.setVisibility(View.VISIBLE);
        ImageView iv = (ImageView) view.findViewById(R.id.extra_iv);
        iv.setVisibility(View.GONE);
        TextView label1 = (TextView) view.findViewById(R.id.extra_tv);
        label1.setTextColor(getResources().getColor(valueTextColorId));
        if (value != null) {
            label1.setText(value);
            label1.setVisibility(View.VISIBLE);
        } else {
            label1.setVisibility(View.GONE);
        }
        ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
        ivArrow.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the picked candidate into the row's label. The text keeps its leading space; the
     * readers of the labels trim it.
     */
    private class AutoItemListner implements AdapterView.OnItemClickListener {
        private TextView tv;
        private int index;

        public AutoItemListner(TextView tv, int index) {
            this.tv = tv;
            this.index = index;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<String> listStr = llStr.get(index);
            String selected = listStr.get(position);
            tv.setText(selected);
        }

    }

    /**
     * Checks that all three answers are filled, then sends the identifier and the
     * "question\nanswer" list. Success opens the reset panel with mIsSmsSent still false, so
     * saving goes to onResetBySeQu.
     */
    private void onVerifySeQu() {
        List<String> paras = new ArrayList<String>();
        boolean isEmpty = buildRestSeQuestionsPara(paras);
        if (isEmpty) {
            activityToast.show(R.string.modify_se_qu_empty_tip, Toast.LENGTH_LONG);
        } else {
            TaskUtil.TaskThread task = TaskUtil.executeProtocol(AccountSecurityProtocol.verifySecurityQuestions(email, paras),
                    new TaskUtil.ProtocolCompletion() {

                        @Override
                        public void onComplete(int code, HztException exception) {
                            closeProgressBar();
                            if (code == 0) {
                                mState = STATE_RESET_PWD_BY_SE_QU;
                                setViews();
                            } else {
                                activityToast.show(R.string.verify_se_wrong_tip, Toast.LENGTH_LONG);
                            }
                        }
                    }
            );
            startProgressBar(R.string.role_sending_verify_code, task);
        }
    }

    private void onModifySeQu() {
        doModifySeQuestions();
    }

    /**
     * Uses the same three checks as onModifyPwd. It then reads the answers again from the hidden
     * rows and sends them with the identifier and the new password. Success opens
     * HomeTimelineActivity with CLEAR_TOP and finishes this screen.
     */
    private void onResetBySeQu() {
        String newPwd = etInputOrigin.getText().toString().trim();
        String newConfirmPwd = etInputNew.getText().toString().trim();
        // 检查新密码设定
        int msg = validatePasswordTextView(etInputOrigin, PWD_TYPE_NEW);
        if (msg != -1) {
            showPwdInvalidDialog(etInputOrigin, msg);
        } else {
            // 检查确认密码
            msg = validatePasswordTextView(etInputNew, PWD_TYPE_CONFIRM_NEW);
            if (msg != -1) {
                showPwdInvalidDialog(etInputNew, msg);
            } else {
                // 验证两个密码
                if (!newPwd.equals(newConfirmPwd)) {
                    showPwdInvalidDialog(etInputNew, R.string.change_pwd_input_not_same);
                } else {
                    List<String> paras = new ArrayList<String>();
                    boolean isEmpty = buildRestSeQuestionsPara(paras);
                    if (isEmpty) {
                        activityToast.show(R.string.modify_se_qu_empty_tip, Toast.LENGTH_LONG);
                    } else {
                        TaskUtil.TaskThread tst = TaskUtil.executeProtocol(AccountSecurityProtocol.resetPwdBySecurityQuestions(email, newPwd, paras),
                                new TaskUtil.ProtocolCompletion() {

                                    @Override
                                    public void onComplete(int code, HztException exception) {
                                        closeProgressBar();
                                        if (code == 0) {
                                            Intent intent = new Intent(SecurityActivity.this, HomeTimelineActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            SecurityActivity.this.finish();
                                        } else {
                                            activityToast.show("bad para", Toast.LENGTH_LONG);
                                        }
                                    }
                                }
                        );
                        startProgressBar(R.string.processing_saving_settings, tst);
                    }
                }
            }
        }
    }

    /**
     * Checked in order: a phone reset with a sent SMS returns to number entry without leaving.
     * Verification and reset return to account entry, and the modify states return to the action
     * menu. Every other case leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mState == STATE_RESET_PWD_GET_ACCOUNT && mFlag == FLAG_BY_PHONE && mIsSmsSent) {
            mIsSmsSent = false;
            modifyMobileNumber();
        } else if (mState == STATE_VERIFY_SE_QU || mState == STATE_RESET_PWD_BY_SE_QU) {
            mState = STATE_RESET_PWD_GET_ACCOUNT;
            setViews();
        } else if (mState == STATE_MODIFY_SE_QU || mState == STATE_MODIFY_PWD) {
            if (mState == STATE_MODIFY_PWD) {
                clearEdit();
            }
            mState = STATE_SELECT_ACTION;
            setViews();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 打开手机或邮箱绑定界面
     */
    private void startBindActivity(int type) {
        Intent intent = new Intent(SecurityActivity.this, SecurityBindActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.Type", type);
        startActivityForResultWithTitle(intent, REQUEST_BIND, curTitle, curTitlePicId);
    }

    /**
     * Saves the typed number in mText before dispatch, because the callback's dialogs quote it.
     * Codes 403, 404 and 400 show dialogs that refocus the number field.
     */
    private void sendSms() {
        mText = etAccount.getText().toString();
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(MobileBindProtocol.sendSMS(mText, true),
                new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int code, HztException exception) {
                        closeProgressBar();
                        if (code == 0) {
                            onSmsSent();
                        } else if (code == 403) {
                            showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_client, mText),
                                    etAccount);
                        } else if (code == 404) {
                            showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_format, mText),
                                    etAccount);
                        } else if (code == 400) {
                            showAlertDialog(getString(R.string.security_bind_mobile_invalid_number),
                                    etAccount);
                        } else {
                            onException(code, exception, -1);
                        }
                    }

                });
        startProgressBar(R.string.security_bind_processing, thread);
    }

    /**
     * The flag is set before setViews, because setViews reads it to switch to code entry. The
     * first send starts the countdown at 60.
     */
    private void onSmsSent() {
        mIsSmsSent = true;
        startCountdown(counter <= 0 ? 60 : counter);

        // 刷新界面
        setViews();
    }

    /**
     * The first tick comes one interval after the start, so the button text changes about one
     * second after sending.
     */
    private void startCountdown(long counterInit) {
        counter = counterInit;

        mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
    }

    /**
     * Created with the activity on the thread that builds it, and it handles only the countdown
     * tick.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_COUNT_DOWN:
                    onCountingDown();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Starting at 60, the ticks show 59 down to 0. The next tick finds 0, re-enables the button
     * and restores its label, about 61 seconds after the start.
     */
    private void onCountingDown() {
        boolean stop = false;
        synchronized (LOCK) {
            if (counter <= 0) {
                stop = true;
            } else {
                --counter;
            }
        }

        if (!stop) {
            mButtonCode.setEnabled(false);
            mButtonCode.setText(getString(R.string.security_bind_button_get_code_again_format, counter));
            mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
        } else {
            mButtonCode.setEnabled(true);
            mButtonCode.setText(R.string.security_bind_button_get_code);
        }
    }

    /**
     * Saves the number and code, and mCode is reused by onResetByMobile. Success opens the reset
     * panel while mIsSmsSent stays true. Code errors refocus the code field, and account errors
     * refocus the number field.
     */
    private void VerifyCode() {
        mText = etAccount.getText().toString();
        mCode = mBindCode.getText().toString();

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(MobileBindProtocol.verifyCode(mText, true, mCode),
                new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int code, HztException exception) {
                        closeProgressBar();
                        if (code == 0) {
                            mState = STATE_RESET_PWD_BY_SE_QU;
                            setViews();
                        } else if (code == 403) {
                            showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_client),
                                    etAccount);
                        } else if (code == 404) {
                            showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_format, mText),
                                    etAccount);
                        } else if (code == HztException.MOBILE_ERROR_VCODE_INVALID) {
                            showAlertDialog(getString(R.string.security_bind_mobile_invalid_code),
                                    mBindCode);
                        } else if (code == HztException.MOBILE_ERROR_VCODE_REQUIRED) {
                            showAlertDialog(getString(R.string.security_bind_input_code),
                                    mBindCode);
                        } else if (code == HztException.MOBILE_ERROR_VCODE_EXPIRED) {
                            showAlertDialog(getString(R.string.security_bind_mobile_code_expired),
                                    mBindCode);
                        } else {
                            onException(code, exception, -1);
                        }
                    }

                });
        startProgressBar(R.string.security_bind_processing, thread);
    }

    /**
     * Returns to number entry in place, with no call to setViews: the countdown stops, the code
     * widgets are hidden and the number field is shown again. mState stays at account entry.
     */
    private void modifyMobileNumber() {

        stopCountdown();
        mIsSmsSent = false;
        mBindCode.setVisibility(View.GONE);
        mButtonCode.setVisibility(View.GONE);
        tv_lable.setVisibility(View.VISIBLE);
        tv_lable.setText(R.string.se_qu_account_et_label_text_phone);
        etAccount.setVisibility(View.VISIBLE);
        etAccount.setHint(R.string.se_qu_account_et_hint_phone);
    }

    /**
     * Resets counter under the lock and removes any pending tick, so onCountingDown does not run
     * again.
     */
    private void stopCountdown() {
        synchronized (LOCK) {
            counter = -1;
        }
        mHandler.removeMessages(MESSAGE_COUNT_DOWN);
    }

    /**
     * Uses the same checks as onModifyPwd, then sends the identifier, the saved SMS code and the
     * new password. Every result stops the countdown. Success opens HomeTimelineActivity and
     * finishes this screen, and the error codes map to the same dialogs as in VerifyCode.
     */
    private void onResetByMobile() {
        String newPwd = etInputOrigin.getText().toString().trim();
        String newConfirmPwd = etInputNew.getText().toString().trim();

        // 检查新密码设定
        int msg = validatePasswordTextView(etInputOrigin, PWD_TYPE_NEW);
        if (msg != -1) {
            showPwdInvalidDialog(etInputOrigin, msg);
        } else {
            // 检查确认密码
            msg = validatePasswordTextView(etInputNew, PWD_TYPE_CONFIRM_NEW);
            if (msg != -1) {
                showPwdInvalidDialog(etInputNew, msg);
            } else {

                // 验证两个密码
                if (!newPwd.equals(newConfirmPwd)) {
                    showPwdInvalidDialog(etInputNew, R.string.change_pwd_input_not_same);
                } else {

                    TaskUtil.TaskThread tst = TaskUtil.executeProtocol(AccountSecurityProtocol.resetPwdByMobileCode(email, mCode, newPwd),
                            new TaskUtil.ProtocolCompletion() {

                                @Override
                                public void onComplete(int code, HztException exception) {
                                    closeProgressBar();
                                    stopCountdown();
                                    if (code == 0) {
                                        Intent intent = new Intent(SecurityActivity.this, HomeTimelineActivity.class);
                                        startActivity(intent);
                                        SecurityActivity.this.finish();
                                    } else if (code == 403) {
                                        showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_client),
                                                etAccount);
                                    } else if (code == 404) {
                                        showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_format, mText),
                                                etAccount);
                                    } else if (code == HztException.MOBILE_ERROR_VCODE_INVALID) {
                                        showAlertDialog(getString(R.string.security_bind_mobile_invalid_code),
                                                mBindCode);
                                    } else if (code == HztException.MOBILE_ERROR_VCODE_REQUIRED) {
                                        showAlertDialog(getString(R.string.security_bind_input_code),
                                                mBindCode);
                                    } else if (code == HztException.MOBILE_ERROR_VCODE_EXPIRED) {
                                        showAlertDialog(getString(R.string.security_bind_mobile_code_expired),
                                                mBindCode);
                                    } else {
                                        onException(code, exception, -1);
                                    }
                                }
                            }
                    );
                    startProgressBar(R.string.processing_saving_settings, tst);
                }
            }
        }
    }
}
