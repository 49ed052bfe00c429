/*
 * Shows a swipeable full-screen pager over photo URLs passed in the intent, or over a single URL,
 * and lets the viewer save, delete, or apply the current photo as icon or cover. onCreate reads
 * the extras, builds the title bar and bottom toolbar through setTitleAndBottomTool, then wires
 * the pager. Page changes update mFocusIndex and mImageUrl, which every button action reads.
 * Successful deletes remove the same index from the URL, id and creation-time lists and record the
 * URL. finish returns those deleted URLs with type 1, while a completed set returns type 2.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AlbumProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.ui.widget.galleryWidget.FilePagerAdapter;
import com.torlaren.minhang.yuan.ui.widget.galleryWidget.GalleryCache;
import com.torlaren.minhang.yuan.ui.widget.galleryWidget.GalleryViewPager;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.views.ImageViewLongClickListener;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mType decides behaviour throughout: 6 hides the bottom toolbar and always allows deleting, 1
 * maps to the "icon" action and 5 to the "cover" action, and saving also accepts 0.
 */
public class GalleryCoverIconActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private String mImageUrl;
    private GalleryViewPager mViewPager;
    FilePagerAdapter mPagerAdapter;
    private int mType;
    /**
     * Parallel to mPhotoIds and mPhotoCreateAts by index. When only a single URL was passed, the
     * other two lists stay null.
     */
    private List<String> mPhotoUrls;
    private List<String> mPhotoIds;
    private List<String> mPhotoCreateAts;
    private String mOwnerId;
    private User mUser;
    /**
     * Index of the visible page, shared as the index into all three photo lists.
     */
    private int mFocusIndex = 0;
    /**
     * URLs removed from the album during this session, handed back to the caller in finish.
     */
    private ArrayList<String> mDeletedUrls = new ArrayList<String>();
    Button mDeletePhoto;
    Button mUseBtn;
    TextView mTitleName;

    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        setContentView(R.layout.gallery_cover_icon_activity);
        // Skips all setup when the base activity reports the layout failed to initialise.
        if (mInitViewFail)
            return;
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            mImageUrl = bundle.getString("com.torlaren.minhang.yuan.String");
            mType = bundle.getInt("com.torlaren.minhang.yuan.Type");
            mPhotoUrls = bundle.getStringArrayList("photos");
            mPhotoIds = bundle.getStringArrayList("photoIds");
            mPhotoCreateAts = bundle.getStringArrayList("photoCreateAt");
            mOwnerId = bundle.getString("com.torlaren.minhang.medal_grid.student_id");
            // Defaults to the first photo when no index is supplied.
            mFocusIndex = bundle.getInt("index", 0);
        }

        // With nothing to display the activity closes. Setup lives in the else branch, so no view
        // work runs after finish.
        if(mImageUrl == null && (mPhotoUrls == null || mPhotoUrls.size() == 0)){
            finish();
        }else {
            // Wraps a lone URL in a one-element list so the pager and the "1/1" title work the
            // same way as for an album.
            if(mPhotoUrls == null){
                mPhotoUrls = new ArrayList<String>();
                mPhotoUrls.add(mImageUrl);
            }
            setTitleAndBottomTool();

            mPagerAdapter = new FilePagerAdapter(this, mPhotoUrls);
            mPagerAdapter.setOnImageViewAction(new FilePagerAdapter.onImageViewAction() {
                @Override
                public boolean onAction(View v) {
                    return true;
                }

                @Override
                public void onClickAction(View v) {
                }
            });
            setDeleteButtonEnable();
            mViewPager = (GalleryViewPager)findViewById(R.id.viewer);
            mViewPager.setOffscreenPageLimit(0);
            mViewPager.setAdapter(mPagerAdapter);
            // Opens on the page chosen by the caller.
            mViewPager.setCurrentItem(mFocusIndex);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the focus index and current URL in step with the visible page, since
                    // the delete, save and set actions read them.
                    mFocusIndex = position;
                    mImageUrl = mPhotoUrls.get(mFocusIndex);
                    setDeleteButtonEnable();
                    updateTitleText();
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
        }
    }


    private void setDeleteButtonEnable(){
        // Looks up the owner locally first. If the owner is absent and an id is known, the user is
        // fetched in the background, and the button state is only updated once that fetch
        // completes.
        mUser = UserDao.getUserByID(mOwnerId);
        if(mUser == null){
            if(mOwnerId != null){
                TaskUtil.executeProtocol(new AbstractTask() {

                    @Override
                    public void execute() throws Exception {
                        Set<String> users = new HashSet<String>();
                        users.add(mOwnerId);
                        UserProtocol.fetchUsers(users, true);
                    }
                }, new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int code, HztException exception) {
                        // Re-reads after the fetch. If the user is still missing, canDeleteImage
                        // returns false unless mType is 6.
                        mUser = UserDao.getUserByID(mOwnerId);
                        // the delete button only exists when the bottom tool bar is shown
                        if(mDeletePhoto != null){
                            mDeletePhoto.setClickable(canDeleteImage());
                            mDeletePhoto.setEnabled(canDeleteImage());
                        }
                    }
                });
            }
        }else if(mDeletePhoto != null){
            mDeletePhoto.setClickable(canDeleteImage());
            mDeletePhoto.setEnabled(canDeleteImage());
        }
    }

    /**
     * Type 6 is always deletable. Otherwise the owner must be known, and the photo must not be the
     * owner's current icon (type 1) or current cover (type 5). For example, with type 1 and
     * mUser.icon equal to mImageUrl, this returns false.
     */
    private boolean canDeleteImage() {
        if(mType == 6)
            return true;
        return mUser != null && !(mType == 1
                && mUser.icon != null && mUser.icon.equals(mImageUrl))
                && !(mType == 5
                && mUser.cover != null && mUser.cover.equals(mImageUrl));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmaps held by the shared gallery cache when the viewer goes away.
        GalleryCache.getInstance().releaseBitmap();;
    }

    @Override
    public void finish() {
        // The result is set only when something was deleted. If a set already stored type 2,
        // deletions made in the same session replace it with type 1 and the URL list.
        if(mDeletedUrls != null && mDeletedUrls.size() > 0){
            Intent resIntent = new Intent();
            resIntent.putExtra("com.torlaren.minhang.yuan.Object", mDeletedUrls);
            resIntent.putExtra("com.torlaren.minhang.yuan.Type", 1);
            setResult(RESULT_OK, resIntent);
        }
        super.finish();
        // Plays the zoom-out exit animation in place of the default transition.
        overridePendingTransition(0, R.anim.anim_photoview_zoom_exit);
    }

    /**
     * The file name is a type-based prefix (or the file id from the URL for type 0) followed by
     * the focused photo's creation time. Any other type throws HztException.
     */
    private void saveOriginalImage(View v, String url) {
        if(url != null){
            String pictureName = "";
            if(mType == 5){
                pictureName = "COVER_";
            }else if(mType == 1){
                pictureName = "ICON_";
            }else if(mType == 0){
                pictureName = StringUtil.getFileIDFromUrl(url);
            }else{
                throw new HztException(HztException.UNKNOWN_ERROR, "type is error");
            }
            pictureName = pictureName + mPhotoCreateAts.get(mFocusIndex);
            // Reuses the long-click save flow by calling its onLongClick directly with the current
            // URL and the built name.
            ImageViewLongClickListener longClickListener = new ImageViewLongClickListener(this, 2, mImageUrl, pictureName);
            longClickListener.onLongClick(v);
        }

    }

    private void setTitleAndBottomTool(){
        // preTitlePicId is a field inherited from BaseActivity.
        if(mType == 6)
            preTitlePicId = R.drawable.ic_homepage;

        RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);


        mBackContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitleName = (TextView) findViewById(R.id.title_bar_name);

        mUseBtn = (Button) findViewById(R.id.send_btn);
        mUseBtn.setText("使用");
        mUseBtn.setVisibility(View.VISIBLE);
        mUseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    showDialogForSetPhoto();
                }catch(Exception e) {

                }
            }
        });

        updateTitleText();
        LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.bottom_tool);

        if(mType == 6) {
            bottomLayout.setVisibility(View.GONE);
        }else {
            bottomLayout.setVisibility(View.VISIBLE);
            mDeletePhoto = (Button)findViewById(R.id.set_photo);
            Profile profile = ProfileDao.getCurrent();
            // The delete button is wired only when the current profile is the owner or is in
            // charge of the owner. Otherwise it is hidden but still assigned, so
            // setDeleteButtonEnable keeps toggling it.
            if(profile.isChargeOf(mOwnerId) || profile.id.equals(mOwnerId)){
                mDeletePhoto.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        try{
                            showDialogForDeleteAlbumPhoto();
                        }catch(Exception e) {}
                    }

                });

            } else {
                mDeletePhoto.setVisibility(View.GONE);
            }

            Button savePhoto = (Button)findViewById(R.id.save_photo);
            savePhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveOriginalImage(v, mImageUrl);
                }
            });
        }

        // Evaluates the delete state now that mDeletePhoto has been assigned, or left null for
        // type 6.
        setDeleteButtonEnable();

    }

    private void updateTitleText() {
        // Shows a one-based position, e.g. focus index 2 of five photos reads "3/5".
        mTitleName.setText(String.valueOf(mFocusIndex + 1) +"/" + mPhotoUrls.size());
    }

    private void showDialogForSetPhoto(){
        int titleResId;
        // Any type other than 1 gets the cover prompt text.
        if(mType == 1) {
            titleResId = R.string.photo_view_set_as_icon;
        }else {
            titleResId = R.string.photo_view_set_as_cover;
        }
        String title = "提示";
        String des = getString(titleResId);
        UiUtils.showDialog(this, title, des, R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {

            @Override
            public void onDialogClick(int nButtonId) {

                // Only a click reporting button id -1 proceeds. The HztException thrown by
                // setPhoto for other types is swallowed here.
                if (nButtonId == -1) {
                    try{
                        setPhoto();
                    }catch(HztException e) {}
                }
            }
        });
    }
    private void showDialogForDeleteAlbumPhoto(){
        String title = "提示";
        String des = getString(R.string.photo_delete_from_album_confirm);
        UiUtils.showDialog(this, title, des, R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {

            @Override
            public void onDialogClick(int nButtonId) {

                if (nButtonId == -1) {
                    deletePhoto();
                }
            }
        });
    }

    private void setPhoto() {
        String action;
        int processId;
        if(mType == 1) {
            action = "icon";
            processId = R.string.photo_setting_icon;
        } else if(mType == 5) {
            action = "cover";
            processId = R.string.photo_setting_cover;
        } else {
            throw new HztException(HztException.UNKNOWN_ERROR, "bad type");
        }
        String xrep = null;
        // When the signed-in account is not the owner, xrep carries the owner id into the
        // protocol. Otherwise it stays null.
        if(!AccountDao.getCurrentUserId().equals(mOwnerId)) {
            xrep = mOwnerId;
        }
        // A request is sent only when there are several photos and the focus is not the first. For
        // index 0, or a single photo, the result is returned at once without a server call.
        if(mPhotoUrls.size() > 1 && mFocusIndex != 0) {
            TaskUtil.executeProtocol(AlbumProtocol.usePhotoProtocol(action
                    , mPhotoIds.get(mFocusIndex), xrep), new TaskUtil.ProtocolCompletion() {
                public void onComplete(int code, HztException exception) {
                    closeProgressLayer();
                    if (code == 0) {
                        // Waits 500 ms on a Timer thread before finishing. Cancelling inside run
                        // ends that timer's thread after the single run.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                timer.cancel();
                                onPhotoSet();
                            }
                        }, 500);

                    } else { // 上传失败
                        activityToast.show(R.string.photo_upload_failed, Toast.LENGTH_LONG);
                    }
                }
            });
            // The progress layer is shown after the task is queued and is closed first thing in
            // the completion callback.
            showProgressLayer(getString(processId));
        } else {
            onPhotoSet();
        }

    }

    private void onPhotoSet() {
        Intent resIntent = new Intent();
        resIntent.putExtra("com.torlaren.minhang.yuan.Type", 2);
        setResult(RESULT_OK, resIntent);

        // Goes through the overridden finish, which may swap in the deleted-URL result.
        GalleryCoverIconActivity.this.finish();
    }

    private void deletePhoto() {
        String action;
        if(mType == 1) {
            action = "icon";
        } else if(mType == 5) {
            action = "cover";
        } else {
            // Types other than 1 and 5 have no delete action, so the call does nothing.
            return;
        }
        String xrep = null;
        if(!AccountDao.getCurrentUserId().equals(mOwnerId)) {
            xrep = mOwnerId;
        }

        // At least one photo must remain, so deleting the last one only shows a toast.
        if(mPhotoUrls.size() <= 1) {
            Toast.makeText(this, R.string.photo_cannot_delete_current, Toast.LENGTH_SHORT).show();
        }else {
            TaskUtil.executeProtocol(AlbumProtocol.deletePhotoProtocol(action
                    , mPhotoIds.get(mFocusIndex), xrep), new TaskUtil.ProtocolCompletion() {
                public void onComplete(int code, HztException exception) {
                    if (code == 0) {
                        Toast.makeText(GalleryCoverIconActivity.this, R.string.photo_deleted, Toast.LENGTH_SHORT).show();
                        // Removes the same index from the URL and id lists, and from the creation
                        // times when that index is in range, keeping the three lists aligned. The
                        // removed URL is recorded for the result.
                        mDeletedUrls.add(mPhotoUrls.remove(mFocusIndex));
                        mPhotoIds.remove(mFocusIndex);
                        if (mPhotoCreateAts != null && mPhotoCreateAts.size() > 0 && mFocusIndex >= 0 && mFocusIndex < mPhotoCreateAts.size()) {
                            mPhotoCreateAts.remove(mFocusIndex);
                        }
                        updateDeleteIconOrCoverUI();
                    } else if (code == 400) {
                        Toast.makeText(GalleryCoverIconActivity.this, R.string.photo_cannot_delete_current, Toast.LENGTH_SHORT).show();
                    } else {
                        onException(code, exception, -1);
                    }
                }
            });
        }
    }

    /**
     * Detaching and reattaching the adapter forces the pager to rebuild its pages from the
     * shortened list. Focus moves back one page: deleting index 3 of five leaves four with focus
     * 2, while deleting index 0 keeps focus 0, now showing the former second photo.
     */
    private void updateDeleteIconOrCoverUI() {
        int index = mViewPager.getCurrentItem();
        mViewPager.setAdapter(null);
        mPagerAdapter.reloadData(mPhotoUrls);
        mViewPager.setAdapter(mPagerAdapter);
        mFocusIndex = (index > 0)? (index-1) : 0;
        mViewPager.setCurrentItem(mFocusIndex);
        mImageUrl = mPhotoUrls.get(mFocusIndex);
        setDeleteButtonEnable();
        updateTitleText();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // The left title button goes back and the right one opens the delete confirmation.
        switch(clicked){
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                showDialogForDeleteAlbumPhoto();
                break;
        }
    }
}
