/*
 * Shows a paged grid of photos: either the contents of an album passed in the intent or, with no
 * album, a user's cover (type 1) or icon (type 0) list. onCreate reads the extras, sets up the
 * title bar, grid and scroll listener, then requests a first page of 32 through getPhotos.
 * Scrolling to the bottom calls loadMorePicture, which asks for photos older than the last item's
 * lastModified. The add button and item taps start other activities whose results return in
 * onActivityResult; it either uploads the chosen image through uploadImage or fetches photos newer
 * than the first item. canLoad and isLoading stop further paging once the end is reached or while
 * a page request is running.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Album;
import com.torlaren.minhang.yuan.entity.Photo;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AlbumProtocol;
import com.torlaren.minhang.yuan.protocol.CoverIconProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.PhotoGridAdapter;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.Calendar;
import java.util.List;

/**
 * 相册中的照片列表，头像，照片墙等的图片网格，动作分两种类型
 * 一种是通过album展示其下的图片，另外一种则为提示单纯的展示相关类型(封面icon或图片墙)的图片列表
 */
public class PhotoGridActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

  /**
   * Holds photos in display order: newer pages go in at index 0 and older pages are appended, so
   * item 0 and the last item supply the since and until bounds for later fetches.
   */
  private PhotoGridAdapter photoGridAdapter;
  private GridView photoGrid;

  private TextView noPhoto;

  /**
   * Set only from the intent; when non-null it overrides mType and userId with the album's own
   * type and owner.
   */
  private Album album;
  /**
   * 1 for covers, 0 for icons, -1 when the intent carries no type.
   */
  private int mType;
  /**
   * Owner of the listed photos; when it differs from the current profile and that profile
   * isChargeOf it, it is sent along as the acting-for id in fetch and add requests.
   */
  private String userId;

  /**
   * Cleared by an until or initial page shorter than 32, or by any empty page that is not a since
   * refresh; loadMorePicture then stops asking for more.
   */
  private boolean canLoad = true;

  /**
   * Request action for the non-album listing, "cover" or "icon"; stays null when an album is
   * shown.
   */
  private String action;

  /**
   * Last scroll state reported, so onScroll pages only while the user is actually scrolling and
   * not on layout passes.
   */
  private int mScrollState;

  private Object LOCK = new Object();
  /**
   * Set by loadMorePicture after starting a fetch and cleared in the fetch completion, so repeated
   * onScroll calls at the bottom start one page request at a time.
   */
  private boolean isLoading = false;

  private TextView mMidTitle;

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.photo_grid_activity);
    // mInitViewFail comes from BaseActivity; nothing is set up when the layout failed.
    if (!mInitViewFail) {
      Bundle b = this.getIntent().getExtras();
      if (b != null) {
        album = (Album) b.getSerializable("com.torlaren.minhang.yuan.Object");
        mType = b.getInt("com.torlaren.minhang.yuan.Type", -1);
        userId = b.getString("com.torlaren.minhang.medal_grid.student_id");
      }
      // 类型 1: 封面, 0: 头像
      if (album == null && mType != 1 && mType != 0) {
        finish();
      }
      else {
        if (album != null) {
          // 需要替换为真实拥有者id;
          userId = album.owner;
          curTitle = album.name + "(" + album.count + ")";
          // The album's type replaces the intent type, so the adapter, add button and viewer
          // branch on the album's kind.
          mType = album.type;
        }
        else {
          if (mType == 1) {
            curTitle = getString(R.string.photo_grid_title_covers);
            action = "cover";
          }
          else if (mType == 0) {
            // A null userId means the current user's own icons; otherwise the title for another
            // user's icons is used.
            curTitle =
                (userId == null ? getString(R.string.photo_grid_title_portrait) : getString(R.string.photo_grid_title_icon));
            action = "icon";
          }
        }
        if (mType == 1 || mType == 0) {
          // Cover and icon grids need a signed-in profile; without one the activity closes before
          // any view is set up.
          Profile profile = ProfileDao.getCurrent();
          if (profile == null) {
            finish();
            return;
          }
          if (userId != null && !profile.id.equals(userId) && profile.isChargeOf(userId)) {
          }
        }
        if (preTitle == null && preTitlePicId <= 0) {
          preTitle = getString(R.string.common_back);
        }

        // 头部
        mMidTitle = (TextView) findViewById(R.id.title_bar_name);
        mMidTitle.setText(curTitle);

        RelativeLayout mBackContainer = (RelativeLayout) this.findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) this.findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView) this.findViewById(R.id.back_label_text);
        mBackLabel.setText("返回");
        mBackContainer.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });
        RelativeLayout mRightContainer = (RelativeLayout) this.findViewById(R.id.re_right_container);
        mRightContainer.setVisibility(View.VISIBLE);
        TextView mRightBtn = (TextView) this.findViewById(R.id.title_right_bar);
        mRightBtn.setText(this.getString(R.string.add));
        mRightContainer.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            Intent i = new Intent(PhotoGridActivity.this, ImageChooseActivity.class);
            // Only cover and icon grids can add images; for any other type the button does
            // nothing. The icon case also asks the chooser for the front camera.
            if (mType == 1) {
              i.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_COVER);
            }
            else if (mType == 0) {
              i.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_ICON);
              i.putExtra("com.torlaren.minhang.imagechoose.camera.device.flag", ImageChooseActivity.CAMERA_DEVICE_FRONT);
            }
            else {
              return;
            }
            // 匹配拥有者的id，进行相关的成员关系设置
            Profile profile = ProfileDao.getCurrent();
            // Same rule as in getPhotos: the owner id is passed only when it belongs to someone
            // else whom the current profile is in charge of.
            if (userId != null && userId.length() > 0 && profile != null && !userId.equals(profile.id)) {
              // 如果是家长，就需要获得其所属学生的id
              if (profile.isChargeOf(userId)) {
                // 确实是家长进行操作
                i.putExtra("com.torlaren.minhang.yuan.String", userId);
              }
            }
            i.putExtra("com.torlaren.minhang.yuan.flag", true);
            // Result comes back as REQUEST_CHOOSE_IMAGE in onActivityResult.
            startActivityForResultWithTitle(i, REQUEST_CHOOSE_IMAGE, curTitle, curTitlePicId);
          }
        });

        noPhoto = (TextView) findViewById(R.id.no_photo_description);

        photoGrid = (GridView) findViewById(R.id.photo_list);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Photo photo = (Photo) photoGridAdapter.getItem(position);
            if (photo != null) {
              // 启动预览相册，然后携带当前的url，从而能够在新启动的Activity中准确地定位到这个图片
              Intent i = new Intent(PhotoGridActivity.this, GalleryCoverIconActivity.class);
              i.putExtra("com.torlaren.minhang.yuan.String", photo.url);
              // Maps the grid type to the viewer's type code: icons (0) become 1, covers (1)
              // become 5, anything else stays 0. The viewer also gets the url, id and create-at
              // lists and the tapped index so it can page through the same set.
              int type = 0;
              if (mType == 0) {
                type = 1;
              }
              else if (mType == 1) {
                type = 5;
              }
              i.putExtra("com.torlaren.minhang.yuan.Type", type);
              i.putExtra("com.torlaren.minhang.medal_grid.student_id", photo.owner);
              i.putStringArrayListExtra("photos", photoGridAdapter.getUrlArray());
              i.putStringArrayListExtra("photoIds", photoGridAdapter.getIdsArray());
              i.putStringArrayListExtra("photoCreateAt", photoGridAdapter.getCreateAtArray());
              i.putExtra("index", position);
              // Result comes back as REQUEST_PHOTO_VIEW (delete or refresh).
              startActivityForResultWithTitle(i, REQUEST_PHOTO_VIEW, curTitle);
            }
          }
        });
        canLoad = true;

        photoGridAdapter = new PhotoGridAdapter(mType, userId);
        photoGrid.setAdapter(photoGridAdapter);
        photoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
          }

          @Override
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pages only while scrolling, when the last visible item is the last item and at least
            // 32 are loaded: with 32 items, first 20 and 12 visible, 20 + 12 = 32 triggers a load;
            // with 20 items in total nothing happens.
            if (mScrollState != SCROLL_STATE_IDLE) {
              if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount >= 32) {
                loadMorePicture();
              }
            }
          }
        });

        // Initial fill: no time bounds, 32 items.
        getPhotos(null, null, 32);
      }
    }
  }

  /**
   * since set: fetch photos newer than it and insert at the top. until set: fetch older ones and
   * append. Neither set: initial fill at position 0. A page under 32 marks the end only for the
   * until and initial cases. An empty page does too, except for a since refresh.
   */
  private void getPhotos(final Calendar since, final Calendar until, int count) {
    final AlbumProtocol protocol;
    // Album listings query by album id; otherwise the action plus the optional acting-for id.
    if (album != null) {
      protocol = AlbumProtocol.getPhotosInAlbumProtocol(album.id, since, until, count);
    }
    else {
      String xrep = null;
      Profile profile = ProfileDao.getCurrent();
      if (userId != null && userId.length() > 0 && profile != null && !userId.equals(profile.id)) {
        // 如果是家长，就需要获得其所属学生的id
        if (profile.isChargeOf(userId)) {
          // 确实是家长进行操作
          xrep = userId;
        }
      }
      protocol = AlbumProtocol.getPhotosByActionXrepProtocol(action, since, until, count, xrep);
    }
    TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

      @Override
      public void onComplete(int errorCode, HztException exception) {
        closeProgressLayer();
        if (errorCode == 0) {
          List<Photo> photos = protocol.getPhotos();
          if (photos.size() > 0) {
            // A since refresh prepends newer photos and leaves canLoad alone, since a short page
            // of newer photos says nothing about older ones.
            if (since != null) {
              photoGridAdapter.addPhotos(photos, 0);
            }
            else if (until != null) {
              if (photos.size() < 32) {
                canLoad = false;
              }
              photoGridAdapter.addPhotos(photos, photoGridAdapter.getCount());
            }
            else if (since == null && until == null) {
              if (photos.size() < 32) {
                canLoad = false;
              }
              photoGridAdapter.addPhotos(photos, 0);
            }
          }
          else if (since == null) {
            // An empty page ends paging unless it was a since refresh, e.g. an until fetch
            // returning 0 sets canLoad to false.
            canLoad = false;
          }
          // The empty-state text follows the adapter count after merging, on success and on
          // failure alike.
          if (photoGridAdapter.getCount() == 0) {
            noPhoto.setVisibility(View.VISIBLE);
          }
          else {
            noPhoto.setVisibility(View.GONE);
          }
          photoGridAdapter.notifyDataSetChanged();

          if (album != null) {
          }
        }
        else {
          if (photoGridAdapter.getCount() == 0) {
            noPhoto.setVisibility(View.VISIBLE);
          }
          else {
            noPhoto.setVisibility(View.GONE);
          }
          onException(errorCode, exception, -1);
        }
        // Cleared on both success and failure, so a failed page can be requested again by
        // scrolling.
        isLoading = false;
      }
    });
    // Shown after the request is queued; the completion closes it.
    this.showProgressLayer(getString(R.string.photo_grid_loading_photos));
  }

  /**
   * 返回时将类型和用户id传回
   * 
   * @see android.app.Activity#onBackPressed()
   */
  @Override
  public void onBackPressed() {
    // Returns the possibly album-derived type and owner to the caller.
    Intent i = new Intent();
    i.putExtra("com.torlaren.minhang.yuan.Type", mType);
    i.putExtra("com.torlaren.minhang.medal_grid.student_id", userId);
    setResult(RESULT_OK, i);
    finish();
  }

  /**
   * 点击返回键
   * 
   * @param clicked
   *          {@link TitleActionBar.TitleButton}
   */
  @Override
  public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
    switch (clicked) {
      case LEFT:
        onBackPressed();
        break;
      default:
        break;
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case REQUEST_CHOOSE_IMAGE: {
          if (data != null) {
            String path = data.getStringExtra("com.torlaren.minhang.yuan.String");

            int type = data.getIntExtra("com.torlaren.minhang.yuan.Type", -1);
            // Chooser type 10 triggers a refresh instead of an upload: photos newer than the first
            // item, or a full first page when the grid is empty.
            if (type == 10) {
              if (photoGridAdapter.getCount() > 0) {
                Photo photo = (Photo) photoGridAdapter.getItem(0);
                getPhotos(photo.lastModified, null, 32);
              }
              else {
                getPhotos(null, null, 32);
              }
            }
            else {
              uploadImage(path);
            }
          }
        }
          break;
        case REQUEST_PHOTO_VIEW: {
          if (data != null) {
            int type = data.getIntExtra("com.torlaren.minhang.yuan.Type", 0);
            // Viewer type 1 returns the entries to remove from the adapter under the Object key;
            // type 2 asks for photos newer than the first item and does nothing when the grid is
            // empty.
            if (type == 1) {
              // 删除了要删除的图片
              List<String> mSelectedPhotos = data.getStringArrayListExtra("com.torlaren.minhang.yuan.Object");
              photoGridAdapter.deleteItems(mSelectedPhotos);
              photoGridAdapter.notifyDataSetChanged();
            }
            else if (type == 2) {
              if (photoGridAdapter.getCount() > 0) {
                Photo photo = (Photo) photoGridAdapter.getItem(0);
                getPhotos(photo.lastModified, null, 32);
              }
            }
          }
        }
          break;
        default:
          break;
      }
    }
  }

  /**
   * 上传图片，封面或者头像
   * 
   * @param imagePath
   *          图片路径
   */
  private void uploadImage(String imagePath) {
    int cover;
    int resId;
    // The protocol flag runs opposite to mType: the cover grid sends 0 and the icon grid sends 1;
    // any other type uploads nothing.
    if (mType == 1) {
      cover = 0;
      resId = R.string.photo_uploading_cover;
    }
    else if (mType == 0) {
      cover = 1;
      resId = R.string.photo_uploading_icon;
    }
    else {
      return;
    }
    CoverIconProtocol protocol;
    Profile profile = ProfileDao.getCurrent();
    // The current user's own images use the two-argument constructor; for any other owner,
    // including a null userId, the owner id is passed along.
    if (profile != null && profile.id.equals(userId)) {
      protocol = new CoverIconProtocol(cover, imagePath);
    }
    else {
      protocol = new CoverIconProtocol(cover, userId, imagePath);
    }
    TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

      @Override
      public void onComplete(int errorCode, HztException exception) {
        closeProgressBar();
        // After a successful upload the grid fetches photos newer than its first item, or a first
        // page when empty, so the new image appears at the top.
        if (errorCode == 0) {
          if (photoGridAdapter.getCount() > 0) {
            Photo photo = (Photo) photoGridAdapter.getItem(0);
            getPhotos(photo.lastModified, null, 32);
          }
          else {
            getPhotos(null, null, 32);
          }
        }
        else {
          onException(errorCode, exception, R.string.upload_cover_icon_fail_tip);
        }
      }
    });
    // The progress bar is tied to the upload thread, which is also registered with the base
    // activity.
    startProgressBar(resId, thread);
    registerThread(thread);
  }

  /**
   * Fetches 32 photos older than the last item's lastModified, at most once until the running page
   * completes.
   */
  public void loadMorePicture() {
    synchronized (LOCK) {
      if (!isLoading && canLoad && photoGridAdapter.getCount() > 0) {
        Photo photo = (Photo) photoGridAdapter.getItem(photoGridAdapter.getCount() - 1);
        if (photo != null) {
          getPhotos(null, photo.lastModified, 32);
          // getPhotos only queues the request, so the flag is set before the completion can clear
          // it.
          isLoading = true;
        }
      }
    }
  }
}
