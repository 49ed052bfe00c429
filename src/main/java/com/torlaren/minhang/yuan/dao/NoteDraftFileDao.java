/*
 * Keeps the per-note list of draft files in the database: it loads them in file_index order,
 * deletes them by note id and saves single files keyed on their path.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.NoteDraftFile;

import java.util.List;

public class NoteDraftFileDao extends AbstractDao {
    public static List<NoteDraftFile> getNoteDraftFiles(String noteId) {
        List<NoteDraftFile> files = null;

        // A null or empty note id returns null rather than an empty list, so callers must check
        // for null.
        if (noteId != null && noteId.length() > 0) {
            files = getAll(NoteDraftFile.class, new QueryBuilder().addEquals("note_id", noteId).addAscendOrderBy("file_index"));
        }

        return files;
    }

    public static void clearNoteDraftFiles(String noteId) {
        if (noteId != null && noteId.length() > 0) {
            AbstractDao.deleteAllByQuery(NoteDraftFile.class, new QueryBuilder().addEquals("note_id", noteId));
        }
    }

    public static void insertNoteDraftFile(NoteDraftFile draftFile) {
        // file_path acts as the key: an existing row with the same path is updated in place by
        // reusing its identity; otherwise a new row is inserted.
        NoteDraftFile exist = AbstractDao.getObject(NoteDraftFile.class, new QueryBuilder().addEquals("file_path", draftFile.filePath));
        if (exist != null) {
            draftFile.identity = exist.identity;
            AbstractDao.update(draftFile);
        }
        else {
            AbstractDao.insert(draftFile);
        }
    }
}
