/*
 * Edits the name of one survey option and returns it, with the option's index, to the caller. The
 * name and index arrive in the String and Int extras, and the text is filled through
 * EmotionManager. An EmotionTextWatcher wraps InputTextChangeWatcher, which enables the OK button
 * only for non-empty text and shows a toast once the length limit is reached. onResume opens the
 * keyboard after a short delay, and touching the overlay hides it again.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.Timer;
import java.util.TimerTask;

public class SurveyOptionNameActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Length at which the limit toast appears; the watcher only warns and does not shorten the
     * text.
     */
    private static final int OPTION_NAME_MAX_LEN = 16;
    private TitleActionBar mTitleActionBar;
    private EditText mOptionNameEditText;
    /**
     * Passed in and returned unchanged, so the caller knows which option the name belongs to.
     */
    private int mOptionIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_option_name_activity);
        if(mInitViewFail)
            return;

        Bundle extra = getIntent().getExtras();
        if(extra == null) {
            finish();
        } else {
            String optionName = extra.getString("com.torlaren.minhang.yuan.String");
            mOptionIndex = extra.getInt("com.torlaren.minhang.yuan.Int");
            curTitle = getString(R.string.survey_option_name);

            mTitleActionBar = (TitleActionBar) findViewById(R.id.survey_option_name_title);
            mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.common_ok));
            mTitleActionBar.setTitleActionBarListener(this);

            mOptionNameEditText = (EditText) findViewById(R.id.survey_option_name);
            // OK starts enabled only if a non-empty name was passed in.
            if(optionName != null && optionName.length() > 0) {
                EmotionManager.dealContent(mOptionNameEditText, optionName);
                mTitleActionBar.setRightButtonClickable(true);
            } else {
                mOptionNameEditText.setText("");
                mTitleActionBar.setRightButtonClickable(false);
            }
            // The watcher is attached after the initial text is set, so filling the field does not
            // trigger it.
            mOptionNameEditText.addTextChangedListener(new EmotionTextWatcher(mOptionNameEditText, new InputTextChangeWatcher(this)));
            
            View kbdOverlay = findViewById(R.id.keyboard_overlay);
            kbdOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(mOptionNameEditText.getWindowToken(), 0);
                    }
                    // Returning false lets the touch continue to the views beneath the overlay.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The task runs once after 200 ms, on the Timer's own thread, and cancels the timer so
        // that thread ends.
        final Timer timer=new Timer();
        timer.schedule(new TimerTask(){
            public void run()
            { 
                InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                im.showSoftInput(mOptionNameEditText, 0);
                timer.cancel();
            }
        }, 200);
    }
    
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch(clicked) {
            case LEFT:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case RIGHT:
                Intent intent = new Intent();
                // Returns the text as it is shown, through getText().toString().
                intent.putExtra("com.torlaren.minhang.yuan.String", mOptionNameEditText.getText().toString());
                intent.putExtra("com.torlaren.minhang.yuan.Int", this.mOptionIndex);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
    
    private class InputTextChangeWatcher implements TextWatcher {
        SurveyOptionNameActivity activity;
        public InputTextChangeWatcher(SurveyOptionNameActivity owner) {
            activity = owner;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = s.toString();
            if(name != null && name.length() > 0) {
                mTitleActionBar.setRightButtonClickable(true);
                // For example, typing the 16th character gives length 16 ≥ 16 and shows the toast;
                // each further change at that length shows it again.
                if(name.length() >= OPTION_NAME_MAX_LEN) {
                    Toast toast = Toast.makeText(activity, R.string.common_input_reach_limit, Toast.LENGTH_LONG);  
                    toast.setGravity(Gravity.CENTER, 0, -100);  
                    toast.show();
                }
            } else {
                mTitleActionBar.setRightButtonClickable(false);
            }
        }
    }
}
