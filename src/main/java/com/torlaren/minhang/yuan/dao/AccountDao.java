/*
 * Keeps the current account, the row with status 1, cached in a static field and provides lookups,
 * upserts keyed by userid and deletes for Account rows. getCurrent loads the cache lazily; clean,
 * resetAccount, cleanAccountToken and deleteCurrentAccountByUserId clear it, while updateAccount
 * replaces it with the given account. Several methods also clear ProfileDao.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.Account;

import java.util.List;

public class AccountDao extends AbstractDao {

    private static Account mAccount;

    public static String secretaryId = "506a84eee59b00485b0024ad";

    /**
     * The schoolId copied from the profile is set only on the cached object and is not written to
     * the database.
     */
    public static Account getCurrent() {
        if (mAccount == null) {
            mAccount = getObject(Account.class, new QueryBuilder().addEquals("status", Integer.valueOf(1)));

            if (mAccount != null && (mAccount.schoolId == null || mAccount.schoolId.length() <= 0)) {
                // 如果没有schoolId先从profile取
                mAccount.schoolId = ProfileDao.getCurrent().schoolId;
            }
        }
        return mAccount;
    }

    public static String getCurrentSchoolId() {
        Account acc = getCurrent();
        // Returns "" with no account; a null schoolId is filled from the profile and kept on the
        // cached account.
        return acc == null ? "" : (acc.schoolId == null ? (acc.schoolId = ProfileDao.getCurrent().schoolId) : acc.schoolId);
    }

    public static String getCurrentUserId() {
        Account acc = getCurrent();
        return acc == null ? "" : acc.userid;
    }

    public static void clean() {
        mAccount = null;
        ProfileDao.clean();
    }

    public static void resetAccount() {
        // Every stored account is set to status 0, so the next getCurrent finds none until one is
        // saved with status 1.
        List<Account> accounts = getAll(Account.class);
        for (Account acc : accounts) {
            acc.status = 0;
            AccountDao.update(acc);
        }
        mAccount = null;
    }

    public static Account getAccountByUserId(String userid) {
        return getObject(Account.class, new QueryBuilder().addEquals("userid", userid));
    }

    public static Account getAccountById(String id) {
        return getObject(Account.class, new QueryBuilder().addEquals("account_string", id));
    }

    public static void deleteCurrentAccountByUserId() {

        String whereClause = " where " + "userid" + "=?";
        // With no current account the argument is "", so only rows with an empty userid would
        // match.
        String[] whereArgs = new String[]{String.valueOf(getCurrentUserId())};
        String sql = "delete from " + PersistenceHelper.getTableName(Account.class) + whereClause;
        HztApp.database.execSQL(sql, whereArgs);
        mAccount = null;
    }

    public static void deleteAccountByUserId(String userid) {
        String whereClause = " where " + "userid" + "=?";
        // String.valueOf turns a null userid into the text "null".
        String[] whereArgs = new String[]{String.valueOf(userid)};
        String sql = "delete from " + PersistenceHelper.getTableName(Account.class) + whereClause;
        HztApp.database.execSQL(sql, whereArgs);
    }

    public static List<Account> getAccounts() {
        return AccountDao.getAll(Account.class);
    }

    /**
     * Upsert by userid: copying the stored identity makes update hit the existing row. The given
     * account then becomes the cached current one whatever its status.
     */
    public static void updateAccount(Account account) {
        Account tmpAccount = getAccountByUserId(account.userid);
        if (tmpAccount == null)
            insert(account);
        else {
            account.identity = tmpAccount.identity;
            update(account);
        }

        mAccount = account;
        ProfileDao.clean();
    }

    /**
     * Stores the account with an empty token, inserting or updating by userid, then clears the
     * cache so the next getCurrent reloads from the database.
     */
    public static void cleanAccountToken(Account account) {
        if (account != null) {
            Account tmpAccount = getAccountByUserId(account.userid);
            if (tmpAccount == null) {
                account.token = "";
                insert(account);
            } else {
                account.identity = tmpAccount.identity;
                account.token = "";
                update(account);
            }

            mAccount = null;
            ProfileDao.clean();
        }
    }
}
