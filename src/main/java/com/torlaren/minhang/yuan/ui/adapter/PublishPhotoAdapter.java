/*
 * Lays out the images or the single video of a published item as a grid and opens a gallery or a
 * video player on tap. Cell size depends on the image count: one image fills the container width
 * with a height from its aspect ratio, two or four images split it into halves, and other counts
 * split it into thirds. Heights are clamped between a third-width cell and three fifths of the
 * display height. In video mode every cell uses only the first image's URL. getView first asks
 * getFakeView whether the position lies past the list; for such positions it returns a transparent
 * placeholder sized like the last real cell. Click listeners are built at bind time, but opNoteId
 * is read when the click happens.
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

public class PublishPhotoAdapter extends BaseAdapter {
	/**
	 * Pixel width and height computed for one cell.
	 */
	private static class IvSize
	{
		public int width;
		public int height;
	}

	/**
	 * Stored as the cell's tag so recycled cells reuse both image views.
	 */
	private static class PhotoHolder {
		public ImageView iv;
		public ImageView videoPlayView;
		public PhotoHolder (ImageView iv, ImageView videoIv) {
			this.iv = iv;
			videoPlayView = videoIv;
		}
	}

	private List<ImageUtil.Image> images;
	private BaseActivity con;
	private int photoContainerWidth;  // Including the margin
	private int photoMargin;
	private int minHeight;
	private int maxHeight;
	private boolean isVideo;
	private boolean isDraft;
	private boolean hlsSupported;
	/**
	 * Read by ImageViewListner when clicked, so setting it after binding still affects later
	 * gallery launches.
	 */
	private String opNoteId;

	public PublishPhotoAdapter(List<ImageUtil.Image> images, BaseActivity con,
			int photoContainerWidth, boolean isVideo, boolean isDraft, boolean hlsSupported) {
        super();
		this.images = images;
		this.con = con;
		this.photoContainerWidth = photoContainerWidth;
		// With a 730 px container, minHeight is (730-20)/3 = 236. On a 1920 px-high display,
		// maxHeight is 1920*3/5 = 1152.
		photoMargin = 10;
		minHeight = (photoContainerWidth-photoMargin*2)/3;
		maxHeight = ViewUtils.getDisplayHeight(con)*3/5;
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
	 * Only the reference is swapped; the caller must notify the view.
	 */
	public void setImages(List<ImageUtil.Image> images)
	{
		this.images=images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	/**
	 * Returns null for positions inside the list so that getView binds a real cell. For positions
	 * at or past the end, it returns a new or recycled cell sized like the last real cell (size-1)
	 * with a transparent background. A recycled cv must carry a PhotoHolder tag.
	 */
	private View getFakeView (View cv, int positon) {
		View view = null;
		PhotoHolder ph;
		ImageView iv;
		ImageView videoPlayView;
		IvSize ivs;
		int size = images.size();

		if (positon >= size ) {
			if( cv == null ) {
				cv = LayoutInflater.from(con).inflate(R.layout.photo_grid_item, null);
				iv = (ImageView)cv.findViewById(R.id.grid_photo_item);
				videoPlayView = (ImageView)cv.findViewById(R.id.video_play_iv);
				ivs = getProperImageViewSize(size-1);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ivs.width, ivs.height);
				iv.setLayoutParams(lp);
				ph = new PhotoHolder(iv, videoPlayView);
				cv.setTag(ph);
			} else {
				ph = (PhotoHolder)cv.getTag();
				iv = ph.iv;
				videoPlayView = ph.videoPlayView;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				// Sizes are updated only when the view already has layout params.
				if (null != lp) {

					ivs = getProperImageViewSize(size-1);
					lp.width = ivs.width;
					lp.height = ivs.height;
					iv.setLayoutParams(lp);
				}
			}
			view = cv;

			int color = view.getResources().getColor(android.R.color.transparent);
			view.setBackgroundColor(color);
		}
		return view;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		View fakeView = getFakeView(view, position);
		if (null != fakeView) {
			return fakeView;
		}

		PhotoHolder ph;
		ImageView iv;
		ImageView videoPlayView;
		IvSize ivs;
		if (view == null) {
			view = LayoutInflater.from(con).inflate(R.layout.photo_grid_item, parent, false);
			iv = (ImageView)view.findViewById(R.id.grid_photo_item);
			videoPlayView = (ImageView)view.findViewById(R.id.video_play_iv);

			// The size is recomputed on every bind because a recycled view may come from another
			// position or from a different image count.
			ivs = getProperImageViewSize(position);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ivs.width, ivs.height);
			iv.setLayoutParams(lp);
			ph = new PhotoHolder(iv, videoPlayView);
			view.setTag(ph);
		} else {
			ph = (PhotoHolder)view.getTag();
			iv = ph.iv;
			videoPlayView = ph.videoPlayView;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
			ivs = getProperImageViewSize(position);
			lp.width = ivs.width;
			lp.height = ivs.height;
			iv.setLayoutParams(lp);
		}

		// A single image under maxHeight stretches with FIT_XY, since its cell height already
		// follows its aspect ratio. Clamped or multi-image cells crop with CENTER_CROP.
		if ((ivs.height >= maxHeight) || (images.size() > 1)) {
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		// In video mode every cell reads images.get(0), whatever its position.
		if (isVideo) {
			videoPlayView.setVisibility(View.VISIBLE);
			String picUrl = null, videoUrl = null;
			// A draft's url is the local video and has no preview. A published video's preview is
			// its url with "/i" appended.
			if (isDraft) {
				videoUrl = new String(images.get(0).url);
				picUrl = null;
			} else {
				picUrl = images.get(0).url;
				picUrl += "/i";
				videoUrl = new String(images.get(0).url);
			}

			// Tapping the play icon starts playback at once (isDirectPlay true). Tapping the
			// picture opens the player without auto-play.
			videoPlayView.setOnClickListener( new LaunchVideoViewListener(picUrl, new String(videoUrl),
					 true, isDraft, hlsSupported) );
			iv.setOnClickListener( new LaunchVideoViewListener(picUrl, new String(videoUrl),
					 false, isDraft, hlsSupported));

			if (!isDraft) {
				iv.setOnLongClickListener( new ImageViewLongClickListener( con, 10,
						videoUrl , null));
				ImageLoader.load(DownloadedImageManager.getInstance(), picUrl, ImageProtocol.Shrink.MEDIUM, iv, con);
			} else {
				// For drafts, a cached medium thumbnail keyed by the video URL is used first;
				// otherwise the url + "/i" preview is loaded.
				String localThumbPath = DownloadedImageManager.getInstance().getImagePathIfExist(videoUrl, ImageProtocol.Shrink.MEDIUM);
				if (null != localThumbPath) {
					ImageLoader.load(DownloadedImageManager.getInstance(), localThumbPath, ImageProtocol.Shrink.MEDIUM, iv, con);
				} else {
					ImageLoader.load(DownloadedImageManager.getInstance(), images.get(0).url + "/i", ImageProtocol.Shrink.MEDIUM, iv, con);
				}
			}
		} else {
			videoPlayView.setVisibility(View.GONE);

			// A lone image fills the full width, so it loads the MEDIUM size; grid cells load
			// THUMBNAIL.
			if (images.size()==1 && position==0) {
				ImageLoader.load(DownloadedImageManager.getInstance(), images.get(position).url, ImageProtocol.Shrink.MEDIUM, iv, con);
			} else {
				ImageLoader.load(DownloadedImageManager.getInstance(), images.get(position).url, ImageProtocol.Shrink.THUMBNAIL, iv, con);
			}


			String picUrl = images.get(position).url;

			// Type 2 opens the gallery at this index. The URL list is copied now, at bind time.
			iv.setOnClickListener(new ImageViewListner(getImagesUrl(), 2, position, isDraft));
			if (!isDraft) {
				// Long-press handling is added only to published items.
				String pictureName = StringUtil.getFileIDFromUrl(picUrl);
				iv.setOnLongClickListener( new ImageViewLongClickListener( con, 2,
						picUrl, pictureName) );
			}
		}

		// A lone image sits on a flat color, while multi-image cells get the default photo
		// drawable behind them.
		if (images.size() == 1) {
			int color = view.getResources().getColor(R.color.img_bg);
			view.setBackgroundColor(color);
		} else {
			view.setBackgroundResource(R.drawable.timeline_photo_default);
		}

		return view;
	}

	private ArrayList<String> getImagesUrl() {
		ArrayList<String> al = new ArrayList<String>();
		for (ImageUtil.Image im : images) {
			al.add(new String(im.url));
		}

        return al;
	}

	public IvSize getProperImageViewSize(int position) {
		IvSize ivs = new IvSize();
		ivs.width = getIvSizeWidth(position);
		ivs.height = getIvSizeHeight(position);

		return ivs;
	}

	/**
	 * With a 730 px container and a margin of 10: one image gets 730, two or four images get
	 * (730-10)/2 = 360, and any other count gets (730-20)/3 = 236.
	 */
	public int getIvSizeWidth(int position) {
		if (images.size()==1 && position==0) {
			return photoContainerWidth;
		} else if ((images.size()==2) || (images.size()==4)) {
			return (photoContainerWidth-photoMargin)/2;
		} else {
			return (photoContainerWidth-photoMargin*2)/3;
		}
	}

	public int getIvSizeHeight(int position) {
		int height;

		if (images.size()==1 && position==0) {
			ImageUtil.Image im0 = images.get(0);
			// For a 730 px container and an 800x600 picture, the height is 730*600/800 = 547. A
			// zero picWidth gives an infinite or NaN float, which the int cast turns into
			// Integer.MAX_VALUE or 0; the clamp below then sets it to maxHeight or minHeight.
			height = (int)(1.0f*photoContainerWidth*im0.picHeight/im0.picWidth);
		} else if ((images.size()==2) || (images.size()==4)) {
			height = (photoContainerWidth-photoMargin)/2;
		} else {
			height = (photoContainerWidth-photoMargin*2)/3;
		}


		// minHeight equals the third-width cell height, so half-width cells are never raised by it
		// and only a single image is ever clamped.
		if (height > maxHeight) {
			height = maxHeight;
		} else if (height < minHeight) {
			height = minHeight;
		}

		return height;
	}


	/**
	 * Type 2 opens GalleryImageActivity with every URL. Any other type plays the first URL in
	 * StreamingMediaPlayActivity with request code 10.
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

		@Override
		public void onClick(View v) {
			BaseActivity showAct = con;
			if(type == 2) {
				Intent intent = new Intent(showAct, GalleryImageActivity.class);
				intent.putExtra("photos", urls);
				intent.putExtra("index", index);
                if(opNoteId != null && opNoteId.length() > 0)
                    intent.putExtra("opNoteId", opNoteId);
				// Tells the gallery whether the photos belong to a draft.
				intent.putExtra("com.torlaren.minhang.yuan.flag", isDraft);
				showAct.startActivityForResult(intent, BaseActivity.REQUEST_PHOTO_VIEW);
				// The transition is overridden right after the activity starts, so the gallery
				// opens with the zoom animation.
				showAct.overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
			} else {
				Intent intent = new Intent(showAct, StreamingMediaPlayActivity.class);
				intent.putExtra("com.torlaren.minhang.yuan.String", urls.get(0));
				showAct.startActivityForResult(intent, 10);
			}
		}
	}

	/**
	 * Carries everything the player needs as intent extras. It uses request code 10, the same code
	 * as the non-gallery path above.
	 */
	private class LaunchVideoViewListener implements View.OnClickListener {
		String previewUrl;
		String videoUrl;
		boolean isDirectPlay;
		boolean isDraft;
		boolean hlsSupported;

		public LaunchVideoViewListener (String previewUrl, String videoUrl, boolean isDirectPlay,
				boolean isDraft, boolean hlsSupported) {
			this.previewUrl = previewUrl;
			this.videoUrl = videoUrl;
			this.isDirectPlay = isDirectPlay;
			this.isDraft = isDraft;
			this.hlsSupported = hlsSupported;
		}

		@Override
		public void onClick(View v) {
			final BaseActivity showAct = con;
			Intent videoIntent = new Intent(showAct, StreamingMediaPlayActivity.class);
			videoIntent.putExtra("com.torlaren.minhang.streaming_activity.video_url", videoUrl);
			videoIntent.putExtra("com.torlaren.minhang.streaming_activity.video_pic_url", previewUrl);
			videoIntent.putExtra("com.torlaren.minhang.streaming_activity.play_immediately", isDirectPlay);
			videoIntent.putExtra("com.torlaren.minhang.streaming_activity.use_local_file", isDraft);
			videoIntent.putExtra("com.torlaren.minhang.streaming_activity.hls_supported", hlsSupported);
			showAct.startActivityForResult(videoIntent, 10);
		}
	}
}
