/*
 * Builds the signed-in user's main menu screen and launches the screen behind each menu entry.
 * onCreate loads the current profile, wires the header icons and the menu grid, and reads the
 * cached class list; onResume reloads the profile, refreshes the header and classes, and asks the
 * server for unread counts. A grid tap goes to startActivityEntry, which switches on the item's
 * menu type to a launcher helper or opens the GridMenuPicker sub-menu. Class-scoped entries go
 * through selectClassAndGo or handleMedalItem. These build their choices from mClasses, or from
 * the profile's chargeOf ids when mClasses is empty, then launch at once for one choice or show a
 * picker dialog for several. mProfile must be set before any class lookup, because getLocalClasses
 * and getClasses read it.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.UnreadProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.MenuItemAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.grid_item.MenuGridItem;
import com.torlaren.minhang.yuan.ui.widget.GridMenuPicker;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.Arrays;
import java.util.List;

public class MainMenuActivity extends BaseActivity {
	private static final String TAG = MainMenuActivity.class.getSimpleName();

	/**
	 * The only menu status value; it is saved and restored across recreation but not read
	 * elsewhere in this class.
	 */
	private static final int STATUS_MAIN = 1;
	private static final String EXTRA_KEY_CURRENT_MENU_STATUS = "com.torlaren.minhang.menu.status";
	private int menuStatus = STATUS_MAIN;

	private TextView mMainMenuTitleText;
	private TextView mMainMenuTitleNumber;
	private ImageView mTitleIcon;
	private ImageView mSecurityIcon;
	private LinearLayout ll_menu_desc;
	private GridView mGrid_MenuItems;
	private MenuItemAdapter mAdapter;

	private GridMenuPicker mGridSubPicker;
	/**
	 * Current profile, re-read from ProfileDao in onCreate and again in every onResume; most
	 * helpers dereference it without a null check.
	 */
	private Profile mProfile;
	/**
	 * Classes the user can act on, from ClassDao; may be null or empty, in which case the
	 * selection helpers fall back to mProfile.chargeOf.
	 */
	private List<ClassEntity> mClasses;


	/**
	 * Set true only by a successful school-class fetch in getClasses; once true, prepareData reads
	 * classes from the local database instead of the server.
	 */
	private boolean isLoadFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_activity);

		// When the base activity reports that its view setup failed, nothing below runs, and
		// onResume returns early for the same reason.
		if (mInitViewFail) {
			return;
		}

		curTitlePicId = R.drawable.ic_menu;

		// Without a profile the menu has nothing to show, so the screen reports a generic error
		// and closes; finish() here also plays the slide-out animation from the override below.
		mProfile = ProfileDao.getCurrent();
		if (mProfile == null) {
			Toast.makeText(HztApp.context, R.string.err_generic_error_message, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mMainMenuTitleText = (TextView) findViewById(R.id.menu_title_name);
		mMainMenuTitleNumber = (TextView) findViewById(R.id.menu_title_number);
		mTitleIcon = (ImageView) findViewById(R.id.menu_title_user_icon);
		mTitleIcon.setOnClickListener(new UserIconOnClickListener());

		//三角点
		mSecurityIcon = (ImageView) findViewById(R.id.se_qu_enable);

		ll_menu_desc = (LinearLayout) findViewById(R.id.ll_menu_desc);
		// The description strip and the avatar share the same behaviour: both open the home
		// timeline.
		ll_menu_desc.setOnClickListener(new UserIconOnClickListener());


		//设置
		View iv = findViewById(R.id.menu_icon_setting);
		iv.setOnClickListener(new SettingOnClickListener());

		//账号设置
		iv = findViewById(R.id.menu_icon_account);
		iv.setOnClickListener(new AccountManageOnClickListener());

		//消息
		iv = findViewById(R.id.menu_icon_notify);
		iv.setOnClickListener(new NotifyOnClickListener());

		//获得班级
		getLocalClasses();


		mGrid_MenuItems = (GridView) findViewById(R.id.gv_mainmenu);

		mAdapter = new MenuItemAdapter(false);

		mGrid_MenuItems.setAdapter(mAdapter);
		mGrid_MenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuGridItem menuItem = mAdapter.getItem(position);
				if (menuItem != null) {
					startActivityEntry(menuItem);
				}
			}
		});

		// Looked up in onCreate because onBackPressed and showSubMenu use it without a null check.
		mGridSubPicker = (GridMenuPicker) findViewById(R.id.gv_submenu);
	}

	private void setTitleArea() {
		// Passes the full name through EmotionManager rather than setting it directly, so the name
		// is rendered by that helper instead of shown as plain text.
		EmotionManager.dealContent(mMainMenuTitleText, mProfile.getFullName());

		mMainMenuTitleNumber.setText(mProfile.doudouNo);

		ImageLoader.loadUserIcon(mTitleIcon, this, mProfile.icon, mProfile.gender);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mInitViewFail) {
			return;
		}
		// The profile is read again on each resume, so the header, class list and warning icon
		// follow the stored current profile after other screens have changed it.
		mProfile = ProfileDao.getCurrent();
		if (mProfile == null) {
			LogUtils.e("Can't get user's profile, exiting!");
			finish();
		} else {
			setTitleArea();
			// Redraws the grid right away with whatever prepareData loaded; refreshMessageUnread
			// redraws it again once the unread request succeeds.
			prepareData();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			refreshMessageUnread();

			//要根据Profile的属性questionsEnabled判断
			setSecurityNoticeIcon();
		}
	}

	//questionsEnabled判断三角形
	private void setSecurityNoticeIcon() {
		// The warning triangle is hidden only when questionsEnabled is exactly 1; any other value,
		// or a null profile, shows it.
		if (mProfile != null && mProfile.questionsEnabled == 1) {
			mSecurityIcon.setVisibility(View.GONE);

		} else {
			mSecurityIcon.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public void onBackPressed() {
		// An open sub-menu picker takes the back press first, so Back closes the picker and only a
		// second press leaves the screen.
		if (mGridSubPicker.isOpened()) {
			mGridSubPicker.close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_KEY_CURRENT_MENU_STATUS, menuStatus);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 if the key is missing, which is not STATUS_MAIN.
		menuStatus = savedInstanceState.getInt(EXTRA_KEY_CURRENT_MENU_STATUS);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every finish, including the early exits in onCreate and onResume, so each exit
		// plays the left-slide animation.
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}



	private void startActivityEntry(MenuGridItem menuItem) {
		if (menuItem != null) {

			MenuGridItem.MenuItemType type = menuItem.mMenuType;


			switch (type) {

				case HOME:
					startHomeTimelinActivity();
					break;

				case SCHOOL_MANAGE://校务
					startSchoolManageActivity();
					break;

				case NOTIFY:
					startNoticeTimelineActivity();
					break;
				case SECRETARY:
					// If secretaryId is null, startUserTimelineActivity opens nothing, but the
					// service note count below has already been reset to 0.
					String userId = AccountDao.secretaryId;

					//清除小助手未读数
					DictionaryDao.setServiceNoteCount(0);
					startUserTimelineActivity(userId);
					break;
				case MEDAL:
					handleMedalItem();
					break;

				case FAVORITE:
					startFavoriteTimelineActivity();
					break;

				case COMMU_SUB_CHAT:
					startConversationActivity();
					break;

				case COMMU_SUB_FORUM:
					startForumListActivity();
					break;

				case POINT_MULTI:
					showSubMenu(menuItem);
					break;

				case POINT_MY_SUB:
					// Flag 3 is "my credits"; startCreditsActivity turns it into
					// CreditsDetailsActivity with flag 1 and the profile id.
					startCreditsActivity(3);
					break;

				case POINT_TEACHER_SUB:
					startCreditsActivity(1);
					break;

				case POINT_CLASS_SUB:

					startCreditsActivity(2);
					break;
				case POINT_Parents_SUB:
						// Flag 4 goes to ParentsCreditsActivity through startParentCredits, which
						// picks a class id first.
						startParentCredits(4);

					break;

				case DAILY_CHECK_SUB_IN:
					startCheckInActivity();
					break;

				case DAILY_CHECK_SUB_OUT:
					startCheckOutActivity();
					break;

				case DAILY_CHECK_SUB_HEALTH://晨检
					startCheckHealthActivity();
					break;


				case COMMU_MULTI:
					showSubMenu(menuItem);
					break;

				case DAILY_CHECK_MULTI:
					//direct to histroy, if you are teacher
					if (mProfile.isMaster()||mProfile.isAdmin()||mProfile.isFormMaster()) {
						startDailyCheckHistoryActivity();

					} else {


						showSubMenu(menuItem);
					}
					break;

				case CLASS_MANAGER:
					startManagerClassIconAndCover();
					break;

				default:
					break;
			}
		}
	}

	private void startParentCredits( int flag) {
		Intent intent = new Intent(this, ParentsCreditsActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.flag", flag);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// needClassId is true, so the extra receives a ClassEntity id rather than a user id.
		selectClassAndGo(intent,"com.torlaren.minhang.yuan.String",true);




	}

	private void startManagerClassIconAndCover() {
		// Unlike selectClassAndGo, this does not fall back to chargeOf. With no loaded classes, it
		// shows a network-failure message when offline and a no-managed-class message when online.
		if (mClasses != null && mClasses.size() > 0) {
			// The screen shows the class whose user id it is handed.
			selectClassAndGo(new Intent(this, TeacherClassManageActivity.class), "com.torlaren.minhang.class_id", false);
		}else {
			if (!ConnectivityUtil.isNetworkAvailable()) {
				activityToast.show(getString(R.string.view_parent_active_get_failed), Toast.LENGTH_LONG);

			} else {
				activityToast.show(getString(R.string.menu_toast_none_manage_class), Toast.LENGTH_LONG);

			}

		}
	}

	private void startDailyCheckHistoryActivity() {
		Intent intent = new Intent(this, DailyCheckHistoryActivity.class);
		// Type 0 here, next to 1 for check-in and 2 for check-out below, tells the target screen
		// which mode to open in.
		intent.putExtra("com.torlaren.minhang.yuan.Type",0);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		selectClassAndGo(intent, "com.torlaren.minhang.yuan.String",true);
	}

//点名进入1CHECKIN
	private void startCheckInActivity() {
		Intent intent = new Intent(this, CheckInOutActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
		selectClassAndGo(intent, "com.torlaren.minhang.yuan.String",true);

	}
	//点名出去 2
	private void startCheckOutActivity() {
		Intent intent = new Intent(this, CheckInOutActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", 2);
		selectClassAndGo(intent, "com.torlaren.minhang.yuan.String",true);

	}

	//晨检
	private void startCheckHealthActivity() {
		Intent intent = new Intent(this, HealthCheckActivity.class);
		selectClassAndGo(intent, "com.torlaren.minhang.yuan.String",true);

	}
	//是否需要classId
	private void selectClassAndGo(final Intent intent, final String classIdExtra,boolean needClassId) {
		String[] dialogItems = null;
		String[] ids = null;

		int count = 0;
		// mClasses takes priority; every entry becomes a choice and the arrays are not trimmed.
		if (mClasses != null && mClasses.size() > 0) {
			count = mClasses.size();
			if (count > 0) {
				dialogItems = new String[count];
				ids = new String[count];
				ClassEntity ce = null;
				User user=null;


				for (int i = 0; i < count; i++) {
					ce = mClasses.get(i);
					if (needClassId) {
						ids[i] = ce.id;
						dialogItems[i] = ce.name;

					}else {
						user = UserDao.getUserByID(ce.userId);
						dialogItems[i] = user.getFullName();
						ids[i] = user.id;

					}

				}

			}
		} else {
			// With no loaded classes, the profile's chargeOf list, read here as class user ids, is
			// the fallback source.
			if (!mProfile.hasChargeOf()) {
				activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);
				return;
			}

			count = mProfile.chargeOf.size();
			if (count > 0) {

				dialogItems = new String[count];
				ids = new String[count];
				int n = 0;

				for (int i = 0; i < count; i++) {
					String classUserId = mProfile.chargeOf.get(i);
					if (needClassId) {
						// A chargeOf id with no matching ClassEntity is skipped, so n can end
						// below count. Example: 3 ids where only 2 resolve gives n = 2, the arrays
						// are trimmed to 2, and a two-item dialog is shown. If only 1 resolves,
						// the activity starts directly.
						ClassEntity classEntity = ClassDao.getClassByUserId(classUserId);
						if (classEntity != null) {
							dialogItems[n] = classEntity.name;
							ids[n] = classEntity.id;
							n++;
						}

					}else {
						User user = UserDao.getUserByID(classUserId);
						dialogItems[n] = user.getFullName();
						ids[n] = user.id;
						n++;

					}


				}
				// count is reset to the number of usable entries, so the branch below decides on
				// resolved classes rather than raw chargeOf size.
				count = n;
				dialogItems = Arrays.copyOf(dialogItems, n);
				ids = Arrays.copyOf(ids, n);
			}
		}
		if (count == 0) {
			activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);
		} else if (count == 1) {
			intent.putExtra(classIdExtra, ids[0]);
			startActivity(intent);
		} else {
			// Copied to a final local so the dialog callback can index it with the tapped
			// position.
			final String[] finalIds = ids;
			if (dialogItems != null) {
				showListDialog(dialogItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						intent.putExtra(classIdExtra, finalIds[which]);
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Only non-masters get medal handling; for masters this item does nothing. Choices are class
	 * user ids from mClasses or chargeOf, resolved to users, with the same zero/one/many rule as
	 * selectClassAndGo.
	 */
	private void handleMedalItem() {
		if (!mProfile.isMaster()) {
			String[] dialogItems = null;
			String[] userIds = null;

			int count = 0;
			if (mClasses != null && mClasses.size() > 0) {
				count = mClasses.size();
				if (count > 0) {
					dialogItems = new String[count];
					userIds = new String[count];
					String classId = null;
					User user = null;
					for (int i = 0; i < count; i++) {
						classId = mClasses.get(i).userId;
						user = UserDao.getUserByID(classId);
						dialogItems[i] = user.getFullName();
						userIds[i] = user.id;
					}
				}
			} else {
				if (mProfile.chargeOf != null && mProfile.chargeOf.size() > 0) {
					count = mProfile.chargeOf.size();
					if (count > 0) {
						dialogItems = new String[count];
						userIds = new String[count];
						String classId = null;
						User user = null;
						for (int i = 0; i < count; i++) {
							classId = mProfile.chargeOf.get(i);
							user = UserDao.getUserByID(classId);
							// This branch labels entries with user.name, while the mClasses branch
							// above uses getFullName().
							dialogItems[i] = user.name;
							userIds[i] = user.id;
						}
					}
				} else {
					activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);
					return;
				}
			}
			if (count == 0) {
				activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);
			} else if (count == 1) {
				issueMedals(userIds[0]);
			} else {
				final String[] ids = userIds;
				if (dialogItems != null) {
					showListDialog(dialogItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Classes are reloaded from the database when a choice is tapped, and
							// the medal screen opens only if that reload gives a non-null list.
							// The id itself still comes from the ids captured when the dialog was
							// built.
							getLocalClasses();
							if(mClasses != null){
								issueMedals(ids[which]);
							}
						}
					});
				}
			}
		}
	}

	private void startHomeTimelinActivity() {
		Intent intent = new Intent(this, HomeTimelineActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing home timeline instance and removes
		// screens above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void startSchoolManageActivity() {
		Intent intent = new Intent(this, SchoolManageActivity.class);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}


	private void startConversationActivity() {
		Intent intent = new Intent(this, ChatListActivity.class);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);

	}
//论坛论坛界面
	private void startForumListActivity() {
		Intent intent = new Intent(this, ForumListActivity.class);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);

	}

	//小助手
	private void startUserTimelineActivity(String userId) {
		if (userId != null) {
			Intent intent = new Intent(this, UserTimelineActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.String", userId);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
		}
	}

	//通知
	private void startNoticeTimelineActivity() {
		Intent it = new Intent(this, UserTimelineActivity.class);
		Profile pf = ProfileDao.getCurrent();
		// The post unread count is cleared before the school lookup, so it is reset even when no
		// school is found and nothing opens.
		DictionaryDao.setPostUnreadCount(0);
		if (pf.getCurrentSchoolId() != null) {
			School school = SchoolDao.getSchoolByID(pf.getCurrentSchoolId());
			if (school != null) {
				it.putExtra("com.torlaren.minhang.yuan.String", school.userId);
				// Note.NotesFromPost selects the school notice timeline for the school's user id.
				it.putExtra("com.torlaren.minhang.yuan.Int", Note.NotesFromPost);
				startActivityWithTitle(it, curTitle, curTitlePicId);
			}
		}
	}

	//用菜单样式的sub界面
	private void showSubMenu(MenuGridItem item) {
		// A multi item with several children opens the picker; with exactly one child, that child
		// is dispatched directly as if tapped; with none, nothing happens.
		if (item.getSubItemCount() > 1) {
			mGridSubPicker.setItems(item.getSubItemAsArray());
			mGridSubPicker.setItemOnClickListener(new MenuItemOnClickListener());
			mGridSubPicker.open();
		} else if (item.getSubItemCount() == 1) {
			startActivityEntry(item.getSubItemAt(0));
		}
	}

	//收藏

	private void startFavoriteTimelineActivity() {
		Intent intent = new Intent(this, UserTimelineActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.String", mProfile.id);
		// Note.NotesFromFavorite selects the favorites timeline, keyed by the current profile's id.
		intent.putExtra("com.torlaren.minhang.yuan.Int", Note.NotesFromFavorite);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	//区分参数
	private void startCreditsActivity(int flag) {
		//点击积分成长页面跳转
		//我的积分页面
		if(flag == 3){
			Intent intent = new Intent(this, CreditsDetailsActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.flag", 1);
			intent.putExtra("com.torlaren.minhang.yuan.String",mProfile.id);
			startActivityWithTitle(intent,curTitle,curTitlePicId);

		}

		//班级积分页面
		else if(flag == 2){
			Intent intent = new Intent(this, CreditsActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.flag", flag);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
		}
		//老师个人积分页面
		else if(flag == 1 ){
			Intent intent = new Intent(this, CreditsActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.flag", flag);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
		}
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);


	}



	

	private void issueMedals(String classId) {

		Intent intent = new Intent(this, StudentSelectActivity.class);
		intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", classId);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
	}

	/**
	 * The dialog listener receives the tapped row index, which matches the position in items and
	 * in the caller's parallel id array; Cancel has no listener and only dismisses.
	 */
	private void showListDialog(final String[] items, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(this).setAdapter(new ArrayAdapter<String>(this, R.layout.common_string_menu_item, R.id.menu_item_text, items), onClickListener)
				.setNegativeButton(getString(R.string.common_cancel), null).show();
	}

	private void prepareData() {
		//从数据库中取
		if (isLoadFinished) {
			getLocalClasses();
			//从服务器加载
		} else {
			getClasses();
		}
	}

	private void getLocalClasses() {
		if (mProfile.isManagingSchool()) {
			mClasses = ClassDao.getSchoolClasses(true);
		} else {
			mClasses = ClassDao.getMyClasses(true);
		}
	}

	private void getClasses() {
		if (mProfile.isManagingSchool()) {
			// The cached list is loaded right away so the menu works while the fetch runs, and it
			// is replaced when the fetch completes.
			mClasses = ClassDao.getSchoolClasses(true);

			TaskUtil.TaskThread t = TaskUtil.executeProtocol(ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId()), new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int statusCode, HztException e) {
					// Status 0 is success. Failure clears isLoadFinished, so the next resume
					// fetches again, and hands the error to the base onException.
					if (statusCode == 0) {
						mClasses = ClassDao.getSchoolClasses(true);
						isLoadFinished = true;
					} else {
						isLoadFinished = false;
						onException(statusCode, e, -1);
					}
				}
			});
			registerThread(t);
		} else {
			// This path never sets isLoadFinished, so prepareData fetches from the server on every
			// resume for users who do not manage a school.
			TaskUtil.TaskThread t = TaskUtil.executeProtocol(ClassProtocol.getFetchMyClassProtocol(), new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int statusCode, HztException e) {
					if (statusCode == 0) {
						mClasses = ClassDao.getMyClasses(true);
					} else {
						// After a failed fetch mClasses is null, so the class-selection helpers
						// use the profile's chargeOf list instead.
						mClasses = null;
						onException(statusCode, e, -1);
					}
				}
			});
			registerThread(t);
		}
	}

	private void refreshMessageUnread() {
		TaskUtil.TaskThread t = TaskUtil.executeProtocol(new UnreadProtocol(), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int statusCode, HztException e) {
				// Success only triggers a grid redraw, so the menu items are rendered again with
				// the updated counts.
				if (statusCode == 0) {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				} else {
					onException(statusCode, e, -1);
				}
			}
		});
		registerThread(t);
	}

	private class UserIconOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startHomeTimelinActivity();
		}
	}


	private class NotifyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(MainMenuActivity.this, ActivityActivity.class);
			startActivityWithTitle(it, curTitle, curTitlePicId);

		}
	}

	private class AccountManageOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(MainMenuActivity.this, AccountManageActivity.class);
			startActivityWithTitle(it, curTitle, curTitlePicId);
		}
	}

	private class SettingOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainMenuActivity.this, SettingActivity.class);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
			overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
		}
	}

	private class MenuItemOnClickListener implements GridMenuPicker.MenuItemOnClickListener {
		@Override
		public void onClick(GridMenuPicker menu, Object item, int position) {
			// The picker is closed before dispatch, so when the picked item is itself a multi
			// item, showSubMenu can reopen the picker with that item's children.
			mGridSubPicker.close();
			startActivityEntry((MenuGridItem) item);
		}
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean handled = false;
		// Only pushes with a non-empty chat id or topic id are handled here, by refreshing unread
		// counts; for any other push this returns false.
		if ((push.chatId != null && push.chatId.length() > 0) || (push.topicId != null && push.topicId.length() > 0)) {
			refreshMessageUnread();
			handled = true;
		}
		return handled;
	}
}
