/*
 * Checks the full-screen photo viewer end to end. The test signs in, uploads a generated picture
 * as the signed-in user's icon, opens that user's timeline and long-presses the icon. It then
 * measures the viewer's zoom after synthetic pinches and checks that a single tap closes it.
 * `touch` builds one multi-pointer MotionEvent from x,y pairs, `pinch` chains five of them into a
 * two-finger spread, and `scale` reads the horizontal scale from the view's image matrix. The
 * steps share one AppHost session, so they must run in order: sign in, upload, fetch the profile,
 * then open the screens.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.protocol.CoverIconProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.views.ZoomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** A long press on one's icon opens it full screen, where two fingers zoom it (up to 4x) and a tap closes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewActivityTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own host and session.
     */
    private final AppHost host = new AppHost();

    private static void touch(View v, int action, float... xy) {
        // `xy` holds x,y pairs, so 4 values give 2 pointers; an odd trailing value is dropped by
        // the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids are 0..n-1 in every event, so each finger keeps the same id from DOWN
            // through MOVE to UP.
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down time and event time are the same, because each event is built on its own.
        long t = SystemClock.uptimeMillis();
        // After the pointer arrays come metaState 0, buttonState 0, x/y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0. The event goes through dispatchTouchEvent, so the
        // view's own touch handling sees it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers 40 px apart spread to `to` px apart about (x, y), then lift. */
    private static void pinch(View v, float x, float y, float to) {
        touch(v, MotionEvent.ACTION_DOWN, x - 20, y);
        touch(v, MotionEvent.ACTION_POINTER_2_DOWN, x - 20, y, x + 20, y);
        // The fingers start 40 px apart, so the spread factor is to/40: with to = 80 it is 2x, and
        // with to = 200 it is 5x.
        touch(v, MotionEvent.ACTION_MOVE, x - to / 2, y, x + to / 2, y);
        touch(v, MotionEvent.ACTION_POINTER_2_UP, x - to / 2, y, x + to / 2, y);
        touch(v, MotionEvent.ACTION_UP, x - to / 2, y);
    }

    /**
     * The viewer scales evenly, so MSCALE_X alone gives the zoom. Each call reads the matrix as it
     * is at that moment.
     */
    private static float scale(View v) {
        float[] m = new float[9];
        ((ZoomImageView) v).getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    @Test
    public void ownIconZoomsAndClosesOnATap() throws Exception {
        Fresh.install();
        host.signIn("13900000012", "admin123");
        // the admin's icon: a 64x40 picture, set with the grid's upload call
        Bitmap bm = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        // A solid colour lets the check below read a single pixel and be sure it is this picture.
        bm.eraseColor(Color.MAGENTA);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "admin-icon.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new CoverIconProtocol(1, f.getPath()).execute();
        // Fetching after the upload refreshes ProfileDao, so getCurrent() carries the new icon and
        // the id used next.
        ProfileProtocol.getFetchProtocol().execute();
        String me = ProfileDao.getCurrent().id;

        // one's own page (IconClickListener's intent), long press on the icon
        Activity page = host.start(new Intent(RuntimeEnvironment.getApplication(), UserTimelineActivity.class)
                .putExtra("com.torlaren.minhang.yuan.String", me));
        // This lets the timeline load before the long press.
        host.follow(2000);
        page.findViewById(R.id.usr_cover_user_photo).performLongClick();
        Activity view = host.follow(2000);
        assertTrue("on top: " + view, view instanceof PhotoViewActivity);
        // The viewer receives the icon URL through the String extra, and it must match the stored
        // profile's icon.
        assertEquals(ProfileDao.getCurrent().icon, view.getIntent().getStringExtra("com.torlaren.minhang.yuan.String"));

        // downloaded from the file server and fitted to the screen's width
        View photo = view.findViewById(R.id.photo_view);
        // The image is downloaded asynchronously, so the test polls up to 5 s for a drawable
        // before reading it.
        assertTrue(host.waitFor(() -> ((ZoomImageView) photo).getDrawable() != null, 5000));
        Bitmap shown = ((BitmapDrawable) ((ZoomImageView) photo).getDrawable()).getBitmap();
        assertNotNull(shown);
        // (32, 20) is the centre of the 64x40 picture.
        assertEquals(Color.MAGENTA, shown.getPixel(32, 20));
        int w = view.getResources().getDisplayMetrics().widthPixels;
        // The fitted scale is screen width over picture width; a 320 px wide screen would give 320
        // / 64 = 5.
        float fit = (float) w / shown.getWidth();
        assertEquals(fit, scale(photo), 0.01f);

        // Doubling the finger distance around the screen's horizontal centre should take the zoom
        // from fit to 2 * fit.
        pinch(photo, w / 2f, 100, 80);
        assertEquals(2 * fit, scale(photo), 0.01f);
        pinch(photo, w / 2f, 100, 200); // 5x more: held at 4x the fitted size
        assertEquals(4 * fit, scale(photo), 0.01f);

        // A DOWN and UP at the same point with no movement is a tap; the viewer reacts by
        // finishing.
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(host.waitFor(view::isFinishing, 1000));
    }
}
