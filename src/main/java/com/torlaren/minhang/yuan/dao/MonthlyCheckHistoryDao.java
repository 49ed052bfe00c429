package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.CheckMonthlyReport;

import java.util.Collections;
import java.util.List;

public class MonthlyCheckHistoryDao extends AbstractDao {

    //获取某个班级某个月的报告，按月份和班级过滤后排序
    public static List<CheckMonthlyReport> getDailyReport(String date, String classId) {
        List<CheckMonthlyReport> result = getAll(CheckMonthlyReport.class, false,
                "date=? and class_id=?", new String[]{String.valueOf(date), String.valueOf(classId)},
                null, null, null, null);

        if (result.size() > 0) {
            Collections.sort(result, CheckMonthlyReport.getComparator());
        }

        return result;
    }

    private static CheckMonthlyReport getCheckMonthlyReportByUserIdAndDate(String userId, String date) {
        return getObject(CheckMonthlyReport.class, "user_id=? and date=?", new String[]{String.valueOf(userId), String.valueOf(date)});
    }

    /**
     * This hides AbstractDao.insert and turns the call into an upsert keyed by (user_id, date).
     * Returns the existing identity on update, or the insert result for a new row.
     */
    public static long insert(final CheckMonthlyReport report) {
        long id;
        HztApp.database.beginTransaction();
        try {
            final CheckMonthlyReport old = getCheckMonthlyReportByUserIdAndDate(report.userId, report.date);
            if (old == null) {
                id = AbstractDao.insert(report);
            } else {
                id = old.identity;
                report.identity = id;
                update(report);
            }
            HztApp.database.setTransactionSuccessful();
        } finally {
            HztApp.database.endTransaction();
        }
        return id;
    }

    /**
     * Despite the name, this matches user_id and removes that user's reports of every month and
     * class.
     */
    public static void deleteDailyReportById(String userId) {
        HztApp.database.execSQL("delete from " + PersistenceHelper.getTableName(CheckMonthlyReport.class) +
                " where user_id=?", new String[]{String.valueOf(userId)});
    }
}
