/*
 * A RelativeLayout that inflates a guide message with up to two buttons and leaves showing and
 * hiding to callers through the view's ordinary visibility. setContent fills in the text and the
 * button handlers, and the second button only appears when its label is non-null.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;

public class GuidePopupView extends RelativeLayout
{
	private TextView mText;
	private Button mBtn;
	private Button mBtn2;
	
	public GuidePopupView(Context context)
	{
		this(context, null, 0);
	}
	
	public GuidePopupView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public GuidePopupView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Inflating with this as the root returns this view itself, so the listener below covers
		// the whole popup.
		View mContent = LayoutInflater.from(context).inflate(
			R.layout.guide_popup_dialog, this);
		mText = (TextView) findViewById(R.id.guide_message);
		mBtn = (Button) findViewById(R.id.guide_button);
		mBtn2 = (Button) findViewById(R.id.guide_button2);
		// consume clicks so they don't reach the views underneath
		mContent.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
			}
		});
	}
	
	/**
	 * Both INVISIBLE and GONE count as not showing.
	 */
	public boolean isShowing()
	{
		return getVisibility() == View.VISIBLE;
	}
	
	public void setContent(String text, String btn1Text,
		View.OnClickListener btn1Listener, String btn2Text,
		View.OnClickListener btn2Listener)
	{
		mText.setText(text);
		
		mBtn.setText(btn1Text);
		mBtn.setOnClickListener(btn1Listener);
		
		// A null second label hides the button, and the listener passed with it is then ignored.
		if (btn2Text != null)
		{
			mBtn2.setVisibility(View.VISIBLE);
			mBtn2.setText(btn2Text);
			mBtn2.setOnClickListener(btn2Listener);
		}
		else
		{
			mBtn2.setVisibility(View.GONE);
		}
	}
}
