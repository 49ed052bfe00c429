/*
 * Student row tying a name to a class, the student's user id and the two parents' user ids. A
 * single comparator orders students by name through StringUtil.hanziCompare.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.util.StringUtil;

import java.util.Comparator;

/**
 * Student that belongs to a certain class.
 * 
 */
@Table("student")
public class Student extends AbstractEntity {
    
    /**
     * One stateless instance is created once and returned to every caller of getComparator; it
     * compares names only.
     */
    private static Comparator<Student> comparator = new Comparator<Student>(){

        @Override
        public int compare(Student object1, Student object2) {
            return StringUtil.hanziCompare(object1.name, object2.name);
        }
        
    };

    @Column
    public String name;

    @Column
    public String userId;

    @Column
    public String momUserId;

    @Column
    public String dadUserId;

    @Column
    public String studentCount;

    @Column
    public String classId;
    
    public static Comparator<Student> getComparator(){
        return comparator;
    }
}
