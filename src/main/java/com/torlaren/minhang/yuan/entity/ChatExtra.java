/*
 * Per-user side record for a chat, keyed by chatId: type says whether it tracks an unread count or
 * chat data, and it carries a version number.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("chat_extra")
public class ChatExtra extends AbstractUserSpecEntity {

	/**
	 * Type codes are 1 for unread tracking and 2 for chat data; 0 is not used.
	 */
	public static final int TYPE_UNREAD = 1;
	public static final int TYPE_CHAT = 2;

	/**
	 * @see ChatExtra#TYPE_UNREAD
	 * @see ChatExtra#TYPE_CHAT
	 */
	@Column
	public int type;

	@Column
	public String chatId;

	@Column
	public int unread;

	@Column
	public int version;
}
