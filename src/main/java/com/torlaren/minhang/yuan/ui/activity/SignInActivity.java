/*
 * Runs the sign-in screen: a login-name field and a password field are checked against email, ID
 * and mobile patterns, and then an asynchronous sign-in call either opens the target activity or
 * shows an error dialog. Listeners on both fields keep the clear buttons and underline colours in
 * step with focus and text. The submit button and the keyboard done action both go through
 * validateSignIn, then a forced-update check, then doSignIn. A successful sign-in stores the login
 * name and the encrypted password in SpfUtil preferences, and setSignlnIcon and the horizontal
 * account strip read them back to fill the fields. Wrong-password counts per login name survive
 * activity recreation through the saved instance bundle.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.protocol.AccountProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.EncryptionUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SpfUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;
import com.torlaren.minhang.yuan.util.UpdateAppMandatoryUtil;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;
import com.torlaren.minhang.yuan.views.HorizontalListView;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class SignInActivity extends BaseActivity {

	/**
	 * Login-name and password inputs; every validation, sign-in and account-prefill path reads or
	 * writes these two fields.
	 */
	private EditText mEditLoginName, mEditPwd;
	/**
	 * Underline views below each input, recoloured by updateEditorState according to focus.
	 */
	private View mUnderLoginName, mUnderPwd;
	/**
	 * Clear-text buttons shown only while their field is focused and non-empty; a click empties
	 * the matching field.
	 */
	private RelativeLayout mCleanLoginName, mCleanPwd;
	private RelativeLayout mRelativeLayout;
	private ImageView signlnIcon;
	/**
	 * Preferences store written after a successful sign-in (last login name, encrypted password
	 * keyed by login name) and read when fields are prefilled.
	 */
	private SpfUtil sft;
	/**
	 * Name of a file in the app's private storage that loadSigninData reads to fill both fields
	 * and sign in automatically.
	 */
	private static final String MONKEY_SIGNIN_PROPERTY_FILE_NAME = "login.properties";

	public static final String PATTERN_EMAIL = "^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$";
	/**
	 * A 0 or 9 followed by 5 to 11 digits, so 6 to 12 characters in all; "0123456" matches,
	 * "12345678" does not.
	 */
	private static final String PATTERN_ID = "^[09]\\d{5,11}$";
	/**
	 * A 1 followed by exactly ten digits, eleven characters in all; validateSignIn accepts it, but
	 * getProperAccount does not.
	 */
	private static final String PATTERN_MOBILE = "^1\\d{10}$";

	/**
	 * Static, so the value is shared by every instance; onCreate sets it again from the intent
	 * each time the screen is created.
	 */
	private static int isModifyAccount = 0;// 0为正常登录，1为管理账户进入，2为添加账户进入

	/** Keys to identify parameters in the saved instance (bundle). */
	private static final String SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME = "com.torlaren.minhang.yuan.signin.wrong_pwd_login_name";
	/**
	 * Under these keys onSaveInstanceState stores the counter and onRestoreInstanceState restores
	 * it.
	 */
	private static final String SAVED_EXTRA_WRONG_PASSWORD_COUNT = "com.torlaren.minhang.yuan.signin.wrong_pwd_count";
	/**
	 * Login name that the current wrong-password count belongs to; when a different name fails,
	 * the count starts over.
	 */
	private String lastLoginName = null;
	private int wrongPwdCount = 0;
	/**
	 * Number of consecutive mismatches for one login name at which the forget-password dialog
	 * replaces the plain failure dialog.
	 */
	private static final int WRONG_PWD_COUNT_MAX = 3;

	/**
	 * Read from the intent extras in onCreate.
	 */
	private boolean reSignin;
	/**
	 * Activity opened after a successful sign-in; when extras exist and name none, it is
	 * MainBoardActivity, and signIn falls back to that class as well.
	 */
	private Class<?> toActivity;
	/**
	 * All intent extras, passed on unchanged to the activity opened after sign-in.
	 */
	private Bundle toExtra;

	private HorizontalListView mAccountListView;
	private LinearLayout mAccountListContainer;
	/**
	 * Feeds the horizontal strip of stored accounts; onResume reloads it.
	 */
	private AccountGridAdapter mAdapter;

	/**
	 * Passes true as the focus flag on every text change, so typing into a field shows its clear
	 * button at once.
	 */
	private class InputTextChangeWatcher implements TextWatcher {

		private View mViewLine, mCleaner;
		private EditText mEditor;

		public InputTextChangeWatcher(EditText editor, View viewLine,
				View cleaner) {
			this.mEditor = editor;
			this.mViewLine = viewLine;
			this.mCleaner = cleaner;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateEditorState(mEditor, mViewLine, mCleaner, true);
		}
	}

	/**
	 * Attached to the password field only, so the keyboard's done action there runs the same path
	 * as the submit button.
	 */
	private class EditorDoneActionListener implements
			TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The editor action arrives with a null event, and a hardware Enter key arrives as
			// down then up; this test lets the null case and the non-down events through, so a
			// hardware Enter triggers sign-in once, on key up, rather than on key down.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				{
					if (validateSignIn()) {
						if (UpdateAppMandatoryUtil.forcedUpdate(SignInActivity.this)) {
							UmengUpdateUtil.popUpdateDialog(SignInActivity.this);
						} else {
							doSignIn();
						}
					}
				}
			}
			// The event is always consumed, so the system runs no default action of its own.
			return true;
		}
	}

	private TextView mFindPwd, mPolicy;

	@Override
	protected void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);

		// Requests a 32-bit window format before the layout is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.signin_activity);

		// Stops here when the base class reports that the views could not be set up, so none of
		// the lookups below run on a broken layout.
		if (mInitViewFail) {
			return;
		}
		// 友盟检查更新
		if (SystemUtil.isCheckUpdateEnabled()) {
			UmengUpdateUtil.popUpdateDialog(this);
		}
		final TextView.OnEditorActionListener mEditListener = new EditorDoneActionListener();

		mEditLoginName = (EditText) findViewById(R.id.login_name);
		mEditPwd = (EditText) findViewById(R.id.edit_passwd);
		signlnIcon = (ImageView) findViewById(R.id.user_pict);

		mUnderLoginName = findViewById(R.id.editor_underline_login_name);
		mUnderPwd = findViewById(R.id.editor_underline_password);

		mCleanLoginName = (RelativeLayout) findViewById(R.id.clean_login_name);
		mCleanPwd = (RelativeLayout) findViewById(R.id.clean_login_pwd);

		// Each watcher is tied to its own field, underline and clear button; updateEditorState
		// works on whatever trio it is given.
		mEditLoginName.addTextChangedListener(new InputTextChangeWatcher(
				mEditLoginName, mUnderLoginName, mCleanLoginName));
		mEditPwd.addTextChangedListener(new InputTextChangeWatcher(mEditPwd,
				mUnderPwd, mCleanPwd));

		mRelativeLayout = (RelativeLayout) findViewById(R.id.signin_bg);

		mEditPwd.setOnEditorActionListener(mEditListener);
		mEditLoginName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditorState(mEditLoginName, mUnderLoginName,
						mCleanLoginName, hasFocus);
			}
		});
		mEditPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditorState(mEditPwd, mUnderPwd, mCleanPwd, hasFocus);
			}
		});

		View.OnClickListener mCleanEditListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cleanEditorContent(mEditLoginName);
			}
		};
		mCleanLoginName.setOnClickListener(mCleanEditListener);
		mCleanPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cleanEditorContent(mEditPwd);
			}
		});

		// reSignin is reset on each creation, so it stays false when the intent has no extras.
		String predefinedLoginName = null;
		reSignin = false;
		Bundle extras = getIntent().getExtras();

		String modifyPwd = getIntent().getStringExtra("modifyPwd");// 判断是否是管理账户进入的：account(管理账户)
																	// addAccount(添加账户)

		if ("account".equals(modifyPwd))
			isModifyAccount = 1;
		else if ("addAccount".equals(modifyPwd))
			isModifyAccount = 2;
		else
			isModifyAccount = 0;

		// When extras exist they are forwarded whole to the next activity; only the three keys
		// read here are interpreted.
		if (extras != null) {
			reSignin = extras.getBoolean("com.torlaren.minhang.yuan.flag",
					false);
			predefinedLoginName = extras
					.getString("com.torlaren.minhang.yuan.String");
			toActivity = (Class<?>) extras
					.getSerializable("com.torlaren.minhang.yuan.activity");
			toExtra = extras;
			if (toActivity == null) {
				toActivity = MainBoardActivity.class;
			}
		}
		// With a name handed over, focus goes straight to the password field; otherwise the
		// login-name field gets the keyboard.
		if (predefinedLoginName != null && predefinedLoginName.length() > 0) {
			mEditLoginName.setText(predefinedLoginName);
			showKeyboardDelayed(mEditPwd);
		} else {
			showKeyboardDelayed(mEditLoginName);
		}

		// Must be created before loadSigninData can start doSignIn and before setSignlnIcon runs,
		// because both paths read or write these preferences.
		sft = new SpfUtil(this, "com.torlaren.minhang.yuan.sigln");

		curTitle = getResources().getString(R.string.account_signin);
		// Same sequence as the editor done action: validate, then either show the mandatory update
		// dialog or sign in.
		findViewById(R.id.btn_submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HztApp.clickEReport("登录");
						if (validateSignIn()) {
							if (UpdateAppMandatoryUtil.forcedUpdate(SignInActivity.this)) {
								UmengUpdateUtil.popUpdateDialog(SignInActivity.this);
							} else {
								doSignIn();
							}
						}
					}
				});

		// Auto sign-in from property file.
		if (loadSigninData()) {
			// Starts sign-in as soon as the properties file supplies both values; validateSignIn
			// is skipped on this path.
			doSignIn();
		}

		// Any touch on the overlay hides the keyboard; returning false lets the touch pass on to
		// other handlers.
		View containerView = findViewById(R.id.keyboard_overlay);
		containerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(mEditLoginName);
				return false;
			}
		});

		// An empty URL with gender -1 makes setSignlnIcon load the icon of the user id stored in
		// preferences; a login name already in the field is kept.
		setSignlnIcon("", -1);
		mAccountListContainer = (LinearLayout) findViewById(R.id.horizontal_account_list_container);
		mAccountListView = (HorizontalListView) findViewById(R.id.horizontal_account_list);
		mAdapter = new AccountGridAdapter();
		mAccountListView.setAdapter(mAdapter);
		mAccountListView.setOnItemClickListener(new AccountImageOnClick());

		// Both links open WebActivity, passing a URL and a title taken from HztApp and the string
		// resources.
		mFindPwd = (TextView) findViewById(R.id.find_back_pwd_tv);
		mPolicy = (TextView) findViewById(R.id.privacy_policy_tv);
		mFindPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SignInActivity.this,
						WebActivity.class);
				mIntent.putExtra("url", HztApp.FIND_BACK_PWD_URL);
				mIntent.putExtra("title",
						getString(R.string.str_find_back_pwd));
				startActivity(mIntent);
			}
		});
		mPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SignInActivity.this,
						WebActivity.class);
				mIntent.putExtra("url", HztApp.PRIVACY_POLICY_URL);
				mIntent.putExtra("title",
						getString(R.string.str_privacy_policy));
				startActivity(mIntent);
			}
		});

	}

	/**
	 * Resets the wrong-password counter and opens SecuritySelectActivity, passing the typed name
	 * only when it looks like an email or ID.
	 */
	private void forgetPassword() {
		wrongPwdCount = 0;
		Intent intent = new Intent(this, SecuritySelectActivity.class);
		// pass account name to be verified if any.
		String account = getProperAccount();
		if (account != null) {
			intent.putExtra("com.torlaren.minhang.yuan.String", account);
		}
		startActivity(intent);
	}

	/**
	 * Does nothing on an empty field; otherwise it clears the text and brings focus and keyboard
	 * back to that field.
	 */
	private void cleanEditorContent(EditText editor) {
		if (editor.getText() != null && editor.getText().length() != 0) {
			editor.setText("");
			showKeyboardDelayed(editor);
		}
	}

	/**
	 * The clear button shows only when the field is focused and holds text; the underline colour
	 * depends on focus alone.
	 */
	private void updateEditorState(EditText editor, View underline,
			View cleaner, boolean focused) {
		boolean hasText = focused && (editor.getText() != null)
				&& (editor.getText().length() > 0);
		cleaner.setVisibility(hasText ? View.VISIBLE : View.GONE);
		int lineColor = focused ? R.color.sign_in_editor_line_focused
				: R.color.sign_in_editor_line_normal;
		underline.setBackgroundColor(getResources().getColor(lineColor));
	}

	/**
	 * The token of any view in the window is enough to close the keyboard, which is why other
	 * callers always pass the login-name field.
	 */
	private void hideKeyboard(EditText editor) {
		LogUtils.d("Hiding keyboard.");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	}

	/**
	 * The keyboard is requested only when the focus request succeeds.
	 */
	private void showKeyboard(EditText editor) {
		LogUtils.d("showing keyboard:request focus..");
		if (editor.requestFocus()) {
			LogUtils.d("showing keyboard: focus requested");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editor, 0);
		}
	}

	/**
	 * Runs showKeyboard on HztApp.handler after 200 ms instead of at once.
	 */
	private void showKeyboardDelayed(final EditText editor) {
		HztApp.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(editor);
			}
		}, 200);
	}

	/**
	 * Returns the trimmed login name when it matches the email or ID pattern, else null; a name
	 * matching only the mobile pattern also yields null.
	 */
	private String getProperAccount() {
		String login_name = mEditLoginName.getText().toString().trim();
		if ((login_name == null) || (login_name.length() == 0)
				|| ((!login_name.matches(PATTERN_EMAIL))
						&& (!login_name.matches(PATTERN_ID)))) {
			login_name = null;
		}
		return login_name;
	}

	/**
	 * Shows up to five items at full width; with more, 5.2 widths. For example, an item width of
	 * 100 px and 7 accounts give 500 + 20 = 520 px.
	 */
	private void updateAccountListViewSize() {
		if (mAdapter != null && mAdapter.getCount() > 0) {
			int count = mAdapter.getCount();
			int itemWidth = getResources().getDimensionPixelSize(
					R.dimen.signin_account_item_width);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAccountListContainer
					.getLayoutParams();
			if (count <= 5)
				lp.width = itemWidth * count;
			else
				lp.width = itemWidth * 5 + itemWidth / 5;
			mAccountListContainer.setLayoutParams(lp);
		}
	}

	/**
	 * Reloads the stored accounts on every resume, so accounts added or removed on other screens
	 * show up here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.loadAccounts();
		if (mAdapter.getCount() == 0) {
			mAccountListView.setVisibility(View.GONE);
		} else {
			mAccountListView.setVisibility(View.VISIBLE);
			updateAccountListViewSize();
			mAdapter.notifyDataSetChanged();
		}
		// Compares the version name saved under "VERSIONNAME" (default "0") with the running
		// version; when they differ, the update preparation runs.
		String oldVersion = new SpfUtil(mActivity, "VERSIONNAME").getPrefsStr(
				"versionName", "0");
		if (!UpdateAppMandatoryUtil.getVersion().equals(oldVersion)) {
			UpdateAppMandatoryUtil.prepare4UmengUpdate(this);
		}

	}

	/**
	 * The count and name are kept so that leaving and recreating the activity cannot reset the
	 * wrong-password limit.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the state of wrong password count and last typed login name,
		// to catch password wrongly typed too many times.
		savedInstanceState.putInt(SAVED_EXTRA_WRONG_PASSWORD_COUNT,
				wrongPwdCount);
		savedInstanceState.putString(
				SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME, lastLoginName);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// If the count key is missing, the counter starts at the maximum rather than at zero.
		wrongPwdCount = savedInstanceState.getInt(
				SAVED_EXTRA_WRONG_PASSWORD_COUNT, WRONG_PWD_COUNT_MAX);
		lastLoginName = savedInstanceState
				.getString(SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME);
	}

	/**
	 * Checks the login name first and looks at the password only when the name passes, so at most
	 * one message is shown. For example "abc" matches none of the three patterns and gives the
	 * invalid-name alert, while a valid name with password "12345" gives the invalid-password
	 * alert.
	 */
	private boolean validateSignIn() {
		int msgS = 0;
		EditText failed = null;
		String str = null;
		boolean failedFlag = false;

		str = (mEditLoginName.getText() != null ? mEditLoginName.getText()
				.toString() : null);
		if (str != null) {
			if (str.length() == 0) {
				failedFlag = true;
				msgS = R.string.signin_alert_no_email;
			} else if ((!str.matches(PATTERN_EMAIL))
					&& (!str.matches(PATTERN_ID))
					&& (!str.matches(PATTERN_MOBILE))) {
				failedFlag = true;
				msgS = R.string.signin_alert_invalid_login_name;
			}
		} else {
			msgS = R.string.signin_alert_no_email;
			failedFlag = true;
		}
		if (failedFlag) {
			failed = mEditLoginName;
		}

		// The flag is reused for the password check; failed still records whether the login name
		// already failed.
		failedFlag = false;
		if (failed == null) {
			str = (mEditPwd.getText() != null ? mEditPwd.getText().toString()
					: null);
			if (str != null) {
				if (str.length() > 0) {
					// Any non-empty password under six characters is rejected here; the server is
					// never asked.
					if (str.length() < 6) {
						failedFlag = true;
						msgS = R.string.signin_alert_invalid_pwd;
					}
				} else {
					failedFlag = true;
					msgS = R.string.signin_alert_no_pwd;
				}
			} else {
				failedFlag = true;
				msgS = R.string.signin_alert_no_pwd;
			}
			if (failedFlag) {
				failed = mEditPwd;
			}
		}

		// On failure the dialog's button closes the progress layer, and false stops the caller
		// from signing in.
		boolean isValid = false;
		if (failed != null) {
			UiUtils.showDialog(SignInActivity.this,
					getString(R.string.signin_alert_title), getResources()
							.getString(msgS), R.string.app_ok,
					new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						closeProgressLayer();
					}}
					);
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Back on this screen calls the base class's ExitApp instead of the default back behaviour.
	 */
	@Override
	public void onBackPressed()
     {
		ExitApp();
     }

	/**
	 * Closes the keyboard before the progress layer and the network call start.
	 */
	private void doSignIn() {
		hideKeyboard(mEditLoginName);
		signIn();
	}

	/**
	 * Only the password field is ever cleared; failedEditor is not read.
	 */
	private void onFailed(EditText failedEditor, boolean needClearPwd) {
		if (needClearPwd) {
			mEditPwd.setText("");
		}
	}

	/**
	 * Maps sign-in error codes to dialogs or toasts; codes not listed here go to the base class
	 * handler with the same arguments.
	 */
	@Override
	public void onException(int code, HztException exception, int toastStringId) {
		String login_name = (mEditLoginName.getText() != null ? mEditLoginName
				.getText().toString() : "");
		switch (code) {
		case HztException.ACCOUNT_NUMBER_NOT_EXIST:
		case HztException.ACCOUNT_DELETED:
			UiUtils.showDialog(SignInActivity.this,
					getString(R.string.signin_alert_title),
					getString(R.string.signin_alert_account_not_exist_format,
							login_name), R.string.app_ok,
					new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						closeProgressLayer();
					}}
					);
			break;
		case HztException.ACCOUNT_LOGIN_NAME_AND_PASSWORD_NOT_MATCH: {
			// A mismatch for a name other than the last failing one starts a new count for that
			// name.
			if ((lastLoginName == null) || (!login_name.equals(lastLoginName))) {
				wrongPwdCount = 0;
				lastLoginName = login_name;
			}
			wrongPwdCount++;
			// For one name, the first and second mismatches show the failure dialog; the third
			// (count 3, not below 3) shows the forget-password message, and only while the
			// activity is showing.
			if (wrongPwdCount < WRONG_PWD_COUNT_MAX) {
				UiUtils.showDialog(
						SignInActivity.this,
						getString(R.string.signin_alert_title),
						getString(R.string.signin_authorization_failed_format,
								login_name), R.string.app_ok,
						new AppDialog.OnClickListener() {
						@Override
						public void onDialogClick(int nButtonId) {
							closeProgressLayer();
						}}
						
						);
			} else {
				if (isShowing()) {
					UiUtils.showDialog(SignInActivity.this, "提示",
							getString(R.string.signin_alert_forget_password_message), R.string.app_ok,
							new AppDialog.OnClickListener() {
							@Override
							public void onDialogClick(int nButtonId) {
								if (nButtonId == -1){
									closeProgressLayer();
								}
							}});
				}
			}
			break;
		}

		case HztException.ACCOUNT_EMAIL_NOT_BOUND:
			UiUtils.showDialog(
					SignInActivity.this,
					getString(R.string.signin_alert_title),
					getString(R.string.signin_authorization_failed_not_bind_format,
							getString(R.string.str_mobile), login_name),
					R.string.app_ok, new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						closeProgressLayer();
					}}
					);
			break;

		case HztException.ACCOUNT_MOBILE_NOT_BOUND:
			UiUtils.showDialog(
					SignInActivity.this,
					getString(R.string.signin_alert_title),
					getString(R.string.signin_authorization_failed_not_bind_format,
							getString(R.string.str_mobile), login_name),
					R.string.app_ok, new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						closeProgressLayer();
					}
					}
					);
			break;

		// Shows a long toast and keeps the password, since onFailed is told not to clear it.
		case HztException.ACCOUNT_INCORRECT_CLIENT:
			activityToast.show(R.string.signin_alert_wrong_client,
					Toast.LENGTH_LONG);
			onFailed(mEditLoginName, false);
			break;

		// Only button id -1 leads on; it returns to MainBoardActivity, and FLAG_ACTIVITY_CLEAR_TOP
		// clears any activities above an existing instance of it.
		case HztException.ACCOUNT_DISABLED_SCHOOL:
			UiUtils.showDialog(SignInActivity.this,
					getString(R.string.signin_alert_title),
					getString(R.string.signin_alert_not_support), R.string.app_ok,
					new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						if (nButtonId == -1) {
							Intent intent = new Intent(SignInActivity.this,
									MainBoardActivity.class);
							intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				}
					);
			break;

		default:
			super.onException(code, exception, toastStringId);
			break;
		}
	}

	/**
	 * Builds a plain AlertDialog that cannot be dismissed by touching outside; any dismissal runs
	 * onFailed, which clears the password when needClearPwd is true.
	 */
	private void showErrorAlert(String title, String msg,
			final boolean needClearPwd) {
		if (isShowing()) {
			AlertDialog alertDialog = new AlertDialog.Builder(SignInActivity.this)
					.setTitle(title).setMessage(msg)
					.setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onFailed(mEditLoginName, needClearPwd);
				}
			});
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/**
	 * Captures both fields before the progress layer opens, runs the sign-in protocol on a
	 * TaskUtil thread and handles the outcome in the completion callback, where the progress layer
	 * is closed first on every path.
	 */
	private void signIn() {
		final String loginname = mEditLoginName.getText().toString();
		final String pwd = mEditPwd.getText().toString();
		showProgressLayer(getString(R.string.processing_signin));

		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
				AccountProtocol.signIn(loginname, pwd),
				new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int errorCode,
							HztException exception) {
						closeProgressLayer();

						// Error code 0 means success; the other branches handle cancel, an account
						// that is already signed in, and any other error through onException.
						if (errorCode == 0) {
							HztApp.cleanFileServerData();
							// The login name stored here is what setSignlnIcon puts back into the
							// field the next time this screen opens.
							sft.putPrefs(
									"com.torlaren.minhang.yuan.singln_value",
									loginname);
							// The password is stored encrypted under the login name itself as key;
							// AccountImageOnClick looks it up by account name and decrypts it.
							sft.putPrefs(loginname,
									EncryptionUtil.encrypt(pwd));
							// Push handling is initialised and started after the next activity is
							// launched, and this screen finishes so back does not return to it.
							Intent intent = new Intent(SignInActivity.this,
									toActivity != null ? toActivity : MainBoardActivity.class);
							if (toExtra != null) {
								intent.putExtras(toExtra);
							}
							intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SignInActivity.this.startActivity(intent);
							AbstractPushManager.init();
							AbstractPushManager.start();

							SignInActivity.this.finish();
						} else if (errorCode == HztException.STATUS_CANCELED) {
							AccountDao.clean();
						} else if (errorCode == HztException.ACCOUNT_ALREADY_SIGNED_IN) {
							if (!isShowing())
								return;
							Profile me = ProfileDao.getCurrent();
							String fullName = me.getFullName();
							UiUtils.showDialog(SignInActivity.this, "提示", getString(
									R.string.signin_account_already_signed_in,
									fullName), R.string.app_ok,
									new AppDialog.OnClickListener() {
									@Override
									public void onDialogClick(int nButtonId) {
										if (nButtonId == -1) {
											HztNetworkException.isFinishSignIn = true;
											Intent intent = new Intent(
													SignInActivity.this,
													MainBoardActivity.class);
											intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
											SignInActivity.this
													.startActivity(intent);
										}
									}
								}
								);

						} else {
							// Any other error code goes through onException; -1 is passed as the
							// toast string id.
							onException(errorCode, exception, -1);
						}
					}
				});
		// Hands the worker thread to the base activity through registerThread.
		registerThread(thread);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * Load login email/pwd from MONKEY_SIGNIN_PROPERTY_FILE_NAME to UI
	 * 
	 * @return true input values are fine, else false
	 */
	public boolean loadSigninData() {
		boolean isValid = false;
		try {
			Properties properties = new Properties();
			// Opening a missing file throws, and the catch below then leaves the result false, so
			// without the file nothing is filled in.
			InputStream is = HztApp.context
					.openFileInput(MONKEY_SIGNIN_PROPERTY_FILE_NAME);
			properties.load(is);
			is.close();

			String email = properties.getProperty("email", null);
			String pwd = properties.getProperty("pwd", null);
			// Both keys must be present; with only one, neither field is touched and no automatic
			// sign-in happens.
			if ((email != null) && (pwd != null)) {
				mEditLoginName.setText(email);
				mEditPwd.setText(pwd);
				isValid = true;
			}
		} catch (Exception e) {
		}
		return isValid;
	};

	/**
	 * Fills the login name from preferences when the field is still empty, except in add-account
	 * mode, where it stays blank. An empty URL with gender -1 loads the icon of the stored user
	 * id; any other pair is passed straight to ImageLoader.
	 */
	private void setSignlnIcon(String url, int gender) {
		String account_userid = sft.getPrefsStr(
				"com.torlaren.minhang.yuan.singln_userId_value", "");
		String account_name = sft.getPrefsStr(
				"com.torlaren.minhang.yuan.singln_value", "");
		// A name handed over by the intent (re-sign-in, sign-out) stays.
		if (account_name != null && mEditLoginName.length() == 0) {
			if (isModifyAccount == 2) {// 添加账户进入
				mEditLoginName.setText("");
			} else {
				mEditLoginName.setText(account_name);
			}
		}
		// The stored-user lookup can return null, in which case the icon view is left as it is.
		if (TextUtils.isEmpty(url) && gender == -1) {
			User user = UserDao.getUserByID(account_userid);
			if (user != null) {
				ImageLoader.loadUserIcon(signlnIcon, this, user.icon, 3);
			}
		} else {
			ImageLoader.loadUserIcon(signlnIcon, this, url,
					gender);
		}
	}

	/**
	 * Tapping an account in the strip loads its user's icon and fills the login name; with a
	 * non-empty token it also fills the decrypted saved password, otherwise it moves focus to the
	 * password field.
	 */
	private class AccountImageOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// getItem returns the account at that position in the adapter's list.
			Account account = (Account) mAdapter.getItem(position);
			User user = UserDao.getUserByID(account.userid);
			if (user != null) {
				setSignlnIcon(user.icon, user.gender);
			}
			// A stored token decides the path: only then is a saved password restored.
			if (account != null && account.token != null
					&& account.token.length() > 0) {
				if (account.accountString != null
						&& account.accountString.length() > 0) {
					String loginname_text = "";
					if (mEditLoginName.getText() != null) {
						loginname_text = mEditLoginName.getText().toString();
					}
					// Text is set only when it differs, so an unchanged field is not rewritten and
					// the watchers do not fire.
					if (loginname_text.length() > 0
							&& loginname_text.equals(account.accountString)) {
					} else {
						mEditLoginName.setText(account.accountString);
					}
				} else {
					mEditLoginName.setText("");
				}

				// The password key is the account string, matching what signIn wrote after a
				// successful sign-in; an empty value clears the password field.
				String str_pwd = sft.getPrefsStr(account.accountString, "");
				if (str_pwd != null && str_pwd.length() > 0) {
					String text = "";
					if (mEditPwd.getText() != null) {
						text = mEditPwd.getText().toString();
					}
					if (text.length() > 0
							&& text.equals(EncryptionUtil.decrypt(str_pwd))) {
					} else {
						mEditPwd.setText(EncryptionUtil.decrypt(str_pwd));
					}
				} else {
					Log.e("hzt", "密码为空");
					mEditPwd.setText("");
				}
			} else {
				// Without a token, the name is filled and focus moves to the password field for
				// the user to type it.
				if (account != null && account.accountString != null
						&& account.accountString.length() > 0) {
					String loginname_text = "";
					if (mEditLoginName.getText() != null) {
						loginname_text = mEditLoginName.getText().toString();
					}
					if (loginname_text.length() > 0
							&& loginname_text.equals(account.accountString)) {
					} else {
						mEditLoginName.setText(account.accountString);
					}
					showKeyboardDelayed(mEditPwd);
				} else {
					mEditLoginName.setText("");
				}
			}
		}

	}

	/**
	 * Adapter over the accounts from AccountDao; each cell shows the user's icon and a round cover
	 * chosen by ImageUtil from the user's who value.
	 */
	private class AccountGridAdapter extends BaseAdapter {

		private List<Account> accountList;

		private LayoutInflater layoutInflater;

		public AccountGridAdapter() {
			layoutInflater = LayoutInflater.from(SignInActivity.this);
		}

		/**
		 * Clears the previous list and takes a new one from AccountDao, returning its size;
		 * onResume calls it before reading getCount.
		 */
		public int loadAccounts() {
			if (accountList != null) {
				accountList.clear();
			}
			accountList = AccountDao.getAccounts();
			return accountList.size();
		}

		@Override
		public int getCount() {
			return accountList != null ? accountList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return accountList != null ? accountList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the view and its ViewHolder when convertView is given; a cell whose account or
		 * user cannot be found keeps whatever images the reused view already had.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.account_gridview_item, parent, false);
				holder = new ViewHolder();
				holder.userIcon = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.userCover = (ImageView) convertView
						.findViewById(R.id.item_image_cover);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (accountList != null) {
				Account account = accountList.get(position);
				if (account != null) {
					User user = UserDao.getUserByID(account.userid);
					if (user != null) {
						ImageLoader.loadUserIcon(holder.userIcon,
								SignInActivity.this, user.icon, user.gender);

						int bgDrawableId = ImageUtil
								.getUserCoverCircleByUserWho(user.who);
						holder.userCover.setBackgroundResource(bgDrawableId);
					}
				}
			}
			return convertView;
		}

		/**
		 * Caches the two image views of a cell so that findViewById runs only when a cell is
		 * inflated.
		 */
		private class ViewHolder {
			ImageView userIcon;
			ImageView userCover;
		}
	}
}
