/*
 * Signs a teacher in on a fresh install and picks the second of three system covers in
 * SystemCoversActivity. It checks that the screen finishes with that cover's URL as its result.
 * Fetching the profile again then shows the same URL stored as the user's cover.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One of the system covers (InitialProtocol) becomes the user's cover. */
@RunWith(RobolectricTestRunner.class)
public class SystemCoversActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void pickASystemCover() throws Exception {
        Fresh.install();
        host.signIn("13900000015", "teacher223");
        // the intent ImageChooseActivity builds for "system covers" (request 23)
        Activity a = host.start(new Intent(RuntimeEnvironment.getApplication(), SystemCoversActivity.class));
        AdapterView<?> gallery = a.findViewById(R.id.gallery);
        // The gallery fills asynchronously; the test waits until exactly three covers are listed.
        assertTrue(host.waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3, 5000));
        // Position 1 is the second cover; its URL is expected to end in "/2/i/cover2".
        gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
        host.follow(500);
        a.findViewById(R.id.common_title_right_clickable).performClick();
        assertTrue(host.waitFor(a::isFinishing, 5000));
        String url = shadowOf(a).getResultIntent().getStringExtra("com.torlaren.minhang.yuan.String");
        assertTrue(url, url.endsWith("/2/i/cover2"));
        // Re-fetches the profile from the server, so ProfileDao reflects what the server stored
        // and not only the local choice.
        ProfileProtocol.getFetchProtocol().execute();
        assertEquals(url, ProfileDao.getCurrent().cover);
    }
}
