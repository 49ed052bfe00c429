package com.torlaren.minhang.yuan.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The id windows NotesUpdater keeps: a note inside a window checked in the last minute needs no
 * ids request; one outside every window asks the server for the ids around it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesUpdaterTest {

    private static NoteStoreItem item(long createAt) {
        NoteStoreItem item = new NoteStoreItem();
        item.combinId = MiscUtils.getCombinId(createAt, "n" + createAt);
        item.extId = "n" + createAt;
        return item;
    }

    @Test
    public void mergedWindowsDecideWhichNotesAreChecked() {
        AppHost host = new AppHost();
        NotesUpdater updater = new NotesUpdater(HztApp.context, "home", null, 0, 0);
        updater.noteItems = new ArrayList<>();
        for (long t = 600; t >= 100; t -= 20) {
            updater.noteItems.add(item(t));
        }
        updater.updateStatesWithMin(100, 200);
        updater.updateStatesWithMin(300, 400);
        // A window that starts where one does and ends inside the next one merges the gap.
        updater.updateStatesWithMin(100, 350);
        for (long fresh : new long[]{100, 260, 300, 340, 380, 400}) {
            updater.becomeVisible(item(fresh));
            assertNull("no request for " + fresh, updater.protocolThread);
        }
        updater.becomeVisible(updater.noteItems.get(2));   // created at 560: in no window
        assertNotNull(updater.protocolThread);
        updater.cancel();
        // The cancelled request still reports back on the main thread and frees the updating lock.
        assertTrue(host.waitFor(() -> !NotesUpdater.gUpdating, 5000));
    }
}
