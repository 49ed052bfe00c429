/*
 * Checks NotificationCenterActivity using pushes delivered as broadcasts with the push SDK's
 * message action. Each payload names the user, a school id, a type code, and a note id or a user
 * id. After a fresh install and sign-in, two pushes are stored before the centre opens from the
 * Work tab, and a third arrives while it is shown. row finds an entry by note id, or with null,
 * the push that carries a user id. Tapping the note push opens the note; tapping the other
 * school's push asks first, and confirming switches school and clears the stored pushes.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.PushDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.PushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Notification centre: the stored pushes listed, opened, a push of another school asks to switch and switches, leaving clears them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterActivityTest {

    @Test
    public void storedPushesListOpenAndClear() {
        // The fresh install means no pushes from earlier tests remain, which the count of two
        // below depends on.
        AppHost.freshInstall();
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000020", "hq1234"); // the HQ manager, also in the branch school
        // The current user and school come from the store so the pushes address this very account.
        String me = AccountDao.getCurrentUserId(), school = AccountDao.getCurrentSchoolId();
        List<Note> notes = AbstractDao.getAll(Note.class);
        deliver(host, "{notify:true,alert:'评论',payload:{u:'" + me + "',sid:'" + school + "',t:0,noteId:'" + notes.get(0).id + "'}}");
        deliver(host, "{notify:true,alert:'别的学校',payload:{u:'" + me + "',sid:'" + SchoolSwitchTest.BRANCH + "',t:2,userId:'" + me + "'}}");

        // Work tab -> school notices
        board.findViewById(R.id.tab_rb_work).performClick();
        ((FragmentActivity) board).getSupportFragmentManager().findFragmentByTag("work").getView()
                .findViewById(R.id.school_notice_view).performClick();
        Activity center = host.follow(800);
        assertTrue("on top: " + center, center instanceof NotificationCenterActivity);
        ListView list = center.findViewById(R.id.push_list);
        assertEquals(2, list.getAdapter().getCount());

        // a push arriving while the centre is in front shows at once
        deliver(host, "{notify:true,alert:'又一条',payload:{u:'" + me + "',sid:'" + school + "',t:0,noteId:'" + notes.get(1).id + "'}}");
        // No wait is needed: deliver's idle is enough for the open list to show the third push.
        assertEquals(3, list.getAdapter().getCount());

        // opening the note push opens the note and marks it read
        int note = row(list, notes.get(0).id);
        // No view is passed; only the position picks the push.
        list.performItemClick(null, note, note);
        Intent open = shadowOf(center).getNextStartedActivity();
        assertEquals(NoteDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(notes.get(0).id, open.getStringExtra("com.torlaren.minhang.yuan.noteid"));
        // Every stored push for the opened note must now be marked read.
        for (PushNotification p : PushDao.getAll()) if (notes.get(0).id.equals(p.noteId)) assertTrue(p.isRead);

        // the other school's push asks to switch first and opens nothing
        ShadowAlertDialog.reset();
        int other = row(list, null);
        list.performItemClick(null, other, other);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(center.getString(R.string.notification_switch_school_alert_message_format, "春申分园"),
                shadowOf(ask).getMessage().toString());
        // Until the switch is confirmed, no screen has been started.
        assertNull(shadowOf(center).getNextStartedActivity());

        // confirming switches to that school (SchoolProtocol.switchToSchool), opens the home timeline, clears the pushes
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(center::isFinishing, 5000));
        assertEquals(SchoolSwitchTest.BRANCH, AccountDao.getCurrentSchoolId());
        assertEquals(HomeTimelineActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        // After the switch the push store is empty.
        assertEquals(0, PushDao.getAll().size());
    }

    private static void deliver(AppHost host, String message) {
        HztApp.context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(HztApp.context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_STRING, message));
        // Idles 100 ms after each broadcast so that the receiver has handled the push before the
        // next step.
        AppHost.idle(100);
    }

    private static int row(ListView list, String noteId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PushNotification p = (PushNotification) list.getAdapter().getItem(i);
            // With a null note id, the match is the first push with a non-empty userId, here the
            // other school's push.
            if (noteId == null ? p.userId != null && p.userId.length() > 0 : noteId.equals(p.noteId)) return i;
        }
        throw new AssertionError("no row for " + noteId);
    }
}
