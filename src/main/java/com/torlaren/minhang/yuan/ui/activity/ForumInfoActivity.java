/*
 * Shows a forum's name, icon, description and member count, and lets a profile that can manage the
 * forum edit or delete it. onCreate reads the forum id from the launching intent, loads the forum
 * and the edit permission, and then builds the title bar and rows. Description and icon edits come
 * back through onActivityResult into mForumDesc and mFilePath, which isDoneButtonEnabled checks
 * against the stored forum to detect unsaved changes. Saving and deleting run a ForumProtocol
 * through TaskUtil, register the returned thread and show a loading layer that the completion
 * callback closes. onResume reloads the forum to notice member-count changes made on the members
 * screen.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ForumDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ForumProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;

public class ForumInfoActivity extends BaseActivity {

	/**
	 * Forum id from the intent extra. When it is null, onCreate finishes before any view is built,
	 * so the other methods assume it is set.
	 */
	private String mForumId;

	/**
	 * Working copy of the description that doUpdate sends. It starts as the stored value and is
	 * replaced by the editor result; it is not read back from mDecs.
	 */
	private String mForumDesc;

	/**
	 * Local path of a newly chosen icon. Null means the icon is unchanged, and any non-empty value
	 * counts as an unsaved edit.
	 */
	private String mFilePath;

	/**
	 * Snapshot from ForumDao, reloaded in onResume, so name and description comparisons use the
	 * latest stored values.
	 */
	private Forum mForum;

	private RoundedCornersImage mIcon;
	private EditText mEditName;
	private TextView mDecs;
	private TextView mMemberCount;
	
	private Button mDeleteBtn;

	/**
	 * Computed once in onCreate, and it gates the done button, the editable rows and the delete
	 * button.
	 */
	private boolean canEdit;
	
	public static final String EXTRA_UPDATE_FORUM = "com.torlaren.minhang.forum_updated";
	/**
	 * Put into the result intent with the value true only after a successful delete.
	 */
	public static final String EXTRA_DELETE_FORUM = "com.torlaren.minhang.forum_deleted";
	/**
	 * Last member count seen. Zero means nothing is recorded yet, so a count that really is zero
	 * is stored again on the next resume without being flagged.
	 */
	private int memberCount = 0;
	/**
	 * Set when the member count changes between resumes. It lets the done button close the screen
	 * even when no field was edited.
	 */
	private boolean memberChangeed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_info_activity);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mForumId = extras.getString("com.torlaren.minhang.yuan.String");
		}

		if (mForumId == null) {
			finish();
		} else {
			mForum = ForumDao.getObject(mForumId);

			Profile profile = ProfileDao.getCurrent();
			// Both initTitle and setViews read canEdit, so it must be set before either runs.
			canEdit = profile != null && profile.canManageForum(mForumId);

			initTitle();
			mFilePath = null;
			setViews();
		}

	}

	private void initTitle() {
		curTitle = getString(R.string.forum_info);
		TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
		titleBar.setText(curTitle);

		RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
		TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
		mBackLabel.setText(getString(R.string.common_back));

		mBackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The done button exists only for editors; other users see a read-only screen.
		if (canEdit) {
			RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
			mRightContainer.setVisibility(View.VISIBLE);
			TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
			mRightBtn.setText(getString(R.string.common_done));

			mRightContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (canEdit) {
						// Unsaved edits are saved first. Otherwise a member change just leaves,
						// because onBackPressed then finds no edits and goes back normally. With
						// neither, a toast is shown.
						if (isDoneButtonEnabled()) {
							doUpdate();
						} else if (memberChangeed) {
							onBackPressed();
						} else {
							activityToast.show("没有任何修改", Toast.LENGTH_LONG);
						}
					}
				}
			});
		}
	}

	private void setViews() {
		View view = findViewById(R.id.forum_name);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_name);
		mEditName = (EditText) view.findViewById(R.id.setting_edit_value);
		mEditName.setEnabled(canEdit);
		mEditName.setText(mForum.name);
		mEditName.addTextChangedListener(new EmotionTextWatcher(mEditName, null));
		ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
		if (canEdit) {
			mEditName.setHint(R.string.forum_name_placeholder);
			ivArrow.setVisibility(View.VISIBLE);
		} else {
			ivArrow.setVisibility(View.INVISIBLE);
		}

		View mSetPicture = findViewById(R.id.forum_icon);
		((TextView) mSetPicture.findViewById(R.id.setting_icon_key)).setText(R.string.forum_icon);
		mIcon = (RoundedCornersImage) mSetPicture.findViewById(R.id.iv_forum_icon);
		// Loads the stored icon as a thumbnail, with the default forum icon as the placeholder.
		ImageLoader.load(DownloadedImageManager.getInstance(), mForum.icon, ImageProtocol.Shrink.THUMBNAIL, mIcon, this, R.drawable.forum_default_icon);
		ivArrow = (ImageView) mSetPicture.findViewById(R.id.icon_item_arrow);

		if (canEdit) {
			ivArrow.setVisibility(View.VISIBLE);
			mSetPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseImage();
				}
			});
		} else {
			ivArrow.setVisibility(View.INVISIBLE);
		}

		view = findViewById(R.id.forum_desc);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_detail);
		mDecs = (TextView) view.findViewById(R.id.setting_text_value);
		// Seeds the working description so that editDesc pre-fills the editor and doUpdate sends
		// the unchanged text when only other fields were edited.
		mForumDesc=mForum.desc;
		mDecs.setText(mForumDesc);
		ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
		if (canEdit) {
			mDecs.setHint(R.string.forum_detail_placeholder);
			ivArrow.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editDesc();
				}
			});

		} else {
			ivArrow.setVisibility(View.INVISIBLE);
		}

		view = findViewById(R.id.forum_member_count);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_member);
		mMemberCount = (TextView) view.findViewById(R.id.setting_text_value);
		// Shows the raw number for now; onResume replaces it with the formatted member-count
		// string.
		mMemberCount.setText(String.valueOf(mForum.memberCount));
		mMemberCount.setEnabled(false);
		ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
		ivArrow.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard first, since the name field may still hold focus when the
				// members screen opens.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0); // 强制隐藏键盘
				}
				 Intent intent = new Intent(ForumInfoActivity.this, ForumMembersActivity.class);
				 intent.putExtra("com.torlaren.minhang.yuan.String", mForumId);
				 startActivityWithTitle(intent, curTitle);
			}
		});
		
		mDeleteBtn = (Button) findViewById(R.id.btn_delete);
		if (canEdit) {
			mDeleteBtn.setVisibility(View.VISIBLE);
			mDeleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UiUtils.showDialog(ForumInfoActivity.this, "提示", getResources().getString(R.string.forum_delete_confirm), R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
						@Override
						public void onDialogClick(int nButtonId) {
							// Only the confirming button (BUTTON1) deletes; any other choice just
							// closes the dialog.
							if (nButtonId == DialogInterface.BUTTON1) {
								doDelete();
							}
						}
					});
				}
			});
		} else {
			mDeleteBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Example: the first resume stores 5 as memberCount. After returning from the members
		// screen with 4, memberChangeed becomes true and 4 is stored.
		mForum = ForumDao.getObject(mForumId);
		if (memberCount == 0) {
			memberCount = mForum.memberCount;
		} else if (mForum.memberCount != memberCount) {
			memberChangeed = true;
			memberCount = mForum.memberCount;
		}
		mMemberCount.setText(getString(R.string.forum_member_count, mForum.memberCount));
	}

	@Override
	public void onBackPressed() {
		// Unsaved edits need a confirmation before they are discarded. Confirming finishes with a
		// slide-right animation; cancelling keeps the screen open.
		if (isDoneButtonEnabled()) {
			UiUtils.showDialog(this, "提示", getResources().getString(R.string.forum_cancel_create_confirm), R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
				@Override
				public void onDialogClick(int nButtonId) {
					if (nButtonId == DialogInterface.BUTTON1) {
						finish();
						overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
					}
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	private boolean isDoneButtonEnabled() {
		boolean enabled = false;
		if (canEdit) {
			// A name counts as changed only if it is non-empty and differs from the stored name.
			// For example, clearing "A" to "" does not count as a change.
			if (mEditName.getText() != null && mEditName.getText().length() > 0 && !mEditName.getText().toString().equals(mForum.name)) {
				enabled = true;
			} else if (mFilePath != null && mFilePath.length() > 0) {
				enabled = true;
			} else if (mDecs.getText() != null && mDecs.getText().length() > 0 && !mDecs.getText().toString().equals(mForum.desc)) {
				enabled = true;
			}
		}
		return enabled;
	}

	private void doUpdate() {

		// Sends the current name, the working description and mFilePath, which is null when the
		// icon was not changed. It is reached only when isDoneButtonEnabled returned true.
		ForumProtocol protocol = ForumProtocol.setForumProfile(mForumId, mEditName.getText().toString(), mForumDesc, mFilePath);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int code, HztException exception) {
				closeLoadingLayer();
				// Success finishes without setting a result. Duplicate-name, 400, 403 and 404
				// codes get specific toasts, and any other code goes to onException.
				if (code == 0) {
					finish();
				} else if (code == HztException.FORUM_NAME_DUPLICATE) {
					activityToast.show(R.string.Forum_Error_Name_Duplicate, Toast.LENGTH_SHORT);
				} else if (code == 400) {
					activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
				} else if (code == 403) {
					activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
				} else if (code == 404) {
					activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
				} else {
					onException(code, exception, -1);
				}
			}
		});

		// The callback calls closeLoadingLayer, so the layer shown here stays up until the
		// protocol completes.
		registerThread(thread);
		showLoadingLayer();
	}
	
	private void doDelete() {
		ForumProtocol protocol = ForumProtocol.deleteForum(mForumId);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				closeLoadingLayer();
				// On success, RESULT_OK with EXTRA_DELETE_FORUM lets the caller drop the deleted
				// forum.
				if (code == 0) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DELETE_FORUM, true);
					setResult(RESULT_OK, intent);
					finish();
				} else if (code ==404) {
					activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
				} else {
					onException(code, exception, -1);
				}
			}
		});

		registerThread(thread);
		showLoadingLayer();
	}

	public void editDesc() {
		Intent intent = new Intent(this, MultilineEditorActivity.class);
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.title_text", getString(R.string.forum_detail));
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.hint_text", getString(R.string.forum_desc_placeholder));
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.input_text", mForumDesc);
		// The editor is pre-filled with the working description and limited to 140 characters.
		intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.text_max_length", 140);
		// REQUEST_MULTILINE_INPUT must match the description case in onActivityResult.
		startActivityForResult(intent, REQUEST_MULTILINE_INPUT);
	}

	private void chooseImage() {
		Intent intent = new Intent(this, ImageChooseActivity.class);
		// Asks the chooser for an icon-type image; the chosen path comes back in onActivityResult.
		intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_ICON);
		// REQUEST_CHOOSE_IMAGE must match the image case in onActivityResult.
		startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE, curTitle, curTitlePicId);
	}

	private void updateIcon() {
		// Decodes the local file at medium size. A null or recycled bitmap leaves the old icon on
		// screen, but mFilePath stays set, so a later save still sends the file.
		Bitmap icon = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), mFilePath, ImageProtocol.Shrink.MEDIUM);
		if (icon != null && !icon.isRecycled()) {
			mIcon.setImageBitmap(icon);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// image chosen
			case REQUEST_CHOOSE_IMAGE:

				if (resultCode == RESULT_OK && data != null) {
					// Cancelled or empty results leave mFilePath unchanged, so an earlier choice
					// survives a second, cancelled pick.
					mFilePath = data.getStringExtra("com.torlaren.minhang.yuan.String");
					updateIcon();
				}
				break;
			// description edited
			case REQUEST_MULTILINE_INPUT:
				if (resultCode == RESULT_OK && data != null) {
					// Updates the working copy that doUpdate sends and refreshes mDecs, whose text
					// isDoneButtonEnabled compares with the stored description.
					mForumDesc = data.getStringExtra("com.torlaren.minhang.yuan.String");
					EmotionManager.dealContent(mDecs, mForumDesc);
				}
				break;
		}
	}

}
