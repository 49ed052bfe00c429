package com.torlaren.minhang.yuan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.entity.Area;
import com.torlaren.minhang.yuan.util.IOUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start seeds the provinces and cities of the area asset once; a run without the timestamp starts over clean. */
@RunWith(RobolectricTestRunner.class)
public class InitializerTest {

    @Test
    public void areasSeededOnceFromTheAsset() throws Exception {
        AppHost host = new AppHost();
        String key = HztApp.PREF_KEY_AREA_INITIALIZE_TIMESTAMP;
        // the app's start runs it (on the database the test host then replaces)
        assertTrue(host.waitFor(() -> HztApp.preferences.getLong(key, -1) > 0, 15000));
        JSONArray provinces = new org.json.JSONObject(IOUtils.toString(HztApp.context.getAssets()
                .open("area/areajson.json"))).getJSONArray("provinces");
        int expected = provinces.length();
        for (int i = 0; i < provinces.length(); i++) expected += provinces.getJSONObject(i).getJSONArray("sub").length();

        // without the timestamp a run empties the table first and seeds every province and city
        HztApp.preferences.edit().remove(key).commit();
        new Initializer().run();
        assertEquals(expected, AbstractDao.getAll(Area.class).size());

        // with it, nothing runs again
        long stamp = HztApp.preferences.getLong(key, -1);
        HztApp.database.execSQL("delete from arealocal");
        new Initializer().run();
        assertEquals(stamp, HztApp.preferences.getLong(key, -1));
        assertEquals(0, AbstractDao.getAll(Area.class).size());
    }
}
