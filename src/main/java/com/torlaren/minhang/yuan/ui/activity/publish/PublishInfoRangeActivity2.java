/*
 * Lets the user pick who receives a publication. In student mode there is one group per passed
 * class id, with that class's students as children. In any other mode there is one group per label
 * in groups, and every group shares the same list of class items. The selection is kept in
 * mSelectedMap (each id mapped to itself), in each group's checkedNames and in each child's
 * isChecked flag, and currentGroup marks the one group that may hold a selection. Data is loaded
 * through TaskUtil protocol tasks whose completions fill groupItems and childrenItems and attach
 * ExpandableListAdapter; confirming returns the selected ids, the class id, rangeType and mType to
 * the caller.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.GalleryImageActivity;
import com.torlaren.minhang.yuan.ui.activity.publish.InfoRangeAbstractAdapter.RangeItem;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.views.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 选择发送通知，作业 ，要给哪些同事，以及哪个班级，哪个范围发布等
 * 
 * 
 */
public class PublishInfoRangeActivity2 extends BaseActivity 
{
	/**
	 * Intent extra keys shared with callers: the range id list is read on entry and written back
	 * on confirm, and the image list holds JSON strings that are parsed with ImageEntry.fromJson.
	 */
	public final static String EXTRA_RANGE_ID_LIST = "publish.range_id_list";		
	public final static String EXTRA_RANGE_CLASS_ID_LIST = "publish.range_class_id_list";
	public final static String EXTRA_RANGE_ID_MAP = "publish.range_id_map";
	public final static String EXTRA_RANGE_IMAGE_LIST = "publish.range_image_list";	
	/**
	 * Set to true only by chooseStudent, so a nested student-picking instance can confirm with
	 * nothing selected.
	 */
	private static final String EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION = "publish.range.can_press_ok_without_selection";
	/**
	 * Values passed under the "Type" extra; only TYPE_STUDENTS is tested in this class, and any
	 * other value takes the class-loading path.
	 */
	public final static int TYPE_SCHOOL = 0;//全校师生
	public final static int TYPE_TEACHER = 1;//全校老师
	public final static int TYPE_STUDENTS = 2;//发布到学生
	public final static int TYPE_CLASS = 3;//发布到班级
	/**
	 * When true, confirm returns RESULT_OK even if mSelectedMap is empty.
	 */
	private boolean canPressOkWithoutSelection;
	/**
	 * Task started by refreshClasses; it is kept so onDestroy can cancel it, since it is not
	 * passed to registerThread.
	 */
	private TaskUtil.TaskThread mRefreshThread;
	
	
	private InfoRangeAbstractAdapter mAdapter;
	private TextView mTitleBar;
	private RelativeLayout mReCancel;
	private RelativeLayout mReSure;
	private HorizontalListView mPhotoList;
	private View mLineView;
	private ListView mRangeListView;
	private TextView mEmptyText;	
	private Profile mProfile;
	/**
	 * Class whose group starts selected in student mode; setRangeType overwrites it for users who
	 * are neither managers nor nurses, and it is returned on confirm.
	 */
	private String mClassId;
	private int mType;	//控制type
	
	private ArrayList<String> mImagesArray;
    private ExpandableListView mELRangeListViews;
    private ExpandableListAdapter mExpandableListAdapter;
    /**
     * Read from the extras and used to pick the initial group. For managers and nurses,
     * setRangeType sets it to 1 for group 0 and 2 for group 1; for other users it sets 3. It is
     * returned on confirm.
     */
    private int rangeType;
    /**
     * Passed negated as the last argument to buildClassRangeItems.
     */
    private boolean enterToSelectStudent;
    
    //传入的班级id列表
    private List<String> classIdList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_range_list_activity2);
		if (mInitViewFail) return;
		// Every later step reads these extras, so without them the screen closes at once.
		Bundle extra = getIntent().getExtras();
		if (extra == null) {
			finish();
			return;
		}
		// Loaded before any list is built, because the role checks in the click handler,
		// setRangeType and the loaders all read it.
		mProfile = ProfileDao.getCurrent();	
		
		if (extra.containsKey(EXTRA_RANGE_ID_MAP)) {
			@SuppressWarnings("unchecked")			
			Map<String,String> ids = (Map<String, String>) extra.getSerializable(EXTRA_RANGE_ID_MAP);
		}
		List<String> currentSelectedIds = extra.getStringArrayList(EXTRA_RANGE_ID_LIST);
		// Restores the previous selection before the lists are built, so the first render of
		// groups and children already shows it.
		setCurrentSelectedItems(currentSelectedIds);
		mImagesArray = extra.getStringArrayList(EXTRA_RANGE_IMAGE_LIST);

		mType = extra.getInt("com.torlaren.minhang.yuan.Type");
		mClassId = extra.getString("com.torlaren.minhang.yuan.String");
		classIdList = extra.getStringArrayList(EXTRA_RANGE_CLASS_ID_LIST);
		// Kept non-null because setCurrentGroupPosition and fetchAllClassStudent loop over it.
		if (classIdList == null) {
			classIdList = new ArrayList<String>();
		}
		canPressOkWithoutSelection = extra.getBoolean(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, false);
		// Gives mClassId a fixed non-empty value, so the equals calls in setCurrentGroupPosition
		// and fetchAllClassStudent always have a receiver.
		if(mClassId == null || mClassId.length()<=0){
			mClassId = "dummy_class_id";
		}
		rangeType = extra.getInt("com.torlaren.minhang.yuan.Int");
		// Must run after mType, classIdList, mClassId and rangeType are read, since it uses all
		// four.
		setCurrentGroupPosition();
		
		enterToSelectStudent = extra.getBoolean("com.torlaren.minhang.select.student");	
		
		initTitle();
		mPhotoList = (HorizontalListView) findViewById(R.id.publish_range_photo_gallery);
		mLineView = (View) findViewById(R.id.view_line);
		mRangeListView = (ListView) findViewById(R.id.range_list);
		mRangeListView.setOnItemClickListener(mAdapter);
		
		mELRangeListViews = (ExpandableListView) findViewById(R.id.lv_range_list);
		
		mEmptyText = (TextView) findViewById(R.id.publish_range_empty_text);
		mEmptyText.setVisibility(View.GONE);		
		
		// Student mode builds one group per class from classIdList; any other type builds the
		// class groups from fetchMyClasses.
		if(mType == TYPE_STUDENTS){
			mEmptyText.setText(R.string.publish_range_no_students);
			fetchAllClassStudent(classIdList);
		}else{
			mEmptyText.setText(R.string.publish_range_no_classes);
			fetchMyClasses(false);
		}
		if (mImagesArray != null && mImagesArray.size() > 0) {
			loadPhotos(mImagesArray);
		}
		mELRangeListViews.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {				
				//一个展开时，闭合其他
				for (int i = 0; i < groupItems.size(); i++) {
					// Iterates groupItems, so it relies on that list matching the groups held by
					// the adapter.
					if (groupPosition != i) {
						mELRangeListViews.collapseGroup(i);
					}
				}
			}
		});
		
		mELRangeListViews.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				//类型标识
				setRangeType(groupPosition);			
				// A click in a group other than the selected one discards the whole old selection.
				// For example, with currentGroup 0 and a click in group 1, the map and both
				// groups' names are cleared and currentGroup becomes 1.
				if (groupPosition != currentGroup) {
					mSelectedMap.clear();
					groupItems.get(currentGroup).checkedNames.clear();
					groupItems.get(groupPosition).checkedNames.clear();
					currentGroup = groupPosition; // 改变以此表示已经选择了该类别
				}
				//1.点击第一个全选条目
				if (childPosition == 0){
					if (childrenItems.get(groupPosition).get(childPosition).isChecked) {
						selectOrClearAll(groupPosition, false);
						mSelectedMap.clear();
						//name清空
						groupItems.get(groupPosition).checkedNames.clear();
						}else{
							selectOrClearAll(groupPosition, true);
							mSelectedMap.clear();
							groupItems.get(groupPosition).checkedNames.clear();
							// Managers and nurses get the marker "item_id_all" and other users get
							// "item_id_all_in_class". Then every child id, including row 0's, goes
							// into the map, but only rows from index 1 add display names.
							if(mProfile.isManagingSchool() || mProfile.isNurse()){
								mSelectedMap.put("item_id_all","item_id_all");
							}else{
								mSelectedMap.put("item_id_all_in_class", "item_id_all_in_class");
							}	
							for (int i = 0; i < childrenItems.get(groupPosition).size(); i++) {
								RangeItem item = childrenItems.get(groupPosition).get(i);
								mSelectedMap.put(item.id, item.id);
								//把真正的名称加进去，没有全选的存在方式
								if(i >= 1){
									groupItems.get(groupPosition).checkedNames.add(item.displayName);
								}
							}		
						}
				//2.点击某一个条目
				}else{
					if(childrenItems.get(groupPosition).get(childPosition).isChecked){
						//如果被选中，那么改成不选中
						childrenItems.get(groupPosition).get(childPosition).isChecked = false;
						//全选改成不选
						childrenItems.get(groupPosition).get(0).isChecked = false;
						// In student mode only the class-wide marker is removed; otherwise both
						// markers are dropped, because either may be present.
						if(mType == TYPE_STUDENTS){
							mSelectedMap.remove("item_id_all_in_class");
						}else{
							mSelectedMap.remove("item_id_all");
							mSelectedMap.remove("item_id_all_in_class");
						}
						mSelectedMap.remove(childrenItems.get(groupPosition).get(childPosition).id);
						groupItems.get(groupPosition).checkedNames.remove(childrenItems.get(groupPosition).get(childPosition).displayName);
						}else{
							childrenItems.get(groupPosition).get(childPosition).isChecked = true;
							mSelectedMap.put(childrenItems.get(groupPosition).get(childPosition).id, childrenItems.get(groupPosition).get(childPosition).id);	
							groupItems.get(groupPosition).checkedNames.add(childrenItems.get(groupPosition).get(childPosition).displayName);
		
							//当所有条目均选中时，应将“全部文本”变为选中状态
							if(mSelectedMap.size() == childrenItems.get(groupPosition).size()-1 ){
								if(mType == TYPE_STUDENTS){
									mSelectedMap.put("item_id_all_in_class", "item_id_all_in_class");
								}else{
									mSelectedMap.put("item_id_all", "item_id_all");
								}
								selectOrClearAll(groupPosition, true);
							}
						}
					}				
				// Redraws the rows so getChildView re-derives the check icons from the map;
				// returning false leaves the click to the list's default handling.
				mExpandableListAdapter.notifyDataSetChanged();//子类选中状态更新
				return false;
				}
			});
		}	
	
	//点击的选择发送，上一次的传回的数据需要缓存
	private Map<String, String> mSelectedMap = new HashMap<String, String>();	
	/**
	 * A null or empty list leaves the selection empty.
	 */
	private void setCurrentSelectedItems(List<String> currentSelectedIds) {
		mSelectedMap.clear();
        if (currentSelectedIds != null && currentSelectedIds.size() > 0) {
			for (String id : currentSelectedIds) {
				mSelectedMap.put(id, id);
			}
		}
    }
    
	/**
	 * rangeType 1 selects group 0 and rangeType 2 selects group 1. Otherwise, in student mode, the
	 * group is the index of mClassId in classIdList, with the last match winning; for classIdList
	 * [a, b, c] and mClassId b that is 1. With no match, currentGroup keeps its default of 0.
	 */
	private void setCurrentGroupPosition() {		
		if(rangeType == 1){
			currentGroup = 0;
		} else if(rangeType == 2){
			currentGroup = 1;
		}else{
			if(mType == TYPE_STUDENTS){
				for (int i = 0; i < classIdList.size(); i++) {
					if (mClassId.equals(classIdList.get(i))) {
						currentGroup = i;
					}
				}
			}	       
		}
    }

	/**
	 * For managers and nurses only groups 0 and 1 change rangeType. Other users take the clicked
	 * group's id as mClassId.
	 */
	private void setRangeType(int groupPosition) {		
		if(mProfile.isManagingSchool() || mProfile.isNurse()){
			if(groupPosition == 0){
				rangeType = 1;
			}else if(groupPosition == 1){
				rangeType = 2;
			}
		}else{
			// 发布到某班级下面子选项
			// 选择到具体id
			mClassId = groupItems.get(groupPosition).id;
			rangeType = 3;
		}	
	}
	
	
	
	/**
	 * View holder shared by group and child rows. Child rows fill lineLinearLayout and allGapLine,
	 * group rows fill groupGapLine, and both fill the other fields.
	 */
	public class Holder {
		protected LinearLayout lineLinearLayout;
		protected View checkBoxWrapper;
		protected ImageView checkBox;
		protected TextView name; // 班级名称／人
		protected ImageView allGapLine;
		protected ImageView groupGapLine;
		protected ImageView accessoryView;
		protected TextView range;
	}
	
	/**
	 * Sets isChecked on every child of the group, row 0 included; it does not touch mSelectedMap
	 * or checkedNames, so callers must update those themselves.
	 */
	public void selectOrClearAll(int groupPosition, boolean needCheck) {
		for (int i = 0; i < childrenItems.get(groupPosition).size(); i++) {
			childrenItems.get(groupPosition).get(i).isChecked = needCheck;
		}
	}
	
	/**
	 * Keeps the lists passed in, which are the activity's groupItems and childrenItems, so changes
	 * made by the click handler appear after notifyDataSetChanged.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {

		private List<RangeItem> mGroups = new ArrayList<RangeItem>();
		private List<List<RangeItem>> mChildrenItems = new ArrayList<List<RangeItem>>();

		public ExpandableListAdapter(List<RangeItem> groups, List<List<RangeItem>> childrenItems) {
			this.mGroups = groups;
			this.mChildrenItems = childrenItems;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChildrenItems.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions; hasStableIds returns true on that basis.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mChildrenItems.get(groupPosition).size();
		}

		/**
		 * Inflates a row only when none is recycled and hides its range text, arrow and gap line
		 * once. Each bind then derives the check icon from mSelectedMap and writes the result back
		 * to child.isChecked, which the click handler later reads.
		 */
		@Override
		public View getChildView(int groupPosition,	final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			Holder holder;
			if (convertView == null) {

				holder = new Holder();

				convertView = LayoutInflater.from(BaseActivity.mActivity).inflate(R.layout.select_range_list_item, null);

				holder.lineLinearLayout = (LinearLayout) convertView.findViewById(R.id.select_reange_list_item_content);
				holder.checkBoxWrapper = convertView.findViewById(R.id.item_check_button_wrapper);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.item_check_button);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.range = (TextView) convertView.findViewById(R.id.item_range);
				holder.accessoryView = (ImageView) convertView.findViewById(R.id.accessory_view);
				holder.allGapLine = (ImageView) convertView.findViewById(R.id.all_gap_line);
				
				// 子类目 
				holder.range.setVisibility(View.GONE);
				holder.accessoryView.setVisibility(View.GONE);
				holder.allGapLine.setVisibility(View.GONE);
				
				
				holder.lineLinearLayout.setBackgroundResource(R.color.list_item_gray);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			final RangeItem child = (RangeItem) getChild(groupPosition,	childPosition);
			EmotionManager.dealContent(holder.name, child.displayName);
			//控制全选的显示分割线
			if(childPosition == 0){
				holder.allGapLine.setVisibility(View.VISIBLE);
			}else{
				holder.allGapLine.setVisibility(View.GONE);
			}
			//当前选择的Group才有选择功能
			if(groupPosition == currentGroup){	
				//检查是否全选，是否显示前面的小对勾
				if (mSelectedMap.containsKey("item_id_all") || mSelectedMap.containsKey("item_id_all_in_class")) {
					holder.checkBox.setBackgroundResource(R.drawable.checkbox_black_checked);
					child.isChecked = true;
				}else{
					//当前选择item
					if(mSelectedMap.containsKey(child.id)){
						holder.checkBox.setBackgroundResource(R.drawable.checkbox_black_checked);
						child.isChecked = true;
					}else{
						holder.checkBox.setBackgroundResource(R.drawable.checkbox_black_normal);	
					}
				}											
			}else{
				//非当前Group不显示选中
				holder.checkBox.setBackgroundResource(R.drawable.checkbox_black_normal);
				// Drawing a row outside the selected group resets its flag, so a stale check there
				// never survives a redraw.
				child.isChecked = false;
			}
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Group rows hide the checkbox and show an up or down arrow for the expanded state, plus a
		 * summary of the selection when the group is the selected one.
		 */
		@Override
		public View getGroupView(int groupPosition,	boolean isExpanded, View convertView, ViewGroup parent) {

			Holder holder;
			if (convertView == null) {

				holder = new Holder();
				convertView = LayoutInflater.from(BaseActivity.mActivity).inflate(R.layout.select_range_list_item, null);

				holder.checkBoxWrapper = convertView.findViewById(R.id.item_check_button_wrapper);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.item_check_button);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.range = (TextView) convertView.findViewById(R.id.item_range);
				holder.accessoryView = (ImageView) convertView.findViewById(R.id.accessory_view);
				holder.groupGapLine = (ImageView) convertView.findViewById(R.id.group_gap_line);

				holder.checkBoxWrapper.setVisibility(View.GONE);
				holder.range.setVisibility(View.VISIBLE);
				holder.accessoryView.setVisibility(View.VISIBLE);
				holder.groupGapLine.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.listview_selector);				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
						
			RangeItem group = (RangeItem) getGroup(groupPosition);
			EmotionManager.dealContent(holder.name, group.displayName);
			if (isExpanded) {
				holder.accessoryView.setBackgroundResource(R.drawable.icon_arrow_up);
			}else {
				holder.accessoryView.setBackgroundResource(R.drawable.icon_arrow_down);
			}			
			//显示当前Group范围
			if(currentGroup == groupPosition){
				// For managers and nurses, "item_id_all" reads as the whole school in group 0 and
				// all teachers in group 1; for other users it reads as the whole class.
				if (mSelectedMap.containsKey("item_id_all")) {
					if(!mProfile.isManagingSchool() && !mProfile.isNurse()){
						holder.range.setText(getString(R.string.publish_range_all_in_class));
					}else{
						if(currentGroup == 0){
							holder.range.setText(getString(R.string.publish_range_all_in_school));
						}else if(currentGroup == 1){
							holder.range.setText(getString(R.string.publish_range_all_teachers));
						}						
					}					
				} else if (mSelectedMap.containsKey("item_id_all_in_class")) {
					holder.range.setText(getString(R.string.publish_range_all_in_class));
				} else {
					if (mSelectedMap != null && mSelectedMap.size() >= 0) {
						// Names are joined and shortened by getSelectedClassesNames; an empty name
						// list shows no summary.
						if (group.checkedNames != null && group.checkedNames.size() > 0) {
							holder.range.setText(getSelectedClassesNames(group.checkedNames));
						} else {
							holder.range.setText("");
						}						
					}else{
						holder.range.setText("");
					}
				}
			}else{
				//非当前Group不显示名称
				holder.range.setText("");
			}
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	//标题栏
	private void initTitle(){
		curTitle = getString(R.string.publish_choose_range_title);
		mReCancel = (RelativeLayout) findViewById(R.id.re_common_cancel);
		ImageView mBackImg = (ImageView) findViewById(R.id.btn_back_img);
		mBackImg.setVisibility(View.VISIBLE);
		TextView t = (TextView) findViewById(R.id.back_label_text);
		t.setText("预览");
		mReSure = (RelativeLayout) findViewById(R.id.re_right_container);
		TextView mTv = (TextView) mReSure.findViewById(R.id.title_right_bar);
		mTv.setText(getString(R.string.common_sure));
		mTitleBar = (TextView) findViewById(R.id.title_bar_name);
		mReCancel.setVisibility(View.VISIBLE);
		mReSure.setVisibility(View.VISIBLE);
		mTitleBar.setText(curTitle);
		
		// Cancel returns RESULT_CANCELED and no data.
		mReCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Confirming needs at least one selected id unless canPressOkWithoutSelection is set;
		// otherwise only a toast is shown. The result carries the class id, the selected ids,
		// rangeType and mType.
		mReSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("com.torlaren.minhang.class_id", mClassId);
				//调用getSelectIdsList()方法生成id列表
				if(canPressOkWithoutSelection || (mSelectedMap != null && mSelectedMap.size()>0)){
					// The list comes from getSelectIdsList, so any marker key present is returned
					// as an id too.
					intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, (ArrayList<String>)getSelectIdsList());
					intent.putExtra("com.torlaren.minhang.yuan.Int", rangeType);
					intent.putExtra("com.torlaren.minhang.yuan.Type", mType);
					setResult(RESULT_OK, intent);
					finish();
				} else{
					activityToast.show("请先选择具体发布范围！", Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	public void setRightButtonState(boolean enabled) {}
	//返回已经选中的
	public List<String> getSelectIdsList(){		
		List<String> selectIds = new ArrayList<String>();
		for (String id : mSelectedMap.keySet()) {
			selectIds.add(id);			
		}			
		return selectIds;
	}
	
	
	//选择某班级的学生，进入学生选择
	public void chooseStudent(String classId,ArrayList<String> selectedStudents){
		Intent intent = new Intent(this, PublishInfoRangeActivity2.class);
		intent.putExtra("com.torlaren.minhang.yuan.String", classId);
		intent.putExtra("com.torlaren.minhang.yuan.Type", PublishInfoRangeActivity2.TYPE_STUDENTS);
		intent.putExtra(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, true);
		intent.putStringArrayListExtra(PublishInfoRangeActivity2.EXTRA_RANGE_ID_LIST, selectedStudents);	
		//把照片列表传过去
		if(mImagesArray != null && mImagesArray.size()>0){
			intent.putStringArrayListExtra(PublishInfoRangeActivity2.EXTRA_RANGE_IMAGE_LIST, mImagesArray);
		}	
		startActivityForResult(intent, REQUEST_CHOOSE_STUDENT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_STUDENT:
				if (data != null) {
					//更新相应的Item，进入班级选择页后，点击确定返回的里面ClassId以此确定Item
					String classId = data.getStringExtra("com.torlaren.minhang.class_id");
					boolean isSelectedAll = data.getBooleanExtra("com.torlaren.minhang.yuan.flag", false);
					ArrayList<String> students;
					if(!isSelectedAll){
						//返回到部分选中学生的数据
						students = data.getStringArrayListExtra(EXTRA_RANGE_ID_LIST);
					}else{
						students = new ArrayList<String>();
					}
					mAdapter.setSelectedId(classId, students);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	//全部加载
	private void loadPhotos(final List<String> mImagesArray) {
		// With no images the strip and its divider line are hidden.
		if (mImagesArray != null && mImagesArray.size() > 0) {
			final PhotoListViewAdapter mPhotoListAdapter = new PhotoListViewAdapter(mImagesArray);
			mPhotoList.setAdapter(mPhotoListAdapter);
			//list选中监听
			mPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
							if (position < 0 || position >= mPhotoListAdapter.getCount())
								return;
							Intent intent = new Intent(PublishInfoRangeActivity2.this, GalleryImageActivity.class);
							//这里就要用到高分辨率
							intent.putExtra("photos", getImagesUrl((ArrayList<String>)mImagesArray));
							intent.putExtra("index", position);
							intent.putExtra("com.torlaren.minhang.yuan.flag", true);
							startActivityForResult(intent, REQUEST_PHOTO_VIEW);
							overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
						}
					});
			mPhotoList.setVisibility(View.VISIBLE);
			mLineView.setVisibility(View.VISIBLE);
		} else {
			mPhotoList.setVisibility(View.GONE);
			mLineView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Parses each JSON string into an ImageEntry once, in the constructor, so getView does no
	 * parsing.
	 */
	private class PhotoListViewAdapter extends BaseAdapter {
		private List<ImageEntry> mImages;

		public PhotoListViewAdapter(List<String> imageStrings) {
			mImages = new ArrayList<ImageEntry>();
			for (String id : imageStrings) {
				ImageEntry ie = ImageEntry.fromJson(id);
				mImages.add(ie);
			}
		}
		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public ImageEntry getItem(int position) {
			int size = mImages.size();
			return (position >= 0 && position < size) ? mImages.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ImageView imageView;
			if (convertView == null) {
				v = LayoutInflater.from(PublishInfoRangeActivity2.this).inflate(R.layout.range_photo_gallery_item, null);
				imageView = (ImageView) v.findViewById(R.id.image_gallery_item);
				v.setTag(imageView);
			} else {
				v = convertView;
				imageView = (ImageView) v.getTag();
			}
			final ImageEntry ie = getItem(position);
			final long id = ie.id;
			// A positive id is read as a MediaStore image id and shown as a micro thumbnail from
			// the content resolver. Any other id loads ie.actualPath through ImageLoader at
			// thumbnail size.
			if (id > 0) {
				imageView.setBackgroundDrawable(null);
				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setBackgroundDrawable(null);
				// 获取图片
				ImageLoader.load(DownloadedImageManager.getInstance(), ie.actualPath,ImageProtocol.Shrink.THUMBNAIL, imageView, PublishInfoRangeActivity2.this);
			}
			return v;
		}
	}
	
	//获取班级学生
	private void fetchClassStudent(String classId) {
		final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol.getFetchAllProtocol(classId),
						new TaskUtil.ProtocolCompletion() {
					@Override public void onComplete(int err, HztException e) {
						closeLoadingLayer();
						if (err != 0) {
							onException(err, e, -1);
							activityToast.show(R.string.student_select_loading_failed, Toast.LENGTH_LONG);
						} else {
							List<Student> students = StudentDao.getStudentsByClassId(mClassId);
							if(students.size() == 0){
								mRangeListView.setVisibility(View.GONE);
								mEmptyText.setVisibility(View.VISIBLE);
							}else{
								mRangeListView.setVisibility(View.VISIBLE);
								mEmptyText.setVisibility(View.GONE);
								List<RangeItem> templist = InfoRangeAbstractAdapter.buildStudentRangeItems(PublishInfoRangeActivity2.this, students);
								mAdapter.loadItems(templist);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				});
		showLoadingLayer();
		registerThread(thread);
	}

	//获取所有班级学生
	private void fetchAllClassStudent(final List<String> classIdList) {
		final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol.getAllClassStudentProtocol(classIdList),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int err, HztException e) {
						closeLoadingLayer();
						if (err != 0) {
							onException(err, e, -1);
							activityToast.show(R.string.student_select_loading_failed, Toast.LENGTH_LONG);
						} else {					
							for (int i = 0; i < classIdList.size(); i++) {
								ClassEntity classEntity = ClassDao.getClassById(classIdList.get(i));
								//每一个Group的设定
								RangeItem groupItem = new RangeItem();
								groupItem.displayName = classEntity.name;
								groupItem.id = classEntity.id;
								groupItem.showAccessory = false;
								groupItem.multiple = true;
								//对应当前的item,需要从映射的student传回的id找到name显示，最好就是在此处赋值
								groupItem.checkedNames = new ArrayList<String>();
								//只选择当前发送的班级
								if(classEntity.id.equals(mClassId)){
									if(mSelectedMap != null && mSelectedMap.size()>0){
										for (String userId : mSelectedMap.keySet()) {
											if (!"item_id_all_in_class".equals(userId)) {
												User user = UserDao.getUserByID(userId);
												groupItem.checkedNames.add(user.name);
												}
										}
									}										
								}
								groupItem.checkedIds = new ArrayList<String>();								
								groupItems.add(groupItem);
								
								List<RangeItem> templist = new ArrayList<RangeItem>();
								//Child item的设定
								List<Student> students = StudentDao.getStudentsByClassId(classIdList.get(i));
								if(students.size() == 0){
									//如果此班级没有人，那么显示空
									RangeItem emptyItem = new RangeItem();
									emptyItem.displayName = "暂无学生";
									emptyItem.id = "";
									emptyItem.showAccessory = false;
									emptyItem.multiple = true;
									emptyItem.checkedNames = new ArrayList<String>();
									emptyItem.checkedIds = new ArrayList<String>();
									templist.add(emptyItem);
								}else{
									templist = InfoRangeAbstractAdapter.buildStudentRangeItems(PublishInfoRangeActivity2.this, students);
								}
								childrenItems.add(templist);
							}
							mExpandableListAdapter = new ExpandableListAdapter(groupItems, childrenItems);		
							mELRangeListViews.setAdapter(mExpandableListAdapter);							
						}
					}
				});
		showLoadingLayer();
		registerThread(thread);
	}
	
	/**
	 * Managers and nurses see every school class from ClassDao. Other users see the class found
	 * for each id in chargeOf, and lookups that return null are skipped. With no classes stored
	 * locally, a server refresh is started unless localOnly is set.
	 */
	private void fetchMyClasses(boolean localOnly) {		
		List<ClassEntity> classes;
		if (mProfile.isManagingSchool() || mProfile.isNurse()){
			classes = ClassDao.getSchoolClasses(false);
		} else {
			classes = new ArrayList<ClassEntity>();
			//判断是否有chargeOf
			if(mProfile.hasChargeOf()){
				for (String userid : mProfile.chargeOf) {
					ClassEntity ce = ClassDao.getClassByUserId(userid, false);
					if(ce!= null){
						classes.add(ce);
					}
				}
			}
				
		}
		if (!localOnly && (classes == null || classes.size() <= 0)) {
			refreshClasses();
		} else {
			updateMasterAdapter(classes);
		}
	}
	/**
	 * The refresh completion calls fetchMyClasses(true), so an empty result after a refresh shows
	 * the empty text instead of starting another refresh.
	 */
	private void refreshClasses() {
		ClassProtocol protocol;
		if (mProfile.isManagingSchool() || mProfile.isNurse()) {
			protocol = ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId());			
		} else {
			protocol = ClassProtocol.getFetchMyClassProtocol();
		}
		mRefreshThread = TaskUtil.executeProtocol(protocol,
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int err, HztException e) {
						closeLoadingLayer();
						if (err == 0) {
							fetchMyClasses(true);
						} else {
							onException(err, e, -1);
						}
					}
				});
		showLoadingLayer();
	}

	@Override
	protected void onDestroy() {
		TaskUtil.cancelProtocol(mRefreshThread);
		super.onDestroy();
	}
	
	/**
	 * The class items are built once, and the same list object is added as the children of every
	 * group. Because of this, all groups share their child RangeItem objects and their isChecked
	 * flags.
	 */
	private void updateMasterAdapter(List<ClassEntity> classes) {
		if (classes.size() <= 0) {
			mRangeListView.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
		} else {
			mRangeListView.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.GONE);
			List<RangeItem> templist;
			// Permission to publish school notes passes true for both scope flags; otherwise the
			// grade and whole-scope permissions are passed as they are.
			if (mProfile.canPublishSchoolNote()) {
				templist = InfoRangeAbstractAdapter.buildClassRangeItems(PublishInfoRangeActivity2.this,
						classes, true, true, !enterToSelectStudent);
			} else {
				templist = InfoRangeAbstractAdapter.buildClassRangeItems(
						PublishInfoRangeActivity2.this, classes,
						mProfile.canPublishGradeNote(),
						mProfile.canPublishWholeScopeNote(),
						!enterToSelectStudent);
			}

			for (int i = 0; i < groups.length; i++) {
				// Group
				RangeItem groupItem = new RangeItem();
				groupItem.displayName = groups[i];
				groupItem.id = "";
				groupItem.showAccessory = false;
				groupItem.multiple = true;

				// 对应当前的item,需要从映射的student传回的id找到name显示，最好就是在此处赋值
				groupItem.checkedNames = new ArrayList<String>();
				// 赋初始值
				if (mSelectedMap != null && mSelectedMap.size() > 0) {
					for (String userId : mSelectedMap.keySet()) {
						if (!"item_id_all".equals(userId)) {
							User user = UserDao.getUserByID(userId);
							groupItem.checkedNames.add(user.name);
						}
					}
				}
				groupItem.checkedIds = new ArrayList<String>();
				groupItems.add(groupItem);

				childrenItems.add(templist);
			}
			mExpandableListAdapter = new ExpandableListAdapter(groupItems, childrenItems);
			mELRangeListViews.setAdapter(mExpandableListAdapter);			
		}
	}
	
	/**
	 * Appends the splitter after every name and then drops the last character of the result. The
	 * role suffix "师生" for group 0 or "老师" for group 1 is added after any shortening.
	 */
	public String getSelectedClassesNames(List<String> checkedNames) {
		StringBuffer namesStringBuffer = new StringBuffer();
		String sep = getString(R.string.common_item_splitter);
		for (String userName : checkedNames) {
			namesStringBuffer.append(userName);
			namesStringBuffer.append(sep);
		}
		//去掉最后的分隔符
		String names = namesStringBuffer.toString();
		names = names.substring(0, names.length()-1);
		// With a one-character splitter, names such as 张三, 李四 and 王五 join to eight characters.
		// That is cut to the first seven plus "...等3个人" in student mode, or "个班" otherwise.
		if(names.length() > 7){
			names = names.substring(0, 7)
			+ "..." + "等"
			+ checkedNames.size()
			+ (mType == TYPE_STUDENTS ? "个人" : "个班");
		}
		if(mProfile.isManagingSchool() || mProfile.isNurse()){
			if(currentGroup == 0){
				names += "师生";
			}else if(currentGroup == 1){
				names += "老师";
			}
		}
		return names;
	}
	
	/**
	 * Parses each JSON entry and keeps only its actualPath.
	 */
	private ArrayList<String> getImagesUrl(ArrayList<String> imageList) {
		ArrayList<String> al = new ArrayList<String>();
		for (String im : imageList) {
			ImageEntry imEntry = ImageEntry.fromJson(im);
			al.add(new String(imEntry.actualPath));
		}

		return al;
	}
	
	/**
	 * Group labels for class mode; their count sets the number of groups, and positions 0 and 1
	 * map to rangeType 1 and 2 for managers and nurses.
	 */
	public String[] groups = { "师生", "教师" };

	/**
	 * Parallel lists: childrenItems.get(i) holds the children of groupItems.get(i), and both are
	 * only appended to as data loads.
	 */
	public List<RangeItem> groupItems = new ArrayList<RangeItem>();
	public List<List<RangeItem>> childrenItems = new ArrayList<List<RangeItem>>();
	/**
	 * The only group whose rows can show as checked or whose header shows a summary; it defaults
	 * to group 0.
	 */
	public int currentGroup = 0;
}
