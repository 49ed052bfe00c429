/*
 * Maps entity classes to SQLite by reflection over their public fields. A @Table annotation gives
 * the table name, and each @Column field becomes a column whose name is the camel-case field name
 * converted to snake case. getDDL builds CREATE TABLE statements from the same rules, and the two
 * object mapping methods copy a cursor row into an entity or an entity into ContentValues.
 * Per-class results are cached in static maps, each guarded by locking on the map itself, so the
 * reflection for a class runs once.
 */
package com.torlaren.minhang.yuan.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.entity.AbstractEntity;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * OR mapping Helper
 */
public class PersistenceHelper {

    /**
     * table name cache
     */
    private static HashMap<Class<?>, String> mTables = new HashMap<Class<?>, String>();

    /**
     * column name cache
     */
    private static HashMap<Class<?>, String[]> mColumnNames = new HashMap<Class<?>, String[]>();

    /**
     * OR mapping cache
     */
    private static HashMap<Class<?>, Holder> mROORMappings = new HashMap<Class<?>, Holder>();

    private static class Holder {
        Field[] fields;
        String[] colNames;
    }

    /**
     * get Table name
     *
     * @param clazz class
     * @return Table name
     */
    public static String getTableName(Class<?> clazz) {
        synchronized (mTables) {
            String result = mTables.get(clazz);

            // A class without @Table fails here on every call, since nothing is cached for it;
            // otherwise the annotation is read once and cached.
            if (result == null) {
                Table table = clazz.getAnnotation(Table.class);

                if (table == null) {
                    throw new IllegalStateException("Need Table Annotation!");
                }

                result = table.value();
                mTables.put(clazz, result);
            }

            return result;
        }
    }

    /**
     * get ColumnNames
     *
     * @param clazz class
     * @return ColumnNames
     */
    public static String[] getColumnNames(Class<?> clazz) {
        synchronized (mColumnNames) {
            String[] result = mColumnNames.get(clazz);

            if (result == null) {
                List<String> columns = new ArrayList<String>();

                // getFields returns public fields only, inherited ones included, so non-public
                // annotated fields never become columns.
                for (Field field : clazz.getFields()) {
                    Column column = field.getAnnotation(Column.class);

                    if (column != null) {
                        columns.add(getColumnName(field.getName()));
                    }
                }

                result = columns.toArray(new String[columns.size()]);
                mColumnNames.put(clazz, result);
            }

            return result;
        }
    }

    /**
     * get Column Name: camel case field name to snake case
     *
     * @param fieldName field name
     * @return column name
     */
    public static String getColumnName(String fieldName) {
        // Each uppercase letter becomes an underscore plus its lowercase form: "latestTime" gives
        // "latest_time", and a leading capital gives a leading underscore, so "Name" gives
        // "_name".
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < fieldName.length(); i++) {
            char ch = fieldName.charAt(i);

            if (Character.isUpperCase(ch)) {
                buffer.append('_');
            }

            buffer.append(Character.toLowerCase(ch));
        }

        return buffer.toString();
    }

    /**
     * get DDL
     *
     * @param clazz class
     * @return DDL
     */
    public static String getDDL(Class<?> clazz) {
        StringBuilder buffer = new StringBuilder();

        // For a class annotated "chat" with fields identity and long latestTime, this builds
        // "CREATE TABLE chat  (identity INTEGER PRIMARY KEY AUTOINCREMENT,latest_time INTEGER);".
        buffer.append(String.format("CREATE TABLE %s  (", getTableName(clazz)));

        boolean first = true;

        for (Field field : clazz.getFields()) {
            Column column = field.getAnnotation(Column.class);

            if (column != null) {
                // The flag puts commas only between columns, never before the first.
                if (first) {
                    first = false;
                } else {
                    buffer.append(",");
                }

                // The field named identity is the row key; AUTOINCREMENT has SQLite assign it,
                // which is why the ContentValues mapping never writes it.
                if (field.getName().equals("identity")) {
                    buffer.append("identity INTEGER PRIMARY KEY AUTOINCREMENT");
                } else {
                    Class<?> type = field.getType();
                    String tableColumnName = getColumnName(field.getName());
                    buffer.append(tableColumnName);

                    // int, long, boolean and Calendar all use INTEGER: booleans as 0 or 1 and
                    // Calendar as epoch milliseconds, matching how both mapping methods read and
                    // write them.
                    if (type.equals(int.class) || type.equals(long.class)) {
                        buffer.append(" INTEGER");
                    } else if (type.equals(boolean.class)) {
                        buffer.append(" INTEGER");
                    } else if (type.equals(Calendar.class)) {
                        buffer.append(" INTEGER");
                    } else if (type.equals(String.class)) {
                        buffer.append(" TEXT");
                    } else if (type.equals(float.class)) {
                        buffer.append(" REAL");
                    } else {
                        assert false;
                    }
                }
            }
        }

        buffer.append(");");
        LogUtils.e(buffer.toString());
        return buffer.toString();
    }

    /**
     * put every column of the cursor row into the map as a string
     *
     * @param o      target map
     * @param cursor cursor
     */
    public static void mapping(Map<String, String> o, Cursor cursor) {
        // Every value is read with getString, so numbers arrive as text and SQL NULL as null; keys
        // are the cursor's own column names.
        for (String colName : cursor.getColumnNames()) {
            int index = cursor.getColumnIndex(colName);
            String value = cursor.getString(index);

            o.put(colName, value);
        }
    }

    /**
     * get Holder of OR mapping
     *
     * @param clazz class
     * @return Holder
     */
    private static Holder getHolder(Class<?> clazz) {
        synchronized (mROORMappings) {
            Holder h = mROORMappings.get(clazz);

            if (h == null) {
                h = new Holder();
                h.fields = clazz.getFields();
                h.colNames = new String[h.fields.length];

                for (int i = 0; i < h.fields.length; i++) {
                    Column c = h.fields[i].getAnnotation(Column.class);
                    String colname = c == null ? null :
                            getColumnName(h.fields[i].getName());
                    h.colNames[i] = colname;
                }

                mROORMappings.put(clazz, h);
            }

            return h;
        }
    }


    /**
     * get cursor and put data into object
     *
     * @param object entity
     * @param cursor cursor
     * @param <T>    entity type
     */
    public static <T> void mapping(T object, Cursor cursor) {
        // The object must extend AbstractEntity, because buildSubFields is called on it after the
        // copy.
        Holder h = getHolder(object.getClass());
        int index;

        for (int i = 0; i < h.fields.length; i++) {
            String colname = h.colNames[i];

            if (colname != null) {
                // Columns absent from the cursor give -1 and are skipped, so a query may select a
                // subset and the unselected fields keep their current values.
                index = cursor.getColumnIndex(colname);

                if (-1 != index) {
                    Field field = h.fields[i];
                    Class<?> type = field.getType();

                    try {
                        if (type.equals(Calendar.class)) {
                            // The Calendar is rebuilt from the stored milliseconds, e.g. 0 gives
                            // the epoch instant.
                            final Calendar date = Calendar.getInstance();
                            final long ts = cursor.getLong(index);
                            date.setTimeInMillis(ts);
                            field.set(object, date);
                        } else if (type.equals(int.class)) {
                            field.setInt(object, cursor.getInt(index));
                        } else if (type.equals(long.class)) {
                            field.setLong(object, cursor.getLong(index));
                        } else if (type.equals(boolean.class)) {
                            // Only a stored 1 reads as true; 0, 2 or any other value reads as
                            // false.
                            field.setBoolean(object, cursor.getInt(index) == 1);
                        } else if (type.equals(float.class)) {
                            field.setFloat(object, cursor.getFloat(index));
                        } else if (type.equals(String.class)) {
                            field.set(object, cursor.getString(index));
                        }
                    } catch (Exception e) {
                        // A field whose assignment fails is logged and left unchanged, and mapping
                        // moves on to the next field.
                        LogUtils.e("RO-Mapping failed.", e);
                    }
                }
            }

        }

        // buildSubFields runs only after all columns are copied, so it sees the loaded values; its
        // JSONException is rethrown as HztException with the JSON_ERROR code.
        try {
            ((AbstractEntity) object).buildSubFields();
        } catch (JSONException e) {
            throw new HztException(HztException.JSON_ERROR, e);
        }
    }

    /**
     * get object and put data into ContentValues
     *
     * @param object entity
     * @param values ContentValues
     * @param <T>    entity type
     */
    public static <T> void mapping(T object, ContentValues values) {
        Holder h = getHolder(object.getClass());

        for (int i = 0; i < h.fields.length; i++) {
            String colname = h.colNames[i];
            Field field = h.fields[i];

            // identity is never written, so inserts let SQLite assign the key and updates leave it
            // unchanged.
            if (colname != null && !colname.equals("identity")) {
                Class<?> type = field.getType();

                try {
                    if (type.equals(int.class)) {
                        values.put(colname, field.getInt(object));
                    } else if (type.equals(long.class)) {
                        values.put(colname, field.getLong(object));
                    } else if (type.equals(boolean.class)) {
                        // SQLite stores ContentValues booleans as 1 or 0, which the cursor mapping
                        // reads back through its == 1 test.
                        values.put(colname, field.getBoolean(object));
                    } else if (type.equals(float.class)) {
                        values.put(colname, field.getFloat(object));
                    } else if (type.equals(String.class)) {
                        values.put(colname, (String) field.get(object));
                    } else if (type.equals(Calendar.class)) {
                        Calendar date = (Calendar) field.get(object);

                        // A null Calendar is left out of the values entirely, so an insert gives
                        // the column its default and an update keeps the old value; a null String,
                        // by contrast, is written as NULL.
                        if (date != null) {
                            values.put(colname, date.getTimeInMillis());
                        }
                    }
                } catch (Exception e) {
                    // A failed read is logged and that column is skipped, so the values may hold
                    // fewer columns than the table.
                    LogUtils.e("OR-Mapping failed.", e);
                }
            }
        }
    }
}
