/*
 * Lets the user pick a cover picture from a horizontal strip of system covers and either returns
 * the chosen URL to the caller or saves it to the server as a profile cover. On start,
 * refreshCovers loads the cover list on a background task (running InitialProtocol first if the
 * local store is empty) and fetches missing thumbnails. Its completion callback then wires the
 * adapter and listeners and shows the first cover. Tapping an item calls setCoverBitmap, which
 * fills coverView from cache and may download a larger copy. The mode is picked by two intent
 * extras, and the action button ends the screen in one of two ways.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.PictureDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Picture;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.InitialProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.system.SystemImageManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.HorizontalListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.List;

public class SystemCoversActivity extends BaseActivity {

    private HorizontalListView mGallery;

    private List<Picture> mCovers;
    /**
     * Set by every setCoverBitmap call. It stays null until the first cover is shown, and it is
     * what the done button returns or submits.
     */
    private String coverUrl; // 当前选择的封面
    private ImageView coverView;

    /**
     * 能否通过 intent 来传递 url
     */
    private boolean isNeedUrlCallBack = false;
    /**
     * 修改封面时用到的成员id，此项为空，表示当前用户为操作对象
     */
    private String mUserId;
    /**
     * Computed once in setGallery and read by setCoverBitmap and ImageAdapter.getView to size the
     * strip and its thumbnails.
     */
    private int distance = 0; // 封面下方剩余给Gallery的高度

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 从xml中获取View
        setContentView(R.layout.system_cover_activity);
        // Returns early when mInitViewFail is set, so none of the views below are looked up.
        if (mInitViewFail)
            return;
        // 提取附加信息
        Bundle extras = getIntent().getExtras();
        // Without extras, the screen stays in submit mode and edits the current user's cover.
        if (extras != null) {
            isNeedUrlCallBack = extras.getBoolean("com.torlaren.minhang.yuan.flag");
            mUserId = extras.getString("com.torlaren.minhang.yuan.String");
        }

        curTitle = getString(R.string.system_cover);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
        titleBar.setTitleActionBar(1, preTitle,
                preTitlePicId, curTitle, 0,
                getString(R.string.common_done), 0);

        titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton btnClicked) {
                switch (btnClicked) {
                    case LEFT:
                        SystemCoversActivity.this.onBackPressed();
                        break;
                    // The done button returns coverUrl to the caller when the flag extra was true;
                    // otherwise it submits coverUrl as a profile change.
                    case RIGHT:
                        if (isNeedUrlCallBack) {
                            // 如果需要获取所选封面的地址，则跳转回上一个界面
                            Intent intent = new Intent();
                            intent.putExtra("com.torlaren.minhang.yuan.String", coverUrl);
                            SystemCoversActivity.this.setResult(Activity.RESULT_OK, intent);
                            SystemCoversActivity.this.finish();
                        } else {
                            // 需要立刻提交到服务器保存
                            submitProfile();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        coverView = (ImageView) findViewById(R.id.cover);

        // setGallery must run before refreshCovers so that distance is known when items are first
        // sized and the first cover is shown.
        setGallery();
        refreshCovers();
    }

    /**
     * Called only from the refreshCovers completion, after the adapter is set, because the click
     * handler indexes into mCovers.
     */
    private void setListener() {
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                setCoverBitmap(mCovers.get(position).url);
            }
        });

        mGallery.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
                // A scroll state of 0 is AbsListView.SCROLL_STATE_IDLE, so this fires only when
                // scrolling stops and the gallery's isUp flag is set. It passes the first visible
                // position to loadImageBitmapAdvance.
                if (mGallery.isUp && i == 0) {
                    loadImageBitmapAdvance(mGallery.getFirstVisiblePosition());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Number of positions before the given position, and also after the visible children, that the
     * advance task's loop covers.
     */
    private static final int LOAD_BITMAP_ADVANCE_COUNT = 10;
    private class LoadBitmapAdvanceTask extends AbstractTask {
        private final int position;

        public LoadBitmapAdvanceTask(int pos) {
            this.position = pos;
        }

        @Override
        public void execute() throws Exception {
            for (int i = position - LOAD_BITMAP_ADVANCE_COUNT; i < position
                    + LOAD_BITMAP_ADVANCE_COUNT + mGallery.getChildCount(); i++) {
                if (position < mGallery.getAdapter().getCount() && position >= 0) {

                }
            }
        }
    }

    /**
     * Shows the cover for url at MEDIUM size when cached. Otherwise it shows the THUMBNAIL and
     * downloads MEDIUM in the background if no MEDIUM file exists. If neither bitmap can be
     * produced, it shows the out-of-memory message. coverUrl is updated first so later download
     * callbacks can tell whether this URL is still selected.
     */
    private void setCoverBitmap(final String url) {
        coverUrl = url;
        // CENTER_CROP is used only when less than 80dp is left below the cover. For example, at 3x
        // density the limit is 240px.
        if (distance < ViewUtils.dipToPx(SystemCoversActivity.this, 80)) {
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        Bitmap bitmap = SystemImageManager.getInstance().getImageForImageView(url, ImageProtocol.Shrink.MEDIUM, coverView);
        if (bitmap != null) {
            coverView.setImageBitmap(bitmap);
        } else {
            bitmap = SystemImageManager.getInstance().getImageForImageView(url, ImageProtocol.Shrink.THUMBNAIL, coverView);
            if (bitmap != null) {
                coverView.setImageBitmap(bitmap);
                String cachePath = SystemImageManager.getInstance().getImagePathIfExist(url, ImageProtocol.Shrink.MEDIUM);
                // 如果大图没有缓存，下载
                if (cachePath == null)
                    downloadAndDisplayCover(url);
            } else {
                // OOM
                activityToast.show(getResources().getString(R.string.err_out_of_memory), Toast.LENGTH_LONG);
            }
        }

    }

    /**
     * Fetches the MEDIUM image and, on completion, redraws coverView only if url is still the
     * selected cover. A slow download for an older selection therefore cannot overwrite a newer
     * one. The result code is not checked; the bitmap is re-read from the image manager and
     * skipped if null.
     */
    private void downloadAndDisplayCover(final String url) {
        TaskUtil.executeProtocol(new ImageProtocol(SystemImageManager.getInstance(), url, ImageProtocol.Shrink.MEDIUM),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int resultCode, HztException ex) {
                        if (coverUrl.equals(url)) {
                            Bitmap bitmap = SystemImageManager.getInstance().getImageForImageView(url, ImageProtocol.Shrink.MEDIUM, coverView);
                            if (bitmap != null) {
                                coverView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
    }

    /**
     * Runs a LoadBitmapAdvanceTask for position on a task thread with no completion callback and
     * without registering the thread.
     */
    private void loadImageBitmapAdvance(int position) {
        LoadBitmapAdvanceTask task = new LoadBitmapAdvanceTask(position);
        TaskUtil.executeProtocol(task, null);
    }

    /**
     * Walks mCovers on a task thread and downloads, one at a time, each THUMBNAIL that has no
     * cached file. The thread is registered with the activity; its completion does nothing.
     */
    private void prepareThumbnails() {
        TaskUtil.TaskThread ts = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                for (Picture cover : mCovers) {
                    String url = cover.url;
                    String cachePath = SystemImageManager.getInstance()
                            .getImagePathIfExist(url, ImageProtocol.Shrink.THUMBNAIL);
                    if (cachePath == null) {
                        ImageProtocol protocol = new ImageProtocol(SystemImageManager.getInstance(), url, ImageProtocol.Shrink.THUMBNAIL);
                        protocol.execute();
                    }
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, HztException ex) {
            }
        });
        this.registerThread(ts);
    }

    /**
     * Runs on a task thread. The covers are read from PictureDao and, if none exist,
     * InitialProtocol is executed synchronously before reading them again. Any missing thumbnails
     * are then downloaded. mCovers is written here and read by the completion callback and the
     * adapter.
     */
    private void refreshCovers() {
        // 获取封面，若为空则同步
        AbstractTask task = new AbstractTask() {
            @Override
            public void execute() throws Exception {
                mCovers = PictureDao.getAllCovers();
                if (mCovers == null || mCovers.size() <= 0) {
                    new InitialProtocol().execute();
                }
                mCovers = PictureDao.getAllCovers();

                if (mCovers != null) {
                    for (Picture cover : mCovers) {
                        String url = cover.url;
                        String cachePath = SystemImageManager.getInstance().getImagePathIfExist(url, ImageProtocol.Shrink.THUMBNAIL);
                        if (cachePath == null) {
                            ImageProtocol protocol = new ImageProtocol(SystemImageManager.getInstance(),
                                    url, ImageProtocol.Shrink.THUMBNAIL);
                            protocol.execute();
                        }
                    }
                }
            }
        };

        TaskUtil.TaskThread ts = TaskUtil.executeProtocol(task,
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(final int resultCode,
                            HztException ex) {
                        // On success with no covers, the activity just finishes. Otherwise the
                        // first cover is shown and preloading starts from position 0. On failure,
                        // the error is reported with get_system_cover_failed and the activity
                        // finishes.
                        if (resultCode == 0) {
                            if (null == mCovers
                                    || mCovers.size() <= 0) {
                                finish();
                            } else {
                                // 初始化Gallery
                                ImageAdapter adapter = new ImageAdapter();
                                mGallery.setAdapter(adapter);
                                setListener();
                                setCoverBitmap(mCovers.get(0).url);
                                loadImageBitmapAdvance(0);
                                prepareThumbnails();
                            }
                            closeProgressBar();
                        } else {
                            closeProgressBar();
                            onException(resultCode, ex,
                                    R.string.get_system_cover_failed);
                            finish();
                        }
                    }
                });
        // The progress bar is tied to the task thread ts, and the thread is registered with the
        // activity after it.
        startProgressBar(R.string.processing_get_system_cover, ts);
        registerThread(ts);
    }

    /**
     * A cover change for another member is sent only when mUserId is non-empty and differs from
     * the current profile id. Otherwise the single-argument protocol changes the current user's
     * cover. On success, coverUrl is returned to the caller and the activity finishes. On failure,
     * a toast is shown and the screen stays open so the user can retry.
     */
    private void submitProfile() {
        Profile mProfile = ProfileDao.getCurrent();
        ProfileProtocol protocol = null;
        if (mUserId != null && mUserId.length() > 0 && !mUserId.equals(mProfile.id) ) {// 为他人添加或修改
            protocol = ProfileProtocol.getChangeCoverProtocol(coverUrl, mUserId);
        } else {
            protocol = ProfileProtocol.getChangeCoverProtocol(coverUrl);
        }
        TaskUtil.TaskThread ts = TaskUtil.executeProtocol(protocol, 
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int resultCode, HztException ex) {
                        closeProgressBar();
                        if (resultCode == 0) {
                                Intent intent = new Intent();
                                intent.putExtra("com.torlaren.minhang.yuan.String", coverUrl);
                                setResult(Activity.RESULT_OK, intent);
                                SystemCoversActivity.this.finish();

                           
                        } else {
                            activityToast.show(R.string.photo_upload_failed,
                                    Toast.LENGTH_LONG);
                        }
                    }
                });
        startProgressBar(R.string.photo_uploading_cover, ts);
        registerThread(ts);
    }

    /**
     * distance is the screen height minus a 44dp bar, the status bar and the screen width. For
     * example, 1920 − 132 − 72 − 1080 = 636 on a 1080×1920 screen at 3x density with a 72px status
     * bar.
     */
    private void setGallery() {
        // 初始化Gallery的高度。
        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        distance = height - ViewUtils.dipToPx(this, 44)
                - ViewUtils.getStatusBarHeight() - width;

        mGallery = (HorizontalListView) findViewById(R.id.gallery);
        ViewGroup.LayoutParams params = mGallery.getLayoutParams();
        // The layout height is changed only when it exceeds distance, and then it is set to the
        // larger of 80dp and distance. With distance 636 it becomes 636. With distance 100 and
        // density 3 it becomes 240, so the strip never drops below 80dp.
        if (params != null && distance < params.height) {
            int need = ViewUtils.dipToPx(SystemCoversActivity.this, 80);
            params.height = need < distance ? distance : need;
            mGallery.setLayoutParams(params);
        }
    }

    /**
     * Backed directly by mCovers, which must be non-null before the adapter is attached. getItem
     * returns the cover URL string rather than the Picture.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCovers.size();
        }

        @Override
        public Object getItem(int position) {
            return mCovers.get(position).url;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused; a new row is inflated from the application context only
            // when convertView is null.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater
                        .from(HztApp.context);
                view = inflater.inflate(
                        R.layout.system_cover_image_item, parent, false);
            }
            if (view != null) {
                ImageView iv = (ImageView) view
                        .findViewById(R.id.image_item);
                // 进行变形
                ViewGroup.LayoutParams param = iv.getLayoutParams();
                // Applies the same rule as setGallery to each thumbnail: max(80dp, distance), made
                // square by copying the height into the width. It runs only when the layout height
                // exceeds distance.
                if (param != null && distance < param.height) {
                    int need = ViewUtils.dipToPx(
                            SystemCoversActivity.this, 80);
                    param.height = need < distance ? distance : need;
                    param.width = param.height;
                    iv.setLayoutParams(param);
                }

                // Loads the THUMBNAIL for this row's URL into iv through ImageLoader, passing this
                // activity and the value -2.
                ImageLoader.load(SystemImageManager
                        .getInstance(), (String) getItem(position),
                        ImageProtocol.Shrink.THUMBNAIL, iv,
                        SystemCoversActivity.this, -2);

            }

            return view;
        }

    }
}
