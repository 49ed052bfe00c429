/*
 * Stores and looks up Chat rows scoped to the current user's id in account_id, with upserts keyed
 * by chat id. With no current account that id is "", so lookups match only rows with an empty
 * account_id.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.Chat;

import java.util.List;

public class ChatDao extends AbstractDao {

	/**
	 * Returns true when the chat was inserted; otherwise the stored identity is copied so update
	 * overwrites that row.
	 */
	public static boolean updateChat(Chat chat) {
		Chat _chat = getChatByID(chat.id);
		boolean newCount = _chat == null;
		if (newCount) {
			insert(chat);
		} else {
			chat.identity = _chat.identity;
			update(chat);
		}
		return newCount;
	}


	public static void updateChatWithMembers(String chatId,
			List<String> members) {
		Chat chat = ChatDao.getChatByID(chatId);
		if (chat != null) {
			chat.members = members;
			// List.toString gives text like "[a, b]", which getChatByUserId searches with LIKE.
			chat.membersString = chat.members.toString();
			ChatDao.update(chat);
		}
	}


	public static Chat getChatByUserId(String userid) {
		// Matches the newest type 0 chat by create_at whose members list holds userid; the LIKE
		// only narrows the rows, as it also matches userid inside a longer id.
		List<Chat> result = getAll(Chat.class, false,
				"account_id=? and type=? and members_string Like ?", new String[] {
						String.valueOf(AccountDao.getCurrentUserId()),
						String.valueOf(Chat.CHAT_TYPE_SINGLE),
						"%" + userid + "%" }, null, null, "create_at desc", null);
		// Returns null when the query yields null or no member list holds userid.
		if (result != null)
			for (Chat chat : result)
				if (chat.members != null && chat.members.contains(userid))
					return chat;
		return null;
	}

	public static Chat getChatByID(String id) {
		Chat chat = getObject(Chat.class,
				"account_id=? and id=?",
				new String[] {
						String.valueOf(AccountDao.getCurrentUserId()),
						String.valueOf(id) });
		return chat;
	}

	/**
	 * Deletes through execSQL, so ObjectCache is not touched.
	 */
	public static void deleteChatById(String chatId) {
		String whereClause = " where " + "account_id" + "=? and " + "id" + "=?";
		String[] whereArgs = new String[] {
				String.valueOf(AccountDao.getCurrentUserId()),
				String.valueOf(chatId) };
		String sql = "delete from "
				+ PersistenceHelper.getTableName(Chat.class) + whereClause;
		HztApp.database.execSQL(sql, whereArgs);
	}
}
