package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Context;

import com.torlaren.minhang.yuan.ui.activity.ChatListActivity2;

/**
 * The conversation list of ChatListActivity2's chat page: the same rows as ChatListAdapter
 * (the screen reads them as ChatListAdapter.ChatListItem).
 */
public class ChatListAdapter2 extends ChatListAdapter {

	public ChatListAdapter2(Context context, ChatListActivity2 activity) {
		super(context, activity);
	}
}
