/*
 * A full-width, focusable popup holding a comment field and a submit button, animated in with
 * AnimBottom. Submitting trims the text and passes it with the field to the ICommentInterface
 * callback. It then clears the field and reports the click through HztApp. A release above the
 * pop_layout panel dismisses the window.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;

public class CommentPopupWindow extends PopupWindow {
	/**
	 * Passed to the callback on each submit, and cleared right after it returns.
	 */
	public EditText mEditTv;
	private ICommentInterface mCallBack;
	/**
	 * sendComment may receive an empty string, since the text is only trimmed and not checked.
	 */
	public interface ICommentInterface{
		void sendComment(String comment, EditText v);
	}
	private View mCommentView;
	private Button mBtnSubmit;
	public CommentPopupWindow(final Activity context, ICommentInterface callback) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mCallBack = callback;
		mCommentView = inflater.inflate(R.layout.alert_comment_dialog, null);
		mBtnSubmit = (Button) mCommentView
				.findViewById(R.id.btn_comment_submit);
		mEditTv = ((EditText) mCommentView.findViewById(R.id.edt_comment_text));
		// 设置CommentPopupWindow的View
		this.setContentView(mCommentView);
		// 设置CommentPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置CommentPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置CommentPopupWindow弹出窗体可点击
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(0x00);
		// A non-null background lets PopupWindow dismiss on outside touches and the back key.
		this.setBackgroundDrawable(new BitmapDrawable());
		// mCommentView设置触摸监听，点击弹出框以外的区域时关闭
		mCommentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Compares the touch y with the top of pop_layout; for example, a release at y 120
				// with the panel top at 400 dismisses the window.
				int height = mCommentView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Consumes every touch on the root view, not just the dismissing one.
				return true;
			}
		});
		// 设置按钮监听
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String comment = mEditTv.getText().toString().trim();
				// A null callback throws here on click; any text the callback leaves in the field
				// is wiped by the next line.
				mCallBack.sendComment(comment, mEditTv);

				mEditTv.setText("");
				// Sends a click report with a fixed event label.
				HztApp.clickEReport("主页消息评论发送按钮");
			}
		});
	}
}
