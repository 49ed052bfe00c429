/*
 * Signs a teacher in on a fresh install and reads the push tags from the current profile. It then
 * polls the test backend's stored push bindings, by reflection, until that user's binding holds
 * the same tags. The check needs more than one tag, so a list carrying only some of the tags
 * fails.
 */
package com.torlaren.minhang.yuan.util.push;

import static org.junit.Assert.assertTrue;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** The push channel is signed in to the server with the push tags of the signed-in user's profile. */
@RunWith(RobolectricTestRunner.class)
public class AbstractPushManagerTest {

    @Test
    public void signInSendsTheProfilesPushTags() {
        AppHost host = new AppHost();
        AppHost.freshInstall();
        host.signIn("13900000015", "teacher223");
        String me = AccountDao.getCurrentUserId();
        List<String> tags = ProfileDao.getCurrent().pushTags;
        // More than one tag is required, and List.equals compares element by element in order, so
        // both the content and the order of the tags are checked.
        assertTrue(String.valueOf(tags), tags != null && tags.size() > 1);
        // what the server holds for this user's channel (POST s/push/signin, "tag")
        assertTrue(host.waitFor(() -> tags.equals(sentTags(me)), 5000));
    }

    private static List<String> sentTags(String userId) {
        // Reaches into the singleton held in BackendServer's static "instance" field and reads its
        // "pushBindings" list.
        List<Map<String, Object>> bindings = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(BackendServer.class, "instance"), "pushBindings");
        for (Map<String, Object> b : bindings) {
            // The first binding for this user that has a tag wins; the tag is stored as a JSON
            // string array. If none is found the result is null, so waitFor keeps polling until
            // its time runs out.
            if (userId.equals(b.get("u")) && b.get("tag") != null) return JSONProtocol.parseStringArray((String) b.get("tag"));
        }
        return null;
    }
}
