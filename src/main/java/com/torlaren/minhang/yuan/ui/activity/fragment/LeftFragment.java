/*
 * Builds the side menu shown beside MainBoardActivity, with collapsible sections for notices,
 * health courses, message categories and the user's classes. onCreateView inflates the layout once
 * and reuses it. findViews then wires the widgets and listeners, and loadClasses fetches classes
 * in the background before getClasses fills the class list. switchMenus stores the tab type it is
 * given and picks which section is visible. Each menu pick is broadcast under
 * LEFT_MENU_SWITCH_REFRESH with that stored tab type and a subtype, after which the host
 * activity's toggle is called. The fragment assumes its activity is a MainBoardActivity and that a
 * current profile exists when onCreate runs.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.CatgroyClassAdapter;
import com.torlaren.minhang.yuan.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the plain menu rows and as the item listener for the class list,
 * so a single onClick switch dispatches by view id.
 */
public class LeftFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	/**
	 * Action of every menu broadcast; receivers read the extras keyed by the following constants,
	 * and SELECTED_CLASS_ID is only put for picks from the class list.
	 */
	public static final String LEFT_MENU_SWITCH_REFRESH = "com.torlaren.minhang.yuan.leftrefreshtimeline";
	public static final String LEFT_MENU_SBUTYPE = "com.torlaren.minhang.yuan.leftsbutype";
	public static final String SELECTED_CLASS_ID = "com.torlaren.minhang.yuan.selectedclassid";
	public static final String SELECTED_TAB_TYPE = "com.torlaren.minhang.yuan.selectedtabtype";

	/**家校通知布局**/
	private LinearLayout mTabNoticeMenuContent;
	private View mTabNoticeMenuList;
	private View mTabNoticeTV;
	private View mTabNoticeArrow;

	private View mTabNoticeMenuAll;
	private View mTabNoticeMenuSchool;
	private View mTabNoticeMenuClass;
	private View mTabNoticeMenuNurse;

	/**保健课程**/
	private LinearLayout mTabNurseMenuContent;
	private View mTabNurseMenuList; 
	private View mTabNurseTV;
	private View mTabNurseArrow;
	private View mTabNurseMenuAll;
	private View mTabNurseMenuFood;
	private View mTabNurseMenuHealth;
	/**
	 * Current profile captured in onCreate. findViews, loadClasses and getClasses all read it, so
	 * it must be set before onCreateView runs, which the fragment lifecycle ensures.
	 */
	private Profile mProfile;

	private BaseActivity mActivity;

	/**
	 * Classes bound to the list by getClasses; the class-label toggle reads its size to decide on
	 * the all-classes row, and it stays null until a load succeeds.
	 */
	List<ClassEntity>classes;
	/**
	 * Last tab type passed to switchMenus, copied into every broadcast; it is 0 until switchMenus
	 * is first called.
	 */
	private int mSelectTabType;

	private MainBoardActivity mMainActivity;

	/**班级**/
	private LinearLayout mTabClassMenuContent;
	private View mClassTV;
	private View mClassArrow;
	private View mMessageAllClass;
	private ListView classListView;

	/**消息分类**/
	private View mMessageCategory,mMessageViewShow,mMessageAll,mMessageGames,mMessageSport,mMessageStudy,mMessageLife,mMessageCategoryArrow;


	private List<ClassEntity> mClassItems = new ArrayList<ClassEntity>();
	public static String Catgroy = "catgroy";
	private CatgroyClassAdapter catgroycalssAdapter;

	private School mUserSchool;
	/**
	 * Root view cached across onCreateView calls, so the layout is inflated and classes are loaded
	 * only once per fragment instance.
	 */
	private View view;
	/**
	 * Collapse state of the class list: true means the next tap on the class label expands it.
	 * getClasses sets it to false after showing the list expanded.
	 */
	boolean isClick = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the activity from BaseActivity's static field rather than from getActivity();
		// fetchClasses uses it for the loading layer, error handling and thread registration.
		mActivity = BaseActivity.mActivity;
		// The cast throws ClassCastException if the host is not a MainBoardActivity; both
		// broadcast methods call its toggle.
		mMainActivity = (MainBoardActivity) getActivity();
		mProfile = ProfileDao.getCurrent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		if (view == null) {
			view = inflater.inflate(R.layout.layout_category, null); 
			findViews(view); 
			loadClasses();
		}
		// On later calls the cached view may still be attached to the previous container. It is
		// detached here because returning a view that still has a parent makes the framework's
		// addView throw IllegalStateException.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}		
		return view;
	}

	/**
	 * Looks up every menu widget and must run before initListener, switchMenus or getClasses touch
	 * them. It also reads the current user's role, which decides whether the message category
	 * header is shown.
	 */
	public void findViews(View view) {	
		/** 班级分类 */
		mTabClassMenuContent = (LinearLayout) view
				.findViewById(R.id.tab_class_left_menu);
		//班级主页面
		mClassTV = view
				.findViewById(R.id.class_list_lable);
		mClassArrow = view
				.findViewById(R.id.class_list_label_arrow);
		//全部班级
		mMessageAllClass = view.findViewById(R.id.message_info_all_class);
		//具体班级列表（背景）
		classListView = (ListView) view.findViewById(R.id.class_list_info);
		classListView.setOnItemClickListener(this);//班级点击Item

		//会话分类列表视图
		mMessageCategory = view.findViewById(R.id.message_list_info);
		mMessageCategoryArrow = view.findViewById(R.id.message_list_info_arrow);
		//会话分类列表
		mMessageViewShow = view.findViewById(R.id.message_list);
		//全部消息
		mMessageAll = view.findViewById(R.id.message_info_all);
		//vip消息
		mMessageLife = view.findViewById(R.id.message_info_life);
		//系统消息
		mMessageGames = view.findViewById(R.id.message_info_game);
		//运动会通知
		mMessageSport = view.findViewById(R.id.message_info_sport);
		//请假通道
		mMessageStudy = view.findViewById(R.id.message_info_study);

		User sender = UserDao.getUserByID(mProfile.id);		
		//角色 11、12 不显示消息分类
		if(User.WHO_MASTER != sender.who && User.WHO_ADMIN != sender.who){
			mMessageCategory.setVisibility(View.VISIBLE);
			mMessageCategoryArrow.setVisibility(View.VISIBLE);
		}else{
			mMessageCategory.setVisibility(View.GONE);
			mMessageCategoryArrow.setVisibility(View.GONE);
		}

		/** 家校通知 */
		mTabNoticeMenuContent = (LinearLayout) view
				.findViewById(R.id.tab_notice_left_menu);
		//家校通知主页面
		mTabNoticeTV = view
				.findViewById(R.id.tab_notice_left_menu_lable);
		mTabNoticeArrow = view
				.findViewById(R.id.tab_notice_left_menu_label_arrow);
		//家校通知列表视图
		mTabNoticeMenuList = view.findViewById(R.id.tab_notice_menu_list);
		//全部通知
		mTabNoticeMenuAll = view.findViewById(R.id.tab_notice_menu_all);
		//学校通知
		mTabNoticeMenuSchool = view.findViewById(R.id.tab_notice_menu_school);
		//班级通知
		mTabNoticeMenuClass = view.findViewById(R.id.tab_notice_menu_class);
		//医务通知
		mTabNoticeMenuNurse = view.findViewById(R.id.tab_notice_menu_nurse);


		//保健课程
		mTabNurseMenuContent = (LinearLayout) view
				.findViewById(R.id.tab_nurse_left_menu);
		//保健课程主页面
		mTabNurseTV = view
				.findViewById(R.id.tab_nurse_list_lable);
		mTabNurseArrow = view
				.findViewById(R.id.tab_nurse_list_label_arrow);
		//保健课程列表视图
		mTabNurseMenuList = view.findViewById(R.id.tab_nurse_menu_list);
		//全部保健课程
		mTabNurseMenuAll = view.findViewById(R.id.tab_nurse_menu_all);
		//食品营养卫生
		mTabNurseMenuFood = view.findViewById(R.id.tab_nurse_menu_food);
		//健康教育
		mTabNurseMenuHealth = view.findViewById(R.id.tab_nurse_menu_health);

		// Listeners are attached last, after every view field is assigned, because initListener
		// dereferences all of them.
		initListener();
	}

	/**
	 * Plain menu rows share this fragment's onClick. Each of the three section headers instead
	 * gets an anonymous listener with its own flag, which toggles that section's list and arrow.
	 */
	private void initListener() {
		mClassTV.setOnClickListener(this);
		mMessageAllClass.setOnClickListener(this);
		mMessageAll.setOnClickListener(this);
		mMessageLife.setOnClickListener(this);
		mMessageGames.setOnClickListener(this);
		mMessageSport.setOnClickListener(this);
		mMessageStudy.setOnClickListener(this);

		mTabNoticeMenuAll.setOnClickListener(this);
		mTabNoticeMenuSchool.setOnClickListener(this);
		mTabNoticeMenuClass.setOnClickListener(this);

		mTabNoticeMenuNurse.setOnClickListener(this);

		mTabNurseMenuAll.setOnClickListener(this);
		mTabNurseMenuFood.setOnClickListener(this);
		mTabNurseMenuHealth.setOnClickListener(this);

		mTabNoticeTV.setOnClickListener(new View.OnClickListener(){
			// The flag starts false, so the first tap hides the notice list and turns the arrow
			// gray; the second tap shows the list again with a blue arrow.
			boolean falg = false;
			@Override
			public void onClick(View v) {	
					HztApp.clickEReport("侧滑通知分类点击");
				if(falg){
					falg = false;
					mTabNoticeMenuList.setVisibility(View.VISIBLE);
					mTabNoticeArrow.setBackgroundResource(R.drawable.btn_arrow_blue_pressed);
				}else{
					mTabNoticeMenuList.setVisibility(View.GONE);
					mTabNoticeArrow.setBackgroundResource(R.drawable.btn_arrow_gray_right);
					falg = true;
				}
			}});

		/**
		 * 会话列表监听
		 */
		mMessageCategory.setOnClickListener(new View.OnClickListener(){
			// Unlike the notice header, this flag starts true, so the first tap shows the category
			// list and turns the arrow blue.
			boolean falg = true;
			@Override
			public void onClick(View v) {	
				HztApp.clickEReport("侧滑消息分类点击");
				if(falg){
					falg = false;
					mMessageViewShow.setVisibility(View.VISIBLE);
					mMessageCategoryArrow.setBackgroundResource(R.drawable.btn_arrow_blue_pressed);
				}else{
					mMessageViewShow.setVisibility(View.GONE);
					mMessageCategoryArrow.setBackgroundResource(R.drawable.btn_arrow_gray_right);
					falg = true;	
				}
			}});

		/**
		 * 保健课程列表监听
		 */
		mTabNurseTV.setOnClickListener(new View.OnClickListener(){
			// Starts false like the notice header, so the first tap hides the health course list.
			boolean falg = false;
			@Override
			public void onClick(View v) {
					HztApp.clickEReport("侧滑保健课程分类点击");
				if(falg){
					falg = false;
					mTabNurseMenuList.setVisibility(View.VISIBLE);
					mTabNurseArrow.setBackgroundResource(R.drawable.btn_arrow_blue_pressed);
				}else{
					mTabNurseMenuList.setVisibility(View.GONE);
					mTabNurseArrow.setBackgroundResource(R.drawable.btn_arrow_gray_right);
					falg = true;
				}
			}});


	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps each menu row id to a subtype and broadcasts it. The notice rows take their subtypes
	 * from Note constants, while the message and health rows use literal numbers. The class-label
	 * case only expands or collapses the list and sends nothing.
	 */
	@Override
	public void onClick(View v) {
		int sbutype ;
		switch (v.getId()) {
			//全部消息
		case R.id.tab_notice_menu_all:
			HztApp.clickEReport(this.getString(R.string.left_menu_all));
			sbutype = Note.NotesFromNotice;
			sendBoradcastBySbuType(sbutype);
			break;
			//学校通知
		case R.id.tab_notice_menu_school:
			HztApp.clickEReport(this.getString(R.string.left_menu_str_school));
			sbutype = Note.NotesFromNoticeSchool;
			sendBoradcastBySbuType(sbutype);
			break;
			//班级通知
		case R.id.tab_notice_menu_class:
			HztApp.clickEReport(this.getString(R.string.left_menu_str_class));
			sbutype = Note.NotesFromNoticeClass;
			sendBoradcastBySbuType(sbutype);
			break;
			//医务通知
		case R.id.tab_notice_menu_nurse:
			HztApp.clickEReport(this.getString(R.string.left_menu_str_nurse));
			sbutype = Note.NotesFromNoticeNurse;
			sendBoradcastBySbuType(sbutype);
			break;

			//班级主页面
		case R.id.class_list_lable:
			if(isClick){//点击后视图展开,编辑状态
				classListView.setVisibility(View.VISIBLE);
				// The all-classes row is shown only with more than one class: two classes show it.
				// With one class or none its visibility is left unchanged, which after a collapse
				// means hidden.
				if(classes != null && classes.size()>1){//有多个班级才显示【全部班级】选择按钮
					mMessageAllClass.setVisibility(View.VISIBLE);
				}
				mClassArrow.setBackgroundResource(R.drawable.btn_arrow_blue_pressed);
				isClick = false;
				HztApp.clickEReport(this.getString(R.string.class_list_title_text));
			}else{//正常状态
				classListView.setVisibility(View.GONE);
				mMessageAllClass.setVisibility(View.GONE);
				mClassArrow.setBackgroundResource(R.drawable.btn_arrow_gray_right);
				isClick=true;
			}
			break;

			//全部班级
		case R.id.message_info_all_class:
		case R.id.message_info_all:
			HztApp.clickEReport(this.getString(R.string.message_info_all));
			sbutype = 8;
			sendBoradcastBySbuType(sbutype);
			break;
			//vip通道
		case R.id.message_info_life:
			HztApp.clickEReport(this.getString(R.string.message_info_life));
			sbutype = 3;
			sendBoradcastBySbuType(sbutype);
			break;
			//系统消息
		case R.id.message_info_game:
			HztApp.clickEReport(this.getString(R.string.message_info_game));
			sbutype = 4;
			sendBoradcastBySbuType(sbutype);
			break;
			//运动会通知
		case R.id.message_info_sport:
			HztApp.clickEReport(this.getString(R.string.message_info_sport));
			sbutype = 5;
			sendBoradcastBySbuType(sbutype);
			break;
			//请假通道
		case R.id.message_info_study:
			HztApp.clickEReport(this.getString(R.string.message_info_study));
			sbutype = 6;
			sendBoradcastBySbuType(sbutype);
			break;
			
		case R.id.tab_nurse_menu_all:
			HztApp.clickEReport(this.getString(R.string.left_menu_all));
			sbutype = 9;
			sendBoradcastBySbuType(sbutype);
			break;
		case R.id.tab_nurse_menu_food:
			HztApp.clickEReport(this.getString(R.string.left_menu_str_food));
			sbutype = 10;
			sendBoradcastBySbuType(sbutype);
			break;
		case R.id.tab_nurse_menu_health:
			HztApp.clickEReport(this.getString(R.string.left_menu_str_health));
			sbutype = 11;
			sendBoradcastBySbuType(sbutype);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the same broadcast as sendBoradcastBySbuType plus SELECTED_CLASS_ID. onItemClick
	 * passes subtype -1 with the chosen class's userId.
	 */
	public void sendBoradcastBySbuClass(int sbutype,String classId) {
		Intent intent = new Intent();
		intent.setAction(LEFT_MENU_SWITCH_REFRESH);
		intent.putExtra(SELECTED_CLASS_ID, classId);
		intent.putExtra(SELECTED_TAB_TYPE, mSelectTabType);
		intent.putExtra(LEFT_MENU_SBUTYPE, sbutype);
		// getActivity() returns null once the fragment is detached, so both broadcast methods must
		// only run while the fragment is attached.
		getActivity().sendBroadcast(intent);
		mMainActivity.toggle();
	}

	/**
	 * Broadcasts a subtype for the current tab without a class id, then calls the host's toggle.
	 */
	public void sendBoradcastBySbuType(int sbutype) {
		Intent intent = new Intent();
		intent.setAction(LEFT_MENU_SWITCH_REFRESH);
		intent.putExtra(SELECTED_TAB_TYPE, mSelectTabType);
		intent.putExtra(LEFT_MENU_SBUTYPE, sbutype);
		getActivity().sendBroadcast(intent);
		mMainActivity.toggle();
	}

	//更新班级信息
	private void fetchClasses() {
		// Fetches the current school's classes on a task thread, which is registered with the
		// activity. The loading layer is closed on either outcome. On success mClassItems is
		// rebuilt through loadClassesData; any other code is passed to the activity's onException.
		String schoolId = ProfileDao.getCurrent().getCurrentSchoolId();
		TaskUtil.ProtocolCompletion pc = new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int errorCode, HztException e) {
				mActivity.closeLoadingLayer();
				if (errorCode == 0) {
					loadClassesData(true);
				} else {
					mActivity.onException(errorCode, e, -1);
				}
			}
		};
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(ClassProtocol.getFetchClassBySchoolProtocol(schoolId), pc);
		mActivity.registerThread(thread);
	}
	
	/**
	 * For a WHO_TEACHER user, mClassItems is refilled with one class per id in the profile's
	 * chargeOf list, in that order. Every other role gets the school's class list, which replaces
	 * the list object instead of filling it.
	 */
	private void loadClassesData(boolean needReload) {
		if(User.WHO_TEACHER == UserDao.getUserByID(mProfile.id).who){//角色 10 显示负责班级
			mClassItems.clear();
			for (int i = 0; i < mProfile.chargeOf.size(); i++) {
				mClassItems.add(ClassDao.getClassByUserId(mProfile.chargeOf.get(i)));
			}
		}else{//其他角色显示所有班级
			mClassItems.clear();
			List<ClassEntity> list = ClassDao.getSchoolClasses(true);
			mClassItems = list;			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// The position indexes the adapter built in getClasses; that class's userId is sent as the
		// selected class id, with subtype -1.
		sendBoradcastBySbuClass(-1, catgroycalssAdapter.getItem(position).userId);
	}	

	/**
	 * Runs the fetch in the background. If the current school is not stored in SchoolDao, it is
	 * first fetched through SchoolProtocol. A managing profile then fetches every class of the
	 * school, and any other profile fetches only its own classes. On error code 0 the completion
	 * calls getClasses; other codes are ignored.
	 */
	public void loadClasses() {		

		TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				School mySchool = SchoolDao.getSchoolByID(AccountDao.getCurrentSchoolId());
				if(mySchool == null){
					SchoolProtocol sp = SchoolProtocol.getFetchProtocol();
					sp.execute();	
					mUserSchool = sp.getMySchool();
				}
				// mUserSchool is only assigned by the school fetch above, so when the school was
				// found locally the later branches use mySchool's id instead.
				if (mUserSchool != null) {
					if(mProfile.isManagingSchool()){
						ClassProtocol.getFetchClassBySchoolProtocol(
								mUserSchool.id).execute();
					}else {
						ClassProtocol.getFetchMyClassProtocol().execute();
					}
				} else if (mProfile.isManagingSchool()) {
					ClassProtocol.getFetchClassBySchoolProtocol(mySchool.id)
					.execute();
				} else {
					ClassProtocol.getFetchMyClassProtocol().execute();
				}
			}

		}, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int errorCode, HztException e) {
				if (errorCode == 0) {
					getClasses();
				}
			}
		});
	}

	/**
	 * Reads the classes stored by loadClasses and binds them to a new adapter, using the school
	 * list for managing profiles and the user's own list otherwise. The list is then shown
	 * expanded with a blue arrow and isClick false, so the next label tap collapses it. The
	 * all-classes row shows only with at least two classes.
	 */
	private void getClasses(){
		if (mProfile.isManagingSchool()) {
			classes = ClassDao.getSchoolClasses(true);
		} else {
			classes = ClassDao.getMyClasses(true);
		}
		catgroycalssAdapter = new CatgroyClassAdapter();
		catgroycalssAdapter.loadClasses(classes);
		classListView.setAdapter(catgroycalssAdapter);
		if(classListView != null){
			UiUtils.setListViewHeightBasedOnChildren(classListView);
		}
		catgroycalssAdapter.notifyDataSetChanged();
		classListView.setVisibility(View.VISIBLE);
		mClassArrow.setBackgroundResource(R.drawable.btn_arrow_blue_pressed);
		isClick = false;
		if(classes.size()<=1){
			mMessageAllClass.setVisibility(View.GONE);
		}else{
			mMessageAllClass.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the tab type for later broadcasts and shows at most one section: 1 shows notices, 8
	 * shows classes, 9 shows health courses, and 2 or 7 hide all three. Any other value leaves
	 * visibility unchanged but still updates mSelectTabType.
	 */
	public void switchMenus(int selectTabType) {
		mSelectTabType = selectTabType;
		switch (selectTabType) {
		case 1:
			mTabNoticeMenuContent.setVisibility(View.VISIBLE);
			mTabClassMenuContent.setVisibility(View.GONE);
			mTabNurseMenuContent.setVisibility(View.GONE);
			break;
		case 2:
		case 7:
			mTabNoticeMenuContent.setVisibility(View.GONE);
			mTabClassMenuContent.setVisibility(View.GONE);
			mTabNurseMenuContent.setVisibility(View.GONE);
			break;
		case 8:
			mTabNoticeMenuContent.setVisibility(View.GONE);
			mTabClassMenuContent.setVisibility(View.VISIBLE);
			mTabNurseMenuContent.setVisibility(View.GONE);
			break;
		case 9:
			mTabNoticeMenuContent.setVisibility(View.GONE);
			mTabClassMenuContent.setVisibility(View.GONE);
			mTabNurseMenuContent.setVisibility(View.VISIBLE);

			break;
		default:
			break;
		}
	}
}
