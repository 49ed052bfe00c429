/*
 * Shows one or more images in a pager, lets the user rotate each page and apply a filter picked
 * from a horizontal strip, then writes the edited images to files and returns them. onCreate reads
 * the intent extras and calls initImageList, which fills filterList with one FilterInfoHolder per
 * page, first copying a stream uri to a temp file in the background when one is given.
 * ImageAdapter decodes each page's bitmap in the background as the page is created, and
 * executeFilter runs the chosen filter on that bitmap. imageChosenClick runs
 * SaveFilterOriginPicTask, which saves the files and serializes entries into filterResultList, and
 * exitFilterActivity returns those entries as the result or opens PublishActivity in share mode.
 * The background tasks and the UI share filterList, failLoadCode and mRunnerThread.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.image_filters.AndroidImage;
import com.torlaren.minhang.yuan.ui.image_filters.FiltersController;
import com.torlaren.minhang.yuan.ui.image_filters.IAndroidFilter;
import com.torlaren.minhang.yuan.util.BitmapUtil;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.IOUtils;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.HorizontalListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FilterImageActivity extends BaseActivity {
	/**
	 * Error codes local to this activity; handleException produces them and onException maps them
	 * to toasts, and any other code goes to the base class.
	 */
	private static final int ERROR_FILE_NOT_FOUND = 120001;
	private static final int ERROR_IMAGE_PROCESSING_FAILED = 120002;
	private static final int ERROR_OUT_OF_MEMORY = 120003;
	private static final int ERROR_IMAGE_PROCESSING_FAILED_BITMAP_IS_RECYCLED = 120004;

	/**
	 * Last load or processing failure code, written by the helpers before they return null or
	 * throw, and read by callers that throw HztException with it; a successful loadBitmapFromPath
	 * resets it to 0.
	 */
	private int failLoadCode = 0;

	/**
	 * Size of the image area, set by calculateImageViewDimensions; it bounds the decode size of
	 * on-screen bitmaps and is the box they are scaled to fit.
	 */
	private  int imageViewWidth, imageViewHeight;

	/**
	 * Serialized image entries produced when the images are saved.
	 */
	private final ArrayList<String> filterResultList = new ArrayList<String>();

	private HorizontalListView mHListView;
	private ViewPager mViewPager;
	private ImageAdapter mImagePagerAdapter;
	private TextView mTextCurrentFilter;
	private TextView pageInfo;
	/**
	 * Handle of the most recently started background task; each launch overwrites it, so only the
	 * latest task is kept here.
	 */
	private TaskUtil.TaskThread mRunnerThread;
	private FiltersController mFilterController;

	/**
	 * One holder per pager page, indexed by pager position; ImageAdapter takes its page count from
	 * this list.
	 */
	private final List<FilterInfoHolder> filterList = new ArrayList<FilterInfoHolder>();

	/**
	 * Set while a save is running so a second tap on choose, close or back does not start another
	 * save.
	 */
	private boolean isChosen;
	/**
	 * True only when a non-empty entry list arrived in the extras; it controls the delete button,
	 * the back and close behaviour, the page counter and the result format.
	 */
	private boolean isFilterMultiImage = false;

	/**
	 * Set when the intent carries EXTRA_STREAM; the result then goes to PublishActivity instead of
	 * setResult.
	 */
	private boolean isShareMode = false;
	private Uri picStreamUri;

	/**
	 * Copied from the extras and handed back unchanged in the result intent; -1 when absent.
	 */
	private int imageSource;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_filter_image);

		// Stops here when the inherited view-init flag is set, before any view lookups.
		if(mInitViewFail)
			return;
		
		Bundle b = getIntent().getExtras();
		// Without extras there is nothing to edit, so the activity closes at once.
		if (b == null) {
			finish();
			return;
		} else {

			int currentIndex = 0;

			if(b.containsKey(Intent.EXTRA_STREAM)){
				// Sharing into the app needs a current account; without one a toast is shown and
				// the activity closes.
				if(AccountDao.getCurrent() == null){
					Toast.makeText(this, R.string.publish_login_first, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				isShareMode = true;
				picStreamUri = b.getParcelable(Intent.EXTRA_STREAM);
			}else{

				// Serialized entries go under this key; when it is empty, a single plain path
				// under image_path is used instead, and multi-image mode stays off.
				filterStringList = b.getStringArrayList("com.torlaren.minhang.filter_image_list");
				if (filterStringList == null || filterStringList.size() == 0) {
					String image_path = b.getString("image_path");
					if (image_path != null && image_path.length() > 0) {
						filterStringList = new ArrayList<String>();
						filterStringList.add(image_path);
					}
				} else {
					// Only multi-image mode honours a starting page index, defaulting to 0.
					isFilterMultiImage = true;
					currentIndex = b.getInt("com.torlaren.minhang.yuan.Int", 0);

				}
				// A uri may also come in this mode; initImageList then loads from it and the
				// background task replaces filterStringList with the copied file's path.
				picStreamUri = b.getParcelable("uri");

				imageSource = b.getInt("image_source", -1);
			}

			mFilterController = new FiltersController();

			final TextView textButton = (TextView) findViewById(R.id.filter_back);
			textButton.setOnClickListener(new onCloseClickListener());

			// One listener serves both rotate buttons and picks the angle by view id.
			final RotateButtonOnClickListener onRotateClickListener = new RotateButtonOnClickListener();

			final ImageView imageButton = (ImageView) findViewById(R.id.invert_rotate_button);
			imageButton.setOnClickListener(onRotateClickListener);
			final ImageView imageButton1 = (ImageView) findViewById(R.id.clock_rotate_button);
			imageButton1.setOnClickListener(onRotateClickListener);

			mHListView = (HorizontalListView) findViewById(R.id.horizon_lv);
			mHListView.setAdapter(new GalleryAdapter());
			mHListView.setOnItemClickListener(new FilterSelectedListener());
			// The filter strip starts hidden; tapping the filter name toggles it.
			mHListView.setVisibility(View.GONE);

			mTextCurrentFilter = (TextView) findViewById(R.id.filter_name);
			mTextCurrentFilter.setVisibility(View.GONE);
			mTextCurrentFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int viewStatus = mHListView.getVisibility();
					mHListView.setVisibility(viewStatus == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});

			mViewPager = (ViewPager) findViewById(R.id.image_list);
			// Keeps the filter label and the 1-based page counter in step with the page shown; the
			// pager position is used directly as the filterList index.
			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int page) {
					LogUtils.d("onPageSelected: " + page);
					mTextCurrentFilter.setText(mFilterController
							.getSpecFilter(filterList.get(page).filterIndex).getFilterTag());
					setCurrentPageInfoText(page + 1);
				}
			});
			pageInfo = (TextView) findViewById(R.id.page_text);

			TextView imageChosen = (TextView) findViewById(R.id.filter_chosen_button);
			imageChosen.setOnClickListener(new onImageChosenClickListener());

			// The delete button exists only in multi-image mode, where it replaces the choose
			// button.
			RelativeLayout chosenBtn = (RelativeLayout) findViewById(R.id.delete_btn);
			if(isFilterMultiImage){
				imageChosen.setVisibility(View.GONE);
				chosenBtn.setVisibility(View.VISIBLE);
				chosenBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteImage();
					}
				});
			}else{
				imageChosen.setVisibility(View.VISIBLE);
				chosenBtn.setVisibility(View.GONE);
			}

			isChosen = false;

			// Must run before the adapter is set, because creating a page decodes its bitmap to
			// these dimensions.
			calculateImageViewDimensions();

			mImagePagerAdapter = new ImageAdapter();
			mViewPager.setAdapter(mImagePagerAdapter);

			// initImageList returns true only when the list was built synchronously; in the uri
			// case the task's completion refreshes the adapter and the start page stays at 0.
			if(initImageList()){
				mImagePagerAdapter.notifyDataSetChanged();
				mViewPager.setCurrentItem(currentIndex);
				setCurrentPageInfoText(currentIndex + 1);
			}
		}
	}

	/**
	 * Delete current picture if filterList is not empty
	 */
	public void deleteImage() {
		// With no pages left, exits reporting that everything was deleted, which returns an empty
		// entry list with RESULT_OK.
		if (filterList.size()== 0) {
		exitFilterActivity(null,true);
		return;
		}

		int curPage = mViewPager.getCurrentItem();
		// Removes the current page's holder and frees its bitmaps in one step.
		filterList.remove(curPage).recycleBitmap();
		if (filterList.size() == 0) {
			mImagePagerAdapter.notifyDataSetChanged();
			// Deleting the last remaining image ends the activity the same way as an already empty
			// list.
			exitFilterActivity(null,true);
			return;
		}else{
			mImagePagerAdapter.notifyDataSetChanged();
			// When the removed page was the last one, the pager steps back one page. Example:
			// three pages, delete page index 2, size becomes 2, 2 - 1 = 1 < 2, so page 1 is shown
			// as "2/2".
			if (filterList.size() - 1 < curPage)
				--curPage;
			mViewPager.setCurrentItem(curPage);
			setCurrentPageInfoText(curPage + 1);
		}

	}

	private boolean initImageList() {
		if (picStreamUri != null) {
			// Copies the uri to a temp file off the UI thread; on success the holders are built
			// from the new path and the adapter is refreshed.
			mRunnerThread = TaskUtil.executeProtocol(new ApiInitImageViewTask(picStreamUri),
					new TaskUtil.ProtocolCompletion() {

						@Override
						public void onComplete(int code, HztException exception) {
							if (code != 0) {
								onException(code, exception, R.string.err_image_decode_failed);

							} else {

								if (filterStringList != null && filterStringList.size() > 0) {
									initFilterInfoList();
								}

								mImagePagerAdapter.notifyDataSetChanged();
							}
						}
					});
			// False tells onCreate not to set the page, because the list is still empty at this
			// point.
			return false;
		} else if(filterStringList != null && filterStringList.size() > 0){
			initFilterInfoList();
			return true;
		}else{
			// No uri and no paths leaves nothing to show, so the activity closes.
			finish();
			return false;
		}
	}
	/**
	 * Calculate image view width and height from the screen size and the layout margins
	 */
	private void calculateImageViewDimensions(){

		// Example: a 1080x1920 screen, margin 20, status bar 60 and label height 100 give a width
		// of 1080 - 40 = 1040 and a height of 1920 - (60 + 100 + 40) = 1720.
		int ScreenWidth =getResources().getDisplayMetrics().widthPixels;
		int ScreenHeight = getResources().getDisplayMetrics().heightPixels;
		int otherHeight;

		RelativeLayout.LayoutParams rl=(RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
		assert rl != null;
		// The pager's top margin is taken as the margin on every side.
		int ivMargin = rl.topMargin;
		imageViewWidth = ScreenWidth - ivMargin*2;
		otherHeight = ViewUtils.getStatusBarHeight() + findViewById(R.id.filter_transform_label_relative).getLayoutParams().height + ivMargin*2;
		imageViewHeight = ScreenHeight - otherHeight;
	}

	@Override
	protected void onDestroy() {
		// Frees every page's decoded and filtered bitmaps before the activity goes away.
		for (FilterInfoHolder fih : filterList) {
			fih.recycleBitmap();
		}

		mRunnerThread = null;
		super.onDestroy();
	}


	/**
	 * Exit current activity. Please make sure the result array is correct
	 * 
	 * @param resultList
	 */
	private void exitFilterActivity(ArrayList<String> resultList, boolean deletedAll) {
		// Finishes the activity in every path through the try block; in share mode only the first
		// entry is forwarded, and only if one exists.
		try {
			if(isShareMode){
				if(resultList != null && resultList.size() > 0){
					String imagePath = resultList.get(0);
					Intent intent = new Intent(this, PublishActivity.class);
					intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
					intent.putExtra("com.torlaren.minhang.yuan.String", imagePath);
					startActivity(intent);
				}
			}else{
				Intent intent = new Intent();
				// The non-share result carries image_source whatever the outcome.
				intent.putExtra("image_source", imageSource);
				if (resultList != null && resultList.size() != 0) {
					// Multi-image mode returns the whole list of serialized entries; single-image
					// mode returns only the first entry's string.
					if (isFilterMultiImage){
						intent.putStringArrayListExtra("com.torlaren.minhang.filter_image_list", resultList);
					}else{
						String imagePath = resultList.get(0);
						intent.putExtra("com.torlaren.minhang.yuan.String", imagePath);
					}
					setResult(RESULT_OK, intent);
					
				} else {
					// deletedAll distinguishes "user removed every image" (RESULT_OK with an empty
					// list) from "nothing chosen" (RESULT_CANCELED).
					if(deletedAll){
						intent.putStringArrayListExtra("com.torlaren.minhang.filter_image_list", new ArrayList<String>());
						setResult(RESULT_OK, intent);
					}else{
						setResult(RESULT_CANCELED);
					}
				}
			}
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// In multi-image mode, back saves and returns the edits like the choose button; in
		// single-image mode it finishes with no result set here.
		if (isFilterMultiImage) {
			imageChosenClick();
		} else
			finish();
	}

	/**
	 * Leaves the view unchanged and returns false for a null or recycled bitmap.
	 */
	private boolean setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		imageView.setImageBitmap(bitmap);
		return true;
	}

	private void executeFilter(final int position, boolean isInit, final int initPage) {
		// A user tap on the filter already applied to that page does nothing; calls from page
		// loading (isInit) skip this check so the filter is recomputed for a freshly decoded
		// bitmap.
		if (!isInit && filterList.size() != 0) {
			FilterInfoHolder fInfo =filterList.get(initPage);
			if (fInfo.filterIndex == position)
				return;
		}
		// The label changes only when the target page is the one on screen.
		if (mViewPager.getCurrentItem() == initPage)
			mTextCurrentFilter.setText(mFilterController.getSpecFilter(position).getFilterTag());
		mRunnerThread = TaskUtil.executeProtocol(new FilterActionTask(position, initPage),
				new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				// The page's filter index is updated only on success; filter 0 shows the plain
				// bitmap, any other the filtered copy.
				if (code == 0) {
					if (filterList.size() != 0) {
						FilterInfoHolder fInfo = filterList.get(initPage);
						fInfo.filterIndex = position;
						if (fInfo.filterIndex == 0) {
							setImageBitmap(fInfo.imageView, fInfo.bitmap);
						} else {
							setImageBitmap(fInfo.imageView, fInfo.filterBitmap);
						}
					}
				} else {
					onException(code, exception, R.string.err_image_decode_failed);
				}
				closeProgressBar();
			}
		});
		registerThread(mRunnerThread);
		// The progress bar appears only for a user-picked, non-zero filter.
		if (!isInit && position != 0)
			startProgressBar(R.string.filter_image_tip, mRunnerThread);

	}

	/**
	 * Filter action for bitmap of the current page.
	 */
	private class FilterActionTask extends AbstractTask {
		private final int index;
		private final int page;

		private FilterActionTask(int index, final int page) {
			this.index = index;
			this.page = page;
		}

		@Override
		public void execute() {
			// Filter 0 means no filter, so the task does no work and the completion shows the
			// plain bitmap.
			if (index != 0) {
				FilterInfoHolder fInfo = filterList.get(page);
				if (fInfo.bitmap == null) {
					throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
				}
				Bitmap curBm ;
				try{
					// Filters an unscaled copy so the page's plain bitmap stays usable for filter
					// 0 and for other filters.
					curBm = Bitmap.createBitmap(fInfo.bitmap, 0, 0, fInfo.bitmap.getWidth(), fInfo.bitmap.getHeight(),null,false);
				}catch(Throwable e){
					// Maps the failure to a local code, keeps it in failLoadCode and rethrows it,
					// so the completion receives that code.
					failLoadCode = handleException(e);
					throw new HztException(failLoadCode, e);
				}

				if (curBm == null) {
					throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
				}
				AndroidImage ai = new AndroidImage(curBm);
				try{
					mFilterController.getSpecFilter(index).getFilter().process(ai);
					fInfo.filterBitmap = ai.getImage();
				}catch(Throwable e){
					failLoadCode = handleException(e);
					fInfo.filterBitmap = null;
					throw new HztException(failLoadCode, e);
				}
			}
		}
	}

	/**
	 * Holder for each bitmap and its related filter data.
	 */
	private class FilterInfoHolder {
		/**
		 * Per-page state: the current and the original (as received) filter index and rotation,
		 * the plain and filtered bitmaps, the view matrix, the source path and the path of an
		 * already saved filtered file.
		 */
		private int filterIndex;
		private Bitmap filterBitmap;
		private Bitmap bitmap;
		private int rotation;
		/**
		 * Holds the on-screen centering and rotation; saving reuses it so the output matches what
		 * was shown.
		 */
		private Matrix matrix;
		/**
		 * Path of a previously saved filtered file, or null when there is none or it is the same
		 * as the source.
		 */
		private String filterPath;
		private String imagePath;
		private ImageView imageView;
		private int oriFilterIndex;
		private int oriRotation;

		/**
		 * Returns false when no bitmap is loaded. On first use it switches the view to matrix
		 * scaling and adds a centering translation, skipped once a translation exists. Example: a
		 * 1040x1720 view and a 1040x800 bitmap translate by (0, 460).
		 */
		private boolean prepareMatrix(){
			if(bitmap == null || bitmap.isRecycled()){
				return false;
			}else{
				if (matrix == null)
					matrix = new Matrix();
				imageView.setScaleType(ImageView.ScaleType.MATRIX);

				float[] values = new float[9];
				matrix.getValues(values);
				if (values[Matrix.MTRANS_X] == 0 && values[Matrix.MTRANS_Y] == 0)
					matrix.postTranslate((imageView.getWidth() - bitmap.getWidth()) / 2,
							(imageView.getHeight() - bitmap.getHeight()) / 2);
				return true;
			}
		}

		/**
		 * rotation accumulates the raw degrees without wrapping; the matrix turns about the view's
		 * centre.
		 */
		private void rotate(float degrees){
			if (prepareMatrix()){
				rotation += degrees;
				matrix.postRotate(degrees, imageView.getWidth() / 2, imageView.getHeight() / 2);
				imageView.setImageMatrix(matrix);
			}
		}

		/**
		 * Detaches the bitmap from the view before recycling it, then nulls the fields so the next
		 * page load decodes again.
		 */
		private void recycleBitmap(){
			if(imageView!=null)
				imageView.setImageBitmap(null);
			if(bitmap !=null && !bitmap.isRecycled()){
				bitmap.recycle();
				bitmap = null;
			}
			if(filterBitmap != null && !filterBitmap.isRecycled()){
				filterBitmap.recycle();
				filterBitmap = null;
			}
		}

		/**
		 * Each page load replaces mRunnerThread and shows a progress bar until the completion
		 * closes it.
		 */
		private void loadBitmapForImageView(final int initPage){
			mRunnerThread = TaskUtil.executeProtocol(new
					InitImageViewTask(), new InitProtocolCompletion(initPage));
			registerThread(mRunnerThread);
			startProgressBar(R.string.processing_setting_info, mRunnerThread);
		}

		private class InitImageViewTask extends AbstractTask{

			@Override
			public void execute() {
				// Decodes only when the bitmap is missing or recycled; a null result is turned
				// into a failure carrying failLoadCode.
				if(bitmap == null || bitmap.isRecycled()){
					bitmap = loadBitmapFromPath(imagePath, null, true);
					if(bitmap == null)
						throw new HztException(failLoadCode);
				}
			}
		}

		private class InitProtocolCompletion implements TaskUtil.ProtocolCompletion{
			private final int initPage;

			public InitProtocolCompletion(int initPage){
				this.initPage = initPage;
			}


			@Override
			public void onComplete(int code, HztException exception) {
				// Closes the load progress bar before any result handling.
				closeProgressBar();
				if(code == 0){
					LogUtils.d("InitProtocolCompletion onComplete " + initPage);
					if(bitmap!=null){
						setImageBitmap(imageView, bitmap);
						// A page that arrives with a stored rotation but no matrix gets a
						// centering translation plus that rotation; a page that already has a
						// matrix reuses it, and otherwise the adapter's CENTER scale type stays.
						if(rotation != 0 && matrix == null) {

							matrix = new Matrix();
							matrix.postTranslate((imageView.getWidth()-bitmap.getWidth())/2, (imageView.getHeight()-bitmap.getHeight())/2);
							matrix.postRotate(rotation, imageView.getWidth() / 2, imageView.getHeight() / 2);
							imageView.setScaleType(ImageView.ScaleType.MATRIX);
							imageView.setImageMatrix(matrix);
						}else if(matrix != null) {
							imageView.setScaleType(ImageView.ScaleType.MATRIX);
							imageView.setImageMatrix(matrix);
						}
						//Calculate the filter pic
						if(oriFilterIndex == filterIndex && oriFilterIndex != 0)
							FilterImageActivity.this.executeFilter(oriFilterIndex, true, initPage);
						else if(oriFilterIndex != filterIndex && filterIndex != 0)
							FilterImageActivity.this.executeFilter(filterIndex, true, initPage);

					}
				}else{
					onException(code, exception, R.string.err_image_decode_failed);
					// A cancelled load only reports; any other failure also closes the activity.
					if(code != HztException.STATUS_CANCELED)
						finish();
				}

			}

		}
	}

	private  class ImageAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged,
			// which deleteImage relies on to drop the removed page.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return filterList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup view, int position) {
			FilterInfoHolder fInfo = filterList.get(position);

			// The holder keeps its ImageView across page re-creation; only a new holder gets a
			// fresh view.
			if(fInfo.imageView == null){
				ImageView imageView = new ImageView(FilterImageActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				fInfo.imageView = imageView;
			}

			view.addView(fInfo.imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// Every page creation starts a load task, which returns early when the bitmap is still
			// present.
			fInfo.loadBitmapForImageView(position);

			return fInfo.imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The position check guards against indexes past the end, which can occur after a page
			// was removed from filterList.
			if (position >= 0 && position < getCount()) {
				FilterInfoHolder fInfo = filterList.get(position);
				if (fInfo != null) {
					fInfo.recycleBitmap();
				}
			}
			container.removeView((View) object);
		}

	}

	private  class GalleryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One strip item per filter; the item position is the filter index that executeFilter
			// receives.
			return mFilterController.getFilterCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View newConvertView ;
			GalleryItemHolder galleyHolder;

			// Inflates a row only when no recycled view is given, keeping its child views in a tag
			// holder for reuse.
			if (convertView == null) {
				newConvertView = getLayoutInflater().inflate(R.layout.common_gallery_pic_text_item, parent, false);
				assert newConvertView != null;
				galleyHolder = new GalleryItemHolder(newConvertView);
				newConvertView.setTag(galleyHolder);
			} else {
				newConvertView = convertView;
				galleyHolder = (GalleryItemHolder)convertView.getTag();
			}
			ImageView item_iv = galleyHolder.filerIv;
			item_iv .setImageResource(mFilterController.getSpecFilter(position).getResPicId());

			TextView item_tv = galleyHolder.filterTv;
			item_tv.setText(mFilterController.getSpecFilter(position).getFilterTag());

			return newConvertView;
		}



	}

	private  class GalleryItemHolder {
		public final ImageView filerIv;
		public final TextView filterTv;
		public GalleryItemHolder(View galleryItem) {
			this.filerIv = (ImageView)galleryItem.findViewById(R.id.gallery_item_iv);
			this.filterTv = (TextView)galleryItem.findViewById(R.id.gallery_item_tv);
		}
	}

	private  class onCloseClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Behaves like back: save-and-return in multi-image mode, plain finish otherwise.
			if (isFilterMultiImage) {
				imageChosenClick();
			} else {
				finish();
			}
		}

	}


	private  class onImageChosenClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			imageChosenClick();
		}

	}

	public void imageChosenClick(){
		if (filterList.size() > 0){
			FilterInfoHolder fInfo = filterList.get(mViewPager.getCurrentItem());
			// Saving needs the current page's bitmap to be loaded, which also ensures that page
			// has a matrix; isChosen blocks a second save while one is running.
			if(fInfo.prepareMatrix() && !isChosen){
				isChosen = true;
				mRunnerThread = TaskUtil.executeProtocol(new SaveFilterOriginPicTask(),
						new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int code, HztException exception) {
						closeLoadingLayer();
						isChosen = false;
						if (code == 0) {
							// On success the saved entries are returned through
							// exitFilterActivity; on failure isChosen is cleared so the user can
							// try again.
							exitFilterActivity(filterResultList, false);
						} else {
							onException(code, exception, R.string.err_image_decode_failed);
						}
					}
				});
				registerThread(mRunnerThread);
				showLoadingLayer();
			}
		}
	}

	/**
	 * Initial the filter info list from the filter string list
	 */
	private void initFilterInfoList(){
		if (isFilterMultiImage) {
			// Multi-image input is parsed into entries whose filter and rotation become both the
			// current and the original values.
			final List<ImageEntry> ies = ImageEntry.parseFilterStringList(filterStringList);
			for (ImageEntry ie : ies) {
				FilterInfoHolder fInfo = new FilterInfoHolder();
				fInfo.oriFilterIndex = ie.filterIndex;
				// The original rotation is kept modulo 360; the current rotation keeps the raw
				// stored value.
				fInfo.oriRotation = ie.rotation % 360;

				fInfo.filterIndex = ie.filterIndex;
				fInfo.rotation = ie.rotation;
				fInfo.imagePath = ie.originalPath;
				// An actual path of the literal "null", or one equal to the source, means no
				// filtered file exists yet.
				if (ie.actualPath != null
						&& (ie.actualPath.equalsIgnoreCase("null") || ie.actualPath
								.equals(fInfo.imagePath))) {
					fInfo.filterPath = null;
				} else {
					fInfo.filterPath = ie.actualPath;
				}
				filterList.add(fInfo);
			}
		} else {
			// Single-image input is plain paths with no filter and no rotation.
			for (String imagePath : filterStringList) {
				FilterInfoHolder fInfo = new FilterInfoHolder();
				fInfo.oriFilterIndex = 0;
				fInfo.oriRotation = 0;

				fInfo.filterIndex = 0;
				fInfo.rotation = 0;
				fInfo.imagePath = imagePath;

				filterList.add(fInfo);
			}
		}
	}
	
	private  class RotateButtonOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(filterList.size()>0){
				FilterInfoHolder fInfo = filterList.get(mViewPager.getCurrentItem());
				if(fInfo != null){
					switch (v.getId()) {
					case R.id.invert_rotate_button:
						// 270 degrees clockwise is the same turn as 90 degrees counter-clockwise.
						fInfo.rotate(270F);
						break;
					case R.id.clock_rotate_button:
						fInfo.rotate(90F);
						break;
					default:
						break;
					}
				}

			}
		}

	}

	private void setCurrentPageInfoText(int num){
		// Writes text such as "2/5", only in multi-image mode.
		if (isFilterMultiImage && pageInfo != null)
			pageInfo.setText(num + "/" + mImagePagerAdapter.getCount());
	}

	private class FilterSelectedListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			executeFilter(position, false, mViewPager.getCurrentItem());
		}
	}



	private class SaveFilterOriginPicTask extends AbstractTask{

		@Override
		public void execute() {
			// Builds the entries in a local list and copies them into filterResultList only after
			// every page succeeds, so a failure leaves the earlier result in place.
			ArrayList<String> tempList = new ArrayList<String>();
			FilterInfoHolder fih;

			for (FilterInfoHolder filterInfoHolder : filterList) {
				fih = filterInfoHolder;
				ImageEntry muIF = new ImageEntry();
				muIF.id = -1L;
				muIF.filterIndex = fih.filterIndex;
				muIF.rotation = fih.rotation;
				muIF.originalPath = fih.imagePath;

				// An unchanged page that already has a filtered file reuses it without writing
				// again.
				if (fih.oriFilterIndex == fih.filterIndex && fih.oriRotation == fih.rotation && fih.filterPath != null) {
					muIF.actualPath = fih.filterPath;
				}else{
					IAndroidFilter filterIntrf = mFilterController.getSpecFilter(fih.filterIndex).getFilter();
					String path;
					if(fih.filterPath != null) {
						// The existing filtered file will be overwritten, so its cached thumbnail
						// is dropped first.
						DownloadedImageManager.getInstance().removeCachedBitmap(fih.filterPath,
								ImageProtocol.Shrink.THUMBNAIL, false);
						path = fih.filterPath;
					}else {
						// Pages without a filtered file get a new temp name built from the current
						// time.
						path = ImageManager.getTempDirectory() + System.currentTimeMillis() + "Filtered.jpeg";
					}
					// fih.matrix carries the on-screen centering and rotation. loadBitmapFromPath
					// appends its own scaling to a copy of it.
					Bitmap scaledBm = loadBitmapFromPath(fih.imagePath, fih.matrix, false);

					if (scaledBm == null) {
						throw new HztException(failLoadCode);
					}
					if(scaledBm.isRecycled()){
						throw new HztException(ERROR_IMAGE_PROCESSING_FAILED_BITMAP_IS_RECYCLED);
					}

					boolean done = false;
					int w = scaledBm.getWidth();
					int h = scaledBm.getHeight();

					LogUtils.d(String.format("Bitmap size is %d x %d ", w, h));
					// Retries the save until it works, shrinking on each out-of-memory. Example:
					// 1600x1200 goes to 1280x960, 1024x768, 819x614, 655x491, then 524x392; as 392
					// < 400 and width is larger, it becomes 400x299, and a further failure throws
					// ERROR_OUT_OF_MEMORY.
					while (!done) {
						Bitmap tmpBmp = null;
						try {
							String resultPath = ImageUtil.saveFilteredPic(scaledBm, filterIntrf,
									path);
							muIF.actualPath = resultPath;
							fih.filterPath = resultPath;
							done = true;
						} catch (OutOfMemoryError e) {
							// Shrink the bitmap step by step, never below 400 pixels on a side
							while (tmpBmp == null) {
								// A side already at 400 means no smaller size is tried, so the
								// task fails with ERROR_OUT_OF_MEMORY.
								if (w == 400 || h == 400) {
									throw new HztException(ERROR_OUT_OF_MEMORY);
								}

								w = (int) (w * 0.8F);
								h = (int) (h * 0.8F);

								if (w < 400 || h < 400) {
									if (w > h) {
										h = h * 400 / w;
										w = 400;
									} else {
										w = w * 400 / h;
										h = 400;
									}
								}
								LogUtils.d(String.format("Out of Memory, create scaled bitmap with size %d x %d ", w, h));
								try {
									tmpBmp = Bitmap.createScaledBitmap(scaledBm, w, h, true);
									// The old bitmap is freed only when scaling produced a
									// different object.
									if (tmpBmp != null && tmpBmp != scaledBm) {
										BitmapUtil.recycleBitmap(scaledBm);
										scaledBm = tmpBmp;
									}
								} catch (OutOfMemoryError e1) {
									tmpBmp = null;
								}
							}
						} catch (Throwable e) {
							// Any other failure frees the bitmap and is rethrown with its mapped
							// code.
							BitmapUtil.recycleBitmap(scaledBm);
							throw new HztException(handleException(e), e);
						}
					}
					BitmapUtil.recycleBitmap(scaledBm);
				}
				// Each page, reused or newly saved, adds one serialized entry in page order.
				tempList.add(muIF.toJson());
			}
			filterResultList.clear();
			filterResultList.addAll(tempList);

		}	
	}


	@Override
	public void onException(int code, HztException ve, int customErrorMsgId) {
		// Processing and decode failures show the generic message with the numeric code appended;
		// file-not-found and out-of-memory get their own messages.
		switch (code) {
		case ERROR_IMAGE_PROCESSING_FAILED:
		case ERROR_IMAGE_PROCESSING_FAILED_BITMAP_IS_RECYCLED:
		case HztException.IMAGE_DECODE_EXCEPTION:
			activityToast.show(getString(R.string.err_image_decode_failed)+": "+code, Toast.LENGTH_LONG);
			break;
		case ERROR_FILE_NOT_FOUND:
			activityToast.show(R.string.err_file_not_found, Toast.LENGTH_LONG);
			break;
		case ERROR_OUT_OF_MEMORY:
			activityToast.show(R.string.err_out_of_memory, Toast.LENGTH_LONG);
			break;
		default:
			super.onException(code, ve, customErrorMsgId);
			break;
		}
	}

	/**
	 * Input entries or paths for the pages; in uri mode ApiInitImageViewTask replaces it with the
	 * single copied file.
	 */
	private List<String> filterStringList;


	/**
	 * Saves the shared image uri as a temporary file and uses it as the only image in the list.
	 */
	private class ApiInitImageViewTask extends AbstractTask{
		final Uri uri;
		public ApiInitImageViewTask(Uri uri){
			this.uri = uri;
		}

		@Override
		public void execute()  {
			// Throws with failLoadCode when the copy fails, so the completion reports the mapped
			// error.
			final String originImagePath = saveUriAsFile(uri);

			if(originImagePath == null) {
				throw new HztException(failLoadCode);
			}else{
				filterStringList = new ArrayList<String>();
				filterStringList.add(originImagePath);
			}
		}

	}

	private String saveUriAsFile(Uri uri){
		String path = null;

		// The stream is decoded with 1600x1600 passed as the bound.
		final int dw = 1600, dh = 1600;

		Bitmap bm = BitmapUtil.decodeUri(this, uri, dw, dh);
		if (bm == null) {
			failLoadCode = ERROR_FILE_NOT_FOUND;
			return null;
		} else {
			FileOutputStream os = null;
			// A fixed file name, so each shared image overwrites the previous copy.
			File uploadFile = new File(ImageManager.getTempDirectory(), "ApiMiddlePic.jpeg");
			try {
				os = FileUtil.openOutputStream(uploadFile);
				if(bm.isRecycled()){
					throw new HztException(ERROR_IMAGE_PROCESSING_FAILED_BITMAP_IS_RECYCLED);
				}
				// Written as JPEG at quality 75, and the bitmap is recycled once written.
				bm.compress(Bitmap.CompressFormat.JPEG, 75, os);
				// recycle bitmap
				if(!bm.isRecycled())
					bm.recycle();
				path = uploadFile.getAbsolutePath();
				return path;
			} catch (Throwable e) {
				// Maps the failure into failLoadCode for the caller and returns null instead of
				// throwing.
				failLoadCode = handleException(e);
				path = null;
				return null;
			}finally{
				// The stream is closed whether the write succeeded or not.
				IOUtils.closeQuietly(os);
			}
		}

	}

	private Bitmap loadBitmapFromPath(String originalImgPath, Matrix ma, boolean isForImageView){
		int dw , dh;
		// On-screen bitmaps are bounded by the image area; bitmaps for saving are bounded by
		// 1600x1600.
		if(isForImageView){
			dw = imageViewWidth;
			dh = imageViewHeight;
		}else{
			dw= 1600;
			dh= 1600;
		}
		Bitmap bm = BitmapUtil.decodeFile(originalImgPath, dw, dh);

		if (bm == null) {
			failLoadCode = ERROR_FILE_NOT_FOUND; 
			return null;
		} else {
			int sw = bm.getWidth();
			int sh = bm.getHeight();
			// When ma is given, the scaling below is appended to a copy of the caller's Matrix.
			Matrix matrix = ma != null ? new Matrix(ma) : new Matrix();
			if(isForImageView){
				// Fits the bitmap inside the image area by its limiting side. Example: area
				// 1040x1720 (ratio 1.65), bitmap 800x600 (ratio 0.75), so width limits and the
				// scale is 1040/800 = 1.3, giving 1040x780.
				float IvHWRatio = 1.0f*imageViewHeight/imageViewWidth;
				float BmHWRatio =1.0f * sh / sw;
				float scaleRatio;
				if(BmHWRatio > IvHWRatio){
					scaleRatio = 1.0f * imageViewHeight /sh;
				}else{
					scaleRatio = 1.0f *imageViewWidth / sw;
				}
				matrix.postScale(scaleRatio, scaleRatio);

			}else{
				// For saving, only oversized bitmaps are scaled, bringing the larger side to 1600.
				// Example: 2000x3000 scales by 1600/3000 to about 1067x1600.
				if (sw > dw || sh > dh) {
					float scaleRatio;
					if(sw < sh){
						scaleRatio = 1.0f *dh /sh;
					}else{
						scaleRatio = 1.0f *dw / sw;
					}
					matrix.postScale(scaleRatio, scaleRatio);
				}
			}

			int w = bm.getWidth();
			int h = bm.getHeight();
			Bitmap tmpBmp = null;

			// On out-of-memory the whole source is kept and the matrix scales by a further 0.8.
			// This retries until createBitmap succeeds, with no lower bound.
			while (tmpBmp == null) {
				LogUtils.d(String.format("Current size = %d x %d ", w, h));
				try {
					tmpBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					if (tmpBmp != null && tmpBmp != bm) {
						BitmapUtil.recycleBitmap(bm);
						bm = tmpBmp;
					}
				} catch (OutOfMemoryError e) {
					tmpBmp = null;
					// w and h only feed the log line; the real shrink is the extra 0.8 scale added
					// to the matrix.
					w = (int) (w * 0.8f);
					h = (int) (h * 0.8f);
					matrix.postScale(0.8F, 0.8F);
				}
			}
			// Success clears any earlier failure code.
			failLoadCode = 0;
			return tmpBmp;
		}

	}

	/**
	 * Rethrows the throwable to sort it by type, most specific first: an HztException keeps its
	 * own code, a missing file and out-of-memory get their local codes, and everything else counts
	 * as a processing failure.
	 */
	private int handleException(Throwable throwable) {
		try {
			throwable.printStackTrace();
			throw throwable;
		} catch (HztException ve) {
			return ve.getCode();
		} catch (FileNotFoundException e) {
			return ERROR_FILE_NOT_FOUND;
		} catch (OutOfMemoryError e) {
			return ERROR_OUT_OF_MEMORY;
		} catch (Exception e) {
			return ERROR_IMAGE_PROCESSING_FAILED;
		} catch (Throwable e) {
			return ERROR_IMAGE_PROCESSING_FAILED;
		}
	}

}
