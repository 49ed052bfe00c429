/*
 * Looks up School rows by id or by owning user id, and lists the branch schools of a parent
 * ordered by create_at ascending, with an optional cap.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.School;

import java.util.List;

public class SchoolDao extends AbstractDao {
    public static School getSchoolByID(String id) {
        return getObject(School.class, new QueryBuilder().addEquals("id", id));
    }

    public static School getSchoolByUserId(String userId) {
        return getObject(School.class, new QueryBuilder().addEquals("user_id", userId));
    }

    /**
     * A negative limit leaves the query unlimited, because QueryBuilder reports no LIMIT below
     * zero; 0 is passed through as "0".
     */
    public static List<School> getBranchSchools(String parentId, int limit) {
        return getAll(School.class, new QueryBuilder().addEquals("parent_school_id", parentId).addAscendOrderBy("create_at").setLimit(limit));
    }

    public static List<School> getBranchSchools(String parentId) {
        return getAll(School.class, new QueryBuilder().addEquals("parent_school_id", parentId).addAscendOrderBy("create_at"));
    }
}
