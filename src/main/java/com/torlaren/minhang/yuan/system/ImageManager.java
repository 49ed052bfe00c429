/*
 * Stores images on local storage and holds decoded Bitmaps in two in-memory caches keyed by local
 * file path. File names come from the URL plus the Shrink value, placed in the directory a
 * subclass returns from getImageDirectory. insertImage and insertVideoFrameImage write these
 * files, and getImage reads them back, decoding at a sampled size and caching the result.
 * Thumbnails go to one cache and all other sizes to the other; both maps hold soft references and
 * are touched only inside the static LOCK. URLs ending in "-gray" name a filtered copy that
 * getImage builds on demand from the plain image's file.
 */
package com.torlaren.minhang.yuan.system;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol.Shrink;
import com.torlaren.minhang.yuan.ui.image_filters.VeniaFilter;
import com.torlaren.minhang.yuan.util.BitmapUtil;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.IOUtils;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class ImageManager extends MediaManager {
	private static final String URL_GRAY_SUFFIX = "-gray";
	/**
	 * Static, so one lock guards the caches of every ImageManager instance at once.
	 */
	private static final Object LOCK = new Object();

	/**用于缓存缩略图*/
	private final HashMap<String, SoftReference<Bitmap>> thumbImageCache = new HashMap<String, SoftReference<Bitmap>>();

	/**用于缓存非缩略图尺寸的图片*/
	private final HashMap<String, SoftReference<Bitmap>> mediumImageCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * 返回用于创建缓存目录的目录名。
	 */
	@Override
	protected String getCacheDirName() {
		return File.separator + "Images";
	}

	/**
	 * 返回用于存储的文件的后缀名。
	 */
	@Override
	protected String getFileSuffixName() {
		return ".jpeg";
	}

	@Override
	protected String getTempFileName(String fileName) {
		// With no name given, a time-stamped name such as temp_pic_<millis>.jpeg is built; a given
		// name is returned unchanged, with no suffix added.
		if (fileName == null) {
			return "temp_pic_" + System.currentTimeMillis() + ".jpeg";
		} else {
			return fileName;
		}
	}

	/**
	 * 裁剪图片为1:1
	 * @param picPath
	 */
	public void cropImage(String picPath) {
		Bitmap image = null;
		Bitmap processed = null;
		FileOutputStream fileOutputStream = null;
		File fileData = null;
		File filePic = null;
		try {
			// Only the bounds are read here, so a square image is left untouched and no backup is
			// made.
			BitmapFactory.Options options = BitmapUtil.decodeBounds(picPath);
			if (options.outWidth == options.outHeight) {
				return;
			}
			String picBakPath = picPath + ".bak";
			fileData = new File(picBakPath);
			filePic = new File(picPath);
			// The original is renamed to .bak so it can be decoded while picPath is rewritten. The
			// backup is deleted only after compress returns without throwing; otherwise it is
			// moved back to picPath.
			filePic.renameTo(fileData);

			image = BitmapUtil.decodeFile(picBakPath, -1, -1);
			// zoomBitmap keeps the centred square of the shorter side, e.g. 400x300 becomes the
			// middle 300x300.
			processed = zoomBitmap(image);
			fileOutputStream = FileUtil.openOutputStream(filePic);
			processed.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileData.delete();
		} catch (Exception e) {
			throw new HztException(HztException.FILE_ERROR, e);
		} catch (OutOfMemoryError e) {
			throw new HztException(HztException.OUT_OF_MEMORY_ERROR, e);
		} finally {
			BitmapUtil.recycleBitmap(image);
			BitmapUtil.recycleBitmap(processed);
			IOUtils.closeQuietly(fileOutputStream);
			if (fileData != null && fileData.exists()) {
				filePic.delete();
				fileData.renameTo(filePic);
			}
		}
	}

	/**
	 * 下载图片，保存至本地
	 * @param url
	 * @param shrink
	 * @param input
	 */
	public void insertImage(String url, Shrink shrink, InputStream input) {
		// Each Shrink size of one URL gets its own file, because the Shrink text is part of the
		// name.
		String filename = getFileName(url, shrink);
		String path = getImageDirectory(filename);
		File image = new File(path , filename);

		// An existing file is kept as is and the stream is not read at all.
		if (!image.exists()) {
			image.getParentFile().mkdirs();
			Bitmap image1 = null;
			Bitmap image2 = null;
			FileOutputStream fileOutputStream = null;
			try {
				// Thumbnails are decoded, cropped square and re-encoded at JPEG quality 100; other
				// sizes are copied from the stream as they are.
				if (shrink == Shrink.THUMBNAIL) {
					image1 = BitmapFactory.decodeStream(input);
					image2 = zoomBitmap(image1);

					fileOutputStream = FileUtil.openOutputStream(image);
					image2.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				} else {
					FileUtil.createFile(image.getAbsolutePath(), input);
				}
			} catch (Exception e) {
				throw new HztException(HztException.FILE_ERROR, e);
			} finally {
				// For a square source zoomBitmap returns image1 itself, so image2 can be the same
				// object; the isRecycled checks keep it from being recycled twice.
				if (image1 != null && !image1.isRecycled()) {
					image1.recycle();
				}
				if (image2 != null && !image2.isRecycled()) {
					image2.recycle();
				}
				IOUtils.closeQuietly(fileOutputStream);
			}
		}
	}

	/**
	 * 保存视频帧图片至本地
	 * @param url
	 * @param shrink
	 * @param bf 视频帧图片
	 */
	public void insertVideoFrameImage(String url, Shrink shrink, Bitmap bf) {
		FileOutputStream fileOutputStream = null;
		try {
			String filename = getFileName(url, shrink);
			String path = getImageDirectory(filename);

			File image = new File(path , filename);
			// Unlike insertImage, an existing file is overwritten here.
			if (!image.exists()) {
				image.getParentFile().mkdirs();
			}

			fileOutputStream = FileUtil.openOutputStream(image);
			// Quality 80 is used for video frames; bf is not recycled here, so the caller keeps
			// ownership of it.
			bf.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
		} catch (Exception e) {
			throw new HztException(HztException.FILE_ERROR, e);
		} finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
	}

	private String getFileName(String url, Shrink shrink) {
		// Example: if getFileNameFromUrl gives N and shrink prints as S, the file name is NS.jpeg.
		return getFileNameFromUrl(url) + shrink.toString() + getFileSuffixName();
	}

	/**
	 * 根据URL得到文件路径
	 * @param url
	 * @return
	 */
	public String getImagePath(String url, Shrink shrink) {
		// The path is only built; nothing here checks that the file exists.
		String name = getFileName(url, shrink);
		String path = getImageDirectory(name);
		String absPathName = path + File.separator + name;
		return absPathName;
	}

	public String getImagePathIfExist(String url, Shrink shrink) {
		String path = getImagePath(url, shrink);

		// Null tells the caller the image for this URL and size is not on disk yet.
		if (!new File(path).exists()) {
			path = null;
		}

		return path;
	}

	private static String getImageDir() {
		return "Images";
	}

	/**
	 * 取得图片目录的根目录
	 * @return
	 */
	public static String getImageRootDir() {
		String path = StorageUtil.getAppDataFolder() + getImageDir();
		ensureDirectory(path);
		return path;
	}

	/**
	 * 得到临时目录
	 * @return
	 */
	public static String getTempDirectory() {
		// Returned with a trailing separator so a file name can be appended directly;
		// removeAllTempFile empties this directory.
		String path = StorageUtil.getAppDataFolder() + getImageDir()+ File.separator + "Temp" + File.separator;
		ensureDirectory(path);
		return path;
	}

	/**
	 * Image paths depend on a Shrink size, so the one-argument lookups from MediaManager are
	 * refused; use getImagePath or getImagePathIfExist.
	 */
	@Override
	public String getFilePathIfExist(String url) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getFilePath(String url) {
		throw new UnsupportedOperationException();
	}

	/**按自定义文件名取得保存路径*/
	public String getCustomSavedPath(String saveName) {
		StringBuilder absPathName = new StringBuilder();
		String path = StorageUtil.getOriginalMediaPath();

		// Null when no original-media path is available; otherwise the name and .jpeg are appended
		// straight onto it with no separator added.
		if (path != null) {
			absPathName.append(path).append(saveName)
					.append(getFileSuffixName());
			return absPathName.toString();
		} else {
			return null;
		}
	}

	private String getUniqueFilePath() {
		// The name is the current time in milliseconds plus .jpeg, under the photo library path.
		String fileName = String.valueOf(System.currentTimeMillis())
				+ getFileSuffixName();
		String path = StorageUtil.getPhotoLibPath();
		return path + fileName;
	}

	public Uri createPhotoUri() {
		// Only the Uri is built; no file is created on disk.
		File file = new File(getUniqueFilePath());
		return Uri.fromFile(file);
	}

	public File createPhotoFile() {
		return new File(getUniqueFilePath());
	}

	private String fromUrlToFileName(String url, Shrink shrink) {
		// Online URLs map to their local image path; any other string is taken as a local path
		// already and used as the cache key unchanged.
		return isOnlineImage(url) ? getImagePath(url, shrink) : url;
	}

	/**从缓存中移除指定图片*/
	public void removeCachedBitmap(String url, Shrink shrink, boolean needRecycle) {
		String fullName = fromUrlToFileName(url, shrink);
		File file = new File(fullName);
		// Nothing is removed from the cache unless the file exists on disk.
		if (file.exists()) {
			SoftReference<Bitmap> cached = null;
			synchronized (LOCK) {
				// Only THUMBNAIL and MEDIUM are handled; for other sizes cached stays null and
				// nothing happens.
				if (shrink == ImageProtocol.Shrink.THUMBNAIL) {
					cached = thumbImageCache.remove(fullName);
				} else if (shrink == ImageProtocol.Shrink.MEDIUM) {
					cached = mediumImageCache.remove(fullName);
				}

				// Recycling is optional because the caller may still be drawing this Bitmap;
				// without it the entry is only dropped from the cache.
				if (needRecycle) {
					if (cached != null) {
						Bitmap bitmap = cached.get();
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}

					}
				}
			}
		}
	}

	/**回收中尺寸图，但保留reservedImageUrls中指定的图片*/
	public void recycleMediumBitmap(List<String> reservedImageUrls, Shrink shrink) {
		// A null or empty list returns early and leaves the cache untouched rather than emptying
		// it.
		if (reservedImageUrls == null || reservedImageUrls.size() == 0) {
			return;
		}

		List<String> saveBitmapFullName = new ArrayList<String>();
		for (String url : reservedImageUrls) {
			if (url != null) {
				String fullName = fromUrlToFileName(url, shrink);
				saveBitmapFullName.add(fullName);
			}
		}

		synchronized (LOCK) {
			if (!mediumImageCache.isEmpty()) {
				try {
					Set<String> keySet = mediumImageCache.keySet();
					// keySet is a live view of the map, so retainAll drops every entry whose key
					// is not reserved; e.g. keys a, b, c with reserved b leaves only b. Dropped
					// Bitmaps are not recycled.
					keySet.retainAll(saveBitmapFullName);
				} catch (Exception e) {
					LogUtils.e("Exception occurred while manipulating mediumImageCache" +  e);
				}
			}
		}
	}

	/**
	 * 对缩略图使用
	 * 按短的一边截取
	 * @param image
	 * @return
	 */
	private static Bitmap zoomBitmap(Bitmap image) {
		Bitmap result = null;
		int width = image.getWidth();
		int height = image.getHeight();

		if (width!=height) {
			int shortSide = width>height?height:width;

			result = Bitmap.createBitmap(shortSide, shortSide, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			Rect originRect = new Rect();
			RectF newRect = new RectF();
			int position = 0;

			if (width>height) {
				// Example: 400x300 gives shortSide 300 and position (400-300)/2 = 50, so source
				// columns 50 to 350 are drawn into the 300x300 result.
				position = (width-shortSide)/2;
				originRect.left = position;
				originRect.right = position+shortSide;
				originRect.top = 0;
				originRect.bottom = height;
			} else {
				position = (height-shortSide)/2;
				originRect.left = 0;
				originRect.right = width;
				originRect.top = position;
				originRect.bottom = position+shortSide;
			}
			newRect.left = 0;
			newRect.right = shortSide;
			newRect.top = 0;
			newRect.bottom = shortSide;

			canvas.drawBitmap(image , originRect , newRect , null);
		} else {
			// A square input is returned as the same object, not a copy, so the caller then holds
			// one Bitmap under two names.
			result = image;
		}

		return result;
	}

	/**
	 * 删除缓存目录中的文件
	 */
	public static void removeAllTempFile() {
		try {
			String tmpDir = getTempDirectory();
			File file = new File(tmpDir);

			// listFiles returns null for a missing directory, which removeFile accepts; any
			// exception ends the cleanup silently and the Temp directory itself is kept.
			File[] files = file.listFiles();
			removeFile(files);
		} catch (Exception e) {
			return;
		}
	}

	private static void removeFile(File[] files) {
		if (files != null && files.length > 0) {
			for (File file : files) {
				// Directories are emptied first because File.delete fails on a non-empty
				// directory.
				if (file.isDirectory()) {
					removeFile(file.listFiles());
				}

				LogUtils.i(String.format("File removed: %s.", file.getName()));
				file.delete();
			}
		}
	}

	/**释放所有缓存的图片*/
	public void releaseAllCachedBitmap() {
		// Both maps are emptied but no Bitmap is recycled, so images still referenced elsewhere
		// stay valid.
		releaseCachedBitmap(mediumImageCache);
		releaseCachedBitmap(thumbImageCache);
	}

	private void releaseCachedBitmap(HashMap<String, SoftReference<Bitmap>> cache) {
		synchronized (LOCK) {
			cache.clear();
		}
	}

	/**是否在线地址*/
	private boolean isOnlineImage(String url) {
		// The scheme is matched anywhere in the string, not only at its start.
		return url.contains("http://") || url.contains("https://");
	}

	/**获取一张已缓存的图片*/
	public Bitmap getCachedImage(String url, Shrink shrink) {
		String fullName = fromUrlToFileName(url, shrink);
		Bitmap bitmap = null;

		HashMap<String, SoftReference<Bitmap>> imageCache = null;
		// Only THUMBNAIL and MEDIUM have a cache to look in; other sizes always return null here.
		if (shrink == ImageProtocol.Shrink.THUMBNAIL) {
			imageCache = thumbImageCache;
		} else if (shrink == ImageProtocol.Shrink.MEDIUM) {
			imageCache = mediumImageCache;
		}

		if (imageCache != null) {
			synchronized (LOCK) {
				SoftReference<Bitmap> cached = imageCache.get(fullName);
				if (cached != null) {
					bitmap = cached.get();
				}
			}
		}

		// A soft reference cleared by the garbage collector and a Bitmap recycled elsewhere both
		// count as a miss.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = null;
		}

		return bitmap;
	}

	/**获取图片，并放入缓存*/
	public Bitmap getImage(String url, Shrink shrink, int width, int height) {
		String fullName = fromUrlToFileName(url, shrink);
		Bitmap bitmap = null;

		bitmap = getCachedImage(url, shrink);

		if (bitmap == null) {
			File file = new File(fullName);
			if (!file.exists()) {
				// A missing gray file is built from the plain image: its file is decoded at full
				// size, run through VeniaFilter and saved under the gray path, then decoding goes
				// on as usual. A missing plain file or a failed filter returns null.
				if (isGray(url)) {
					String oriUrl = getNormalUrl(url);
					String oriFullName = getImagePath(oriUrl, shrink);
					if (new File(oriFullName).exists()) {
						Bitmap ori = getImageOriginalSize(oriUrl, shrink);
						try {
							ImageUtil.saveFilteredPic(ori, new VeniaFilter(), fullName);
						} catch (Throwable e) {
							e.printStackTrace();
							return null;
						}
					} else {
						return null;
					}
				}  else {
					return null;
				}
			}

			DisplayMetrics DM = ImageUtil.getDisplayMetrics();
			BitmapFactory.Options option = new BitmapFactory.Options();

			// A zero width or height falls back to a square of the screen width, e.g. 720x720 on a
			// 720-pixel-wide screen.
			if (width==0 || height==0) {
				width = DM.widthPixels;
				height = width;
			}

			// The first pass reads only the bounds, so the sample size is chosen from the real
			// size before any pixels are allocated.
			option.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeFile(fullName, option);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			int inSampleSize = ImageUtil.computeSampleSize(option, width, width*height);

			try {
				option.inJustDecodeBounds = false;
				option.inScaled = true;
				// Input and target density are equal, so no density scaling happens; any screen at
				// high density or above uses DENSITY_HIGH.
				if (DM.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
					option.inDensity = DisplayMetrics.DENSITY_HIGH;
					option.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
				} else {
					option.inDensity = DM.densityDpi;
					option.inTargetDensity = DM.densityDpi;
				}
				option.inSampleSize = inSampleSize;
				option.inPurgeable = true;
				option.inInputShareable = true;

				bitmap = BitmapFactory.decodeFile(fullName, option);

				// A file that cannot be decoded is deleted, so a later insertImage writes it
				// again.
				if (bitmap == null) {
					FileUtil.fileDelete(fullName);
				} else {
					// THUMBNAIL goes to the thumbnail cache and every other size to the medium
					// cache, under the same key used for lookup.
					if (shrink == Shrink.THUMBNAIL) {
						synchronized (LOCK) {
							thumbImageCache.put(fullName, new SoftReference<Bitmap>(bitmap));
						}
					} else {
						synchronized (LOCK) {
							mediumImageCache.put(fullName, new SoftReference<Bitmap>(bitmap));
						}
					}
				}
			} catch (OutOfMemoryError oome) {
				LogUtils.e("Out of memory!");
				System.gc();
				UmengAnalyticsUtil.errorReport(oome);
				return null;
			}
		}

		return bitmap;
	}

	/**获取原图*/
	Bitmap getImageOriginalSize(String url, Shrink shrink) throws HztException {
		// Decodes at full size with no sampling and no caching; an undecodable file is deleted and
		// null returned, and out of memory is thrown as HztException.
		String fullName = fromUrlToFileName(url, shrink);
		Bitmap bitmap = null;

		File file = new File(fullName);
		if (!file.exists()) {
			return null;
		}

		try {
			bitmap = BitmapFactory.decodeFile(fullName);
			if (bitmap == null) {
				FileUtil.fileDelete(fullName);
			}
		} catch (OutOfMemoryError e) {
			LogUtils.e("Out of memory!");
			System.gc();
			throw new HztException(HztException.OUT_OF_MEMORY_ERROR);
		}

		return bitmap;
	}

	/**获取适应屏幕尺寸的图片，用于图片浏览显示*/
	Bitmap getImageForViewPager(String url, Shrink shrink) throws HztException {
		// Sampled to the screen's width and pixel count and never cached; unlike getImage it keeps
		// the real screen density, throws on out of memory and returns null on other decode
		// failures.
		String fullName = fromUrlToFileName(url, shrink);
		Bitmap bitmap = null;

		File file = new File(fullName);
		if (!file.exists()) {
			return null;
		}

		DisplayMetrics DM = ImageUtil.getDisplayMetrics();
		BitmapFactory.Options option = new BitmapFactory.Options();
		int width = DM.widthPixels;
		int height = DM.heightPixels;

		option.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(fullName, option);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		int inSampleSize = ImageUtil.computeSampleSize(option, width, width*height);

		try {
			option.inJustDecodeBounds = false;
			option.inScaled = true;
			option.inDensity = DM.densityDpi;
			option.inTargetDensity = DM.densityDpi;
			option.inSampleSize = inSampleSize;
			option.inPurgeable = true;
			option.inInputShareable = true;

			bitmap = BitmapFactory.decodeFile(fullName, option);

			if (bitmap == null) {
				FileUtil.fileDelete(fullName);
			}
		} catch (OutOfMemoryError e) {
			LogUtils.e("Out of memory!");
			System.gc();
			throw new HztException(HztException.OUT_OF_MEMORY_ERROR);
		} catch (Exception e) {
			LogUtils.e(e);
			bitmap = null;
		}

		return bitmap;
	}

	/**得到灰色图片连接*/
	public static String getGrayImageUrl(String normalUrl) {
		return normalUrl + URL_GRAY_SUFFIX;
	}

	/**是否灰色图片的连接*/
	static boolean isGray(String url) {
		return url.endsWith(URL_GRAY_SUFFIX);
	}

	/**获得原来图片连接
	 * @see #getGrayImageUrl(String)
	 * @see #isGray(String)
	 * @param url
	 * @return
	 */
	public static String getNormalUrl(String url) {
		String normalUrl = url;
		if (isGray(url)) {
			// Example: a.jpg-gray gives a.jpg; a URL without the suffix is returned unchanged.
			normalUrl = url.substring(0, url.length() - URL_GRAY_SUFFIX.length());
		}
		return normalUrl;
	}

	/**获得缩放后的图片*/
	public Bitmap getImageForImageView(String url, Shrink shrink, ImageView imageView) {
		// A view not yet laid out reports zero size, which getImage replaces with a square of the
		// screen width.
		return getImage(url, shrink, imageView.getWidth(), imageView.getHeight());
	}

	/**
	 * 返回图片存放的目录。
	 *
	 * @param fileName 图片的文件名。
	 * @return
	 */
	protected abstract String getImageDirectory(String fileName);
}
