/*
 * A bottom popup offering actions on one note. It builds a list of labels for bookmarking,
 * sharing, reposting, pinning and deleting. The bookmark label is always present, and each other
 * label is added only when the current profile's permission check on the note passes. The caller
 * supplies the item click listener and receives the tapped position. A cancel button, or a tap
 * released above the panel, dismisses the full-width, half-transparent window.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.FavoriteDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹窗
 * 
 */
public class SelectPicPopupWindow extends PopupWindow {

	private Button btn_delete, btn_cancel, btn_share;
	private View mMenuView;
	private String mCombinId, noteId;
	private Context context;
	/**
	 * Labels in display order: bookmark, share, repost, pin, then delete. The adapter and the
	 * caller's listener both index into this list by position.
	 */
	private List mListData;
	private ListView mlistView;

	public SelectPicPopupWindow(Context context,
			AdapterView.OnItemClickListener itemsOnClick, String combinId, String noteId) {
		super(context);
		this.mCombinId = combinId;
		this.noteId = noteId;
		this.context = context;
		mListData = new ArrayList();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		btn_delete = (Button) mMenuView.findViewById(R.id.btn_delete);
		btn_share = (Button) mMenuView.findViewById(R.id.btn_share);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		mlistView = (ListView) mMenuView.findViewById(R.id.list_moreoprotion);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});
		// The note is looked up by noteId and passed through transRepostToNormalNote before any
		// checks, so every label is decided on the converted note.
		Note note = NoteDao.getNoteByID(noteId);
		note = Note.transRepostToNormalNote(note);
		Profile pf = ProfileDao.getCurrent();
		// The bookmark label is always built; its text depends on whether the note is already a
		// favorite.
		String shouchang = context
				.getString(FavoriteDao.isFavorite(note.id) ? R.string.note_remove_bookmark
						: R.string.note_add_bookmark);
		// Optional labels start empty and stay empty when pf is null or the check fails. The
		// TextUtils.isEmpty checks below then skip them.
		String sheild = "";
		if (pf != null && pf.canShieldNote(note)) {
			sheild = context
					.getString(note.shielded ? R.string.note_detail_shield_cancel
							: R.string.note_detail_shield);
		}
		String repost = "";
		if (pf != null && pf.canRepostNote(note)) {
			repost = context.getString(R.string.note_repost);
		}
		String cancelToporTop = "";
		if (pf != null && pf.canTopNote(note)) {
			cancelToporTop = context
					.getString(note.isOnTopNote() ? R.string.note_cancel_top_title
							: R.string.note_top_title);
		}
		String delete = "";
		if (pf != null && pf.canDeleteNote(note)) {
			delete = context.getString(R.string.common_delete);
		}
		String share = "";
		if (pf != null && pf.canDeleteNote(note)) {
			share = context.getString(R.string.share_info);
		}
		// The order of these adds fixes the positions. For example, with no repost or pin rights
		// but delete rights, the list is bookmark at 0, share at 1 and delete at 2.
		if (!TextUtils.isEmpty(shouchang)) {
			mListData.add(shouchang);
		}
		if (!TextUtils.isEmpty(share)) {
			mListData.add(share);
		}
		if (!TextUtils.isEmpty(repost)) {
			mListData.add(repost);
		}
		if (!TextUtils.isEmpty(cancelToporTop)) {
			mListData.add(cancelToporTop);
		}
		if (!TextUtils.isEmpty(delete)) {
			mListData.add(delete);
		}
		listDataAdapter lAdapter = new listDataAdapter();
		mlistView.setAdapter(lAdapter);
		// The caller's listener receives positions into mListData, so it must follow the same
		// order and conditions to know which action was tapped.
		mlistView.setOnItemClickListener(itemsOnClick);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0x80000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The top edge of pop_layout marks where the visible panel starts inside
				// mMenuView. A touch released above it dismisses the window: with the top at 400,
				// a release at y=250 closes it. Returning true consumes every touch on the root
				// view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

	/** 适配器 */
	class listDataAdapter extends BaseAdapter {

		public listDataAdapter() {
		}

		public int getCount() {
			return mListData.size();
		}

		public Object getItem(int pos) {
			return mListData.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Reuses convertView with a Holder tag, so each row is inflated and searched only once.
		 * The row text is the toString of the label at that position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			View view = convertView;
			if (view == null) {
				view = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.popup_more_item, null);
				holder = new Holder();
				holder.title = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			if (mListData != null && mListData.size() > 0) {
				holder.title.setText(mListData.get(position).toString());
			}
			return view;
		}

		private class Holder {
			public TextView title;
		}

	}
}
