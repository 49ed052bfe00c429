/*
 * Shows the home store's notes through a TimelineAdapter whose item list is also handed to the
 * NotesUpdater, so both work on one list. loadFromStore reads the store into that list, and server
 * refreshes go through NotesUpdater. Each store change comes back as a broadcast that
 * NotesUpdaterReceiver turns into a reload. Paging down reads more of the store first and asks the
 * server for older notes only when the store is used up. canBackLoadFlag allows one page request
 * at a time, and mNoMore ends requests once a server page added nothing.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.entity.AbstractStoreItem;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CommentsProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.activity.bases.TimelineBaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.TimelineAdapter;
import com.torlaren.minhang.yuan.ui.timeline.PublishAnimation;
import com.torlaren.minhang.yuan.ui.widget.AudioPlayerView;
import com.torlaren.minhang.yuan.ui.widget.SchoolChooserPopup;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.views.helpers.HomeTimelineEmotionPickerDeluxe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The signed-in user's home timeline (home store, NotesUpdater "home"): newest notes first,
 * refreshed from the server on open and on pull, older pages at the end of the list. The title
 * bar opens the main menu and search; the compose button opens PublishAnimation's items.
 */
public class HomeTimelineActivity extends TimelineBaseActivity {

    /**
     * Notes added per page, both for the first read of the store and for each older page.
     */
    private static final int PAGE_SIZE = 25;

    public ListView lv;
    private TimelineAdapter mAdapter;
    private NotesUpdater notesUpdater;
    private StoreMgr storeMgr;
    private HomeTimelineEmotionPickerDeluxe emotionPicker;
    private NotesUpdaterReceiver notesUpdaterReceiver;
    private SchoolChooserPopup schoolChooser;
    private PublishAnimation publishAnimation;
    private final Handler handler = new Handler();
    /**
     * Cleared while an older page is loading, so repeated scroll callbacks at the end of the list
     * start only one load. It is set again when a store page is shown, when nothing can be asked,
     * or when the receiver reloads.
     */
    private boolean canBackLoadFlag = true;
    /** Store size when an older page was asked of the server; -1 while none is pending. */
    private int mTotalBeforeMore = -1;
    /**
     * Set when a server page for older notes added nothing to the store; refreshDown stops asking
     * the server until refresh() clears it.
     */
    private boolean mNoMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_timeline_activity);
        if (mInitViewFail) {
            return;
        }
        ((TextView) findViewById(R.id.title_bar_name)).setText(curTitle != null ? curTitle : getString(R.string.app_name));
        // the title opens the school chooser; a school picked there comes back here (CLEAR_TOP) for its timeline
        findViewById(R.id.title_bar_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (schoolChooser == null) {
                    schoolChooser = new SchoolChooserPopup(HomeTimelineActivity.this, v);
                }
                if (schoolChooser.isOpened()) {
                    schoolChooser.close();
                } else {
                    schoolChooser.open();
                }
            }
        });
        findViewById(R.id.re_common_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTitle(new Intent(HomeTimelineActivity.this, MainMenuActivity.class), curTitle,
                        R.drawable.ic_menu);
            }
        });
        findViewById(R.id.re_right_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTitle(new Intent(HomeTimelineActivity.this, SearchActivity.class), curTitle);
            }
        });

        publishAnimation = new PublishAnimation(this) {
            @Override
            public void publishButtonClicked(int clickType) {
                // a photo (1) or a video (201, Note.ENTRY_VIDEO) from the camera or the gallery;
                // ImageChooseActivity then opens PublishActivity with it
                Intent intent = new Intent(HomeTimelineActivity.this, ImageChooseActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_PUBLISH);
                intent.putExtra(ImageChooseActivity.IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, (clickType == Note.ENTRY_VIDEO
                        ? CameraActivity.FLAG_CAMCORDER_ONLY : CameraActivity.FLAG_CAMERA_ONLY) | CameraActivity.FLAG_GALLERY_ALLOWED);
                startActivityWithTitle(intent, curTitle, curTitlePicId);
            }
        };

        storeMgr = StoreMgr.openHomeStore();
        notesUpdater = new NotesUpdater(HztApp.context, "home", null, Note.NotesFromHome, 0);
        mAdapter = new TimelineAdapter(this, notesUpdater, TimelineAdapter.HOMETIMELINE, false) {
            @Override
            public void toggleEmotionPicker(View view, Note note, String combinId,
                    HashMap<String, String> visitUserIconMap, int offset) {
                emotionPicker.show(view, note, combinId, visitUserIconMap, offset);
            }
        };
        emotionPicker = new HomeTimelineEmotionPickerDeluxe(this, mAdapter, getDefaultCallBack(handler), false);
        lv = (ListView) findViewById(R.id.timeline_list_view);
        lv.setAdapter(mAdapter);
        // The updater gets the adapter's own list object, so both see the same items; the cast
        // requires listStoreItems to be an ArrayList.
        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // This holds whenever the last row is on screen, which happens many times during a
                // fling; refreshDown's flag turns that into a single load. An empty list (total 0)
                // never pages.
                if (total > 0 && first + visible >= total) {
                    refreshDown();
                }
            }
        });
        findViewById(R.id.timeline_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        notesUpdaterReceiver = new NotesUpdaterReceiver();
        // Registered for the activity's whole life and unregistered in onDestroy, so the list
        // keeps following store changes while another screen is on top.
        registerReceiver(notesUpdaterReceiver, new IntentFilter("com.torlaren.minhang.yuan.notesupdater"));

        // The notes already stored are shown at once, before the server refresh below returns.
        loadFromStore(Math.max(PAGE_SIZE, mAdapter.listStoreItems.size()));
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The compose button hides itself when an item opens a screen; bring it back on return.
        if (publishAnimation != null) {
            publishAnimation.showComposerScaleAm();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The place item's pick (REQUEST_LOCATION_SETTING) goes on to the composer, as UserTimelineActivity does.
        if (requestCode == REQUEST_LOCATION_SETTING && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, PublishActivity.class);
            intent.putExtra("com.torlaren.minhang.yuan.Type", 3);
            intent.putExtra("com.torlaren.minhang.yuan.Object", data.getSerializableExtra("com.torlaren.minhang.yuan.Object"));
            startActivityWithTitle(intent, curTitle, curTitlePicId);
        }
        // super still runs for every result, including the location pick handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (notesUpdaterReceiver != null) {
            // onCreate returns early when the layout failed, leaving both fields null; these
            // checks cover that case.
            unregisterReceiver(notesUpdaterReceiver);
        }
        if (notesUpdater != null) {
            notesUpdater.cancel();
        }
        super.onDestroy();
    }

    private void refresh() {
        // gUpdating is static, so while any updater is running this refresh is skipped, not
        // queued. A refresh clears mNoMore so paging may ask the server again.
        if (!NotesUpdater.gUpdating) {
            mNoMore = false;
            notesUpdater.refresh();
        }
    }

    /** Shows the newest count notes of the home store. */
    private void loadFromStore(int count) {
        // The shared list is cleared and refilled on each call, skipping null entries. Every item
        // is cast to NoteStoreItem, so the home store must hold only those.
        List<? extends AbstractStoreItem> items = storeMgr.listWithLimit(count);
        mAdapter.listStoreItems.clear();
        for (AbstractStoreItem item : items) {
            if (item != null) {
                mAdapter.listStoreItems.add((NoteStoreItem) item);
            }
        }
        mAdapter.notifyDataSetChanged();
        // The empty view follows the rebuilt list.
        findViewById(R.id.timeline_empty).setVisibility(mAdapter.listStoreItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The next older page: from the store when it holds more, else from the server. */
    @Override
    public void refreshDown() {
        // No paging on an empty list or while a load is already running.
        if (mAdapter.listStoreItems.size() == 0 || !canBackLoadFlag) {
            return;
        }
        canBackLoadFlag = false;
        int shown = mAdapter.listStoreItems.size();
        // Example: with 25 shown and 60 stored, 50 rows are read from the store. With 25 shown and
        // 25 stored, the server is asked instead.
        if (storeMgr.getTotal() > shown) {
            loadFromStore(shown + PAGE_SIZE);
            canBackLoadFlag = true;
        } else if (!NotesUpdater.gUpdating && !mNoMore) {
            // The store's total is recorded so the receiver can tell whether the server page added
            // notes.
            mTotalBeforeMore = storeMgr.getTotal();
            notesUpdater.refreshMore();
        } else {
            // Either an updater is running or the last server page was empty, so nothing is asked
            // and the flag is simply restored.
            canBackLoadFlag = true;
        }
    }

    @Override
    public void updateNotes(List<String> temp) {
        notesUpdater.updateNotes(temp);
    }

    @Override
    protected AudioPlayerView getAudioPlayer() {
        return (AudioPlayerView) findViewById(R.id.audio_player);
    }

    @Override
    public DefaultCallBack getDefaultCallBack(Handler returnHandler) {
        return new DefaultCallBack(returnHandler) {
            @Override
            public void execute(Object... args) {
                // args[0] names the action. emotion carries the combined id and an Integer emotion
                // type; delete carries the id passed to removeNoteFromNetwork. Other actions are
                // ignored.
                if (args[0].equals("emotion")) {
                    addEmotion((String) args[1], (Integer) args[2]);
                } else if (args[0].equals("delete")) {
                    notesUpdater.removeNoteFromNetwork((String) args[1]);
                }
            }
        };
    }

    private void addEmotion(final String combinId, final int emotionType) {
        // The note id is taken out of the combined id. With no id, no stored note or a draft,
        // nothing is sent.
        final String noteId = MiscUtils.idFromCombinId(combinId);
        Note note = noteId == null ? null : NoteDao.getNoteByID(noteId);
        if (note == null || note.isDraft()) {
            return;
        }
        // The emotion goes to the server as a CommentsProtocol call run in the background.
        registerThread(TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                new CommentsProtocol(noteId, emotionType).execute();
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                if (code == 0) {
                    // Success is announced through NotesUpdater under the same combined id.
                    NotesUpdater.notifyNoteUpdated(combinId, HomeTimelineActivity.this);
                } else {
                    onException(code, exception, -1);
                }
            }
        }));
    }

    /** Any store change (this updater's refresh, or a note changed elsewhere) redraws the list. */
    private class NotesUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload keeps at least one page and never shows fewer rows than are shown now.
            int count = Math.max(PAGE_SIZE, mAdapter.listStoreItems.size());
            if (mTotalBeforeMore >= 0) {
                // An older page came back: show it, or stop asking when the server had none.
                mNoMore = storeMgr.getTotal() <= mTotalBeforeMore;
                mTotalBeforeMore = -1;
                count += PAGE_SIZE;
            }
            // Every broadcast re-enables paging; this is what releases the flag after a server
            // request.
            canBackLoadFlag = true;
            loadFromStore(count);
        }
    }
}
