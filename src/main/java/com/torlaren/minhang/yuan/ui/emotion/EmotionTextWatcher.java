package com.torlaren.minhang.yuan.ui.emotion;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Draws the emoji typed or inserted into an EditText as icons, then passes every event on to the
 * wrapped watcher. On the chat screen the send button is enabled only while there is text to send.
 */
public class EmotionTextWatcher implements TextWatcher {

    private final EditText mEditText;
    private final Button mSendButton;
    private final TextWatcher mWatcher;
    private int mStart;
    private int mCount;

    public EmotionTextWatcher(EditText editText, TextWatcher watcher) {
        this(editText, null, null, watcher);
    }

    /** switchButton stays as the chat screen sets it (text/voice switch); sendButton follows the text. */
    public EmotionTextWatcher(EditText editText, Button switchButton, Button sendButton, TextWatcher watcher) {
        mEditText = editText;
        mSendButton = sendButton;
        mWatcher = watcher;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mWatcher != null) {
            mWatcher.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mStart = start;
        mCount = count;
        if (mWatcher != null) {
            mWatcher.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int end = Math.min(mStart + mCount, s.length());
        if (mStart < end) {
            EmotionManager.addIcons(s, mStart, end, mEditText.getTextSize());
        }
        if (mSendButton != null) {
            mSendButton.setEnabled(s.toString().trim().length() > 0);
        }
        if (mWatcher != null) {
            mWatcher.afterTextChanged(s);
        }
    }
}
