/*
 * Holds a stored class record and builds one from a server JSON object, returning null for objects
 * without a userId. Parents are not stored directly: loadParent turns the JSON array text in
 * parentIdsString into User objects by id. It must run after parentIdsString is set and before
 * parents is read. Sorting uses a ClassComparator, which ranks classes by the position a
 * ClassOrder gives each class's userId.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

@Table("classes")
public class ClassEntity extends AbstractUserSpecEntity {

    /**
     * Upper limit for the name length; nothing in this class checks it.
     */
    public static final int NAME_MAX_LENGTH = 50;

    @Column
    public String id;

    @Column
    public String schoolId;

    @Column
    public String name;

    @Column
    public boolean isInCharge;

    @Column
    public String studentCount;

    @Column
    public String userId;

    @Column
    public Calendar createAt;

    @Column
    public boolean archived;

    /**
     * JSON array text of parent user ids, read by loadParent to fill parents.
     */
    @Column
    public String parentIdsString;

    @Column
    public String archivedYear;

    /**
     * Not a column, so it stays null after loading until loadParent runs.
     */
    public List<User> parents;

    /**
     * optString yields an empty string for a missing key, so a missing userId gives length 0 and a
     * null result. A missing createAt gives 0 millis, because optLong defaults to 0.
     */
    public static ClassEntity fromJSON(JSONObject jobj) {
        ClassEntity c = null;
        c = new ClassEntity();
        c.id = jobj.optString("id");
        c.schoolId = jobj.optString("school");
        c.name = jobj.optString("name");
        c.userId = jobj.optString("userId");
        c.studentCount = jobj.optString("studentCount");
        // Only objects with a non-empty userId become entities; the fields read above are dropped
        // along with the object otherwise.
        if (c.userId != null && c.userId.length() > 0) {
            c.createAt = Calendar.getInstance();
            c.createAt.setTimeInMillis(jobj.optLong("createAt"));
            c.archived = jobj.optBoolean("archived");
            // The JSON key "year" fills archivedYear.
            c.archivedYear = jobj.optString("year");
        } else {
            return null;
        }
        return c;
    }

    public String getUserName() {
        return name;
    }

    public void loadParent() {
        if (parentIdsString != null) {
            // Each call replaces any earlier list. When parentIdsString is null, parents keeps its
            // old value.
            parents = new ArrayList<User>();
            List<String> parentIds = JSONProtocol.parseStringArray(parentIdsString);
            for (String userId : parentIds) {
                User user = UserDao.getUserByID(userId);
                // Adds one entry per id, in array order, with no filter on what getUserByID
                // returns.
                parents.add(user);
            }
        }
    }

    /**
     * Builds a new comparator on each call. The ClassOrder must have its map built; otherwise
     * every class ranks -1 and all classes compare equal.
     */
    public static ClassComparator getComparator(ClassOrder order) {
        return new ClassComparator(order);
    }

    public static class ClassComparator implements Comparator<ClassEntity> {

        private ClassOrder classOrder;

        public ClassComparator(ClassOrder order) {
            classOrder = order;
        }

        @Override
        public int compare(ClassEntity c1, ClassEntity c2) {
            // A userId missing from the order gets -1 and sorts before every listed class.
            // Example: ranks 0 and 2 give -2, so c1 goes first.
            return classOrder.getOrder(c1.userId) - classOrder.getOrder(c2.userId);
        }

    }

}
