/*
 * Lets the user position an image over a fixed crop window and saves the covered region as a PNG.
 * onCreate reads the intent extras, sizes the crop window and rotate buttons, then runs
 * InitSamplePicTask on a TaskUtil worker; that task decodes a file path or content URI into bm,
 * scaled so its shorter side equals the display width. The view gets its matrix, bitmap and touch
 * listener only after loadSampleBitmapCompletion has called initPicInformation, so the touch
 * handlers can rely on bm and orientation being set. Drags, pinches and 90-degree rotations all
 * edit the shared matrix, and each release pulls it back within bounds. The save button runs
 * save() on a worker, and saveCompletion returns savedPath through exitCropImage.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.IOUtils;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.HighLightView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CropImageActivity extends BaseActivity implements View.OnTouchListener {

	private static final String TAG = "Touch";

	/**
	 * Passed by reflection to View.setLayerType; 1 is the platform value of
	 * View.LAYER_TYPE_SOFTWARE.
	 */
	private static final int LAYER_TYPE_SOFTWARE = 1;

	/**
	 * Read from the "image_path" extra; when it is non-null it wins over picStreamUri in
	 * InitSamplePicTask.
	 */
	String imagePath;

	private Uri picStreamUri;
	/**
	 * Echoed back under "image_source" in every result intent, whether cancelled or OK.
	 */
	private int imageSource;

	public static final int CROP_TYPE_COVER = 0;
	public static final int CROP_TYPE_ICON = 1;
	/**
	 * Selects both the crop height in calculateDimensions and the output file name in save().
	 */
	int cropType = CROP_TYPE_COVER;

	/**
	 * cropWidth is always the screen width; cropHeight is either a fixed dimension (cover) or
	 * equal to the width (icon, a square).
	 */
	int cropWidth;
	int cropHeight;

	/**
	 * Static, so it is shared by every instance; setRotateControlsParas overwrites it with the
	 * rotate drawable's height.
	 */
	public static int rotateButtonWidth = 40;

	/**
	 * Set by save() on the worker thread only after the PNG is written, then read by
	 * saveCompletion on success.
	 */
	private String savedPath;

	/**
	 * Size of bm after scaling, filled by the load methods on the worker thread and read by
	 * initPicInformation.
	 */
	class PicSize {
		int picHeight;
		int picWidth;
	}

	PicSize ps;
	float scalePara = 1;

	/**
	 * Worker-side load; throwing IMAGE_DECODE_EXCEPTION on a null bitmap is what routes
	 * loadSampleBitmapCompletion to handleLoadError.
	 */
	private class InitSamplePicTask extends AbstractTask {
		@Override
		public void execute() throws Exception {
			if (imagePath != null)
				bm = load_bitmap(imagePath, ps);
			else if (picStreamUri != null) {
				bm = load_api_bitmap(picStreamUri);
			}
			if (bm == null) {
				throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
			}
		}
	}

	/**
	 * Worker-side save; any HztException thrown by save() becomes the code seen by saveCompletion.
	 */
	private class saveTask extends AbstractTask {

		@Override
		public void execute() throws Exception {
			save();
		}

	}

	/**
	 * The screen-scaled bitmap: shown by m_highLight, measured by every bounds check and rotated
	 * by save().
	 */
	Bitmap bm;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	private static final int VERTICAL = 0;
	private static final int HORIZON = 1;

	/**
	 * matrix is the live display matrix; savedMatrix is its snapshot at the start of a gesture, so
	 * each move is applied from that snapshot instead of piling up.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	Matrix zoomOriMatrix = new Matrix();

	Matrix leftTopBoundry = new Matrix();
	Matrix rightBottomBoundry = new Matrix();
	/**
	 * Filled by buildBoundryMatirx; adjustZoomPositions snaps matrix to one of these when a pinch
	 * leaves the image short of its bounds.
	 */
	Matrix horizonBoundry = new Matrix();
	Matrix verticalBoundry = new Matrix();

	/**
	 * Accumulates the 90-degree turns; each rotate click copies it into matrix, which drops any
	 * drag or zoom done since the last rotation.
	 */
	Matrix rotateMatrix = new Matrix();
	/**
	 * The initial centring translation set in initPicInformation, the base for both the rotate and
	 * the boundary matrices.
	 */
	Matrix initMatirx = new Matrix();

	HighLightView m_highLight;

	/**
	 * Gesture state for onTouch: mode picks drag or zoom on ACTION_MOVE, start is the first touch
	 * point, mid the pinch centre and oldDist the starting finger spacing.
	 */
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int index = 0;

	private TaskUtil.TaskThread mRunnerThread;

	RectF posRct;

	int ScreenHeight;
	int ScreenWidth;

	/**
	 * sightHeight is the screen height minus the bottom bar; ScreenYOff is the top of the crop
	 * window, which is centred vertically in that area.
	 */
	int sightHeight;
	int ScreenYOff;

	ImageState ist;
	ImageState istVertical;
	ImageState istHorizon;

	/**
	 * orientation is fixed from the bitmap's shape; currentorientation is the shape on screen
	 * after the rotations so far.
	 */
	int currentorientation;

	private int orientation;
	/**
	 * Values of failLoadCode, which handleLoadError uses to pick the toast text.
	 */
	private static final int LOAD_ERROR_FILE_NOT_EXIST = 1;// 文件不存在
	private static final int LOAD_ERROR_DECODE_IMAGE = 2;// 图片解码失败
	// 加载图片之后的错误码
	private Integer failLoadCode = 0;

	/**
	 * Screen-space bounds of the displayed image; the copy constructor copies only the four edges.
	 */
	public class ImageState {
		public ImageState(ImageState inPara) {
			this.left = inPara.left;
			this.top = inPara.top;
			this.right = inPara.right;
			this.bottom = inPara.bottom;
		}

		public ImageState() {

		}

		public float left;
		public float top;
		public float right;
		public float bottom;
	}

	/**
	 * On success the view is set up in this order so that matrix already holds the centring
	 * translation before the bitmap appears and before any touch is handled.
	 */
	private TaskUtil.ProtocolCompletion loadSampleBitmapCompletion = new TaskUtil.ProtocolCompletion() {

		@Override
		public void onComplete(int code, HztException exception) {

			closeLoadingLayer();

			if (code == 0) {
				initPicInformation();
				m_highLight.setScaleType(ImageView.ScaleType.MATRIX);
				m_highLight.setImageMatrix(matrix);
				m_highLight.setImageBitmap(bm);
				m_highLight.setOnTouchListener(CropImageActivity.this);

			} else if (code == HztException.IMAGE_DECODE_EXCEPTION) {
				// bm is null here, so handleLoadError shows a message by failLoadCode and
				// finishes.
				handleLoadError(bm);
			} else if (code == HztException.STATUS_CANCELED) {
				// A null path makes exitCropImage return RESULT_CANCELED.
				exitCropImage(null);
			}
		}

	};

	/**
	 * Example: a 1080x1920 screen with a 150 px bottom bar gives sightHeight 1770; an icon crop is
	 * 1080x1080, and onCreate then gets ScreenYOff = (1770 - 1080) / 2 = 345.
	 */
	private void calculateDimensions() {

		cropWidth = ScreenWidth = getResources().getDisplayMetrics().widthPixels;
		ScreenHeight = getResources().getDisplayMetrics().heightPixels;

		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) ((RelativeLayout) this
				.findViewById(R.id.bottom_lable)).getLayoutParams();

		// Uses the bar's declared layout height, so the bar must have a fixed height in the layout
		// for this to be a pixel count.
		sightHeight = ScreenHeight - rl.height;
		if (cropType == CROP_TYPE_COVER) {
			cropHeight = (int) getResources().getDimension(R.dimen.user_info_header_height);
		} else if (cropType == CROP_TYPE_ICON) {
			cropHeight = cropWidth;
		}
	}

	/**
	 * calculateDimensions must run before ScreenYOff is computed, and ScreenYOff before
	 * setRotateControlsParas, which places the buttons from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crop_image);

		// mInitViewFail comes from BaseActivity; when it is set, nothing below runs and no load is
		// started.
		if (mInitViewFail) {
			return;
		}

		m_highLight = (HighLightView) findViewById(R.id.imageView);

		// Called by reflection so the code still runs where View has no setLayerType;
		// NoSuchMethodException is then ignored.
		try {
			Method setLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);

			setLayerType.invoke(m_highLight, LAYER_TYPE_SOFTWARE, null);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.err.println("unexpected " + e);
		} catch (NoSuchMethodException e2) {
			// do nothing useful
		} catch (InvocationTargetException e) {
			System.err.println("unexpected " + e);
		}

		findViewById(R.id.saveCrop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The task is started before the loading layer is shown; saveCompletion closes the
				// layer again on every code.
				mRunnerThread = TaskUtil.executeProtocol(new saveTask(), saveCompletion);
				showLoadingLayer();
				registerThread(mRunnerThread);
			}
		});

		rotateBtClock = (ImageView) findViewById(R.id.rotate_clock);
		rotateBtReverse = (ImageView) findViewById(R.id.rotate_reverse);

		findViewById(R.id.dropCrop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent();

				it.putExtra("image_source", imageSource);
				setResult(RESULT_CANCELED, it);
				CropImageActivity.this.finish();
			}

		});

		// The extras must be present; crop_type, image_path, image_source and uri are read without
		// defaults other than the Bundle's own.
		Bundle bu = getIntent().getExtras();
		cropType = bu.getInt("crop_type");
		imagePath = bu.getString("image_path");
		imageSource = bu.getInt("image_source");
		picStreamUri = (Uri) bu.getParcelable("uri");

		calculateDimensions();

		ScreenYOff = (sightHeight - cropHeight) / 2;
		// Hands the highlight view the crop window's top offset, width and height.
		m_highLight.set((sightHeight - cropHeight) / 2, ScreenWidth, cropHeight);
		ps = new PicSize();

		setRotateControlsParas();
		mRunnerThread = TaskUtil.executeProtocol(new InitSamplePicTask(), loadSampleBitmapCompletion);
		showLoadingLayer();
		registerThread(mRunnerThread);
	}

	ImageView rotateBtClock;
	ImageView rotateBtReverse;

	private void setRotateControlsParas() {
		// Decoded only to read its height, which becomes the button size used for every margin
		// below.
		Bitmap rotateDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.crop_rotate_clock);
		rotateButtonWidth = rotateDrawable.getHeight();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rotateBtReverse.getLayoutParams();
		lp.leftMargin = ViewUtils.dipToPx(CropImageActivity.this, 12);
		// Puts the buttons one margin above the crop window; e.g. 345 - 120 - 36 = 189 for a 120
		// px icon and a 12 dp margin of 36 px.
		lp.topMargin = ScreenYOff - rotateButtonWidth - lp.leftMargin;
		rotateBtReverse.setLayoutParams(lp);

		RelativeLayout.LayoutParams lpR = (RelativeLayout.LayoutParams) rotateBtClock.getLayoutParams();
		lpR.topMargin = lp.topMargin;
		// Mirrors the reverse button: 1080 - 36 - 120 = 924 puts the clockwise button one margin
		// in from the right edge.
		lpR.leftMargin = ScreenWidth - lp.leftMargin - rotateButtonWidth;
		rotateBtClock.setLayoutParams(lpR);

		RotateListener rl = new RotateListener();
		View viewClock = findViewById(R.id.rotate_clock_click);
		View viewReverse = findViewById(R.id.rotate_reverse_click);

		viewClock.setOnClickListener(rl);
		viewReverse.setOnClickListener(rl);
		// The reverse click view is passed first, so it gets the left-edge layout and the
		// clockwise click view gets the right edge, matching the buttons above.
		initClickViewsLayoutParams(viewReverse, viewClock, lp.leftMargin);
	}

	/**
	 * Sizes the touch areas larger than the icons; with a 36 px margin and a 120 px button the
	 * first is 228x192 at x 0 and the second 192x192 at x 1080 - 192 = 888.
	 */
	private void initClickViewsLayoutParams(View viewClock, View ViewReverse, int margin) {
		RelativeLayout.LayoutParams lpClockClick = (RelativeLayout.LayoutParams) viewClock.getLayoutParams();
		RelativeLayout.LayoutParams lpReverseClick = (RelativeLayout.LayoutParams) ViewReverse.getLayoutParams();
		lpClockClick.width = margin * 3 + rotateButtonWidth;
		lpClockClick.height = margin * 2 + rotateButtonWidth;

		lpReverseClick.width = lpClockClick.height;
		lpReverseClick.height = lpClockClick.height;

		lpClockClick.leftMargin = 0;
		lpReverseClick.leftMargin = ScreenWidth - lpReverseClick.width;

		// The areas sit directly above the crop window; with ScreenYOff 345 and height 192 the top
		// margin is 153.
		int topMargin = ScreenYOff - lpClockClick.height;
		if (topMargin >= 0) {
			lpClockClick.topMargin = topMargin;
			lpReverseClick.topMargin = topMargin;
		} else {
			// When there is too little room above the crop window, the heights shrink to
			// ScreenYOff and the layout's own top margins stay in place.
			lpClockClick.height = ScreenYOff;
			lpReverseClick.height = ScreenYOff;
		}
		ViewReverse.setLayoutParams(lpReverseClick);
		viewClock.setLayoutParams(lpClockClick);
	}

	@Override
	public void onBackPressed() {
		Intent it = new Intent();
		// Back behaves like the drop button: RESULT_CANCELED with the image source.
		it.putExtra("image_source", imageSource);
		setResult(RESULT_CANCELED, it);
		super.onBackPressed();
	}

	private class RotateListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.rotate_clock_click) {
				// Rotates about the centre of the visible area, not the crop window, so the image
				// turns in place on screen.
				rotateMatrix.postRotate(90, ScreenWidth / 2, sightHeight / 2);

				rotateClickCount++;
				rotateDegreeTotal += 90;
			} else {
				// 270 degrees equals a 90-degree turn the other way; adding 270 to the total keeps
				// rotateDegreeTotal modulo 360 in step with rotateMatrix.
				rotateMatrix.postRotate(360 - 90, ScreenWidth / 2, sightHeight / 2);
				rotateClickCount--;
				rotateDegreeTotal += (90 + 180);
			}

			// Math.abs is needed because Java's % keeps the sign: -1 % 2 is -1. An odd count of
			// net quarter turns swaps the on-screen shape, e.g. a landscape image after one click
			// is VERTICAL.
			if ((Math.abs(rotateClickCount)) % 2 == 0) {

				if (orientation == HORIZON) {
					currentorientation = HORIZON;
				} else {
					currentorientation = VERTICAL;
				}
			} else {
				if (orientation == HORIZON) {
					currentorientation = VERTICAL;
				} else {
					currentorientation = HORIZON;
				}
			}
			// Overwrites matrix, so any pan or zoom is lost on each rotation.
			matrix.set(rotateMatrix);
			m_highLight.setImageMatrix(matrix);
		}
	}

	/**
	 * Net quarter turns (clockwise +1, reverse -1); only its parity is used.
	 */
	int rotateClickCount = 0;
	/**
	 * Degrees passed to postRotate; it only grows, and save() and buildBoundryMatirx use it
	 * directly as an angle.
	 */
	float rotateDegreeTotal;

	private TaskUtil.ProtocolCompletion saveCompletion = new TaskUtil.ProtocolCompletion() {

		@Override
		public void onComplete(int code, HztException exception) {

			closeLoadingLayer();

			// A code outside these cases only closes the loading layer and leaves the activity
			// open.
			switch (code) {
			case 0:
				exitCropImage(savedPath);
				break;
			// Both failures show the out-of-memory string and keep the user on the screen so they
			// can retry.
			case HztException.FILE_ERROR:
			case HztException.IMAGE_DECODE_EXCEPTION: {
				activityToast.show(getResources().getString(R.string.err_out_of_memory), Toast.LENGTH_LONG);
				break;
			}
			}
		}

	};

	void exitCropImage(String img_path) {
		Intent it = new Intent();
		it.putExtra("com.torlaren.minhang.yuan.String", img_path);
		it.putExtra("image_source", imageSource);

		// The path extra is always put, even when null; a null path means RESULT_CANCELED.
		if (img_path != null) {
			setResult(RESULT_OK, it);
		} else {
			setResult(RESULT_CANCELED, it);
		}
		CropImageActivity.this.finish();
	}

	private void buildBoundryMatirx() {
		// Both boundary matrices are built the same way: the initial placement, turned by the
		// total rotation about the view centre, then scaled so the bitmap's longer side equals
		// ScreenWidth.
		horizonBoundry.set(initMatirx);
		horizonBoundry.postRotate(rotateDegreeTotal, ScreenWidth / 2, sightHeight / 2);

		verticalBoundry.set(initMatirx);
		verticalBoundry.postRotate(rotateDegreeTotal, ScreenWidth / 2, sightHeight / 2);

		float ratio;

		// Both branches compute the same ratio, because bm's longer side is its width when
		// orientation is HORIZON and its height otherwise.
		if (currentorientation == HORIZON) {

			if (orientation == HORIZON) {
				ratio = 1.0f * ScreenWidth / bm.getWidth();
			} else {
				ratio = 1.0f * ScreenWidth / bm.getHeight();
			}
			horizonBoundry.postScale(ratio, ratio, ScreenWidth / 2, sightHeight / 2);
			verticalBoundry.postScale(ratio, ratio, ScreenWidth / 2, sightHeight / 2);
		} else {
			if (orientation == HORIZON) {
				ratio = 1.0f * ScreenWidth / bm.getWidth();
			} else {
				ratio = 1.0f * ScreenWidth / bm.getHeight();
			}
			horizonBoundry.postScale(ratio, ratio, ScreenWidth / 2, sightHeight / 2);
			verticalBoundry.postScale(ratio, ratio, ScreenWidth / 2, sightHeight / 2);

		}
	}

	/**
	 * Produces the starting rotateMatrix: scaling by ScreenWidth over the longer side, e.g. 1080 /
	 * 1440 = 0.75, keeps the whole image in screen width whichever way it is turned.
	 */
	private void buildRotateMatrix(Matrix ma) {
		rotateMatrix.set(ma);

		float ratio;
		if (orientation == HORIZON) {
			ratio = 1.0f * ScreenWidth / bm.getWidth();
		} else {
			ratio = 1.0f * ScreenWidth / bm.getHeight();
		}
		rotateMatrix.postScale(ratio, ratio, ScreenWidth / 2, sightHeight / 2);

	}

	/**
	 * Runs on the UI thread after a successful load; bm's size equals ps here because the loaders
	 * create bm at exactly picWidth x picHeight.
	 */
	private void initPicInformation() {

		// A square bitmap counts as VERTICAL.
		if (bm.getWidth() > bm.getHeight()) {
			orientation = HORIZON;
		} else {
			orientation = VERTICAL;

		}
		currentorientation = orientation;

		// Integer division happens before the float conversion. A 1080x1440 bitmap in a 1770 px
		// area gives -(1440 - 1770) / 2 = 165, moving it down to centre it.
		float yTans = -(ps.picHeight - sightHeight) / 2;
		float xTans;
		// Only a bitmap wider than the screen is shifted left; a 1440 px width gives -180.
		if (ps.picWidth > ScreenWidth) {
			xTans = -(ps.picWidth - ScreenWidth) / 2;
		} else {
			xTans = 0;
		}

		ist = new ImageState();
		ist.left = xTans;
		ist.top = yTans;

		ist.right = ist.left + bm.getWidth();
		ist.bottom = ist.top + bm.getHeight();

		// matrix is still the identity at this point, so it ends up as a pure translation.
		matrix.postTranslate(xTans, yTans);

		initMatirx.set(matrix);

		// Must follow initMatirx.set, since the rotate matrix starts from the centring
		// translation.
		buildRotateMatrix(initMatirx);

		// Computes the placement the image would have with width and height swapped, for the other
		// orientation's ImageState.
		if (ps.picHeight > ScreenWidth) {
			xTans = -(ps.picHeight - ScreenWidth) / 2;
		} else {
			xTans = 0;
		}
		yTans = -(ps.picWidth - sightHeight) / 2;

		if (orientation == HORIZON) {
			istHorizon = new ImageState(ist);
			istVertical = new ImageState();
			istVertical.left = xTans;
			istVertical.top = yTans;

			istVertical.right = istVertical.left + ps.picHeight;
			istVertical.bottom = ist.top + ps.picWidth;
		} else if (orientation == VERTICAL) {

			istVertical = new ImageState(ist);
			istHorizon = new ImageState();
			istHorizon.left = xTans;
			istHorizon.top = yTans;

			istHorizon.right = istHorizon.left + ps.picHeight;
			istHorizon.bottom = ist.top + ps.picWidth;

		}

	}

	/**
	 * Does nothing when a bitmap exists; otherwise it finishes after the toast, and with
	 * failLoadCode 0 it finishes without one.
	 */
	private void handleLoadError(Bitmap bm) {
		if (bm == null) {
			if (failLoadCode == LOAD_ERROR_FILE_NOT_EXIST) {
				activityToast.show(getResources().getString(R.string.err_file_not_found), Toast.LENGTH_LONG);
			} else if (failLoadCode == LOAD_ERROR_DECODE_IMAGE) {
				activityToast.show(getResources().getString(R.string.err_out_of_memory), Toast.LENGTH_LONG);
			}

			CropImageActivity.this.finish();
		}
	}

	/**
	 * Decodes a content URI in two passes, bounds first and pixels second, and returns a bitmap
	 * whose shorter side equals the display width, or null with failLoadCode set.
	 */
	private Bitmap load_api_bitmap(Uri uri) {
		android.view.Display display = getWindowManager().getDefaultDisplay();
		int dw = display.getWidth();
		int dh = display.getHeight();

		BitmapFactory.Options bm_op = new BitmapFactory.Options();
		InputStream is;
		BufferedInputStream bis;
		Bitmap bmDst;
		try {
			is = getContentResolver().openInputStream(uri);
			bis = new BufferedInputStream(is);
			// Reads only the dimensions; the stream is closed afterwards, so decodeStream opens a
			// fresh one for the pixels.
			bm_op.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, bm_op);
			bis.close();
		} catch (Exception e) {
			// Nulling the options is the failure signal checked just below.
			bm_op = null;
			failLoadCode = LOAD_ERROR_FILE_NOT_EXIST;
		}

		if (bm_op == null) {
			return null;
		} else {

			// Above 1 means the source is larger than the display in that dimension; truncated to
			// int, 0 means smaller.
			float w_ratio = (float) bm_op.outWidth / (float) dw;
			float h_ratio = (float) bm_op.outHeight / (float) dh;
			int useWidth;
			int useHeight;
			// Example: a 3000x4000 photo on a 1080-wide display is portrait, so useWidth 1080 and
			// useHeight 4000 * 1080 / 3000 = 1440.
			if (bm_op.outWidth > bm_op.outHeight) {
				useHeight = dw;
				useWidth = (bm_op.outWidth * useHeight) / bm_op.outHeight;
			} else {
				useWidth = dw;
				useHeight = (bm_op.outHeight * useWidth) / bm_op.outWidth;
			}

			// The target size is recorded even if decoding later fails.
			ps.picHeight = useHeight;
			ps.picWidth = useWidth;

			Rect rt;
			Canvas can;
			Bitmap src;
			// If the source is smaller than the display in either dimension it is decoded at full
			// size with no sampling.
			if (((int) w_ratio == 0) || ((int) h_ratio == 0)) {

				rt = new Rect(0, 0, useWidth, useHeight);
				bmDst = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_8888);
				can = new Canvas(bmDst);
				src = decodeStream(bm_op);
				if (src == null) {
					failLoadCode = LOAD_ERROR_DECODE_IMAGE;
					bmDst = null;
				} else {
					can.drawBitmap(src, null, rt, null);
				}
			} else {
				// The sample size is the larger ratio rounded down: 3000 / 1080 = 2.78 beats 4000
				// / 1920 = 2.08, so inSampleSize 2 decodes 1500x2000.
				if ((w_ratio > 1) || (h_ratio > 1)) {
					if (h_ratio > w_ratio) {
						bm_op.inSampleSize = (int) (FloatMath.floor(h_ratio));
					} else {
						bm_op.inSampleSize = (int) (FloatMath.floor(w_ratio));
					}

				}

				src = null;
				try {
					bm_op.inJustDecodeBounds = false;
					src = decodeStream(bm_op);
				} catch (OutOfMemoryError e) {
				}

				if (src == null) {
					failLoadCode = LOAD_ERROR_DECODE_IMAGE;
					bmDst = null;
				} else {
					rt = new Rect(0, 0, useWidth, useHeight);

					bmDst = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_8888);
					can = new Canvas(bmDst);
					can.drawBitmap(src, null, rt, null);
					// The decoded image is drawn scaled into the exact target size, so bm always
					// matches ps.
					failLoadCode = 0;
				}

			}
		}
		return bmDst;
	}

	/**
	 * Reopens picStreamUri for each decode; any exception or OutOfMemoryError yields null instead
	 * of propagating.
	 */
	private Bitmap decodeStream(BitmapFactory.Options bm_op) {
		InputStream is;
		BufferedInputStream bis;
		Bitmap bm;
		try {
			is = getContentResolver().openInputStream(picStreamUri);
			bis = new BufferedInputStream(is);
			// Forced off here so this always decodes pixels, whatever the caller's options held.
			bm_op.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeStream(bis, null, bm_op);
			bis.close();
		} catch (OutOfMemoryError e) {
			bm = null;
		} catch (Exception e) {
			bm = null;
		}

		if (bm == null) {
			bm = null;
		}
		return bm;
	}

	/**
	 * File version of load_api_bitmap with the same sizing and sampling rules, plus a missing-file
	 * check that sets LOAD_ERROR_FILE_NOT_EXIST.
	 */
	private Bitmap load_bitmap(String original_img_path, PicSize ps) {
		Bitmap bmDstUse;
		if (original_img_path == null) {
			failLoadCode = LOAD_ERROR_FILE_NOT_EXIST;
			bmDstUse = null;
		} else {
			File bmFile = new File(original_img_path);
			if (bmFile == null || !bmFile.exists()) {
				failLoadCode = LOAD_ERROR_FILE_NOT_EXIST;
				bmDstUse = null;
			} else {

				android.view.Display display = getWindowManager().getDefaultDisplay();

				int dw = display.getWidth();
				int dh = display.getHeight();

				BitmapFactory.Options bm_op = new BitmapFactory.Options();
				bm_op.inJustDecodeBounds = true;
				// With inJustDecodeBounds set this fills only outWidth and outHeight.
				BitmapFactory.decodeFile(original_img_path, bm_op);
				float w_ratio = (float) bm_op.outWidth / (float) dw;
				float h_ratio = (float) bm_op.outHeight / (float) dh;

				int useWidth;
				int useHeight;
				if (bm_op.outWidth > bm_op.outHeight) {
					useHeight = dw;
					useWidth = (bm_op.outWidth * useHeight) / bm_op.outHeight;
				} else {
					useWidth = dw;
					useHeight = (bm_op.outHeight * useWidth) / bm_op.outWidth;

				}

				ps.picHeight = useHeight;
				ps.picWidth = useWidth;

				Bitmap src;
				Canvas can;
				Rect rt;

				// Sampling is used only when the image is at least display-sized in both
				// dimensions; otherwise the else branch decodes it at full size.
				if (((int) w_ratio != 0) && ((int) h_ratio != 0)) {

					if ((w_ratio > 1) || (h_ratio > 1)) {
						if (h_ratio > w_ratio) {
							bm_op.inSampleSize = (int) (FloatMath.floor(h_ratio));
						} else {
							bm_op.inSampleSize = (int) (FloatMath.floor(w_ratio));
						}

					}

					src = null;
					try {
						bm_op.inJustDecodeBounds = false;
						src = BitmapFactory.decodeFile(original_img_path, bm_op);
					} catch (OutOfMemoryError e) {
					}

					if (src == null) {
						failLoadCode = LOAD_ERROR_DECODE_IMAGE;
						bmDstUse = null;
					} else {
						rt = new Rect(0, 0, useWidth, useHeight);

						bmDstUse = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_8888);
						can = new Canvas(bmDstUse);
						can.drawBitmap(src, null, rt, null);
						failLoadCode = 0;
					}
				} else {
					try {
						rt = new Rect(0, 0, useWidth, useHeight);
						bmDstUse = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_8888);
						can = new Canvas(bmDstUse);
						src = BitmapFactory.decodeFile(original_img_path);
						if (src == null) {
							failLoadCode = LOAD_ERROR_DECODE_IMAGE;
							bmDstUse = null;
						} else {
							can.drawBitmap(src, null, rt, null);
						}
					} catch (OutOfMemoryError e) {
						// This path returns null without setting failLoadCode.
						bmDstUse = null;
					}
				}
			}
		}
		return bmDstUse;
	}

	/**
	 * Runs on the worker thread and turns every failure into an HztException, so saveCompletion
	 * can tell a write failure (FILE_ERROR) from a decode or memory failure.
	 */
	private void save() {
		// Refreshes the screen bounds from the current matrix just before deciding whether to
		// crop.
		ist = getCurrentImageState(matrix);

		Bitmap saveBm;
		Bitmap rotateBm = null;

		int width = getResources().getDisplayMetrics().widthPixels;

		Matrix ma = new Matrix();
		// Only the rotation is applied to the source; pan and zoom enter through ist below.
		ma.postRotate(rotateDegreeTotal);
		// Crops only when the image covers the full width and the whole crop window's height;
		// otherwise the whole rotated bitmap is saved uncropped.
		if (ist.left <= 0 && ist.right >= ScreenWidth && ist.top <= ScreenYOff && ist.bottom >= (ScreenYOff + cropHeight)) {
			// the whole cropHeight needed
			try {
				// Bounds are taken after rotation, so rotateBm's width matches the width measured
				// on screen.
				rotateBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), ma, true);
				saveBm = Bitmap.createBitmap(width, cropHeight, Bitmap.Config.ARGB_8888);

				Canvas can;
				can = new Canvas(saveBm);
				RectF dst;
				dst = new RectF(0, 0, width, cropHeight);
				Rect cropRec;

				float left = ist.left;
				float right = ist.right;
				float top = ist.top;
				float useTop = 0;
				float imgShowWid;
				float cropLeft;
				float cropTop;
				int cropWid;

				// All three branches give ScreenYOff - top, the crop window's distance below the
				// image's top edge.
				if (top > 0) {
					useTop = ScreenYOff - top;
				} else if (top == 0) {
					useTop = ScreenYOff;
				} else if (top < 0) {
					useTop = -top + ScreenYOff;
				}

				imgShowWid = Math.abs(left - right);
				// Screen pixels per bitmap pixel: a 1440 px wide on-screen image from a 1440 px
				// bitmap gives 1.
				float ratio = 1.0f * imgShowWid / rotateBm.getWidth();

				// left is at most 0 here, so its absolute value is how far the image extends past
				// the screen's left edge.
				cropLeft = Math.abs(left) / ratio;
				cropTop = (Math.abs(useTop)) * 1.0f / (ratio);

				cropWid = (int) (width * 1.0f / (ratio));

				// Worked case at ratio 1, left -180, top 165, ScreenYOff 345, icon crop 1080: the
				// source rect is (180, 180, 1260, 1260), drawn into 1080x1080.
				cropRec = new Rect((int) (cropLeft), (int) cropTop, (int) (cropWid + cropLeft), (int) (cropHeight / ratio + cropTop));

				can.drawBitmap(rotateBm, cropRec, dst, null);

			} catch (Exception e) {
				throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
			} catch (OutOfMemoryError e) {
				throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
			} finally {
				// The rotated copy is freed on both success and failure; saveBm is handled after
				// writing.
				if (rotateBm != null && !rotateBm.isRecycled()) {
					rotateBm.recycle();
				}
			}

		} else {
			// do not wholly contains the cropHeight
			try {
				saveBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), ma, true);
			} catch (Exception e) {
				throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
			} catch (OutOfMemoryError e) {
				throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
			}
		}

		FileOutputStream outputStream = null;

		// The name depends only on cropType, so each save overwrites the previous file of the same
		// type.
		String path = ImageManager.getTempDirectory();
		String fileName;
		if (cropType == CROP_TYPE_COVER) {
			fileName = "cover.png";
		} else {
			fileName = "icon.png";
		}
		File uploadFile = new File(path, fileName);
		try {
			outputStream = FileUtil.openOutputStream(uploadFile);
			// The PNG format is lossless, so the quality argument of 100 has no effect.
			saveBm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

			// Set only after compress returns, so a failed write never reports a path.
			savedPath = uploadFile.getAbsolutePath();

		} catch (Exception e) {
			throw new HztException(HztException.FILE_ERROR, e);
		} catch (OutOfMemoryError e) {
			throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
		} finally {
			// saveBm is freed and the stream closed whether or not writing succeeded.
			if (saveBm != null && !saveBm.isRecycled()) {
				saveBm.recycle();
			}
			IOUtils.closeQuietly(outputStream);
		}

	}

	/**
	 * Maps the bitmap's full rectangle through the matrix field; mapRect returns the axis-aligned
	 * bounds, so this also holds after a rotation.
	 */
	ImageState getCurrentImageState(Matrix ma) {
		ImageState mapState = new ImageState();
		RectF mapRectF = new RectF();
		mapRectF.left = 0;
		mapRectF.top = 0;
		mapRectF.right = bm.getWidth();
		mapRectF.bottom = bm.getHeight();

		matrix.mapRect(mapRectF);
		mapState.left = mapRectF.left;
		mapState.right = mapRectF.right;
		mapState.top = mapRectF.top;
		mapState.bottom = mapRectF.bottom;
		return mapState;
	}

	/**
	 * Called when a second finger lifts; if the zoomed image no longer fills its bounds it snaps
	 * to the fitted, rotated boundary matrix, dropping that pinch and any pan.
	 */
	void adjustZoomPositions(HighLightView hv, Matrix ma) {
		ImageState mapState = getCurrentImageState(ma);
		buildBoundryMatirx();

		// Landscape on screen: the image must span the full width and a band of getMinHeight
		// centred in the visible area; e.g. 810 px in 1770 gives 480 to 1290.
		if (currentorientation == HORIZON) {

			int upBound = (sightHeight - Math.round(getMinHeight())) / 2;
			int downBound = (sightHeight + Math.round(getMinHeight())) / 2;
			if ((mapState.left > 0) || (mapState.top > upBound) || (mapState.right < ScreenWidth) || (mapState.bottom < downBound)) {
				matrix.set(horizonBoundry);
			}
		} else { // VERTICAL

			// Portrait on screen: the image must span a width band of getMinWidth centred on
			// screen and reach from ScreenYOff to ScreenYOff + ScreenWidth.
			int leftBound = (ScreenWidth - Math.round(getMinWidth())) / 2;
			int rightBound = (ScreenWidth + Math.round(getMinWidth())) / 2;
			if ((mapState.left > leftBound) || (mapState.top > ScreenYOff) || (mapState.right < rightBound) || (mapState.bottom < (ScreenYOff + ScreenWidth))) {
				matrix.set(verticalBoundry);
			}
		}
	}

	/**
	 * On-screen width of a portrait image when its longer side is scaled to ScreenWidth, or
	 * ScreenWidth when landscape on screen; a 1080x1440 bitmap gives 1080 * 1080 / 1440 = 810.
	 */
	private float getMinWidth() {
		if (orientation == HORIZON) {
			if (currentorientation == VERTICAL) {
				return 1.0f * bm.getHeight() / (1.0f * bm.getWidth() / ScreenWidth);
			} else {
				return 1.0f * ScreenWidth;
			}
		} else {
			/*
			 * if the orientation == VERTICAL then we just use the current
			 * orient for calculation
			 */
			if (currentorientation == VERTICAL) {
				return 1.0f * bm.getWidth() / (1.0f * bm.getHeight() / ScreenWidth);
			} else {
				return 1.0f * ScreenWidth;
			}

		}

	}

	/**
	 * Height counterpart of getMinWidth: a 1440x1080 landscape bitmap gives 1080 * 1080 / 1440 =
	 * 810 while still landscape, and ScreenWidth once turned.
	 */
	private float getMinHeight() {

		if (orientation == HORIZON) {
			if (currentorientation == HORIZON) {
				return 1.0f * bm.getHeight() / (1.0f * bm.getWidth() / ScreenWidth);
			} else {
				return 1.0f * ScreenWidth;
			}
		} else {
			/*
			 * if the orientation == VERTICAL then we just use the current
			 * orient for calculation
			 */
			if (currentorientation == HORIZON) {
				return 1.0f * bm.getWidth() / (1.0f * bm.getHeight() / ScreenWidth);
			} else {
				return 1.0f * ScreenWidth;
			}

		}

	}

	/**
	 * Called when the last finger lifts; moves the image the least needed to meet the same bounds
	 * adjustZoomPositions checks, without changing scale.
	 */
	void adjustTranslatePositons(HighLightView hv, Matrix ma) {

		ImageState mapState = new ImageState();
		RectF mapRectF = new RectF();
		mapRectF.left = 0;
		mapRectF.top = 0;
		mapRectF.right = bm.getWidth();
		mapRectF.bottom = bm.getHeight();

		matrix.mapRect(mapRectF);
		mapState.left = mapRectF.left;
		mapState.right = mapRectF.right;
		mapState.top = mapRectF.top;
		mapState.bottom = mapRectF.bottom;

		// Every shift below uses bounds measured before any shift, so when the image is narrower
		// than a band both side corrections apply and add together.
		if (currentorientation == HORIZON) {
			LogUtils.v("TouchINFO", sightHeight + " " + getMinHeight());

			int upBound = (sightHeight - Math.round(getMinHeight())) / 2;
			int downBound = (sightHeight + Math.round(getMinHeight())) / 2;
			LogUtils.v("Touch", upBound + " " + downBound);
			LogUtils.v("Touch", mapState.left + " " + mapState.top + " " + mapState.right + " " + mapState.bottom);

			if (mapState.left > 0) {
				matrix.postTranslate(-mapState.left, 0);
			}
			if (mapState.top > upBound) {
				matrix.postTranslate(0, -(mapState.top - upBound));
			}
			if (mapState.right < ScreenWidth) {
				matrix.postTranslate((ScreenWidth - mapState.right), 0);
			}
			if (mapState.bottom < downBound) {
				matrix.postTranslate(0, (downBound - mapState.bottom));
			}

		} else if (currentorientation == VERTICAL) {
			// For a portrait image the horizontal limits are the centred getMinWidth band rather
			// than the screen edges.
			int leftBound = (ScreenWidth - Math.round(getMinWidth())) / 2;
			int rightBound = (ScreenWidth + Math.round(getMinWidth())) / 2;
			if (mapState.left > leftBound) {
				matrix.postTranslate(leftBound - mapState.left, 0);
			}
			if (mapState.top > ScreenYOff) {
				matrix.postTranslate(0, -(mapState.top - ScreenYOff));
			}
			if (mapState.right < rightBound) {
				matrix.postTranslate((rightBound - mapState.right), 0);
			}
			// The lower limit is ScreenWidth below the crop window's top.
			if (mapState.bottom < (ScreenYOff + ScreenWidth)) {
				matrix.postTranslate(0, (ScreenYOff + ScreenWidth - mapState.bottom));
			}

		}

	}

	/**
	 * Returns true for the image view so that it keeps receiving the rest of each gesture; the
	 * view updates after every event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if (v == m_highLight) {
			ret = true;
			HighLightView hv = (HighLightView) v;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Snapshot for the drag, which is measured from here.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:

				// Zoom starts only when the fingers are more than 10 px apart, which keeps the
				// scale divisor away from near zero.
				oldDist = spacing(event);
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
				// One-finger release: pans back within bounds.
				adjustTranslatePositons(hv, matrix);
				mode = NONE;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// A finger lift during a pinch checks the zoom; mode then becomes NONE, so the
				// remaining finger does nothing until a new ACTION_DOWN.
				adjustZoomPositions(hv, matrix);
				mode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					// The offset is the total since ACTION_DOWN, applied to the snapshot rather
					// than to the previous frame.
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					LogUtils.d(TAG, "newDist=" + newDist);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The ratio to the spacing at zoom start, e.g. 300 px to 450 px gives 1.5,
						// scaled about the starting midpoint.
						float scale = (newDist / oldDist);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
			}
			m_highLight.setImageMatrix(matrix);
			// Keeps ist in step with what the view shows.
			ist = getCurrentImageState(matrix);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Uses pointer indices 0 and 1, so it is only called when at least two fingers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Averages pointers 0 and 1 into the given point, which becomes the pinch pivot.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

}
