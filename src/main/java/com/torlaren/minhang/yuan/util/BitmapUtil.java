/*
 * Decodes images from file paths or content URIs into bitmaps scaled down to roughly a requested
 * size. Each decode first reads only the image bounds and picks a power-of-two sample size from
 * them. It then decodes the pixels, doubling the sample size and retrying whenever memory runs
 * out. The path-based decode can take a sample size in through a hint options object and write
 * back the one that worked, so callers can reuse it across calls.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * Calculate best fit sample size when decoding a bitmap
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options,
            int reqWidth, int reqHeight) throws IllegalArgumentException
    {
        // Raw height and width of image
        int width = options.outWidth;
        int height = options.outHeight;
        if (width == -1 || height == -1) {
            // Error occurred when trying to decoding the image bounds.
            throw new IllegalArgumentException(
                    "Error occurred when trying to decoding the image bounds.");
        }
        
        int inSampleSize = 1;
        LogUtils.d(TAG, String.format("Calculate orig: %d x %d, requested: %d x %d",
                width, height, reqWidth, reqHeight));

        // An image already within both limits keeps sample size 1; otherwise the loop below
        // doubles it.
        if (height > reqHeight || width > reqWidth) {

            // Example: a 4000 x 3000 image with a 1000 x 1000 request gives halves of 2000 x 1500;
            // at sample size 1 both exceed 1000, so it becomes 2; then 2000/2 = 1000 is not above
            // 1000, so 2 is returned and the decode is 2000 x 1500.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    /**
     * Accepts null or an already recycled bitmap and does nothing in either case.
     */
    public static void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }
    
    /**
     * Decode bitmap bounds (file info)
     */
    public static BitmapFactory.Options decodeBounds(String pathName) {
        BitmapFactory.Options options = null;
        // Returns null for a null or empty path and also when the file is missing; otherwise the
        // options carry only the dimensions, since no pixels are decoded.
        if (pathName == null || pathName.length() <= 0) {
            return null;
        }
        File imageFile = new File(pathName);
        if (!imageFile.exists()) {
            LogUtils.d(TAG, "File does not exist. - " + pathName);
        }
        else {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
        }
        return options;
    }
    
    /**
     * Passing -1 for either size decodes at full resolution unless memory runs out.
     */
    public static Bitmap decodeFile(String pathName, int reqWidth, int reqHeight) {
        return decodeFile(pathName, reqWidth, reqHeight, null);
    }
    
    /**
     * @param hintOptions Some memory-related options used as a reference.
     */
    public static Bitmap decodeFile(String pathName, int reqWidth, int reqHeight, BitmapFactory.Options hintOptions) {
        Bitmap bm = null;
        BitmapFactory.Options options = decodeBounds(pathName);
        if (options == null) {
            return bm;
        }
        // With the request set equal to the image size, calculateInSampleSize returns 1.
        if (reqWidth == -1 || reqHeight == -1) {
            reqWidth = options.outWidth;
            reqHeight = options.outHeight;
        }
        // The bounds options object is reused for the real decode, so this flag must be cleared or
        // no pixels would be returned.
        options.inJustDecodeBounds = false;
        // A positive sample size from the hint skips the calculation, for example a value found by
        // an earlier call.
        if (hintOptions != null && hintOptions.inSampleSize > 0) {
            options.inSampleSize = hintOptions.inSampleSize;
        }
        else {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        // Keep halving the resolution until the bitmap fits in memory.
        while (bm == null) {
            LogUtils.d(TAG, "decoding with inSampleSize = " + options.inSampleSize);
            try {
                bm = BitmapFactory.decodeFile(pathName, options);
                // A null result without an OutOfMemoryError means the file can't be decoded, so
                // the loop stops and null is returned.
                if (bm == null) {
                    break;
                }
            }
            catch (OutOfMemoryError e) {
                LogUtils.d(TAG, "decode failed while inSampleSize = " + options.inSampleSize);
                // Example: sample size 2 that fails becomes 4, halving each dimension and decoding
                // a quarter as many pixels as before.
                options.inSampleSize *= 2;
                bm = null;
            }
        }
        // Writes back the sample size that finally worked so the caller can pass it to the next
        // decode.
        if (hintOptions != null) {
            hintOptions.inSampleSize = options.inSampleSize;
        }
        return bm;
    }
    
    /**
     * Reads only the dimensions of the content behind the URI; returns null for a null URI or when
     * the resolver can't open it.
     */
    private static BitmapFactory.Options decodeBounds(Context context, Uri uri) {
    	if(uri == null) {
    		return null;
    	}
    	
    	InputStream in = null;
    	BufferedInputStream bufin = null;
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	try {
        	in = context.getContentResolver().openInputStream(uri);
        	bufin = new BufferedInputStream(in);
        	
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeStream(bufin, null, options);
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        	return null;
        } finally{
        	// Both streams are closed whether or not the bounds read succeeded.
        	IOUtils.closeQuietly(bufin);
        	IOUtils.closeQuietly(in);
        }
        return options;
    }
    
    public static Bitmap decodeUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        BitmapFactory.Options options = decodeBounds(context, uri);
        if (options == null) {
            return bm;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        InputStream in = null;
        BufferedInputStream bufin = null;
        // Keep halving the resolution until the bitmap fits in memory.
        while (bm == null) {
        	try {
	        	in = context.getContentResolver().openInputStream(uri);
	        	bufin = new BufferedInputStream(in);
	        	
	        	bm = BitmapFactory.decodeStream(bufin, null, options);
	        	if (bm == null) {
	        		break;
	        	}
	        } catch (FileNotFoundException e) {
	        	e.printStackTrace();
	        	return null;
	        }catch (OutOfMemoryError e) {
	        	LogUtils.d(TAG, "Decode failed while inSampleSize = " + options.inSampleSize);
	        	options.inSampleSize *= 2;
	        	bm = null;
	        }finally{
	        	// Runs every iteration, including after an OutOfMemoryError, so each attempt's
	        	// streams are closed before the next one reopens the URI.
	        	IOUtils.closeQuietly(bufin);
	        	IOUtils.closeQuietly(in);
	        }
        }
        return bm;
    }

}
