/*
 * Static data-access helpers that run queries and writes against the shared HztApp.database, using
 * PersistenceHelper for table names, column lists and mapping between entities and rows. Overloads
 * that take a QueryBuilder first add a filter on the current account for classes derived from
 * AbstractUserSpecEntity, then pass the builder's parts to the raw-argument overloads. Read
 * methods turn each cursor row into a new instance made with the no-argument constructor and log
 * mapping failures, giving null or a shorter list. update, delete and clear also evict entries
 * from ObjectCache; overloads taking an SQLiteDatabase work on that database instead.
 */
package com.torlaren.minhang.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.AbstractEntity;
import com.torlaren.minhang.yuan.entity.AbstractUserSpecEntity;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AbstractDao {

    /**
     * Mutates and returns the same builder, so the caller's builder keeps the added
     * account_identity condition; a reused builder then already mentions account_identity and is
     * not filtered twice. Any where clause containing that text, even inside another condition or
     * value, skips the filter, as does a class not derived from AbstractUserSpecEntity.
     */
    private static <T> QueryBuilder appendUserSpecificWhereClause(Class<T> clazz, QueryBuilder queryBuilder) {
        String whereClause = queryBuilder.getWhereClause();
        if ((whereClause != null && whereClause.contains("account_identity"))) return queryBuilder;
        if (!AbstractUserSpecEntity.class.isAssignableFrom(clazz)) return queryBuilder;
        queryBuilder.addEquals("account_identity", AbstractUserSpecEntity.buildAccountIdentity());
        return queryBuilder;
    }

    /**
     * A null builder becomes an empty one, so for a user-specific class every row of the current
     * account is returned.
     */
    public static <T> List<T> getAll(Class<T> clazz, QueryBuilder queryBuilder) {
        if (queryBuilder == null) queryBuilder = new QueryBuilder();
        appendUserSpecificWhereClause(clazz, queryBuilder);
        return getAll(clazz, queryBuilder.isDistinct(),
                queryBuilder.getWhereClause(), queryBuilder.getValues(),
                queryBuilder.getGroupBy(), queryBuilder.getHaving(),
                queryBuilder.getOrderBy(), queryBuilder.getLimit());
    }

    /**
     * Counts by fetching the full matching cursor and reading its row count, so limit, group by
     * and distinct all affect the number; countRows instead runs SELECT COUNT(*).
     */
    public static <T> int queryCount(Class<T> clazz, QueryBuilder queryBuilder) {
        if (queryBuilder == null) queryBuilder = new QueryBuilder();
        appendUserSpecificWhereClause(clazz, queryBuilder);
        return queryCount(clazz, queryBuilder.isDistinct(),
                queryBuilder.getWhereClause(), queryBuilder.getValues(),
                queryBuilder.getGroupBy(), queryBuilder.getHaving(),
                queryBuilder.getOrderBy(), queryBuilder.getLimit());
    }

    /**
     * With no where clause left after filtering, every row of the table is deleted. ObjectCache is
     * not touched here, unlike in delete and clear.
     */
    public static <T> void deleteAllByQuery(Class<T> clazz, QueryBuilder queryBuilder) {
        if (queryBuilder == null) queryBuilder = new QueryBuilder();
        appendUserSpecificWhereClause(clazz, queryBuilder);
        String sql = "DELETE FROM " + PersistenceHelper.getTableName(clazz);
        final String whereClause = queryBuilder.getWhereClause();
        if (whereClause != null && whereClause.length() > 0) {
            sql += (" WHERE " + whereClause);
        }
        HztApp.database.execSQL(sql, queryBuilder.getValues());
    }

    /**
     * Returns only the first matching row, or null when none match; no order is given, so with
     * several matches the row chosen is whichever the database yields first.
     */
    public static <T> T getObject(Class<T> clazz, QueryBuilder queryBuilder) {
        if (queryBuilder == null) queryBuilder = new QueryBuilder();
        appendUserSpecificWhereClause(clazz, queryBuilder);
        return getObject(clazz, queryBuilder.getWhereClause(), queryBuilder.getValues());
    }

    public static <T> int countRows(Class<T> clazz, QueryBuilder queryBuilder) {
        if (queryBuilder == null) queryBuilder = new QueryBuilder();
        appendUserSpecificWhereClause(clazz, queryBuilder);
        return countRows(clazz, queryBuilder.getWhereClause(), queryBuilder.getValues());
    }

    /**
     * Loads every row of the table; the result stays null when the cursor is null or building the
     * list throws, and an empty table gives an empty list.
     */
    public static <T> List<T> getAll(Class<T> clazz) {
        List<T> result = null;
        Cursor cursor = HztApp.database.query(PersistenceHelper.getTableName(clazz),
                PersistenceHelper.getColumnNames(clazz), null, null, null, null, null);
        if (cursor != null) {
            try {
                result = buildResult(clazz, cursor);
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Runs the given SQL as is, with no bound arguments and no account filter, and maps each
     * returned row.
     */
    public static <T> List<T> getAll(Class<T> clazz, String sql) {
        List<T> result = null;
        Cursor cursor = HztApp.database.rawQuery(sql, null);
        if (cursor != null) {
            try {
                result = buildResult(clazz, cursor);
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Raw-argument form used by the QueryBuilder overload; it adds no account filter of its own,
     * so direct callers get no per-account filtering unless their where clause adds it.
     */
    @Deprecated
    public static <T> List<T> getAll(Class<T> clazz, boolean distinct, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = HztApp.database.query(distinct, PersistenceHelper.getTableName(clazz),
                PersistenceHelper.getColumnNames(clazz), whereClause, whereArgs, groupBy, having, orderBy, limit);
        List<T> result = null;
        if (cursor != null) {
            try {
                result = buildResult(clazz, cursor);
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    @Deprecated
    public static <T> int queryCount(Class<T> clazz, boolean distinct, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = HztApp.database.query(distinct, PersistenceHelper.getTableName(clazz),
                PersistenceHelper.getColumnNames(clazz), whereClause, whereArgs, groupBy, having, orderBy, limit);
        int count = 0;
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Walks from the first row to past the last; a row whose instance cannot be created or mapped
     * is logged and skipped, so the list can be shorter than the cursor. clazz needs an accessible
     * no-argument constructor for newInstance.
     */
    private static <T> List<T> buildResult(Class<T> clazz, Cursor cursor) {
        List<T> result = new ArrayList<T>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                try {
                    T obj = clazz.newInstance();
                    PersistenceHelper.mapping(obj, cursor);
                    result.add(obj);
                } catch (Exception e) {
                    LogUtils.e(e);
                }
                // Advancing sits outside the try so a failed row still moves the cursor on;
                // otherwise the loop would never end.
                cursor.moveToNext();
            }
        }
        return result;
    }

    /**
     * Looks up by the identity column, the key that insert writes back into
     * AbstractEntity.identity.
     */
    public static <T> T getObject(Class<T> clazz, long key) {
        T result = null;
        Cursor cursor = HztApp.database.query(PersistenceHelper.getTableName(clazz),
                PersistenceHelper.getColumnNames(clazz), "identity=?", new String[]{String.valueOf(key)}, null, null, null);
        if (cursor != null) {
            try {
                result = buildObject(cursor, clazz);
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    @Deprecated
    public static <T> T getObject(Class<T> clazz, String whereClause, String[] whereArgs) {
        T result = null;
        Cursor cursor = HztApp.database.query(PersistenceHelper.getTableName(clazz),
                PersistenceHelper.getColumnNames(clazz), whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            try {
                result = buildObject(cursor, clazz);
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Maps only the first row and ignores the rest; null when the cursor is empty or mapping
     * fails.
     */
    private static <T> T buildObject(Cursor cursor, Class<T> clazz) {
        T result = null;
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                try {
                    result = clazz.newInstance();
                    PersistenceHelper.mapping(result, cursor);
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        }
        return result;
    }

    /**
     * insertOrThrow raises an SQLException on failure, so identity is assigned only after a
     * successful insert; the new row id becomes the entity's identity used by update and delete.
     * ObjectCache is not changed.
     */
    public static long insert(AbstractEntity obj) {
        ContentValues values = new ContentValues();
        PersistenceHelper.mapping(obj, values);
        long key = HztApp.database.insertOrThrow(PersistenceHelper.getTableName(obj.getClass()), null, values);
        obj.identity = key;
        return key;

    }

    /**
     * Overwrites the row whose identity equals obj.identity with all mapped values; an identity
     * with no matching row changes 0 rows. A database error is logged and also gives 0, and the
     * cache entry is dropped only when a row changed.
     */
    public static int update(AbstractEntity obj) {
        ContentValues values = new ContentValues();
        PersistenceHelper.mapping(obj, values);
        int effectRows = 0;
        try {
            effectRows = HztApp.database.update(PersistenceHelper.getTableName(obj.getClass()), values,
                    "identity=?", new String[]{String.valueOf(obj.identity)});
        } catch (SQLiteException e) {
            LogUtils.e(e);
        }
        if (effectRows > 0)
            ObjectCache.getInstance().remove(obj.getClass(), obj.key());
        return effectRows;
    }

    /**
     * Deletes by identity; a database error is logged and returns 0, and the cache entry is
     * removed only when a row went away.
     */
    public static int delete(AbstractEntity obj) {
        int effectRows = 0;
        try {
            effectRows = HztApp.database.delete(PersistenceHelper.getTableName(obj.getClass()), "identity=?",
                    new String[]{String.valueOf(obj.identity)});
        } catch (SQLiteException e) {
            LogUtils.e(e);
        }
        if (effectRows > 0)
            ObjectCache.getInstance().remove(obj.getClass(), obj.key());
        return effectRows;
    }

    /**
     * The cache is cleaned only after the DELETE succeeds; if execSQL throws, both table and cache
     * keep their contents.
     */
    public static <T> void clear(Class<T> clazz) {
        try {
            HztApp.database.execSQL("DELETE FROM " + PersistenceHelper.getTableName(clazz));
            ObjectCache.getInstance().cleanup(clazz);
        } catch (SQLiteException e) {
            LogUtils.e(e);
        }
    }

    /**
     * Runs SELECT COUNT(*) with the where clause appended when non-empty; whereArgs bind its ?
     * placeholders in order. Returns 0 when the query fails.
     */
    public static <T> int countRows(Class<T> clazz, String whereClause, String[] whereArgs) {
        String sql = "SELECT COUNT(*) FROM " + PersistenceHelper.getTableName(clazz);
        if (whereClause != null && whereClause.length() > 0) {
            sql += (" where " + whereClause);
        }
        Cursor c = null;
        int count = 0;
        try {
            c = HztApp.database.rawQuery(sql, whereArgs);
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    // for custom database object
    public static <T> List<T> getAll(SQLiteDatabase db, Class<T> clazz) {
        List<T> result = null;
        // Uses select * on the given database, so every column of the table reaches mapping, not
        // only those PersistenceHelper lists.
        Cursor cursor = db.rawQuery("select * from " + PersistenceHelper.getTableName(clazz), null);
        if (cursor != null) {
            try {
                result = buildResult(clazz, cursor);
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same as insert above but on the given database; identity is set from the returned row id.
     */
    public static long insert(SQLiteDatabase db, AbstractEntity obj) {
        ContentValues values = new ContentValues();
        PersistenceHelper.mapping(obj, values);
        long key = db.insertOrThrow(PersistenceHelper.getTableName(obj.getClass()), null, values);
        obj.identity = key;
        return key;

    }

    /**
     * Matches the id column, not identity, on the given database; returns the first match or null.
     */
    public static <T> T getObjectById(SQLiteDatabase db, Class<T> clazz, String id) {
        T result = null;
        String sql = "select * from " + PersistenceHelper.getTableName(clazz) + " where id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        if (cursor != null) {
            try {
                result = buildObject(cursor, clazz);
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }
}
