/*
 * Writes a 40x20 red JPEG and starts FilterImageActivity with the extras the chooser would send.
 * It picks the filter at position 1, rotates once, confirms, and parses the JSON entry from the
 * result. The checks tie the entry's fields to the rendered file: the quarter turn swaps the
 * sides, and the filter turns red to grey.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.AdapterView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The picture editor applies a filter and a rotation to a picture and hands back the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterImageActivityTest {

    private final AppHost host = new AppHost();

    @Test
    public void filterAndRotateAPicture() throws Exception {
        Fresh.install();
        host.signIn("13900000010", "teacher123");
        // A non-square 40x20 picture makes the rotation show as swapped width and height.
        Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // the intent ImageChooseActivity builds for a picture it got (request 25)
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FilterImageActivity.class)
                .putExtra("image_path", f.getPath()).putExtra("image_source", 25);
        Activity a = host.start(it);
        host.follow(1500);
        AdapterView<?> filters = a.findViewById(R.id.horizon_lv);
        // Position 0 is the unfiltered picture, so ten filters make at least 11 items.
        assertTrue(filters.getAdapter().getCount() >= 11); // the original and ten filters
        filters.performItemClick(filters.getAdapter().getView(1, null, filters), 1, 1); // the grey "Venia"
        host.follow(1000);
        a.findViewById(R.id.clock_rotate_button).performClick();
        host.follow(500);
        a.findViewById(R.id.filter_chosen_button).performClick();
        // Confirming renders the picture and finishes; up to 8 seconds are allowed.
        assertTrue(host.waitFor(a::isFinishing, 8000));
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // the result is the edited entry: original, filter, rotation and the rendered file
        org.json.JSONObject entry = new org.json.JSONObject(result.getStringExtra("com.torlaren.minhang.yuan.String"));
        assertEquals(f.getPath(), entry.getString("originalPath"));
        assertEquals(1, entry.getInt("filterIndex"));
        // One press of the rotate button records 90 degrees.
        assertEquals(90, entry.getInt("rotation"));
        String path = entry.getString("actualPath");
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(20, out.getWidth()); // turned a quarter
        assertEquals(40, out.getHeight());
        // (10, 20) is the centre of the rotated 20x40 picture.
        int px = out.getPixel(10, 20);
        // Each channel may be up to 7 off, which leaves slack for JPEG loss.
        assertTrue("grey about 85: " + Integer.toHexString(px),
                Math.abs(Color.red(px) - 85) < 8 && Math.abs(Color.green(px) - 85) < 8 && Math.abs(Color.blue(px) - 85) < 8);
    }
}
