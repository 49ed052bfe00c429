/*
 * Binds a list of images to a grid of photo cells and sizes each cell by how many images there
 * are. One image fills the container width at its own aspect ratio, two or four get half-width
 * squares, and any other count gets third-width squares, with heights clamped between minHeight
 * and maxHeight. getView reuses or inflates a cell, sizes it through getProperImageViewSize, loads
 * the picture with ImageLoader and attaches click listeners. In video mode every cell shows a play
 * overlay and launches StreamingMediaPlayActivity; otherwise a tap opens GalleryImageActivity at
 * that position with every image URL.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.GalleryImageActivity;
import com.torlaren.minhang.yuan.ui.activity.StreamingMediaPlayActivity;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.ImageViewLongClickListener;

import java.util.ArrayList;
import java.util.List;

public class TimelinePhotoAdapter extends BaseAdapter {

	private List<ImageUtil.Image> images;
	private BaseActivity con;
	private int photoContainerWidth;
	private int photoMargin;
	private int minHeight;
    private int maxHeight;
    private boolean isVideo;
    private boolean isDraft;
    private boolean hlsSupported;
	/**
	 * Stays null until setOpNoteId is called; listeners read it at tap time, so a later call also
	 * affects cells already bound.
	 */
	private String opNoteId;

	public TimelinePhotoAdapter(List<ImageUtil.Image> images, BaseActivity con,
			int photoContainerWidth, boolean isVideo, boolean isDraft, boolean hlsSupported) {
		this.images = images;
		this.con = con;
		this.photoContainerWidth = photoContainerWidth;
		photoMargin = 10;
		// A third-width cell, the smallest height any cell gets; e.g. a 600 px container gives
		// (600 - 20) / 3 = 193.
		minHeight = (photoContainerWidth - photoMargin * 2) / 3;
        // Caps cell height at three fifths of the display height, so a tall single image cannot
        // exceed it; a 1920 px display gives 1152.
        maxHeight = ViewUtils.getDisplayHeight(con) * 3 / 5;
        this.isVideo = isVideo;
        this.isDraft = isDraft;
        this.hlsSupported = hlsSupported;
		opNoteId = null;
	}
	
	public void cleanPhotoes() {
	}
	
	public void setOpNoteId(String opNoteId) {
		this.opNoteId = opNoteId;
	}

	/**
	 * Only swaps the list reference; cells are resized and rebound the next time getView runs,
	 * such as after notifyDataSetChanged.
	 */
	public void setImages(List<ImageUtil.Image> images) {
		this.images = images;
	}

	public int getCount() {
		return images.size();
	}

	public long getItemId(int position) {
		return position;
	}

    public Object getItem(int position) {
        return images.get(position);
    }

	// Positions past the image list get an empty transparent placeholder; otherwise null
	private View getFakeView(View convertView, int positon) {
		View view = convertView;
		int size = images.size();
		if (positon >= size) {
		    IvSize ivs;
			PhotoHolder ph;
			ImageView iv;
			ImageView videoPlayView;
			if (convertView == null) {
				view = LayoutInflater.from(con).inflate(
						R.layout.photo_grid_item, null);
				iv = (ImageView) view.findViewById(R.id.grid_photo_item);
				videoPlayView = (ImageView) view.findViewById(R.id.video_play_iv);
				// The placeholder is sized like the last real image so it matches the cells beside
				// it.
				ivs = getProperImageViewSize(size - 1);
				RelativeLayout.LayoutParams lp = 
						new RelativeLayout.LayoutParams(ivs.width, ivs.height);
				iv.setLayoutParams(lp);
				ph = new PhotoHolder(iv, videoPlayView);
				view.setTag(ph);
			} else {
				ph = (PhotoHolder) view.getTag();
				iv = ph.iv;
				videoPlayView = ph.videoPlayView;
			    RelativeLayout.LayoutParams lp = 
                        (RelativeLayout.LayoutParams) iv.getLayoutParams();
			    if (lp != null) {
		            ivs = getProperImageViewSize(size - 1);
                    lp.width = ivs.width;
                    lp.height = ivs.height;
                    iv.setLayoutParams(lp);
			    }
			}
			int color = view.getResources().getColor(android.R.color.transparent);
			view.setBackgroundColor(color);
			return view;
		}
		return null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		View v = getFakeView(view, position);
		if (v != null) {
			return v;
		}
		
        IvSize ivs;
		ImageView iv;
        ImageView videoPlayView;
        PhotoHolder ph;
		if (convertView == null) {
			view = LayoutInflater.from(con).inflate(
					R.layout.photo_grid_item, parent, false);
			iv = (ImageView) view.findViewById(R.id.grid_photo_item);
            videoPlayView = (ImageView) view.findViewById(R.id.video_play_iv);
            ivs = getProperImageViewSize(position);
			RelativeLayout.LayoutParams lp = 
			        new RelativeLayout.LayoutParams(ivs.width, ivs.height);
			iv.setLayoutParams(lp);
            ph = new PhotoHolder(iv, videoPlayView);
            view.setTag(ph);
		} else {
            ph = (PhotoHolder) view.getTag();
            iv = ph.iv;
            videoPlayView = ph.videoPlayView;
            RelativeLayout.LayoutParams lp = 
                    (RelativeLayout.LayoutParams) iv.getLayoutParams();
            ivs = getProperImageViewSize(position);
            lp.width = ivs.width;
            lp.height = ivs.height;
            iv.setLayoutParams(lp);
		}
		// A lone image whose height was not capped at maxHeight is stretched into its computed box
		// with FIT_XY; capped images and multi-image grids are cropped to fill the cell.
		if (ivs.height < maxHeight && images.size() <= 1) {
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		if (isVideo) {
		    videoPlayView.setVisibility(View.VISIBLE);
		    String picUrl = null;
		    if (!isDraft) {
	            // The preview picture of a posted video comes from the video URL with "/i"
	            // appended; drafts pass a null preview URL to the player.
	            picUrl = images.get(0).url + "/i";
		    }
            // Video mode always uses the first image's URL whatever the position, so every cell
            // launches the same video.
            String videoUrl = new String(images.get(0).url);
            videoPlayView.setOnClickListener(
                    new LaunchVideoViewListener(picUrl, new String(videoUrl), true, isDraft, hlsSupported));
            iv.setOnClickListener(new LaunchVideoViewListener(picUrl, new String(videoUrl),
            		false, isDraft, hlsSupported));
		    if (!isDraft) {
		        iv.setOnLongClickListener(
		                new ImageViewLongClickListener(con, 10, videoUrl, null));
		        ImageLoader.load(DownloadedImageManager.getInstance(),
		                picUrl, ImageProtocol.Shrink.MEDIUM, iv, con);
		    } else {
		        // A draft first looks for an already downloaded medium preview of the video and
		        // falls back to the remote "/i" preview when none is stored.
		        String picUrl1 = DownloadedImageManager.getInstance().getImagePathIfExist(
		                videoUrl, ImageProtocol.Shrink.MEDIUM);
		        if (picUrl1 != null) {
                    ImageLoader.load(DownloadedImageManager.getInstance(),
                            picUrl1, ImageProtocol.Shrink.MEDIUM, iv, con);
		        } else {
                    ImageLoader.load(DownloadedImageManager.getInstance(),
                            images.get(0).url + "/i", ImageProtocol.Shrink.MEDIUM, iv, con);
		        }
		    }
		} else {
		    videoPlayView.setVisibility(View.GONE);
		    // A single image is loaded at MEDIUM size because it fills the container; grid cells
		    // load THUMBNAIL.
		    if (images.size() == 1 && position == 0) {
                ImageLoader.load(DownloadedImageManager.getInstance(),
                        images.get(position).url, ImageProtocol.Shrink.MEDIUM, iv, con);
            } else {
                ImageLoader.load(DownloadedImageManager.getInstance(),
                        images.get(position).url, ImageProtocol.Shrink.THUMBNAIL, iv, con);
            }
            String picUrl = images.get(position).url;
            iv.setOnClickListener(
                    new ImageViewListner(getImagesUrl(), 2, position, isDraft));
            if (!isDraft) {
                // Long-press on a posted photo passes the file id parsed from its URL; no
                // long-press handler is set here for drafts.
                String pictureName = StringUtil.getFileIDFromUrl(picUrl);
                iv.setOnLongClickListener(
                        new ImageViewLongClickListener(con, 2, picUrl, pictureName));
            }
		}
        // A single image sits on a plain color background, while grid cells use the timeline
        // default drawable.
        if (images.size() == 1) {
            int color = view.getResources().getColor(R.color.img_bg);
            view.setBackgroundColor(color);
        } else {
            view.setBackgroundResource(R.drawable.timeline_photo_default);
        }
		return view;
	}
	
	/**
	 * Copies each image URL into a new ArrayList so it can travel in the gallery Intent as a
	 * string list extra.
	 */
	private ArrayList<String> getImagesUrl() {
		ArrayList<String> al = new ArrayList<String>();
		for (ImageUtil.Image im : images) {
			al.add(new String(im.url));
		}
		return al;
	}

	private static class PhotoHolder {
		public ImageView iv;
		public ImageView videoPlayView;

        public PhotoHolder(ImageView iv, ImageView videoPlayView) {
            this.iv = iv;
            this.videoPlayView = videoPlayView;
        }

	}
	
	private static class IvSize {
		public int width;
		public int height;
	}

	//图片显示规约
	public IvSize getProperImageViewSize(int position) {
		// Width and height are computed independently from the current list size, so the same
		// position can get a different size after setImages.
		IvSize ivs = new IvSize();
		ivs.width = getIvSizeWidth(position);
		ivs.height = getIvSizeHeight(position);
		return ivs;
	}

	public int getIvSizeWidth(int position) {
		int width;
		// With a 600 px container and 10 px margin, one image is 600 wide, two or four images are
		// (600 - 10) / 2 = 295, and three, five or more are (600 - 20) / 3 = 193; the full width
		// applies only at position 0.
		if (images.size() == 1 && position == 0) {
            width = photoContainerWidth;
		} else if (images.size() == 2 || images.size() == 4) {
			width = (photoContainerWidth - photoMargin) / 2;
		} else {
			width = (photoContainerWidth - photoMargin * 2) / 3;
		}
		return width;
	}
	
	public int getIvSizeHeight(int position) {
		int height;
        if (images.size() == 1 && position == 0) {
        	ImageUtil.Image im0 = images.get(0);
            // Keeps the picture's aspect ratio at full width: an 800 x 400 picture in a 600 px
            // container gives 600 * 400 / 800 = 300. With picWidth 0 the float division gives
            // infinity or NaN, which the int cast and the clamp below turn into maxHeight or
            // minHeight.
            height = (int) (1.0f * photoContainerWidth * im0.picHeight / im0.picWidth);
        } else if (images.size() == 2 || images.size() == 4) {
			height = (photoContainerWidth - photoMargin) / 2;
		} else {
			height = (photoContainerWidth - photoMargin * 2) / 3;
		}
        // 限制图片高度在 minHeight 与 maxHeight 之间
        if (height > maxHeight) {
            // For example a 300 x 1200 picture at 600 px wide asks for 2400, cut to 1152 on a 1920
            // px display; a 800 x 100 picture asks for 75 and is raised to 193.
            height = maxHeight;
        } else if (height < minHeight) {
        	height = minHeight;
        }
		return height;
	}
	
	/**
	 * Launches StreamingMediaPlayActivity for one video, carrying the URLs and flags captured at
	 * bind time as Intent extras.
	 */
	private class LaunchVideoViewListener implements View.OnClickListener {
        String previewUrl;
        String videoUrl;
        boolean isDirectPlay;
        boolean isDraft;
        boolean hlsSupported;
        
        public LaunchVideoViewListener(String previewUrl, String videoUrl, 
                boolean isDirectPlay, boolean isDraft, boolean hlsSupported) {
            this.previewUrl = previewUrl;
            this.videoUrl = videoUrl;
            this.isDirectPlay = isDirectPlay;
            this.isDraft = isDraft;
            this.hlsSupported = hlsSupported;
        }

        @Override
        public void onClick(View v) {
            BaseActivity showAct = con;
            Intent intent = new Intent(showAct, StreamingMediaPlayActivity.class);
            intent.putExtra("com.torlaren.minhang.streaming_activity.video_url", videoUrl);
            intent.putExtra("com.torlaren.minhang.streaming_activity.video_pic_url", previewUrl);
            intent.putExtra("com.torlaren.minhang.streaming_activity.play_immediately", isDirectPlay);
            intent.putExtra("com.torlaren.minhang.streaming_activity.use_local_file", isDraft);
            intent.putExtra("com.torlaren.minhang.streaming_activity.hls_supported", hlsSupported);
            // Started for a result with request code 10, so the hosting activity's
            // onActivityResult sees the player's result under that code.
            showAct.startActivityForResult(intent, 10);
        }
    }
	
	/**
	 * Opens the tapped photo; type selects between the gallery and the streaming player, and this
	 * adapter constructs it only with type 2.
	 */
	private class ImageViewListner implements View.OnClickListener {
		private ArrayList<String> urls;
		private int type;
		private int index;
		private boolean isDraft;

		ImageViewListner(ArrayList<String> urls, int type, int index, boolean isDraft) {
			this.urls = urls;
			this.type = type;
			this.index = index;
			this.isDraft = isDraft;
		}
		public void onClick(View v) {
			BaseActivity showAct = con;
			if (type == 2) {
				Intent intent = new Intent(showAct, GalleryImageActivity.class);
				intent.putExtra("photos", urls);
				intent.putExtra("index", index);
				// opNoteId is read from the adapter at tap time and added only when non-empty.
				if (opNoteId != null && opNoteId.length() > 0) {
					intent.putExtra("opNoteId", opNoteId);
				}
				intent.putExtra("com.torlaren.minhang.yuan.flag", isDraft);
				showAct.startActivityForResult(intent, BaseActivity.REQUEST_PHOTO_VIEW);
				// The transition override follows startActivityForResult so it applies to this
				// gallery launch.
				showAct.overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
			} else {
				Intent intent = new Intent(showAct, StreamingMediaPlayActivity.class);
				intent.putExtra("com.torlaren.minhang.yuan.String", urls.get(0));
				showAct.startActivityForResult(intent, 10);
			}
		}
	}
}
