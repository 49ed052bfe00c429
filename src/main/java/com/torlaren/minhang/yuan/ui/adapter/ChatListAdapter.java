/*
 * Builds the rows of the stored conversation list from the chat tables and shows them in two
 * layouts: conversation rows and grey section titles. loadChats joins each stored ChatExtra with
 * its Chat and last ChatEntry into a ChatListItem and sorts them newest first;
 * configureNormalItems groups those under titles, and configureSearchResult filters them by name.
 * Both configure methods build a new list and only swap the reference under the adapter's lock.
 * setNormalItems or setSearchItems then points mItems at one of them, so a configure call changes
 * nothing on screen until a set call follows it.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stored conversations: class chats under one section title, the other chats under another,
 * newest first; or the chats whose name holds a search text. configure* builds the rows off the
 * main thread, set* shows them (then notifyDataSetChanged).
 */
public class ChatListAdapter extends BaseAdapter {

	public static final int TYPE_SINGLE = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_CLASS = 2;
	public static final int TYPE_TITLE_CLASS = 3;
	public static final int TYPE_TITLE_CHAT = 4;

	/** One row: a conversation, or a section title (type 3 or 4, no chatId). */
	public static class ChatListItem {
		public String chatId;
		public int type;
		public String name;
		public String icon;
		public int gender;
		public String lastMessage;
		public String time;
		public int unread;
		/**
		 * Milliseconds of the chat's latest time, used only for sorting; it stays 0 when the chat
		 * has no last entry or no latest time, so such chats sort last.
		 */
		long latest;
	}

	protected final Context mContext;
	protected final Activity mActivity;
	/**
	 * After a set call this is the same object as one of the two lists below; those lists are
	 * replaced whole rather than changed in place.
	 */
	private List<ChatListItem> mItems = new ArrayList<ChatListItem>();
	private List<ChatListItem> mNormalItems = new ArrayList<ChatListItem>();
	private List<ChatListItem> mSearchItems = new ArrayList<ChatListItem>();

	public ChatListAdapter(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}

	public void configureNormalItems() {
		List<ChatListItem> classChats = new ArrayList<ChatListItem>();
		List<ChatListItem> chats = new ArrayList<ChatListItem>();
		for (ChatListItem item : loadChats()) {
			(item.type == TYPE_CLASS ? classChats : chats).add(item);
		}
		List<ChatListItem> items = new ArrayList<ChatListItem>();
		// A section title is added only when its section has rows, so an empty section shows no
		// heading; class chats come first, and each part keeps the newest-first order from
		// loadChats.
		if (classChats.size() > 0) {
			items.add(title(TYPE_TITLE_CLASS, "班级群聊"));
			items.addAll(classChats);
		}
		if (chats.size() > 0) {
			items.add(title(TYPE_TITLE_CHAT, "聊天"));
			items.addAll(chats);
		}
		synchronized (this) {
			mNormalItems = items;
		}
	}

	public void configureSearchResult(String searchText) {
		List<ChatListItem> items = new ArrayList<ChatListItem>();
		// An empty or blank search text matches every chat that has a name, since contains("") is
		// true; search results carry no section titles.
		String text = searchText == null ? "" : searchText.trim();
		for (ChatListItem item : loadChats()) {
			if (item.name != null && item.name.contains(text)) {
				items.add(item);
			}
		}
		synchronized (this) {
			mSearchItems = items;
		}
	}

	public synchronized void setNormalItems() {
		mItems = mNormalItems;
	}

	public synchronized void setSearchItems() {
		mItems = mSearchItems;
	}

	private static ChatListItem title(int type, String name) {
		ChatListItem item = new ChatListItem();
		item.type = type;
		item.name = name;
		return item;
	}

	/** The chats the chat list stored (ChatExtra TYPE_CHAT), newest first. */
	private List<ChatListItem> loadChats() {
		List<ChatListItem> items = new ArrayList<ChatListItem>();
		List<ChatExtra> extras = ChatExtraDao.getAllChatExtra(ChatExtra.TYPE_CHAT);
		if (extras == null) {
			return items;
		}
		for (ChatExtra extra : extras) {
			Chat chat = ChatDao.getChatByID(extra.chatId);
			if (chat == null) {
				continue;
			}
			ChatListItem item = new ChatListItem();
			item.chatId = chat.id;
			// The class check comes before the group check, so a class chat that is also a
			// multiple chat still gets TYPE_CLASS.
			item.type = chat.isClassChat() ? TYPE_CLASS : chat.type == Chat.CHAT_TYPE_MULTIPLE ? TYPE_GROUP : TYPE_SINGLE;
			item.name = chat.getChatDisplayName();
			item.unread = extra.unread;
			// When getOther returns a user, that user's icon and gender are shown; otherwise the
			// chat's own icon is used and gender stays 0.
			User other = chat.getOther();
			if (other != null) {
				item.icon = other.icon;
				item.gender = other.gender;
			} else {
				item.icon = chat.icon;
			}
			ChatEntry last = ChatEntryDao.getLastChatEntryByChatId(chat.id);
			if (last != null) {
				item.lastMessage = preview(last);
			}
			if (last != null && chat.latestTime != null) {
				item.latest = chat.latestTime.getTimeInMillis();
				item.time = DateUtil.timeString(chat.latestTime);
			}
			items.add(item);
		}
		Collections.sort(items, new Comparator<ChatListItem>() {
			@Override
			public int compare(ChatListItem a, ChatListItem b) {
				// Sorts by latest in descending order by comparing rather than subtracting, so
				// large millisecond values cannot overflow an int result; for latest values 200
				// and 100, the 200 chat comes first.
				return a.latest == b.latest ? 0 : a.latest > b.latest ? -1 : 1;
			}
		});
		return items;
	}

	/**
	 * Voice, image and video entries show a bracketed label instead of their content; any other
	 * type shows its content text.
	 */
	private static String preview(ChatEntry entry) {
		switch (entry.type) {
			case ChatEntry.TYPE_VOICES:
				return "[语音]";
			case ChatEntry.TYPE_IMAGE:
				return "[图片]";
			case ChatEntry.TYPE_VIDEO:
				return "[视频]";
			default:
				return entry.content;
		}
	}

	@Override
	public synchronized int getCount() {
		return mItems.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int type = ((ChatListItem) getItem(position)).type;
		// Both title types share view type 1 and every chat type uses view type 0, matching the
		// count of 2 above, so recycled views never cross between a TextView title and an inflated
		// chat row.
		return type == TYPE_TITLE_CLASS || type == TYPE_TITLE_CHAT ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Titles are disabled so the list does not let them be tapped or selected.
		return getItemViewType(position) == 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatListItem item = (ChatListItem) getItem(position);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (getItemViewType(position) == 1) {
			// For view type 1 a recycled view can only be a title built below, so the cast holds.
			TextView title = (TextView) convertView;
			if (title == null) {
				title = new TextView(mContext);
				// Converts 8 dp to pixels: at density 2, pad is 16px, giving 32px on the left, 8px
				// top and bottom and 16px on the right.
				int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
				title.setPadding(pad * 2, pad / 2, pad, pad / 2);
				title.setBackgroundColor(0xFFEEEEEE);
				title.setTextColor(0xFF666666);
			}
			title.setText(item.name);
			return title;
		}
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_list_item, parent, false);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.chat_list_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.chat_list_item_name);
			holder.message = (TextView) convertView.findViewById(R.id.chat_list_item_message);
			holder.time = (TextView) convertView.findViewById(R.id.chat_list_item_time);
			holder.unread = (TextView) convertView.findViewById(R.id.chat_list_item_unread);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.name.setText(item.name);
		holder.message.setText(item.lastMessage == null ? "" : item.lastMessage);
		holder.time.setText(item.time == null ? "" : item.time);
		// The count text is still set when the badge is hidden, so the badge never shows another
		// chat's number when it is made visible again.
		holder.unread.setVisibility(item.unread > 0 ? View.VISIBLE : View.GONE);
		holder.unread.setText(String.valueOf(item.unread));
		ImageLoader.loadUserIcon(holder.icon, mActivity, item.icon, item.gender);
		return convertView;
	}

	private static class Holder {
		ImageView icon;
		TextView name, message, time, unread;
	}
}
