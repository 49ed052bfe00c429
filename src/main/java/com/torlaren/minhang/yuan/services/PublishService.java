/*
 * Publishes draft notes one at a time on a background thread while the service runs.
 * onStartCommand starts, rebuilds or wakes the PublishManager thread depending on its state. The
 * thread refills a static queue from NoteDao drafts that have no stored error code, peeks at the
 * head, and runs a PublishTask for it. The head is polled only once it is published, deleted or
 * failed for good. Per-note error codes live in private SharedPreferences keyed by note id, and
 * lifecycle and progress changes are rebroadcast using the PUBLISH_MANAGER_ACTION_* codes.
 */
package com.torlaren.minhang.yuan.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.PublishTask;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;

import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PublishService extends Service {

    /**
     * The broadcast action and extra keys are prefixed with the package name.
     */
    public static final String INTENT_ACTION_PUBLISH_MANAGER = SystemUtil.getPackageName() + ".publish_manager_action_intent_filter";
    public static final String EXTRA_PUBLISH_MANAGER_ACTION = SystemUtil.getPackageName() + ".publish_manager_action";
    public static final String EXTRA_PUBLISH_MANAGER_NOTE_ID = SystemUtil.getPackageName() + ".publish_manager_note_id";
    public static final String EXTRA_PUBLISH_MANAGER_PROGRESS = SystemUtil.getPackageName() + ".publish_manager_progress";

    /**
     * Values put into EXTRA_PUBLISH_MANAGER_ACTION by broadcast().
     */
    public static final int PUBLISH_MANAGER_ACTION_START = 1;
    public static final int PUBLISH_MANAGER_ACTION_FINISH = 2;
    public static final int PUBLISH_MANAGER_ACTION_STOP = 3;
    public static final int PUBLISH_MANAGER_ACTION_ERROR = 4;
    public static final int PUBLISH_MANAGER_ACTION_PROGRESS = 5;

    /**
     * Maps a note id to its last error code; any id present here is skipped when the queue is
     * refilled.
     */
    private static final SharedPreferences mPreference = HztApp.context.getSharedPreferences("PublishService", MODE_PRIVATE);

    /**
     * Its head is the note being published, kept until its outcome is known. It is also the
     * monitor the worker waits on and startPublishing() notifies.
     */
    private static final Queue<Note> notesQueue = new LinkedList<Note>();
    /**
     * Written by the worker thread and read by the progress receiver, so progress broadcasts carry
     * the current note id; null between notes.
     */
    private static String publishingNoteId = null;
    
    public static String getPublishingNoteId() {
        return publishingNoteId;
    }

    private PublishManager publishThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPublishing();
        // The intent itself is ignored; each start command only (re)starts or wakes the worker.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopPublishing();
        super.onDestroy();
    }

    /**
     * 开始分享笔记
     */
    private void startPublishing() {

        // With no network, nothing is started or woken; another start command is needed later.
        if (!ConnectivityUtil.isNetworkAvailable()) {
            return;
        }

        // 启动分享线程
        if (publishThread == null)
            publishThread = new PublishManager();

        Thread.State state = publishThread.getState();
        LogUtils.d("Thread is " + state);

        // A NEW thread is started, and a TERMINATED one is replaced because a Thread cannot be
        // started twice. WAITING matches the idle wait() on notesQueue, so notify() makes it
        // refill. RUNNABLE or BLOCKED threads are left alone.
        if (state == Thread.State.NEW) {
            LogUtils.d("------ Publish manager onStart() ------");
            publishThread.start();
        } else if (state == Thread.State.TERMINATED) {
            LogUtils.d("------ Publish manager restart() ------");
            publishThread = new PublishManager();
            publishThread.start();
        } else if (state == Thread.State.WAITING) {
            synchronized (notesQueue) {
                notesQueue.notify();
            }
        } else if (state == Thread.State.TIMED_WAITING) {
            // TIMED_WAITING is either the 1 s pre-publish sleep or the 15 s retry sleep;
            // resumePublish only cuts short the latter.
            publishThread.resumePublish();
        }
    }

    private class PublishManager extends XThread {

        /**
         * 15 seconds after a failed publish, retry publishing.
         */
        private static final long INTERVAL_AFTER_NETWORK_FAILURE = 1000 * 15;

        /**
         * Kept so interrupt() can cancel the running task; cleared after success or cancel.
         */
        private PublishTask protocol = null;
        // 是否要终止分享线程
        private boolean isStopped = false;
        /**
         * True only during the retry sleep, so resumePublish() never interrupts other work.
         */
        private boolean isPaused = false;
        /**
         * Decides whether a cancel shows the paused notification. It is false while idle-waiting,
         * so a stop during the idle wait exits quietly.
         */
        private boolean notifyPause = false;

        private ProgressReceiver progressReceiver = new ProgressReceiver();

        @Override
        public synchronized void start() {
            isStopped = false;
            super.start();
        }

        @Override
        public void run() {
            while (!isCancelled()) {
                Note noteToPublish = null;
                publishingNoteId = null;

                try {

                    // Returns null after waking from the idle wait, so the loop re-checks
                    // cancellation and refills.
                    noteToPublish = waitAndGetNextNoteToPublish();
                    if (noteToPublish == null) {
                        continue;
                    }

                    // Re-read from the database only to detect deletion; the queued copy is what
                    // gets published.
                    Note note = NoteDao.getNoteByID(noteToPublish.id);
                    if (note == null) {
                        // a draft deleted while queued leaves the queue
                        synchronized (notesQueue) {
                            notesQueue.poll();
                        }
                        continue;
                    }

                    LogUtils.d("------ Publishing note is " + noteToPublish.text);

                    broadcast(PUBLISH_MANAGER_ACTION_START, noteToPublish.id, -1);

                    publishingNoteId = noteToPublish.id;
                    NotificationUtil.onNotifySharingNote(NotificationUtil.STEP_NOTIFY_SHARING_START);
                    // Each checkStopStatus() turns a pending stop into an InterruptedException.
                    // That takes the STATUS_CANCELED branch below, which leaves the note queued
                    // and ends the thread.
                    checkStopStatus();

                    // create PublishTask
                    PublishTask task = new PublishTask(noteToPublish);
                    protocol = task;
                    // Registered once per note and unregistered in the finally block of the same
                    // iteration.
                    PublishService.this.registerReceiver(progressReceiver, new IntentFilter(AbstractTask.INTENT_ACTION_TASK_PROGRESS));

                    checkStopStatus();

                    // 1000ms延迟
                    Thread.sleep(1000);

                    // Reaching the next lines counts as success; any thrown failure goes to the
                    // catch block.
                    task.execute();
                    checkStopStatus();

                    NotificationUtil.onNotifySharingNote(NotificationUtil.STEP_NOTIFY_SHARING_SUCCESS);

                    // Drops a code stored by an earlier failed attempt on this note.
                    clearError(publishingNoteId);

                    // 移除处理完的草稿
                    synchronized (notesQueue) {
                        notesQueue.poll();
                    }

                    broadcast(PUBLISH_MANAGER_ACTION_FINISH, noteToPublish.id, -1);

                    protocol = null;
                    checkStopStatus();

                } catch (Exception e) {

                    // Example outcomes: a 404 goes to onError and the note is polled, with its
                    // code stored so refills skip it. A 500 pauses and sleeps 15 s, and the same
                    // head is retried. A 401 or out-of-memory error pauses and ends the thread,
                    // keeping the note queued with its code.
                    boolean breakLoop = false;
                    boolean delay = false;
                    boolean removeNote = true;

                    int code = handleException(e);

                    if (code == HztException.STATUS_CANCELED) {
                        breakLoop = true;
                        onPause(noteToPublish, notifyPause, code);
                        removeNote = false;
                    } else if (code == HztException.HTTP_STATUS_401 || code == HztException.OUT_OF_MEMORY_ERROR) {
                        breakLoop = true;
                        onPause(noteToPublish, true, code);
                        removeNote = false;
                    } else if (code >= 400 && code < 500 || code == HztException.BAD_PROTOCOL_PARAM) {
                        onError(noteToPublish, true, code);
                    } else if (code == HztException.ERROR_FILE_NOT_FOUND) {
                        onError(noteToPublish, true, code);
                    } else {
                        onPause(noteToPublish, true, code);
                        delay = true;
                        removeNote = false;
                    }

                    e.printStackTrace();

                    if (breakLoop) {
                        // Returning skips the final STOP broadcast; the finally block still runs.
                        return;
                    }

                    try {
                        if (delay) {
                            isPaused = true;
                            Thread.sleep(INTERVAL_AFTER_NETWORK_FAILURE);
                            isPaused = false;
                        }
                    } catch (InterruptedException e2) {
                        // An interrupt only ends the wait early; the loop then continues with the
                        // same head.
                        isPaused = false;
                    }

                    if (removeNote) {
                        synchronized (notesQueue) {
                            notesQueue.poll();
                        }
                    }
                } finally {
                    // Unregistering a receiver that was not registered this iteration (an early
                    // continue or exception) throws, which is swallowed here.
                    if (progressReceiver != null) {
                        try {
                            PublishService.this.unregisterReceiver(progressReceiver);
                        } catch (Exception e) {
                        }
                    }

                    publishingNoteId = null;
                }
            }

            // Reached only when isCancelled() ends the loop normally.
            broadcast(PUBLISH_MANAGER_ACTION_STOP, null, -1);
        }

        private Note waitAndGetNextNoteToPublish() throws InterruptedException {
            synchronized (notesQueue) {
                // The queue is refilled only when empty, so a head kept after a retryable failure
                // is not duplicated.
                if (notesQueue.size() == 0) {

                    // 获取需分享的草稿
                    List<Note> drafts = NoteDao.getDrafts();
                    if (drafts != null && drafts.size() > 0) {
                        for (Note draft : drafts) {
                            if (!isError(draft.id)) {
                                notesQueue.add(draft);
                            }
                        }
                    }
                }

                Note note = null;
                // When stopped, the queue is cleared and the thread waits. The thread wakes when
                // startPublishing() calls notify(), and is also woken by interrupt(). Notes still
                // queued were only paused, so their codes are dropped and the refill takes them
                // again; a 401 keeps its code until the user resends after signing in.
                if (isStopped || notesQueue.size() == 0 || !ConnectivityUtil.isNetworkAvailable()) {
                    // getNoteError returns -1 for an absent id, so only notes without a stored 401
                    // get their codes cleared below.
                    notifyPause = false;

                    // clear notes in queue
                    for (Note queued : notesQueue) {
                        if (getNoteError(queued.id) != HztException.HTTP_STATUS_401) {
                            clearError(queued.id);
                        }
                    }
                    notesQueue.clear();

                    // wait until notified
                    notesQueue.wait();

                    // Once notified, the stop flag is reset and null is returned, so the next pass
                    // refills from the database.
                    isStopped = false;

                    notifyPause = true;

                } else {
                    // peek rather than poll: the head leaves the queue only once its outcome is
                    // decided.
                    note = notesQueue.peek();
                }

                return note;
            }
        }

        /**
         * progress is -1 for non-progress actions. id is null for the final STOP and "" when
         * broadcastStop gets no note.
         */
        private void broadcast(int action, String id, int progress) {
            Intent intent = new Intent(INTENT_ACTION_PUBLISH_MANAGER);
            intent.putExtra(EXTRA_PUBLISH_MANAGER_NOTE_ID, id);
            intent.putExtra(EXTRA_PUBLISH_MANAGER_ACTION, action);
            intent.putExtra(EXTRA_PUBLISH_MANAGER_PROGRESS, progress);
            HztApp.context.sendBroadcast(intent);
        }

        private class ProgressReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(AbstractTask.INTENT_ACTION_TASK_PROGRESS)) {
                        int progress = intent.getIntExtra(AbstractTask.EXTRA_PROGRESS, 0);
                        // Re-tags the task's progress with the current note id; progress defaults
                        // to 0 if the extra is missing.
                        broadcast(PUBLISH_MANAGER_ACTION_PROGRESS, publishingNoteId, progress);
                    }
                }
            }
        }

        /**
         * onPause and onError differ only in which notification they post. Both store the code and
         * broadcast STOP; whether the note leaves the queue is up to the caller.
         */
        private void onPause(Note note, boolean send, int errorCode) {
            if (send) {
                NotificationUtil.onNotifySharingNote(NotificationUtil.STEP_NOTIFY_SHARING_PAUSED);
            }

            if(note != null){
                setNoteError(note.id, errorCode);
            }
            
            broadcastStop(note);
        }

        private void onError(Note note, boolean send, int errorCode) {
            if (send) {
                NotificationUtil.onNotifySharingNote(NotificationUtil.STEP_NOTIFY_SHARING_FAILURE);
            }

            if(note != null){
                setNoteError(note.id, errorCode);
            }

            broadcastStop(note);
        }

        private int handleException(Exception e) {
            // The default already covers FileNotFoundException, so that catch assigns nothing.
            int code = HztException.ERROR_FILE_NOT_FOUND;

            try {
                // Rethrowing lets the catch clauses map the exception type to a code.
                throw e;
            } catch (InterruptedException e1) {
                LogUtils.d("------ publishThread interrupted ------");
                code = HztException.STATUS_CANCELED;
            } catch (FileNotFoundException e1) {
                // keep the default code
            } catch (HztException e1) {
                LogUtils.d("------ network error ----");
                code = e1.getCode();
            } catch (Exception e1) {
                // Unexpected exceptions post a failure notification here, before the caller
                // handles UNKNOWN_ERROR.
                NotificationUtil.onNotifySharingNote(NotificationUtil.STEP_NOTIFY_SHARING_FAILURE);
                e1.printStackTrace();
                code = HztException.UNKNOWN_ERROR;
            }

            return code;
        }

        public void resumePublish() {
            if (isPaused) {
                interruptWithoutCancel();
            }
        }

        @Override
        public void interrupt() {
            // Sets the stop flag that checkStopStatus() and the idle wait act on, and cancels the
            // running task. super.interrupt() then breaks any blocking wait() or sleep().
            if (!isStopped) {
                isStopped = true;
            }

            if (protocol != null && !protocol.isCanceled()) {
                LogUtils.d("protocol canceling");
                protocol.cancel();
                protocol = null;
            }
            super.interrupt();
        }

        /**
         * 检查是否终止分享线程
         *
         * @throws InterruptedException
         */
        private void checkStopStatus() throws InterruptedException {

            // Set by interrupt(). notifyPause is raised so the cancel path posts the paused
            // notification.
            if (isStopped) {
                notifyPause = true;
                throw new InterruptedException();
            }
        }

        private void broadcastStop(Note note) {
            String id = "";
            if (note != null) {
                id = note.id;
            }
            // Cleared so progress broadcasts arriving after the stop carry no note id.
            publishingNoteId = null;
            broadcast(PUBLISH_MANAGER_ACTION_STOP, id, -1);
        }

        private void broadcastFailure(Note note) {
            if (note != null) {
                broadcast(PUBLISH_MANAGER_ACTION_ERROR, note.id, -1);
            }
        }
    }

    /**
     * 停止分享笔记
     */
    private void stopPublishing() {
        if (publishThread != null) {
            // The overridden interrupt() cancels the current task and stops the loop.
            publishThread.interrupt();
        }

        // remove sharing icon
        NotificationUtil.cancel(R.id.noti_sharing_notes);
    }

    /**
     * Only empties the in-memory queue; the next refill reads drafts from NoteDao again.
     */
    public static void cleanDrafts() {
        synchronized (notesQueue) {
            notesQueue.clear();
        }
    }

    public static boolean isError(String id) {
        return mPreference.contains(id);
    }

    public static void clearError(String id) {
        // commit() writes synchronously, so the next refill on the worker sees the change.
        mPreference.edit().remove(id).commit();
    }

    public static void setNoteError(String id, int errorCode) {
        mPreference.edit().putInt(id, errorCode).commit();
    }

    /**
     * Returns -1 when no code is stored for the id.
     */
    public static int getNoteError(String id) {
        return mPreference.getInt(id, -1);
    }
}
