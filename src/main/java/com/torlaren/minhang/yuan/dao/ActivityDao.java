/*
 * Reads and writes ActivityEntity rows, newest create_at first, through QueryBuilder queries. The
 * main getActivities overload builds the query; the others pass -1 to turn a bound or the limit
 * off.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.ActivityEntity;

import java.util.List;

public class ActivityDao extends AbstractDao {
    /**
     * Non-positive bounds and maxCount are ignored. A null category selects rows whose filter_type
     * is ACTIVITY_FILTER_TYPE_NONE; otherwise rows with that category, regardless of filter_type.
     * Example: (0, 500, 10, null) skips the after bound and asks for at most 10 unfiltered
     * activities bounded above by 500.
     */
    public static List<ActivityEntity> getActivities(long afterCreateAt, long beforeCreateAt, int maxCount, String category) {
        QueryBuilder qb = new QueryBuilder().addDescendOrderBy("create_at");
        if (afterCreateAt > 0) qb.addGreaterThan("create_at", afterCreateAt);
        if (beforeCreateAt > 0) qb.addLessThan("create_at", beforeCreateAt);
        if (maxCount > 0) qb.setLimit(maxCount);
        if (category == null) qb.addEquals("filter_type", ActivityEntity.ACTIVITY_FILTER_TYPE_NONE);
        else qb.addEquals("category", category);
        return getAll(ActivityEntity.class, qb);
    }

    public static ActivityEntity getLatestOne(String category) {
        // Limit 1 with the descending order yields the newest match.
        List<ActivityEntity> list = getActivities(-1, -1, 1, category);
        return list.size() > 0 ? list.get(0) : null;
    }

    public static List<ActivityEntity> getActivities(long beforeCreateAt, String category) {
        return getActivities(-1, beforeCreateAt, category);
    }

    public static List<ActivityEntity> getAll(String category) {
        return getActivities(-1, -1, category);
    }

    public static List<ActivityEntity> getActivities(long afterCreateAt, long beforeCreateAt, String category) {
        return getActivities(afterCreateAt, beforeCreateAt, -1, category);
    }

    public static ActivityEntity getActivityById(String id) {
        return getObject(ActivityEntity.class, new QueryBuilder().addEquals("id", id));
    }

    /**
     * Existence is checked by id, not identity.
     */
    public static boolean exists(ActivityEntity ac) {
        return getActivityById(ac.id) != null;
    }

    public static ActivityEntity getLatestSmsLimitObj() {
        QueryBuilder qb = new QueryBuilder().addEquals("type", ActivityEntity.ACTIVITY_SMS_COUNT_LIMIT).addDescendOrderBy("create_at").setLimit(1);
        List<ActivityEntity> tmp = AbstractDao.getAll(ActivityEntity.class, qb);
        return tmp != null && tmp.size() > 0 ? tmp.get(0) : null;
    }

    /**
     * Empties the table without touching ObjectCache.
     */
    public static void removeAll() {
        HztApp.database.execSQL("delete from " + PersistenceHelper.getTableName(ActivityEntity.class));
    }

    /**
     * 判断当前推送消息行为事件是否插入数据
     */
    public static boolean updateActivity(ActivityEntity ac) {
        // Copies the stored identity so update targets the existing row for this id.
        ActivityEntity activity = ActivityDao.getActivityById(ac.id);
        boolean newCount = activity == null;
        if (newCount) {
            ActivityDao.insert(ac);
        } else {
            ac.identity = activity.identity;
            update(ac);
        }
        return newCount;
    }
}
