/*
 * One message or system event in a chat. Types 1 to 4 are user content, and types 100 to 103 are
 * membership or rename events. For events, extUserId holds a JSON array of affected user ids,
 * which buildSubFields() parses into extUserIds. getChatEntryContent() turns an entry into preview
 * text, using isSelf() to put the localized "you" in place of the actor and
 * getExtUsersNameString() to name the affected users.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

@Table("chat_entry")
public class ChatEntry extends AbstractEntity {

	public static final int TYPE_TEXT = 1;
	public static final int TYPE_VOICES = 2;
	public static final int TYPE_IMAGE = 3;
	public static final int TYPE_VIDEO = 4;

	public static final int TYPE_INVITE = 100; //邀请新成员
	public static final int TYPE_KICKED = 101; //踢人
	public static final int TYPE_QUIT = 102; //退出群
	public static final int TYPE_MODIFY = 103; //群名称修改 

	@Column
	public String id;

	@Column
	public String chatId;

	@Column
	public String accountId;

	@Column
	public Calendar createAt;

	@Column
	public String userId;

	@Column
	public String content;

	@Column
	public String loc;

	@Column
	public int len;

	@Column
	public int type;

	@Column
	public String extUserId;
	// parsed from extUserId
	public List<String> extUserIds;

	@Override
	public void buildSubFields() throws JSONException {
		// A null extUserId leaves extUserIds null, which getExtUsersNameString() treats as no
		// users.
		if (extUserId != null) {
			this.extUserIds = JSONProtocol.parseStringArray(extUserId);
		}
	}

	/**
	 * Compares userId with the entry's accountId when that is set, otherwise with the current
	 * signed-in user id; userId must be non-null.
	 */
	public boolean isSelf() {
		boolean result;
		if (this.accountId != null && this.accountId.length() > 0) {
			result = this.userId.equals(this.accountId);
		} else {
			String account = AccountDao.getCurrentUserId();
			result = this.userId.equals(account);
		}

		return result;
	}

	public String getExtUsersNameString() {
		String result = "";
		// Unknown users are skipped, the current user becomes "you", and the trailing comma is
		// trimmed, so ids [me, u2] give "you,Name2" with the resource comma.
		if (extUserIds != null && extUserIds.size() > 0) {
			StringBuffer sbuf = new StringBuffer();
			String commaString = HztApp.context.getResources().getString(R.string.common_comma);
			String you = HztApp.context.getResources().getString(R.string.chat_entry_you);
			for (String extUserId : extUserIds) {
				User u = UserDao.getUserByID(extUserId);
				if (u != null) {
					if (u.isSelf()) {
						sbuf.append(you).append(commaString);
					} else {
						sbuf.append(u.getFullName()).append(commaString);
					}
				}
			}

			if (sbuf.length() > commaString.length()) {
				sbuf.delete(sbuf.length() - commaString.length(), sbuf.length());
			}
			result = sbuf.toString();
		}
		return result;
	}

	public String getChatEntryContent() {
		String result = "";

		String you = HztApp.context.getResources().getString(R.string.chat_entry_you);
		switch (this.type) {
		case TYPE_TEXT:
			result = this.content;
			break;

		// Appending to the empty result has the same effect as assigning here.
		case TYPE_VOICES:
			result += HztApp.context.getResources().getString(R.string.chat_entry_voice);
			break;

		case TYPE_IMAGE:
			result = HztApp.context.getResources().getString(R.string.chat_entry_image);
			break;

		case TYPE_VIDEO:
			result += HztApp.context.getResources().getString(R.string.chat_entry_video);
			break;

		case TYPE_INVITE:
			String inviterString = "";
			// The actor is "you" for the current user's own entries, otherwise the sender's full
			// name, or empty if the sender is unknown; the kick, quit and rename cases repeat this
			// pattern.
			if (this.isSelf()) {
				inviterString = you;
			} else {
				User u = UserDao.getUserByID(this.userId);
				if (u != null) {
					inviterString = u.getFullName();
				}
			}

			// The invite format receives the actor first, then the invitees.
			String inviteeString = this.getExtUsersNameString();
			result = String.format(HztApp.context.getResources().getString(R.string.chat_entry_invite_format),
					inviterString, inviteeString);
			break;

		case TYPE_KICKED:
			String rejecterString = "";
			if (this.isSelf()) {
				rejecterString = you;
			} else {
				User u = UserDao.getUserByID(this.userId);
				if (u != null) {
					rejecterString = u.getFullName();
				}
			}

			String rejecteeString = this.getExtUsersNameString();
			result = String.format(HztApp.context.getResources().getString(R.string.chat_entry_kick_format),
					rejecterString, rejecteeString);
			break;

		case TYPE_QUIT:
			String quitUserString = "";
			if (this.isSelf()) {
				quitUserString = you;
			} else {
				User u = UserDao.getUserByID(this.userId);
				if (u != null) {
					quitUserString = u.getFullName();
				}
			}

			result = String.format(HztApp.context.getResources().getString(R.string.chat_entry_quit_format),
					quitUserString);
			break;

		case TYPE_MODIFY:
			String modifyUserString = "";
			if (this.isSelf()) {
				modifyUserString = you;
			} else {
				User u = UserDao.getUserByID(this.userId);
				if (u != null) {
					modifyUserString = u.getFullName();
				}
			}

			// For renames, content carries the new chat name.
			result = String.format(HztApp.context.getResources().getString(R.string.chat_entry_rename_format),
					modifyUserString, this.content);
			break;

		default:
			// Unrecognised types show a generic unknown-type string.
			result = HztApp.context.getResources().getString(R.string.chat_entry_unknown_type);
			break;
		}

		return result;
	}

	public boolean isSystemChatEntry() {
		// True only for the four event codes 100 to 103.
		return (this.type == TYPE_INVITE) || (this.type == TYPE_KICKED) || (this.type == TYPE_QUIT)
				|| (this.type == TYPE_MODIFY);
	}
}
