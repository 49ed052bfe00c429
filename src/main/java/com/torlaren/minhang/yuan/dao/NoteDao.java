/*
 * Reads and writes Note rows in the local database; most update and delete methods go through
 * getNoteByID as their shared lookup. That lookup checks the in-memory ObjectCache first, then the
 * id column, then, for draft-style ids, a row matched by local creation time and the current
 * sender, and it caches whatever it finds. The update methods load a note, change one or a few
 * fields and write it back. insert and deleteNoteInStoreById run inside a database transaction.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.MiscUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class NoteDao extends AbstractDao {

    public static Note getNoteByID(String id) {
        ObjectCache cache = ObjectCache.getInstance();
        Note result = (Note) cache.get(Note.class, id);
        if (result != null) {
            return result;
        }
        result = getObject(Note.class, new QueryBuilder().addEquals("id", id));
        // a draft may still be stored under its local creation time
        if (result == null && MiscUtils.matchDraftIdPattern(id) && !MiscUtils.isDemoAccount()) {
            // The creation time derived from the draft id is matched against user_time, and the
            // current user is required as sender_id, so only this account's draft can match.
            long createAt = MiscUtils.createAtFromDraftId(id);
            result = getObject(Note.class, new QueryBuilder().addEquals("user_time",
                createAt).addEquals("sender_id",
                AccountDao.getCurrentUserId()));
        }
        // The entry is cached under the note's stored id, which for a draft found by time can
        // differ from the id passed in; a later call with that draft id then misses the cache and
        // repeats the queries.
        if (result != null) {
            cache.set(Note.class, result.id, result);
        }
        return result;
    }

    public static boolean exists(String id) {
        return getNoteByID(id) != null;
    }

    public static List<Note> getDrafts() {
        return getAll(Note.class, new QueryBuilder().addEquals("item_type", 1));
    }

    public static boolean draftExists() {
        return getObject(Note.class, new QueryBuilder().addEquals("item_type", 1)) != null;
    }

    public static Note getNoteByIdentity(long identity) {
        return getObject(Note.class, identity);
    }

    public static void touchNote(String id) {
        if (id == null) {
            return;
        }
        // Sets updateTime to now and saves the note; an id with no note is ignored.
        Note note = getNoteByID(id);
        if (note != null) {
            note.updateTime = Calendar.getInstance();
            AbstractDao.update(note);
        }
    }

    public static void updateUpFileIndex(String id, int upFileIndex) {
        Note note = getNoteByID(id);
        // Only drafts record the upload position, and the index is kept as text in ext, so 3 is
        // stored as "3".
        if (note != null && note.isDraft()) {
            note.ext = String.valueOf(upFileIndex);
            AbstractDao.update(note);
        }
    }

    // removes the image with the given url and re-serializes the remaining images
    public static void updateImages(String id, String key) {
        Note draft = getNoteByID(id);
        if (draft != null) {
            // Only the first image whose url equals key is removed. Breaking right after remove
            // keeps the for-each loop from touching the changed list again, which could throw
            // ConcurrentModificationException.
            for (ImageUtil.Image image : draft.images){
                if (image.url.equals(key)) {
                    draft.images.remove(image);
                    break;
                }
            }

            // imageString is rebuilt from the list even when no url matched, so after this call it
            // always mirrors draft.images.
            JSONArray ja = new JSONArray();
            for (ImageUtil.Image image : draft.images) {
                ja.put(image.toJSONObject());
            }
            draft.imageString = ja.toString();
            AbstractDao.update(draft);
        }
    }


    public static void updateAttachments(String id, String attachments) {
        Note draft = getNoteByID(id);
        if (draft != null && draft.isDraft()) {
            // Attachments are saved into emotionString, and only for drafts.
            draft.emotionString = attachments;
            AbstractDao.update(draft);
        }
    }

    public static void updateEventCancelled(String id, Boolean cancelled) {
        Note note = getNoteByID(id);
        if (note != null) {
            note.eventCancelled = cancelled;
            AbstractDao.update(note);
        }
    }

    public static long insert(Note note) {
        long rowId;
        // The lookup and the insert-or-update share one transaction, so both work on the same
        // database state.
        HztApp.database.beginTransaction();
        try {
            Note exist = getNoteByID(note.id);
            if (exist == null) {
                rowId = AbstractDao.insert(note);
            }
            else {
                // Copying the existing row id into note makes update write that same row; the
                // existing id is returned whether or not a write happens.
                rowId = exist.identity;
                note.identity = rowId;
                // Only a strictly newer version overwrites: with stored version 3, an incoming 3
                // keeps the stored row and an incoming 4 replaces it.
                if (note.version > exist.version) {
                    AbstractDao.update(note);
                }
            }
            HztApp.database.setTransactionSuccessful();
        }
        finally {
            HztApp.database.endTransaction();
        }
        return rowId;
    }

    public static void updateShield(String noteId, boolean shielded) {
        Note note = getNoteByID(noteId);
        if (note != null) {
            note.shielded = shielded;
            update(note);
        }
    }

    public static void deleteNoteById(String noteId) {
        // Deletes every row with this id, then drops the cached entry so getNoteByID cannot return
        // the deleted note.
        AbstractDao.deleteAllByQuery(Note.class, new QueryBuilder().addEquals("id", noteId));
        ObjectCache.getInstance().remove(Note.class, noteId);
    }

    public static void deleteNoteInStoreById(String noteId) {

        Note note = NoteDao.getNoteByID(noteId);
        if (note != null) {

            // Store entries are keyed by a combined id built from the note's creation time in
            // milliseconds and its id.
            String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);

            try {
                HztApp.database.beginTransaction();
                NoteDao.deleteNoteById(note.id);

                // The entry is removed from each store list the note can appear in, so it leaves
                // every listed feed along with its row.
                StoreMgr.openHomeStore().removeByCombinId(combinId);
                StoreMgr.openNoticeNotesStore(Note.NotesFromNotice).removeByCombinId(combinId);
                StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeClass).removeByCombinId(combinId);
                StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeSchool).removeByCombinId(combinId);
                StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeNurse).removeByCombinId(combinId);
                StoreMgr.openDailySchoolNotesStore().removeByCombinId(combinId);
                StoreMgr.openClassNotesStore().removeByCombinId(combinId);
                StoreMgr.openNurseNotesStore().removeByCombinId(combinId);
                StoreMgr.openParentNotesStore().removeByCombinId(combinId);
                StoreMgr.openMyNotesStore().removeByCombinId(combinId);
                // Secret notes are cleared from the private store, and all other notes from the
                // current user's store.
                if (note.isSecret) {
                    StoreMgr.openPrivateNotesStore().removeByCombinId(combinId);
                }
                if (!note.isSecret) {
                    StoreMgr.openUserNotesStore(AccountDao.getCurrentUserId()).removeByCombinId(combinId);
                }

                // The transaction is marked successful only after every removal has returned
                // without throwing.
                HztApp.database.setTransactionSuccessful();
            }
            finally {
                HztApp.database.endTransaction();
            }
        }
    }
}
