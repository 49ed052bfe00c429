/*
 * Tests the app's camera screen under Robolectric with native graphics, with JpegCamera standing
 * in for Robolectric's camera so a shutter press hands over a JPEG built by the test. Before each
 * test device registers a back lens at 90 degrees and a front lens at 270, and noCameras removes
 * them afterwards. surfaceUp fires the surface callbacks that make the screen open a camera, and
 * returnResult passes a finished screen's result to its caller by hand, one link of the result
 * chain at a time. The photo test follows a picture from the profile icon chooser through cropping
 * to an upload; the video test lets the recording timer run out and follows the clip back into a
 * chat.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;

/** A picture taken with the app's camera screen goes back to the screen that asked for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

    /** Robolectric's camera, whose shutter hands over the JPEG the test made (the sensor's picture). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow itself; each test must set it before the
         * shutter fires, or the callback receives whatever an earlier test left.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback pic) {
            // Only the final JPEG callback is called, at once inside takePicture; the shutter and
            // raw callbacks are ignored and no preview data goes with it.
            pic.onPictureTaken(jpeg, null);
        }
    }

    private final AppHost host = new AppHost();

    @Before
    public void device() {
        // Any camera-feature query made through the package manager answers yes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Index 0 is the back lens and 1 the front, matching the ids getLastOpenedCameraId is
        // compared with.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void noCameras() {
        ShadowCamera.clearCameraInfo(); // a static of Robolectric's camera that no reset clears
    }

    /** The surface appears, as on a device once the window is laid out. */
    static Camera surfaceUp(Activity cam) {
        SurfaceView sv = cam.findViewById(R.id.surfaceview);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated, as the system would call it once the
        // surface exists.
        for (SurfaceHolder.Callback cb : h.getCallbacks()) {
            cb.surfaceCreated(h);
        }
        // Reads the screen's private mCamera field; the name must match the activity's field, and
        // the result is the camera it opened.
        return ReflectionHelpers.getField(cam, "mCamera");
    }

    private void returnResult(Activity caller, Activity child) {
        // Waits up to 8000 ms for the child to finish, then delivers its result code and data to
        // the caller as the reply to the child's own starting intent.
        assertTrue(child + " finishing", host.waitFor(child::isFinishing, 8000));
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        host.follow(500);
    }

    @Test
    public void selfieBecomesTheIcon() throws Exception {
        // 40 wide by 30 high, so a quarter turn is visible in the saved size.
        Bitmap sensor = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        sensor.eraseColor(0xff22aa44);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        JpegCamera.jpeg = jpeg.toByteArray();

        Fresh.install();
        Activity board = host.signIn("13900000009", "nurse123");
        host.moreTab(board).findViewById(R.id.more_my_info).performClick();
        Activity edit = host.follow(1500);
        edit.findViewById(R.id.settings_click_icon).performClick();
        Activity grid = host.follow(1500);
        assertTrue("on top: " + grid, grid instanceof PhotoGridActivity);
        // May be null; String.valueOf later turns it into "null" so the comparison still works.
        String before = ProfileDao.getCurrent().icon;

        // the grid's "add" -> the icon chooser -> "take a photo" -> the app's camera, front lens, photos only
        grid.findViewById(R.id.re_right_container).performClick();
        Activity chooser = host.follow(500);
        ListView sources = ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.list_view);
        sources.performItemClick(null, 0, 0);
        Activity cam = host.follow(800);
        assertTrue("on top: " + cam, cam instanceof CameraActivity);
        Camera camera = surfaceUp(cam);
        // 1 is the front lens registered in device.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertFalse(cam.findViewById(R.id.camera_switch_container).isShown()); // no video for an icon

        cam.findViewById(R.id.camera_image).performClick();
        // The screen may ask for autofocus first; if it did, focus reports success so the capture
        // goes on.
        if (shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        returnResult(chooser, cam);
        String taken = shadowOf(cam).getResultIntent().getStringExtra("com.torlaren.minhang.yuan.String");
        // the front sensor lies at 270 degrees: the saved picture is turned upright
        Bitmap saved = BitmapFactory.decodeFile(taken);
        // The 40 by 30 sensor picture turned by 270 degrees comes out 30 wide and 40 high.
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());

        // the chooser crops what the camera took, and the grid uploads it as the icon
        Activity crop = host.top();
        assertTrue("on top: " + crop, crop instanceof CropImageActivity);
        assertEquals(taken, crop.getIntent().getStringExtra("image_path"));
        host.follow(1000);
        crop.findViewById(R.id.saveCrop).performClick();
        // Results flow back up: crop to chooser, then chooser to grid.
        returnResult(chooser, crop);
        returnResult(grid, chooser);
        // The icon counts as uploaded once the stored profile's icon differs from the one read
        // before.
        assertTrue(host.waitFor(() -> !String.valueOf(before).equals(ProfileDao.getCurrent().icon), 5000));
    }

    @Test
    public void videoStopsAtThirtySecondsAndIsKeptForTheChat() throws Exception {
        // Camera 0, the back lens used by the chat, gets a profile at both quality levels the
        // recorder might be set up with.
        for (int q : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH}) {
            ShadowCamcorderProfile.addProfile(0, q, ShadowCamcorderProfile.createProfile(30, q, 2,
                    MediaRecorder.VideoEncoder.H264, 3000000, 24, 640, 480, 3, 12200, 8000, 1));
        }
        Fresh.install();
        Activity board = host.signIn("13900000009", "nurse123");
        Activity profile = host.start(new android.content.Intent(board, UserProfileActivity.class)
                .putExtra("com.torlaren.minhang.yuan.String", "5f4000000000000000000104"));
        host.follow(2000);
        profile.findViewById(R.id.send_message_container).performClick();
        Activity chat = host.follow(3000);
        assertTrue("on top: " + chat, chat instanceof ChatEntryActivity);

        // the chat's camera: photo and video, back lens
        chat.findViewById(R.id.rl_chart_camera).performClick();
        // Robolectric records the chooser the chat asked for without launching it, so the host
        // starts it from that intent.
        Activity ask = host.start(shadowOf(chat).getNextStartedActivity());
        Activity cam = host.follow(1000);
        assertTrue("on top: " + cam, cam instanceof CameraActivity);
        surfaceUp(cam);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching to video mode first; the state button then starts recording.
        cam.findViewById(R.id.camera_switch_container).performClick();
        cam.findViewById(R.id.video_state_image).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(cam, "mediaRecorder");
        ShadowMediaRecorder rec = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        try (FileOutputStream out = new FileOutputStream(rec.getOutputPath())) { // what the camera records
            out.write(new byte[4096]);
        }
        // Registers a frame for the recorded path so reading the clip's metadata finds a picture.
        ShadowMediaMetadataRetriever.addFrame(rec.getOutputPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        // the countdown runs from 30 s; past 0 the recording ends by itself and goes to the review screen
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(ReflectionHelpers.<Boolean>getField(cam, "isRecording"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        // Three more seconds, 32 in all, pass the 30-second limit; the recorder must be released
        // without any tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        Activity review = host.follow(500);
        assertTrue("on top: " + review, review instanceof AfterCameraActivity);
        // The review screen receives the recorder's own output path.
        assertEquals(rec.getOutputPath(), review.getIntent().getStringExtra("com.torlaren.minhang.yuan.String"));

        // keep it: the camera hands the video to the chooser, which hands it to the chat, which sends it
        review.findViewById(R.id.done).performClick();
        // Three hand-backs: review to camera, camera to chooser, chooser to chat.
        returnResult(cam, review);
        returnResult(ask, cam);
        returnResult(chat, ask);
        assertTrue(host.waitFor(() -> {
            java.util.List<com.torlaren.minhang.yuan.entity.ChatEntry> l = ChatTest.entries(chat);
            // Type 4 is a video entry; a content starting with http means the upload finished and
            // the server address replaced the local file.
            return l.size() > 0 && l.get(l.size() - 1).type == 4 && l.get(l.size() - 1).content != null
                    && l.get(l.size() - 1).content.startsWith("http");
        }, 8000));
    }
}
