/*
 * Reuses the class-scope selection logic with the school scope's staff key in place of a class
 * user id. getSelected therefore yields {"allStaff": [ids]}, the same key the school-scope map
 * uses.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.util.List;

/**
 * 选择本校教职工的Adapter
 */
public class ForumAddMembersAdapterStaff extends
		ForumAddMemberAdapterClassScope {

	public ForumAddMembersAdapterStaff(BaseActivity ctxActivity) {
		super(ctxActivity, ForumAddMemberAdapterSchoolScope.SECTION_SCHOOL_STAFFS);
	}

	@Override
	protected Item getItemForSection(String sectionName) {
		// No header item, so this list has no select-all row.
		return null;
	}

	@Override
	public int buildSections() {
		final String userId = ForumAddMemberAdapterSchoolScope.SECTION_SCHOOL_STAFFS;
		List<User> userList = UserDao.getStaffList(AccountDao
				.getCurrentSchoolId());
		List<ForumMemberItem> items = buildItemFromUserList(userList, userId);
		// A single section of every staff user in the current school, appended with false where
		// the parent passes true.
		appendSection(userId, items, false);
		return getCount();
	}

}
