package com.torlaren.minhang.yuan.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.exception.HztException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The part upload: a file cut off after its first part resumes from the server's parts, not from the start. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTaskTest {

    @Test
    public void uploadCutAfterFirstPartResumesFromTheServersParts() throws Exception {
        AppHost host = new AppHost();
        host.signIn("13900000011", "master123");
        byte[] data = new byte[1300 * 1024];
        new Random(7).nextBytes(data);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip-" + System.nanoTime() + ".jpg");
        Files.write(file.toPath(), data);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // the network goes once the first part has been answered
        FileUploadTask first = new FileUploadTask(FileUploadTask.FILE_TYPE_IMAGE, file.getPath(), 640, 480,
                p -> { if (p > 0) shadowOf(cm).setActiveNetworkInfo(null); }, 0);
        try {
            first.execute();
            fail("the second part needs the network");
        } catch (HztException e) {
            assertEquals(10002, e.getCode());
        }

        shadowOf(cm).setActiveNetworkInfo(network);
        List<Integer> progress = new ArrayList<>();
        FileUploadTask again = new FileUploadTask(FileUploadTask.FILE_TYPE_IMAGE, file.getPath(), 640, 480, progress::add, 0);
        again.execute();
        assertTrue("resumed past the first part: " + progress, progress.get(0) > 0);
        String url = again.getResultObj().getString("url");
        assertEquals(640, again.getResultObj().getInt("width"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
