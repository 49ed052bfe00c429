/*
 * Writes eleven small JPEGs, ten under DCIM/Camera and one under Pictures/Screenshots, and lists
 * them in a cursor served by a provider registered under the media store authority. The picker
 * opens on the camera album, showing ten pictures with the newest first. Ten pictures are then
 * clicked, and the tenth must be refused with the limit message. Switching to the screenshots
 * album goes through the albums screen, whose result is handed back to the picker by hand. The
 * picker must then show the single screenshot. Done must return the nine earlier picks, which
 * shows that picks survive an album switch.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Several pictures picked from the device's albums (the media store fed with pictures the run makes). */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    /**
     * The host is used for the sign-in and to start both the picker and the albums screen.
     */
    private final AppHost host = new AppHost();

    @Test
    public void pickUpToNinePicturesAndSwitchAlbum() throws Exception {
        // Clears statics left by earlier tests in this JVM before signing in.
        Fresh.install();
        host.signIn("13900000010", "teacher123");
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Columns for the picture id, file path, album name and date added, which are the ones the
        // picker reads.
        MatrixCursor store = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED});
        for (int i = 1; i <= 11; i++) {
            // Rows 1 to 10 go to the Camera album and row 11 to Screenshots.
            boolean camera = i <= 10;
            File f = new File(dir, (camera ? "DCIM/Camera/" : "Pictures/Screenshots/") + "p" + i + ".jpg");
            f.getParentFile().mkdirs();
            Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // The red channel is i times 20, at most 220 for i = 11, so each picture stays within
            // range and differs from the others.
            bm.eraseColor(Color.rgb(i * 20, 0, 0));
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The date added is 1000 plus i, so p10 (1010) is the newest camera picture.
            store.addRow(new Object[]{i, f.getPath(), camera ? "Camera" : "Screenshots", 1000L + i});
        }
        // The rows must be set before the provider is created, because every query returns this
        // static cursor.
        Feed.rows = store;
        // Registering Feed under MediaStore.AUTHORITY routes the picker's media queries to it.
        org.robolectric.Robolectric.buildContentProvider(Feed.class).create(MediaStore.AUTHORITY);

        Activity select = host.start(new Intent(RuntimeEnvironment.getApplication(), ImageSelectActivity.class));
        GridView grid = select.findViewById(R.id.gv_camera_albums);
        // the camera album is shown first: its ten pictures, newest first, after the camera shortcut
        host.waitFor(() -> grid.getAdapter() != null && pictures(grid).size() == 10, 5000);
        assertEquals("count " + grid.getAdapter().getCount(), 10, pictures(grid).size());
        // p10 has the largest date added among the camera rows, so it leads the list.
        assertTrue(pictures(grid).get(0).endsWith("p10.jpg"));

        // nine may be picked; the tenth is refused with the app's message
        for (int pos = 0, picked = 0; picked < 10; pos++) {
            // A negative id marks a cell that is not a picture, such as the camera shortcut; it is
            // skipped and not counted toward the ten clicks.
            if (entryId(grid, pos) < 0) continue;
            grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
            picked++;
        }
        // The latest toast comes from the tenth click, which is over the limit of nine.
        assertEquals(select.getString(R.string.select_image_more_9), ShadowToast.getTextOfLatestToast());

        // the albums list offers both albums; the other one shows its single picture
        android.app.Instrumentation inst = new android.app.Instrumentation();
        // The right title-bar button starts the albums screen.
        select.findViewById(R.id.re_right_container).performClick();
        // The picker is paused as a real switch of screens would pause it, so that it resumes
        // below.
        inst.callActivityOnPause(select);
        // The started intent is taken so the host can launch the albums screen and its result can
        // be matched back to this request.
        Intent albumsIntent = shadowOf(select).getNextStartedActivity();
        Activity albums = host.start(albumsIntent);
        ListView lv = albums.findViewById(R.id.lv_albums);
        // One album for Camera and one for Screenshots.
        assertTrue(host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 3000));
        // Index of the Screenshots album, matched either by the item's text or by its album name.
        int shots = -1;
        for (int i = 0; i < 2; i++)
            if (lv.getAdapter().getItem(i).toString().contains("Screenshots") || albumName(lv, i).equals("Screenshots")) shots = i;
        lv.performItemClick(lv.getAdapter().getView(shots, null, lv), shots, shots);
        // Picking an album ends the albums screen with its result.
        assertTrue(albums.isFinishing());
        // The albums screen's result code and intent are delivered to the picker before it
        // resumes, as the platform would do.
        shadowOf(select).receiveResult(albumsIntent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        inst.callActivityOnResume(select);
        // The Screenshots album holds only p11.
        assertTrue(host.waitFor(() -> pictures(grid).size() == 1, 3000));

        // done hands back the nine picked pictures
        select.findViewById(R.id.btn_sure).performClick();
        // Each entry in the returned list is JSON text with an originalPath field.
        ArrayList<String> result = shadowOf(select).getResultIntent().getStringArrayListExtra("com.torlaren.minhang.filter_image_list");
        assertEquals(9, result.size());
        // The first pick was made in the camera album before the switch.
        assertTrue(new JSONObject(result.get(0)).getString("originalPath").contains("DCIM/Camera/"));
    }

    /** The device's media store, holding the pictures this run made. */
    public static class Feed extends android.content.ContentProvider {
        /**
         * Shared by every query; the test sets it before the provider is created.
         */
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            // Rewinds to before the first row, so each caller reads from row 0 even if the same
            // cursor was already read.
            rows.moveToPosition(-1);
            // Only image-media URIs get the rows; other queries get null.
            return uri.getPath().contains("/images/media") ? rows : null;
        }
        /**
         * The remaining operations do nothing, since the picker only queries.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A null item gives -1; otherwise the picture's id, which comes from the cursor (1 to 11), so
     * non-negative marks a picture cell.
     */
    private static long entryId(GridView grid, int pos) {
        Object o = grid.getAdapter().getItem(pos);
        return o == null ? -1 : ((com.torlaren.minhang.yuan.entity.ImageEntry) o).id;
    }

    /**
     * The original path of each picture cell, in adapter order, leaving out cells that are not
     * pictures.
     */
    private static List<String> pictures(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (entryId(grid, i) >= 0) out.add(((com.torlaren.minhang.yuan.entity.ImageEntry) grid.getAdapter().getItem(i)).originalPath);
        return out;
    }

    /**
     * Items that are not ImageInfo give an empty name, which never equals an album name.
     */
    private static String albumName(ListView lv, int i) {
        Object o = lv.getAdapter().getItem(i);
        return o instanceof com.torlaren.minhang.yuan.entity.ImageInfo ? ((com.torlaren.minhang.yuan.entity.ImageInfo) o).albumsName : "";
    }
}
