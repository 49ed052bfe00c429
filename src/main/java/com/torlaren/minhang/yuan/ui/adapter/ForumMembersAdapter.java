package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 获取话题成员列表查看
 */
public class ForumMembersAdapter extends BaseAdapter {

	private BaseActivity mCtxActivity;

	private List<ForumMemberItem> mItems = new ArrayList<ForumMemberItem>();
	/**
	 * Ids of the users already listed. createMemberList uses it to drop duplicates across calls
	 * until a clearing call.
	 */
	private Set<String> mItemIds = new HashSet<String>();

	public ForumMembersAdapter(BaseActivity mCtxActivity) {
		this.mCtxActivity = mCtxActivity;
	}

	public void addMemberList(List<User> memberList, boolean needClearList) {
		// Clearing happens before the empty check, so addMemberList(null, true) still empties the
		// list.
		if (needClearList) {
			mItems.clear();
			mItemIds.clear();
		}
		if (memberList == null || memberList.size() <= 0) {
			return;
		}

		List<ForumMemberItem> memberItemList = createMemberList(memberList);
		mItems.addAll(memberItemList);
	}

	private List<ForumMemberItem> createMemberList(List<User> memberList) {
		List<ForumMemberItem> memberItemList = new ArrayList<ForumMemberItem>();
		for (User user : memberList) {
			// Set.add returns false for an id already seen, so each user appears once and the
			// first occurrence is kept.
			boolean isAdded = mItemIds.add(user.id);
			if (isAdded) {
				ForumMemberItem item = new ForumMemberItem();
				item.user = user;
				memberItemList.add(item);
			}
		}
		return memberItemList;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ForumMemberItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so the ids of later rows shift after removeItemAt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// The Holder keeps the view lookups so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mCtxActivity).inflate(
					R.layout.forum_members_list_item, null);
			holder = new Holder();
			holder.ivIcon = (ImageView) convertView
					.findViewById(R.id.member_item_icon);
			holder.ivCover = (ImageView) convertView
					.findViewById(R.id.member_item_icon_cover);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.member_item_name);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ForumMemberItem item = getItem(position);
		ImageLoader.loadUserIcon(holder.ivIcon, mCtxActivity, item.user);
		// 按用户类型选择头像外框
		if (item.user.who == User.WHO_MASTER) {
			holder.ivCover
					.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
		} else if (item.user.who == User.WHO_ADMIN) {
			holder.ivCover
					.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
		} else if (item.user.who == User.WHO_NURSE_TEACHER) {
			holder.ivCover
					.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
		} else if (item.user.who == User.WHO_DAD
				|| item.user.who == User.WHO_MOM
				|| item.user.who == User.WHO_KID) {
			holder.ivCover
					.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
		} else if (item.user.who == User.WHO_TEACHER) {
			holder.ivCover
					.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
		} else {
			holder.ivCover.setBackgroundResource(0);
		}
		EmotionManager.dealContent(holder.tvName, item.user.getFullName());
		return convertView;
	}

	public void removeItemAt(int position) {
		// Positions outside 0..getCount()-1 are ignored and nothing is refreshed.
		if (position >= 0 && position < getCount()) {
			mItems.remove(position);
			notifyDataSetChanged();
		}
	}

	public class ForumMemberItem {
		public User user;
	}

	private class Holder {
		ImageView ivIcon;
		ImageView ivCover;
		TextView tvName;
	}
}
