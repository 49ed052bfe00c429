/*
 * Lets the user pick members across the whole school: a staff section with no rows and a section
 * listing the current school's classes. The selection is a map from item id to chosen sub-ids.
 * Having a key means checked, and an empty list means everything under it, which
 * getSelectedSubItemDesc shows as the "all" text. setSelection also marks matching items in the
 * base class's id map as checked.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 话题成员选择界面Adapter，仅供添加成员界面使用。<br/>
 * 仅适用于选择范围为整个学校的情况
 */
public class ForumAddMemberAdapterSchoolScope extends
		ForumAddMemberAbstractAdapter {

	public static final String SECTION_SCHOOL_STAFFS = "allStaff";
	public static final String SECTION_SCHOOL_CLASSES = "allClass";

	private ForumMemberItem mAllStaffItem;
	private ForumMemberItem mAllClassItem;

	/**
	 * One empty list shared by every instance and key, so a plain select reads as "all" in
	 * getSelectedSubItemDesc.
	 */
	private static final List<String> DUMMY_SELECTED_ITEM_LIST = new ArrayList<String>(
			1);

	private Map<String, List<String>> mSelectedMap = new HashMap<String, List<String>>();

	public ForumAddMemberAdapterSchoolScope(BaseActivity ctxActivity) {
		super(ctxActivity);
		this.itemHasDescription = true;

		mAllStaffItem = new ForumMemberItem(SECTION_SCHOOL_STAFFS, mCtxActivity
				.getString(R.string.forum_members_add_all_staffs), 10, 0,
				R.drawable.forum_member_icon_all_staffs, true,
				SECTION_SCHOOL_STAFFS, false);
		mAllClassItem = new ForumMemberItem(SECTION_SCHOOL_CLASSES, mCtxActivity
				.getString(R.string.forum_members_add_all_classes), 10, 0,
				R.drawable.forum_member_icon_all_classes, false,
				SECTION_SCHOOL_CLASSES, false);
	}

	@Override
	public boolean isItemSelected(String id) {
		// Checked means the key is present, whatever its list holds.
		return mSelectedMap.containsKey(id);
	}

	@Override
	public boolean hasSelectedItems() {
		return mSelectedMap.size() > 0;
	}

	@Override
	public Map<String, List<String>> getSelected() {
		// Returns the live field, not a copy, so callers that change it change the selection.
		return mSelectedMap;
	}

	@Override
	protected int getSelectedItemCount() {
		return mSelectedMap.size();
	}

	@Override
	protected void clearAllSelected() {
		mSelectedMap.clear();
	}

	@Override
	protected void selectItem(Item item) {
		// Reselecting keeps an existing sub-list; a class stored with [u1] stays [u1] rather than
		// becoming "all".
		List<String> selectedItemsOfKey = mSelectedMap.get(item.getId());
		mSelectedMap.put(item.getId(), selectedItemsOfKey != null ? selectedItemsOfKey
				: DUMMY_SELECTED_ITEM_LIST);
		updateSectionSelectedAllAfterItemChanged(item);
	}

	@Override
	protected void deSelectItem(Item item) {
		mSelectedMap.remove(item.getId());
		updateSectionSelectedAllAfterItemChanged(item);
	}

	@Override
	public void setSelection(Map<String, List<String>> selectedMap) {
		mSelectedMap.clear();
		if (selectedMap != null) {
			mSelectedMap.putAll(selectedMap);
			// Only ids found in mIdItemMap get their item marked; other ids stay in the selection
			// with no item flagged.
			for (String k : mSelectedMap.keySet()) {
				Item item = mIdItemMap.get(k);
				if (item != null)
					item.isChecked = true;
			}
		}
	}

	@Override
	public void setSelection(String key, List<String> selectedIds) {
		// The list is copied so the caller's list can change freely; null removes the key and
		// unchecks its item.
		if (selectedIds != null) {
			mSelectedMap.put(key, new ArrayList<String>(selectedIds));
			Item item = mIdItemMap.get(key);
			if (item != null)
				item.isChecked = true;
		} else {
			mSelectedMap.remove(key);
			Item item = mIdItemMap.get(key);
			if (item != null)
				item.isChecked = false;
		}
	}

	@Override
	public int buildSections() {
		// 教职工分组不列出条目
		{
			// The staff section gets no rows, so staff can only be picked through its header item.
			appendSection(SECTION_SCHOOL_STAFFS, new ArrayList<ForumMemberItem>(),
					true);
		}

		// add classes list
		{
			List<ClassEntity> classList = ClassDao.getSchoolClasses(AccountDao
					.getCurrentSchoolId(), false);
			List<ForumMemberItem> items = buildClassListItem(classList);
			appendSection(SECTION_SCHOOL_CLASSES, items, true);
		}

		return getCount();
	}

	@Override
	protected int getIconType() {
		return 2;
	}

	@Override
	protected String getSelectedSubItemDesc(Item item) {
		if (item == null)
			return null;

		List<String> selected = mSelectedMap.get(item.getId());
		// A missing or empty list reads as the whole group.
		if (selected == null || selected.size() == 0) {
			return mCtxActivity.getString(R.string.forum_members_add_all);
		}

		final String separator = mCtxActivity.getString(R.string.common_item_splitter);
		StringBuilder sbuilder = new StringBuilder();
		// Ids with no stored user are skipped and the separator only goes between names: [u1, u2,
		// u3] with u2 missing gives name1, separator, name3.
		for (String uid : selected) {
			User user = UserDao.getUserByID(uid);
			if (user != null) {
				if (sbuilder.length() > 0) {
					sbuilder.append(separator);
				}
				sbuilder.append(user.getFullName());
			}
		}
		return sbuilder.toString();
	}

	@Override
	protected Item getItemForSection(String sectionName) {
		if (sectionName.equals(SECTION_SCHOOL_STAFFS)) {
			return mAllStaffItem;
		} else if (sectionName.equals(SECTION_SCHOOL_CLASSES)) {
			return mAllClassItem;
		} else {
			return null;
		}
	}

	public static List<ForumMemberItem> buildClassListItem(
			List<ClassEntity> classList) {
		List<ForumMemberItem> result = new ArrayList<ForumMemberItem>();
		for (ClassEntity cls : classList) {
			ForumMemberItem item = new ForumMemberItem(cls,
					SECTION_SCHOOL_CLASSES, false);
			result.add(item);
		}
		return result;
	}

}
