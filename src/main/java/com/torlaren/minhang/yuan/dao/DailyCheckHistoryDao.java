/*
 * Stores daily check reports per user and date, and reads them back by date and class. Writes go
 * through an insert-or-update that runs inside one database transaction.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.CheckDailyReport;

import java.util.Collections;
import java.util.List;

public class DailyCheckHistoryDao extends AbstractDao {

    //获取某个班级某一天的报告，按日期和班级过滤后排序
    public static List<CheckDailyReport> getDailyReport(String date, String classId) {
        // The query sets no order; sorting comes only from CheckDailyReport's comparator.
        List<CheckDailyReport> result = getAll(CheckDailyReport.class, false,
                "date=? and class_id=?", new String[]{String.valueOf(date), String.valueOf(classId)},
                null, null, null, null);

        if(result.size() > 0){
            Collections.sort(result,CheckDailyReport.getComparator());
        }

        return result;

    }

    /**
     * Returns the matching rows rather than a count; rows whose check_in_date is 0 are excluded.
     */
    public static List<CheckDailyReport> getCheckInStudentNum(String date, String classId) {
        return getAll(CheckDailyReport.class, false,
                "date=? and class_id=? and check_in_date <> 0", new String[]{String.valueOf(date), String.valueOf(classId)},
                null, null, null, null);
    }

    public static CheckDailyReport getCheckDailyReportByUserIdAndDate(String userId, String date) {
        CheckDailyReport checkDailyReport = getObject(CheckDailyReport.class, "user_id=? and date=?", new String[]{String.valueOf(userId), String.valueOf(date)});
        return checkDailyReport;
    }

    /**
     * Returns the row identity: the new insert id, or the existing row's identity when userId and
     * date already matched.
     */
    public static long insert(final CheckDailyReport checkDailyReport){
        long id;
        HztApp.database.beginTransaction();
        try {
            final CheckDailyReport old = getCheckDailyReportByUserIdAndDate(checkDailyReport.userId, checkDailyReport.date);
            if (old == null) {
                // The call is qualified because an unqualified insert would resolve to this
                // class's own static insert and recurse without end.
                id = AbstractDao.insert(checkDailyReport);

            } else {
                id = old.identity;
                checkDailyReport.identity = id;
                update(checkDailyReport);
            }
            HztApp.database.setTransactionSuccessful();
        } finally {
            // Placed in finally so the transaction always ends. If an exception skipped
            // setTransactionSuccessful, the changes are rolled back.
            HztApp.database.endTransaction();
        }
        return id;
    }


    /**
     * Deletes every report of the user, across all dates and classes.
     */
    public static void deleteDailyReportById(String userId){
        HztApp.database.execSQL( "delete from " + PersistenceHelper.getTableName(CheckDailyReport.class) +
                " where user_id=?", new String[] {String.valueOf(userId)});

    }


}
