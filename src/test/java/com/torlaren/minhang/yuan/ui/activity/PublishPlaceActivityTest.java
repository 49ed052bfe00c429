package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.PointsOfInterest;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.util.location.BaiduLocationProvider;
import com.torlaren.minhang.yuan.util.location.GoogleLocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The place picker with a device fix. The fix comes from the platform's last known location (the location
 * stand-in reads it); the address lookup goes to the outside geocoder host, which this JVM cannot resolve (the
 * test hosts file), so it fails: the picker still lists the places near the fix, offers the current place, and
 * finds a place by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishPlaceActivityTest {

    @Test
    public void deviceFixListsNearbyPlacesWhenGeocoderFails() throws Exception {
        assertNotNull("run with surefire's -Djdk.net.hosts.file=src/test/hosts", System.getProperty("jdk.net.hosts.file"));
        try {
            InetAddress.getByName("api.map.baidu.com");
            throw new AssertionError("the geocoder host resolves: the test would reach it");
        } catch (UnknownHostException expected) {
        }
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000015", "teacher223");
        // The location singletons keep the context of the first test in this JVM: made anew, as on a fresh install.
        HztApp.isGoogleServiceOnline = true;
        ReflectionHelpers.setStaticField(BaiduLocationProvider.class, "instance", ReflectionHelpers.callConstructor(BaiduLocationProvider.class));
        ReflectionHelpers.setStaticField(GoogleLocationProvider.class, "instance", new GoogleLocationProvider());
        ReflectionHelpers.setStaticField(AppLocationManager.class, "instance", new AppLocationManager());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) HztApp.context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = fix(LocationManager.GPS_PROVIDER), net = fix(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);   // what the Baidu stand-in reads
        // the legacy composer's place row (PublishActivity) starts it with no extras, for result
        Activity place = host.start(new Intent(board, PublishPlaceActivity.class));
        ListView places = place.findViewById(R.id.place_list);
        TextView footer = place.findViewById(R.id.create_place_description);
        String current = place.getString(R.string.publish_place_input_current);
        assertTrue("places near the fix", host.waitFor(() -> {
            shadowOf(lm).simulateLocation(net);   // the platform provider's update (GoogleLocationProvider)
            shadowOf(lm).simulateLocation(gps);
            return places.getAdapter().getCount() > 1 && current.equals(footer.getText().toString());
        }, 20000));
        assertEquals("闵行图书馆", ((PointsOfInterest) places.getAdapter().getItem(0)).name);
        assertTrue("the address was asked of the geocoder host", ShadowLog.getLogsForTag("qxf").stream()
                .anyMatch(l -> l.msg.startsWith("https://api.map.baidu.com/geocoder")));
        AppLocationManager loc = AppLocationManager.getInstance();
        assertEquals(31.1052f, loc.latitude, 1e-4f);
        assertNull("the geocoder found no address", loc.place);
        ((EditText) place.findViewById(R.id.search_box)).setText("公园");
        assertTrue(host.waitFor(() -> places.getAdapter().getCount() > 1
                && "春申公园".equals(((PointsOfInterest) places.getAdapter().getItem(0)).name), 10000));
        assertEquals(place.getString(R.string.publish_place_add_hint, "公园"), footer.getText().toString());
    }

    private static Location fix(String provider) {
        Location l = new Location(provider);
        l.setLatitude(31.1052);   // next to 闵行图书馆
        l.setLongitude(121.3722);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
