/*
 * Lets the user pick up to nine images from the device media store in a grid and returns them as
 * JSON strings under the "com.torlaren.minhang.filter_image_list" extra. The picks also show in a
 * horizontal strip below the grid. Entries that arrive in that same extra are held in
 * mPrevSelected and cannot be toggled from the grid, while new picks live in mCurrentSelected. On
 * the first resume a LoadDataTask scans the media store, rewrites the album table through
 * ImageInfoDao in one transaction, and fills mImageIds for the adapter. Later resumes only reload
 * the album picked in AlbumsListActivity. The confirm button, a single pick returned from
 * FilterImageActivity and an accepted camera result each end in done(), which sets RESULT_OK and
 * finishes.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.gallery.helper.ImageCommon;
import com.torlaren.minhang.gallery.util.BitmapManager;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ImageInfoDao;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.entity.ImageInfo;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ImageAdapter;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The screen keeps its selection in two lists: mPrevSelected for entries handed in by the caller
 * and mCurrentSelected for picks made here. Both count toward MAX_SELECT_COUNT and both go into
 * the result.
 */
public class ImageSelectActivity extends BaseActivity {

    /**
     * Confirm button; updateButtonUI sets its label from the combined size of both selection
     * lists.
     */
    private Button              mButton;
    /**
     * Picks made on this screen. Grid taps toggle them, and the strip and the adapter mirror them.
     */
    private List<ImageEntry>    mCurrentSelected    = new ArrayList<ImageEntry>();
    /**
     * Entries received from the caller. Grid taps on them are ignored, but tapping their view in
     * the strip removes them. done() writes them ahead of the new picks.
     */
    private List<ImageEntry>    mPrevSelected       = new ArrayList<ImageEntry>();
    private LayoutInflater      mInflater;
    /**
     * Grid contents written by LoadDataTask.execute and handed to the adapter in the completion
     * callback. After a load, index 0 holds the camera placeholder whose id is -1.
     */
    private List<ImageEntry>    mImageIds           = new ArrayList<ImageEntry>();
    /**
     * Album whose images fill the grid. getThumbnailsPhotosInfo chooses it, or it is looked up by
     * mImageAlbumsName.
     */
    private ImageInfo           mImageInfo;

    private ImageAdapter        mAdapter;

    private SelectedImageContainer mSelectedImageContainer;

    /**
     * Becomes true at the end of LoadDataTask.execute. Until then, onResume runs the full media
     * store scan.
     */
    private boolean             mIsInitial          = false;
    /**
     * Display name of the album picked in AlbumsListActivity. It is also kept in the saved
     * instance state so the same album reloads.
     */
    private String              mImageAlbumsName;

    /**
     * Bundle keys under which onSaveInstanceState stores the album name and both selection lists
     * as JSON strings.
     */
    private static final String SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS = "com.torlaren.minhang.imageselect_activity.bundles.selected_iamges";
    private static final String SAVED_BUNDLE_KEY_EDIT_IAMGEIDS = "com.torlaren.minhang.imageselect_activity.bundles.edit_iamges";
    private static final String SAVED_BUNDLE_KEY_ALBUMS_NAME = "com.torlaren.minhang.imageselect_activity.bundles.albums_name";

    /**
     * Upper limit on mPrevSelected plus mCurrentSelected, enforced by checkSelectedCount.
     */
    public static final int     MAX_SELECT_COUNT = 9;

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        setContentView(R.layout.image_select_activity);
        // Each string is an ImageEntry in JSON form, the same format done() writes back, so a
        // caller can pass the previous result straight in.
        List<String> sIds = this.getIntent().getStringArrayListExtra("com.torlaren.minhang.filter_image_list");
        if (sIds != null && sIds.size() > 0) {
            mPrevSelected.clear();
            for (String id : sIds) {
                ImageEntry savedId = ImageEntry.fromJson(id);
                mPrevSelected.add(savedId);
            }
        }

        TextView titleBar = (TextView) this.findViewById(R.id.title_bar_name);
        titleBar.setText(getResources().getString(R.string.select_photo));

        RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackText = (TextView) findViewById(R.id.back_label_text);
        mBackText.setText("返回");
        mBackContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
        mRightContainer.setVisibility(View.VISIBLE);
        TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
        mRightBtn.setText(getString(R.string.select_albums));

        mRightContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAlbumsActivity();
            }
        });

        mInflater = LayoutInflater.from(this);
        mSelectedImageContainer = new SelectedImageContainer();

        mButton = (Button) findViewById(R.id.btn_sure);
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When nothing was preselected and exactly one image is picked, it goes through
                // FilterImageActivity (REQUEST_FILTER_IMAGE) instead of being returned directly.
                if (mPrevSelected.size() == 0 && mCurrentSelected.size() == 1) {
                    startFilterImageActivity(mCurrentSelected.get(0).originalPath);
                    return;
                }

                done();
            }
        });

        mAdapter = new ImageAdapter(this);
        // The adapter gets the live list here. Later updates hand it fresh copies.
        mAdapter.updateSelectedIds(mCurrentSelected);

        final GridView gridView = (GridView) findViewById(R.id.gv_camera_albums);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // A null item, for example a position outside the loaded images, is ignored.
                ImageEntry selectImageEntry = mAdapter.getItem(pos);

                if (selectImageEntry == null) {
                    return;
                }

                // Non-negative ids are media store images. The negative id is the camera
                // placeholder that LoadDataTask puts at position 0.
                if (selectImageEntry.id >= 0) {
                    boolean delete = false;
                    ImageEntry delIe = null;
                    // Entries passed in by the caller are locked in the grid, so tapping one does
                    // nothing.
                    for (ImageEntry ie : mPrevSelected) {
                        if (ie.id == selectImageEntry.id) {
                            return;
                        }
                    }
                    // Matching is done by id rather than by object, so an entry parsed again from
                    // JSON still toggles off.
                    for (ImageEntry ie : mCurrentSelected) {
                        if (ie.id == selectImageEntry.id) {
                            delete = true;
                            delIe = ie;
                            break;
                        }
                    }
                    if (delete) {
                        mCurrentSelected.remove(delIe);
                        mSelectedImageContainer.removeImageEntry(delIe);
                    } else {
                        // The limit is checked only before adding, so deselecting still works at
                        // the cap. For example, 3 previous plus 6 current gives 9, which shows the
                        // toast and adds nothing.
                        if (checkSelectedCount()) {
                            return;
                        }

                        mCurrentSelected.add(selectImageEntry);
                        mSelectedImageContainer.addImageEntry(selectImageEntry, true);
                    }

                    // A new copy of the selection is passed so the adapter does not share this
                    // list object.
                    mAdapter.updateSelectedIds(new ArrayList<ImageEntry>(mCurrentSelected));
                    // Only the tapped cell is redrawn when its holder is available; otherwise the
                    // whole grid is redrawn.
                    ImageAdapter.Holder holder = (ImageAdapter.Holder) view.getTag();
                    if (holder != null) {
                        holder.setSelected(delete ? false : true);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The camera tile is blocked at the cap because an accepted capture adds one
                    // more entry to mCurrentSelected.
                    if (checkSelectedCount()) {
                        return;
                    }

                    startCameraActivity();
                }
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // During a fling, BitmapManager is told the grid is scrolling. Any other state
                // clears that flag and redraws the grid.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    BitmapManager.getInstance().setScrollState(true);
                } else {
                    BitmapManager.getInstance().setScrollState(false);
                    mAdapter.notifyDataSetChanged();
                }
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Only the album name is read here. The two selection lists are rebuilt in
        // onRestoreInstanceState, which runs after onCreate.
        if (saveBundle != null) {
            mImageAlbumsName = saveBundle.getString(SAVED_BUNDLE_KEY_ALBUMS_NAME);
        }
    }

    /**
     * Returns true and shows a toast when the combined count has reached MAX_SELECT_COUNT. Callers
     * check it only before adding a new image.
     */
    private boolean checkSelectedCount() {
        if (mCurrentSelected.size() + mPrevSelected.size() >= MAX_SELECT_COUNT) {
            activityToast.show(R.string.select_image_more_9, Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume scans the media store. Later resumes only reread the album named by
        // mImageAlbumsName, which REQUEST_SELECT_IMAGE_FROM_ALBUM or restored state may have set.
        if (!mIsInitial) {
            initData();
        } else {
            if (mImageAlbumsName != null) {
                ImageInfo ii = ImageInfoDao.getAlbumsInfoByDispayName(mImageAlbumsName);
                if (ii != null) {
                    mImageInfo = ii;
                    reLoadData();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses BitmapManager work and empties its cache whenever the screen leaves the
        // foreground. Grid cells then load their bitmaps again after returning.
        BitmapManager.getInstance().setPauseWork();
        BitmapManager.getInstance().clearCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the album name and both lists as JSON strings. An empty list is not written, so on
     * restore it stays empty.
     */
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putString(SAVED_BUNDLE_KEY_ALBUMS_NAME, mImageAlbumsName);

            final ArrayList<String> ids = new ArrayList<String>();

            if (mCurrentSelected != null && mCurrentSelected.size() > 0) {
                for (ImageEntry ie : mCurrentSelected) {
                    ids.add(ie.toJson());
                }

                outState.putStringArrayList(SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS, new ArrayList<String>(
                        ids));
            }

            // The buffer is reused for the second list. The current list was stored as a separate
            // ArrayList, so clearing the buffer leaves that saved copy intact.
            ids.clear();

            if (mPrevSelected != null && mPrevSelected.size() > 0) {
                for (ImageEntry ie : mPrevSelected) {
                    ids.add(ie.toJson());
                }

                outState.putStringArrayList(SAVED_BUNDLE_KEY_EDIT_IAMGEIDS, new ArrayList<String>(
                        ids));
            }
        }

        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Both lists are cleared first, so the preselection read from the intent in onCreate
            // is replaced by the saved lists. A missing key therefore leaves that list empty.
            mCurrentSelected.clear();
            mPrevSelected.clear();
            mImageAlbumsName = savedInstanceState.getString(SAVED_BUNDLE_KEY_ALBUMS_NAME);

            List<String> sIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS);

            if (sIds != null && sIds.size() > 0) {
                for (String id : sIds) {
                    ImageEntry ie = ImageEntry.fromJson(id);
                    mCurrentSelected.add(ie);
                }
            }

            sIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_EDIT_IAMGEIDS);

            if (sIds != null && sIds.size() > 0) {
                for (String id : sIds) {
                    ImageEntry savedId = ImageEntry.fromJson(id);
                    mPrevSelected.add(savedId);
                }
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored and the selection stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA_WITH_DATA:
                    if (data != null) {
                        // The camera screen returns the new image as ImageEntry JSON. It is
                        // accepted only when the type matches IMAGE_DEST_SESSION, and the screen
                        // then finishes with it at once. The cap was checked before the camera was
                        // opened.
                        String path = data.getStringExtra("com.torlaren.minhang.yuan.String");
                        int type = data.getIntExtra("com.torlaren.minhang.yuan.Type", -1);

                        if ((path != null && path.length() > 0) && (type == ImageChooseActivity.IMAGE_DEST_SESSION)) {
                            ImageEntry ie = ImageEntry.fromJson(path);
                            mCurrentSelected.add(ie);
                            done();
                        }
                    }
                    break;
                case REQUEST_SELECT_IMAGE_FROM_ALBUM:
                    if (data != null) {
                        // Only the album name is stored here. onResume runs after this result and
                        // reloads that album into the grid.
                        mImageAlbumsName = data.getStringExtra("com.torlaren.minhang.yuan.Object");
                    }
                    break;
                // This path is reached only with nothing preselected and exactly one pick, so the
                // filtered entry replaces that single pick.
                case REQUEST_FILTER_IMAGE:
                    if (data != null) {
                        String path = data.getStringExtra("com.torlaren.minhang.yuan.String");

                        if (path != null && path.length() > 0) {
                            ImageEntry ie = ImageEntry.fromJson(path);
                            mCurrentSelected.clear();
                            mCurrentSelected.add(ie);
                            done();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Back press and the title-bar back button come here: RESULT_CANCELED, and any picks are
     * dropped.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds the result in order: previous entries first, then new picks, each as toJson. For
     * example, 2 previous plus 1 new pick gives a list of 3 strings.
     */
    private void done() {
        Intent intent = new Intent();

        ArrayList<String> ids = new ArrayList<String>();
        for (ImageEntry ie : mPrevSelected) {
            ids.add(ie.toJson());
        }
        for (ImageEntry ie : mCurrentSelected) {
            ids.add(ie.toJson());
        }

        intent.putStringArrayListExtra("com.torlaren.minhang.filter_image_list", ids);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    // ==========================================================================
    // Locals
    // ==========================================================================

    private void initData() {

        TaskUtil.TaskThread mRunnerThread = TaskUtil.executeProtocol(new LoadDataTask(true),
                new TaskUtil.ProtocolCompletion() {

                    public void onComplete(int statusCode, HztException e) {
                        closeProgressLayer();

                        if (mCurrentSelected != null) {
                            mAdapter.updateSelectedIds(new ArrayList<ImageEntry>(mCurrentSelected));
                        }

                        mAdapter.updateImages(mImageIds);
                        mSelectedImageContainer.reload();
                        mAdapter.notifyDataSetChanged();
                    }
                });
        registerThread(mRunnerThread);
        showProgressLayer(getString(R.string.processing_setting_info));
    }

    /**
     * Empties the adapter, then loads the current album without rescanning. The strip is not
     * rebuilt because the selection did not change.
     */
    private void reLoadData() {

        mAdapter.resetImages();
        TaskUtil.TaskThread mRunnerThread = TaskUtil.executeProtocol(new LoadDataTask(false),
                new TaskUtil.ProtocolCompletion() {

                    public void onComplete(int statusCode, HztException e) {
                        closeProgressLayer();

                        if (mCurrentSelected != null) {
                            mAdapter.updateSelectedIds(new ArrayList<ImageEntry>(mCurrentSelected));
                        }

                        mAdapter.updateImages(new ArrayList<ImageEntry>(mImageIds));
                        mAdapter.notifyDataSetChanged();
                    }
                });
        registerThread(mRunnerThread);
        showProgressLayer(getString(R.string.processing_setting_info));
    }

    /**
     * Queries every external image, groups them into albums keyed by name via ImageCommon, and
     * turns each non-empty album into an ImageInfo. Each ImageInfo holds the picture count, the
     * first image's id and path, and every entry as JSON, both as a list in tag and as a JSONArray
     * string in tagString.
     */
    private void getThumbnailsPhotosInfo() throws Exception {
        Cursor cursor = null;
        HashMap<String, LinkedList<ImageEntry>> albums = null;
        LinkedList<ImageInfo> bitmaps = new LinkedList<ImageInfo>();

        try {

            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            albums = ImageCommon.getAllAlbums(cursor);

        } catch (Exception e) {

            // A failed query is only logged. albums stays null, so the stored album table and
            // mImageInfo are left unchanged.
            LogUtils.d("Get cursor failed");

        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (albums != null) {
            for (Map.Entry<String, LinkedList<ImageEntry>> ent : albums.entrySet()) {
                LinkedList<ImageEntry> album = ent.getValue();

                if (album != null && album.size() > 0) {
                    ImageInfo info = new ImageInfo();
                    info.albumsName = ent.getKey();
                    info.picCount = String.valueOf(album.size());
                    info.firstImageId = String.valueOf(album.get(0).id);
                    info.path = album.get(0).originalPath;

                    if (info.firstImageId != null && info.firstImageId.length() > 0) {
                        List<String> list = new ArrayList<String>();

                        for (ImageEntry imageEntry : album) {
                            list.add(imageEntry.toJson());
                        }

                        JSONArray jaArray = new JSONArray(list);
                        info.tagString = jaArray.toString();
                        info.tag = list;
                        bitmaps.add(info);
                    }
                }
            }

            // The album table is replaced inside one transaction. endTransaction in finally
            // commits only if setTransactionSuccessful was reached, so a failing insert also
            // undoes the delete.
            try {
                HztApp.database.beginTransaction();
                ImageInfoDao.deleteAllAlbums();
                ImageInfo cameraAlbum = null;
                for (ImageInfo ii : bitmaps) {
                    ImageInfoDao.insert(ii);
                    // The first album whose first-image path contains a camera folder marker
                    // becomes the default. Otherwise the first album in iteration order of the
                    // HashMap is used, and peekFirst gives null when no album was built.
                    if (cameraAlbum == null
                            && (ii.path.contains("/DCIM/Camera") || ii.path.contains("/DCIM/100ANDR")
                                    || ii.path.contains("/DCIM/100MEDIA") || ii.path
                                    .contains("/Camera"))) {
                        cameraAlbum = ii;
                    }
                }

                mImageInfo = cameraAlbum == null ? bitmaps.peekFirst() : cameraAlbum;

                HztApp.database.setTransactionSuccessful();
            } finally {
                HztApp.database.endTransaction();
            }
        }

    }

    private void startAlbumsActivity() {
        Intent intent = new Intent(ImageSelectActivity.this, AlbumsListActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_IMAGE_FROM_ALBUM);
    }

    /**
     * A null path opens nothing, and the confirm tap then has no effect.
     */
    private void startFilterImageActivity(String imagePath) {
        if (imagePath != null) {
            Intent it = new Intent(ImageSelectActivity.this, FilterImageActivity.class);
            it.putExtra("image_path", imagePath);
            startActivityForResult(it, REQUEST_FILTER_IMAGE);
        }
    }

    /**
     * Opens ImageChooseActivity in camera-only mode with the session destination type. The photo
     * comes back through REQUEST_CAMERA_WITH_DATA in onActivityResult.
     */
    private void startCameraActivity() {
        Intent intent = new Intent(this, ImageChooseActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_SESSION);
        intent.putExtra("com.torlaren.minhang.yuan.flag", false);
        intent.putExtra("com.torlaren.minhang.imagechoose.cameraflag", CameraActivity.FLAG_CAMERA_ONLY);
        startActivityForResultWithTitle(intent, REQUEST_CAMERA_WITH_DATA, curTitle, curTitlePicId);
    }

    /**
     * For example, 2 previous plus 1 new gives select_btn_count formatted with 3. An empty
     * selection shows the plain OK text.
     */
    private void updateButtonUI() {
        int count = mCurrentSelected.size() + mPrevSelected.size();
        if (count > 0) {
            mButton.setText(getString(R.string.select_btn_count, count));
        } else {
            mButton.setText(R.string.common_ok);
        }
    }

    // ==========================================================================
    // Local Class
    // ==========================================================================
    private class SelectedImageContainer {

        private HorizontalScrollView mScrollView;
        private LinearLayout         mContainer;
        /**
         * One view per image id, so adding the same id again reuses the existing view instead of
         * inflating a new one.
         */
        private Map<Long, View>      mViewMap = new HashMap<Long, View>();

        public SelectedImageContainer() {
            mScrollView = (HorizontalScrollView) findViewById(R.id.hsv_parent);
            mContainer = (LinearLayout) findViewById(R.id.ll_container);
        }

        /**
         * A reused view is first detached from its current parent, because Android allows a view
         * only one parent and addView would fail otherwise. It is then appended at the end,
         * followed by an optional scroll to the far right and an update of the button label.
         */
        public void addImageEntry(ImageEntry ie, boolean removable, boolean scrollImmediately) {
            View v = mViewMap.get(ie.id);
            if (v == null) {
                v = getViewForHSV(ie, removable);
                mViewMap.put(ie.id, v);
            } else {
                if (v.getParent() != null) {
                    ViewGroup parent = null;
                    if (v.getParent() instanceof ViewGroup) {
                        parent = (ViewGroup)v.getParent();
                    }
                    if (parent != null) {
                        parent.removeView(v);
                    }
                }
            }
            mContainer.addView(v);
            if(scrollImmediately) {
                mScrollView.fullScroll(View.FOCUS_RIGHT);
            }
            updateButtonUI();

        }

        public void addImageEntry(ImageEntry ie, boolean scrollImmediately) {
            addImageEntry(ie, true, scrollImmediately);
        }

        /**
         * Removes the strip view for that id when one exists. The button label is refreshed in
         * either case.
         */
        public void removeImageEntry(ImageEntry ie) {
            View v = mViewMap.get(ie.id);
            if (v != null) {
                mContainer.removeView(v);
                mViewMap.remove(ie.id);
            }
            updateButtonUI();
        }

        /**
         * Rebuilds the strip from scratch: previous entries first, then new picks, all removable.
         * The scroll happens once at the end instead of once per image.
         */
        private void reload() {
            mContainer.removeAllViews();
            loadImagesForHSV(mPrevSelected, true);
            loadImagesForHSV(mCurrentSelected, true);
            mScrollView.fullScroll(View.FOCUS_RIGHT);
            updateButtonUI();
        }

        private void loadImagesForHSV(List<ImageEntry> images, boolean removable) {
            for (ImageEntry ie : images) {
                addImageEntry(ie, removable, false);
            }
        }

        /**
         * A negative id means the image is not in the media store, so it is loaded from actualPath
         * through ImageLoader. Otherwise the micro thumbnail is fetched from the media store by
         * id, synchronously on this thread.
         */
        private View getViewForHSV(ImageEntry ie, boolean removable) {
            View view = mInflater.inflate(R.layout.selected_image_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_item);

            final long id = ie.id;
            if (id < 0) {
                ImageLoader.load(DownloadedImageManager.getInstance(), ie.actualPath,
                        ImageProtocol.Shrink.THUMBNAIL, imageView, ImageSelectActivity.this);
            } else {
                imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                        id, MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options()));
            }

            view.setTag(ie);
            if (removable) {
                view.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        ImageEntry ie = (ImageEntry) v.getTag();
                        // Removing a caller entry needs no grid refresh, because those entries are
                        // not marked through the adapter. Removing a new pick updates the
                        // adapter's selection and redraws the grid.
                        if (!mPrevSelected.remove(ie)) {
                            mCurrentSelected.remove(ie);
                            mAdapter.updateSelectedIds(mCurrentSelected);
                            mAdapter.notifyDataSetChanged();
                        }

                        mContainer.removeView(v);
                        mScrollView.fullScroll(View.FOCUS_RIGHT);
                        updateButtonUI();
                    }
                });
            }
            return view;
        }
    }

    /**
     * Work run by TaskUtil.executeProtocol. It fills mImageIds from the chosen album, and the
     * completion callbacks in initData and reLoadData then read that list.
     */
    private class LoadDataTask extends AbstractTask {

        private boolean mInit;

        public LoadDataTask(boolean init) {
            mInit = init;
        }

        public void execute() {
            // The scan runs only for the first load. Its exceptions are swallowed, so the grid
            // still gets at least the camera tile.
            if (mInit) {
                try {
                    getThumbnailsPhotosInfo();
                } catch (Exception e) {
                }
            }
            mImageIds.clear();
            // An album picked by name overrides the default chosen by the scan, but only if the
            // table still has it.
            if (mImageAlbumsName != null && mImageAlbumsName.length() > 0) {
                ImageInfo ii = ImageInfoDao.getAlbumsInfoByDispayName(mImageAlbumsName);
                if (ii != null) {
                    mImageInfo = ii;
                }
            }

            if (mImageInfo != null) {
                // Each string in tag is one image's JSON, as written by getThumbnailsPhotosInfo.
                List<String> ids = new ArrayList<String>(mImageInfo.tag);
                for (String idt : ids) {
                    ImageEntry ie = ImageEntry.fromJson(idt);
                    mImageIds.add(ie);
                }
            }

            // Placeholder entry at the head of the grid that opens the camera
            ImageEntry ie = new ImageEntry();
            // The negative id marks this tile for the grid click handler, which opens the camera
            // instead of toggling a selection.
            ie.id = -1;
            ie.originalPath = null;
            mImageIds.add(0, ie);
            // Set even when the scan failed, so later resumes reload by album name instead of
            // scanning again.
            mIsInitial = true;
        };
    }
}
