/*
 * Lists every credit row in ascending rank order, and deletes all of them through an empty
 * QueryBuilder that adds no condition.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Credits;

import java.util.List;

public class CreditsDao extends AbstractDao {

    public static List<Credits> getAllCredits() {
        final QueryBuilder b = new QueryBuilder().addAscendOrderBy("rank");
        return getAll(Credits.class, b);
    }

    public static void deleteCredits() {
        deleteAllByQuery(Credits.class, new QueryBuilder());
    }
}
