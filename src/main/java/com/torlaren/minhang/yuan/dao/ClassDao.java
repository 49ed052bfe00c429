/*
 * Reads and maintains class records of the current school, optionally loading each class's parent
 * and sorting by a ClassOrder fetched from DictionaryDao. Public lookups funnel into private
 * getClasses, getArchivedClasses or getClassById. These build a QueryBuilder and hand it to the
 * private getAll or getObject overloads, which do the parent loading and sorting. List queries
 * also delete any class whose userId is null or empty, from both the database and the returned
 * list, so reading a list changes stored data. Archive years come from a separate Archived table.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Archived;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.ClassOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClassDao extends AbstractDao {

    @SuppressWarnings("static-access")
    private static List<Archived> getArchiveAll() {
        // Descending by year, so the latest archive year comes first.
        QueryBuilder queryBuilder = new QueryBuilder().addDescendOrderBy("year");
        return ClassDao.getAll(Archived.class, queryBuilder);
    }

    public static Archived getArchivedByYear(String year) {
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("year",year);
        return getObject(Archived.class, queryBuilder);
    }

    @SuppressWarnings("static-access")
    public static ClassEntity getClassById(String id) {
        return getClassById(id, false);
    }

    @SuppressWarnings("static-access")
    public static ClassEntity getClassByIdWithParent(String id) {
        return getClassById(id, true);
    }

    @SuppressWarnings("static-access")
    public static ClassEntity getClassByUserId(String uid) {
        return getClassByUserId(uid, false);
    }

    @SuppressWarnings("static-access")
    public static List<ClassEntity> getSchoolClasses(boolean needSort) {
        // Covers every class of the current school, sorted by the class order stored under key 1,
        // without parents.
        return getClasses(false, true, false);
    }

    @SuppressWarnings("static-access")
    public static List<ClassEntity> getSchoolClasses(String schoolId, boolean needSort) {
        // Same as the single-argument form, but filtered by the given schoolId instead of the
        // current one.
        return getClasses(schoolId, false, true, false);
    }

    @SuppressWarnings("static-access")
    public static List<ClassEntity> getMyClasses(boolean needSort) {
        // Only classes flagged is_in_charge, sorted by the class order stored under key 2.
        return getClasses(false, true, true);
    }

    //获取已归档班级列表
    public static List<ClassEntity> getArchivedClasses(boolean needSort, String year) {
        return getArchivedClasses(false, true, false, year);
    }

    //获取归档学年列表
    public static List<Archived> getArchivedYears(boolean needSort) {
        return getArchiveAll();
    }


    /**
     * Unsorted and without parents. isInCharge true limits the ids to classes flagged in charge;
     * false returns all classes of the current school. Rows without a userId are purged along the
     * way.
     */
    public static List<String> getAllClassIds(boolean isInCharge){

        //某个老师的所有班级id
        List<ClassEntity> classes = getClasses(false, false, isInCharge);

        List<String> result = new ArrayList<String>();

        for (ClassEntity ce:classes){
            result.add(ce.id);
        }
        return result;

    }

    /**
     * The id must exist, because the lookup result is dereferenced without a null check.
     */
    public static void updateClassName(String id,String className){
        ClassEntity c = getClassById(id);
        c.name = className;
        update(c);
    }

    public static void updateClassChargeOf(String id,boolean isInCharge){
        ClassEntity c = getClassById(id);
        c.isInCharge = isInCharge;
        update(c);
    }

    public static void deleteClassById(String id){
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("id",id);
        deleteAllByQuery(ClassEntity.class,queryBuilder);
    }

    private static List<ClassEntity> getClasses(boolean needParent, boolean needSort, boolean chargeOfOnly) {
        // The query orders by descending create_at, but getAll re-sorts with the ClassOrder when
        // needSort is true. The query order therefore only stands for unsorted calls.
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("school_id",AccountDao.getCurrentSchoolId()).addDescendOrderBy("create_at");
        if (chargeOfOnly)
            queryBuilder.addEquals("is_in_charge", true);
        List<ClassEntity> classList = getAll(queryBuilder, true, needParent, chargeOfOnly);

        removeClassesWithoutUserId(classList);

        return classList;
    }

    /**
     * 根据schoolId获取班级
     *
     * @param chargeOfOnly true:负责班级 false:属于班级
     */
    private static List<ClassEntity> getClasses(String schoolId, boolean needParent, boolean needSort, boolean chargeOfOnly) {
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("school_id",schoolId).addDescendOrderBy("create_at");
        if (chargeOfOnly)
            queryBuilder.addEquals("is_in_charge", true);
        List<ClassEntity> classList = getAll(queryBuilder, true, needParent, chargeOfOnly);

        removeClassesWithoutUserId(classList);
        return classList;
    }

    /**
     * 获取已归档班级列表
     */
    private static List<ClassEntity> getArchivedClasses(boolean needParent, boolean needSort, boolean chargeOfOnly, String year) {
        // Only archived classes from the given archive year. chargeOfOnly still picks the order
        // key, which is 1 here since the caller passes false.
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("school_id",AccountDao.getCurrentSchoolId()).
                addEquals("archived_year",year).addEquals("archived",true).addDescendOrderBy("create_at");

        List<ClassEntity> classList = getAll(queryBuilder, true, needParent, chargeOfOnly);

        removeClassesWithoutUserId(classList);

        return classList;
    }

    /**
     * Every class of the current school except classId, sorted with order key 1 and without
     * parents.
     */
    public static List<ClassEntity> getClassesWithoutClassID(String classId) {
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("school_id",AccountDao.getCurrentSchoolId()).
                addNotEquals("id",classId).addDescendOrderBy("create_at");

        List<ClassEntity> classList = getAll(queryBuilder, true, false, false);

        removeClassesWithoutUserId(classList);

        return classList;
    }

    // 删除没有userId的班级，并从列表中移除
    private static void removeClassesWithoutUserId(List<ClassEntity> classList) {
        // Matches are collected first and removed afterwards, because removing from classList
        // inside the for-each loop would throw ConcurrentModificationException.
        List<ClassEntity> removeTmp = new ArrayList<ClassEntity>();
        for (ClassEntity clss : classList) {
            if (clss.userId == null || clss.userId.length() <= 0)
                removeTmp.add(clss);
        }
        if (removeTmp.size() > 0) {
            for (ClassEntity ce : removeTmp) {
                // Each class is deleted by id from the stored table, not just dropped from the
                // returned list.
                deleteClassById(ce.id);
            }
            classList.removeAll(removeTmp);
        }
    }

    private static ClassEntity getClassById(final String id, final boolean needParent) {
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("id",id);
        return getObject(queryBuilder, needParent);
    }

    public static ClassEntity getClassByUserId(final String userId, final boolean needParent) {
        QueryBuilder queryBuilder = new QueryBuilder().addEquals("user_id",userId);
        return getObject(queryBuilder, needParent);
    }

    /**
     * Overloads the inherited getObject. loadParent runs only when a row was found, so a missing
     * id returns null.
     */
    private static ClassEntity getObject(QueryBuilder queryBuilder, final boolean loadParent) {
        ClassEntity cls = getObject(ClassEntity.class, queryBuilder);
        if (cls != null && loadParent) {
            cls.loadParent();
        }
        return cls;
    }

    private static List<ClassEntity> getAll(QueryBuilder queryBuilder, final boolean needSort, final boolean needParent, final boolean chargeOfOnly) {
        List<ClassEntity> result = getAll(ClassEntity.class, queryBuilder);
        if (needParent) {
            for (final ClassEntity ce : result) {
                ce.loadParent();
            }
        }
        if (needSort) {
            // Key 2 is read when chargeOfOnly is set and key 1 otherwise. The comparator from
            // ClassEntity then defines the final order.
            final ClassOrder order = DictionaryDao.getClassOrder(chargeOfOnly ? 2 : 1);
            Collections.sort(result, ClassEntity.getComparator(order));
        }
        return result;
    }

    @Deprecated
    public static ClassEntity getClassByNameAndYear(String name) {
        return getObject(ClassEntity.class, "name=?", new String[]{name});
    }
}
