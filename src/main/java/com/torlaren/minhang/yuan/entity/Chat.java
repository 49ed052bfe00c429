/*
 * Chat conversation entity, either single or multi-member. buildSubFields() parses the JSON id
 * list in membersString into members, which the naming and member helpers resolve to users through
 * UserDao. accountId marks the viewing user, so single chats can skip themselves. Class and staff
 * chats are told apart by which of schoolUserId and clsUserId is set.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

@Table("chat")
public class Chat extends AbstractEntity {

	public static final int CHAT_TYPE_SINGLE = 0;
	public static final int CHAT_TYPE_MULTIPLE = 1;

	@Column
	public String id;

	/**
	 * @see {@link #CHAT_TYPE_SINGLE} {@link #CHAT_TYPE_MULTIPLE}
	 */
	@Column
	public int type;

	@Column
	public int showName;

	@Column
	public int version;

	@Column
	public Calendar latestTime;

	@Column
	public String accountId;

	@Column
	public Calendar createAt;

	@Column
	public String ownerId;

	@Column
	public String name;

	@Column
	public String icon;

	@Column
	public String membersString;
	public List<String> members;

	/**
	 * A null membersString leaves members untouched, so the helpers below see null and return
	 * empty results.
	 */
	@Override
	public void buildSubFields() throws JSONException {
		if (membersString != null) {
			this.members = JSONProtocol.parseStringArray(membersString);
		}
	}

	@Column
	public String schoolUserId;

	@Column
	public String clsUserId;

	/**
	 * A staff chat is multi-member with a schoolUserId but no clsUserId, so it never overlaps a
	 * class chat.
	 */
	public boolean isStaffChat() {
		return type == CHAT_TYPE_MULTIPLE && schoolUserId != null && schoolUserId.length() > 0
				&& (clsUserId == null || clsUserId.length() == 0);
	}

	public boolean isClassChat() {
		return type == CHAT_TYPE_MULTIPLE && clsUserId != null && clsUserId.length() > 0;
	}

	/**
	 * Only the first limit members are examined, and unknown users or users with a null doudouNo
	 * are skipped. With five members and limit 3, the result is up to three names plus "...",
	 * because the ellipsis depends on the member count rather than on how many names were shown.
	 */
	private String getMultiNameByMembers(int limit) {
		if (members != null && members.size() > 0) {
			StringBuffer sbuf = new StringBuffer();
			String commaString = HztApp.context.getString(R.string.common_comma);

			int displayMax = members.size();
			if (displayMax > limit)
				displayMax = limit;
			for (int i = 0; i < displayMax; i++) {
				String userId = members.get(i);
				User user = UserDao.getUserByID(userId);
				if (user != null && user.doudouNo != null) {
					sbuf.append(user.getFullName()).append(commaString);
				}
			}
			if (sbuf.length() > commaString.length()) {
				sbuf.delete(sbuf.length() - commaString.length(), sbuf.length());
			}
			if (members.size() > limit) {
				sbuf.append("...");
			}
			return sbuf.toString();
		} else {
			return "";
		}
	}

	/**
	 * In a single chat, the first member other than accountId decides the name; the loop stops
	 * after that one candidate, so an unknown user gives an empty name. A multi chat uses its
	 * explicit name or up to three member names.
	 */
	public String getChatDisplayName() {
		StringBuffer sb = new StringBuffer();
		if (type != CHAT_TYPE_MULTIPLE) {
			for (String userId : members != null ? members : new ArrayList<String>()) {
				if (userId.equals(accountId))
					continue;

				User user = UserDao.getUserByID(userId);
				if (user != null) {
					sb.append(user.getFullName());
				}

				break;
			}
		} else {
			if (name != null && name.length() > 0) {
				sb.append(name);
			} else {
				sb.append(getMultiNameByMembers(3));
			}
		}
		return sb.toString();
	}

	public List<User> getMembers() {
		List<User> users = new ArrayList<User>();
		if (members != null) {
			for (String userId : members) {
				User user = UserDao.getUserByID(userId);
				if (user != null && user.doudouNo != null)
					users.add(user);
			}
		}

		// In a single chat with two or more resolved users, the user matching accountId is
		// dropped; if none matches, nothing is removed.
		if (type == CHAT_TYPE_SINGLE && users.size() >= 2) {
			User myself = null;
			for (User item : users) {
				if (item.id.equals(accountId)) {
					myself = item;
				}
			}
			users.remove(myself);
		}

		return users;
	}

	/**
	 * Returns the first member that is not accountId, or null for a multi chat, a null member list
	 * or an unknown user.
	 */
	public User getOther() {
		User result = null;
		if (type == CHAT_TYPE_SINGLE && members != null) {
			for (String userId : members) {
				if (userId.equals(accountId))
					continue;

				result = UserDao.getUserByID(userId);
				break;
			}
		}

		return result;
	}
}
