/*
 * A LinearLayout that inflates a panel of four entries (emotion, camera, photo, video) into itself
 * and forwards a click on each entry to the matching method of a single registered
 * PannelClickListener. Clicks that arrive while no listener is set are dropped. Visibility is
 * tracked in isShowing, which toggle, showPanne and hidePanel keep in step with the panel view.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torlaren.minhang.yuan.R;

public class CustomEntryPanel extends LinearLayout
{

	private Context mContext;
	private View mPanelView;

	private View mEmotionView;
	private View mCameraView;
	private View mPhotoView;
	private View mVideoView;
	/**
	 * Starts false whatever the layout's initial visibility, so the first toggle always sets
	 * VISIBLE.
	 */
	private boolean isShowing;

	private PannelClickListener mPannelClickListener;

	private void initCustomEntryPanel()
	{
		// Inflating with this as the root attaches the layout and returns this view itself, so
		// showing or hiding mPanelView affects the whole panel.
		mPanelView = View.inflate(mContext, R.layout.custom_entry_panel, this);
		// Each of these IDs must exist in the layout; a missing one leaves a null here and the
		// setOnClickListener calls below throw.
		mEmotionView = mPanelView.findViewById(R.id.rl_chat_emotion);
		mCameraView = mPanelView.findViewById(R.id.rl_chart_camera);
		mPhotoView = mPanelView.findViewById(R.id.rl_chart_photo);
		mVideoView = mPanelView.findViewById(R.id.rl_chart_video);

		mEmotionView.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (mPannelClickListener != null)
				{
					mPannelClickListener.emotionClickHandle();
				}
			}
		});
		mCameraView.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (mPannelClickListener != null)
				{
					mPannelClickListener.cameraClickHandle();
				}
			}
		});
		
		mPhotoView.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (mPannelClickListener != null)
				{
					mPannelClickListener.photoClickHandle();
				}
			}
		});
		
		mVideoView.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (mPannelClickListener != null)
				{
					mPannelClickListener.videoClickHandle();
				}
			}
		});
		
	}

	public CustomEntryPanel(Context context)
	{
		super(context);
		this.mContext = context;
		initCustomEntryPanel();
	}

	public CustomEntryPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		initCustomEntryPanel();
	}

	public void toggle()
	{
		if (isShowing)
		{
			mPanelView.setVisibility(View.GONE);
			isShowing = false;
		}
		else
		{
			mPanelView.setVisibility(View.VISIBLE);
			isShowing = true;
		}
	}

	/**
	 * Hides only the emotion entry; nothing in this class makes it visible again.
	 */
	public void hideEmothion()
	{
		this.mEmotionView.setVisibility(View.GONE);
	}

	public void showPanne()
	{
		mPanelView.setVisibility(View.VISIBLE);
		isShowing = true;
	}

	public void hidePanel()
	{
		mPanelView.setVisibility(View.GONE);
		isShowing = false;
	}

	public interface PannelClickListener
	{

		void emotionClickHandle();

		void cameraClickHandle();

		void photoClickHandle();

		void videoClickHandle();
	}

	/**
	 * Replaces any earlier listener; passing null turns forwarding off.
	 */
	public void setPannelClictListener(PannelClickListener pannelClickListener)
	{
		this.mPannelClickListener = pannelClickListener;
	}
	
}
