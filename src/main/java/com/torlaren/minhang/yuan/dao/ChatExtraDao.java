/*
 * Keeps per-chat extra records identified by the pair of chat id and integer type, with no account
 * filter. It offers an insert-or-update, single and per-type lookups, and matching deletes. Every
 * query is assembled from QueryBuilder equality conditions.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.ChatExtra;

import java.util.List;

/**
 * 聊天室Dao
 */
public class ChatExtraDao extends AbstractDao {

	/**
	 * Returns true when no row matched chatId and type and a new one was inserted. Returns false
	 * when the existing row's identity was reused for an update.
	 */
	public static boolean updateChatExtra(ChatExtra chatExtra) {
        ChatExtra old = getChatExtraByChatId(chatExtra.chatId,chatExtra.type);

		if (old == null) {
			insert(chatExtra);
			return true;
		} else {
			chatExtra.identity = old.identity;
			update(chatExtra);
			return false;
		}
	}

    public static ChatExtra getChatExtraByChatId(String chatId, int type){
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.addEquals("chat_id", String.valueOf(chatId));
        queryBuilder.addEquals("type", String.valueOf(type));
        return getObject(ChatExtra.class, queryBuilder);
    }

    public static List<ChatExtra> getAllChatExtra(int type){
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.addEquals("type",String.valueOf(type));
        return getAll(ChatExtra.class,queryBuilder);
    }

    public static void removeByChatId(String chatId,int type){
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.addEquals("chat_id", String.valueOf(chatId));
        queryBuilder.addEquals("type",String.valueOf(type));
        deleteAllByQuery(ChatExtra.class,queryBuilder);
    }

    /**
     * Clears the record of this type for every chat.
     */
    public static void removeAllChatExtra(int type){
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.addEquals("type",String.valueOf(type));
        deleteAllByQuery(ChatExtra.class,queryBuilder);
    }

}
