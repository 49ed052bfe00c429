/*
 * Watches an edit field and, after each change, shows a centered long toast once the text length
 * reaches the configured limit, then passes the new text to an optional callback. Only
 * afterTextChanged does work, and the other two TextWatcher hooks are empty. A limit of
 * NO_LENGTH_CHECK turns the length check off.
 */
package com.torlaren.minhang.yuan.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;

public class EditTextChangeWather implements TextWatcher {
  public final static int  NO_LENGTH_CHECK = -1;
  Activity activity;
  int mTxtLimitation; //控制某一文本长度的限制，设置为-1则不限制
  AfterTextChangeCallBack callBack;

  public EditTextChangeWather(Activity activity, int txtLimitation) {
    this( activity , txtLimitation , null);
  }
  
  public EditTextChangeWather(Activity activity, int txtLimitation ,AfterTextChangeCallBack callBack) {
    this.activity = activity;
    mTxtLimitation= txtLimitation;
    this.callBack = callBack;
  }

  @Override
  public void afterTextChanged(Editable s) {
    String name = s.toString();
    if (mTxtLimitation!= NO_LENGTH_CHECK) {
      if (name != null && name.length() > 0 ) {
        // The toast appears at the limit itself, not only beyond it: with a limit of 20 it shows
        // at 20 characters and again on every later change. Empty text never triggers it.
        if(name.length() >= mTxtLimitation){
          Toast toast = Toast.makeText(activity, R.string.common_input_reach_limit, Toast.LENGTH_LONG);
          // Moves the toast 100 pixels up from the screen center.
          toast.setGravity(Gravity.CENTER, 0, -100);
          toast.show();
        }
      }
    }
    // The callback runs on every change, whether or not the limit was reached.
    if(callBack != null){
      callBack.doAction(name );
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before,
      int count) {
  }
  
  
  public interface AfterTextChangeCallBack{
    void doAction(String text);
  }
}
