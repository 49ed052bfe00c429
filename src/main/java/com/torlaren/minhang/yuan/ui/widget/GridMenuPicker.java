/*
 * An overlay menu that shows MenuGridItem entries in a grid of at most three columns, remembers a
 * focused position and reports clicks to a MenuItemOnClickListener. open makes it visible with two
 * animations. A grid click notifies the listener, stores the focus and closes the menu, and a
 * click on the picker itself only closes it. Visibility is the only open or closed state.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.adapter.MenuItemAdapter;
import com.torlaren.minhang.yuan.ui.grid_item.MenuGridItem;
import com.torlaren.minhang.yuan.util.ViewUtils;

public class GridMenuPicker extends LinearLayout {

	private MenuItemAdapter mAdapter;
	private Animation inAnimation;
	private Animation inBgAnimation;
	private int mFocusPosition = 0;
	private MenuItemOnClickListener menuItemOnClickListener;
	private GridView gridView;

	public interface MenuItemOnClickListener {
		public void onClick(GridMenuPicker picker, Object item, int position);
	}

	public GridMenuPicker(Context context) {
		this(context, null);
	}

	public GridMenuPicker(Context context, AttributeSet attr) {
		super(context, attr);

		// Inflating with this as root attaches the layout and returns this picker, so the click
		// listener below is set on the picker itself.
		View view = LayoutInflater.from(context).inflate(R.layout.grid_menu_picker, this);

		gridView = (GridView) view.findViewById(R.id.gv_menu_picker);
		gridView.setOnItemClickListener(new ItemOnClickListener());
		mAdapter = new MenuItemAdapter(true);
		gridView.setAdapter(mAdapter);
		mFocusPosition = 0;

		inAnimation = AnimationUtils.loadAnimation(context, R.anim.grid_menu_picker_show);
		inBgAnimation = AnimationUtils.loadAnimation(context, R.anim.grid_menu_picker_bg_show);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOpened()) {
					close();
				}
			}
		});
	}

	/**
	 * 设置菜单项和默认选择项
	 * 
	 * @param menu
	 *            菜单选项
	 * @param defaultFocus
	 *            默认选择项
	 * @see #setFocus(int) 重新选择
	 */
	public void setItems(MenuGridItem[] menu, int defaultFocus) {
		// defaultFocus is stored without clamping here; only setFocus clamps.
		if (mAdapter != null) {
			this.mFocusPosition = defaultFocus;
			mAdapter.setItems(menu);
		} else {
			mAdapter = new MenuItemAdapter(menu);
			this.mFocusPosition = defaultFocus;
			gridView.setAdapter(mAdapter);
		}
		// 根据菜单项的个数确定GridView列数和大小
		int nums = mAdapter.getCount();
		// One or two items get that many columns, zero items still get one, and three or more are
		// capped at three; e.g. 5 items give 3 columns and a 300 dp grid.
		if (nums < 3) {
			if (nums < 1) {
				nums = 1;
			}
			gridView.setNumColumns(nums);
		} else {
			nums = 3;
			gridView.setNumColumns(nums);
		}
		// The width is replaced just below.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Each column is 100 dp wide.
		layoutParams.width = ViewUtils.dipToPx(HztApp.context, 100) * nums;
		gridView.setLayoutParams(layoutParams);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置菜单项
	 */
	public void setItems(MenuGridItem[] menu) {
		this.setItems(menu, 0);
	}

	/**
	 * 设置被选择的项
	 * 
	 * @param position
	 */
	public void setFocus(int position) {
		// Clamps into the adapter range; with an empty adapter, any non-negative position becomes
		// -1.
		if (position < 0) {
			this.mFocusPosition = 0;
		} else if (position >= mAdapter.getCount()) {
			this.mFocusPosition = mAdapter.getCount() - 1;
		} else {
			this.mFocusPosition = position;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置菜单项点击监听
	 * 
	 * @param listener
	 */
	public void setItemOnClickListener(MenuItemOnClickListener listener) {
		menuItemOnClickListener = listener;
	}

	public void open() {
		setVisibility(VISIBLE);
		// The background animation runs on the whole picker and the show animation on the
		// gv_menu_picker_bg view.
		startAnimation(inBgAnimation);
		findViewById(R.id.gv_menu_picker_bg).startAnimation(inAnimation);
	}

	public void close() {
		setVisibility(GONE);
	}

	public boolean isOpened() {
		return getVisibility() == VISIBLE;
	}

	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	public int getFocusedPosition() {
		return this.mFocusPosition;
	}

	private class ItemOnClickListener implements GridView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The listener runs before setFocus and close, so getFocusedPosition inside it still
			// returns the previous selection.
			if (menuItemOnClickListener != null) {
				menuItemOnClickListener.onClick(GridMenuPicker.this, getItem(position), position);
			}
			setFocus(position);
			close();
		}
	}
}
