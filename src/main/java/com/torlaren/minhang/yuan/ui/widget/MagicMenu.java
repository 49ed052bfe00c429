/*
 * Shows a drop-down list of string items below an anchor view and keeps one focused position,
 * which the adapter draws with a pressed background while every other row is transparent. Callers
 * supply items through setItems before opening. A tap on a row first reports the item and position
 * to the registered listener, then moves the focus there and closes the popup. A tap on the
 * content around the list also closes it.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;

/**
 * 悬浮菜单
 * 
 */
public class MagicMenu extends TitleBarPopupWindow implements AdapterView.OnItemClickListener {
	private MenuAdapter mAdapter;
	private ListView list;
	private MenuItemOnClickListener menuItemOnClickListener;
	/**
	 * Index of the highlighted row; getView compares each position against it, so changing it
	 * needs notifyDataSetChanged to repaint.
	 */
	private int mFocusPosition = 0;

	public MagicMenu(BaseActivity context, View anchorView) {
		super(context, anchorView, LayoutInflater.from(context).inflate(R.layout.magic_menu, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		View view = getContentView();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		list = (ListView) view.findViewById(R.id.item_list);
		list.setOnItemClickListener(this);
	}

	/**
	 * The first call creates the adapter and attaches it to the list; later calls reuse it and
	 * swap the array, and the adapter's setItems triggers the redraw. defaultFocus is stored as
	 * given, without the clamping that setFocus applies.
	 */
	public void setItems(String[] items, int defaultFocus) {
		if (mAdapter != null) {
			mFocusPosition = defaultFocus;
			mAdapter.setItems(items);
		} else {
			mAdapter = new MenuAdapter(items);
			mFocusPosition = defaultFocus;
			list.setAdapter(mAdapter);
		}
	}

	public void setItems(int stringArrayResId) {
		setItems(getContentView().getContext().getResources().getStringArray(stringArrayResId),0);
	}

	/**
	 * Clamps into the item range: with 5 items, -2 becomes 0 and 9 becomes 4. The list then
	 * repaints to move the highlight.
	 */
	public void setFocus(int position) {
		if (position < 0) {
			mFocusPosition = 0;
		} else if (position >= mAdapter.getCount()) {
			mFocusPosition = mAdapter.getCount() - 1;
		} else {
			mFocusPosition = position;
		}
		mAdapter.notifyDataSetChanged();
	}

	public void setItemOnClickListener(MenuItemOnClickListener listener) {
		menuItemOnClickListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (menuItemOnClickListener != null) {
			menuItemOnClickListener.onClick(this, getItem(position), position);
		}

		// The listener runs before focus moves, so getFocusedPosition inside the callback still
		// returns the previous row.
		setFocus(position);
		close();
	}

	private class MenuAdapter extends BaseAdapter {
		private String[] items;

		public MenuAdapter(String[] items) {
			this.items = items;
		}

		public void setItems(String[] items) {
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public String getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			TextView text = null;
			// A new row stores its TextView as the tag so recycled rows skip findViewById. Both
			// background branches below are needed because a recycled row may still carry the
			// highlight from another position.
			if (convertView == null) {
				view = LayoutInflater.from(mCtxActivity).inflate(R.layout.magic_menu_item, null);
				text = (TextView) view.findViewById(R.id.magic_menu_item_text);
				view.setTag(text);
			} else {
				text = (TextView) view.getTag();
			}
			if (mFocusPosition == position) {
				text.setBackgroundResource(R.drawable.magic_menu_bg_pressed);
			} else {
				text.setBackgroundColor(mCtxActivity.getResources().getColor(
						android.R.color.transparent));
			}
			text.setText(getItem(position));
			return view;
		}
	}

	public String getItem(int position) {
		return mAdapter.getItem(position);
	}
	
	public int getFocusedPosition() {
		return mFocusPosition;
	}
}
