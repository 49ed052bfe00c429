/*
 * Feedback form that validates advice text plus an optional email and phone, sends them through
 * MyFeedBackProtocol, and closes itself on a success code. The submit button calls requestSubmit,
 * which validates with judag and starts the request asynchronously. A true return only means the
 * request was started, and it opens a 20-second window in which further presses just show a
 * too-frequent toast. The completion callback clears the fields and finishes the screen when the
 * code is 0; any other code leaves the form filled for another try.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.MyFeedBackProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.ElasticRefreshView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 意见反馈界面
 */
public class MyFeedBackActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ElasticRefreshView.OnRefreshListener, ElasticRefreshView.OnScrollOverListener,
        TitleActionBar.TitleActionBarListener {

    private EditText mInputAdviceEditext, mInputEmail, mInputMobile;
    private Button mBtn;
    private View back_btn;
    /**
     * Time of the last accepted submission in milliseconds; it starts at 0, so the first press
     * always passes the 20000 ms check.
     */
    private long lastClicktime;

    private TextView titleBar;
    /**
     * A true value blocks submission in the same way as the time window.
     */
    private boolean isFalg = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ideaback);
        initUI();
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean flag = false;
                // Example: a submission sent at time t blocks presses until t + 20000 ms, so a
                // press at t + 5000 goes to the else branch.
                if (System.currentTimeMillis() - lastClicktime > 20000 &&!isFalg) {
                    flag = requestSubmit(mInputAdviceEditext.getText().toString(),
                            mInputEmail.getText().toString(),
                            mInputMobile.getText().toString());
                    if (flag) {
                        // requestSubmit returns true only when validation passed and the request
                        // was sent, so the window restarts only after such a press.
                        lastClicktime = System.currentTimeMillis();
                        // 点击统计
                        HztApp.clickEReport("意见反馈"+ MyFeedBackActivity.this.getString(R.string.survey_submit));
                    }

                } else {

                    // flag is still false in this branch, so the toast is always shown here.
                    if (!flag) {

                        Toast.makeText(mActivity, getString(R.string.feedback_submitfrequently),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initUI() {

        mInputAdviceEditext = (EditText) findViewById(R.id.edittext_idea);
        mInputEmail = (EditText) findViewById(R.id.email_idea);
        mInputMobile = (EditText) findViewById(R.id.phone_idea);
        mBtn = (Button) findViewById(R.id.button_ideaback);

        ScrollView mScrollView = (ScrollView)findViewById(R.id.ideaback_scrollview);
        // Starts the scroll view at the top of the form.
        mScrollView.smoothScrollTo(0, 0);

        titleBar= (TextView)findViewById(R.id.title_bar_name);
        back_btn=  findViewById(R.id.re_common_cancel);
        findViewById(R.id.btn_back_img).setVisibility(View.VISIBLE);
        TextView textViewLabel = (TextView)findViewById(R.id.back_label_text);
        textViewLabel.setText(getString(R.string.more_group_name));
        back_btn.setVisibility(View.VISIBLE);
        titleBar.setText("意见反馈");

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden using the advice field's window token before going back.
                InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mInputAdviceEditext.getWindowToken(),0);
                onBackPressed();
            }
        });

    }

    /**
     * URL-encodes with UTF-8; the catch path returns the input unchanged instead of failing.
     */
    private String encodeStr(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    private void sendInfo(String str) {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScrollOvered() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left title-bar button acts, as back; other buttons are ignored.
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private boolean isEmail(String str) {
        String regex = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return str != null && str.matches(regex);
    }

    private boolean isPhone(String str) {
        // String.matches must cover the whole string, so this accepts either an optional
        // three-digit prefix and hyphen with eight digits, such as 010-12345678, or an optional
        // four-digit prefix and hyphen with seven digits, such as 0755-1234567.
        String regex = "^(\\d{3}-)?\\d{8}|(\\d{4}-)?\\d{7}$";
        if (str != null) {
            if (str.matches(regex))
                return true;

            // Fallback for mobile numbers: exactly 11 digits starting with 1.
            regex = "^1\\d{10}$";
            return str.matches(regex);
        }
        return false;
    }

    /**
     * Returns true as soon as the request is started; the outcome arrives later in onComplete, so
     * a failed send still starts the 20-second wait.
     */
    private boolean requestSubmit(String adviceInfo, String emial, String mobile) {
        if (judag(adviceInfo, emial, mobile)) {
            TaskUtil.executeProtocol(MyFeedBackProtocol.feedback(adviceInfo, emial, mobile),
                    new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, HztException error) {

                    // Code 0 counts as success: clear the fields and close. Any other code, with
                    // or without an error, keeps the form filled.
                    if (code == 0) {
                        Toast.makeText(mActivity, "提交成功！", Toast.LENGTH_SHORT).show();
                        mInputAdviceEditext.setText("");
                        mInputEmail.setText("");
                        mInputMobile.setText("");
                        finish();
                    } else {
                        Toast.makeText(mActivity, "提交失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return true;
        }

        return false;
    }

    private boolean judag(String adviceInfo, String emial, String mobile) {
        // Checks run in order and stop at the first failure, so only one toast appears; email and
        // phone may be left empty but must be well-formed when given.
        if (TextUtils.isEmpty(adviceInfo)) {
            Toast.makeText(mActivity, "请输入反馈内容，谢谢！", Toast.LENGTH_SHORT).show();
            return false;
        } else if ((!TextUtils.isEmpty(emial)) && (!isEmail(emial))) {
            Toast.makeText(mActivity, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();
            return false;
        } else if ((!TextUtils.isEmpty(mobile)) && (!isPhone(mobile))) {
            Toast.makeText(mActivity, "联系电话格式不正确！", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

}
