/*
 * Base for popups that drop down below a title bar anchor: subclasses pass their content view,
 * open shows it under the anchor and close dismisses it. A registered status listener gets true
 * after each open and false from the dismiss callback, which covers close as well as outside
 * touches. setDisabled stores the flag and closes the popup when disabling; open itself does not
 * check the flag.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.torlaren.minhang.yuan.ui.BaseActivity;

public abstract class TitleBarPopupWindow extends PopupWindow implements
		PopupWindow.OnDismissListener {
	protected BaseActivity mCtxActivity;
	protected View mAnchorView;
	private MenuStatusChangeListener menuStatusChangeListener;
	private boolean mDisabled = false;

	public TitleBarPopupWindow(BaseActivity context, View anchorView,
			View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		mCtxActivity = context;
		mAnchorView = anchorView;
		setOnDismissListener(this);
		setOutsideTouchable(true);
		// A background drawable, even an empty one, is what lets the popup react to outside
		// touches and the back key.
		setBackgroundDrawable(new BitmapDrawable(context.getResources(),
				(Bitmap) null));
	}

	@Override
	public void onDismiss() {
		if (menuStatusChangeListener != null) {
			menuStatusChangeListener.onMenuStatusChanged(this, false);
		}
	}

	public void setStatusChangeListener(MenuStatusChangeListener listener) {
		menuStatusChangeListener = listener;
	}

	public void open() {
		showAsDropDown(mAnchorView);
		if (menuStatusChangeListener != null) {
			menuStatusChangeListener.onMenuStatusChanged(this, true);
		}
	}

	public void close() {
		dismiss();
	}

	public boolean isOpened() {
		return isShowing();
	}

	public static interface MenuStatusChangeListener {
		void onMenuStatusChanged(TitleBarPopupWindow popup, boolean opened);
	}

	/**
	 * 设置当前PopupWindow是否禁用
	 * 
	 * @param b
	 *            true表示不可用
	 */
	public void setDisabled(boolean b) {
		mDisabled = b;
		if (mDisabled) {
			close();
		}
	}

	public boolean isDisabled() {
		return mDisabled;
	}

	public static interface MenuItemOnClickListener {
		void onClick(MagicMenu menu, String item, int position);
	}
}
