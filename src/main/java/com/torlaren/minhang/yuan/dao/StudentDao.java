/*
 * Static reads and deletes on the Student table, keyed by class_id, user_id or name, built on
 * AbstractDao's getAll, getObject and update and on direct deletes through HztApp.database.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.Student;

import java.util.Collections;
import java.util.List;

public class StudentDao extends AbstractDao{
	
	public static List<Student> getStudentsByClassId(String classId){
		return getStudentsByClassId(classId, true);
	}
	
	/**
	 * Both public list methods pass sorted=true, so they return the same result.
	 */
	public static List<Student> getStudentByClassIdSorted(String classId){
		return getStudentsByClassId(classId, true);
	}
	
	/**
	 * Loads every student with this class_id and, when sorted is true, orders them with
	 * Student.getComparator(); an empty list is returned unsorted.
	 */
	private static List<Student> getStudentsByClassId(
					String classId, 
					boolean sorted){
		List<Student> students = getAll(Student.class, false, 
				"class_id=?", 
				new String[]{ classId },
				null, 
				null, 
				null, 
				null);
		
		if(sorted){
			if(students.size() > 0){
				Collections.sort(students, Student.getComparator());
			}
		}
		
		return students;
	}
	
	/**
	 * 删除班级中的小朋友
	 * @param classId
	 */
	public static void removedStudentsInClass(String classId){
		HztApp.database.delete(PersistenceHelper.getTableName(Student.class),  
				"class_id=?", 
				new String[]{classId});
	}
	
	/**
	 * 删除小朋友
	 * @param userId
	 */
	public static void deleteByStudentUserId(String userId){
		HztApp.database.delete(PersistenceHelper.getTableName(Student.class),  
				"user_id=?", 
				new String[]{userId});
	}
	
	/**
	 * 查找小朋友的信息
	 * @param userId
	 */
	public static Student getStudentByUserId(String userId){
		return getObject(Student.class, 
				"user_id=?",
				new String[]{ userId });
	}
	
	/**
	 * 查找小朋友的信息
	 * @param name
	 */
	public static Student getStudentsByStudentName(String name){
		// Returns one Student even when several share the name; getObject decides which match
		// comes back.
		return getObject(Student.class, 
				"name=?",
				new String[]{ name });
	}
	
	/**
	 * update student classId
	 * @param userId
	 * @param classId
	 */
	static public void updateStudentClass(String userId, String classId) {
	    // An unknown userId does nothing; a null classId keeps the current class but the row is
	    // still passed to update.
	    Student student = getStudentByUserId(userId);
	    if(student != null) {
	        if(classId != null) {
	            student.classId = classId;
	        }
	        update(student);
	    }
	}
}
