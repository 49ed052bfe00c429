/*
 * Paints a 600x300 picture in three horizontal bands and sends it through the cover chooser's
 * album path into CropImageActivity. It spreads two fingers to double the zoom about the crop
 * window's centre, saves, and checks that the saved file has the window's size and holds only
 * green. returnResult hands each finished child's result to its caller by hand through
 * receiveResult. NATIVE graphics mode makes the Bitmap drawing, compressing, decoding and pixel
 * reads act on real pixels.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** A cover picked from the album is zoomed in the crop window, cut to that window and set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    /**
     * JUnit builds a new instance, and so a new host, for each test method.
     */
    private final AppHost host = new AppHost();

    private void returnResult(Activity caller, Activity child) {
        // Waits up to 8 seconds for the child to finish; on timeout the message names the child.
        assertTrue(child + " finishing", host.waitFor(child::isFinishing, 8000));
        // The child's launching intent stands in as the request, paired with the result code and
        // data the child set.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Gives the caller time to act on the result.
        host.follow(500);
    }

    /**
     * Builds one event from x,y pairs: four values make two pointers with ids 0 and 1, and a
     * trailing odd value is dropped by the integer division.
     */
    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time equals event time; the remaining arguments are meta state, button state, x and
        // y precision of 1, device, edge flags, source and flags, all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void zoomedCoverIsCutToTheWindow() throws Exception {
        Fresh.install();
        Activity board = host.signIn("13900000014", "doctor123");
        host.moreTab(board).findViewById(R.id.more_my_info).performClick();
        Activity edit = host.follow(1500);
        edit.findViewById(R.id.settings_click_cover).performClick();
        Activity grid = host.follow(1500);
        assertTrue("on top: " + grid, grid instanceof PhotoGridActivity);
        // The cover as it was, for the change check at the end.
        String before = ProfileDao.getCurrent().cover;

        // the grid's "add" -> the cover chooser -> the album, which hands back a 600x300 picture:
        // red above, a green band across the middle (rows 90-210), blue below
        grid.findViewById(R.id.re_right_container).performClick();
        Activity chooser = host.follow(500);
        ListView sources = ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.list_view);
        // Position 1 of the source dialog's list starts the picker; its intent is read back rather
        // than run.
        sources.performItemClick(null, 1, 1);
        Intent pick = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Band rows: red 0-89, green 90-209, blue 210-299.
        Bitmap bm = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.RED);
        Paint p = new Paint();
        p.setColor(Color.GREEN);
        c.drawRect(0, 90, 600, 210, p);
        p.setColor(Color.BLUE);
        c.drawRect(0, 210, 600, 300, p);
        File photo = new File(chooser.getCacheDir(), "cover-bands.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the chooser the saved file as if the album had returned it.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImageActivity crop = (CropImageActivity) host.follow(1500);
        assertEquals(CropImageActivity.CROP_TYPE_COVER, crop.cropType);
        int w = crop.getResources().getDisplayMetrics().widthPixels;
        // For a cover, the window is as wide as the screen and as tall as the header dimension.
        assertEquals(w, crop.cropWidth);
        assertEquals((int) crop.getResources().getDimension(R.dimen.user_info_header_height), crop.cropHeight);

        // two fingers spread apart from 40 to 80 px about the window's centre: twice the size
        View image = crop.findViewById(R.id.imageView);
        // ScreenYOff shifts the centre down to the window's top edge inside the image view.
        float cx = w / 2f, cy = crop.ScreenYOff + crop.cropHeight / 2f;
        touch(image, MotionEvent.ACTION_DOWN, cx - 20, cy);
        // The pointer index 1, shifted into the action's index bits, marks the second finger going
        // down.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        // The gap grows from 40 px to 80 px, a spread ratio of 2.
        touch(image, MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy);
        touch(image, MotionEvent.ACTION_UP, cx - 40, cy);

        crop.findViewById(R.id.saveCrop).performClick();
        returnResult(chooser, crop);
        String path = shadowOf(crop).getResultIntent().getStringExtra("com.torlaren.minhang.yuan.String");
        Bitmap out = BitmapFactory.decodeFile(path);
        // the window's size, holding only what the window showed: the middle of the green band
        assertEquals(w, out.getWidth());
        assertEquals(crop.cropHeight, out.getHeight());
        // Samples one row below the top, the middle and one row above the bottom, at the centre
        // column.
        for (int y : new int[]{1, out.getHeight() / 2, out.getHeight() - 2}) {
            // ORing in 0xff000000 forces full alpha, so only the colour is compared.
            assertEquals("row " + y, Color.GREEN, out.getPixel(w / 2, y) | 0xff000000);
        }

        returnResult(grid, chooser);
        // The cover is updated asynchronously; String.valueOf keeps a null earlier cover
        // comparable.
        assertTrue(host.waitFor(() -> !String.valueOf(before).equals(ProfileDao.getCurrent().cover), 5000));
    }
}
