package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A place shown on the static map. The map hosts are outside and cannot be reached: every request to a
 * host other than this machine goes to a closed local port, so nothing leaves the machine, and the screen
 * reports the failed download and closes, as its code does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {

    private final ProxySelector saved = ProxySelector.getDefault();
    private final List<String> outside = new CopyOnWriteArrayList<>();

    @After
    public void restore() {
        ProxySelector.setDefault(saved);
    }

    @Test
    public void unreachableMapHostIsReportedAndScreenCloses() throws Exception {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) return List.of(Proxy.NO_PROXY);
                outside.add(uri.getHost());
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000015", "teacher223");
        // a place row's map button in PublishPlaceActivity (startPlaceActivity)
        Intent show = new Intent(board, PlaceActivity.class)
                .putExtra("com.torlaren.minhang.yuan.String", String.format("geo:%f,%f?q=%s", 31.112f, 121.384f, "春申公园"))
                .putExtra("com.torlaren.minhang.yuan.flag", 0).putExtra("com.torlaren.minhang.yuan.Type", true);
        Activity place = host.start(show);
        assertTrue(host.waitFor(place::isFinishing, 10000));
        assertEquals(place.getString(R.string.place_download_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(outside.toString(), outside.contains("maps.google.com"));
    }
}
