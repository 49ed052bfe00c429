/*
 * Tests push handling against the backend replacement, which the test reaches with `call` while
 * playing other phones. In the first test a parent comments on the head's note, and a teacher
 * later posts a note. Each pending push is fetched and rebroadcast as a push-service message
 * intent, and the test checks the notification, the stored PushDao row and where a tap leads. The
 * second test hands PushNotification objects straight to NotificationUtil.sendBroadcast. It checks
 * that a repeated push is stored once and that each payload type `t` raises its own broadcast
 * actions. The third test checks that boot and connectivity broadcasts create the alarm
 * PendingIntent and start PublishService, and that a no-connectivity broadcast undoes both.
 */
package com.torlaren.minhang.yuan.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.PushDao;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.minhang.yuan.util.NotificationUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

/** Push: the server's push for a comment becomes a notification whose tap opens the note; de-duplication and routing. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPushReceiverTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Runs before every test in this class, so each test starts from a fresh install of the
        // app.
        AppHost.freshInstall();
    }

    @Test
    public void commentPushNotifiesAndTapOpensTheNote() throws Exception {
        host.signIn("13900000011", "master123");
        String noteId = null;
        // The auth string is userId:token, which `call` turns into a Basic Authorization header;
        // the reply's data array holds the head's notes.
        JSONArray mine = call("GET", "s/y/me/notes?count=100", AccountDao.getCurrentUserId() + ":" + AccountDao.getCurrent().token, null)
                .getJSONArray("data");
        // If several notes start with the same text, the last match wins because noteId is
        // overwritten on each hit.
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).optString("text").startsWith("本周五下午三点")) noteId = mine.getJSONObject(i).getString("id");
        }
        // Fails the test here if no note starts with that text, instead of posting a comment to a
        // null id.
        assertNotNull(noteId);
        // what other tests in this JVM pushed to the head is delivered first
        call("GET", "push/pending?u=" + AccountDao.getCurrentUserId(), null, null);
        // a parent comments on the head's note from another phone
        JSONObject parent = call("POST", "signin", null, "loginName=13800000103&passwd=parent223").getJSONObject("data");
        // The comment is posted with the parent's own credentials; the form value is URL-encoded
        // as UTF-8 because `call` sends the form string as raw bytes with the urlencoded content
        // type.
        call("POST", "s/note/" + noteId + "/comment", parent.getString("userId") + ":" + parent.getString("token"),
                "text=" + URLEncoder.encode("好的", "UTF-8"));
        // the push service delivers what the server pushed to this channel
        JSONArray pending = call("GET", "push/pending?u=" + AccountDao.getCurrentUserId(), null, null).getJSONArray("data");
        // Exactly one entry is expected because the earlier request already took whatever was
        // queued for this user.
        assertEquals(1, pending.length());
        // setPackage limits the broadcast to this app's receivers; the pending entry travels as
        // its JSON string, the same extra the push service fills.
        HztApp.context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(HztApp.context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_STRING, pending.getJSONObject(0).toString()));
        NotificationManager nm = (NotificationManager) HztApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting the notification is asynchronous, so the test waits up to 3000 ms for the shade
        // to hold one.
        assertTrue(host.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 3000));
        assertEquals(1, PushDao.getAll().size());
        // The stored push keeps the note's id, which is what the tap later routes on.
        assertEquals(noteId, PushDao.getAll().get(0).noteId);

        // tapping it goes through RootActivity to the note
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The content text is the sender's name, a colon and a space, then the comment.
        assertEquals("小红妈妈: 好的", shadowOf(notification).getContentText().toString()); // who, and what they wrote
        // The intent saved inside the notification's PendingIntent is started directly; `follow`
        // gets 2000 ms for the chain of activity starts and returns the one on top.
        host.start(shadowOf(notification.contentIntent).getSavedIntent());
        Activity top = host.follow(2000);
        assertTrue("on top: " + top, top instanceof NoteDetailsActivity);
        // The note id reaches the details screen through the package-qualified string extra.
        assertEquals(noteId, top.getIntent().getStringExtra("com.torlaren.minhang.yuan.noteid"));

        // a teacher's new note is pushed too, as a note push (PushNotification.TYPE_NOTES), while the note screen is in front
        JSONObject teacher = call("POST", "signin", null, "loginName=13900000010&passwd=teacher123").getJSONObject("data");
        // The teacher posts with their own credentials; the reply's data.id is the new note's id,
        // used to find its push.
        String newNoteId = call("POST", "s/note", teacher.getString("userId") + ":" + teacher.getString("token"),
                "text=" + URLEncoder.encode("明天带水杯", "UTF-8")).getJSONObject("data").getString("id");
        pending = call("GET", "push/pending?u=" + AccountDao.getCurrentUserId(), null, null).getJSONArray("data");
        // One entry again, since the first delivery already emptied the queue of the comment push.
        assertEquals(1, pending.length());
        HztApp.context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(HztApp.context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_STRING, pending.getJSONObject(0).toString()));
        // Waits on the stored count rather than the shade, because the first push's row is still
        // kept and makes this the second.
        assertTrue(host.waitFor(() -> PushDao.getAll().size() == 2, 3000));
        // The order of PushDao.getAll is not relied on: index 0 is used if it holds the new note,
        // otherwise index 1.
        PushNotification notePush = PushDao.getAll().get(newNoteId.equals(PushDao.getAll().get(0).noteId) ? 0 : 1);
        assertEquals(newNoteId, notePush.noteId);
        assertEquals(PushNotification.TYPE_NOTES, notePush.type);
        // The alert follows the same name-colon-text form as the comment notification.
        assertEquals("陈老师: 明天带水杯", notePush.alert); // as the notification centre lists it
    }

    @Test
    public void duplicatesAreDroppedAndTypesRouteToTheirRefresh() throws Exception {
        host.launch();
        Application app = RuntimeEnvironment.getApplication();
        // org.json accepts unquoted keys and single quotes, so these short literals parse; payload
        // t:2 with a userId is the friend case.
        PushNotification friend = PushNotification.fromJSON(new JSONObject("{notify:true,alert:'a',payload:{t:2,userId:'u1'}}"));
        NotificationUtil.sendBroadcast(friend);
        // The same object is sent again; the size check below shows only one row is kept.
        NotificationUtil.sendBroadcast(friend); // the same push again
        // Gives the receivers 200 ms to run before rows and broadcasts are counted.
        AppHost.idle(200);
        assertEquals(1, PushDao.getAll().size());
        // `actions` reads the broadcasts Robolectric recorded on the application.
        assertTrue(actions(app).contains("com.torlaren.yuan.notice"));

        // Clears the recorded broadcasts so the next checks only see what the chat push raises.
        shadowOf(app).clearBroadcastIntents();
        PushNotification chat = PushNotification.fromJSON(new JSONObject("{notify:true,alert:'b',payload:{t:10,chatId:'c1'}}"));
        // Payload t:10 maps to TYPE_CHATS.
        assertEquals(PushNotification.TYPE_CHATS, chat.type);
        NotificationUtil.sendBroadcast(chat);
        AppHost.idle(200);
        List<String> actions = actions(app);
        // A chat push raises two actions, and both must be present; the message prints the whole
        // list if one is missing.
        assertTrue(actions.toString(), actions.contains("com.torlaren.yuan.chat") && actions.contains("com.torlaren.yuan.talk"));

        shadowOf(app).clearBroadcastIntents();
        // Payload t:0 with a topicId raises the "from" action checked below.
        NotificationUtil.sendBroadcast(PushNotification.fromJSON(new JSONObject("{notify:true,alert:'c',payload:{t:0,topicId:'t1'}}")));
        AppHost.idle(200);
        assertTrue(actions(app).contains("com.torlaren.yuan.from"));
        // Friend stored once, plus chat and topic: 1 + 1 + 1 = 3 rows.
        assertEquals(3, PushDao.getAll().size());
        // another user's push and one without notify make nothing
        assertEquals(null, PushNotification.fromJSON(new JSONObject("{notify:true,payload:{u:'other',noteId:'n'}}")));
        assertEquals(null, PushNotification.fromJSON(new JSONObject("{payload:{noteId:'n'}}")));
    }

    @Test
    public void bootAndNetworkReturnStartAlarmAndPublishService() {
        host.signIn("13900000010", "teacher123");
        Application app = RuntimeEnvironment.getApplication();
        // Only used as a lookup key: getBroadcast with FLAG_NO_CREATE returns the existing
        // matching PendingIntent or null, which shows whether the alarm is set.
        Intent alarm = new Intent(app, DefaultPushReceiver.class).setAction(NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM);
        // Both are cleared first so the assertions see only what the boot broadcast sets up.
        HztApp.stopPushAlarm();
        HztApp.stopPublishService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle(100);
        assertNotNull(PendingIntent.getBroadcast(app, 0, alarm, PendingIntent.FLAG_NO_CREATE));

        HztApp.stopPushAlarm();
        // Each getNextStartedService call removes one recorded start, so this empties the queue
        // and the next read returns the start made by the connectivity broadcast.
        while (shadowOf(app).getNextStartedService() != null) { }
        // A connectivity broadcast without EXTRA_NO_CONNECTIVITY counts as the network being back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle(100);
        assertNotNull(PendingIntent.getBroadcast(app, 0, alarm, PendingIntent.FLAG_NO_CREATE));
        assertEquals(PublishService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // losing the network stops both
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        AppHost.idle(100);
        // A null here means the alarm's PendingIntent was cancelled.
        assertEquals(null, PendingIntent.getBroadcast(app, 0, alarm, PendingIntent.FLAG_NO_CREATE));
        // Robolectric keeps stopped services in their own queue, read the same way as started
        // ones.
        assertEquals(PublishService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Collects the actions of all recorded broadcast intents in the order they were sent.
     */
    private static List<String> actions(Application app) {
        List<String> l = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) l.add(i.getAction());
        return l;
    }

    /** One call to the backend replacement as another phone would make it. */
    public static JSONObject call(String method, String path, String auth, String form) throws Exception {
        // The path, with any query string, is appended to SYSTEM_HOST as given.
        HttpURLConnection c = (HttpURLConnection) new URL(HztApp.SYSTEM_HOST + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            // Basic auth value: the userId:token text in UTF-8 bytes, then Base64.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (form != null) {
            // setDoOutput must be set before getOutputStream; closing the stream in
            // try-with-resources finishes the body before the response is read.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter makes Scanner return the whole body as one token; an empty body yields
        // no token and "{}" is parsed instead, while an error status makes getInputStream throw
        // and fail the test.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }
}
