/*
 * Runs a camera preview and passes frames one at a time to a QR-only zxing reader on a background
 * HandlerThread. It asks for the next frame only after the last one failed to decode. The camera
 * opens from whichever comes last: the surface being created, the permission being granted, or a
 * resume that finds a valid surface. It closes on pause or when the surface goes. Once a code is
 * read, mDone stops all further frames and reopening. The scan is then reported to the server and,
 * on success, its uuid opens the confirmation screen; the scanner finishes either way.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.BarScannerProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner of the Work tab: decodes camera preview frames with zxing until a QR code is read,
 * reports the scan (BarScannerProtocol.scanner) and hands the code's uuid to
 * BarScannerConfirmActivity, which confirms or cancels the web sign-in.
 */
public class BarSannerActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Request code matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA = 1;
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private final MultiFormatReader mReader = new MultiFormatReader();
	/**
	 * Set once a code has been read. After that no frame is decoded and the camera is not
	 * reopened, even if the surface comes back.
	 */
	private volatile boolean mDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);
		if (mInitViewFail)
			return;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the reader to QR codes keeps it from trying the other formats on each frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		mReader.setHints(hints);
		findViewById(R.id.return_scan_result).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new decode thread is made on each resume, because onPause quits the previous one and a
		// quit looper cannot be started again.
		mDecodeThread = new HandlerThread("qr-decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
		} else if (mHolder != null && mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
			// If the surface is already valid, no surfaceCreated call is pending, so the camera is
			// opened here; otherwise surfaceCreated opens it.
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		if (mDecodeThread != null) {
			mDecodeThread.quit();
			mDecodeThread = null;
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA) {
			// An empty result array, as when the request is interrupted, counts as a denial and
			// closes the scanner.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				activityToast.show("无法使用相机", Toast.LENGTH_SHORT);
				finish();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	private void openCamera() {
		// The camera can be asked to open from three places. This guard keeps it to one open
		// instance and blocks reopening after a scan.
		if (mCamera != null || mDone)
			return;
		try {
			mCamera = Camera.open();
			// Camera.open() returns null on a device without a back-facing camera; the throw sends
			// that case down the same error path as any other failure.
			if (mCamera == null) {
				throw new RuntimeException("no back camera");
			}
			// Rotates the on-screen preview for a portrait screen. The frame bytes handed to
			// onPreviewFrame are not rotated by this.
			mCamera.setDisplayOrientation(90);
			Camera.Parameters params = mCamera.getParameters();
			if (params.getSupportedFocusModes() != null
					&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			}
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// A one-shot callback delivers a single frame, and the decode path re-arms it after
			// each miss, so at most one frame is being decoded at a time.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// Any failure during setup releases whatever was opened and leaves the screen.
			closeCamera();
			activityToast.show("无法打开相机", Toast.LENGTH_SHORT);
			finish();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared, the preview stopped and the camera released, in that order.
			// mCamera is then nulled so openCamera can run again.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** Each frame is decoded off the main thread; a frame without a code asks for the next one. */
	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		// The handler is null before the first onResume. After a scan, frames still arriving are
		// ignored.
		if (mDecodeHandler == null || mDone)
			return;
		// The preview size is read here on the main thread and handed to the decoder together with
		// the frame.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeHandler.post(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, size.width, size.height);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (text != null) {
							onScanned(text);
						} else if (mCamera != null && !mDone) {
							// The camera may have been closed by a pause or a lost surface while
							// the frame was decoding. The next frame is requested only while it is
							// still open and nothing has been read.
							mCamera.setOneShotPreviewCallback(BarSannerActivity.this);
						}
					}
				});
			}
		});
	}

	private String decode(byte[] data, int width, int height) {
		try {
			// The whole frame is used: from its top-left corner, at full width and height,
			// unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
					false);
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			// decodeWithState keeps state between calls, so the reader is reset after every frame,
			// hit or miss.
			mReader.reset();
		}
	}

	/** The code is either the uuid itself or a web address carrying it as its "uuid" parameter. */
	static String uuidOf(String text) {
		try {
			String uuid = Uri.parse(text).getQueryParameter("uuid");
			if (uuid != null && uuid.length() > 0)
				return uuid;
		} catch (Exception e) {
			// not a hierarchical address: the text is the uuid
		}
		// Example: a bare text ab12 followed by a newline yields ab12. An address whose query is
		// uuid=ab12 yields ab12 from the parameter instead.
		return text.trim();
	}

	private void onScanned(String text) {
		// Set first, so frames already being decoded and any later surface callback do nothing
		// more.
		mDone = true;
		closeCamera();
		final String uuid = uuidOf(text);
		registerThread(TaskUtil.executeProtocol(BarScannerProtocol.scanner(uuid), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int errCode, HztException exception) {
				closeLoadingLayer();
				if (errCode == 0) {
					Intent intent = new Intent(BarSannerActivity.this, BarScannerConfirmActivity.class);
					intent.putExtra("userId", AccountDao.getCurrentUserId());
					intent.putExtra("uuid", uuid);
					startActivity(intent);
				} else {
					onException(errCode, exception, -1);
				}
				// The scanner closes whether the report succeeded or not; a failure goes through
				// onException first.
				finish();
			}
		}));
		// The loading layer is shown once the task has started, and the task's completion closes
		// it.
		showLoadingLayer();
	}
}
