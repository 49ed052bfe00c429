/*
 * Uploads generated files with FileUploadTask to the file server replacement and fetches them back
 * with ImageProtocol, VideoProtocol and AudioProtocol. The checks cover where each cache stores a
 * file and that the bytes come back unchanged. Image paths derive from the MD5 of the URL plus the
 * Shrink variant, and video and audio paths from the URL's MD5 under Video and Audio. Each test
 * installs Fresh and signs in before uploading, and `upload` first fetches the file server host if
 * none is known. Native graphics mode gives real bitmap drawing and decoding, so thumbnail pixel
 * colours can be checked.
 */
package com.torlaren.minhang.yuan.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AudioProtocol;
import com.torlaren.minhang.yuan.protocol.FileUploadTask;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol.Shrink;
import com.torlaren.minhang.yuan.protocol.VideoProtocol;
import com.torlaren.minhang.yuan.util.MiscUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Media from the file server replacement: uploaded by the app's FileUploadTask, fetched by ImageProtocol,
 * VideoProtocol and AudioProtocol into the ImageManager, VideoManager and AudioManager caches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCacheTest {

    private final AppHost host = new AppHost();

    /**
     * Writes the bytes under the given name in the cache dir, replacing any file of that name.
     */
    private static File make(String name, byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static String upload(int type, File f, int w, int h) throws Exception {
        // The file server host is fetched only when none is known yet, so later uploads reuse it.
        if (com.torlaren.minhang.yuan.HztApp.getFileServerHost() == null) {
            new com.torlaren.minhang.yuan.protocol.FileServerProtocol().execute(); // as the board does
        }
        // The size arguments are passed through as given; execute runs in this thread, since the
        // result is read right after it.
        FileUploadTask t = new FileUploadTask(type, f.getPath(), w, h, null, 0);
        t.execute();
        return t.getResultObj().getString("url");
    }

    @Test
    public void picturesAreCachedByUrlAndSizeAndThumbnailsCroppedToTheirMiddleSquare() throws Exception {
        com.torlaren.minhang.yuan.ui.activity.Fresh.install();
        host.signIn("13900000010", "teacher123");
        // a 64x32 picture: red left quarter, green middle, blue right quarter
        Bitmap bm = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint();
        bm.eraseColor(Color.GREEN);
        p.setColor(Color.RED);
        // Red covers x 0 to 16 and blue x 48 to 64, leaving green across the 32 pixels from 16 to
        // 48.
        c.drawRect(0, 0, 16, 32, p);
        p.setColor(Color.BLUE);
        c.drawRect(48, 0, 64, 32, p);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = upload(FileUploadTask.FILE_TYPE_IMAGE, png, 64, 32);

        DownloadedImageManager images = DownloadedImageManager.getInstance();
        String md5 = MiscUtils.makeMD5(url);
        String original = images.getImagePath(url, Shrink.ORIGINAL);
        // The path is Downloaded, then the first two hex digits of the MD5 as a subfolder, then
        // the MD5 followed by ORIGINAL.jpeg, even for a PNG.
        assertTrue(original, original.endsWith("Downloaded/" + md5.substring(0, 2) + "/" + md5 + "ORIGINAL.jpeg"));
        // Before any fetch the file is absent, so the if-exist lookup gives null.
        assertNull(images.getImagePathIfExist(url, Shrink.ORIGINAL));
        new ImageProtocol(images, url, Shrink.ORIGINAL).execute();
        // The original is stored byte for byte as uploaded, with no re-encoding.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(original).toPath()));
        assertEquals(original, images.getImagePathIfExist(url, Shrink.ORIGINAL));

        // the thumbnail is kept apart and cut to the 32x32 square in the middle
        String thumb = images.getImagePath(url, Shrink.THUMBNAIL);
        assertTrue(!thumb.equals(original));
        new ImageProtocol(images, url, Shrink.THUMBNAIL).execute();
        Bitmap t = BitmapFactory.decodeFile(thumb);
        assertEquals(32, t.getWidth());
        // The middle square of a 64x32 picture is x 16 to 48, so 32x32 and all green.
        assertEquals(32, t.getHeight());
        assertTrue(Color.green(t.getPixel(16, 16)) > 200 && Color.red(t.getPixel(16, 16)) < 60);
        // Thumbnail x=1 maps to original x=17 and x=30 to x=46, both inside the green band.
        assertTrue(Color.red(t.getPixel(1, 16)) < 60 && Color.blue(t.getPixel(30, 16)) < 60); // no red or blue edge kept

        // a grey variant of a url fetches the same picture
        assertEquals(url, ImageManager.getNormalUrl(ImageManager.getGrayImageUrl(url)));
        new ImageProtocol(images, ImageManager.getGrayImageUrl(url), Shrink.ORIGINAL).execute();
        assertArrayEquals(Files.readAllBytes(png.toPath()),
                Files.readAllBytes(new File(images.getImagePath(ImageManager.getGrayImageUrl(url), Shrink.ORIGINAL)).toPath()));
    }

    /** A picture not yet on the phone, asked for with a callback and no view, is fetched and handed to the callback. */
    @Test
    public void loadWithOnlyACallbackHandsTheFetchedPictureBack() throws Exception {
        com.torlaren.minhang.yuan.ui.activity.Fresh.install();
        host.signIn("13900000010", "teacher123");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A blank 40x20 bitmap encoded as PNG, small enough for a quick round trip.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = upload(FileUploadTask.FILE_TYPE_IMAGE, make("small.png", png.toByteArray()), 40, 20);
        java.util.concurrent.atomic.AtomicReference<Bitmap> got = new java.util.concurrent.atomic.AtomicReference<>();
        // Only a callback and no view is given; the callback sets the reference once the picture
        // is ready.
        ImageLoader.load(DownloadedImageManager.getInstance(), url, Shrink.ORIGINAL, (path, bitmap) -> got.set(bitmap));
        assertTrue("called back", host.waitFor(() -> got.get() != null, 5000));
        // A width of 40 shows the callback got the uploaded picture at its original size.
        assertEquals(40, got.get().getWidth());
    }

    @Test
    public void videoAndVoiceAreCachedUnderTheirUrlsAndAMissingVideoIsReported() throws Exception {
        com.torlaren.minhang.yuan.ui.activity.Fresh.install();
        host.signIn("13900000010", "teacher123");
        byte[] video = new byte[150 * 1024]; // two upload parts
        // i*31 cut to a byte gives a repeating pattern rather than zeros, so lost or reordered
        // parts change the bytes.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 31);
        String vurl = upload(FileUploadTask.FILE_TYPE_VIDEO, make("clip.mp4", video), 0, 0);
        new VideoProtocol(vurl).execute();
        // Comparing as File objects checks that both lookups name the same file.
        assertEquals(new File(VideoManager.getInstance().getFilePath(vurl)), new File(VideoManager.getInstance().getFilePathIfExist(vurl)));
        assertArrayEquals(video, Files.readAllBytes(new File(VideoManager.getInstance().getFilePath(vurl)).toPath()));
        // Video files are named by the URL's MD5 alone under /Video/.
        assertTrue(VideoManager.getInstance().getFilePath(vurl).endsWith("/Video/" + MiscUtils.makeMD5(vurl)));

        byte[] voice = "#!AMR\n0123456789abcdef".getBytes("US-ASCII");
        String aurl = upload(FileUploadTask.FILE_TYPE_AUDIO, make("voice.amr", voice), 3, 0);
        new AudioProtocol(aurl).execute();
        assertArrayEquals(voice, Files.readAllBytes(new File(AudioManager.getInstance().getFilePath(aurl)).toPath()));
        // Audio uses the same MD5 naming under /Audio/.
        assertTrue(AudioManager.getInstance().getFilePath(aurl).endsWith("/Audio/" + MiscUtils.makeMD5(aurl)));

        try {
            // Appending a character yields a URL the server does not have.
            new VideoProtocol(vurl + "0").execute();
            fail("a video the server lacks");
        } catch (HztException e) {
            // The failure must carry this exact HztException code.
            assertEquals(20008, e.getCode());
        }
        // A failed fetch leaves nothing in the video cache for that URL.
        assertNull(VideoManager.getInstance().getFilePathIfExist(vurl + "0"));
    }
}
