/*
 * Runs the picture editor's filters on small solid-colour bitmaps under Robolectric's native
 * graphics and checks the pixels that come out. apply fills a 4×4 bitmap with one colour, wraps it
 * in AndroidImage, runs the filter, checks that the size is unchanged and returns the pixel at (2,
 * 2). near accepts that pixel if each channel is within 3 of the expected value and alpha is 255.
 * A second test checks PervasionFilter's handling of inner and border pixels on 3×3 and 2×2
 * images.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each filter of the picture editor changes the pixels as its class says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFiltersTest {

    private static int apply(IAndroidFilter f, int colour) {
        Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bm.eraseColor(colour);
        Bitmap out = f.process(new AndroidImage(bm)).getImage();
        assertEquals(4, out.getWidth());
        assertEquals(4, out.getHeight());
        // (2, 2) lies inside the 4×4 image, away from the edges.
        return out.getPixel(2, 2);
    }

    private static void near(int r, int g, int b, int pixel) {
        String got = Color.red(pixel) + "," + Color.green(pixel) + "," + Color.blue(pixel);
        assertTrue("expected about " + r + "," + g + "," + b + " got " + got,
                Math.abs(Color.red(pixel) - r) <= 3 && Math.abs(Color.green(pixel) - g) <= 3 && Math.abs(Color.blue(pixel) - b) <= 3);
        assertEquals(255, Color.alpha(pixel));
    }

    @Test
    public void colourMatrixFiltersMapKnownColours() {
        int white = Color.WHITE, red = Color.RED, blue = Color.BLUE, grey = Color.rgb(128, 128, 128);
        // Pure red becomes 85 on every channel, a third of 255; the next check only asks that a
        // mixed colour comes out grey.
        near(85, 85, 85, apply(new VeniaFilter(), red));
        int venia = apply(new VeniaFilter(), Color.rgb(30, 120, 210));
        assertTrue(Color.red(venia) == Color.green(venia) && Color.green(venia) == Color.blue(venia));
        near(231, 250, 216, apply(new AmeiFilter(), white));
        near(224, 255, 255, apply(new BlueFilter(), white));
        near(255, 252, 205, apply(new CountryFilter(), white));
        assertEquals(0, Color.blue(apply(new CountryFilter(), red)));
        near(255, 255, 255, apply(new TellaFilter(), white));
        near(134, 104, 0, apply(new TellaFilter(), red));
        near(255, 255, 255, apply(new PostFilter(), white));
        near(255, 255, 255, apply(new MoiaFilter(), white));
        assertEquals(0, Color.green(apply(new MoiaFilter(), blue)));
        // Mid grey 128 stays at 128 under the contrast filter, while 200 is pushed up to 228, away
        // from the middle.
        near(128, 128, 128, apply(new ContrastEnhanceFilter(), grey));
        near(228, 228, 228, apply(new ContrastEnhanceFilter(), Color.rgb(200, 200, 200)));
        near(200, 149, 128, apply(new OldPhotoFilter(), grey));
    }

    @Test
    public void pervasionTakesANeighbourAndKeepsTheBorder() {
        Bitmap bm = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.GREEN);
        bm.setPixel(1, 1, Color.RED);
        Bitmap out = new PervasionFilter().process(new AndroidImage(bm)).getImage();
        assertEquals(Color.GREEN, out.getPixel(1, 1)); // every neighbour is green
        assertEquals(Color.GREEN, out.getPixel(0, 0));

        // In a 2×2 image every pixel lies on the border, so every pixel must keep its colour.
        Bitmap tiny = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        tiny.eraseColor(Color.RED);
        tiny.setPixel(1, 1, Color.BLUE);
        Bitmap same = new PervasionFilter().process(new AndroidImage(tiny)).getImage();
        assertEquals(Color.BLUE, same.getPixel(1, 1));
        assertEquals(Color.RED, same.getPixel(0, 0));
    }
}
