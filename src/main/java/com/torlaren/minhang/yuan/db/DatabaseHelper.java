/*
 * Owns the app's single SQLite database: it creates one table per entity class in ENTITIES from
 * the DDL that PersistenceHelper derives from annotations, and on any version change it rebuilds
 * the tables while keeping accounts, profiles and the users those accounts point to.
 * recreateDatabase is the shared path for downgrade, upgrade and cleanAllDatabase. It reads the
 * rows to keep before dropping anything, then writes them back through ProfileDao and UserDao once
 * the new tables exist. cleanUserData instead deletes rows from a chosen subset of tables, clears
 * the matching ObjectCache entries and vacuums the file.
 */
package com.torlaren.minhang.yuan.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.ActivityEntity;
import com.torlaren.minhang.yuan.entity.Archived;
import com.torlaren.minhang.yuan.entity.Area;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.entity.CheckDailyReport;
import com.torlaren.minhang.yuan.entity.CheckMonthlyReport;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Connection;
import com.torlaren.minhang.yuan.entity.Credits;
import com.torlaren.minhang.yuan.entity.Dictionary;
import com.torlaren.minhang.yuan.entity.Favorite;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.ForumExtra;
import com.torlaren.minhang.yuan.entity.ImageInfo;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.Medaling;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteDraftFile;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.entity.Notice;
import com.torlaren.minhang.yuan.entity.Picture;
import com.torlaren.minhang.yuan.entity.PointsOfInterest;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.Share3rdItem;
import com.torlaren.minhang.yuan.entity.Store;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.entity.TopicStoreItem;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.entity.Visitor;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DatabaseHelper
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * database file name
     */
    private static final String DB_NAME = "HztYuan.db";

    /**
     * database version
     */
    private static final int VERSION = 90;

    /**
     * helper
     */
    private static DatabaseHelper mInstance;

    /**
     * ENTITIES
     */
    private static final Class<?>[] ENTITIES = {ActivityEntity.class, Comment.class,
            Connection.class, Dictionary.class, Picture.class, Profile.class, User.class,
            Note.class, PointsOfInterest.class, Chat.class, ChatEntry.class, ChatExtra.class,
            Share3rdItem.class, Store.class, NoteStoreItem.class, Notice.class,
            ClassEntity.class, School.class, Student.class, Area.class, Account.class,
            Medal.class, Medaling.class, NoteDraftFile.class, ImageInfo.class, Visitor.class,
            Favorite.class, Credits.class, CheckDailyReport.class, CheckMonthlyReport.class,
            Archived.class, PushNotification.class, Forum.class, Topic.class, TopicComment.class,
            TopicStoreItem.class, ForumExtra.class
    };

    /**
     * DatabaseHelper
     */
    private DatabaseHelper() {
        // Uses the application context held statically by HztApp, so that field must be set before
        // the first getInstance call; the null factory gives the default cursor.
        super(HztApp.context, DB_NAME, null, VERSION);
    }

    /**
     * get Instance
     *
     * @return the shared helper
     */
    public synchronized static DatabaseHelper getInstance() {
        // Lazy creation under the class lock keeps concurrent first callers from building two
        // helpers over the same file.
        if (mInstance == null) {
            mInstance = new DatabaseHelper();
        }

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // All tables are created in one transaction, so a failure part-way leaves no partial
            // schema.
            db.beginTransaction();

            for (Class<?> entityClass : ENTITIES) {
                db.execSQL(PersistenceHelper.getDDL(entityClass));
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            LogUtils.e("Create Database Failed! ", e);
            // Rethrowing after logging makes the open fail rather than hand out a database with
            // missing tables; the finally block still ends the transaction, which rolls back
            // because it was never marked successful.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds every table except account from the current DDL. Profiles and the users referenced
     * by account rows are read first because dropping the tables would lose them; all other rows
     * are discarded.
     */
    private static void recreateDatabase(SQLiteDatabase db) {
        // saving profiles and the users of the accounts
        final List<Profile> allProfiles = AbstractDao.getAll(db, Profile.class);
        final List<User> allUsers = new ArrayList<User>();

        // Only users whose id appears in an account row are kept; an account whose user lookup
        // returns null contributes nothing.
        List<Account> allAccounts = AbstractDao.getAll(db, Account.class);

        for (Account ac : allAccounts) {
            User u = AbstractDao.getObjectById(db, User.class, ac.userid);

            if (u != null) {
                allUsers.add(u);
            }
        }

        // recreating all tables except the account table
        try {
            db.beginTransaction();

            for (Class<?> entityClass : ENTITIES) {
                String tableName = PersistenceHelper.getTableName(entityClass);

                // The account table is matched by its annotated name, so it keeps both its rows
                // and its columns, which is why column additions to it in onUpgrade survive the
                // rebuild.
                if (!tableName.equals("account")) {
                    db.execSQL("DROP TABLE IF EXISTS " + tableName);
                    db.execSQL(PersistenceHelper.getDDL(entityClass));
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are logged and swallowed here: the transaction rolls back, leaving the old
            // tables in place, and the restore below still runs.
            LogUtils.e("Recreate Database Failed! ", e);
        } finally {
            db.endTransaction();
        }

        // Resets the stored area-data timestamp to -1, since the area table was just dropped along
        // with the others.
        HztApp.preferences.edit().putLong("com.torlaren.minhang.area_data.initial.timestamp", -1)
                .commit();

        // restore profile data
        for (Profile p : allProfiles) {
            // Rows are reinserted one at a time through the DAOs after the transaction has ended,
            // so they land in the newly created tables.
            ProfileDao.insert(db, p);
        }

        // restore user data
        for (User u : allUsers) {
            UserDao.insert(db, u);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade discards data the same way, with no checks on the versions.
        recreateDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.i("onUpgrade Database! " + oldVersion + " to " + newVersion);
        // SQLiteOpenHelper sends version decreases to onDowngrade, so this branch is reached only
        // when onUpgrade is called directly.
        if (oldVersion > newVersion) {
            recreateDatabase(db);
        } else if (oldVersion < 13) {// before 13 will clear all
            // Versions below 13 get school_id added to account before the rebuild, because
            // recreateDatabase leaves that table as it is; stored account preferences and
            // temporary image files are then cleared too.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                    PersistenceHelper.getTableName(Account.class), "school_id"));
            recreateDatabase(db);
            cleanAccounts();
            ImageManager.removeAllTempFile();
        } else if (oldVersion < newVersion) {
            String sqlAddAccount = "ALTER TABLE %s ADD COLUMN %s TEXT";
            String sqlAddChat = "ALTER TABLE %s ADD COLUMN %s %s default 1 ";
            String sqlAddChatTime = "ALTER TABLE %s ADD COLUMN %s INTEGER";
            // The branches are exclusive. For example, oldVersion 50 with newVersion 90 only adds
            // account.school_id, while oldVersion 80 only adds showName (default 1) and latestTime
            // to chat; either way the rebuild below then runs.
            if (oldVersion < 67) {
                String school = String.format(sqlAddAccount, PersistenceHelper
                        .getTableName(Account.class), "school_id");
                db.execSQL(school);
            } else if (oldVersion < 90) {
                String showName = String.format(sqlAddChat, PersistenceHelper.getTableName(Chat.class),
                        "showName", "INT");
                db.execSQL(showName);

                String latestTimeStr = String.format(sqlAddChatTime, PersistenceHelper.getTableName(Chat.class),
                        "latestTime");
                db.execSQL(latestTimeStr);
            }

            // Every upgrade from 13 upward ends here, so chat is dropped and recreated from the
            // entity's current fields after the ALTER statements above.
            recreateDatabase(db);
        }
    }

    /**
     * clean user data
     */
    public static void cleanUserData() {
        // Deletes rows only; the schema stays and the connection comes from the shared instance.
        final Set<Class<?>> tables = getUserDataTables();
        doClean(tables);
    }

    public static void cleanAllDatabase(SQLiteDatabase db) {

        // Runs the same rebuild used on version changes on a database the caller has already
        // opened for writing.
        recreateDatabase(db);
    }

    /**
     * get user data tables
     *
     * @return tables
     */
    private static Set<Class<?>> getUserDataTables() {
        // Entity classes whose rows count as user data; Profile, User, Account, Area, Picture,
        // Student and a few others are left out and so survive cleanUserData.
        Set<Class<?>> entityClasses = new HashSet<Class<?>>();
        entityClasses.add(ActivityEntity.class);
        entityClasses.add(Comment.class);
        entityClasses.add(Connection.class);
        entityClasses.add(Dictionary.class);
        entityClasses.add(Note.class);
        entityClasses.add(Chat.class);
        entityClasses.add(ChatEntry.class);
        entityClasses.add(ChatExtra.class);
        entityClasses.add(Store.class);
        entityClasses.add(NoteStoreItem.class);
        entityClasses.add(Share3rdItem.class);
        entityClasses.add(Notice.class);
        entityClasses.add(ClassEntity.class);
        entityClasses.add(School.class);
        entityClasses.add(Medal.class);
        entityClasses.add(Medaling.class);
        entityClasses.add(ImageInfo.class);
        entityClasses.add(Visitor.class);
        entityClasses.add(Favorite.class);
        entityClasses.add(Credits.class);
        entityClasses.add(CheckDailyReport.class);
        entityClasses.add(CheckMonthlyReport.class);
        entityClasses.add(Forum.class);
        entityClasses.add(Topic.class);
        entityClasses.add(TopicComment.class);
        entityClasses.add(TopicStoreItem.class);
        entityClasses.add(ForumExtra.class);
        return entityClasses;
    }

    /**
     * do clean
     *
     * @param tables tables to be clean
     */
    private static void doClean(Set<Class<?>> tables) {
        SQLiteDatabase db = getInstance().getWritableDatabase();
        // Walking ENTITIES rather than the set means a class in the set but not in ENTITIES is
        // never cleared.
        for (Class<?> entityClass : ENTITIES) {
            // Each table is cleared in its own try, so a failing delete is logged and the
            // remaining tables are still cleared.
            try {
                if (tables.contains(entityClass)) {
                    db.execSQL("delete from " + PersistenceHelper.getTableName(entityClass));
                    // Cached objects of the class are dropped with the rows, so later reads don't
                    // return deleted entries.
                    ObjectCache.getInstance().cleanup(entityClass);
                }
            } catch (Exception e) {
                LogUtils.e("Exception occurred while cleaning database: " + e);
            }
        }

        // The User cache is cleared even though user rows are kept.
        ObjectCache.getInstance().cleanup(User.class);

        // VACUUM rebuilds the file to return the space freed by the deletes.
        db.execSQL("VACUUM");
    }

    /**
     * clean accounts
     */
    private static void cleanAccounts() {
        SharedPreferences prefAccount = HztApp.context.getSharedPreferences(
                "account.preferences", Context.MODE_PRIVATE);

        if (prefAccount != null) {
            // commit writes the cleared preferences synchronously before the upgrade continues.
            prefAccount.edit().clear().commit();
        }
    }
}
