/*
 * Full-screen viewer for one image named by a URL or local path in the intent. Each onResume runs
 * loadBitmap: local paths and already downloaded images are decoded in the background, scaled to
 * the screen; otherwise downloadImage fetches the file and calls loadBitmap again on success.
 * mLoadSeq lets a decode that finishes after a newer one started be discarded, and onPause clears
 * the view and recycles the bitmap, so it is decoded again on return. ViewOnTouchListener turns
 * touches into a drag, a pinch zoom, or a plain tap that lets the view's click listener close the
 * activity.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.BitmapUtil;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.ZoomImageView;

public class PhotoViewActivity extends BaseActivity {

  /**
   * Shared by all instances; maps a URL and shrink level to a cached file path.
   */
  private static ImageManager mImageManager = DownloadedImageManager.getInstance();
  private ZoomImageView mZoomImageView;
  private String mImageUrl;
  private ProgressBar mProgressBar;
  private Bitmap mBitmap;
  private ImageProtocol.Shrink mShrink = ImageProtocol.Shrink.ORIGINAL;
  /**
   * Download error code that gets a toast instead of onException.
   */
  private static final int ERROR_FAILED_TO_DECODE = 120001;
  /**
   * True from a finger down until a move of 6 px or more, a second finger, or the up; onTouch
   * returns its negation so a tap falls through to the click listener.
   */
  private boolean needClick = false;
  /**
   * Incremented by each decode; a completion whose seq no longer matches is stale.
   */
  private int mLoadSeq = 0;

  @Override
  public void onCreate(Bundle saveBundle) {
    super.onCreate(saveBundle);
    setContentView(R.layout.photoview_activity);
    if (!mInitViewFail) {
      mImageUrl = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");
      if (mImageUrl == null || mImageUrl.length() <= 0) {
        finish();
      }
      else {
        mZoomImageView = (ZoomImageView) findViewById(R.id.photo_view);
        mProgressBar = (ProgressBar) findViewById(R.id.photo_view_progressbar);
      }
    }
  }

  @Override
  protected void onPause() {

    // The view drops the bitmap before it is recycled, so it never draws a recycled bitmap.
    mZoomImageView.setImageBitmap(null);
    BitmapUtil.recycleBitmap(mBitmap);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadBitmap();
  }

  private boolean isLocalFile(String url) {
    // Any string beginning with "http", https included, counts as remote; everything else is
    // treated as a file path.
    if (url.startsWith("http")) {
      return false;
    }
    else {
      return true;
    }
  }

  private void loadBitmap() {
    String path;
    if (!isLocalFile(mImageUrl)) {

      /* Downloaded image path. */
      path = mImageManager.getImagePathIfExist(mImageUrl, mShrink);
      // Not cached yet: download first; downloadImage calls back into loadBitmap when done.
      if (path == null) {
        downloadImage();
        return;
      }
    }
    else {

      /* Local file. */
      path = mImageUrl;
    }
    loadLocalBitmap(path);
  }

  private void loadLocalBitmap(final String filePath) {
    /* Get physical dimensions of screen. */
    DisplayMetrics dm = getResources().getDisplayMetrics();
    final int width = dm.widthPixels;
    final int height = dm.heightPixels;
    // One-element array lets the background task hand its bitmap to the completion.
    final Bitmap[] decoded = new Bitmap[1];
    final int seq = ++mLoadSeq;
    TaskUtil.executeProtocol(new AbstractTask() {

      @Override
      public void execute() throws Exception {
        decoded[0] = BitmapUtil.decodeFile(filePath, width, height);
        if (decoded[0] == null) {
          throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
        }
      }
    }, new TaskUtil.ProtocolCompletion() {

      @Override
      public void onComplete(int errorCode, HztException exception) {
        // E.g. two quick resumes start seq 1 and 2; completion 1 sees mLoadSeq 2 and recycles its
        // own bitmap.
        if (seq != mLoadSeq) {
          BitmapUtil.recycleBitmap(decoded[0]);
          return;
        }
        mProgressBar.setVisibility(View.GONE);
        // A bitmap decoded after the activity stopped showing is recycled instead of displayed.
        if (!isShowing()) {
          BitmapUtil.recycleBitmap(decoded[0]);
        }
        else if (errorCode == 0) {
          mBitmap = decoded[0];
          zoomImageViewInit();
        }
        else if (errorCode == HztException.STATUS_CANCELED) {
          finish();
        }
        else {
          onException(errorCode, exception, R.string.photo_viewer_loading_failure);
        }
      }
    });
    mProgressBar.setVisibility(View.VISIBLE);
  }

  private void zoomImageViewInit() {
    int statusHeight = ViewUtils.getStatusBarHeight();
    DisplayMetrics dm = getResources().getDisplayMetrics();
    final int screenWidth = dm.widthPixels;
    // Usable height excludes the status bar.
    final int screenHeight = dm.heightPixels - statusHeight;

    mZoomImageView.setScreenSize(this, screenWidth, screenHeight, mBitmap);
    mZoomImageView.setOnTouchListener(new ViewOnTouchListener(0, 0));
    mZoomImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  public class ViewOnTouchListener implements View.OnTouchListener {
    private final int NONE = 0;
    private final int DRAG = 1;
    private final int ZOOM = 2;
    int mode = NONE;// 记录当前图片将要进入的mode。
    int mStartX = 0;
    int mStartY = 0;
    /**
     * Counts finger lifts during a zoom; the gesture ends only on the second lift.
     */
    private int upCount = 0;

    public ViewOnTouchListener(int width, int height) {
      upCount = 0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          mode = DRAG;
          mStartX = (int) event.getX();
          mStartY = (int) event.getY();

          mZoomImageView.init(event);
          needClick = true;
          break;
        case MotionEvent.ACTION_POINTER_2_DOWN:
          mode = ZOOM;
          needClick = false;
          mZoomImageView.getOldDist(event);
          break;
        case MotionEvent.ACTION_MOVE:
          if (mode == DRAG) {
            int moveX = (int) event.getX();
            int moveY = (int) event.getY();
            // Moves under 6 px on both axes count as jitter: no drag, and the touch can still be a
            // tap.
            if (Math.abs(moveX - mStartX) < 6 && Math.abs(moveY - mStartY) < 6) {
              break;
            }
            mZoomImageView.cancelLongPress();
            mZoomImageView.drag(event);
            needClick = false;
          }
          else if (mode == ZOOM) {
            mZoomImageView.cancelLongPress();
            mZoomImageView.zoom(event);
            needClick = false;
          }
          break;
        case MotionEvent.ACTION_UP:
          upCount++;
          mStartX = 0;
          mStartY = 0;
          // A tap returns false so the view's click handling runs, and onClick finishes the
          // activity.
          if (needClick) {
            needClick = false;
            return false;
          }
          // During a zoom the first lift falls through to update and returns true; the second lift
          // updates, resets mode and the count.
          if (mode == ZOOM) {// 如果双指在缩放，则
            if (upCount > 1) {
              mZoomImageView.update(mode);// 更新图像。
              mode = NONE;
              upCount = 0;
              break;
            }
          }
          else if (mode == DRAG) {
            upCount = 0;
          }
          mZoomImageView.update(mode);// 更新图像。
          return true;

        default:
          break;
      }
      return !needClick;
    }
  }

  /**
   * 当点击返回键的时候，关闭页面
   * 
   * @see android.app.Activity#onBackPressed()
   */
  @Override
  public void onBackPressed() {
    finish();
  }

  /**
   * 动画效果
   * 
   * @see android.app.Activity#finish()
   */
  @Override
  public void finish() {
    super.finish();
    /* Animation of exiting. */
    overridePendingTransition(0, R.anim.anim_photoview_zoom_exit);
  }

  private void downloadImage() {
    TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
        new ImageProtocol(DownloadedImageManager.getInstance(), mImageUrl, mShrink, null),
        new TaskUtil.ProtocolCompletion() {

          @Override
          public void onComplete(int errorCode, HztException exception) {
            if (errorCode == 0) {
              loadBitmap();
            }
            else {
              if (errorCode == HztException.STATUS_CANCELED) {
                // On cancel the cached file for this URL is deleted if present, so a later
                // loadBitmap downloads again instead of decoding it.
                String filePath = mImageManager.getImagePathIfExist(mImageUrl, mShrink);
                if (filePath != null && FileUtil.fileExists(filePath)) {
                  FileUtil.fileDelete(filePath);
                }
              }
              else if (errorCode == ERROR_FAILED_TO_DECODE) {
                activityToast.show(R.string.photo_viewer_loading_failure, Toast.LENGTH_LONG);
              }
              else {
                onException(errorCode, exception, R.string.photo_viewer_loading_failure);
              }
              mProgressBar.setVisibility(View.GONE);
              // Every failed download closes the viewer after reporting.
              finish();
            }
          }
        });

    this.registerThread(thread);
    mProgressBar.setVisibility(View.VISIBLE);
  }

}
