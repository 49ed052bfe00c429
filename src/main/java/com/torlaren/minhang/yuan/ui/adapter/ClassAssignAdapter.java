/*
 * Backs a checkbox list for picking classes, schools or roles, keeping the rows in items and the
 * checked row ids in selectedIds. Each load method replaces the rows, and getView ticks a row
 * whenever its id is in selectedIds. itemClicked changes the selection: a single-choice row
 * replaces the whole selection, while a multi-choice row is added up to MAX_COUNT. After
 * setSelectedIds and after most clicks, the activity's right button is enabled only while
 * something is selected, and getSelectedIds hands the live list back to the caller.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.activity.ClassAssignActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class ClassAssignAdapter extends BaseAdapter {

	/**
	 * One inflater built from the application context at class load and shared by every instance.
	 */
	private static LayoutInflater mLayoutInflater = LayoutInflater.from(HztApp.context);
	private List<ClassItem> items = new ArrayList<ClassItem>();
	/**
	 * The selection is stored by id, not by position, so it survives reloading the rows as long as
	 * the ids match.
	 */
	private ArrayList<String> selectedIds = new ArrayList<String>();
	/**
	 * itemClicked refuses to add a multi-choice id once the selection holds exactly this many.
	 */
	public static int MAX_COUNT = 100;
	/**
	 * Selection id for a whole-school entry; clicking any multi-choice row removes it from the
	 * selection.
	 */
	public static final String ITEM_ID_ALL_SCHOOL = "item_id_all_in_school";
	
	public class ClassItem {
		public String displayName;
		public String id;
		/**
		 * When false, clicking the row clears every other selection first.
		 */
		public boolean multiple;
	}

	private ClassAssignActivity mActivity;

	public ClassAssignAdapter(ClassAssignActivity activity) {
		mActivity = activity;
		// The selection is always empty here, so the button starts disabled.
		mActivity.setRightButtonState(selectedIds.size() > 0);
	}

	/**
	 * Copies the given ids; null or an empty list leaves the selection empty. Call
	 * notifyDataSetChanged afterwards if rows are already shown.
	 */
	public void setSelectedIds(List<String> currentSelectedIds) {
		selectedIds.clear();
		if (currentSelectedIds != null && currentSelectedIds.size() > 0) {
			selectedIds.addAll(currentSelectedIds);
		}
		mActivity.setRightButtonState(selectedIds.size() > 0);
	}

	public void loadClasses(List<ClassEntity> classes) {
		items.clear();
		if (classes != null) {
			for (ClassEntity c : classes) {
				ClassItem item = new ClassItem();
				item.displayName = c.name;
				// Rows from this overload carry the class's user id, unlike the two-argument
				// overload, which uses the class id, so preselected ids must be of the matching
				// kind.
				item.id = c.userId;
				item.multiple = true;
				items.add(item);
			}
		}
	}

	public void loadClasses(List<ClassEntity> classes, boolean multiple) {
		items.clear();
		if (classes != null) {
			for (ClassEntity c : classes) {
				ClassItem item = new ClassItem();
				item.displayName = c.name;
				item.id = c.id;
				item.multiple = multiple;
				items.add(item);
			}
		}
	}

	// Lists every school except the given one, or except the current profile's school when none is given
	public void loadSchools(List<School> schools, String currSchoolId) {
		items.clear();
		ClassItem item = null;
		if (schools != null) {
			for (School c : schools) {
				if(currSchoolId != null){
					if(!c.id.equals(currSchoolId)){
						item = new ClassItem();
						item.displayName = c.name;
						item.id = c.id;
						item.multiple = false;
						items.add(item);
					}
				}
				else
				{
					// The current profile's school is looked up again for each school in the loop.
					if (!c.id.equals(ProfileDao.getCurrent().getCurrentSchoolId())) {
						item = new ClassItem();
						item.displayName = c.name;
						item.id = c.id;
						item.multiple = false;
						items.add(item);
					}
				}
			}
		}
	}

	//添加到角色列表
	public void loadRoleType(List<String> rolesList){
		items.clear();
		if(rolesList != null){
			StringBuilder typeID = null;
			// Ids follow list position: 0 to 4 map to the five role getters, and later positions
			// append nothing, so they all share the same id.
			for(int i=0; i< rolesList.size(); i++){
				String type =rolesList.get(i);
				ClassItem item = new ClassItem();
				item.displayName = type;
				typeID = new StringBuilder();
				if(i == 0){
					typeID.append(User.getWhoMaster());
				}
				else if(i == 1){
					typeID.append(User.getWhoAdmin());
				}
				else if(i == 2){
					typeID.append(User.getWhoFormMaster());
				}
				else if(i == 3){
					typeID.append(User.getWhoDoctor());
				}
				else if(i == 4){
					typeID.append(User.getWhoTeacher());
				}
				item.id = typeID.toString();
				item.multiple = false;
				items.add(item);
			}
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ClassItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		View view;
		// A recycled row keeps its Holder in the view tag; the checkbox is reset from selectedIds
		// every time so a reused row never shows a stale tick.
		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.survey_choose_class_item, null);
			holder = new Holder();
			holder.name = (TextView) view.findViewById(R.id.item_name);
			holder.checkBox = (CheckBox) view.findViewById(R.id.item_check_button);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();
		}
		ClassItem item = items.get(position);
		EmotionManager.dealContent(holder.name, item.displayName);
		holder.checkBox.setChecked(selectedIds.contains(item.id));
		return view;
	}

	private class Holder {
		private TextView name;
		private CheckBox checkBox;
	}

	/**
	 * The view must be a row made by getView, because the Holder is read from its tag.
	 */
	public void itemClicked(View view, int position) {
		ClassItem item = items.get(position);
		Holder holder = (Holder) view.getTag();
		if (holder.checkBox.isChecked()) {
			holder.checkBox.setChecked(false);
			selectedIds.remove(item.id);
		} else {
			if(!item.multiple){
				// Other visible rows may still be ticked, so the whole list is redrawn.
				selectedIds.clear();
				selectedIds.add(item.id);
				notifyDataSetChanged();
			} else {
				// With MAX_COUNT at 100 and 100 ids selected, the next click shows the toast and
				// returns, leaving the selection and the button as they were.
				if (selectedIds.size() == MAX_COUNT) {
					mActivity.activityToast.show(R.string.user_count_reach_limit, Toast.LENGTH_LONG);
					return;
				} else {
					selectedIds.add(item.id);
				}
				// Picking a single item drops the "whole school" selection
				if(selectedIds.remove(ITEM_ID_ALL_SCHOOL)){
					// A redraw is needed so the whole-school row unticks; otherwise only this row
					// changes and is ticked directly.
					notifyDataSetChanged();
				} else {
					holder.checkBox.setChecked(true);
				}
			}
		}
		mActivity.setRightButtonState(selectedIds.size() > 0);
	}

	/**
	 * Returns the internal list, so any change the caller makes alters the adapter's selection.
	 */
	public ArrayList<String> getSelectedIds() {
		return selectedIds;
	}
}
