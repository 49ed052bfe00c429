/*
 * A dismissible banner that inflates its own layout and shows text taken from the android:text
 * attribute or from setText. Tapping the close icon hides it until show() is called, and the
 * closable attribute (default true) decides whether that icon appears.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;

public class TitleNotificationBar extends RelativeLayout {

	private TextView textView;
	private ImageView btnClose;
	private String mText;
	private boolean mClosable;

	public TitleNotificationBar(Context context)
	{
		this(context, null);
	}

	public TitleNotificationBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public TitleNotificationBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// With null attrs, as from the single-argument constructor, mText stays null and mClosable
		// stays false, so the close icon starts hidden.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.TitleNotificationBar);
			if (a != null) {
				mText = a.getString(R.styleable.TitleNotificationBar_android_text);
				mClosable = a.getBoolean(R.styleable.TitleNotificationBar_closable, true);
				a.recycle();
			} else {
				mText = null;
				mClosable = true;
			}
		}

		LayoutInflater.from(context).inflate(R.layout.common_title_notification_bar, this);

		textView = (TextView) findViewById(R.id.title_noti_text);
		btnClose = (ImageView) findViewById(R.id.title_noti_close);
		btnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets the banner GONE; only show() brings it back.
				hide();
			}
		});
		textView.setText(mText);
		setClosable(mClosable);

	}

	public void show()
	{
		this.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		this.setVisibility(View.GONE);
	}

	public void setClosable(boolean b)
	{
		mClosable = b;
		if (mClosable) {
			btnClose.setVisibility(View.VISIBLE);
		} else {
			btnClose.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {
		// Null is ignored, so text cannot be cleared with null.
		if (text != null) {
			mText = text;
			textView.setText(text);
		}
	}
}
