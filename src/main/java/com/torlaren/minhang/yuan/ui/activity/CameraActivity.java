/*
 * Runs a full-screen Android screen that takes a photo or records a video with the legacy Camera
 * API, or forwards a gallery pick, and hands a file path and a type back to the caller through
 * setResult. onCreate turns an intent bit flag into the mode (photo, video or both), the starting
 * state, the camera facing and whether a gallery button appears. On each resume, init wires the
 * views and listeners; the SurfaceHolder callbacks open the camera through CameraHelper, apply
 * parameters and start the preview, and surfaceDestroyed releases the recorder and then the
 * camera. A photo goes through optional autofocus and takePicture to a background SavePictureTask
 * that rotates and writes a JPEG, and then endCamera returns it. A video gives the unlocked Camera
 * to MediaRecorder, counts seconds down and passes the file to AfterCameraActivity, whose result
 * is forwarded; mCamera, mediaRecorder, mPreviewRunning, isRecording and mCurState are shared by
 * all of these paths.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.image_filters.AndroidImage;
import com.torlaren.minhang.yuan.ui.image_filters.FiltersController;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.TimerUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(9)
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, OnClickListener {

    /**
     * Ticks once per scheduled run while recording: it decrements curVideoSeconds, shows the new
     * value and schedules itself again after 1000 ms. With mMaxVideoSeconds 30 the label shows 29
     * down to 0, and the run after the one that showed 0 calls endVideo.
     */
    private class TimerRunnable implements Runnable {
        public void run() {
            if (isRecording) {
                if (curVideoSeconds <= 0) { // 已到录制最大时间，结束录制
                    endVideo();
                } else {
                    videoSeconds.setText(String.valueOf(--curVideoSeconds));
                    TimerUtil.startTimer(1000, runnable);
                }
            } else {
                // Once recording has stopped, the chain ends here instead of being rescheduled, so
                // no stray tick can call endVideo later.
                TimerUtil.stopTimer(runnable);
            }
        }
    }

    /**
     * Handles only the unknown recorder error: it releases the current recorder, puts a fresh
     * unconfigured MediaRecorder in its place and shows a toast; every other error code is
     * ignored.
     */
    private class MediaRecorderErrorListener implements MediaRecorder.OnErrorListener {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                    releaseVideo();
                    mediaRecorder = new MediaRecorder();
                    Toast.makeText(CameraActivity.this, "video fail", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * camera error listener
     */
    private class CameraErrorCallback implements Camera.ErrorCallback {
        @Override
        public void onError(int errorCode, Camera camera) {
            switch (errorCode) {
                case Camera.CAMERA_ERROR_SERVER_DIED:
                    releaseCamera();
                    openCamera();
                    updateUi();
            }
        }
    }

    /**
     * Start value of the countdown in seconds, set by setLimitation; both length types give 30.
     */
    private int mMaxVideoSeconds;

    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int newOrientation) {
            // 将设备角度取整到最近的90度，方向变化时旋转拍照相关控件
            nowOrientation = (newOrientation + 45) / 90 * 90 % 360;
            if (nowOrientation != lastOrientation) {
                lastOrientation = nowOrientation;
                LogUtils.v("" + lastOrientation);
                rotateShotWidgets(lastOrientation);
            }
        }
    }

    /**
     * Coordinate for view rotation with matrix.
     */
    private class Coordinate {
        public int xCor;
        public int yCor;
    }

    /**
     * Orders sizes by ascending width only; sizes of equal width compare as 0, and
     * Collections.sort is stable, so they keep their camera-reported order.
     */
    private class SortSizeByWidth implements Comparator<Size> {
        @Override
        public int compare(Size size1, Size size2) {
            return size1.width > size2.width ? 1 : (size1.width < size2.width ? -1 : 0);
        }
    }

    /**
     * 视频文件最大长度（50M）
     */
    private long mMaxVideoFileLength;
    /**
     * LENGTH_LONG or LENGTH_SHORT from EXTRA_LENGTH_LIMITATION, saved with the instance state so
     * setLimitation can be re-run on restore.
     */
    private int mVideoLengthType;
    /**
     * Temp path from videoManager, set on every openVideo and sent to AfterCameraActivity by
     * endVideo.
     */
    private String videoOut;
    /**
     * Assigned by SavePictureTask on its worker thread and read by endCamera after the task
     * reports success.
     */
    private File picOut;
    // these matrices will be used to move and zoom image
    private final Matrix maShot = new Matrix();
    /**
     * One matrix per rotatable widget, reused on every orientation change so no allocation happens
     * per sensor event.
     */
    private final Matrix maPick = new Matrix();
    private final Matrix maFrontBackCameraSwitcher = new Matrix();
    private final Matrix maSwitchContainerCamera = new Matrix();
    private final Matrix maSwitchContainerVideo = new Matrix();
    private final Matrix maCameraFlash = new Matrix();

    /**
     * Rotation centres that match the matrices above; they stay 0 until the first
     * rotateShotWidgets call, when laid-out sizes are available.
     */
    private final Coordinate shotCamCor = new Coordinate();
    private final Coordinate galleryCor = new Coordinate();
    private final Coordinate frontCameraCor = new Coordinate();
    private final Coordinate switchContainerCameraCor = new Coordinate();
    private final Coordinate switchContainerVideoCor = new Coordinate();
    private final Coordinate cameraFlashCor = new Coordinate();

    private SurfaceView surfaceview;
    private ImageView VideoCaptureImg;
    private ImageView PictureCaptureImg;
    private ImageView PictureVideoSwitchButton;
    private ImageView GalleryButton;
    private ImageView FrontBackCameraSwitcher;
    private ImageView cameraFocus;
    private ImageView cameraFlash;
    private ImageView switchContainerCamera;
    private ImageView switchContainerVideo;
    private RelativeLayout cameraSwitchContainer;
    private ViewGroup.LayoutParams param;
    private Button cancelButton;
    private TextView videoSeconds;
    private int curVideoSeconds;

    private final int STATE_NONE = 0; // 什么状态都没有，只有类型时为此状态，在surface创建时设置
    private final int STATE_CAMERA = 1; // 在照相状态，视频未开始录视频前为此状态
    private final int STATE_VIDEO = 2; // 从正式开始录视频，到视频发送给引用或放弃时为此状态

    /**
     * Supplies the temp file path that each recording is written to.
     */
    private final VideoManager videoManager = VideoManager.getInstance();

    private SurfaceHolder surfaceHolder;
    /**
     * True from a successful mediaRecorder.start until releaseVideo or releaseCamera; it selects
     * the record icon, the countdown label, the switcher's visibility and whether TimerRunnable
     * keeps ticking.
     */
    private boolean isRecording = false;
    /**
     * Mirrors whether startPreview has run without a matching stop. startPreview does nothing
     * while it is true, so any path where the preview stops on its own, such as taking a picture,
     * must clear it first.
     */
    private boolean mPreviewRunning = false;
    /**
     * Surface size from surfaceChanged; setCameraParams then overwrites one of the two in place to
     * match the picture aspect ratio.
     */
    private int width = 0;
    private int height = 0;
    /**
     * 当前设备重力替换角度朝向
     */
    private int nowOrientation = 0;
    /**
     * 上个重力感应设备方向
     */
    private int lastOrientation = 0;
    /**
     * Device angle captured at the moment of the shutter tap and used to rotate the saved JPEG, so
     * turning the phone during focus or capture does not change the result.
     */
    private int curOrientation = 0;

    /**
     * Display rotation in degrees (0, 90, 180 or 270) from initWindowsRotation, used when a camera
     * is opened to set its preview display orientation.
     */
    private int windowsOrientation = 0;

    /**
     * Camera相关，含Camera.open(Camera)类方法的API都需要添加SDK_INT > 9的条件判断
     */
    private CameraHelper cameraHelper = new CameraHelper();

    /**
     * Width cap in getCorrectPictureSize. It is static, so after savePictureFailed lowers it to
     * 760 it stays at that value for later instances in the same process.
     */
    private static int MAX_PICTURE_WIDTH = 1024;

    /**
     * Fallback preview size in setCameraParams when no supported size is picked; openVideo
     * overwrites both with the current preview size.
     */
    public static int mVideoDefaultWidth = 320;
    public static int mVideoDefaultHeight = 240;

    /**
     * Upper bound on the preview width chosen in setCameraParams and getCorrectPreviewSize.
     */
    private static final int MAX_VIDEO_SIZE = 640;

    /**
     * Cap on the encoder bit rate, in bits per second, applied in getVideoEncodingBitRate.
     */
    private static final int PROPER_VIDEO_ENCODING_BIT_RATE = 2000000;

    /**
     * Shutter guard: true from a shutter tap until endCamera, savePictureFailed or a failed
     * takePicture clears it.
     */
    private boolean isTakePicture = false;
    /**
     * True only while startVideo runs, so StartVideoListener ignores taps during setup.
     */
    private boolean isStartVideo = false;
    /**
     * Set by endVideo and cleared only by init on the next resume, so a second stop or a new start
     * cannot follow while the recording is being handed off.
     */
    private boolean isEndVideo = false;
    private boolean isCameraFlashOff = false;

    private Camera mCamera;
    private MediaRecorder mediaRecorder;
    private MyOrientationEventListener myOrientationEventListener;

    /**
     * Recorder-supported sizes, fetched once on API level 11 and higher; null on older devices or
     * when the camera reports none, in which case openVideo uses the preview size as is.
     */
    private List<Size> videoSupportSize;

    /**
     * Values of mCameraType; TYPE_CAMERA and TYPE_VIDEO also go back to the caller as the Type
     * extra.
     */
    private static final int TYPE_ALL = 0;
    public static final int TYPE_CAMERA = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Keys for the mode fields kept across recreation in onSaveInstanceState.
     */
    private static final String BUNDLE_SAVED_CURRENT_STATE = "bundle-saved-current-state";
    private static final String BUNDLE_SAVED_CURRENT_TYPE = "bundle-saved-current-type";
    private static final String BUNDLE_SAVED_CURRENT_CHOOSE_TYPE = "bundle-saved-current-choose-type";
    private static final String BUNDLE_SAVED_CURRENT_CAMERA = "bundle-saved-current-camera";
    private static final String BUNDLE_SAVED_FROM_GALLERY = "bundle-saved-from-gallery";
    private static final String BUNDLE_SAVED_LENGTH_LIMITATION = "bundle-saved-length_limitation";

    /**
     * Values of mVideoLengthType; setLimitation gives both the same limits.
     */
    public static final int LENGTH_LONG = 1;
    public static final int LENGTH_SHORT = 2;

    public static final String EXTRA_LENGTH_LIMITATION = "com.torlaren.minhang.camera_activity.length_limitation";

    /**
     * Bit flags tested with & in onCreate; the exact value FLAG_NONE is replaced by FLAG_DEFAULT
     * before any bit is tested, so it is not read as a combination of bits.
     */
    public static final int FLAG_NONE = 22;
    public static final int FLAG_DEFAULT = 0;
    public static final int FLAG_USE_FRONT = 1; // 使用前置摄像头拍照
    public static final int FLAG_CAMERA_ONLY = 2; // 仅使用拍照功能
    public static final int FLAG_CAMCORDER_ONLY = 4; // 仅使用摄像功能
    public static final int FLAG_GALLERY_ALLOWED = 8; //从图库中选择图片或视频


    /**
     * 当前摄像头类型，{@link #TYPE_ALL TYPE_ALL}包含拍照以及视频录制<br>
     * 通过{@link #TYPE_CAMERA TYPE_CAMERA}和{@link #TYPE_VIDEO TYPE_VIDEO}变量设置<br>
     * 在onCreate时设置
     */
    private int mCameraType = 0;

    /**
     * 当前状态<br>
     * 通过{@link #STATE_CAMERA STATE_CAMERA}和{@link #STATE_VIDEO STATE_VIDEO}变量设置<br>
     * 在onCreate及surface创建时设置
     */
    private int mCurState = 0;

    /**
     * 用于从外部选择出图片或视频后，判断外部传入的图片或视频的类型
     */
    private int mChooseType = 0;

    /**
     * 当前使用的是哪个摄像头，通过{@link com.torlaren.minhang.yuan.ui.activity.CameraActivity.CameraHelper#CAMERA_FACING_BACK CAMERA_FACING_BACK}和
     * {@link com.torlaren.minhang.yuan.ui.activity.CameraActivity.CameraHelper#CAMERA_FACING_FRONT CAMERA_FACING_FRONT}表示，默认为后置（背面）
     */
    private int mCurrentCamera;

    /**
     * {@code true}在拍照界面上增加选取图片入口
     */
    private boolean mGalleryAllowed = false;

    /**
     * Created lazily by showVideoSeconds and reused, so the same object is both scheduled and
     * passed to TimerUtil.stopTimer.
     */
    private Runnable runnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a camera feature or below API level 9, the activity finishes before any layout
        // is set.
        if (!checkCameraHardware()) {
            this.finish();
            return;
        }

        if (SystemUtil.getAPILevel() < 9) {
            this.finish();
            return;
        }

        // we shall take a photo in this activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.camera_acticity);

        // A missing flag key reads as 0, the same as FLAG_DEFAULT: both photo and video, back
        // camera, no gallery button.
        int flag;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            flag = bundle.getInt("com.torlaren.minhang.yuan.flag");
            mVideoLengthType = bundle.getInt(EXTRA_LENGTH_LIMITATION, LENGTH_SHORT);
        } else {
            flag = CameraActivity.FLAG_DEFAULT;
            mVideoLengthType = LENGTH_SHORT;
        }

        setLimitation(mVideoLengthType);

        if (flag == FLAG_NONE) {
            flag = FLAG_DEFAULT;
        }

        // CAMERA_ONLY, or no recorder support on the device, wins over CAMCORDER_ONLY. For
        // example, flag 6 (2 | 4) gives TYPE_CAMERA, flag 4 gives TYPE_VIDEO and flag 0 gives
        // TYPE_ALL.
        if (!SystemUtil.isVideoRecorderSupport() || (flag & FLAG_CAMERA_ONLY) != 0) {
            mCameraType = TYPE_CAMERA;
        } else if ((flag & FLAG_CAMCORDER_ONLY) != 0) {
            mCameraType = TYPE_VIDEO;
        } else {
            mCameraType = TYPE_ALL;
        }
        if (mCameraType == TYPE_VIDEO) { // 摄像头类型为视频时，直接进入到视频状态
            mCurState = STATE_VIDEO;
        } else {
            mCurState = STATE_CAMERA;
        }
        if ((flag & FLAG_USE_FRONT) != 0) {
            mCurrentCamera = CameraHelper.CAMERA_TYPE_FRONT;
        } else {
            mCurrentCamera = CameraHelper.CAMERA_TYPE_BACK;
        }
        mGalleryAllowed = (flag & FLAG_GALLERY_ALLOWED) != 0;
        // Builds a new helper, which detects the cameras again and rewrites CameraHelper's static
        // id and orientation tables.
        cameraHelper = new CameraHelper();
        myOrientationEventListener = new MyOrientationEventListener(this);
        // The listener is enabled only when the sensor can report orientation; without it
        // nowOrientation stays 0, the widgets never rotate and pictures are saved as if the device
        // were upright.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
    }

    /**
     * Both branches set 50 * 1024 * 1024 = 52,428,800 bytes and 30 seconds, so the length type
     * does not change the limits.
     */
    private void setLimitation(int lengthType) {
        switch (lengthType) {
            case LENGTH_LONG:
                mMaxVideoFileLength = 50L * 1024 * 1024;
                mMaxVideoSeconds = 30;
                break;
            default:
                mMaxVideoFileLength = 50L * 1024 * 1024;
                mMaxVideoSeconds = 30;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    @Override
    public void onDestroy() {
        if (null != myOrientationEventListener) {
            myOrientationEventListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (null != outState) {
            outState.putInt(BUNDLE_SAVED_CURRENT_CAMERA, mCurrentCamera);
            outState.putInt(BUNDLE_SAVED_CURRENT_CHOOSE_TYPE, mChooseType);
            outState.putInt(BUNDLE_SAVED_CURRENT_TYPE, mCameraType);
            outState.putInt(BUNDLE_SAVED_CURRENT_STATE, mCurState);
            outState.putBoolean(BUNDLE_SAVED_FROM_GALLERY, mGalleryAllowed);
            outState.putInt(BUNDLE_SAVED_LENGTH_LIMITATION, mVideoLengthType);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            mCurrentCamera = savedInstanceState.getInt(BUNDLE_SAVED_CURRENT_CAMERA, CameraHelper.CAMERA_TYPE_FRONT);
            mChooseType = savedInstanceState.getInt(BUNDLE_SAVED_CURRENT_CHOOSE_TYPE, TYPE_CAMERA);
            mCameraType = savedInstanceState.getInt(BUNDLE_SAVED_CURRENT_TYPE, TYPE_CAMERA);
            mCurState = savedInstanceState.getInt(BUNDLE_SAVED_CURRENT_STATE, STATE_CAMERA);
            mGalleryAllowed = savedInstanceState.getBoolean(BUNDLE_SAVED_FROM_GALLERY, true);
            mVideoLengthType = savedInstanceState.getInt(BUNDLE_SAVED_LENGTH_LIMITATION, LENGTH_SHORT);
            setLimitation(mVideoLengthType);
        }
    }


    /**
     * Stays 0 until the first rotation has read the widget sizes; after that the pivots are not
     * measured again.
     */
    private int rotateIndex = 0;
    /**
     * rotate shot relative widgets, which are shutter, switchers and so on
     */
    private void rotateShotWidgets(int newOrientation) {
        if (0 == rotateIndex) {
            PictureCaptureImg.setScaleType(ImageView.ScaleType.MATRIX); //required
            if (mGalleryAllowed) {
                GalleryButton.setScaleType(ImageView.ScaleType.MATRIX);
                galleryCor.xCor = GalleryButton.getWidth() / 2;
                galleryCor.yCor = GalleryButton.getHeight() / 2;
            }

            if (cameraHelper.isFrontCameraSupported()) {
                FrontBackCameraSwitcher.setScaleType(ImageView.ScaleType.MATRIX);
            }

            cameraFlash.setScaleType(ImageView.ScaleType.MATRIX);
            cameraFlashCor.xCor = cameraFlash.getWidth() / 2;
            cameraFlashCor.yCor = cameraFlash.getHeight() / 2;

            if (mCameraType == TYPE_ALL) {
                switchContainerCamera.setScaleType(ImageView.ScaleType.MATRIX);
                switchContainerVideo.setScaleType(ImageView.ScaleType.MATRIX);
                switchContainerCameraCor.xCor = switchContainerCamera.getWidth() / 2;
                switchContainerCameraCor.yCor = switchContainerCamera.getHeight() / 2;
                switchContainerVideoCor.xCor = switchContainerVideo.getWidth() / 2;
                switchContainerVideoCor.yCor = switchContainerVideo.getHeight() / 2;
            }

            shotCamCor.xCor = PictureCaptureImg.getWidth() / 2;
            shotCamCor.yCor = PictureCaptureImg.getHeight() / 2;

            if (cameraHelper.isFrontCameraSupported()) {
                frontCameraCor.xCor = FrontBackCameraSwitcher.getWidth() / 2;
                frontCameraCor.yCor = FrontBackCameraSwitcher.getHeight() / 2;
            }

            ++rotateIndex;
        }

        maShot.setRotate(360 - newOrientation, shotCamCor.xCor, shotCamCor.yCor);
        PictureCaptureImg.setImageMatrix(maShot);

        if (cameraHelper.isFrontCameraSupported()) {
            maFrontBackCameraSwitcher.setRotate(360 - newOrientation, frontCameraCor.xCor, frontCameraCor.yCor);
            FrontBackCameraSwitcher.setImageMatrix(maFrontBackCameraSwitcher);
        }

        if (mGalleryAllowed) {
            maPick.setRotate(360 - newOrientation, galleryCor.xCor, galleryCor.yCor);
            GalleryButton.setImageMatrix(maPick);
        }

        if (mCameraType == TYPE_ALL) {
            maSwitchContainerCamera.setRotate(360 - newOrientation, switchContainerCameraCor.xCor, switchContainerCameraCor.yCor);
            maSwitchContainerVideo.setRotate(360 - newOrientation, switchContainerVideoCor.xCor, switchContainerVideoCor.yCor);
            switchContainerCamera.setImageMatrix(maSwitchContainerCamera);
            switchContainerVideo.setImageMatrix(maSwitchContainerVideo);
        }

        if (cameraHelper.isCameraFlashSupport()) {
            maCameraFlash.setRotate(360 - newOrientation, cameraFlashCor.xCor, cameraFlashCor.yCor);
            cameraFlash.setImageMatrix(maCameraFlash);
        }
    }

    private void init() {
        // Cleared so a recording can start again after returning from AfterCameraActivity.
        isEndVideo = false;

        VideoCaptureImg = (ImageView) findViewById(R.id.video_state_image);
        VideoCaptureImg.setOnClickListener(new StartVideoListener()); // 注册监听器

        surfaceview = (SurfaceView) findViewById(R.id.surfaceview); // 主画布

        // A tap on the preview focuses only in photo state when the camera supports auto focus;
        // the focus icon is shown and then cleared by endCameraFocus, whether the callback arrives
        // or autoFocus throws.
        surfaceview.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                HztApp.clickEReport("相机拍照");
                if (null != mCamera && STATE_CAMERA == mCurState && cameraHelper.isCameraAutoFocusSupport()) {
                    startCameraFocus();
                    try {
                        mCamera.autoFocus(new AutoFocusCallback() {
                            public void onAutoFocus(boolean flag, Camera camera) {
                                endCameraFocus();
                            }
                        });
                    } catch (Exception e) {
                        endCameraFocus();
                    }
                }
            }
        });

        param = surfaceview.getLayoutParams();
        SurfaceHolder h = surfaceview.getHolder();
        h.addCallback(this);
        // Push-buffer surfaces are what the camera preview needs on older API levels; newer levels
        // ignore this setting.
        h.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder = h;

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        PictureCaptureImg = (ImageView) findViewById(R.id.camera_image);
        PictureCaptureImg.setOnClickListener(new StartCameraListener());

        // Optional widgets are looked up only when their feature applies, and later code tests the
        // same conditions before touching them.
        if (mGalleryAllowed) {
            GalleryButton = (ImageView) findViewById(R.id.library);
            GalleryButton.setOnClickListener(this);
        }

        if (mCameraType == TYPE_ALL) {
            cameraSwitchContainer = (RelativeLayout) findViewById(R.id.camera_switch_container);
            PictureVideoSwitchButton = (ImageView) findViewById(R.id.camera_video_switch);
            cameraSwitchContainer.setOnClickListener(new CameraVideoSwitchListener());
            switchContainerCamera = (ImageView) findViewById(R.id.switch_container_camera);
            switchContainerVideo = (ImageView) findViewById(R.id.switch_container_video);
        }

        if (cameraHelper.isFrontCameraSupported()) {
            FrontBackCameraSwitcher = (ImageView) findViewById(R.id.camera_switch);
            FrontBackCameraSwitcher.setOnClickListener(this);
            FrontBackCameraSwitcher.setVisibility(View.VISIBLE);
        }

        // The countdown starts from the full limit on each resume.
        curVideoSeconds = mMaxVideoSeconds;
        videoSeconds = (TextView) findViewById(R.id.video_seconds);
        videoSeconds.setText(String.valueOf(curVideoSeconds));
        cameraFocus = (ImageView) findViewById(R.id.camera_focus);

        cameraFlash = (ImageView) findViewById(R.id.camera_flash);
        cameraFlash.setOnClickListener(this);
        // Coordinate initialization will occurs on rotating shot widgets, because of it needs width/height
        // which cannot be retrieved immediately, so we do this on next rotateShotWidgets();

        initWindowsRotation();
        updateUi();
    }

    private void initWindowsRotation() {
        // Maps Surface.ROTATION_* to degrees; an unexpected value is treated as 0.
        int windowsRotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (windowsRotation) {
            case Surface.ROTATION_0:
                windowsOrientation = 0;
                break;
            case Surface.ROTATION_90:
                windowsOrientation = 90;
                break;
            case Surface.ROTATION_180:
                windowsOrientation = 180;
                break;
            case Surface.ROTATION_270:
                windowsOrientation = 270;
                break;
            default:
                windowsOrientation = 0;
                break;
        }
    }

    /**
     * Update UI according the current state {@link #mCurState}.
     */
    private void updateUi() {
        // Photo state shows the shutter; video state shows the record button with an icon that
        // depends on isRecording. The rest follows the same state: gallery hidden in video,
        // switcher hidden while recording, flash only in photo state, seconds only while
        // recording.
        if (mCurState == STATE_CAMERA) {
            VideoCaptureImg.setVisibility(View.GONE);
            PictureCaptureImg.setVisibility(View.VISIBLE);
        } else if (mCurState == STATE_VIDEO) {
            VideoCaptureImg.setVisibility(View.VISIBLE);
            PictureCaptureImg.setVisibility(View.GONE);
            if (isRecording) {
                VideoCaptureImg.setImageResource(R.drawable.video_review_button_icon_recording);
            } else {
                VideoCaptureImg.setImageResource(R.drawable.video_review_button_icon_record);
            }
        }

        cancelButton.setVisibility(View.VISIBLE);

        if (mGalleryAllowed) {
            if (mCameraType == TYPE_VIDEO || mCurState == STATE_VIDEO) {
                GalleryButton.setVisibility(View.GONE);
            } else {
                GalleryButton.setVisibility(View.VISIBLE);
            }
        }

        if (cameraHelper.isFrontCameraSupported()) {
            if (mCurState != STATE_VIDEO || !isRecording) {
                FrontBackCameraSwitcher.setVisibility(View.VISIBLE);
            } else {
                FrontBackCameraSwitcher.setVisibility(View.GONE);
            }
        }

        if (cameraHelper.isCameraFlashSupport() && mCurState == STATE_CAMERA) {
            cameraFlash.setVisibility(View.VISIBLE);
        } else {
            cameraFlash.setVisibility(View.GONE);
        }

        if (isRecording) {
            videoSeconds.setVisibility(View.VISIBLE);
        } else {
            videoSeconds.setVisibility(View.GONE);
        }

        if (mCameraType == TYPE_ALL) {
            int resId;
            if (mCurState == STATE_CAMERA) {
                resId = R.drawable.camera_capture_switch_camera;
            } else {
                resId = R.drawable.camera_capture_switch_video;
            }
            PictureVideoSwitchButton.setImageResource(resId);
            cameraSwitchContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Start camera preview, sync method.
     *
     * @param camera camera to be started
     */
    private void startPreview(Camera camera) {
        // Guarded by mPreviewRunning so repeated calls from the surface and camera paths do not
        // restart a running preview.
        if (!mPreviewRunning) {
            camera.startPreview();
            mPreviewRunning = true;
        }
    }

    private void cameraTakePicture(Camera camera, Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback callback) {
        // The preview is started first because takePicture needs a running preview. On failure the
        // error is reported through the analytics helper and isTakePicture is cleared so the
        // shutter works again.
        try {
            startPreview(camera);
            camera.takePicture(shutter, raw, callback);
        } catch (Exception e) {
            UmengAnalyticsUtil.errorReport("[UM_ERROR]: ", "Camera", e);
            isTakePicture = false;
            activityToast.show(R.string.camera_generic_error, Toast.LENGTH_SHORT);
        }
    }

    /*
     * surfaceChanged： surfaceView大小改变时调用的方法
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Preview parameters can only change while the preview is stopped, so it is stopped, the
        // new size is stored, parameters are applied to the resized surface and the preview is
        // restarted. Any exception, including a null camera after a failed open, is only printed.
        if (null != holder && null != holder.getSurface()) {
            if (mPreviewRunning) {
                mCamera.stopPreview();
                mPreviewRunning = false;
            }

            surfaceHolder = holder;
            this.width = width;
            this.height = height;
            try {
                setCameraParams();
                mCamera.setPreviewDisplay(surfaceHolder);
                startPreview(mCamera);
                // STATE_NONE is turned into the mode's starting state once a preview is running.
                if (mCurState == STATE_NONE) {
                    if (mCameraType == TYPE_VIDEO) {
                        mCurState = STATE_VIDEO;
                    } else {
                        mCurState = STATE_CAMERA;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        surfaceHolder = holder;
        if (mCamera == null) {
            try {
                mCamera = cameraHelper.openCamera(mCurrentCamera, windowsOrientation);
            } catch (Exception e) {
            }
            if (mCamera == null) {
                Toast.makeText(CameraActivity.this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            mCamera.setErrorCallback(new CameraErrorCallback());
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
                startPreview(mCamera);
                if (mCurState == STATE_NONE) {
                    if (mCameraType == TYPE_VIDEO) {
                        mCurState = STATE_VIDEO;
                    } else {
                        mCurState = STATE_CAMERA;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recorder goes first because it is using the unlocked camera; then the camera is
        // locked, stopped and released.
        releaseVideo();
        releaseCamera();
    }


    /**
     * 切换到视频模式，此处无需额外处理
     */
    private void switchToVideo() {
    }

    /**
     * 切换到拍照模式<br>
     * 释放视频资源，并关闭视频<br>
     * 释放相机，关闭相机<br>
     * 将相机预览尺寸等参数写入系统<br>
     */
    private void switchToCamera() {
        // A full release and reopen relocks the camera after recorder use and applies photo
        // parameters again; the countdown is reset for the next recording.
        releaseVideo();
        releaseCamera();
        openCamera();
        curVideoSeconds = mMaxVideoSeconds;
    }

    @SuppressWarnings("deprecation")
    private int getVideoFrameRate() {
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        return profile.videoFrameRate;
    }

    /**
     * Uses the high-quality profile's codec if it is H.264 or MPEG-4 SP; otherwise it uses the
     * low-quality profile's codec if it is H.263, H.264 or MPEG-4 SP; otherwise the platform
     * default.
     */
    private int getVideoEncoderFormat() {
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        int videoEncoderFormat = MediaRecorder.VideoEncoder.DEFAULT;
        if (MediaRecorder.VideoEncoder.H264 == profile.videoCodec || MediaRecorder.VideoEncoder.MPEG_4_SP == profile.videoCodec) {
            LogUtils.v("" + " " + profile.videoCodec);
            videoEncoderFormat = profile.videoCodec;
        } else {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            if ((MediaRecorder.VideoEncoder.H263 == profile.videoCodec || MediaRecorder.VideoEncoder.H264 == profile.videoCodec || MediaRecorder.VideoEncoder.MPEG_4_SP == profile.videoCodec)) {
                LogUtils.v("" + " " + profile.videoCodec);
                videoEncoderFormat = profile.videoCodec;
            }
        }

        return videoEncoderFormat;
    }

    private int getVideoEncodingBitRate() {
        // Returns the smaller of the high-quality profile bit rate and the cap. For example,
        // 12,000,000 gives 2,000,000, while 1,500,000 is kept.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        LogUtils.v("" + profile.videoBitRate);
        return profile.videoBitRate < PROPER_VIDEO_ENCODING_BIT_RATE ? profile.videoBitRate : PROPER_VIDEO_ENCODING_BIT_RATE;
    }

    /**
     * Open camera and start media recorder.
     */
    private void openVideo() {
        try {
        	if (null == mediaRecorder) {
        		mediaRecorder = new MediaRecorder();
        	} else { // 若已创建，则直接 reset
        		mediaRecorder.reset();
        	}
            final Camera.Parameters parameters = mCamera.getParameters();
            // The video size is read from the current preview size before the camera is handed
            // over.
            final Camera.Size videoSize = parameters.getPreviewSize();
            mCamera.reconnect();
            // Unlocking lets MediaRecorder use the camera; releaseCamera locks it again before
            // stopping the preview.
            mCamera.unlock();
            mediaRecorder.setCamera(mCamera);
            mediaRecorder.setAudioSource(0);
            mediaRecorder.setVideoSource(1);
            mediaRecorder.setOutputFormat(2);
            mediaRecorder.setAudioEncoder(3);
            if (null != videoSupportSize) {
                // ensure that the preview size is also supported by the MediaRecorder
                if (videoSupportSize.contains(mCamera.new Size(videoSize.width, videoSize.height))) {
                    mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
                } else {
                    // If the preview size is not in the recorder's list, the first listed recorder
                    // size is used instead.
                    mediaRecorder.setVideoSize(videoSupportSize.get(0).width, videoSupportSize.get(0).height);
                }
            } else {
                mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
            }
            // The shared defaults take the preview size even when the recorder was given a
            // different size above.
            mVideoDefaultWidth = videoSize.width;
            mVideoDefaultHeight = videoSize.height;
            final int bitRate = getVideoEncodingBitRate();
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            final int frameRate = getVideoFrameRate();
            mediaRecorder.setVideoFrameRate(frameRate);
            final int encoder = getVideoEncoderFormat();
            mediaRecorder.setVideoEncoder(encoder);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            videoOut = videoManager.getTempFilePath(null);
            mediaRecorder.setOutputFile(videoOut);
            // Reaching the size limit shows a toast and falls through to endVideo; reaching the
            // duration limit only ends the video.
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                            Toast.makeText(CameraActivity.this, R.string.video_reach_limit_size, Toast.LENGTH_SHORT).show();
                            // no break, here it's what we expected!
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            endVideo();
                            break;
                    }
                }
            });
            try {
            	// Back camera: (sensor + device) % 360, for example sensor 90 and device 270 gives
            	// 0. Front camera: (sensor - device + 360) % 360, for example sensor 270 and
            	// device 90 gives 180.
            	int rotateDegrees;
				if (mCurrentCamera == CameraHelper.CAMERA_TYPE_BACK) {
					rotateDegrees = (CameraHelper.getCameraOrientation(CameraHelper.CAMERA_TYPE_BACK) + nowOrientation) % 360;
				} else {
					rotateDegrees = (CameraHelper.getCameraOrientation(CameraHelper.CAMERA_TYPE_FRONT) - nowOrientation + 360) % 360;
				}
				mediaRecorder.setOrientationHint(rotateDegrees);
			} catch (SecurityException e1) {
				e1.printStackTrace();
			}
            mediaRecorder.prepare();
            mCurState = STATE_VIDEO;
            LogUtils.d("media prepare");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(CameraActivity.this, R.string.camera_video_record_failed, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        // Opens and locks a camera only when none is held, then applies parameters, attaches the
        // surface, starts the preview and returns to photo state. Any failure, including a null
        // camera from the helper, ends in a toast.
        try {
            if (mCamera == null) {
                mCamera = cameraHelper.openCamera(mCurrentCamera, windowsOrientation);
                mCamera.setErrorCallback(new CameraErrorCallback());
                mCamera.lock();
            }
            setCameraParams();
            mCamera.setPreviewDisplay(surfaceHolder);
            startPreview(mCamera);
            mCurState = STATE_CAMERA;
            VideoCaptureImg.setImageResource(R.drawable.video_review_button_icon_record);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CameraActivity.this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void startVideo() {
        // isStartVideo is true only during setup so taps are ignored. The countdown starts only
        // after mediaRecorder.start succeeds; an IllegalStateException is only printed, and other
        // exceptions show a toast.
        try {
            isStartVideo = true;
            openVideo();

            mediaRecorder.start();
            isRecording = true;
            showVideoSeconds();
            VideoCaptureImg.setImageResource(R.drawable.video_review_button_icon_recording);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(CameraActivity.this, R.string.camera_video_record_failed, Toast.LENGTH_LONG).show();
        }
        isStartVideo = false;
    }

    private void endVideo() {
        // Releasing the recorder stops the recording and the timer, and the camera is then
        // released. mChooseType is set to 0 so onActivityResult reads the extras
        // AfterCameraActivity returns.
        isEndVideo = true;
        if (null != mediaRecorder) {
            try {
                releaseVideo();
                releaseCamera();
            } catch (IllegalStateException e) {
                Toast.makeText(CameraActivity.this, R.string.camera_video_record_failed, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(CameraActivity.this, R.string.camera_video_record_failed, Toast.LENGTH_LONG).show();
            }
        }

        mChooseType = 0;
        curVideoSeconds = mMaxVideoSeconds;
        
        // The recorded file goes to AfterCameraActivity. Its result comes back as REQUEST_PHOTO_PICKED_WITH_DATA with
        // mChooseType 0.
        Intent intent = new Intent(this,AfterCameraActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", videoOut);
        intent.putExtra("com.torlaren.minhang.yuan.Type", TYPE_VIDEO);
        startActivityForResult(intent, REQUEST_PHOTO_PICKED_WITH_DATA);
    }

    private void endCamera() {
        // Called only after SavePictureTask succeeded, so picOut holds the saved JPEG; the path
        // goes back to the caller at once.
        releaseCamera();
        isTakePicture = false;
        mChooseType = 0;
        
        Intent intent = new Intent();
        intent.putExtra("com.torlaren.minhang.yuan.String", picOut.getAbsolutePath());
        intent.putExtra("com.torlaren.minhang.yuan.Type", TYPE_CAMERA);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Switch between front and back camera, or you'd take selfie:).
     * <p>
     * Note: mCurrentCamera should be assigned the next camera.
     */
    private void switchCamera() {
        if (mCurrentCamera == CameraHelper.CAMERA_TYPE_BACK) {
            mCurrentCamera = CameraHelper.CAMERA_TYPE_FRONT;
        } else {
            mCurrentCamera = CameraHelper.CAMERA_TYPE_BACK;
        }
        releaseCamera();
        openCamera();
        updateUi();
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.cancel:
                // Cancel finishes only once the state is photo or video.
                if (mCurState == STATE_CAMERA || mCurState == STATE_VIDEO) {
                    finish();
                }
                break;
            case R.id.library:
            	pickImage();
                break;
            case R.id.camera_flash:
            	// Flash toggles between ON and OFF only while a camera is open in photo state; the
            	// new mode is applied at once, and failures are silently ignored.
            	if (cameraHelper.isCameraFlashSupport() && null != mCamera && STATE_CAMERA == mCurState) {
			        try {
						Parameters params = mCamera.getParameters();
						if (isCameraFlashOff) {
							params.setFlashMode(Parameters.FLASH_MODE_ON);
							cameraFlash.setImageResource(R.drawable.camera_flash_on);
							isCameraFlashOff = false;
						} else {
							params.setFlashMode(Parameters.FLASH_MODE_OFF);
							cameraFlash.setImageResource(R.drawable.camera_flash_off);
							isCameraFlashOff = true;
						}
						mCamera.setParameters(params);
					} catch (Exception e) {
					}
		        }
                break;
            case R.id.camera_switch:
                switchCamera();
                break;
            default:
                break;
        }
    }

    private void pickImage() {
        // The album picker's result comes back as REQUEST_SELECT_IMAGE_FROM_ALBUM and is forwarded
        // unchanged.
        Intent intent = new Intent(CameraActivity.this, ImageSelectActivity.class);
        startActivityForResultWithTitle(intent, REQUEST_SELECT_IMAGE_FROM_ALBUM, curTitle, curTitlePicId);
    }

    private void pickVideo() {
    	// Setting mChooseType tells onActivityResult that the result is a content URI that must be
    	// resolved to a file path.
    	mChooseType = TYPE_VIDEO;
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("video/*");
    	startActivityForResult(intent, REQUEST_PHOTO_PICKED_WITH_DATA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, and the camera screen stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PHOTO_PICKED_WITH_DATA:
                    if (null != data) {
                        String path = null;
                        int type = 0;
                        // REQUEST_PHOTO_PICKED_WITH_DATA has two sources. A gallery video pick sets mChooseType and
                        // returns a content URI. AfterCameraActivity leaves mChooseType at 0 and
                        // returns the path and type as extras.
                        if (mChooseType != 0) {
                            // 从外部选择的图片或视频，查询其实际文件路径
                            String dataType;
                            if (mChooseType == TYPE_CAMERA) {
                                dataType = MediaStore.Images.Media.DATA;
                            } else {
                                dataType = MediaStore.Video.Media.DATA;
                            }
                            if (null == data.getData()) {
                                Toast.makeText(CameraActivity.this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // The URI path is kept as a fallback in case the query returns no
                            // cursor or throws.
                            path = data.getData().getPath();
                            Uri uri = data.getData();
                            String[] projection = {dataType};
                            try {
                                // managedQuery ties the cursor to this activity's lifecycle; the
                                // DATA column holds the file path of the picked media.
                                Cursor cursor = managedQuery(uri, projection, null, null, null);
                                if (null != cursor) {
                                    int columnIndex = cursor.getColumnIndexOrThrow(dataType);
                                    cursor.moveToFirst();
                                    path = cursor.getString(columnIndex);
                                }
                            } catch (Exception e) {
                            }
                            type = mChooseType;
                        } else if (null != data.getExtras()) {
                            path = data.getExtras().getString("com.torlaren.minhang.yuan.String");
                            type = data.getExtras().getInt("com.torlaren.minhang.yuan.Type");
                        }
                        // The type is cleared before the result is forwarded, so the next result
                        // is read as coming from AfterCameraActivity.
                        mChooseType = 0;
                        Intent intent = new Intent();
                        intent.putExtra("com.torlaren.minhang.yuan.String", path);
                        intent.putExtra("com.torlaren.minhang.yuan.Type", type);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case REQUEST_SELECT_IMAGE_FROM_ALBUM:
                    if (null != data) {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void chooseGalleryType() {
        // Item 0 opens the image picker and item 1 the video picker; cancel just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.choose_image_video_item, new ChooseFromGalleryDialogOnClickListener());
        builder.setNegativeButton(getResources().getString(R.string.common_cancel), null);
        builder.create().show();
    }

    private class ChooseFromGalleryDialogOnClickListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    pickImage();
                    break;
                case 1:
                    pickVideo();
                    break;
                default:
                    break;
            }
            dialog.dismiss();
        }
    }

    private class StartCameraListener implements OnClickListener {
        public void onClick(View arg0) {
            // The lock is on the listener object, and init() creates a new listener on each
            // resume. isTakePicture is the real guard against double taps. It is cleared in
            // endCamera, savePictureFailed and when a capture cannot be started.
            synchronized (this) {
                if (isTakePicture) {
                    return;
                }
                isTakePicture = true;
            }
            // The angle is captured before focusing. If autoFocus throws, the picture is still
            // taken, so a tap always leads to a capture attempt while a camera is open.
            if (null != mCamera) {
                curOrientation = nowOrientation;
                if (cameraHelper.isCameraAutoFocusSupport()) {
                    startCameraFocus();
                    try {
                        mCamera.autoFocus(new AutoFocusCallback() {
                            public void onAutoFocus(boolean flag, Camera camera) {
                                endCameraFocus();
                                cameraTakePicture(mCamera, null, null, mPictureCallback);
                            }
                        });
                    } catch (Exception e) {
                        endCameraFocus();
                        cameraTakePicture(mCamera, null, null, mPictureCallback);
                    }
                } else {
                    cameraTakePicture(mCamera, null, null, mPictureCallback);
                }
            }
        }
    }

    private void savePictureFailed() {
        // Lowers the width cap so the next setCameraParams picks a smaller picture size, then
        // applies parameters and restarts the preview for another try.
        isTakePicture = false;
        MAX_PICTURE_WIDTH = 760;
        // Taking a picture stops the preview, so the flag is cleared before restarting it.
        mPreviewRunning = false;
        setCameraParams();
        startPreview(mCamera);
        Toast.makeText(CameraActivity.this, R.string.camera_save_picture_failed, Toast.LENGTH_LONG).show();
    }

    private class StartVideoListener implements OnClickListener {
        /**
         * A start is refused while setup or a hand-off is running. A stop is accepted only once
         * curVideoSeconds < max - 1; with max 30 the count must be 28 or lower, so a stop needs at
         * least two ticks.
         */
        public void onClick(View v) {
            HztApp.clickEReport("视频拍摄");
            if (!isRecording) {
                if (isStartVideo || isEndVideo) {
                    return;
                }
                startVideo();
            } else if (curVideoSeconds < mMaxVideoSeconds - 1 && !isEndVideo) {
                endVideo();
            }
            updateUi();
        }
    }

    private class CameraVideoSwitchListener implements OnClickListener {
        /**
         * Going to photo mode reopens the camera after recorder use; going to video only changes
         * the state and icon.
         */
        public void onClick(View v) {
            HztApp.clickEReport("相机拍照切换");
            int resId;
            if (mCurState == STATE_CAMERA) {
                mCurState = STATE_VIDEO;
                resId = R.drawable.camera_capture_switch_video;
                switchToVideo();
            } else {
                mCurState = STATE_CAMERA;
                resId = R.drawable.camera_capture_switch_camera;
                switchToCamera();
            }
            PictureVideoSwitchButton.setImageResource(resId);
            updateUi();
        }
    }

    /**
     * release camera
     */
    private void releaseCamera() {
        // The camera is locked before the preview stops, because after recording it may still be
        // unlocked for the recorder. Clearing isRecording also stops TimerRunnable on its next
        // run.
        if (mCamera != null) {
            if (mPreviewRunning) {
                mCamera.lock();
                mCamera.stopPreview();
                mPreviewRunning = false;
            }
            mCamera.release();
            mCamera = null;
            isRecording = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setCameraParams() {
        if (mCamera != null) {
            Parameters parameters = mCamera.getParameters();
            Size size;
            if (videoSupportSize == null && SystemUtil.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
                videoSupportSize = parameters.getSupportedVideoSizes();
            }
            size = getCorrectPictureSize();
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
            }

            Size pictureSize = parameters.getPictureSize(); // pictrue  size

            List<Integer> fpsList = parameters.getSupportedPreviewFrameRates();
            // The order of the list is judged from its first two entries: [30, 15] gives 30, and
            // [15, 24, 30] gives the last entry, 30.
            if (null != fpsList && fpsList.size() > 1) {
                // 选取支持的最大预览帧率
                if (fpsList.get(0) - fpsList.get(1) > 0) {
                    parameters.setPreviewFrameRate(fpsList.get(0));
                } else {
                    parameters.setPreviewFrameRate(fpsList.get(fpsList.size() - 1));
                }
            }

            LogUtils.d("width " + String.valueOf(pictureSize.width) + " height " + String.valueOf(pictureSize.height));
            double ratioA = pictureSize.width;
            double ratioB = pictureSize.height;

            SurfaceView sv = surfaceview;
			// Fits the surface to the picture aspect. For example, portrait 1080x1920 with a
			// 1024x768 picture makes height 1080 * 1024 / 768 = 1440; in landscape the width is
			// reduced instead.
			if (width > height) {
                width = (int) (height * (ratioB / ratioA));
            } else {
                height = (int) (width * (ratioA / ratioB));
            }

            if (width != 0 && height != 0) {
                List<Size> preViewSize = parameters.getSupportedPreviewSizes();
                // Preview sizes are in sensor landscape order, so height and width are swapped
                // when matching and swapped back for the layout. With 1080x1440 the exact size is
                // skipped because 1080 > 640, and getCorrectPreviewSize(1440, 1080) is used.
                if (width <= MAX_VIDEO_SIZE && preViewSize.contains(mCamera.new Size(height, width))) { // 获取预览支持列表
                    parameters.setPreviewSize(height, width);
                    param.width = width;
                    param.height = height;
                    LogUtils.d("preView size " + String.valueOf(height) + " " + String.valueOf(width));
                } else {
                    size = getCorrectPreviewSize(height, width);
                    if (size != null) {
                        parameters.setPreviewSize(size.width, size.height);
                        param.width = size.height;
                        param.height = size.width;
                        LogUtils.d("preView size " + String.valueOf(size.width) + " " + String.valueOf(size.height));
                    } else {
                        parameters.setPreviewSize(mVideoDefaultWidth, mVideoDefaultHeight);
                        param.width = mVideoDefaultHeight;
                        param.height = mVideoDefaultWidth;
                    }
                }

                // Scales the layout to the screen width and keeps its aspect. For example, 480x640
                // on a 1080-pixel-wide screen becomes 1080x1440.
                if (param.width != getResources().getDisplayMetrics().widthPixels) {
                    float widthHeightRatio = (float) param.height / param.width;
                    param.width = getResources().getDisplayMetrics().widthPixels;
                    param.height = (int)(param.width * widthHeightRatio);
                }
                sv.setLayoutParams(param);
            }

            if (cameraHelper.isCameraFlashSupport()) {
                cameraFlash.setVisibility(View.VISIBLE);
            	// A camera already in OFF mode keeps it; any other mode is set to ON, and the icon
            	// and isCameraFlashOff follow.
            	if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    cameraFlash.setImageResource(R.drawable.camera_flash_off);
                    isCameraFlashOff = true;
            	} else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    cameraFlash.setImageResource(R.drawable.camera_flash_on);
                    isCameraFlashOff = false;
            	}
            }

            mCamera.setParameters(parameters);
        }
    }

    /**
     * 获取相机最适合的预览分辨率，宽度不超过{@link #MAX_VIDEO_SIZE}<br>
     * 如果分辨率列表中只有一个值时，预览为此值<br>
     * 如果分辨率列表中值大于一个值时，在不超过屏幕尺寸的分辨率中找一个比例最接近的尺寸
     *
     * @param preferWidth  当前方向下手机屏幕的宽度
     * @param preferHeight 当前方向下手机屏幕的高度
     * @return 相机最适合的尺寸值，如果无法获取适合的尺寸，返回null
     */
    private Size getCorrectPreviewSize(int preferWidth, int preferHeight) {
        // Ascending order is judged from the first two entries. Among sizes that fit the screen in
        // landscape and are at most MAX_VIDEO_SIZE wide, it keeps the one whose width/height is
        // closest to preferWidth/preferHeight. For example, with 1440x1080 (1.333), 640x480 beats
        // 640x360. The ascending loop stops before entry 0, and index stays 0 when nothing fits.
        List<Size> preViewSize = mCamera.getParameters().getSupportedPreviewSizes();
        Size result = null;
        if (preViewSize != null) {
            final int size = preViewSize.size();
            if (size >= 2) {
                float proportion = (float) preferWidth / preferHeight;
                float proportionTmp = -1;
                int index = 0;
                if (preViewSize.get(0).width <= preViewSize.get(1).width && preViewSize.get(0).height <= preViewSize.get(1).height) {
                     // 列表为升序时，从大的值开始遍历
                    for (int i = size - 1; i > 0; --i) {
                        Size sizeTmp = preViewSize.get(i);
                        if (sizeTmp.width <= getResources().getDisplayMetrics().heightPixels && sizeTmp.height <= getResources().getDisplayMetrics().widthPixels) {
                            float temp = Math.abs((float) sizeTmp.width / sizeTmp.height - proportion);
                            if (proportionTmp == -1 || temp < proportionTmp) {
                                if (sizeTmp.width <= MAX_VIDEO_SIZE) {
                                    proportionTmp = temp;
                                    index = i;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < size; ++i) {
                        Size sizeTmp = preViewSize.get(i);
                        if (sizeTmp.width <= getResources().getDisplayMetrics().heightPixels && sizeTmp.height <= getResources().getDisplayMetrics().widthPixels) {
                            float temp = Math.abs((float) sizeTmp.width / sizeTmp.height - proportion);
                            if (proportionTmp == -1 || temp < proportionTmp) {
                                if (sizeTmp.width <= MAX_VIDEO_SIZE) {
                                    proportionTmp = temp;
                                    index = i;
                                }
                            }
                        }
                    }
                }
                result = preViewSize.get(index);
            } else if (size == 1) { // when size = 1 ，只有一个分辨率
                result = preViewSize.get(0);
            }
        }
        return result;
    }

    /**
     * 获取相机最适合的拍照分辨率<br>
     * 从中间位置向两侧查找宽高比小于屏幕比例且宽度不超过{@link #MAX_PICTURE_WIDTH}的尺寸
     *
     * @return 合适的尺寸，无可用尺寸时返回null
     */
    private Size getCorrectPictureSize() {
        // Sorts by width and compares each size to the screen ratio heightPixels/widthPixels. It
        // searches from the middle downward, then upward, for a size narrower in aspect than the
        // screen and within the width cap. Example with 1920/1080 = 1.778 and widths 640, 1024,
        // 1280, 2048, 4000: centre 1280x720 (1.778) fails, and 1024x768 (1.333) is returned.
        Size result = null;
        if (null != mCamera) {
            ArrayList<Size> pictureSize = new ArrayList<Size>(mCamera.getParameters().getSupportedPictureSizes());
            Collections.sort(pictureSize, new SortSizeByWidth()); // 按宽度升序排列
            final int size = pictureSize.size();
            if (size > 0) {
                float proportion = (float) getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().widthPixels;
                float pictureProportion;
                final int center = (size - 1) / 2;
                for (int i = center; i >= 0; --i) {
                    result = pictureSize.get(i);
                    pictureProportion = (float) result.width / result.height;
                    if (!(pictureProportion >= proportion)) {
                        if (result.width <= MAX_PICTURE_WIDTH) {
                            return result;
                        }
                    }
                }
                for (int i = center + 1; i < size; ++i) {
                    result = pictureSize.get(i);
                    pictureProportion = (float) result.width / result.height;
                    if (!(pictureProportion >= proportion)) {
                        if (result.width <= MAX_PICTURE_WIDTH) {
                            return result;
                        }
                    }
                }
                // When no size matches, the last entry is returned if the first two are out of
                // order in width or height; otherwise the first entry.
                if (size > 1 && (pictureSize.get(0).width > pictureSize.get(1).width || pictureSize.get(0).height > pictureSize.get(1).height)) {
                    return pictureSize.get(size - 1);
                }
                return pictureSize.get(0); // correct size not found
            }
        }

        return result;
    }

    private void releaseVideo() {
        // The countdown is stopped before the recorder, and stop runs only while recording. After
        // release the field is null, so openVideo builds a new recorder next time.
        if (mediaRecorder != null) {
            if (isRecording) {
                TimerUtil.stopTimer(runnable);
                try {
                    mediaRecorder.stop();
                } catch (Exception e) { // 有些手机录制完毕没有采集到数据时调用stop会报异常
                }
                isRecording = false;
            }
            mediaRecorder.reset(); // 根据文档建议，调用release前调用reset
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private boolean checkCameraHardware() {
        // Reports false when no package manager is available or the device has no camera feature.
        PackageManager pm = getPackageManager();
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private void showVideoSeconds() {
        // Reuses one runnable so TimerRunnable and releaseVideo stop the same scheduled task.
        if (null == runnable) {
            runnable = new TimerRunnable();
        }
        TimerUtil.startTimer(1000, runnable);
    }

    @SuppressWarnings("deprecation")
	private static class CameraHelper {

        public boolean isCameraAutoFocusSupport() {
            return isCameraAutoFocusSupport;
        }

        public boolean isCameraFlashSupport() {
            return isCameraFlashSupport;
        }

        /**
         * Set by each openCamera for the camera just opened, so after switching cameras they
         * describe the new one.
         */
        private static boolean isCameraAutoFocusSupport = false;
        private static boolean isCameraFlashSupport = false;

        /**
         * Camera type: back facing.
         */
        public static final int CAMERA_TYPE_BACK = 0;

        /**
         * Camera type: front facing.
         */
        public static final int CAMERA_TYPE_FRONT = 1;

        private static final int CAMERA_FACING_BACK = 0;
        private static final int CAMERA_FACING_FRONT = 1;

        /**
         * Device's selfie supported.
         */
        private boolean mFrontCameraSupported = (SystemUtil.getAPILevel() > 9);

        /**
         * how many cameras does this device hold
         */
        private int mCameraCount;

        /**
         * Accords with mCameraOrientations[id].
         */
        private static int[] mCameraIds;

        /**
         * angle for front or back camera to rotate
         */
        private static int[] mCameraOrientations;

        public CameraHelper() {
            initCameras();
        }

        public static int getCameraOrientation(int type) {
        	// Indexed by CAMERA_TYPE_BACK or CAMERA_TYPE_FRONT and reads whatever table the last
        	// constructor built.
        	return mCameraOrientations[type];
        }
        
        public boolean isFrontCameraSupported() {
            return mFrontCameraSupported;
        }

        /**
         * Get the rotated angle needed to correct the JPEG saved picture.
         */
        public int getDegreeToRotate(final int cameraType, final int degree) {
            if (cameraType != CAMERA_TYPE_FRONT && cameraType != CAMERA_TYPE_BACK) {
                throw new IllegalArgumentException("Invalid camera type");
            }

            LogUtils.d("CameraOri: " + mCameraOrientations[cameraType] + " curOri: " + degree);
            // Examples: back camera with sensor 90 at device 0 gives 90; front camera with sensor
            // 270 at device 90 gives 180. With only one camera the front type uses the back
            // formula, because both slots hold the same camera.
            if (mCameraCount > 1 && cameraType == CAMERA_TYPE_FRONT) {
                return (mCameraOrientations[cameraType] - degree + 360) % 360;
            }

            return (mCameraOrientations[cameraType] + degree) % 360;
        }

        /**
         * Open {@link android.hardware.Camera Camera} with given camera type.
         *
         * @param cameraType as the camera to be open.
         * @return a {@link android.hardware.Camera Camera} instance
         */
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public Camera openCamera(final int cameraType, int windowsOrientation) {
            // Without front support it uses Camera.open(), which opens the first back-facing
            // camera or returns null. Otherwise it maps the type to the detected id. Flash counts
            // as supported only when both OFF and ON modes exist, and auto focus only when
            // FOCUS_MODE_AUTO is listed.
            Camera camera;

            if (!mFrontCameraSupported) {
                camera = Camera.open();
            }else {
                if (cameraType != CAMERA_TYPE_BACK && cameraType != CAMERA_TYPE_FRONT) {
                    throw new IllegalArgumentException("Invalid camera type");
                }

                final int cameraId = mCameraIds[cameraType];
                camera = Camera.open(cameraId);
            }

            if (null != camera) {
                setCameraDisplayOrientation(camera, cameraType, windowsOrientation);
				Parameters params = camera.getParameters();

				List<String> flashModes = params.getSupportedFlashModes();
        		if (null != flashModes && flashModes.contains(Parameters.FLASH_MODE_OFF) && flashModes.contains(Parameters.FLASH_MODE_ON)) {
					isCameraFlashSupport = true;
        		} else {
					isCameraFlashSupport = false;
        		}

				List<String> focusModes = params.getSupportedFocusModes();
        		if (null != focusModes && focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
					isCameraAutoFocusSupport = true;
        		} else {
					isCameraAutoFocusSupport = false;
        		}
            }
            return camera;
        }

        /**
         * Set the preview display orientation from the camera orientation and the window rotation.
         * The front camera preview is mirrored, so its rotation is inverted.
         * See http://developer.android.com/reference/android/hardware/Camera.html#setDisplayOrientation%28int)
         */
        public void setCameraDisplayOrientation(Camera camera, final int cameraType, int windowsOrientation) {
            int result;

            // Back camera: (sensor - window + 360) % 360, so sensor 90 at window 0 gives 90. Front
            // camera: sensor 270 at window 0 gives 270, then (360 - 270) % 360 = 90.
            if (mFrontCameraSupported) {
                if (cameraType == CAMERA_TYPE_FRONT) {
                    result = (mCameraOrientations[CAMERA_TYPE_FRONT] + windowsOrientation) % 360;
                    result = (360 - result) % 360;  // compensate the mirror
                } else {
                    result = (mCameraOrientations[CAMERA_TYPE_BACK] - windowsOrientation + 360) % 360;
                }
            } else {
                result = mCameraOrientations[CAMERA_TYPE_BACK];
            }
            LogUtils.d("camera setDisplayOrientation " + String.valueOf(result));
            camera.setDisplayOrientation(result);
        }

        private void initCameras() {
            // detect cameras
            if (mFrontCameraSupported) {
                LogUtils.d("initCameras, front supported");
                try {
                    mCameraCount = Camera.getNumberOfCameras();
                    if (mCameraCount < 1) {
                        mFrontCameraSupported = false;
                    } else {
                        mFrontCameraSupported = (mCameraCount == 2);
                        final int cameraCount = mCameraCount == 1 ? 2 : mCameraCount;
                        mCameraIds = new int[cameraCount];
                        mCameraOrientations = new int[cameraCount];
                        if (mCameraCount > 2) { // 有些设备有3个摄像头
                            UmengAnalyticsUtil.errorReport("[UM_INFO]: ", "This device has 3 more cameras!");
                        }
                        LogUtils.d("Traversing all cameras...");
                        Camera.CameraInfo cameraInfo;
                        int facing, orientation;
                        for (int i = 0; i < mCameraCount; ++i) {
                            cameraInfo = new Camera.CameraInfo();
                            Camera.getCameraInfo(i, cameraInfo);
                            facing = cameraInfo.facing;
                            orientation = cameraInfo.orientation;
                            LogUtils.d("====Camera id " + i + ", facing = " + facing + ", orientation = " + orientation);

                            if (facing == CAMERA_FACING_BACK) { // 后置（背面）摄像头
                                mCameraIds[CAMERA_TYPE_BACK] = i;
                                mCameraOrientations[CAMERA_TYPE_BACK] = orientation;
                                if (mCameraCount == 1) { // 只有一个摄像头时，前后置共用同一个
                                    mCameraIds[CAMERA_TYPE_FRONT] = i;
                                    mCameraOrientations[CAMERA_TYPE_FRONT] = orientation;
                                }
                            } else if (facing == CAMERA_FACING_FRONT) { // 前置摄像头（正面）
                                mCameraIds[CAMERA_TYPE_FRONT] = i;
                                mCameraOrientations[CAMERA_TYPE_FRONT] = orientation;
                                if (mCameraCount == 1) { // 只有一个摄像头时，前后置共用同一个
                                    mCameraIds[CAMERA_TYPE_BACK] = i;
                                    mCameraOrientations[CAMERA_TYPE_BACK] = orientation;
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            } else {
                // Without multi-camera APIs, both types use camera 0 with an assumed 90-degree
                // orientation.
                mCameraCount = 1;
                mCameraIds = new int[2];
                mCameraOrientations = new int[2];
                mCameraIds[CAMERA_TYPE_BACK] = 0;
                mCameraOrientations[CAMERA_TYPE_BACK] = 90;
                mCameraIds[CAMERA_TYPE_FRONT] = 0;
                mCameraOrientations[CAMERA_TYPE_FRONT] = 90;
            }

        }
    }

    @SuppressWarnings("deprecation")
	private void startCameraFocus() {
        // Shows the focusing icon; endCameraFocus swaps it to the focused icon.
        if (null != cameraFocus) {
            cameraFocus.setVisibility(View.VISIBLE);
            cameraFocus.setImageResource(R.drawable.camera_focusing);
        }
    }

    @SuppressWarnings("deprecation")
	private void endCameraFocus() {
        // Shows the focused icon and hides it after 500 ms.
        if (null != cameraFocus) {
            cameraFocus.setImageResource(R.drawable.camera_focused);

            TimerUtil.startTimer(500, new Runnable() {
                public void run() {
                    if (null != cameraFocus) {
                        cameraFocus.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Reads a Y plane of width*height bytes followed by interleaved chroma at half resolution, V
     * before U. Each row j reads chroma row j >> 1, and even columns load a new pair, so each 2x2
     * block shares one pair. For example, width 4 and height 2 give frameSize 8, and both rows
     * read chroma from offset 8.
     */
    void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {  
        final int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = yuv420sp[yp] & 0xff;
                y = y - 16 < 0 ? 0 : y - 16;
                    if ((i & 1) == 0) {
                        v = yuv420sp[uvp++] & 0xff;
                        u = yuv420sp[uvp++] & 0xff;
                        v = v - 128;
                        u = u - 128;
                    }
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);
                // Each channel is clamped to 0..262143, that is 18 bits. The shifts then move bits
                // 10 to 17 of r, g and b into the red, green and blue bytes, under an opaque alpha
                // byte.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
                rgba[yp] = ((0xff<<24) & 0xff000000) | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }  
    }  

    private Bitmap filter(Bitmap bm) {
    	// Wraps the bitmap, runs filter 2 from the controller over it and returns the processed
    	// image; index counts calls from 0 to 9 and wraps.
    	AndroidImage im = new AndroidImage(bm);
        FilterController.getSpecFilter(2).getFilter().process(im);
        Bitmap bmResult = im.getImage();
        ++index;
        if (index > 9) {
        	index = 0;
        }
        return bmResult;
    }

    private final FiltersController FilterController = new FiltersController();

    private class CameraPreviewCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            LogUtils.d("onPreviewFrame");
            if (null != data) {
                final int imageWidth = mCamera.getParameters().getPreviewSize().width ;
                final int imageHeight = mCamera.getParameters().getPreviewSize().height ;
                //处理data
                int [] RGBData = new int[imageWidth*imageHeight];
                //解码成RGB数据
                decodeYUV420SP(RGBData,data,imageWidth,imageHeight);
                //生成相应的Bitmap
                Bitmap bm =  Bitmap.createBitmap(RGBData, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

                bm = filter(bm);
                //显示到surfaceView，当然，也可以进行其他处理
                Canvas canvas = surfaceview.getHolder().lockCanvas();
                canvas.drawBitmap(bm, 0, 0, null);
                surfaceview.getHolder().unlockCanvasAndPost(canvas);

            }
        }

    }

    private int index = 0;

    /**
     * Runs on the camera's callback: the rotation comes from the orientation captured at the tap.
     * Saving runs in a task behind a progress bar; a result of 0 returns the photo, any other
     * result lets the user retry, and an exception in that handling finishes the activity.
     */
    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            final int rotate = cameraHelper.getDegreeToRotate(mCurrentCamera, curOrientation);
            LogUtils.d("rotate: " + rotate);
            TaskUtil.TaskThread runner = TaskUtil.executeProtocol(new SavePictureTask(data, rotate), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int result, HztException exception) {
                    try {
                        closeProgressBar();
                        if (result == 0) {
                            endCamera();
                        } else {
                            savePictureFailed();
                        }
                    } catch (Exception e) {
                        CameraActivity.this.finish();
                        Toast.makeText(CameraActivity.this, R.string.camera_save_picture_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
            startProgressBar(R.string.saving_photo, runner, false);
        }
    };

    /**
     * Decodes the JPEG bytes, rotates them when direct is not 0, writes them again at quality 100
     * to a new photo file and registers it with the album. Every failure becomes an HztException
     * with IMAGE_DECODE_EXCEPTION.
     */
    private class SavePictureTask extends AbstractTask {

        int direct = 0;
        private byte[] data;

        public SavePictureTask(byte[] data, int dir) {
            this.data = data;
            direct = dir;
        }

        @Override
        public void execute() throws Exception {
            picOut = DownloadedImageManager.getInstance().createPhotoFile();

            FileOutputStream outStream = null;
            Bitmap bitmap = null;
            try {
                try {
                    outStream = new FileOutputStream(picOut);
                } catch (Exception e) {
                    throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
                }

                // decodeByteArray returns null for bytes it cannot decode; the null bitmap then
                // fails in compress and is turned into the exception above.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                LogUtils.d("direct: " + direct);
                if (direct != 0) {
                    bitmap = rotatePic(bitmap, direct);
                }

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            } catch (Exception e) {
                throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
            } finally {
                if (null != outStream) {
                    outStream.close();
                }
                if (null != bitmap) {
                    bitmap.recycle();
                }
                data = null;
            }
            
            try {
				ImageUtil.associateImageToAlbum(picOut.getAbsolutePath());
			} catch (IllegalArgumentException e) {
                throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
			} catch (Exception e) {
                throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
			}
        }

        @SuppressWarnings("unused")
		private void writeDataToFile(byte[] data) {
            try {
                FileOutputStream outStream = new FileOutputStream(picOut);
                int offset;
                int leftLen;
                int length;

                offset = 0;
                length = 1024;
                leftLen = data.length;
                while (leftLen > 0) {
                    if (leftLen < length) {
                        length = leftLen;
                    }
                    outStream.write(data, offset, length);
                    leftLen -= length;
                    offset += length;
                }
                outStream.close();

                int orientation = ExifInterface.ORIENTATION_UNDEFINED;
                ExifInterface exif = new ExifInterface(picOut.getAbsolutePath());
                if (direct == 90) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                } else if (direct == 180) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                } else if (direct == 270) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                }

                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();
            } catch (Exception e) {
            }
        }

        private Bitmap rotatePic(Bitmap bitmap, int rotate) {
            // On any exception, or when memory runs out, the original bitmap is returned unrotated
            // and the save goes on.
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            } catch (Exception e) {
                LogUtils.d(e.getMessage());
                LogUtils.d("rotate bitmap fail!");
            } catch (OutOfMemoryError e) {
                LogUtils.d(e.getMessage());
                LogUtils.d("rotate bitmap fail!");
            }
            return bitmap;
        }

    }

}
