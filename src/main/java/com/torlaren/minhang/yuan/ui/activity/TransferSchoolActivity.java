/*
 * Moves a student (kid) or a staff member to another school, once the profile allows it. The
 * target school, and then either a class or a role, are chosen through ClassAssignActivity
 * pickers. onCreate reads the user, class and school ids from the intent and restores earlier
 * picks. onResume loads the user locally, or fetches the user first, and onUserUpdated checks the
 * profile before setViews draws the rows. Picker results update nSchoolId, nClassId or roleType
 * and redraw the rows, which also re-enables or disables the confirm button. transferSchool
 * validates again, calls the kid or staff protocol in the background, and returns the new class
 * and school ids.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.HashSet;
import java.util.Set;

//转学界面
public class TransferSchoolActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	/**
	 * Id of the user being moved; classId and schoolId are the user's current class and school as
	 * passed in by the caller.
	 */
	private String                  userId;      
	private String                  classId; 
	private String 					schoolId;
	/**
	 * -1 means no role chosen yet; for staff it falls back to the user's own role in
	 * onUserUpdated.
	 */
	private int						roleType=-1;
	/**
	 * Target school and class chosen in the pickers; nClassId is cleared whenever a different
	 * school is picked.
	 */
	private String                  nSchoolId;
	private String					nClassId;
	private Button                  mUseBtn;
	/**
	 * Bundle keys under which the picked class, school and role survive activity recreation.
	 */
	private static final String SAVED_BUNDLE_KEY_NEW_CLASS_ID = "com.torlaren.transfer_school_activity.key.new_class_id";
	private static final String SAVED_BUNDLE_KEY_NEW_SCHOOL_ID = "com.torlaren.transfer_school_activity.key.new_school_id";
	private static final String SAVED_BUNDLE_KEY_NEW_ROLE_TYPE = "com.torlaren.transfer_school_activity.key.new_role_type";
	private User              mUser;
	private Profile			mProfile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_school_activity);
		
		if(mInitViewFail) return;
		
		Bundle extras = getIntent().getExtras();
		if(extras == null) { 
			finish(); 
			return; 
		}
		
		userId = extras.getString("com.torlaren.minhang.medal_grid.student_id");
		classId = extras.getString("com.torlaren.minhang.class_id");
		schoolId =extras.getString("com.torlaren.minhang.school_id");

		// Only the user id is required at this point; the class and school ids are checked for
		// kids later, in onUserUpdated.
		if(userId == null) { 
			finish();
			return; 
		}
		
		setTitleBar();	
		
		mProfile = ProfileDao.getCurrent();
		
		// The same keys are read again in onRestoreInstanceState, which runs after onCreate and
		// before onResume, so both paths leave the same values.
		if (savedInstanceState != null) {
			nSchoolId = savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_SCHOOL_ID);
			nClassId=savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_CLASS_ID);
			roleType=savedInstanceState.getInt(SAVED_BUNDLE_KEY_NEW_ROLE_TYPE,-1 );
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The user is read from the local store on every resume and fetched from the server if
		// missing. After a picker returns, onActivityResult (once the user is loaded) and then
		// onResume both rebuild the rows.
		mUser=UserDao.getUserByID(userId);
		if (mUser==null) {
			updateUser();
		}else{
			onUserUpdated();
		}
	}
	
	private void setTitleBar() {
		TextView titleBar = (TextView)findViewById(R.id.title_bar_name);
		titleBar.setText(getString(R.string.transfer_school_title));
		
		RelativeLayout mBackContainer = (RelativeLayout)findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView)findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
	
		TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
		mBackLabel.setText(getString(R.string.common_back));
	
		mBackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mUseBtn = (Button)findViewById(R.id.send_btn);
		mUseBtn.setText(this.getString(R.string.common_sure));	
		mUseBtn.setVisibility(View.VISIBLE);
		mUseBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				transferSchool();
			}
		});
	}
	
	private void onUserUpdated() {
		if (mUser!=null) {
			// A kid needs both a current class and a current school to be moved; without either,
			// the screen closes.
			if ( mUser.isKid()&&(classId==null || schoolId==null)) {
				finish();
			}else{
				// Without a current profile, or when the profile refuses this user, the screen
				// closes before any rows are drawn.
				if (mProfile==null||!mProfile.canTransferSchool(mUser)){
					finish();
				}else{
					if (mUser.isStaff()) {		
						//这里设置schoolId与roleType
						schoolId=mUser.schoolId;
						if (roleType==-1)	 roleType=mUser.who;
					}
					setViews();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_TRANSFER_CLASS_ID, REQUEST_TRANSFER_SCHOOL_ID and REQUEST_TRANSFER_ROLE_TYPE match the class, school and role pickers started in setViews;
		// results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {// 返回正确的值
			//选择班级
			if(requestCode == REQUEST_TRANSFER_CLASS_ID){
				nClassId=data.getStringExtra("com.torlaren.minhang.class_id");
				setViews();
			}
			//选择学校
			else if(requestCode == REQUEST_TRANSFER_SCHOOL_ID){
				String id=data.getStringExtra("com.torlaren.minhang.school_id");
				if (id!=null && !id.equals(nSchoolId)) {						
					nClassId=null;//更改学校时一并将之前选定的班级删除
				}
				// The same extra as id is stored here. A null id keeps the previously chosen class
				// but clears nSchoolId, so schoolChanged becomes false.
				nSchoolId = data.getStringExtra("com.torlaren.minhang.school_id");
				setViews();
			}
			//选择角色
			else if(requestCode == REQUEST_TRANSFER_ROLE_TYPE){ 
				// A missing role extra yields -1, the same value as "no role chosen".
				roleType=data.getIntExtra("com.torlaren.minhang.role_type", -1);
				setViews();
			}
		}
	}
	
	//更新当前set中的userId的用户信息
	private void updateUser() {
		Set<String> userIds = new HashSet<String>();
		userIds.add(userId);
		
		TaskUtil.TaskThread taskThread =TaskUtil.executeProtocol(new FetchUserTask (userIds), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				// On success the user is read back from the local store and the screen continues
				// as on resume. A cancelled task is ignored silently, and any other error goes to
				// the base class's error handling.
				if(code == 0) {
					mUser = UserDao.getUserByID(userId);
					onUserUpdated();
				}else if(code != HztException.STATUS_CANCELED){
					onException(code, exception, -1);
				}
			}
		});
		registerThread(taskThread);
	}
	
	private class FetchUserTask extends AbstractTask {
		/**
		 * Holds the single id that updateUser adds.
		 */
		final Set<String> userId;
		
		private FetchUserTask(Set<String> userId) {
			this.userId = userId;
		}

		@Override
		public void execute() throws Exception {
			// Fetch errors are logged here and passed on, so the completion reports them.
			try {
				UserProtocol.fetchUsers(userId, true);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	private void setViews() {
		// Rows need the user to decide between the kid and staff layouts.
		if (mUser == null) return;
		//设置头像
		setEditIconItem(false);
		//设置当前学校
		setCurrentSchoolItem(R.id.item_current_org);		
		//选择学校
		setSelectSchoolItem(R.id.item_select_school,new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent  intent = new Intent(TransferSchoolActivity.this, ClassAssignActivity.class);			
				intent.putExtra("com.torlaren.minhang.yuan.Type", 2);
				// The school picker (type 2) opens at the picked school if there is one, otherwise
				// at the current school. With neither, no picker is started.
				if (nSchoolId!=null&&nSchoolId.length()>0) 	intent.putExtra("com.torlaren.minhang.school_id",nSchoolId);
				else if (schoolId!=null&&schoolId.length()>0) 	intent.putExtra("com.torlaren.minhang.school_id",schoolId);
				else return;
				startActivityForResult(intent, REQUEST_TRANSFER_SCHOOL_ID);
			}
		});
		//选择班级或角色
		if (mUser.isKid()) {
			setSelectClassItem(R.id.item_select_org,new View.OnClickListener() {					
				@Override
				public void onClick(View v) {	
					// The class picker (type 3) opens only after a different school has been
					// picked, and is seeded with that school and any class already chosen.
					if (schoolChanged()) {
						Intent  intent = new Intent(TransferSchoolActivity.this, ClassAssignActivity.class);	
						intent.putExtra("com.torlaren.minhang.yuan.Type", 3);
						if (nSchoolId!=null) intent.putExtra("com.torlaren.minhang.school_id",nSchoolId);
						if (nClassId!=null) intent.putExtra("com.torlaren.minhang.class_id",nClassId);
						startActivityForResult(intent, REQUEST_TRANSFER_CLASS_ID);
					}

				}
			});
		}else if (mUser.isStaff()) {
			setSelectRoleTypeItem(R.id.item_select_org, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (schoolChanged()) {
						// The role picker (type 4) is seeded with the current roleType, which may
						// still be -1.
						Intent  intent = new Intent(TransferSchoolActivity.this, ClassAssignActivity.class);	
						intent.putExtra("com.torlaren.minhang.yuan.Type", 4);
						intent.putExtra("com.torlaren.minhang.role_type", roleType);
						startActivityForResult(intent, REQUEST_TRANSFER_ROLE_TYPE);
					}
				}
			});
		}
		
		// Example: current school A, picked school B. For staff the button is enabled; for a kid
		// it is enabled only once a class id is set. If B equals A, it stays disabled.
		setRightButtonClickable(schoolChanged()&&(mUser.isStaff()||(mUser.isKid()&&nClassId!=null&&nClassId.length()>0))); //如果school被更新，则“确定”按钮enable	
	}
	
	/**
	 * Both flags are set so the button is neither clickable nor drawn as enabled while the
	 * selection is incomplete.
	 */
	public void setRightButtonClickable(boolean b) {
		mUseBtn.setClickable(b);
		mUseBtn.setEnabled(b);
	}
	
	 //设置转学生的头像栏
	private void setEditIconItem(boolean mEdit) {
	   	View view = (View)findViewById(R.id.item_icon);
	   	if(mUser == null) {
	   		view.setVisibility(View.GONE); 
	   		return;
	   	}
	   	view.setVisibility(View.VISIBLE);
	   	ImageView iconView = (ImageView)view.findViewById(R.id.icon_image_view);
	       ImageView iconCover = (ImageView)view.findViewById(R.id.icon_image_view_cover);
	       EditText editText = (EditText)view.findViewById(R.id.name_edit_text);  
	       ImageLoader.loadUserIcon(iconView,this, mUser);
	       // The cover frame follows the user's role; a role not listed here leaves the cover's
	       // background unchanged.
	       if (mUser.who == User.WHO_MASTER){
	       	iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
	       } else if (mUser.who == User.WHO_DAD || mUser.who == User.WHO_MOM || mUser.who == User.WHO_KID) {
	       	iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
	       } else if (mUser.who == User.WHO_TEACHER){
	       	iconCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
	       }
	   	EmotionManager.dealContent(editText, mUser.getFullName());
	   	editText.setTextColor(getResources().getColor(R.color.edit_student_default_text_color));
	   	// The name is shown with a fixed colour and without focus, so it cannot be edited here.
	   	editText.setFocusable(false);

	}
	   //当前所在学校
    private void setCurrentSchoolItem(int viewId) {
    	View view = (View)findViewById(viewId);
    	view.setVisibility(View.VISIBLE);
    	
    	TextView tvLabel = (TextView)view.findViewById(R.id.item_label);
    	// Shows the current school's name as the label, falling back to a generic school string
    	// when the school is not in the local store.
    	School school=SchoolDao.getSchoolByID(schoolId);
    	if (school!=null)  tvLabel.setText(school.name);
    	else  tvLabel.setText(getString(R.string.transfer_school_school));
    	
    	TextView tvValue = (TextView)view.findViewById(R.id.item_value);
    	tvValue.setVisibility(View.GONE);

    	ImageView accessoryView = (ImageView)view.findViewById(R.id.accessory_view);
    	accessoryView.setVisibility(View.GONE);
    }
    
    
	//选择要转学到的学校
	private void setSelectSchoolItem(int viewId, View.OnClickListener listener) {
		View view = (View)findViewById(viewId);
		view.setVisibility(View.VISIBLE);
		
		TextView tvLabel = (TextView)view.findViewById(R.id.item_label);
		tvLabel.setTextColor(getResources().getColor(R.color.black));
		tvLabel.setText(R.string.transfer_school_selectSchool);
		
		TextView tvValue = (TextView)view.findViewById(R.id.item_value);
		School school;
		// Shows the picked school if there is one, otherwise the current school, with the generic
		// string when neither is found locally.
		if (nSchoolId!=null&&nSchoolId.length()>0) {
			school=SchoolDao.getSchoolByID(nSchoolId);
		}else{
			school=SchoolDao.getSchoolByID(schoolId);
		}
		if (school!=null) {
			tvValue.setText(school.name);
		}else{
			tvValue.setText(R.string.transfer_school_school);	
		}
		
		if(listener != null) view.setOnClickListener(listener);
	}

	
	//选择要转到的班级
	private void setSelectClassItem(int viewId, View.OnClickListener listener) {
		View view = (View)findViewById(viewId);
		view.setVisibility(View.VISIBLE);
		
		TextView tvLabel = (TextView)view.findViewById(R.id.item_label);
		tvLabel.setText(R.string.transfer_school_selectClass);
		tvLabel.setTextColor(getResources().getColor(R.color.black));
		
	    TextView tvValue = (TextView)view.findViewById(R.id.item_value);
	    // Until a different school is picked, the row prompts to choose a school first. After that
	    // it shows the chosen class's name from the local store, or the "select class" prompt when
	    // no class is set or the class is not found.
	    if(!schoolChanged()) {
	    	tvValue.setText(R.string.transfer_school_selectSchool_First);
	    }else if(nClassId != null && nClassId.length() > 0) {
			ClassEntity c = ClassDao.getClassById(nClassId);
			if(c != null) tvValue.setText(c.name);
			else tvValue.setText(R.string.transfer_school_selectClass);
		}else{
			tvValue.setText(R.string.transfer_school_selectClass);
	    }
		
		if(listener != null) view.setOnClickListener(listener);
	}
	
	//取得当前员工的角色
	private String getUserRoleString() {
		// The first matching check wins, in the order master, admin, form master, doctor, teacher;
		// null when roleType matches none of them.
		return 	User.isMaster(roleType)?getString(R.string.common_master)
				:(User.isAdmin(roleType)?getString(R.string.common_admin)
				:(User.isFormMaster(roleType)?getString(R.string.common_form_master)
				:(User.isDoctor(roleType)?getString(R.string.common_doctor)
				:(User.isTeacher(roleType)?getString(R.string.common_teacher)
				:null))));
	}
	
	//设置员工的角色
	private void setSelectRoleTypeItem(int viewId,View.OnClickListener listener) {
		View view = (View)findViewById(viewId);
		view.setVisibility(View.VISIBLE);
		
		TextView tvLabel = (TextView)view.findViewById(R.id.item_label);
		tvLabel.setTextColor(getResources().getColor(R.color.black));
		tvLabel.setText(getResources().getString(R.string.transfer_school_setUserRole));
		
	    TextView tvValue = (TextView)view.findViewById(R.id.item_value);
	    if(!schoolChanged()) {
	    	tvValue.setText(R.string.transfer_school_selectSchool_First);
	    }else{
	    	tvValue.setText(getUserRoleString());
	    }
		
		if(listener != null) view.setOnClickListener(listener);
	}
	
	//判断是否学校被修改了
	private boolean schoolChanged() {//判断nSchoolId是否有效
		// True only for a non-empty picked school that differs from the current one. Example:
		// schoolId "A" and nSchoolId "A" gives false, so re-picking the current school keeps
		// confirm disabled.
		return (nSchoolId!=null && nSchoolId.length()!=0 && !nSchoolId.equals(schoolId));
	}	
	
	
	
	/**
	 * Stricter than the button's enabled state. A kid's class must differ from the current class
	 * and must belong, in the local store, to the picked school. Staff need a role that maps to a
	 * name, and any other kind of user is never transferred.
	 */
	private boolean  canTransferSchool() {	
		//nSchoolId校验
		if (!schoolChanged()) return false;
				
		//nClassId/roleType校验
		if (mUser.isKid()) {		
			if (nClassId==null||nClassId.length()==0) return false;		
			else if (nClassId.equals(classId)) return false;
			ClassEntity nClass=ClassDao.getClassById(nClassId);
			if (nClass==null || nClass.schoolId==null || !nClass.schoolId.equals(nSchoolId))  return false;	
		}else if (mUser.isStaff()) {
			return getUserRoleString()!=null;
		}else {
			return false;
		}
		return true;
	}
	
	private void transferSchool() {	
		// Checked again because both the confirm button and the title bar's right action call this
		// method.
		if (!canTransferSchool()) return;
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				if (mUser.isKid()) {
					// A kid's transfer sends the old class as well as the new one; a staff
					// transfer sends the new school and the role instead.
					ClassProtocol.studentTransferSchool(userId,nSchoolId,classId,nClassId).execute();
				}else if (mUser.isStaff()) {
					ClassProtocol.staffTransferSchool(userId, nSchoolId, roleType).execute();
				}
			}
			
		}, 
		new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				closeProgressBar();
				// On success both new ids are returned; for staff nClassId is usually null, so the
				// class extra is null.
				if(code == 0) {		
					Intent intent = new Intent();
					intent.putExtra("com.torlaren.minhang.class_id", nClassId);
					intent.putExtra("com.torlaren.minhang.school_id",nSchoolId);
					setResult(RESULT_OK, intent);
					finish();						
				} else {
					onException(code, exception, -1);
				}
		    }
		});
		startProgressBar(R.string.common_processing, thread);
		registerThread(thread);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		 super.onSaveInstanceState(outState);
		 	
		 // Empty ids and a -1 role are not saved; on restore, missing keys come back as null and
		 // -1, the same as "nothing picked".
		 if (nClassId!=null&&nClassId.length()>0) {
			 outState.putString(SAVED_BUNDLE_KEY_NEW_CLASS_ID,nClassId);
		 }
		 
		 if (nSchoolId!=null&&nSchoolId.length()>0) {
			 outState.putString(SAVED_BUNDLE_KEY_NEW_SCHOOL_ID, nSchoolId);
		 }
		 
		 if (roleType!=-1) {
			outState.putInt(SAVED_BUNDLE_KEY_NEW_ROLE_TYPE, roleType);
		 }
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reassigns the values already read in onCreate, before onResume redraws the rows.
		nSchoolId = savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_SCHOOL_ID);
		nClassId=savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_CLASS_ID);
		roleType=savedInstanceState.getInt(SAVED_BUNDLE_KEY_NEW_ROLE_TYPE,-1 );
	}

	@Override
	public void onBackPressed() {
		// 将之前从外部传进来的参数原样传回去
		Intent i= new Intent();
		//如果之前班级存在 将之前班级传回 否则不传
		if(schoolId!=null){
			i.putExtra("com.torlaren.minhang.school_id", schoolId);
		}
		if(classId!=null){
			i.putExtra("com.torlaren.minhang.class_id", classId);
		}
		setResult(RESULT_OK, i);
	
		super.onBackPressed();
	}
	
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// The title bar's left and right actions mirror the back control and the confirm button.
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;				
		case RIGHT:
			transferSchool();
			break;
		default:
			break;
		}
	}
}
