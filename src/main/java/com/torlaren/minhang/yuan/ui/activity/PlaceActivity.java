/*
 * Shows a static map image of a place passed in the launching intent, and hands the place to an
 * external map app when the image is tapped. onCreate reads the location string and map type from
 * the extras. It then either parses coordinates and a name from a "geo:" string or uses the whole
 * string as the name. It sizes the image to the screen area below the status and title bars, caps
 * that at the size limit, and fetches the bitmap on a background task. The task's completion
 * either shows the bitmap or reports the failure and closes the activity, and onDestroy recycles
 * the bitmap.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.StaticMapUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.TitleActionBar;

public class PlaceActivity extends BaseActivity {
	/**
	 * The fetch task throws with this code when no bitmap comes back, and the completion checks
	 * for it as its reason so it can show a download toast instead of the generic exception
	 * handling.
	 */
	private static final int ERROR_FAILED_TO_FETCH_MAP = 120001;
	public static final int MAP_TYPE_ACCURATE = 0;
	public static final int MAP_TYPE_DISTRICT = 1;
	private ImageView map;
	private String location;
	private String atName;
	private Float latitude;
	private Float longitude;
	private Bitmap mBitmap;
	/**
	 * Holds MAP_TYPE_ACCURATE or MAP_TYPE_DISTRICT; getInt yields 0 for a missing extra, so an
	 * absent flag is treated as accurate.
	 */
	private int getMapType;
	private int mapHeight;
	private int mapWidth;
	/**
	 * Largest side, in pixels, that ajustMapSizeParas lets either map dimension reach.
	 */
	private final int GOOGLE_MAP_SIZE_MAX = 640;

	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		setContentView(R.layout.place_activity);

		if (!mInitViewFail) {
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				location = extras
						.getString("com.torlaren.minhang.yuan.String");
				getMapType = extras.getInt("com.torlaren.minhang.yuan.flag");
				final boolean isSelectingPlace = extras.getBoolean(
						"com.torlaren.minhang.yuan.Type", false);

				// Without a location there is nothing to parse or show, so the activity closes at
				// once.
				if (null == location) {
					finish();
				} else {
					// A district string becomes both the title and the search query with no
					// coordinates, while any other type is parsed by stringSplit into latitude,
					// longitude and atName.
					if (getMapType == MAP_TYPE_DISTRICT) {
						atName = location;
						latitude = null;
						longitude = null;
					} else {
						stringSplit(location);
					}

					int type;
					if (isSelectingPlace) {
						type = 1;
					} else {
						type = 3;
					}

					curTitle = (null != atName && atName.length() > 0) ? atName : "";
					TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
					titleBar.setTitleActionBar(type, getString(R.string.common_back), preTitlePicId, curTitle, 
							0, getString(R.string.common_save), 0);
					titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
						@Override
						public void onActionButtonClicked(TitleActionBar.TitleButton button) {
							switch (button) {
							case LEFT: {
								onBackPressed();
								return;
							}
							case RIGHT: {
								// The save action returns RESULT_OK only when the caller opened
								// this screen to select a place.
								if (isSelectingPlace){
									Intent intent = new Intent();
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
							}
							}
						}
					});

					map = (ImageView) this.findViewById(R.id.map_imageview);
					
					map.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Uri uri;
							// An accurate location is already a geo URI and is used as is, while a
							// district name is encoded into a geo query so the map app searches by
							// name.
							if (getMapType == MAP_TYPE_ACCURATE) {
								uri = Uri.parse(location);	
							} else {
								uri = Uri.parse(String.format("geo:0,0?q=%s",
										Uri.encode(location)));
							}
							Intent locationIntent = new Intent(
									Intent.ACTION_VIEW, uri);
							// A missing map app shows a toast, and other runtime failures are only
							// logged.
							try {
								PlaceActivity.this.startActivityForResult(locationIntent, REQUEST_VIEW_MAP);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(
										PlaceActivity.this,
										R.string.timeline_unable_to_start_map_app,
										Toast.LENGTH_SHORT).show();
							} catch (RuntimeException e) {
								LogUtils.d(PlaceActivity.class.getSimpleName(),
										"start map engine activity fail");
							}
						}
					});
					
					int sbar = ViewUtils.getStatusBarHeight();
					
					Display display = getWindowManager().getDefaultDisplay();
					
					RelativeLayout titleView = (RelativeLayout)findViewById(R.id.title_bar);
					int titleBarHeight = titleView.getLayoutParams().height;
					
					// The map fills the height left under the status bar and title bar and the
					// full display width.
					mapHeight = display.getHeight() - sbar - titleBarHeight;
			        mapWidth = display.getWidth();
			        
			        ajustMapSizeParas();
			        
					getMapBitmap();
				}
			} else {
				finish();
			}
		}
	}
	
	// Scales the map size down so that its longer side fits the static map size limit
	private void ajustMapSizeParas() {
		// Example: a 720x1134 area has the longer side as its height, so the ratio is 640/1134 ≈
		// 0.564 and the width becomes 406 after truncation, giving 406x640. Sizes with both sides
		// at 640 or less are left unchanged.
		if (mapHeight > GOOGLE_MAP_SIZE_MAX || mapWidth > GOOGLE_MAP_SIZE_MAX) {
			int longerSide;
			float ratio;
			
			if (mapHeight > mapWidth) {
				longerSide = mapHeight;
				mapHeight = GOOGLE_MAP_SIZE_MAX;
				ratio = (float)GOOGLE_MAP_SIZE_MAX / (float)longerSide;
				mapWidth = (int)((float)mapWidth * ratio);
			} else {
				longerSide = mapWidth;
				mapWidth = GOOGLE_MAP_SIZE_MAX;
				ratio = (float)GOOGLE_MAP_SIZE_MAX / (float)longerSide;
				mapHeight = (int)((float)mapHeight * ratio);
			}
		}
	}
	
	private void getMapBitmap() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				// Runs off the UI thread, and a null result is turned into an exception so the
				// completion can report it.
				mBitmap = StaticMapUtil.getBigMap(latitude, longitude, location, mapWidth, mapHeight);
				if (mBitmap == null) {
					throw new HztException(ERROR_FAILED_TO_FETCH_MAP);
				}
			}

		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int reason, HztException exception) {
				closeProgressBar();
				// Reason 0 is success; every other reason is reported and then closes the
				// activity.
				if (reason == 0) {
					map.setImageBitmap(mBitmap);
				} else {
					if (reason == ERROR_FAILED_TO_FETCH_MAP) {
						activityToast.show(R.string.place_download_fail,
								Toast.LENGTH_LONG);
					} else {
						onException(reason, exception, -1);
					}
					finish();
				}
			}
		});
		startProgressBar(R.string.note_detail_update_note, thread);
		registerThread(thread);
	}

	@Override
	protected void onDestroy() {
		// Recycling frees the bitmap's pixel memory, and the isRecycled check keeps it from being
		// recycled twice.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}	
	
	
	
	// Parses a location of the form "geo:<latitude>,<longitude>?q=<name>"
	private void stringSplit(String location) {
		// Example: "geo:31.2,121.5?q=Park" loses its four-character prefix, then splitting on the
		// comma and "?" gives "31.2" and "121.5", and substring(2) strips "q=" to leave "Park".
		location = location.substring(4);
		if (location != null && location.length() > 0) {
			String[] tmpS0 = location.split(",");
			String latitudeString = tmpS0[0];
			String[] tmpS1 = tmpS0[1].split("\\?");
			String longitudeString = tmpS1[0];
			latitude = Float.parseFloat(latitudeString);
			longitude = Float.parseFloat(longitudeString);
			atName = tmpS1[1].substring(2);
			LogUtils.e("stringsplit",
					latitudeString + "  " + longitudeString + "atName"
							+ atName);
		}
	}
}
