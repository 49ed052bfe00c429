/*
 * Shows either the students of one class or the staff of a school, depending on the integer mode
 * extra read in onCreate (0 is normal staff, 1 is students, 2 is HQ staff). onCreate resolves the
 * class or school id from the extras and the current profile, then wires the title bar, buttons,
 * list and footer. Each onResume refreshes the list. Staff mode runs a server staff fetch and then
 * reloads the adapter's staff. Student mode loads rows on a task thread, then fetches from the
 * server and loads once more. Delete, add-staff and email actions run protocols on registered task
 * threads behind the loading layer, and their completions refresh the shared adapter and the count
 * text through updateUi.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.StudentsAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StudentListActivity extends BaseActivity {
	
	
	/**
	 * Toggled by the edit button and pushed into the adapter; while true, row clicks do nothing.
	 */
	private boolean isInDeleteMode;
	
	/**
	 * Set only in student mode, from the class found for the String extra; used by student load,
	 * fetch, invite, delete and add requests.
	 */
	public String classId;
	/**
	 * Raw String extra; in student mode the class is looked up by it, and that user's full name
	 * becomes the class label.
	 */
	private String clsUserId;
	private ListView mListView;
	private TextView mBtnSendEmail;
	private Button mBtnEditStudent;
	private Button mBtnAddStudent;
	private AlertDialog deleteConfirmDialog;
	
	private View back_btn;
	private TextView titleBar; 
	
	private TextView rightTv;
	private View rightBtn;
	
	/**
	 * Possible values of mOpState, taken from the Int extra; any other value matches neither the
	 * student nor the staff mode.
	 */
	public static final int STATE_STAFF_MANAGE = 0;
	public static final int STATE_STUDENT_MANAGE = 1;
	public static final int STATE_STAFF_MANAGE_HQ = 2;
	
	private String schoolId;
	private User user;
	
	private PopupWindow mPopupWindow;
	/**
	 * Written by the add-staff popup buttons (2, 3, 4 or 5) just before startAddStaffActivity
	 * sends it as the Int extra.
	 */
	private int addStaffType;
	
	private View sendEmailView;
	private AlertDialog sengdEmailDialog;
	/**
	 * Result code from the add-student screen that makes this activity finish as well.
	 */
	public static final int ACTIVITY_RESULT_DELETED = 2;
	private static final int ADD_STUDENT_ACTIVITY_REQUEST = 1;
	
	private View mStudentContentLayout;
	
	private View footerView;
	private TextView backLabelText;
	
	/**
	 * Must run after mOpState is set, since the title and the right button depend on the mode. In
	 * staff mode the content layout starts INVISIBLE and is shown only when a staff fetch
	 * completes.
	 */
	private void setTitleStub() {
		
		if (isStaffType()) {
			curTitle = getString(R.string.staff_manage);
		} else if (isStudentType()) {
			curTitle = getString(R.string.stu_list_title);
		}
		
		titleBar = (TextView)findViewById(R.id.title_bar_name);
		titleBar.setText(curTitle);
		back_btn = (View) findViewById(R.id.re_common_cancel);
		ImageView backArrow  = (ImageView) findViewById(R.id.btn_back_img);
		backLabelText = (TextView) findViewById(R.id.back_label_text);
		back_btn.setVisibility(View.VISIBLE);
		backArrow.setVisibility(View.VISIBLE);
		
		rightBtn = findViewById(R.id.re_right_container);
		rightTv = (TextView) findViewById(R.id.title_right_bar);
		
		mStudentContentLayout = findViewById(R.id.student_content_layout);
		
		if (isStaffType()) {
			rightBtn.setVisibility(View.VISIBLE);
			rightTv.setText("添加");
			mStudentContentLayout.setVisibility(View.INVISIBLE);
		}
		
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (isStaffType())
					showPopupWindow();
			}
		});
		back_btn.setVisibility(View.VISIBLE);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StudentListActivity.this.onBackPressed();
			}
		});
		
	}
	
	/**
	 * The listeners touch mAdapter only when clicked, so they can be wired before the adapter is
	 * created near the end of onCreate.
	 */
	private void setAddButtonStub() {
		mBtnAddStudent = (Button) findViewById(R.id.stu_list_add_student);
		mBtnEditStudent =(Button) findViewById(R.id.stu_list_edit);
		
		if (isStudentType()) {
			mBtnAddStudent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HztApp.clickEReport("添加学生");
					Intent it = new Intent(StudentListActivity.this, AddClassActivity.class);
					// Opens the add screen in student mode (Int extra 1) for this class, with a
					// request code so that a deleted result finishes this list too.
					it.putExtra("com.torlaren.minhang.yuan.Int", 1);
					it.putExtra("com.torlaren.minhang.yuan.String", classId);
					startActivityForResultWithTitle(it,ADD_STUDENT_ACTIVITY_REQUEST,curTitle);
				}
			});
			
			mBtnEditStudent.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					isInDeleteMode = !isInDeleteMode;
					
					if (isInDeleteMode) {
						mBtnEditStudent.setText(R.string.common_done);
					} else {
						mBtnEditStudent.setText(R.string.stu_list_edit);
					}
					
					mAdapter.setDeleteMode(isInDeleteMode);
					mAdapter.notifyDataSetChanged();
					
				}
			});
			
			// Sets the starting visibility only; updateUi applies the same permission rule again
			// on every refresh.
			if (pf.canEditStudent() || user.isTeacher()) {
				setEditAndAddButtonVisibility(true);
			} else {
				setEditAndAddButtonVisibility(false);
			}
			
		} else if (isStaffType()) {
			// Staff are added through the title-bar popup, so only the edit button is kept here;
			// updateUi still hides it when the list is empty.
			mBtnAddStudent.setVisibility(View.GONE);
			
			mBtnEditStudent.setText(R.string.stu_list_edit);
			mBtnEditStudent.setVisibility(View.VISIBLE);
			mBtnEditStudent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isInDeleteMode = !isInDeleteMode;
					
					if (isInDeleteMode) {
						mBtnEditStudent.setText(R.string.common_done);
					} else {
						mBtnEditStudent.setText(R.string.stu_list_edit);
					}
					mAdapter.setDeleteMode(isInDeleteMode);
					mAdapter.notifyDataSetChanged();
					
				}
			});
		}
	}
	
	private void setEditAndAddButtonVisibility(boolean isVisible) {
		if (isVisible) {
			mBtnAddStudent.setVisibility(View.VISIBLE);
			mBtnEditStudent.setVisibility(View.VISIBLE);
		} else {
			mBtnAddStudent.setVisibility(View.GONE);
			mBtnEditStudent.setVisibility(View.GONE);
		}
	}

	/**
	 * Finishes early when there is no current profile, no extras, or (in student mode) no class
	 * for the given id. A missing Int extra leaves mOpState at -1, so neither mode branch runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_list_activity);
		
		
		if (mInitViewFail) {
			return;
		}
		
		mProfile = ProfileDao.getCurrent();
		
		Bundle extra = getIntent().getExtras();
		pf = ProfileDao.getCurrent();
		
		if (pf == null) {	
			finish();
			return;
		}
		// The user record of the logged-in profile; its teacher flag decides edit rights and which
		// student delete protocol runs.
		user=UserDao.getUserByID(mProfile.id);
		
		if (extra != null) {
			mOpState = extra.getInt("com.torlaren.minhang.yuan.Int", -1);
			String userId = extra.getString("com.torlaren.minhang.yuan.String");
			clsUserId=userId;
			if (isStudentType()){
				mClass = ClassDao.getClassByUserId(userId);
				if (mClass == null) {
					finish();
					return;
				}
				classId = mClass.id;
			}
			
			if (isStaffType()) {
				// HQ mode uses the profile's own schoolId only for HQ profiles; all other staff
				// cases use the profile's current school.
				if (isHQStaffType() && pf.isFromHq) {
					schoolId = pf.schoolId;
				} else {
					schoolId = pf.getCurrentSchoolId();
				}
			}
			
		} else {
			
			finish();
			
			return;
		}
		
		
		
		setTitleStub();
		mTextStuCount = (TextView) findViewById(R.id.stu_list_student_count);
		// Shows the loading label until updateUi replaces it with the formatted count.
		mTextStuCount.setText(R.string.loading_label);
		mTextListEmpty = (TextView)findViewById(R.id.stu_list_empty_text);
		
		mListView = (ListView) findViewById(R.id.students_list);
		// A row opens the profile editor only when its "user" entry exists and that user is found
		// locally; student mode also passes the class id.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isInDeleteMode) {
					// don't do anything if it's in delete mode
				} else {
					Map<String, Object> itemData = (Map<String, Object>) mAdapter.getItem(position);
					StudentsAdapter.AdapterData ad = null;
					
					if (itemData != null)
						ad = (StudentsAdapter.AdapterData) itemData.get("user");
					
					if (ad != null) {
						User u = UserDao.getUserByID(ad.userId);
						
						if (u != null) {
							Intent it = new Intent(StudentListActivity.this, EditStudentProfileActivity.class);
							it.putExtra("com.torlaren.minhang.medal_grid.student_id", ad.userId);
							
							if (isStudentType())
								it.putExtra("com.torlaren.minhang.class_id", classId);
							
							// The result comes back through the base class, because only
							// ADD_STUDENT_ACTIVITY_REQUEST is handled here.
							startActivityForResult(it, REQUEST_UPDATE_NAME);
						}
					}
				}	
			}
		});
		setAddButtonStub();

		if(isStudentType()){
			mTextClass=(TextView) findViewById(R.id.stu_list_class);
			mTextClass.setVisibility(View.VISIBLE);			
			// The class label shows the full name of the user behind clsUserId, passed through
			// EmotionManager for display.
			EmotionManager.dealContent(mTextClass,  UserDao.getUserByID(clsUserId).getFullName());

		}
		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		addFooterView();
		mAdapter = new StudentsAdapter(this,mOpState);
		mListView.setAdapter(mAdapter);	
		
		toastTv = (TextView) findViewById(R.id.toastLetter); 
		// The back label names the screen the user came from, based on the mode.
		if (isStudentType()){
			backLabelText.setText(getString(R.string.common_created_class));
		}else{
			backLabelText.setText(getString(R.string.tab_title_work));
		}
		
	}

	/**
	 * Inflated with the application context and no parent; its email button opens the send-email
	 * popup.
	 */
	private void addFooterView() {
		footerView = LayoutInflater.from(HztApp.context).inflate(R.layout.student_list_bottom, null);

		mBtnSendEmail=(TextView) footerView.findViewById(R.id.stu_list_button_email);
		mBtnSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 showSendEmailDialog();
			}
		});
		
		mListView.addFooterView(footerView);
	}
	
	
	/**
	 * Runs on every return to the screen, so the list reloads after the add and edit screens
	 * close.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isStaffType())
			fetchStaff();
		else
			loadStudent(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request or result code is left to the base class.
		if (requestCode == ADD_STUDENT_ACTIVITY_REQUEST && resultCode == ACTIVITY_RESULT_DELETED) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * In HQ mode nothing is fetched unless the current profile is from HQ, so the content layout
	 * stays invisible. On any result code the completion still reloads the adapter's staff and
	 * shows the layout, after any error has gone to onException.
	 */
	private void fetchStaff() {
		
		if (isHQStaffType()) {
			
			Profile mProfile=ProfileDao.getCurrent();
			
			if (mProfile.isFromHq) {
				TaskUtil.TaskThread thread = TaskUtil.executeProtocol(UserProtocol.getSchoolHQStaffProtocol(pf.schoolId), new TaskUtil.ProtocolCompletion() {
					
					@Override
					public void onComplete(int code, HztException ex) {
						closeLoadingLayer();
						
						if (code == 0) {
							
						} else {
							StudentListActivity.this.onException(code, ex, -1);
						}
						
						mAdapter.loadStaff(schoolId);
						mAdapter.notifyDataSetChanged();
						
						mStudentContentLayout.setVisibility(View.VISIBLE);
						
						updateUi();
					}
				});	

				// The loading layer is shown right after the thread is started; the completion
				// closes it first thing.
				showLoadingLayer();	
				
				registerThread(thread);
			}
		} else if (isNormalStaffType()) {
			
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(UserProtocol.getSchoolStaffProtocol(), new TaskUtil.ProtocolCompletion() {
				
				@Override
				public void onComplete(int code, HztException ex) {
					closeLoadingLayer();
					
					if (code == 0) {
						
					} else {
						StudentListActivity.this.onException(code, ex, -1);
					}
					
					mAdapter.loadStaff(schoolId);
					mAdapter.notifyDataSetChanged();
					
					mStudentContentLayout.setVisibility(View.VISIBLE);
					
					updateUi();
				}
			});
			
			showLoadingLayer();	
			
			registerThread(thread);
			
		}
	}
	
	/**
	 * Replaced on the task thread by the adapter's loadData result and read back in the
	 * completion, which gives the adapter a fresh copy.
	 */
	private List<Map<String, Object>> mStudentList = new ArrayList<Map<String,Object>>();

	private Profile pf;
	private TextView mTextClass;

	private int mOpState = -1;

	private StudentsAdapter mAdapter;

	private TextView mTextStuCount;

	private TextView mTextListEmpty;	
	
	
	private ClassEntity mClass;

	private Profile mProfile;

	private TextView toastTv;

	private TitleActionBar mTitleActionBar;

	
	/**
	 * With localOnly false, a finished load starts a server fetch, and a successful fetch calls
	 * back with true, which ends the chain. Example: onResume calls loadStudent(false), the rows
	 * are shown, then fetchStudents succeeds, then loadStudent(true) shows the rows again and
	 * stops.
	 */
	private void loadStudent(final boolean localOnly) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask(){

			@Override
			public void execute() throws Exception {
				mStudentList.clear();
				mStudentList = mAdapter.loadData(classId);
				
			}
		}, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException ex) {
            	
            	// Only a non-empty result replaces the adapter rows; a null or empty result leaves
            	// the previous rows in place.
            	if(mStudentList != null && mStudentList.size() > 0){
            		mAdapter.loadStudent(new ArrayList<Map<String, Object>>(mStudentList));
            	}
            	
            	closeLoadingLayer();
            	mAdapter.notifyDataSetChanged();
            	updateUi();
            	
            	if (!localOnly)
            		fetchStudents();
            }

        });
		
		// The loading layer covers only an empty list, so a refresh of visible rows does not blank
		// them, and the empty text stays hidden while loading.
		if (mAdapter.getStudentCount() <= 0) {
		    showLoadingLayer();
		    mTextListEmpty.setVisibility(View.GONE);
		}
		registerThread(thread);
	
	}	
	
	private void fetchStudents() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol.getFetchAllProtocol(classId), new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException ex) {
				
				// 404 means the class no longer exists on the server, so the screen closes after a
				// toast.
				if (code == 0)
					loadStudent(true);
				else if (code == 404) {
					Toast.makeText(StudentListActivity.this, R.string.class_not_exist, Toast.LENGTH_LONG).show();
					finish();
				} else
					StudentListActivity.this.onException(code, ex, -1);
				
				closeLoadingLayer();
			}
		});
		
		if (mAdapter.getStudentCount() <= 0) {
		    showLoadingLayer();
		    mTextListEmpty.setVisibility(View.GONE);
		}
		registerThread(thread);
	}
	
	/**
	 * Acts only on button id -1. Staff mode deletes staff; for a teacher user the teacher delete
	 * protocol runs; any other user gets the plain student delete.
	 */
	private void showDeleteConfirmDialog(final String id) {
		if (deleteConfirmDialog == null) {
			   
            UiUtils.showDialog(this, "提示",
                    getString(R.string.staff_list_delete_confirmation)
                    , R.string.app_ok, R.string.common_cancel,
                    new AppDialog.OnClickListener() {

                        @Override
                        public void onDialogClick(int nButtonId) {
                            if (nButtonId == -1) {
                            	if (isStaffType()) {
									doDeleteStaff(id);
								} else if (user.isTeacher()) {
									doTeacherDeleteStudent(id);
								}else{
									doDeleteStudent(id);
								}
                            }
                        }

                    });
			 
		}
		
	}
	
	/**
	 * Only the id goes on to the confirmation; which delete runs depends on the mode and the
	 * user's role.
	 */
	public void onDeleteClicked(final String id, final boolean isDeleteTeacher) {
		showDeleteConfirmDialog(id);
	}
	
	/**
	 * On 0 or 404 the rows are read again with loadData on the completion. A 404 first removes the
	 * student locally. Only null is skipped, so an empty list still clears the last row.
	 */
	private void doDeleteStudent(final String id) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol.getDeleteProtocl(id), new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException ex) {
				closeLoadingLayer();
				
				if (code == 0) {
					mStudentList.clear();
					mStudentList = mAdapter.loadData(classId);
					if(mStudentList != null){
	            		mAdapter.loadStudent(new ArrayList<Map<String, Object>>(mStudentList));
	            	}
					mAdapter.notifyDataSetChanged();
					updateUi();
				} else if (code == 404) {
					StudentDao.deleteByStudentUserId(id);
					mStudentList.clear();
					mStudentList = mAdapter.loadData(classId);
					if(mStudentList != null){
	            		mAdapter.loadStudent(new ArrayList<Map<String, Object>>(mStudentList));
	            	}
					mAdapter.notifyDataSetChanged();
					updateUi();
				} else
					StudentListActivity.this.onException(code, ex, -1);
			}
		});	

		showLoadingLayer();	
		
		registerThread(thread);
		
	}

	/**
	 * Removes the student locally on both 0 and 404 before reloading, so the row disappears
	 * whether or not the server still had it.
	 */
	private void doTeacherDeleteStudent(final String id) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol.getTeacherDeleteProtocl(classId,id,"",""), new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException ex) {
				closeLoadingLayer();
				
				if (code == 0) {
					StudentDao.deleteByStudentUserId(id);
					mStudentList.clear();
					mStudentList = mAdapter.loadData(classId);
					if(mStudentList != null){
	            		mAdapter.loadStudent(new ArrayList<Map<String, Object>>(mStudentList));
	            	}
					mAdapter.notifyDataSetChanged();
					updateUi();
				} else if (code == 404) {
					StudentDao.deleteByStudentUserId(id);
					mStudentList.clear();
					mStudentList = mAdapter.loadData(classId);
					if(mStudentList != null){
	            		mAdapter.loadStudent(new ArrayList<Map<String, Object>>(mStudentList));
	            	}
					mAdapter.notifyDataSetChanged();
					updateUi();
				} else
					StudentListActivity.this.onException(code, ex, -1);
			}
		});	

		showLoadingLayer();	
		
		registerThread(thread);
		
	}
	
	/**
	 * Only code 0 reloads the staff list; every other code, 404 included, goes to onException.
	 */
	private void doDeleteStaff(final String id) {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(SchoolProtocol.deleteStaffProtocol(schoolId, id), new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException ex) {
				closeLoadingLayer();
				
				if (code == 0) {
					
					mAdapter.loadStaff(schoolId);
					mAdapter.notifyDataSetChanged();
					updateUi();
				} else
					StudentListActivity.this.onException(code, ex, -1);
			}
		});	

		showLoadingLayer();	
		
		registerThread(thread);
	}
	
	/**
	 * The count comes from the adapter for the current mode. Example: in student mode, an editor
	 * with 0 students first gets both buttons set visible, then the zero branch hides edit. That
	 * leaves add visible, shows the empty text and hides the list.
	 */
	private void updateUi() {
		
		int count;
		String countString;
		
		if (isStudentType()) {
			count = mAdapter.getStudentCount();
			countString = getString(R.string.stu_list_stu_count_format, count);
			
			// Button visibility is reset on every refresh, and the count check below then
			// hides the edit button for an empty list.
			if (pf.canEditStudent() || user.isTeacher()) {
				setEditAndAddButtonVisibility(true);
			} else {
				setEditAndAddButtonVisibility(false);
			}
			
		} else {
			count = mAdapter.getStaffCount();
			countString = getString(R.string.staff_list_count_format, count);
		}
		
		mTextStuCount.setText(countString);
		
		if (count == 0) {
			mBtnEditStudent.setVisibility(View.GONE);
			mTextListEmpty.setVisibility(View.VISIBLE);
			mTextListEmpty.setText(R.string.stu_list_empty);
			mListView.setVisibility(View.GONE);
		} else {
			// With rows present, the edit button is hidden only in student mode for users without
			// edit rights; in staff mode it is always shown.
			mBtnEditStudent.setVisibility(isStudentType() && !(pf.canEditStudent() || user.isTeacher()) ? View.GONE : View.VISIBLE);
			mTextListEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a new popup on each call, sized to 80% of the screen width (1080 px gives 864), and
	 * shows it centred over the title bar. The local mPopupWindow hides the field of the same
	 * name, so the add-staff popup is unaffected.
	 */
	private void showSendEmailDialog() {
				
		View inputPwdView = this.getLayoutInflater().inflate(R.layout.alertdialog_account_suecrity_layout, null);
		int widths=getResources().getDisplayMetrics().widthPixels;
		widths=(int) (widths*0.8);
		final PopupWindow mPopupWindow = new PopupWindow(inputPwdView, widths, LayoutParams.WRAP_CONTENT, true);
		final EditText et = (EditText)inputPwdView.findViewById(R.id.input_edtextview);
		et.setHint("电子邮件地址");
		TextView mtitle = (TextView)inputPwdView.findViewById(R.id.titleView);
		TextView titlemessage = (TextView)inputPwdView.findViewById(R.id.titleView_ble);
		titlemessage.setText("请输入邮箱地址，该名单将发送指定邮箱");
		mtitle.setText("发邮件");
		
		final Button btn_ok = (Button)inputPwdView.findViewById(R.id.btn_ok);
		final Button btn_cancel = (Button)inputPwdView.findViewById(R.id.btn_cancel);
		
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);			
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAtLocation(titleBar, Gravity.CENTER, 0, 0);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The popup closes before the address is checked, so a bad address leaves only a
				// toast, and the user must open the popup again.
				mPopupWindow.dismiss();
				String email=et.getText().toString().trim();
				
				if (email.matches("^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$")) {
					TaskUtil.TaskThread thread;

					// Student mode sends a class invite by classId; staff mode sends the staff
					// list by schoolId. Both share a completion that keeps the address.
					if (isStudentType()) {
				    	thread = TaskUtil.executeProtocol(StudentProtocol.getInviteProtocol(classId, email), new SendEmialProtocolCompletion(email));
					} else {
						thread = TaskUtil.executeProtocol(SchoolProtocol.sendStaffProtocol(schoolId,email), new SendEmialProtocolCompletion(email));
					}
					
					showLoadingLayer();

					registerThread(thread);
				} else {
					Toast.makeText(StudentListActivity.this, R.string.stu_list_bad_email, Toast.LENGTH_LONG).show();
				}
				

			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		
	    
	}
	
	/**
	 * Keeps the typed address so it can be saved only after the send succeeds.
	 */
	private class SendEmialProtocolCompletion implements TaskUtil.ProtocolCompletion {
		private String email;

		public SendEmialProtocolCompletion(String _email) {
			email = _email;
		}

		@Override
		public void onComplete(int code, HztException ex) {
			closeLoadingLayer();
			
			// On success the address is saved in the dictionary under the current user's id. A 404
			// means the class was deleted, so the screen closes; other codes show a failure toast
			// and go to onException.
			if (code == 0) {
				showEmailSendSuccDialog();
				DictionaryDao.save("com.torlaren.dictionary.type.email", AccountDao.getCurrentUserId(), email);
			} else if (code == 404) {
				Toast.makeText(StudentListActivity.this, R.string.class_deleted, Toast.LENGTH_LONG).show();
				finish();
			}	else {
				activityToast.show(StudentListActivity.this.getString(R.string.common_send_fail), Toast.LENGTH_SHORT);
				onException(code, ex, -1);
			}
		}
	}
	
	/**
	 * Does nothing without a school id. The add screen is started without a result, so the list
	 * refreshes only through onResume.
	 */
	public void startAddStaffActivity() {
		if (schoolId == null || schoolId.length() == 0) {
			
		} else {
			Intent it = new Intent(StudentListActivity.this, AddClassActivity.class);
	        it.putExtra("com.torlaren.minhang.yuan.Int", addStaffType);
	        it.putExtra("com.torlaren.minhang.yuan.String", schoolId);
	        startActivity(it);
		}
	}
	
	/**
	 * Built once, on the first showPopupWindow call. Each button sets addStaffType before starting
	 * the add screen and then dismisses the popup.
	 */
	public void initPopupWindow() {
		View popupView = LayoutInflater.from(this).inflate(R.layout.staff_add_layout, null);
		mPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		
		mPopupWindow.setFocusable(true); // 获取焦点
        mPopupWindow.setOutsideTouchable(true); // 设置允许在外点击消失
        // Older platforms dismiss a PopupWindow on outside touches only when it has a background
        // drawable.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置一个透明背景图片
        
        
        Button masterBtn = (Button) popupView.findViewById(R.id.add_master);
        masterBtn.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) { 
				
				addStaffType = 2;
				startAddStaffActivity();
				
				mPopupWindow.dismiss();
				
				
			}
		});
        
        Button adminBtn = (Button) popupView.findViewById(R.id.add_admin);
        adminBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				addStaffType = 4;
				startAddStaffActivity();
				
				mPopupWindow.dismiss();
				
				
			}
		});
        

        
        Button doctorBtn = (Button) popupView.findViewById(R.id.add_nurse);
        doctorBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				addStaffType = 5;
				startAddStaffActivity();
				
				mPopupWindow.dismiss();
				
			}
		});
        
        Button teacherBtn = (Button) popupView.findViewById(R.id.add_teacher);
        teacherBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addStaffType = 3;
				startAddStaffActivity();
				
				mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * The x offset is measured from the title bar's left edge. Example: a screen width of 1080, a
	 * filter width of 300 and a right margin of 20 give 760, so the popup's right edge sits 20 px
	 * in from the screen edge.
	 */
	public void showPopupWindow() {
		if (mPopupWindow == null)
			initPopupWindow();
		
		int screenWidth = ViewUtils.getDisplayWidth(this);
		int filterWidth = getResources().getDimensionPixelSize(R.dimen.activity_filter_width);
		int topMargin = getResources().getDimensionPixelSize(R.dimen.activity_filter_top_margin);
		int rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_filter_right_margin);
		
		int xPos = screenWidth - filterWidth - rightMargin;
		
		mPopupWindow.showAsDropDown(titleBar, xPos, topMargin);
	}
	
	private boolean isStudentType() {
		
		return mOpState == STATE_STUDENT_MANAGE;
		
	}
	
	/**
	 * True for both mode 0 and mode 2, so shared staff handling covers HQ staff too.
	 */
	private boolean isStaffType() {

		return isNormalStaffType() || isHQStaffType();
		
	}
	
	private boolean isNormalStaffType() {
		return mOpState == STATE_STAFF_MANAGE;
	}

	private boolean isHQStaffType() {
		return mOpState == STATE_STAFF_MANAGE_HQ;
	}
	
	/**
	 * The success dialog is shown only while isShowing() is true; its OK button closes the
	 * progress layer.
	 */
	private void showEmailSendSuccDialog() {
		
		if (isShowing())
		UiUtils.showDialog(this, getString(R.string.send_email_success_toast_title),
		
				getResources().getString(R.string.send_email_success_toast_content),R.string.app_ok,new AppDialog.OnClickListener() {
					
					@Override
					public void onDialogClick(int nButtonId) {
						closeProgressLayer();
						
					}
		});

	}
}
