package com.torlaren.minhang.yuan.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Who may move a person to another class or school, or assign classes (EditStudentProfileActivity). */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    private static <T extends User> T person(T u, String id, int who, boolean hq) {
        u.id = id;
        u.type = User.TYPE_COMMON;
        u.who = who;
        u.isFromHq = hq;
        return u;
    }

    @Test
    public void classAndSchoolTransfers() {
        User kid = person(new User(), "k", User.WHO_KID, false);
        User teacher = person(new User(), "t", User.WHO_TEACHER, false);
        User mom = person(new User(), "m", User.WHO_MOM, false);
        User hqTeacher = person(new User(), "h", User.WHO_TEACHER, true);

        Profile head = person(new Profile(), "p1", User.WHO_MASTER, false);
        assertTrue(head.canTransferClass(kid));
        assertFalse(head.canTransferClass(teacher));
        assertTrue(head.canAssignClassForStaff(teacher));
        assertFalse("only HQ managers move people between schools", head.canTransferSchool(kid));

        Profile classTeacher = person(new Profile(), "p2", User.WHO_TEACHER, false);
        assertFalse(classTeacher.canTransferClass(kid));
        assertFalse(classTeacher.canAssignClassForStaff(teacher));

        Profile hqAdmin = person(new Profile(), "p3", User.WHO_ADMIN, true);
        assertTrue(hqAdmin.canTransferSchool(kid));
        assertTrue(hqAdmin.canTransferSchool(teacher));
        assertFalse(hqAdmin.canTransferSchool(mom));
        assertFalse(hqAdmin.canTransferSchool(hqTeacher));
        assertFalse(hqAdmin.canTransferSchool(null));
    }
}
