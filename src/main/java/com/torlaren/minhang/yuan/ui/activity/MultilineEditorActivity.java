/*
 * Collects one block of multi-line text for a caller: the starting Intent supplies title, brief,
 * hint, original text and a length limit (500 when absent), and the edited text goes back through
 * the activity result when Save is tapped. onCreate builds the screen from those values,
 * preferring the values in a saved-state Bundle when one exists. onSaveInstanceState writes the
 * current editor text and every setting, so a recreated screen shows the unsaved edit. Leaving by
 * back compares the editor text with the original and asks for confirmation through dialog 10 only
 * when a non-empty original was changed.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.util.EditTextChangeWather;

/**
 * Description:
 * 多行文本输入收集主窗口
 */
public class MultilineEditorActivity extends BaseActivity {

    /**
     * 主窗口标题(String)
     */
    public static final String EXTRA_MULTI_EDITOR_TITLE_TEXT = "com.torlaren.minhang.multiline_editor_activity.extras.title_text";
    /**
     * 主窗口简介 (String)
     */
    public static final String EXTRA_MULTI_EDITOR_BRIEF_TEXT = "com.torlaren.minhang.multiline_editor_activity.extras.brief_text";
    /**
     * 提示 (String)
     */
    public static final String EXTRA_MULTI_EDITOR_HINT_TEXT = "com.torlaren.minhang.multiline_editor_activity.extras.hint_text";
    /**
     * 用户的输入
     */
    public static final String EXTRA_MULTI_EDITOR_INPUT_TEXT = "com.torlaren.minhang.multiline_editor_activity.extras.input_text";
    /**
     * 新的用户的输入
     */
    public static final String EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW = "com.torlaren.minhang.multiline_editor_activity.extras.input_text_new";
    /**
     * 用户输入内容长度限制
     */
    public static final String EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH = "com.torlaren.minhang.multiline_editor_activity.extras.text_max_length";

    /**
     * Looked up in onCreate; mEditor is the text source for getResultString, so the save, back and
     * state-saving paths all read it.
     */
    private EditText mEditor;
    private TextView mTvBrief;

    // title TEXT
    private String mTxtTitle;

    // brief TEXT
    private String mTxtBrief;

    // hint TEXT
    private String mTxtHint;

    // input TEXT
    private String mTxtInput;

    //new input TEXT
    private String mTxtInputNew;
    //length limitation
    private int mTxtLimitation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiline_editor_activity);
        // Setup below runs only when mInitViewFail is false after the layout has been set.
        if (!mInitViewFail) {
            Bundle extras = getIntent().getExtras();
            // An Intent without extras aborts creation with an unchecked exception, so callers
            // must pass at least one extra.
            if (extras == null) {
                throw new RuntimeException("");
            }
            mTxtTitle = extras.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
            mTxtBrief = extras.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
            mTxtHint = extras.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
            mTxtInput = extras.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
            // A missing or non-int limit falls back to 500 characters; restoring from a saved
            // Bundle uses the same default.
            mTxtLimitation = extras.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
            // On recreation the saved Bundle overrides the Intent values, and only this path fills
            // mTxtInputNew, the text the user had typed but not saved.
            if(savedInstanceState != null) {
                mTxtInputNew = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW);
                mTxtTitle = savedInstanceState.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
                mTxtBrief = savedInstanceState.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
                mTxtHint = savedInstanceState.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
                mTxtInput = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
                mTxtLimitation = savedInstanceState.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
            }

            TextView titleBar = (TextView)findViewById(R.id.title_bar_name);
            titleBar.setText(mTxtTitle);

            // The left title-bar area acts as the back button.
            RelativeLayout  mBackContainer = (RelativeLayout)findViewById(R.id.re_common_cancel);
            mBackContainer.setVisibility(View.VISIBLE);

            ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
            mBackArrow.setVisibility(View.VISIBLE);

            TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
            mBackLabel.setText("返回");

            mBackContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The soft keyboard is hidden before onBackPressed, which may finish the
                    // screen or open the leave dialog.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
                    onBackPressed();
                }
            });

            RelativeLayout mRightContainer = (RelativeLayout)findViewById(R.id.re_right_container);
            mRightContainer.setVisibility(View.VISIBLE);
            TextView mRightBtn = (TextView)findViewById(R.id.title_right_bar);
            mRightBtn.setText(getString(R.string.common_save));

            mRightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // Save hides the keyboard and returns the current text through saveText,
                    // whether or not it differs from the original.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
                    saveText();
                }
            });

            mTvBrief = (TextView) findViewById(R.id.multiline_brief);
            // A null or empty brief sets its view to GONE so it takes no space in the layout.
            if (mTxtBrief != null && !"".equals(mTxtBrief)) {
                mTvBrief.setText(mTxtBrief);
            } else {
                mTvBrief.setVisibility(View.GONE);
            }

            mEditor = (EditText) findViewById(R.id.multiline_editor);
            mEditor.setHint(mTxtHint);
            // The LengthFilter caps typed and pasted input at mTxtLimitation characters; with the
            // default limit, a 600-character paste is cut to 500.
            InputFilter filter = new InputFilter.LengthFilter(mTxtLimitation);
            mEditor.setFilters(new InputFilter[]{filter});

            // The unsaved edit from saved state takes priority over the caller's original text;
            // either one is placed through EmotionManager.dealContent rather than set directly.
            if(mTxtInputNew != null && mTxtInputNew.length() > 0) {
                EmotionManager.dealContent(mEditor, mTxtInputNew);
            } else {
                if (mTxtInput != null && mTxtInput.length() > 0) {
                    EmotionManager.dealContent(mEditor, mTxtInput);
                }
            }
            // The watcher is attached only after the initial text is placed, so filling the editor
            // above does not reach it; it wraps an EditTextChangeWather given the same limit.
            mEditor.addTextChangedListener(new EmotionTextWatcher(mEditor,new EditTextChangeWather(this,mTxtLimitation)));

        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live editor text is saved under the _NEW key so onCreate can restore the unsaved
        // edit, while mTxtInput is kept separately so the back-button comparison still uses the
        // caller's original text.
        String resultInput = getResultString();
        outState.putString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW, resultInput);
        outState.putString(EXTRA_MULTI_EDITOR_TITLE_TEXT, mTxtTitle);
        outState.putString(EXTRA_MULTI_EDITOR_BRIEF_TEXT, mTxtBrief);
        outState.putString(EXTRA_MULTI_EDITOR_HINT_TEXT, mTxtHint);
        outState.putString(EXTRA_MULTI_EDITOR_INPUT_TEXT, mTxtInput);
        outState.putInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, mTxtLimitation);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
        // These assignments repeat what onCreate already read from the same Bundle; the views
        // built in onCreate are not updated here.
        mTxtInputNew = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW);
        mTxtTitle = savedInstanceState.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
        mTxtBrief = savedInstanceState.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
        mTxtHint = savedInstanceState.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
        mTxtInput = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
        mTxtLimitation = savedInstanceState.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is consumed here and handed to insertEndOfLine instead of going to the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            insertEndOfLine(mEditor);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String getResultString() {
        Editable editable = mEditor.getText();
        // A null Editable yields an empty string, so callers can compare and store the result
        // without null checks.
        return editable != null ? editable.toString() : "";
    }

    /**
     * The edited text is returned under "com.torlaren.minhang.yuan.String", not under any EXTRA_
     * key, so callers must read that key. RESULT_OK is set even when nothing changed.
     */
    private void saveText() {
        String strResult = getResultString();
        Intent intent = new Intent();
        intent.putExtra("com.torlaren.minhang.yuan.String", strResult);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        String strResult = getResultString();
        // Example: original "abc" left unchanged cancels and closes at once; changed to "abcd" it
        // opens dialog 10; with no original text the screen closes without confirmation, even if
        // the user typed something, and no result is set here.
        if (mTxtInput != null && mTxtInput.length() > 0) {
            if (strResult.equals(mTxtInput)) {
                setResult(Activity.RESULT_CANCELED);
                super.onBackPressed();
            } else {
                // This id must match the one handled in onCreateDialog.
                showDialogEx(10);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 10 is the leave confirmation: OK discards the edit with RESULT_CANCELED and
        // finishes, Cancel only dismisses so the user keeps editing.
        if (id == 10) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.common_multiline_editor_leave_confirmation)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(Activity.RESULT_CANCELED);
                            MultilineEditorActivity.this.finish();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }

        // Any other id falls through to the base implementation.
        return super.onCreateDialog(id);
    }
}
