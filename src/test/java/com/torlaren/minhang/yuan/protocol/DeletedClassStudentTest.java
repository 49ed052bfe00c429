package com.torlaren.minhang.yuan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.exception.HztException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A class or student deleted on the server while this device still lists it: the 404 drops the local copy;
 * the student delete then counts as done, the other calls still report the error.
 */
@RunWith(RobolectricTestRunner.class)
public class DeletedClassStudentTest {

    private final AppHost host = new AppHost();

    @Before
    public void signIn() {
        AppHost.freshInstall();
        host.signIn("13900000011", "master123");
    }

    private static void expect404(AbstractProtocol p) throws Exception {
        try {
            p.execute();
            fail("no error");
        } catch (HztException e) {
            assertEquals(404, e.getCode());
        }
    }

    @Test
    public void deletedClassAndStudentAreDroppedLocally() throws Exception {
        ClassProtocol.getClassCreateProtocol("旧班", null).execute();
        ClassProtocol.getFetchClassBySchoolProtocol(AccountDao.getCurrentSchoolId()).execute();
        ClassEntity cls = null;
        for (ClassEntity c : ClassDao.getSchoolClasses(false)) if ("旧班".equals(c.name)) cls = c;
        assertNotNull(cls);
        StudentProtocol.getCreateProtocol("小军", "", cls.id).execute();
        StudentProtocol.getFetchAllProtocol(cls.id).execute();
        Student kid = StudentDao.getStudentsByStudentName("小军");
        assertNotNull(kid);

        StudentProtocol.getDeleteProtocl(kid.userId).execute();
        AbstractDao.insert(kid);
        StudentProtocol.getDeleteProtocl(kid.userId).execute();
        assertNull(StudentDao.getStudentByUserId(kid.userId));

        ClassProtocol.getDeleteClassProtocol(cls.id).execute();
        AbstractDao.insert(cls);
        expect404(StudentProtocol.getFetchAllProtocol(cls.id));
        assertNull(ClassDao.getClassById(cls.id));
        AbstractDao.insert(cls);
        expect404(ClassProtocol.getRenameProtocol(cls.id, "新班"));
        assertNull(ClassDao.getClassById(cls.id));
    }
}
