/*
 * Lists one class's members as two sections, the users in charge of the class and the parents
 * reached through its students, and keeps the checked ids in one set. buildSections fills both
 * sections from the DAOs and hands them to the base class. selectItem and deSelectItem edit the
 * set, then let the base class refresh that section's select-all state. getSelected returns the
 * set as a list under the class user id, and setSelection loads an earlier selection back.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 话题成员选择界面Adapter，仅供添加成员界面使用。<br/>
 * 仅适用于选择范围仅仅限于同一个班级的情况
 */
public class ForumAddMemberAdapterClassScope extends ForumAddMemberAbstractAdapter {

	/**
	 * Section names double as the ids of the header items built in the constructor.
	 */
	public static final String SECTION_ALL_TEACHERS = "all_teachers";
	public static final String SECTION_ALL_PARENTS = "all_parents";

	private ForumMemberItem mAllTeacherItem;
	private ForumMemberItem mAllParentsItem;

	private String mClassUserId;
	/**
	 * The one store of checked ids: isItemSelected, hasSelectedItems, the count and getSelected
	 * all read only this set.
	 */
	private Set<String> mSelectedIds = new HashSet<String>();

	/**
	 * @param classUserId
	 *            班级口袋的userId
	 */
	public ForumAddMemberAdapterClassScope(BaseActivity ctxActivity,
			String classUserId) {
		super(ctxActivity);
		this.itemHasDescription = false;
		mClassUserId = classUserId;

		// Header items are built once, so getItemForSection hands back the same instance on every
		// call.
		mAllTeacherItem = new ForumMemberItem(SECTION_ALL_TEACHERS,
				mCtxActivity
						.getString(R.string.forum_members_add_all_teachers),
				10, 0, R.drawable.forum_member_icon_all_teachers, false,
				SECTION_ALL_TEACHERS, false);

		mAllParentsItem = new ForumMemberItem(SECTION_ALL_PARENTS, mCtxActivity
				.getString(R.string.forum_members_add_all_parents), 2, 0,
				R.drawable.forum_member_icon_all_parents, false,
				SECTION_ALL_PARENTS, false);
	}

	@Override
	public boolean isItemSelected(String id) {
		return mSelectedIds.contains(id);
	}

	@Override
	public boolean hasSelectedItems() {
		return mSelectedIds.size() > 0;
	}

	@Override
	public Map<String, List<String>> getSelected() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// The set is copied into a new list, so later selection changes do not alter a map already
		// returned; e.g. {"u1","u2"} gives {classUserId: [u1, u2]}, in the set's iteration order.
		List<String> selections = new ArrayList<String>(mSelectedIds);
		result.put(mClassUserId, selections);
		return result;
	}

	@Override
	protected int getSelectedItemCount() {
		return mSelectedIds.size();
	}

	@Override
	protected void clearAllSelected() {
		mSelectedIds.clear();
	}

	@Override
	protected void selectItem(Item item) {
		mSelectedIds.add(item.getId());
		updateSectionSelectedAllAfterItemChanged(item);
	}

	@Override
	protected void deSelectItem(Item item) {
		mSelectedIds.remove(item.getId());
		updateSectionSelectedAllAfterItemChanged(item);
	}

	@Override
	public void setSelection(Map<String, List<String>> selectedMap) {
		// Cleared first, so a null map leaves nothing selected.
		mSelectedIds.clear();
		if (selectedMap == null) {
			return;
		}
		if (selectedMap.containsKey(mClassUserId)) {
			mSelectedIds.addAll(selectedMap.get(mClassUserId));
			// 如果size为0，认为是选中了所有老师和家长
			if (mSelectedIds.size() == 0) {
				isSelectAll = true;
			}
		}
	}

	@Override
	public void setSelection(String key, List<String> selectedIds) {
		// Keys other than the class user id are ignored; a null list clears the set without
		// setting isSelectAll.
		if (key != null && key.equals(mClassUserId)) {
			mSelectedIds.clear();
			if (selectedIds != null) {
				// 如果size为0，认为是选中了所有老师和家长
				if (selectedIds.size() == 0) {
					isSelectAll = true;
				}
				mSelectedIds.addAll(selectedIds);
			}
		}
	}

	@Override
	public int buildSections() {
		// add my class
		ClassEntity cls = ClassDao.getClassByUserId(mClassUserId, true);
		// With no class stored for this user id, no section is added and 0 is returned.
		if (cls == null)
			return 0;

		// all-teachers
		{
			List<User> inCharge = UserDao.getUserInCharge(mClassUserId);
			List<ForumMemberItem> itemList = buildItemFromUserList(inCharge,
					SECTION_ALL_TEACHERS);
			appendSection(SECTION_ALL_TEACHERS, itemList, true);
		}

		// all-parents
		{
			// For each student the father comes before the mother; empty or null ids are skipped,
			// and ids with no stored user are dropped.
			List<Student> students = StudentDao.getStudentsByClassId(cls.id);
			List<User> parents = new ArrayList<User>();
			for (Student stu : students) {
				if (stu.dadUserId != null && stu.dadUserId.length() > 0) {
					User dad = UserDao.getUserByID(stu.dadUserId);
					if (dad != null) {
						parents.add(dad);
					}
				}
				if (stu.momUserId != null && stu.momUserId.length() > 0) {
					User mom = UserDao.getUserByID(stu.momUserId);
					if (mom != null) {
						parents.add(mom);
					}
				}
			}
			List<ForumMemberItem> itemList = buildItemFromUserList(parents,
					SECTION_ALL_PARENTS);
			appendSection(SECTION_ALL_PARENTS, itemList, true);
		}
		// Count as reported by the base class after both sections are appended.
		return getCount();
	}

	@Override
	protected int getIconType() {
		return 1;
	}

	@Override
	protected Item getItemForSection(String sectionName) {
		if (sectionName.equals(SECTION_ALL_TEACHERS)) {
			return mAllTeacherItem;
		} else if (sectionName.equals(SECTION_ALL_PARENTS)) {
			return mAllParentsItem;
		} else {
			return null;
		}
	}

	/**
	 * Static so the staff subclass can reuse it; every user becomes one unchecked item tagged with
	 * the given section name.
	 */
	public static List<ForumMemberItem> buildItemFromUserList(
			List<User> userList, String sectionName) {
		List<ForumMemberItem> result = new ArrayList<ForumMemberItem>();
		for (User u : userList) {
			ForumMemberItem item = new ForumMemberItem(u, false, sectionName,
					false);
			result.add(item);
		}
		return result;
	}

}
