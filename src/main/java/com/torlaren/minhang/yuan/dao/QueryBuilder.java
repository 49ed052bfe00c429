/*
 * Collects the parts of a parameterized SQL query for AbstractDao. These are a where clause of
 * column-op-? conditions joined by AND, with bind values kept in the same order, plus an order-by
 * list, group-by, having, a limit and a distinct flag. Setters return this so calls can be
 * chained. The getters hand the parts to the query methods, and most of them return null for a
 * part that was never set.
 */
package com.torlaren.minhang.yuan.dao;

import java.util.ArrayList;
import java.util.List;

class QueryBuilder {
    private boolean distinct = false;

    static final String OP_EQUALS = "=";
    static final String OP_NOT_EQUALS = "<>";
    static final String OP_GREATER_THAN = ">";
    static final String OP_NOT_GREATER_THAN = "<=";
    static final String OP_LESS_THAN = "<";
    static final String OP_NOT_LESS_THAN = ">=";

    private StringBuilder whereClauseBuilder = null;
    private StringBuilder orderByBuilder = null;
    /**
     * Bind values, in the order their ? placeholders were appended.
     */
    private List<String> bindArgs = new ArrayList<String>();

    private String having = null;
    private String groupBy = null;

    /**
     * -1 means no limit, and any negative value leaves out LIMIT.
     */
    private int limit = -1;

    QueryBuilder setDistinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    QueryBuilder addWhere(String column, String op, Object value) {
        // A null value adds no condition at all, so that column does not narrow the query.
        if (value == null) {
            return this;
        }
        if (whereClauseBuilder == null) {
            whereClauseBuilder = new StringBuilder();
        }
        else if (whereClauseBuilder.length() > 0) {
            whereClauseBuilder.append(" AND ");
        }
        String v;
        // booleans are stored as 1/0
        if (value.getClass().equals(Boolean.class) || value.getClass().equals(boolean.class)) {
            // For example, addEquals("is_read", false) adds is_read=? with the value "0".
            v = String.valueOf(((Boolean)value) ? 1 : 0);
        }
        else {
            v = String.valueOf(value);
        }
        // Column and operator are appended as raw text with no spacing, and only the value is
        // bound. For example, addEquals("note_id", "a").addEquals("type", 0) yields note_id=? AND
        // type=? with values ["a", "0"].
        whereClauseBuilder.append(column)
                .append(op)
                .append("?");
        bindArgs.add(v);
        return this;
    }

    QueryBuilder addEquals(String column, Object value) {
        return addWhere(column, OP_EQUALS, value);
    }

    QueryBuilder addNotEquals(String column, Object value) {
        return addWhere(column, OP_NOT_EQUALS, value);
    }

    QueryBuilder addGreaterThan(String column, Object value) {
        return addWhere(column, OP_GREATER_THAN, value);
    }

    QueryBuilder addNotGreaterThan(String column, Object value) {
        return addWhere(column, OP_NOT_GREATER_THAN, value);
    }

    QueryBuilder addLessThan(String column, Object value) {
        return addWhere(column, OP_LESS_THAN, value);
    }

    QueryBuilder addNotLessThan(String column, Object value) {
        return addWhere(column, OP_NOT_LESS_THAN, value);
    }

    QueryBuilder addDescendOrderBy(String colName) {
        return setOrderBy(colName, true);
    }

    QueryBuilder addAscendOrderBy(String colName) {
        return setOrderBy(colName, false);
    }

    /**
     * Passing desc as true sorts this column in descending order.
     */
    QueryBuilder addAscendOrderBy(String colName, boolean desc) {
        return setOrderBy(colName, desc);
    }

    /**
     * Each call appends another sort key: addDescendOrderBy("a") followed by addAscendOrderBy("b")
     * gives "a DESC,b ASC".
     */
    private QueryBuilder setOrderBy(String column, boolean desc) {
        if (orderByBuilder == null) {
            orderByBuilder = new StringBuilder();
        }
        else {
            if (orderByBuilder.length() > 0) {
                orderByBuilder.append(",");
            }
        }
        orderByBuilder.append(column)
                .append(desc ? " DESC" : " ASC");
        return this;
    }

    QueryBuilder setHaving(String having) {
        this.having = having;
        return this;
    }

    QueryBuilder setGroupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    QueryBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    boolean isDistinct() {
        return distinct;
    }

    String getWhereClause() {
        return whereClauseBuilder == null ? null : whereClauseBuilder.toString();
    }

    String[] getValues() {
        // Always returns an array, empty when there are no conditions, and never null.
        return bindArgs != null && bindArgs.size() > 0 ? bindArgs.toArray(new String[bindArgs.size()]) : new String[0];
    }

    String valuesToString() {
        return bindArgs.toString();
    }

    String getOrderBy() {
        return orderByBuilder == null ? null : orderByBuilder.toString();
    }

    String getHaving() {
        return having;
    }

    String getGroupBy() {
        return groupBy;
    }

    String getLimit() {
        // setLimit(0) yields "0"; only negative values mean no limit.
        return limit < 0 ? null : String.valueOf(limit);
    }
}
