/*
 * Publishes a note with two generated pictures through the app's upload and publish protocols,
 * then signs in again from a fresh install state and opens that note's first photo in the gallery.
 * The note is found on the board, its details are opened, and the first grid photo is clicked. A
 * long press on the gallery image must offer save and delete. After delete is clicked and
 * confirmed, the test polls the server copy of the note until it holds exactly one image. The
 * helpers `row` and `all` walk the live view tree to find rows and dialog options.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.protocol.FileServerProtocol;
import com.torlaren.minhang.yuan.protocol.FileUploadTask;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;
import com.torlaren.minhang.yuan.protocol.SubmitNoteProtocol;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** A note's photos open from its details in the swipe gallery, which deletes one of one's own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryImageActivityTest {

    /**
     * One host serves both sign-ins of the test, so the second sign-in reuses it after statics are
     * reset.
     */
    private final AppHost host = new AppHost();

    @Test
    public void ownNotePhotoDeletedFromTheGallery() throws Exception {
        // Resets the statics that would otherwise carry over from an earlier test in the same JVM
        // and block this one.
        Fresh.install();
        host.signIn("13900000010", "teacher123");
        // a note with two pictures the run makes (setup through the app's upload and publish calls)
        new FileServerProtocol().execute();
        // Collects each upload's result object, red picture first; its string form becomes the
        // note's attachments.
        JSONArray att = new JSONArray();
        for (int colour : new int[]{Color.RED, Color.BLUE}) {
            // A 40 by 30 single-colour bitmap; the colour value is part of the file name, so the
            // two files never overwrite each other.
            Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bm.eraseColor(colour);
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g" + colour + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The width and height given to the upload are the same 40 and 30 as the bitmap
            // written to the file.
            FileUploadTask up = new FileUploadTask(FileUploadTask.FILE_TYPE_IMAGE, f.getPath(), 40, 30, null, 0);
            up.execute();
            // The result is read as soon as execute returns and is stored unchanged in the
            // attachment array.
            JSONObject o = up.getResultObj();
            att.put(o);
        }
        Note n = new Note();
        n.noteType = 2;
        n.entry = 1;
        n.toTaget = 1;
        n.text = "两张照片";
        // The attachments are the JSON array text of the two upload results, in upload order.
        n.attachments = att.toString();
        n.userTime = Calendar.getInstance();
        SubmitNoteProtocol publish = SubmitNoteProtocol.publish(n);
        publish.execute();
        // The published id is kept for `images(id)`, which refetches this exact note at the end.
        String id = publish.getPublishedNoteId();
        assertNotNull(id);

        // the board shows it; its details show both photos; the first opens in the gallery
        Fresh.install();
        // `signIn` hands back the activity on top once sign-in finishes, here the board.
        Activity board = host.signIn("13900000010", "teacher123");
        // A one-element array lets the lambda below store the row it finds, since a lambda cannot
        // assign a local.
        View[] row = new View[1];
        // Polls for up to 8000 ms, because the board's list may fill only after a refresh.
        assertTrue(host.waitFor(() -> (row[0] = row(board, "两张照片")) != null, 8000));
        row[0].findViewById(R.id.all_content_container).performClick();
        Activity details = host.follow(2500);
        assertTrue("on top: " + details, details instanceof NoteDetailsActivity);
        GridView grid = details.findViewById(R.id.photo_grid);
        // Two grid cells, one for each uploaded picture.
        assertEquals(2, grid.getAdapter().getCount());
        // `getView` with a null convert view builds a fresh cell for position 0; its photo item's
        // click opens the gallery.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_photo_item).performClick();
        Activity gallery = host.follow(2000);
        assertTrue("on top: " + gallery, gallery instanceof GalleryImageActivity);

        // long press: save and delete are offered; delete, confirm, and the note keeps one picture
        View image = null;
        // Every view under the decor is scanned, and the last long-clickable ImageView in
        // traversal order is kept.
        for (View v : all(gallery.getWindow().getDecorView())) if (v instanceof ImageView && v.isLongClickable()) image = v;
        assertNotNull(image);
        image.performLongClick();
        List<String> offered = new ArrayList<>();
        TextView del = null;
        // Every TextView in the long-press dialog is recorded, and the one whose text equals the
        // delete string is kept to be clicked.
        for (View v : all(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (v instanceof TextView) {
                offered.add(((TextView) v).getText().toString());
                if (gallery.getString(R.string.common_delete).contentEquals(((TextView) v).getText())) del = (TextView) v;
            }
        assertTrue(offered.toString(), offered.contains(gallery.getString(R.string.common_save)));
        assertNotNull(offered.toString(), del);
        del.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each poll refetches the note from the server, so the count reflects the deletion, not
        // just the screen.
        assertTrue(host.waitFor(() -> images(id) == 1, 5000));
    }

    /**
     * Fetches the note by id through NoteBatchProtocol, then reads it from NoteDao; null images
     * count as 0, and any exception becomes an AssertionError that fails the test from inside the
     * wait.
     */
    private static int images(String id) {
        try {
            new NoteBatchProtocol(Collections.singleton(id), true).execute();
            Note n = NoteDao.getNoteByID(id);
            return n.images == null ? 0 : n.images.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks through every ListView for the first Note item with this text and returns a newly made
     * view for it; null means not found yet, so the caller keeps waiting.
     */
    private static View row(Activity a, String text) {
        for (View v : all(a.getWindow().getDecorView())) {
            if (!(v instanceof ListView)) continue;
            ListAdapter ad = ((ListView) v).getAdapter();
            // The null check skips lists that have no adapter yet.
            for (int i = 0; ad != null && i < ad.getCount(); i++)
                if (ad.getItem(i) instanceof Note && text.equals(((Note) ad.getItem(i)).text)) return ad.getView(i, null, (ListView) v);
        }
        return null;
    }

    /**
     * Lists the view and all its descendants depth first, parent before children; a group with two
     * leaf children gives group, child 0, child 1.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
