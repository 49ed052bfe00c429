/*
 * Stores and queries chat entries for the signed-in account, scoping nearly every read and delete
 * by the current user id from AccountDao plus a chat id. Reads return either the newest single
 * entry or whole ranges in ascending create_at order. Writes go through an insert-or-update keyed
 * on the entry id. insertKickedChatEntry uses both sides: it reads the newest entry for its
 * timestamp, then inserts a fixed-id marker only once.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.ChatEntry;

import java.util.List;

/**
 * 聊天室Dao
 */
public class ChatEntryDao extends AbstractDao {

	/**
	 * Insert-or-update keyed on id within the current account. It returns true after inserting a
	 * new row and false after overwriting an existing one. Before calling update, it copies the
	 * stored row's identity onto the incoming entry.
	 */
	public static boolean updateChatEntry(ChatEntry chatEntry) {
		ChatEntry old = getChatEntryById(chatEntry.id);

		if (old == null) {
			insert(chatEntry);
			return true;
		} else {
			chatEntry.identity = old.identity;
			update(chatEntry);
			return false;
		}
	}


	public static ChatEntry getLatestChatEntry(String chatId){
        int size = 1;//只获取最后一个聊天记录
        // Descending create_at with a limit of one yields the newest entry, or null when the chat
        // has no entries for this account.
        List<ChatEntry> chatEntry = getAll(ChatEntry.class, false,
                "account_id=? and chat_id=?", new String[]{String.valueOf(AccountDao.getCurrentUserId()),String.valueOf(chatId)}, 
                null, null,"create_at desc", String.valueOf(size));

        return (chatEntry != null && chatEntry.size() > 0) ? chatEntry.get(0) : null;
	}

	/**
	 * Runs the same query and returns the same result as getLatestChatEntry; insertKickedChatEntry
	 * calls this one.
	 */
	public static ChatEntry getLastChatEntryByChatId(String chatId) {
        int size = 1;//只获取最后一个聊天记录
		List<ChatEntry> chatEntry = getAll(ChatEntry.class, false,
                "account_id=? and chat_id=?", new String[]{String.valueOf(AccountDao.getCurrentUserId()),String.valueOf(chatId)},
                null, null,"create_at desc", String.valueOf(size));

        return (chatEntry != null && chatEntry.size() > 0) ? chatEntry.get(0) : null;
	}

	public static ChatEntry getChatEntryById(String chatEntryId){
        return AbstractDao.getObject(ChatEntry.class, "account_id=? and id=?",
                                    new String[] {String.valueOf(AccountDao.getCurrentUserId()), String.valueOf(chatEntryId)});

	}

	public static List<ChatEntry> getAllChatEntrys(String chatId){
		return getAll(ChatEntry.class, false, "account_id=? and chat_id=?",
                new String[] {String.valueOf(AccountDao.getCurrentUserId()), String.valueOf(chatId)},
                null,null, "create_at asc",null);
	}

	public static void deleteChatEntryById(String chatEntryId){
        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(ChatEntry.class) +
                                    " where id=?", new String[] {String.valueOf(chatEntryId)});
	}

    public static void deleteChatEntryByChatId(String chatId){
        String selection = " where chat_id=? and account_id=?";
        final String[] selectionArgs = {String.valueOf(chatId), String.valueOf(AccountDao.getCurrentUserId())};

        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(ChatEntry.class) + selection, selectionArgs);

    }
    /**
     * The bound is inclusive: with since 1000, rows created at 1000 and earlier are deleted.
     * getChatEntrysBySince, by contrast, keeps only rows strictly after since.
     */
    public static void deleteChatEntryBySince(String chatId,long since){
        String selection = " where chat_id=? and account_id=? and create_at<=?";
        final String[] selectionArgs = {String.valueOf(chatId), String.valueOf(AccountDao.getCurrentUserId()),String.valueOf(since)};

        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(ChatEntry.class) + selection, selectionArgs);
    }

    /**
     * Returns entries strictly older than until, oldest first, with no row limit.
     */
    public static List<ChatEntry> getChatEntrysByUntil(String chatId,long until){
        return getAll(ChatEntry.class, false,
                "create_at<? and chat_id=? and account_id=?",
                new String[]{String.valueOf(until),String.valueOf(chatId),String.valueOf(AccountDao.getCurrentUserId())},
                null,null, "create_at asc",null);

    }

    public static List<ChatEntry> getChatEntrysBySince(String chatId,long since){
        return getAll(ChatEntry.class, false,
                "create_at>? and chat_id=? and account_id=?",
                new String[]{String.valueOf(since),String.valueOf(chatId),String.valueOf(AccountDao.getCurrentUserId())},
                null,null, "create_at asc",null);
    }

    public static void deleteAllChatEntry(){
        String selection = " where account_id=?";
        final String[] selectionArgs = {String.valueOf(AccountDao.getCurrentUserId())};

        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(ChatEntry.class) + selection, selectionArgs);
    }


    public static void insertKickedChatEntry(String chatId,String ownerId){

        // The newest existing entry supplies the marker's create_at. With no prior entry, createAt
        // keeps the ChatEntry default.
        ChatEntry lastestCe = ChatEntryDao.getLastChatEntryByChatId(chatId);

        ChatEntry ce = new ChatEntry();
        ce.id = "0@@@@0";
        ce.type = 101;
        ce.userId = ownerId;
        // The current user id is wrapped in square brackets, so 42 becomes [42].
        ce.extUserId = "[" + AccountDao.getCurrentUserId() + "]";
        ce.chatId = chatId;
        ce.accountId = AccountDao.getCurrentUserId();
        if (lastestCe != null)
            ce.createAt = lastestCe.createAt;

        // Because the id is a constant, once one marker exists for this account in any chat, later
        // calls insert nothing.
        ChatEntry old = ChatEntryDao.getChatEntryById(ce.id);
        if(old == null)
            ChatEntryDao.insert(ce);

    }
}
