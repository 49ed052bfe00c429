package com.torlaren.minhang.yuan.ui.image_filters;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The image a filter works on. Pixel reads come from a snapshot of the image's colours taken at
 * the first read, so a filter reads the original neighbours while it writes; clearColourArray drops
 * the snapshot. The first pixel write goes to a mutable copy, so the bitmap passed in is never
 * changed.
 */
public class AndroidImage {

	private Bitmap image;

	private boolean ownCopy = false;

	private int[] colourArray;

	private int width;

	private int height;

	public AndroidImage(Bitmap bm) {
		setImage(bm);
	}

	public Bitmap getImage() {
		return image;
	}

	/**
	 * Replaces the image; the colour snapshot of the old one is kept until clearColourArray.
	 */
	public void setImage(Bitmap bm) {
		image = bm;
		ownCopy = false;
		width = bm.getWidth();
		height = bm.getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private int getPixel(int x, int y) {
		if (colourArray == null) {
			colourArray = new int[width * height];
			image.getPixels(colourArray, 0, width, 0, 0, width, height);
		}
		return colourArray[y * width + x];
	}

	public int getRComponent(int x, int y) {
		return Color.red(getPixel(x, y));
	}

	public int getGComponent(int x, int y) {
		return Color.green(getPixel(x, y));
	}

	public int getBComponent(int x, int y) {
		return Color.blue(getPixel(x, y));
	}

	/**
	 * Writes an opaque pixel into the image.
	 */
	public void setPixelColour(int x, int y, int r, int g, int b) {
		if (!ownCopy) {
			image = image.copy(Bitmap.Config.ARGB_8888, true);
			ownCopy = true;
		}
		image.setPixel(x, y, Color.rgb(r, g, b));
	}

	public void clearColourArray() {
		colourArray = null;
	}
}
