/*
 * Shows a note's images full-screen in a swipeable pager with a row of dot indicators, and lets
 * the user save the current image to the album or delete it from the note. The launching intent's
 * extras supply the URL list, start index, draft flag and note id. A long press opens a menu, and
 * the chosen item's text is routed to saveImage or to sendDeleteNotePictureRequest. A successful
 * delete runs onDeleteImageComplete, which updates the stored note, the shared URL list, the count
 * and the focus, then rebuilds the pager and indicators; it also sets hasDeleteImage so that
 * notifyNoteChange publishes the change when the screen closes. Saving copies an already cached
 * original, or first downloads it with ImageDownloaderTask and reports the outcome through
 * DownloadAndSaveCompletionListener.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.DeleteNotePictureProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.ui.widget.galleryWidget.FilePagerAdapter;
import com.torlaren.minhang.yuan.ui.widget.galleryWidget.GalleryCache;
import com.torlaren.minhang.yuan.ui.widget.galleryWidget.GalleryViewPager;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.CircularImage;
import com.torlaren.minhang.yuan.views.ImageViewLongClickListener;
import com.torlaren.minhang.yuan.wxapi.MMAlert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryImageActivity extends BaseActivity {
	/**
	 * Shared with the pager adapter and edited in place on delete, so list order, indicator order
	 * and pager position stay aligned.
	 */
	private List<String> mImageUrls;
	/**
	 * Page to show first; reused as the target position after a delete.
	 */
	private int mFocusIndex = 0;
	/**
	 * Kept in step with mImageUrls; stays 0 when no list arrives, which hides the indicator row.
	 */
	private int mImageCount = 0;
	/**noteID**/
	private String opNoteId = null;
	private boolean mIsDraft = false;
	/**指示器**/
	private LinearLayout mViewPagerCount;;
	/**view pager**/
	private GalleryViewPager mViewPager;
	private FilePagerAdapter pagerAdapter;
	/**
	 * Set only after the server confirms a delete; gates notifyNoteChange.
	 */
	private boolean hasDeleteImage;
	
	private final int TYPE_PHOTO = 1;
	
	/**
	 * The URL being deleted, kept in a field so the background task and the completion callback
	 * both see the same value.
	 */
	private String deletingImageUrl;
	private WindowManager mWindowManager;   
    private WindowManager.LayoutParams wmParams;
    private RelativeLayout mRlToolBar;
    private ImageButton mTv_back;
    private ImageButton mTv_save;
    private ImageButton mTv_delete;
    
	@Override
	public void onCreate(Bundle saveBundle){
		super.onCreate(saveBundle);
		setContentView(R.layout.gallery_image_activity);
		// When the base class reports that view setup failed, none of the fields below are filled
		// in.
		if(!mInitViewFail){
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mImageUrls = extras.getStringArrayList("photos");
				mFocusIndex = extras.getInt("index", 0);
				// True for drafts, which hides the save option in both the long-press menu and the
				// floating bar.
				mIsDraft = extras.getBoolean("com.torlaren.minhang.yuan.flag", false);
				if(mImageUrls != null && mImageUrls.size() > 0){
					mImageCount = mImageUrls.size();
				}	
				if(extras.containsKey("opNoteId")){
					opNoteId = extras.getString("opNoteId");
				}else{
					opNoteId = null;
				}
			} 
			hasDeleteImage = false;
			pagerAdapter = new FilePagerAdapter(this, mImageUrls);
			pagerAdapter.setOnImageViewAction(new FilePagerAdapter.onImageViewAction() {
				
				@Override
				public void onClickAction(View v) {
					onBackPressed();
				}
				
				@Override
				public boolean onAction(View v) {
					// Menu items are rebuilt on every long press, so they reflect the current
					// image count.
					final String[] operateItems = getOperateStringList();
					MMAlert.showAlert(GalleryImageActivity.this, null, operateItems, null, 
							new MMAlert.OnAlertSelectId() {

								@Override
								public void onClick(int whichButton) {
									// An index outside 0..length-1 leaves the text empty, and it
									// is passed on unchanged.
									String itemText = "";
									for (int i = 0; i < operateItems.length; i++) {
										if (whichButton == i) {
											itemText = operateItems[whichButton];
										}
									}
									// Dispatch is by item text rather than index, because the
									// items shown depend on the draft flag and the delete rules.
									doOperateByButtonText(itemText);
								}
					});
					return true;
				}
			});
			mViewPager = (GalleryViewPager)findViewById(R.id.viewer);
			mViewPager.setOffscreenPageLimit(0);
			mViewPager.setAdapter(pagerAdapter);
			// Must run after setAdapter, otherwise there are no pages to select.
			mViewPager.setCurrentItem(mFocusIndex);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}

				@Override
				public void onPageSelected(int arg0) {
					// Keeps the indicator dots in step with swipes.
					setPageFlagHight(arg0);
				}				
			});
			mViewPagerCount = (LinearLayout)findViewById(R.id.page_flag);
			// Needs mViewPagerCount from the line above.
			initPagerCountUI();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Removes the floating bar whenever the activity leaves the foreground, so it does not
		// stay on screen over other apps.
		destroyFloatView();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Frees the shared bitmap cache before the floating bar is removed.
		GalleryCache.getInstance().releaseBitmap();
		destroyFloatView();
	}
	
	@Override
	public void onBackPressed(){
		// Runs before super.onBackPressed so the result is set before the activity finishes.
		notifyNoteChange();
		super.onBackPressed();
	}
	
	private void notifyNoteChange(){
		// Does nothing unless a delete succeeded; it then reloads the note and announces the
		// update under an id combined from its creation time and id.
		if(hasDeleteImage){
			Note note = NoteDao.getNoteByID(opNoteId);
			String combinId = MiscUtils.getCombinId(
					note.createAt.getTimeInMillis(), note.id);
			NotesUpdater.notifyNoteUpdated(combinId, HztApp.context);
			Intent intent = new Intent();
			// Tells the caller through the result extra that an image was removed.
			intent.putExtra("com.torlaren.minhang.yuan.note_image_delete_flag", true);
			setResult(RESULT_OK, intent);
		}
	}
	
	private void initPagerCountUI(){
		// A single image needs no indicator.
		if(mImageCount <= 1){
			mViewPagerCount.setVisibility(View.GONE);
		}else{
			mViewPagerCount.setVisibility(View.VISIBLE);
			// Clears the old dots first, because this also runs after every delete.
			mViewPagerCount.removeAllViews();
			// Adds one dot per image, e.g. 3 images give 3 dots.
			for(int i = 0; i < mImageCount; i++){
				addPageFalgView();
			}
			setPageFlagHight(mFocusIndex);
		}
	}
	
	/**
	 * Paints the dot at index focus white and every other dot in the default colour; e.g. 3 dots
	 * with focus 1 give white at 1 and default at 0 and 2. An index past the last child paints no
	 * dot white.
	 */
	private void setPageFlagHight(int focus){
		int childCount = mViewPagerCount.getChildCount();
		for(int i = 0; i < childCount; i++){
			if(i == focus){
				((ImageView)mViewPagerCount.getChildAt(i)).setImageResource(R.color.white);
			}else{
				((ImageView)mViewPagerCount.getChildAt(i)).setImageResource(R.color.page_default);
			}
		}
	}
	
	private void addPageFalgView(){
		// An 8dp circular dot with a 10dp left gap.
		ImageView iv = new CircularImage(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewUtils.dipToPx(this, 8),
				ViewUtils.dipToPx(this, 8));
		param.leftMargin = ViewUtils.dipToPx(this, 10);
		iv.setLayoutParams(param);
		mViewPagerCount.addView(iv);
	}
	
	private void saveOriginalImage(View v, String imageUrl) {
		
		// A null or empty URL is ignored.
		if(imageUrl != null && imageUrl.length() > 0){
			String pictureName = StringUtil.getFileIDFromUrl(imageUrl);
			// Hands the save to the long-click listener, passing the picture name taken from the
			// URL.
			new ImageViewLongClickListener(GalleryImageActivity.this, 2,
				imageUrl, pictureName).onLongClick(v);
		} 
	}
	
	private void onDeleteImageComplete(){
		// Order matters: the stored note and the list drop the URL first, then the count and focus
		// are reduced before the pager is rebuilt.
		NoteDao.updateImages(opNoteId, deletingImageUrl);
		mImageUrls.remove(deletingImageUrl);
		mImageCount--;
		// Clamps focus when the last page was deleted; e.g. 3 images with focus 2 become 2 images
		// with focus 1.
		if(mFocusIndex >= mImageCount ){
			mFocusIndex = mImageCount - 1;
		}
		pagerAdapter.reloadData(mImageUrls);
		// Setting the adapter again makes the pager rebuild its pages from the reloaded list.
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(mFocusIndex);
		// Rebuilds the dots for the new count and focus.
		initPagerCountUI();
	}
	
	private void createFloatView() {   
        mWindowManager = (WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE);   
        wmParams = new WindowManager.LayoutParams();
        // A system alert window places the bar above the activity; without focus it does not take
        // key input away from the pager.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;   
        wmParams.format = 1;   
        wmParams.gravity = Gravity.LEFT|Gravity.TOP;    
        wmParams.x = 0;   
        wmParams.y = 0;   
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;   
        // A full-width bar 44dp high, pinned to the top left corner.
        wmParams.height = ViewUtils.dipToPx(this, 44);  
        mRlToolBar = (RelativeLayout)LayoutInflater.from(getApplication()).inflate(R.layout.common_float_bar, null);  
        mWindowManager.addView(mRlToolBar, wmParams); 
         
        mTv_back = (ImageButton) mRlToolBar.findViewById(R.id.tv_back);
        mTv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回，销毁悬浮窗，finish
				destroyFloatView();
				notifyNoteChange();
				finish();
			}
		});
        
        mTv_save = (ImageButton) mRlToolBar.findViewById(R.id.tv_save);
        
        // Drafts get no save button.
        if(mIsDraft){
        	mTv_save.setVisibility(View.GONE);
        }else{
        	mTv_save.setVisibility(View.VISIBLE);
        	mTv_save.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Each button removes the bar before acting on its choice.
    				destroyFloatView();
    				//下载保存原始图片
    				int curIndex = mViewPager.getCurrentItem();
    				String imageUrl = mImageUrls.get(curIndex);
    				saveOriginalImage(v, imageUrl);
    			}
    		});
        }
        
        mTv_delete = (ImageButton) mRlToolBar.findViewById(R.id.tv_delete);
        mTv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destroyFloatView();
				sendDeleteNotePictureRequest();
			}
		});
        // Delete needs a note id and at least two images, so an image can only be deleted while at
        // least one other remains.
        if(opNoteId != null && opNoteId.length() > 0 && mImageCount > 1){
        	mTv_delete.setVisibility(View.VISIBLE);
        }else{
        	mTv_delete.setVisibility(View.GONE);
        }
    }
	
	private void destroyFloatView(){
		// The parent check makes repeated calls harmless, e.g. from onPause and then onDestroy, or
		// after a button has already removed the bar.
		if(mRlToolBar != null && mRlToolBar.getParent() != null){
			mWindowManager.removeView(mRlToolBar); 
		}
	}
	
	private void sendDeleteNotePictureRequest(){
		// The current pager position is taken as the image to delete and as the focus to restore
		// afterwards.
		deletingImageUrl = mImageUrls.get(mViewPager.getCurrentItem());
		mFocusIndex = mViewPager.getCurrentItem();
		// The protocol runs off the UI thread; the completion closes the progress bar and applies
		// the delete locally only on code 0.
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {	
			@Override
			public void execute() throws Exception {
				DeleteNotePictureProtocol deleteProtocol 
				= DeleteNotePictureProtocol.getDeleteNotePictureProtocol(opNoteId, deletingImageUrl);
				deleteProtocol.execute();
			}
		}
		, new TaskUtil.ProtocolCompletion() {	
			@Override
			public void onComplete(int code, HztException exception) {
				closeProgressBar();
				if(code == 0){
					hasDeleteImage = true;
					onDeleteImageComplete();
				}else{
					// Any other code goes to the shared error handling, and the list is left
					// unchanged.
					GalleryImageActivity.this.onException(code, exception, -1);
				}
			}
		});
		// Registered with the activity and tied to the progress bar started next.
		registerThread(thread);
		startProgressBar(R.string.photo_view_deleting, thread, false);
	}
	
	private String[] getOperateStringList() {
		List<String> operateList = new ArrayList<String>();
		if(!mIsDraft){
			operateList.add(getString(R.string.common_save));
		}
		// Same rule as the floating bar's delete button.
		if(opNoteId != null && opNoteId.length() > 0 && mImageCount > 1){
			operateList.add(getString(R.string.common_delete));
		}
		String[] operateItems = operateList.toArray(new String[operateList.size()]);
		return operateItems;
	}
	
	/**
	 * From button text, do the action
	 * @param itemText The operation string maybe from resource of maybe a string
	 */
	private void doOperateByButtonText(String itemText) {
		if (itemText.equals(getString(R.string.common_save))) {
			int curIndex = mViewPager.getCurrentItem();
			String imageUrl = mImageUrls.get(curIndex);
			saveImage(imageUrl);
		}else if (itemText.equals(getString(R.string.common_delete))) {
			UiUtils.showDialog(this, 
					"提示", 
					getString(R.string.stu_list_delete_confirmation),
					R.string.app_ok,
					R.string.app_cancel,
					new AppDialog.OnClickListener() {
						
						@Override
						public void onDialogClick(int nButtonId) {
							// A button id of -1 is treated as confirmation; any other button
							// cancels.
							if(nButtonId == -1) {
								sendDeleteNotePictureRequest();
							}
						}
					});
		}
	}
	
	private void saveImage(String imageUrl) {
		// A null or empty URL does nothing.
		if(imageUrl != null && imageUrl.length() > 0){
			String pictureName = StringUtil.getFileIDFromUrl(imageUrl);
			// The cached full-size copy, if one has already been downloaded.
			String imagePath = DownloadedImageManager.getInstance().getImagePathIfExist(imageUrl, ImageProtocol.Shrink.ORIGINAL);
			String originalPath;
			// The album path is built from the file id when the URL yields one, and from the full
			// URL otherwise.
			if (pictureName != null) {
				originalPath = DownloadedImageManager.getInstance()
					.getCustomSavedPath(pictureName);
			} else {
				originalPath = DownloadedImageManager.getInstance()
					.getSavedPath(imageUrl);
			}
			// With no album path there is nothing to save, and no message is shown.
			if(originalPath != null){
				if (imagePath != null) {
					try {
						// Copies and registers with the album only if the target file is missing;
						// the saved-to toast is shown either way.
						if(!FileUtil.fileExists(originalPath)){
							FileUtil.copyFile(originalPath, imagePath);
							ImageUtil.associateImageToAlbum(originalPath);
						}
						String pathString = StorageUtil.getOriginalMediaPath();
						activityToast.show(String.format(getString(R.string.photo_saved),
								pathString), 1);
					} catch (Exception ex) {
						activityToast.show(getResources().getString(R.string.photo_saved_failed),
								1);
					}
				} else {
					// Without a cached original, the image is downloaded on a task thread, while a
					// progress layer is shown until DownloadAndSaveCompletionListener closes it.
					TaskUtil.executeProtocol(new ImageDownloaderTask(imageUrl, pictureName),
							new DownloadAndSaveCompletionListener(TYPE_PHOTO, imageUrl));
					
					showProgressLayer(getString(R.string.photo_view_downloading));
				}
			}
		} 
	}
	
	/**
	 * Downloads the full-size image into the cache, then copies it to the album path as saveImage
	 * does. Failures surface as HztException codes to the completion listener.
	 */
	private class ImageDownloaderTask extends AbstractTask {
		private ImageProtocol protocol;
		public String mSaveUrl;
		/**
		 * Receives the file id from saveImage; when it is non-null the custom saved path is used.
		 */
		public String mSavePath;

		public ImageDownloaderTask(String saveUrl, String savePath) {
			mSaveUrl = saveUrl;
			mSavePath = savePath;
		}

		@Override
		public void execute() throws Exception {

			// Stored in a field so that cancel can stop an ongoing download.
			protocol = new ImageProtocol(DownloadedImageManager
					.getInstance(), mSaveUrl, ImageProtocol.Shrink.ORIGINAL, 
					new ImageProtocol.DownloadProgressListener(GalleryImageActivity.this));

			protocol.execute();
			
			String src = DownloadedImageManager.getInstance()
				.getImagePathIfExist(mSaveUrl, ImageProtocol.Shrink.ORIGINAL);
			// Continues only if the download left a cached file on disk; otherwise the task just
			// returns.
			if (src != null && new File(src).exists()) {
				String originalPath;
				if (mSavePath != null) {
					originalPath = DownloadedImageManager.getInstance()
						.getCustomSavedPath(mSavePath);
				} else {
					originalPath = DownloadedImageManager.getInstance()
						.getSavedPath(mSaveUrl);
				}
				if(!FileUtil.fileExists(originalPath)){
					try {
						FileUtil.copyFile(originalPath, src);
						ImageUtil.associateImageToAlbum(originalPath);
					} catch (IllegalArgumentException e) {
						throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
					} catch (IOException e) {
						throw new HztException(HztException.IO_SAVE_FILE_EXCEPTION);
					}catch (Exception e){
						throw new HztException(HztException.IO_SAVE_FILE_EXCEPTION);
					}
				}
			}
			
		}
		
		@Override
		public void cancel() {
			super.cancel();

			// Also cancels the running download unless it is already cancelled, then drops the
			// reference.
			if (protocol != null && !protocol.isCanceled()) {
				protocol.cancel();
				protocol = null;
			}
		}
	}
	
	/**
	 * Closes the progress layer, then reports the outcome for the photo type.
	 */
	private class DownloadAndSaveCompletionListener implements
			TaskUtil.ProtocolCompletion {
		int type;
		String mSaveUrl;
		public DownloadAndSaveCompletionListener(int type, String saveUrl) {
			this.type = type;
			mSaveUrl = saveUrl;
		}

		@Override
		public void onComplete(int code, HztException exception) {
			closeProgressLayer();
			
			switch (type){
			// Type 1 matches TYPE_PHOTO, which is the only type that saveImage passes.
			case 1:
				if (code == 0) {
					String pathString = StorageUtil.getOriginalMediaPath();
					activityToast.show(String.format(getString(R.string.photo_saved),
							pathString), 1);
					break;
				} else if (code == HztException.STATUS_CANCELED) {
					String src = DownloadedImageManager.getInstance()
							.getImagePathIfExist(mSaveUrl, ImageProtocol.Shrink.ORIGINAL);
					if (src != null && src.length() > 0 && FileUtil.fileExists(src)) {
						FileUtil.fileDelete(src);
						LogUtils.d("originalImageDownLoad", "Original picture delete");
					}
					break;
				}else {
					onException(code, exception, -1);
					String src = DownloadedImageManager.getInstance()
							.getImagePathIfExist(mSaveUrl, ImageProtocol.Shrink.ORIGINAL);
					if (src != null && src.length() > 0 && FileUtil.fileExists(src)) {
						FileUtil.fileDelete(src);
					}
					break;
				}
			default:
				break;
			}
			
		}
	}
}
