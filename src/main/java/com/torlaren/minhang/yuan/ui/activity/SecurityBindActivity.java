/*
 * Binds an e-mail address or a mobile number to the current profile, choosing the mode from an int
 * extra read in onCreate. E-mail mode checks the address against a pattern and makes a single bind
 * request. Mobile mode has two stages: sendSms requests a code, onSmsSent switches the form to the
 * code field and starts a one-second Handler countdown on the resend button, and bindMobile sends
 * the number with the code. mIsSmsSent and mSmsSentAt hold the stage across pause and recreation,
 * so onResume can rebuild the countdown from elapsed time. A successful bind sets RESULT_OK and
 * finishes.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.MobileBindProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.UiUtils;

public class SecurityBindActivity extends BaseActivity {

	public static final int TYPE_EMAIL = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * The only message code the handler acts on; each posted message runs exactly one countdown
	 * tick.
	 */
	private static final int MESSAGE_COUNT_DOWN = 1;
	private static final String SAVED_EXTRA_EDITOR_CODE = "com.torlaren.jjgdev.security_bind.code_editor";
	private static final String SAVED_EXTRA_EDITOR_TEXT = "com.torlaren.jjgdev.security_bind.text_editor";

	private static final String SAVED_EXTRA_IS_SMS_SENT = "com.torlaren.jjgdev.security_bind.is_sms_sent";
	private static final String SAVED_EXTRA_SMS_TIMESTAMP = "com.torlaren.jjgdev.security_bind.saved_sms_timestamp";
	/**
	 * Milliseconds between countdown ticks.
	 */
	private static final long COUNTER_INTERVAL = 1 * 1000;
	/**
	 * Guards every write to counter made by stopCountdown and onCountingDown.
	 */
	private static final Object LOCK = new Object();
	private static final String SAVED_EXTRA_TYPE = "com.torlaren.jjgdev.security_bind.type";
	private int mType;
	private TextView mTextHint;
	private EditText mEditor;
	private AutoCompleteTextView mAutoCompleteTextView;
	private View mCodeContainer;
	private EditText mEditorCode;
	private Button mButtonCode;
	private TextView mButtonOK;
	private String mText;
	private String mCode;
	/**
	 * True from a successful code request until modifyMobileNumber resets it; it decides whether
	 * OK binds or requests a code, and whether back leaves the screen.
	 */
	private boolean mIsSmsSent;
	/**
	 * Wall-clock time of the last successful code request, used by onResume to work out how many
	 * seconds of the resend wait remain.
	 */
	private long mSmsSentAt;

	private TextView titleBar;
	private View back_btn;
	private View rightView;
	private TextView rightTextView;
	/**
	 * Seconds left before the resend button is enabled again; -1 means no countdown is running.
	 */
	private long counter = -1;
	/**
	 * Built without an explicit Looper, so it runs on the thread that creates the activity and can
	 * update views directly.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_COUNT_DOWN) {
				onCountingDown();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_bind_activity);

		// If the extra is missing, e-mail mode is used; any value other than TYPE_EMAIL takes the
		// mobile branch.
		mType = getIntent().getIntExtra("com.torlaren.minhang.yuan.Type", TYPE_EMAIL);

		mTextHint = (TextView) findViewById(R.id.bind_hint_text);
		mEditor = (EditText) findViewById(R.id.bind_editor);
		mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.bind_email_editor);
		mCodeContainer = findViewById(R.id.bind_code_container);
		mEditorCode = (EditText) findViewById(R.id.bind_code_editor);
		mButtonCode = (Button) findViewById(R.id.bind_code_button);
		mButtonOK = (TextView) findViewById(R.id.bind_button_ok);

		mTextHint.setVisibility(View.VISIBLE);
		mButtonOK.setVisibility(View.VISIBLE);
		// In e-mail mode the OK button is hidden, so the title bar's right button is the only
		// trigger: it forwards to mButtonOK.performClick.
		if (mType == TYPE_EMAIL) {
			curTitle = getString(R.string.security_bind_title_email);
			mTextHint.setVisibility(View.GONE);
			mEditor.setVisibility(View.GONE);
			mButtonOK.setVisibility(View.GONE);
			mAutoCompleteTextView.setVisibility(View.VISIBLE);
			mAutoCompleteTextView.setHint(R.string.security_bind_hint_email);
			mAutoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mCodeContainer.setVisibility(View.GONE);
		} else {
			curTitle = getString(R.string.security_bind_title_mobile);
			curTitle = getString(R.string.security_bind_title_mobile);
			mTextHint.setText(R.string.security_bind_text_hint_mobile);
			mEditor.setHint(R.string.security_bind_hint_mobile);
			mEditor.setInputType(InputType.TYPE_CLASS_PHONE);
			mCodeContainer.setVisibility(View.GONE);
			mButtonOK.setText(R.string.security_bind_button_get_code);
			mButtonCode.setText(R.string.security_bind_button_get_code);

			// Requests a fresh code, but only after the number passes isValidMobile.
			mButtonCode.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					HztApp.clickEReport("绑定手机号码发送验证码");
					if (isValidMobile(mEditor, mType)) {
						sendSms();
					}
				}
			});
		}

		// E-mail mode checks the address pattern and then binds. Mobile mode binds with the code
		// if one has been sent, and otherwise requests a code first.
		mButtonOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (mType == TYPE_EMAIL) ? mAutoCompleteTextView
						: mEditor;
				HztApp.clickEReport("绑定手机号码确定按钮");
				if (isValid(editText, mType, mIsSmsSent, mEditorCode)) {
					if (mType == TYPE_EMAIL) {
						mText = (mAutoCompleteTextView.getText() != null) ? mAutoCompleteTextView
								.getText().toString() : "";
						if (mText != null && !"".equals(mText)) {
							if (mText
									.matches("^([a-zA-Z0-9_-])+((\\.([a-zA-Z0-9_-])+)){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$")) {
									bindEmail();
							}else{
								UiUtils.showDialog(SecurityBindActivity.this,
		    									   getString(R.string.useless_email_address),
		    									   getString(R.string.setting_email_reset),
		    									   R.string.app_ok,
		    									   new AppDialog.OnClickListener() {
		    										   
		    										   @Override
		    										   public void onDialogClick(int nButtonId) {
		    											   
		    										   }
		    									   });
							}

						} else {
							activityToast.show("邮箱地址不能为空！",Toast.LENGTH_SHORT);
						}
					} else if (mIsSmsSent) {
						bindMobile();
					} else {
						sendSms();
					}
				}
			}
		});

	       titleBar= (TextView) findViewById(R.id.title_bar_name);
	       back_btn=findViewById(R.id.re_common_cancel);
	       
	       findViewById(R.id.btn_back_img).setVisibility(View.VISIBLE);
	       ((TextView)findViewById(R.id.back_label_text)).setText("账号安全");
	       back_btn.setVisibility(View.VISIBLE);
	       titleBar.setText(curTitle);
	       rightView=findViewById(R.id.re_right_container);
	       rightView.setVisibility(View.VISIBLE);
	       rightTextView=(TextView)findViewById(R.id.title_right_bar);
	       rightTextView.setVisibility(View.VISIBLE);
	       // Acts only in e-mail mode; in mobile mode the right title button does nothing.
	       rightView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mType == TYPE_EMAIL) {
					mButtonOK.performClick();
				}
			}
		});
	       back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	       
	      if(mType == TYPE_EMAIL){
	    	  rightTextView.setText(getString(R.string.security_bind_button_bind));
		}
	    }

	@Override
	public void onBackPressed() {
		// While a code is pending, back returns to the number-entry stage instead of closing the
		// screen.
		if (mType == TYPE_MOBILE && mIsSmsSent) {
			modifyMobileNumber();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Profile profile = ProfileDao.getCurrent();
		if (mType == TYPE_MOBILE) {
			if (mIsSmsSent) {
				mCodeContainer.setVisibility(View.VISIBLE);
				mEditor.setVisibility(View.GONE);

				// Example: a code sent 25 seconds ago gives delta 25000, so counter becomes 59 -
				// 25 = 34 and the countdown resumes from 34. If 60 seconds or more have passed,
				// the button is re-enabled at once.
				final long delta = System.currentTimeMillis() - mSmsSentAt;

				if (delta >= 60 * 1000) {
					counter = -1;
					mButtonCode.setText(R.string.security_bind_button_get_code);
					mButtonCode.setEnabled(true);
				} else {
					counter = 59 - (delta / 1000);
					onSmsSent();
				}
			} else {
				mCodeContainer.setVisibility(View.GONE);
				mEditor.setVisibility(View.VISIBLE);
				// The profile value is filled in only when the editor is empty, so text the user
				// typed survives a pause and resume.
				if (mEditor.getText().length() == 0 && profile.mobile != null
						&& profile.mobile.length() > 0) {
					mEditor.setText(profile.mobile);
					mEditor.selectAll();
				}
			}
		} else if (mAutoCompleteTextView.getText().length() == 0 && profile.email != null
				&& profile.email.length() > 0) {
			mAutoCompleteTextView.setText(profile.email);
			mAutoCompleteTextView.selectAll();
		}
	}

	@Override
	public void onPause() {
		mAutoCompleteTextView.dismissDropDown();
		// Pending ticks are dropped while paused, which freezes the countdown; onResume recomputes
		// it from mSmsSentAt rather than from counter.
		mHandler.removeMessages(MESSAGE_COUNT_DOWN);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_EXTRA_TYPE, mType);
		outState.putBoolean(SAVED_EXTRA_IS_SMS_SENT, mIsSmsSent);
		outState.putLong(SAVED_EXTRA_SMS_TIMESTAMP, mSmsSentAt);
		// The editor text saved here is always taken from the mobile editor, even in e-mail mode.
		mText = (mEditor.getText() != null) ? mEditor.getText().toString() : "";
		outState.putString(SAVED_EXTRA_EDITOR_TEXT, mText);
		mCode = (mEditorCode.getText() != null) ? mEditorCode.getText()
				.toString() : "";
		outState.putString(SAVED_EXTRA_EDITOR_CODE, mCode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs before onResume, so the restored mIsSmsSent and mSmsSentAt
		// are in place when onResume rebuilds the code stage.
		mText = savedInstanceState.getString(SAVED_EXTRA_EDITOR_TEXT);
		mCode = savedInstanceState.getString(SAVED_EXTRA_EDITOR_CODE);
		mType = savedInstanceState.getInt(SAVED_EXTRA_TYPE);
		mIsSmsSent = savedInstanceState.getBoolean(SAVED_EXTRA_IS_SMS_SENT);
		mSmsSentAt = savedInstanceState.getLong(SAVED_EXTRA_SMS_TIMESTAMP);
	}

	/**
	 * The progress layer is shown after the request is queued, and every completion branch closes
	 * it first.
	 */
	private void bindEmail() {
		mText = mAutoCompleteTextView.getText().toString();
		TaskUtil.executeProtocol(ProfileProtocol.bindEmailProtocol(mText),
				new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int responseCode,
							HztException exception) {
						closeProgressLayer();
						if (responseCode == 0) {
							Toast.makeText(SecurityBindActivity.this, R.string.security_bind_done, Toast.LENGTH_LONG).show();
							Intent intent = new Intent();
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else if (responseCode == 403) {
							showAlertDialog(getString(R.string.settings_email_already_bound), mEditor);
						} else {
							onException(responseCode, exception, -1);
						}
					}
				});
		showProgressLayer(getString(R.string.security_bind_processing));
	}

	/**
	 * A positive counter means onResume is resuming an earlier countdown; otherwise a fresh
	 * 60-second wait starts.
	 */
	private void onSmsSent() {
		mIsSmsSent = true;
		startCountdown(counter > 0 ? counter : 60);
		mCodeContainer.setVisibility(View.VISIBLE);
		mButtonOK.setText(R.string.security_bind_button_bind);
		final String starred = StringUtil.replaceAtIndex(mText, 3, "****");
		mTextHint.setText(getString(
				R.string.security_bind_text_hint_code_get_format, starred));
		mEditor.setVisibility(View.GONE);
	}

	/**
	 * Returns to number entry. The countdown is stopped so that no pending tick re-enables or
	 * relabels the hidden resend button.
	 */
	private void modifyMobileNumber() {
		stopCountdown();
		mIsSmsSent = false;
		mCodeContainer.setVisibility(View.GONE);
		mEditor.setVisibility(View.VISIBLE);
		mButtonOK.setText(R.string.security_bind_button_get_code);
		mTextHint.setText(R.string.security_bind_text_hint_mobile);
	}

	private void sendSms() {
		mText = mEditor.getText().toString();
		TaskUtil.executeProtocol(MobileBindProtocol.sendSMS(mText),
				new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int responseCode,
							HztException exception) {

						closeProgressLayer();
						if (responseCode == 0) {
							// The timestamp is recorded before onSmsSent so that onResume can
							// later work out the remaining wait; the code field is cleared so a
							// stale code is not resubmitted.
							mSmsSentAt = System.currentTimeMillis();
							mEditorCode.setText("");
							onSmsSent();
						} else if (responseCode == HztException.MOBILE_ERROR_MOBILE_BINDED) {
							showAlertDialog(
									getString(
											R.string.security_bind_mobile_already_binded_format,
											mText), mEditor);
						} else if (responseCode == HztException.MOBILE_ERROR_MOBILE_REQUIRED) {
							showAlertDialog(
									getString(R.string.security_bind_editor_hint_mobile),
									mEditor);
						} else if(responseCode == HztException.MOBILE_ERROR_MOBILE_INVALID) {
							showAlertDialog(
									getString(R.string.security_bind_mobile_invalid_number),
									mEditor);
						} else {
							onException(responseCode, exception, -1);
						}
					}
				});
		showProgressLayer(getString(R.string.security_bind_processing));
	}

	private void bindMobile() {
		mText = mEditor.getText().toString();
		mCode = mEditorCode.getText().toString();

		TaskUtil.executeProtocol(MobileBindProtocol.bindMobile(mText, mCode),
				new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int responseCode,
							HztException exception) {
						closeProgressLayer();
						if (responseCode == 0) {
							Toast.makeText(SecurityBindActivity.this, R.string.security_bind_done, Toast.LENGTH_LONG).show();
							// Only after the server accepts the bind is the locally stored profile
							// mobile updated.
							ProfileDao.updateMobile(mText);
							Intent intent = new Intent();
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else if (responseCode == HztException.MOBILE_ERROR_MOBILE_BINDED) {
							showAlertDialog(
									getString(R.string.security_bind_mobile_already_binded_format,
											mText),
									mEditor);
						} else if (responseCode == HztException.MOBILE_ERROR_MOBILE_REQUIRED) {
							showAlertDialog(
									getString(R.string.security_bind_editor_hint_mobile),
									mEditor);
						} else if (responseCode == HztException.MOBILE_ERROR_MOBILE_INVALID) {
							showAlertDialog(
									getString(R.string.security_bind_mobile_invalid_number),
									mEditor);
						} else if (responseCode == HztException.MOBILE_ERROR_VCODE_INVALID) {
							showAlertDialog(
									getString(R.string.security_bind_mobile_invalid_code),
									mEditorCode);
						} else if (responseCode == HztException.MOBILE_ERROR_VCODE_REQUIRED) {
							showAlertDialog(
									getString(R.string.security_bind_input_code),
									mEditorCode);
						} else if(responseCode == HztException.MOBILE_ERROR_VCODE_EXPIRED) {
							showAlertDialog(
									getString(R.string.security_bind_mobile_code_expired), 
									mEditorCode);
						} else {
							onException(responseCode, exception, -1);
						}
					}
				});
		showProgressLayer(getString(R.string.security_bind_processing));
	}

	/**
	 * The button is disabled straight away; the first tick is scheduled one interval later, so the
	 * label keeps its current text for one second.
	 */
	private void startCountdown(long counterInit) {
		mButtonCode.setEnabled(false);
		counter = counterInit;
		mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
	}

	/**
	 * Setting counter to -1 and removing pending messages together ensure that no later tick
	 * continues the countdown.
	 */
	private void stopCountdown() {
		synchronized (LOCK) {
			counter = -1;
		}
		mHandler.removeMessages(MESSAGE_COUNT_DOWN);
	}

	/**
	 * Each tick decrements before relabelling. Starting from 60, the labels show 59 down to 0; the
	 * next tick finds counter at 0, stops, and re-enables the button with the plain label.
	 */
	private void onCountingDown() {
		boolean stop = false;
		synchronized (LOCK) {
			if (counter <= 0) {
				stop = true;
			} else {
				counter--;
			}
		}
		if (!stop) {
			mButtonCode.setEnabled(false);
			mButtonCode.setText(getString(
					R.string.security_bind_button_get_code_again_format,
					counter));
			mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN,
					COUNTER_INTERVAL);
		} else {
			mButtonCode.setEnabled(true);
			mButtonCode.setText(R.string.security_bind_button_get_code);
		}
	}
}
