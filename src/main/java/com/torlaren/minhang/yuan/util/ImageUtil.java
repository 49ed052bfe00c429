package com.torlaren.minhang.yuan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.util.DisplayMetrics;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.ui.image_filters.AndroidImage;
import com.torlaren.minhang.yuan.ui.image_filters.IAndroidFilter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /** Largest height a timeline photo is shown with; the timeline screens set it from their layout. */
    public static int MAX_PHOTO_SHOW_HEIGHT;
    /** Width of the photo area on the home timeline; set by the timeline screens. */
    public static int HOME_TIMELINE_PHOTO_WIDTH;
    /** Width of the photo area on a user timeline; set by the timeline screens. */
    public static int USER_TIMELINE_PHOTO_WIDTH;

    /** JPEG quality steps tried when compressing a picture for upload. */
    private static final int MAX_QUALITY = 90;
    private static final int MIN_QUALITY = 50;
    private static final int QUALITY_STEP = 10;

    public enum ImageSizeType {
        /** The size given bounds the longer side of the bitmap. */
        MAX_SIZE
    }

    /** One picture of a note, profile or upload: its url (or local path) and size in pixels. */
    public static class Image {
        public String url;
        public int picWidth;
        public int picHeight;

        public Image(String url, int picWidth, int picHeight) {
            this.url = url;
            this.picWidth = picWidth;
            this.picHeight = picHeight;
        }

        /** null when obj is null or has no url. Reads picWidth/picHeight, else width/height. */
        public static Image fromJSON(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            String url = obj.optString("url", null);
            if (url == null || url.length() == 0) {
                return null;
            }
            int w = obj.optInt("picWidth", obj.optInt("width", 0));
            int h = obj.optInt("picHeight", obj.optInt("height", 0));
            return new Image(url, w, h);
        }

        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("url", url);
                obj.put("picWidth", picWidth);
                obj.put("picHeight", picHeight);
            } catch (JSONException e) {
                LogUtils.e(TAG, "toJSONObject", e);
            }
            return obj;
        }
    }

    /** Sets the timeline photo sizes from the screen until a timeline screen lays them out. */
    public static void initialize() {
        DisplayMetrics dm = getDisplayMetrics();
        MAX_PHOTO_SHOW_HEIGHT = dm.heightPixels * 3 / 10;
        HOME_TIMELINE_PHOTO_WIDTH = dm.widthPixels;
        USER_TIMELINE_PHOTO_WIDTH = dm.widthPixels;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return HztApp.context.getResources().getDisplayMetrics();
    }

    /** Fits a video of the given size into the screen, keeping its aspect: size = {width, height}. */
    public static void adjustSizeToScreen(int videoWidth, int videoHeight, int[] size) {
        DisplayMetrics dm = getDisplayMetrics();
        float scale = Math.min((float) dm.widthPixels / videoWidth, (float) dm.heightPixels / videoHeight);
        size[0] = (int) (videoWidth * scale);
        size[1] = (int) (videoHeight * scale);
    }

    /** Lets the media scanner add the saved picture to the phone's albums. */
    public static void associateImageToAlbum(String path) {
        MediaScannerConnection.scanFile(HztApp.context, new String[] { path }, null, null);
    }

    /**
     * The picture as an Image no bigger than maxSize bytes: the file itself when it is small
     * enough, else a JPEG written to the image temp folder, at lower quality and then smaller
     * size until it fits. null when the file is not a picture.
     */
    public static Image compressPicture(String path, long maxSize) {
        BitmapFactory.Options bounds = BitmapUtil.decodeBounds(path);
        if (bounds == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        if (new File(path).length() <= maxSize) {
            return new Image(path, bounds.outWidth, bounds.outHeight);
        }
        Bitmap bm = BitmapUtil.decodeFile(path, -1, -1);
        if (bm == null) {
            return null;
        }
        String out = ImageManager.getTempDirectory() + System.currentTimeMillis() + "Compressed.jpeg";
        try {
            while (true) {
                for (int q = MAX_QUALITY; q >= MIN_QUALITY; q -= QUALITY_STEP) {
                    writeJpeg(bm, out, q);
                    if (new File(out).length() <= maxSize) {
                        return new Image(out, bm.getWidth(), bm.getHeight());
                    }
                }
                if (bm.getWidth() < 2 || bm.getHeight() < 2) {
                    return null;
                }
                Bitmap smaller = Bitmap.createScaledBitmap(bm, bm.getWidth() * 4 / 5, bm.getHeight() * 4 / 5, true);
                BitmapUtil.recycleBitmap(bm);
                bm = smaller;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "compress " + path, e);
            FileUtil.deleteFileSilently(out);
            return null;
        } finally {
            BitmapUtil.recycleBitmap(bm);
        }
    }

    private static void writeJpeg(Bitmap bm, String path, int quality) throws IOException {
        FileOutputStream os = FileUtil.openOutputStream(new File(path));
        try {
            bm.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.flush();
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /** The picture decoded so that its longer side is at most size pixels. */
    public static Bitmap getLargeBitmap(String path, int size, ImageSizeType type) {
        Bitmap bm = BitmapUtil.decodeFile(path, size, size);
        if (bm == null) {
            return null;
        }
        int longer = Math.max(bm.getWidth(), bm.getHeight());
        if (type == ImageSizeType.MAX_SIZE && longer > size) {
            float scale = (float) size / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * scale)),
                    Math.max(1, (int) (bm.getHeight() * scale)), true);
            if (scaled != bm) {
                BitmapUtil.recycleBitmap(bm);
            }
            bm = scaled;
        }
        return bm;
    }

    /**
     * inSampleSize so the decoded picture keeps at least minSideLength on its shorter side and at
     * most maxNumOfPixels pixels (-1 means no limit): a power of two up to 8, then multiples of 8.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128
                : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        }
        return upperBound;
    }

    /** The ring drawn around a user's icon, by role (who). */
    public static int getUserCoverCircleByUserWho(int who) {
        switch (who) {
            case User.WHO_MASTER:
                return R.drawable.icon_user_pict_cover_master_l;
            case User.WHO_ADMIN:
                return R.drawable.icon_user_pict_cover_admin_l;
            case User.WHO_NURSE_TEACHER:
                return R.drawable.icon_user_pict_cover_nurse_l;
            case User.WHO_TEACHER:
                return R.drawable.icon_user_pict_cover_teacher_l;
            case User.WHO_KID:
            case User.WHO_DAD:
            case User.WHO_MOM:
                return R.drawable.icon_user_pict_cover_parent_l;
            default:
                return R.drawable.icon_user_default_cover;
        }
    }

    /** The bitmap scaled to width x height. */
    public static BitmapDrawable resizeImage(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(HztApp.context.getResources(), resized);
    }

    /** Runs the filter (none for the original picture) over the bitmap and writes the result as a JPEG to path; returns path. */
    public static String saveFilteredPic(Bitmap bitmap, IAndroidFilter filter, String path) throws IOException {
        AndroidImage image = filter == null ? new AndroidImage(bitmap) : filter.process(new AndroidImage(bitmap));
        Bitmap result = image.getImage();
        writeJpeg(result, path, 100);
        if (result != bitmap) {
            BitmapUtil.recycleBitmap(result);
        }
        return path;
    }
}
