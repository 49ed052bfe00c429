/*
 * Lets the user pick or capture a picture or video for a chosen destination, optionally crop or
 * filter it, and then either return it to the caller or open PublishActivity. onCreate reads the
 * destination and camera options from the intent and, on a fresh start only, calls chooseImage,
 * which shows a source list or launches the camera or gallery. Every child screen reports back
 * through onActivityResult. That method uses the request code, mDest and the media type to pick
 * the next step, and ends in done, publish or cancel. The fields are saved and restored so that
 * results arriving after the activity is recreated are still routed the same way.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageChooseActivity extends BaseActivity {

	/**
	 * Bundle keys for saved state. The two camera flags are saved under the public intent-extra
	 * keys rather than keys of their own.
	 */
	private static final String SAVED_BUNDLE_DEST = "com.torlaren.minhang.image_choose.dest";
	private static final String SAVED_BUNDLE_FLAG = "com.torlaren.minhang.image_choose.flag";
	private static final String SAVED_BUNDLE_STREAM_URI = "com.torlaren.minhang.image_choose.stream_uri";
	private static final String SAVED_BUNDLE_URI = "com.torlaren.minhang.image_choose.uri";
	private static final String SAVED_BUNDLE_USER_ID = "com.torlaren.minhang.image_choose.userid";
	private static final String SAVED_BUNDLE_IS_VIDEO = "com.torlaren.minhang.image_choose.is_video";
	/**
	 * 该值为true时进入发布页面,为false时直接返回结果.
	 */
	private boolean mFlag = true;
	
	/**
	 * CameraActivity bit flags from the intent. For IMAGE_DEST_PUBLISH a zero value is widened to
	 * FLAG_GALLERY_ALLOWED before use.
	 */
	private int mCameraFlag;
	/**
	 * One of CAMERA_DEVICE_*. It is only consulted for IMAGE_DEST_ICON on the in-app camera path
	 * of startCamera.
	 */
	private int mCameraDeviceFlag;
	/**
	 * Saved with the other fields so that a gallery result arriving after recreation is still read
	 * as video or image.
	 */
	private boolean isVideo = false;
	public static final String IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS = "com.torlaren.minhang.imagechoose.cameraflag";
	/**
	 * COVER, ICON and SYSTEM_COVER results go through cropImage. PUBLISH and SESSION go to filter
	 * or straight to video handling. The two gallery destinations open a picker directly.
	 */
	public static final int IMAGE_DEST_COVER = 0;
	public static final int IMAGE_DEST_ICON = 1;
	public static final int IMAGE_DEST_PUBLISH = 20;
	public static final int IMAGE_DEST_SYSTEM_COVER = 10;
	public static final int IMAGE_DEST_SESSION = 40;
	public static final int IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY = 30;
	public static final int IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY = 31;
    public static final String IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG = "com.torlaren.minhang.imagechoose.camera.device.flag";
    public static final int CAMERA_DEVICE_REAR  = 0;
    public static final int CAMERA_DEVICE_FRONT = 1;
	private int mDest;// 要设置的图片目标，值为IMAGE_DEST_*之一
	private Uri picStreamUri;// 相册返回的uri
	private Uri pictureUri;// 保存相机图片在sdcard中的路径
	/**
	 * Forwarded to SystemCoversActivity only when non-null.
	 */
	private String mUserId;
	/**
	 * Handed to entryCamera together with the camera flags.
	 */
	private int mVideoLengthType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_chooser_activity);
		// When BaseActivity reports that the view failed to initialise, no extras are read and
		// nothing is launched.
		if (!mInitViewFail) {
			Intent intent = getIntent();
			// A missing destination extra falls back to IMAGE_DEST_ICON, the avatar flow.
			int dest = intent.getIntExtra(
					"com.torlaren.minhang.yuan.Type", IMAGE_DEST_ICON);
			mUserId = intent.getStringExtra("com.torlaren.minhang.yuan.String");
			mFlag = intent.getBooleanExtra("com.torlaren.minhang.yuan.flag", true);
			mCameraFlag = intent.getIntExtra(
					IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, 0);
			mCameraDeviceFlag = intent.getIntExtra(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG,CAMERA_DEVICE_REAR);
			mVideoLengthType = intent.getIntExtra("com.torlaren.minhang.camera_activity.length_limitation",CameraActivity.LENGTH_SHORT);
			// On recreation a launched child screen is still pending and onRestoreInstanceState
			// refills the fields, so calling chooseImage again would open a second chooser.
			if (savedInstanceState == null)
				chooseImage(dest);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 6) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_cover_chooser_title)
					.setOnCancelListener(new ImageSourceChooserOnCancelListener());
			// For id 6 the list shown depends on mFlag, that is, on whether the result leads into
			// publishing.
			if(mFlag){
				builder.setItems(R.array.cover_chooser_items,
						new ImageSourceChooserOnClickListener());
			}else{
				builder.setItems(R.array.settings_image_chooser_items,
						new ImageSourceChooserOnClickListener());
			}
			dialog = builder.create();
		} else if (id == 3) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_icon_chooser_title)
					.setItems(R.array.settings_image_chooser_items,
							new ImageSourceChooserOnClickListener())
					.setOnCancelListener(new ImageSourceChooserOnCancelListener())
					.create();
		} else if (id == 20) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.home_timeline_share_photo)
					.setItems(R.array.settings_image_chooser_items,
							new ImageSourceChooserOnClickListener())
					.setOnCancelListener(new ImageSourceChooserOnCancelListener())
					.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mDest = savedInstanceState.getInt(SAVED_BUNDLE_DEST);
		picStreamUri = savedInstanceState
				.getParcelable(SAVED_BUNDLE_STREAM_URI);
		pictureUri = savedInstanceState.getParcelable(SAVED_BUNDLE_URI);
		mUserId = savedInstanceState.getString(SAVED_BUNDLE_USER_ID);
		mFlag = savedInstanceState.getBoolean(SAVED_BUNDLE_FLAG);
		mCameraFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS);
        mCameraDeviceFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG);
        isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_IS_VIDEO);
		// When the key is absent, the length type defaults to 2 here, whereas onCreate defaults to
		// CameraActivity.LENGTH_SHORT.
		mVideoLengthType = savedInstanceState.getInt("com.torlaren.minhang.camera_activity.length_limitation",2);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(SAVED_BUNDLE_DEST, mDest);
		outState.putParcelable(SAVED_BUNDLE_STREAM_URI, picStreamUri);
		outState.putParcelable(SAVED_BUNDLE_URI, pictureUri);
		outState.putString(SAVED_BUNDLE_USER_ID, mUserId);
		outState.putBoolean(SAVED_BUNDLE_FLAG, mFlag);
		outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, mCameraFlag);
        outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG,mCameraDeviceFlag);
        outState.putBoolean(SAVED_BUNDLE_IS_VIDEO, isVideo);
		outState.putInt("com.torlaren.minhang.camera_activity.length_limitation", mVideoLengthType);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Starts the system camera when SystemUtil.useSystemCamera() says so; otherwise it computes
	 * flags for the in-app camera. Flags default to FLAG_CAMERA_ONLY. The publish destination uses
	 * mCameraFlag, and the icon destination may add the front camera.
	 */
	private void startCamera() {
		if (SystemUtil.useSystemCamera()) {// 调用系统相机
			if (StorageUtil.isExtMediaMounted()) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The file URI is kept in a field because, with EXTRA_OUTPUT set, the capture
				// result may carry no data; REQUEST_CAMERA_WITH_DATA reads the path back from pictureUri.
				pictureUri = DownloadedImageManager.getInstance()
						.createPhotoUri();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
				startActivityForResult(intent,
						REQUEST_CAMERA_WITH_DATA);
			} else {
				// Without mounted external storage only a toast appears; the activity is neither
				// finished nor given a result here.
				activityToast.show(R.string.camera_err_no_sdcard,
						Toast.LENGTH_SHORT);
			}
		} else {
			int cameraFlag = CameraActivity.FLAG_CAMERA_ONLY;
			if (mDest == IMAGE_DEST_PUBLISH) {
				cameraFlag = mCameraFlag;
				// Example: with mCameraFlag 0 in the publish flow, cameraFlag becomes 0 |
				// FLAG_GALLERY_ALLOWED, so the camera screen also offers the gallery.
				if (cameraFlag == 0) {
					cameraFlag |= CameraActivity.FLAG_GALLERY_ALLOWED;
				}
			} else if (mDest == IMAGE_DEST_ICON){
                // For the icon destination, FLAG_USE_FRONT is OR-ed onto FLAG_CAMERA_ONLY, keeping
                // the camera-only restriction.
                if (mCameraDeviceFlag == CAMERA_DEVICE_FRONT){
                    cameraFlag |= CameraActivity.FLAG_USE_FRONT;
                }
            }
			entryCamera(cameraFlag,mVideoLengthType);
		}
	}

	private void startImagePicker() {
		// Both pickers share REQUEST_PHOTO_PICKED_WITH_DATA, so isVideo decides on return which MediaStore column
		// is read and whether the result is treated as type 2.
		isVideo = false;
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent,
				REQUEST_PHOTO_PICKED_WITH_DATA);
	}
	
	private void startVideoPicker(){
		isVideo = true;
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("video/*"); 
		startActivityForResult(photoPickerIntent,
				REQUEST_PHOTO_PICKED_WITH_DATA);
	}

	/**
	 * Sends a file path when one is known, else the content URI in picStreamUri. crop_type tells
	 * the crop screen the destination. image_source is read back from the returned data when crop
	 * ends without RESULT_OK, so the same source can be reopened.
	 */
	private void cropImage(int requestCode,String imagePath) {
		Intent it = new Intent(this, CropImageActivity.class);
		it.putExtra("crop_type", mDest);
		if(imagePath != null){
			it.putExtra("image_path", imagePath);
		}else{
			it.putExtra("uri", picStreamUri);
		}
		it.putExtra("image_source", requestCode);
		startActivityForResult(it, REQUEST_CROP_IMAGE);

	}

	/**
	 * Like cropImage but without crop_type; the filter result is published or returned as an
	 * image.
	 */
	private void filterImage(int requestCode,String imagePath) {
		Intent it = new Intent(this, FilterImageActivity.class);
		if(imagePath != null)
			it.putExtra("image_path", imagePath);
		else
			it.putExtra("uri", picStreamUri);
		it.putExtra("image_source", requestCode);
		startActivityForResult(it, REQUEST_FILTER_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are processed here; the else branches below handle back-out from
		// crop or filter and from the sources.
		if (resultCode == RESULT_OK) {
			try {
				String imagePath = null;
				int type = 0;// 1 is Image, 2 is Video
				switch (requestCode) {
				case REQUEST_CAMERA_WITH_DATA:
					if (SystemUtil.useSystemCamera()) {
						// With the system camera the returned data is ignored and the path comes
						// from the file prepared in startCamera. A null pictureUri leaves nothing
						// to read, so the flow cancels.
						if(pictureUri != null)
						{
							imagePath = pictureUri.getPath();
							type = CameraActivity.TYPE_CAMERA;
						}
						else
						{
							cancel();
							return;
						}
					} else {
						// In-app camera results carry the media type and either a list of filtered
						// images or a single path. A non-empty list is published at once and skips
						// crop and filter.
						if (data != null) {
							type = data.getIntExtra("com.torlaren.minhang.yuan.Type",CameraActivity.TYPE_CAMERA);
							ArrayList<String> imageList = data.getStringArrayListExtra("com.torlaren.minhang.filter_image_list");
							imagePath = data.getStringExtra("com.torlaren.minhang.yuan.String");
							if(imageList != null && imageList.size() > 0){
								publish(imageList);
								return;
							}else{
								boolean exist = false;
								if(imagePath != null)
								{
									File tmpFile = new File(imagePath);
									if(tmpFile != null && tmpFile.exists())
										exist = true;
								}
								// A single path must name an existing file; a null or missing one
								// cancels.
								if(!exist){
									cancel();
									return;
								}else{
									// A non-image type for the cover, icon or system-cover
									// destinations throws. The outer catch turns that into
									// cancel().
									if (type != CameraActivity.TYPE_CAMERA
											&& (mDest == IMAGE_DEST_COVER || mDest == IMAGE_DEST_ICON || mDest == IMAGE_DEST_SYSTEM_COVER)){
										throw new RuntimeException("Type is video for cover and icon, impossible!");
									}
									break;
								}
							}
						} else {
							cancel();
							return;
						}
					}
					break;
				case REQUEST_PHOTO_PICKED_WITH_DATA:
					// The URI's own path is kept as a fallback, and the MediaStore data column
					// matching isVideo is queried for a real file path.
					if (data != null && data.getData() != null ) {
						String[] proj = {MediaStore.MediaColumns.DATA};
						if (isVideo) {
							type = CameraActivity.TYPE_VIDEO;
							proj[0] = MediaStore.Video.Media.DATA;
						} else {
							type = CameraActivity.TYPE_CAMERA;
							proj[0] = MediaStore.Images.Media.DATA;
						}

						imagePath = data.getData().getPath();
						picStreamUri = data.getData();
						
						Cursor cursor = null;
						try
						{
							// 查询失败时保留uri本身的路径
							cursor = getContentResolver().query(
									picStreamUri, proj, null,
									null, null);
							int column_index = cursor
									.getColumnIndexOrThrow(proj[0]);
							// An empty cursor or a missing column throws into the empty catch as
							// well, which leaves the fallback path in place.
							cursor.moveToFirst();
							imagePath = cursor.getString(column_index);
						}
						catch (Exception e)
						{
						}
						finally
						{
							if (cursor != null)
								cursor.close();
						}
						// A missing file clears the path so crop or filter falls back to the
						// content URI held in picStreamUri. A video has no such fallback.
						if (imagePath != null && !new File(imagePath).exists()) {
							imagePath = null;
						}
						if (imagePath == null && isVideo) {
							Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
							cancel();
							return;
						}
					} else {
						Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
						cancel();
						return;
					}
					break;
				case REQUEST_CHANGE_COVER_FROM_SYSTEM:
					// A system cover is returned as is, tagged IMAGE_DEST_SYSTEM_COVER, without
					// crop. done() finishes, and none of the checks below match this request code.
					done(IMAGE_DEST_SYSTEM_COVER, data.getStringExtra("com.torlaren.minhang.yuan.String"));
					break;
				}

				// Gallery results always continue. Camera results continue only with a path or a
				// stream URI. Example: a system-camera result with pictureUri set has a path and
				// goes on to routing by mDest.
				if (requestCode == REQUEST_PHOTO_PICKED_WITH_DATA
				|| (requestCode == REQUEST_CAMERA_WITH_DATA && (imagePath != null || picStreamUri != null))) {
					if(mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY){
						filterImage(requestCode,imagePath);
					}else if(mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY){
						// 50*1024*1024 is 52,428,800 bytes, so a 60 MB video shows the too-large
						// toast and cancels; a 40 MB one is published or returned.
						if(new File(imagePath).length() > 50*1024*1024){
		            		Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
			            	cancel();
		            	}else{
		            		// With mFlag true the video goes to PublishActivity; with false it is
		            		// returned to the caller with the video flag set.
		            		if (mFlag){
								publish(imagePath,true);
							} else{
								done(imagePath,true);
							}		            		
		            	}
					}else{
						// Publish and session destinations send videos through the size check and
						// images through the filter. Every other destination reaching this point
						// is cropped.
						if (mDest == IMAGE_DEST_PUBLISH || mDest == IMAGE_DEST_SESSION){							
							if(type == CameraActivity.TYPE_VIDEO){
			            		if(new File(imagePath).length() > 50*1024*1024){
			            			Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
				            		cancel();
			            		}else{
									if (mFlag)
										publish(imagePath,true);
									else
										done(imagePath,true);
			            		}
			            	} else if (type == CameraActivity.TYPE_CAMERA)
			            		filterImage(requestCode,imagePath);
						} else {
							cropImage(requestCode,imagePath);
						}
					}
				} else if (requestCode == REQUEST_CROP_IMAGE
						|| requestCode == REQUEST_FILTER_IMAGE) {
					// Crop and filter both return the final path under the String extra. Cropped
					// images are returned with mDest as type. Filtered ones are published or
					// returned as non-video depending on mFlag.
					imagePath = data.getStringExtra("com.torlaren.minhang.yuan.String");
					if(requestCode == REQUEST_CROP_IMAGE)
						done(imagePath);
					else{
						if(mFlag)
							publish(imagePath, false);
						else
							done(imagePath,false);
					}
				}
			} catch (Exception exception) {
				cancel();
			}
		} else if (requestCode == REQUEST_CROP_IMAGE || requestCode == REQUEST_FILTER_IMAGE) {
			if(data == null){
				cancel();
			}else{
				int imageSource = data.getIntExtra("image_source", -1);
				if(imageSource == -1){
					cancel();
				}
				else{
					switch(imageSource){
						case REQUEST_CAMERA_WITH_DATA:
							startCamera();
							break;
						// The video gallery destination reopens the video picker; all other
						// destinations reopen the image picker.
						case REQUEST_PHOTO_PICKED_WITH_DATA:
							if(mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY)
								startImagePicker();
							else if(mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY)
								startVideoPicker();
							else
								startImagePicker();
							break;
						default:
							cancel();
							break;
					}
				}
			}
		} else if (requestCode == REQUEST_CAMERA_WITH_DATA
				|| requestCode == REQUEST_PHOTO_PICKED_WITH_DATA
				|| requestCode == REQUEST_CHANGE_COVER_FROM_SYSTEM) {
			cancel();
		}
	}

	private void chooseImage(int whichImage) {
		// Stored first, because startCamera, cropImage and onActivityResult all read mDest.
		mDest = whichImage;
		switch (whichImage) {
		case IMAGE_DEST_COVER:
			final View alertviewdes= LayoutInflater.from(this).inflate(R.layout.alertdialog_layout, null);
			final AlertDialog mAlertDialogdes=new AlertDialog.Builder(this).create();
			// The dialog is shown before its window content is replaced, since AlertDialog
			// installs its own layout when first shown and would overwrite a view set earlier.
			mAlertDialogdes.show();
			mAlertDialogdes.setCancelable(true);
			mAlertDialogdes.setOnCancelListener(new ImageSourceChooserOnCancelListener());
		    Window windowdes=mAlertDialogdes.getWindow();
			windowdes.setContentView(alertviewdes);
			// The adapter maps each row's "title" value into alert_dialog_item. Row positions
			// match the click cases: 0 opens the camera, 1 the gallery.
			SimpleAdapter mAdapter=new SimpleAdapter(this, getDataDes(mFlag), R.layout.alertdialog_item_layout, new String[]{"title"}, new int[] {R.id.alert_dialog_item});    
			TextView titleViewdes = (TextView) alertviewdes.findViewById(R.id.titleView);
            titleViewdes.setText(R.string.settings_cover_chooser_title);
			ListView listviewdes = (ListView) alertviewdes.findViewById(R.id.list_view);
			listviewdes.setAdapter(mAdapter);
			listviewdes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					// dismiss() does not fire the cancel listener, so picking a row keeps the
					// activity alive for the launched source.
					mAlertDialogdes.dismiss();
					switch (arg2) {
					case 0:{
							startCamera();
							break;
						}
					case 1:{
							startImagePicker();
	                        break;
	                    }
					case 2:{
						Intent intent = new Intent(ImageChooseActivity.this,
								SystemCoversActivity.class);
						if (mUserId != null) 
							intent.putExtra("com.torlaren.minhang.yuan.String", mUserId);
						startActivityForResultWithTitle(intent,
								REQUEST_CHANGE_COVER_FROM_SYSTEM, curTitle,curTitlePicId);
						break;
					}
				}
				}
			});

			break;
		// Same custom list dialog as the cover case, titled for the avatar and filled from
		// getData().
		case IMAGE_DEST_ICON:{//设置头像
			final View alertview= LayoutInflater.from(this).inflate(R.layout.alertdialog_layout, null);
			final AlertDialog mAlertDialog=new AlertDialog.Builder(this).create();
			mAlertDialog.show();
			mAlertDialog.setCancelable(true);
			mAlertDialog.setOnCancelListener(new ImageSourceChooserOnCancelListener());
		    Window window=mAlertDialog.getWindow();
			window.setContentView(alertview);
			SimpleAdapter mAdapters=new SimpleAdapter(this, getData(), R.layout.alertdialog_item_layout, new String[]{"title"}, new int[] {R.id.alert_dialog_item});			
			TextView titleView = (TextView) alertview.findViewById(R.id.titleView);
            titleView.setText(R.string.settings_icon_chooser_title);
			ListView listview = (ListView) alertview.findViewById(R.id.list_view);
			listview.setAdapter(mAdapters);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					mAlertDialog.dismiss();
					switch (arg2) {
					case 0:{
						startCamera();
						break;
					}
					case 1:{
						startImagePicker();
                        break;
                    }
					case 2:{
						Intent intent = new Intent(ImageChooseActivity.this,
								SystemCoversActivity.class);
						if (mUserId != null) 
							intent.putExtra("com.torlaren.minhang.yuan.String", mUserId);
						startActivityForResultWithTitle(intent,
								REQUEST_CHANGE_COVER_FROM_SYSTEM, curTitle,curTitlePicId);
						break;
					}
				}
				}
			});
			break;
		}
		case IMAGE_DEST_PUBLISH:{
			// A zero flag set means the gallery is allowed. With the system camera, a flag set
			// lacking FLAG_GALLERY_ALLOWED goes straight to the camera; otherwise dialog 20 lets
			// the user pick. Example: mCameraFlag 0 leads to dialog 20.
			int cameraFlag = mCameraFlag;
			if (cameraFlag == 0) {
				cameraFlag |= CameraActivity.FLAG_GALLERY_ALLOWED;
			}
			if (SystemUtil.useSystemCamera()){
				if ((cameraFlag&CameraActivity.FLAG_GALLERY_ALLOWED)==0)
					startCamera();
				else{//显示图片来源选择对话框
					showDialogEx(20);
				}
			}else{
				// The in-app camera receives the flags directly, including the gallery permission.
				entryCamera(cameraFlag,mVideoLengthType);
			}		
			break;
		}
		case IMAGE_DEST_SESSION:{
			// Same system-camera start as startCamera, repeated here because the session
			// destination bypasses startCamera's flag logic.
			if (SystemUtil.useSystemCamera()) {// 调用系统相机
				if (StorageUtil.isExtMediaMounted()) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					pictureUri = DownloadedImageManager.getInstance()
							.createPhotoUri();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
					startActivityForResult(intent,
							REQUEST_CAMERA_WITH_DATA);
				} else {
					activityToast.show(R.string.camera_err_no_sdcard,
							Toast.LENGTH_SHORT);
				}
			} else {
				// cameraFlag stays zero when mCameraFlag equals FLAG_NONE; otherwise it carries
				// mCameraFlag's bits, with nothing else added.
				int cameraFlag = 0;
				if (mCameraFlag != CameraActivity.FLAG_NONE) {
					cameraFlag |= mCameraFlag;
				}
				entryCamera(cameraFlag,mVideoLengthType);
			}
			break;
		}
		case IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY:{
			startImagePicker();
			break;
		}
		case IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY:{
			startVideoPicker();
			break;
		}
	}
		
	}
	/**
	 * Builds the two-row list behind the cover dialog; each row's text sits under "title" for
	 * SimpleAdapter.
	 */
	private List<HashMap<String, Object>> getDataDes(boolean mFlag) 
	{ 
		List<HashMap<String, Object>> mHashMaps = new ArrayList<HashMap<String, Object>>(); 
		HashMap<String, Object> map = new HashMap<String, Object>(); 
		map.put("title", "拍照上传"); 
		mHashMaps.add(map); 
		HashMap<String, Object> map1 = new HashMap<String, Object>(); 
		map1.put("title", "手机相册"); 
		new HashMap<String,Object>().put("title", "系统设置");
		mHashMaps.add(map1); 
		return mHashMaps; 
	}
	
	/**
	 * Builds the two-row list behind the avatar dialog, in the same shape as getDataDes.
	 */
	private List<HashMap<String, Object>> getData() 
	{ 
		List<HashMap<String, Object>> mHashMaps = new ArrayList<HashMap<String, Object>>(); 
		HashMap<String, Object> map = new HashMap<String, Object>(); 
		map.put("title", "拍照上传"); 
		mHashMaps.add(map); 
		HashMap<String, Object> map1 = new HashMap<String, Object>(); 
		map1.put("title", "手机相册"); 
		new HashMap<String,Object>().put("title", "不想设置");
		mHashMaps.add(map1); 
		return mHashMaps; 
	}
	/**
	 * Returns a system cover: the type passed in and the chosen value under the String extra.
	 */
	private void done(int colorType, String indexUrl) {// 系统封面返回
		Intent intent = new Intent();
		intent.putExtra("com.torlaren.minhang.yuan.Type", colorType);
		intent.putExtra("com.torlaren.minhang.yuan.String", indexUrl);
		setResult(RESULT_OK, intent);
		finish();
	}


	
	/**
	 * Returns a cropped image tagged with mDest, without a video flag.
	 */
	private void done(String imagePath) {// 裁剪后返回
		Intent intent = new Intent();
		intent.putExtra("com.torlaren.minhang.yuan.Type", mDest);
		intent.putExtra("com.torlaren.minhang.yuan.String", imagePath);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Returns a path tagged with mDest plus a flag saying whether it is a video.
	 */
	private void done(String imagePath,boolean isVideo) {
		Intent intent = new Intent();
		intent.putExtra("com.torlaren.minhang.yuan.Type", mDest);
		intent.putExtra("com.torlaren.minhang.yuan.String", imagePath);
		intent.putExtra("com.torlaren.minhang.yuan.flag", isVideo);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Hands one path to PublishActivity with type 1, then finishes with RESULT_OK and no data, so
	 * the caller learns of success but receives no path.
	 */
	private void publish(String imagePath,boolean isVideo){
		Intent it = new Intent(this, PublishActivity.class);
		it.putExtra("com.torlaren.minhang.yuan.String", imagePath);
        it.putExtra("com.torlaren.minhang.yuan.Type", 1);
        it.putExtra("com.torlaren.minhang.yuan.flag", isVideo);
        startActivityWithTitle(it,preTitle,preTitlePicId);
        setResult(RESULT_OK, null);
        finish();
	}
	
	/**
	 * Hands a list of images to PublishActivity under the Object extra, always flagged as
	 * non-video, and finishes like the single-path version.
	 */
	private void publish(ArrayList<String> imageList){
		Intent it = new Intent(this,PublishActivity.class);
		it.putStringArrayListExtra("com.torlaren.minhang.yuan.Object", imageList);
		it.putExtra("com.torlaren.minhang.yuan.Type", 1);
		it.putExtra("com.torlaren.minhang.yuan.flag", false);
		startActivityWithTitle(it,preTitle,preTitlePicId);
		setResult(RESULT_OK, null);
        finish();
	}
	/**
	 * Single exit for every abandoned or failed flow; the caller receives RESULT_CANCELED with no
	 * data.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Serves the dialogs built in onCreateDialog. Positions 0, 1 and 2 open the camera, the
	 * gallery and the system covers, and each click is reported through HztApp.clickEReport. The
	 * final dismiss does not trigger the cancel listener.
	 */
	private class ImageSourceChooserOnClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: {
				HztApp.clickEReport("打开相机");
				startCamera();
				break;
			}
			case 1: {
				startImagePicker();
				HztApp.clickEReport("打开相册");
				break;
			}
			case 2:{
				HztApp.clickEReport("打开相册");
				Intent intent = new Intent(ImageChooseActivity.this,
						SystemCoversActivity.class);
				if (mUserId != null) 
					intent.putExtra("com.torlaren.minhang.yuan.String", mUserId);
				startActivityForResultWithTitle(intent,
						REQUEST_CHANGE_COVER_FROM_SYSTEM, curTitle,curTitlePicId);
				break;
			}
			}
			dialog.dismiss();
		}
	}

	/**
	 * Back key or an outside touch on a source dialog cancels the whole activity rather than
	 * leaving it open with no UI.
	 */
	private class ImageSourceChooserOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel();
		}

	}
}
