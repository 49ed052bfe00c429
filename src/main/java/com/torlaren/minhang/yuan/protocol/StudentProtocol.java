/*
 * Builds and runs student-related requests to the server and mirrors their results into the local
 * database. A static factory picks a private constructor that sets the type code, the HTTP method
 * and the fields that type uses. getURL and getParams then switch on that type to form the path
 * and the body. For fetch and import, handleJson replaces the class's stored students with the
 * parsed list after loading the users they refer to, while delete and name-update results are
 * applied in handleResponse. The nested batch protocol does the same refresh for several classes
 * in one request, and execute turns a 404 into local cleanup.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentProtocol extends JSONProtocol {

	/**
	 * Paths are relative to HztApp.SYSTEM_HOST, and getURL fills each %s; STU_DELETE_NAME takes
	 * the class id first, then the user id.
	 */
	private static String STU_DEL_URL_FORMAT = "s/y/student/%s";
	private static String STU_GET_CREATE_URL_FORMAT = "s/y/class/%s/student";
	private static String STU_SEND_BY_EMAIL_URL_FORMAT = "s/y/class/%s/student/send";
	private static String STU_IMPORT_FORMAT = "s/y/class/%s/student/import";
	private static String STU_UPDATE_NAME = "s/y/class/%s/student/update";
	private static String STAFF_UPDATE_NAME = "s/y/staff/%s";
	private static String STU_DELETE_NAME = "s/y/student_for_teacher/%s/%s";
	
	/**
	 * Codes stored in type; each one selects the branch taken in getURL, getParams, handleJson,
	 * handleResponse and execute.
	 */
	public static final int TYPE_CREATE = 0x01;
	public static final int TYPE_DELETE = 0x02;
	public static final int TYPE_GET = 0x03;
	public static final int TYPE_INVITE = 0x04;
	public static final int TYPE_IMPORT = 0x05;
	public static final int TYPE_STU_UPDATE = 0x06;
	public static final int TYPE_STAFF_UPDATE = 0x07;
	public static final int TYPE_GET_ALL = 0x08;
	public static final int TYPE_STU_TEACHER_DELETE = 0x09;

	/**
	 * Every constructor overwrites this. A code that no case handles makes getURL return null and
	 * makes getParams add nothing.
	 */
	private int type = 0;
	private String classId;
	/**
	 * Holds a student user id for the delete and student-update types, but a staff user id for
	 * TYPE_STAFF_UPDATE; the local deletes in handleResponse and execute key on it.
	 */
	private String studentUserId;
	private String updateName;
	private String nameSingle;
	private String email;
	private String mobile;
	private List<String> names;
	private List<String> classIdList;
	private String userId;

	private StudentProtocol(String name, String mobile, String classId) {
		super();
		this.type = TYPE_CREATE;
		this.nameSingle = name;
		this.mobile = mobile;
		this.method = Method.POST;
		this.classId = classId;
	}

	/**
	 * Only classId and userId are kept, and getURL builds the path from them.
	 */
	private StudentProtocol(String classId, String userId,String url, String args) {
		super();
		this.type = TYPE_STU_TEACHER_DELETE;
		this.classId = classId;
		this.userId = userId;
		// the local student record is removed by this id
		this.studentUserId = userId;
		this.method = Method.DELETE;

	}
	
	/**
	 * The single string is a class id for TYPE_GET but a student user id for TYPE_DELETE; any
	 * other type stores nothing and leaves method unset.
	 */
	private StudentProtocol(int type, String classId) {
		super();
		this.type = type;
		if (type == TYPE_GET) {
			this.classId = classId;
			this.method = Method.GET;
		} else if (type == TYPE_DELETE) {
			this.studentUserId = classId;
			this.method = Method.DELETE;
		}
	}
	
	private StudentProtocol(int type, List<String> classId) {
		super();
		this.type = type;
		this.classIdList = classId;
	}

	private StudentProtocol(String classId, String email) {
		super();
		this.type = TYPE_INVITE;
		this.email = email;
		this.classId = classId;
		this.method = Method.POST;
	}
	
	/**
	 * No explicit super() here, but Java still runs the base no-argument constructor implicitly.
	 */
	private StudentProtocol(List<String> students, String classId, int type) {
		this.type = type;
		this.classId = classId;
		this.names = students;
		this.method = Method.POST;
	}
	
	/**
	 * A null classId leaves the field null; the staff path reads only studentUserId.
	 */
	private StudentProtocol(int type, String classId,String studentUserId, String updateName) {
		super();
		this.type = type;
		this.studentUserId = studentUserId;
		if (null != classId) {
			this.classId = classId;
		}
		this.updateName = updateName;
		this.method = Method.POST;
	}
	
	/**
	 * The caller's type decides every later branch; with TYPE_IMPORT the names go to the import
	 * path and the reply refreshes the class.
	 */
	public static StudentProtocol getImportProtocol(List<String> str, String classId, int type){
		return new StudentProtocol(str, classId, type);
	}
	
	static public StudentProtocol getCreateProtocol(String name, String mobile, String classId) {
		return new StudentProtocol(name, mobile, classId);
	}
	
	static public StudentProtocol getDeleteProtocl(String studentId) {
		return new StudentProtocol(TYPE_DELETE, studentId);
	}
	
	static public StudentProtocol getTeacherDeleteProtocl(String classId, String userId, String url,
			String args) {
		return new StudentProtocol(classId, userId, url, args);
	}
	
	/**
	 * The argument is used as the class id of a TYPE_GET request.
	 */
	static public StudentProtocol getFetchAllProtocol(String studentId) {
		return new StudentProtocol(TYPE_GET, studentId);
	}

	/**
	 * Returns the nested batch protocol rather than a StudentProtocol.
	 */
	static public StudentBatchProtocl getAllClassStudentProtocol(List<String> ids) {
		return new StudentBatchProtocl(ids);
	}
	
	static public StudentProtocol getInviteProtocol(String classId, String email) {
		return new StudentProtocol(classId, email);
	}
	
	static public StudentProtocol updateStudentName(String classId, String studentUserId, String updateName) {
		return new StudentProtocol(TYPE_STU_UPDATE, classId, studentUserId, updateName);
	}
	
	static public StudentProtocol updateStaffNameProtocol(String staffUserId, String updateName){
		// Passes a null class id, so the staff URL is keyed only by the staff user id.
		return new StudentProtocol(TYPE_STAFF_UPDATE, null, staffUserId, updateName);
	}
	
	@Override
	protected void handleJson(JSONObject json) throws Exception {
		// optJSONArray returns null when data is missing or is not an array.
		JSONArray stuArray = json.optJSONArray("data");
		Set<String> userIds = new HashSet<String>();
		Student student;
		List<Student> studentList = new ArrayList<Student>();
		Student orignal;
		switch (type) {
		case TYPE_GET_ALL:
			break;
		case TYPE_GET:
		case TYPE_IMPORT:
			// Clears the class's stored students before writing, so students missing from the
			// reply vanish locally; this runs even when data is null.
			StudentDao.removedStudentsInClass(classId);
			if (null != stuArray) {
				JSONObject o = null;
				for (int i = 0; i < stuArray.length(); i++) {
					o = stuArray.optJSONObject(i);
					student = parseStudent(o);
					student.classId = classId;
					studentList.add(student);
					// Collects the student id and both parent ids; the set drops duplicates, so a
					// parent shared by siblings is fetched once.
					userIds.add(student.userId);
					userIds.add(student.dadUserId);
					userIds.add(student.momUserId);
				}
				if (0 < userIds.size()) {
					try {
						// Users are loaded before any student is written; the flag is true only
						// for TYPE_GET and false for TYPE_IMPORT.
						UserProtocol.fetchUsers(userIds,type == TYPE_GET);
					} catch (HztException e) {
						// A content error from the user fetch is reported as a network error;
						// every other code is rethrown unchanged.
						if (e.getCode() == HztException.CONTENT_ERROR) {
							throw new HztException(HztException.NETWORK_ERROR);

						} else {
							throw e;
						}
					}
				}
				for (int i = 0; i < studentList.size(); i++) {
					student = studentList.get(i);
					// When a record with this user id is still stored, its identity is carried
					// onto the parsed student and the row is updated instead of inserted.
					orignal = StudentDao.getStudentByUserId(student.userId);
					if (null != orignal) {
						student.identity = orignal.identity;
						StudentDao.update(student);
					} else {
						StudentDao.insert(student);
					}
				}
			}
			break;
		}
	}
	
	public static class StudentBatchProtocl extends JSONProtocol {
		private static final String BATCH_CLASS_URL = "s/y/batch/class/student";
		private List<String> ids;
		
		public StudentBatchProtocl(List<String> ids) {
			this.ids = ids;
			this.method = Method.POST;
		}
		
		@Override
		protected void handleJson(JSONObject json) throws Exception {
			JSONArray classArray = json.optJSONArray("data");
			JSONObject classJson;
			String classId;
			Student student;
			List<Student> studentList;
			for (int i=0; i<classArray.length(); i++) {
				classJson = classArray.getJSONObject(i);
				// getString and getJSONArray throw JSONException when an entry lacks classId or
				// students, ending the loop with earlier classes already written.
				classId = classJson.getString("classId");
				Set<String> userIds = new HashSet<String>();
				studentList = new ArrayList<Student>();
				JSONArray stuArray = classJson.getJSONArray("students");
				StudentDao.removedStudentsInClass(classId);
				if (null != stuArray) {
					JSONObject o = null;
					for (int j = 0; j < stuArray.length(); j++) {
						o = stuArray.optJSONObject(j);
						student = parseStudent(o);
						student.classId = classId;
						studentList.add(student);
						userIds.add(student.userId);
						userIds.add(student.dadUserId);
						userIds.add(student.momUserId);
					}
					if (0 < userIds.size()) {
						try {
							// Always true here, as with TYPE_GET in the single-class path.
							UserProtocol.fetchUsers(userIds, true);
						} catch (HztException e) {
							if (e.getCode() == HztException.CONTENT_ERROR) {
								throw new HztException(HztException.NETWORK_ERROR);

							} else {
								throw e;
							}
						}
					}
					for (int j = 0; j < studentList.size(); j++) {
						student = studentList.get(j);
						Student orignal = StudentDao.getStudentByUserId(student.userId);
						if (null != orignal) {
							student.identity = orignal.identity;
							StudentDao.update(student);
						} else {
							StudentDao.insert(student);
						}
					}
				}
			}
		}

		@Override
		protected String getURL() {
			return String.format("%s%s", HztApp.SYSTEM_HOST, BATCH_CLASS_URL);
		}

		@Override
		protected void getParams(Map<String, Object> out) {
			// The whole id list is sent under the key classId.
			out.put("classId", ids);
		}
		
	}
	
	@Override
	protected String getURL() {
		String url = null;
		switch (type) {
		// Create and fetch share one path; the method set by the constructor, POST or GET, tells
		// them apart.
		case TYPE_CREATE:
		case TYPE_GET:
			url = HztApp.SYSTEM_HOST
					+ String.format(STU_GET_CREATE_URL_FORMAT, classId);
			break;
		case TYPE_IMPORT:
			url = HztApp.SYSTEM_HOST
					+ String.format(STU_IMPORT_FORMAT, classId);
			break;
		case TYPE_INVITE:
			url = HztApp.SYSTEM_HOST
					+ String.format(STU_SEND_BY_EMAIL_URL_FORMAT, classId);
			break;
		case TYPE_DELETE:
			url = HztApp.SYSTEM_HOST
					+ String.format(STU_DEL_URL_FORMAT, this.studentUserId);
			break;
		case TYPE_STU_UPDATE:
			url = HztApp.SYSTEM_HOST
					+ String.format(STU_UPDATE_NAME, this.classId);
			break;
		case TYPE_STAFF_UPDATE:
			url = HztApp.SYSTEM_HOST
					+ String.format(STAFF_UPDATE_NAME, this.studentUserId);
			break;
		// For example, class c1 and user u2 give SYSTEM_HOST followed by
		// s/y/student_for_teacher/c1/u2.
		case TYPE_STU_TEACHER_DELETE:
			url = HztApp.SYSTEM_HOST
					+ String.format(STU_DELETE_NAME, this.classId, this.userId);
			break;	
		}
		return url;
	}

	@Override
	protected void getParams(Map<String, Object> out) {
		// Types with no case, such as the two delete types, send no parameters because their ids
		// are already in the URL.
		switch (type) {
		case TYPE_CREATE:
			out.put("name", nameSingle);
			out.put("mobile", mobile);
			break;

		case TYPE_GET:
			out.put("class", classId);
			break;
		case TYPE_IMPORT:
			out.put("class", classId);
			out.put("name", names);
			break;
		case TYPE_INVITE:
			out.put("email", email);
			break;
		case TYPE_STU_UPDATE:
			out.put("name", updateName);
			out.put("userId", studentUserId);
			break;

		case TYPE_STAFF_UPDATE:
			out.put("name", updateName);
			break;
		}
	}
	
	@Override
	protected void handleResponse(InputStream in) throws Exception {
		// TYPE_GET, TYPE_IMPORT and any unhandled code go to the base handling; every other type
		// listed here never reads the reply stream.
		switch (type) {
		case TYPE_CREATE:
		case TYPE_INVITE:
			// do nothing
			break;

		case TYPE_DELETE:
			StudentDao.deleteByStudentUserId(studentUserId);
			break;

		case TYPE_STAFF_UPDATE:
			UserDao.updateUserName(studentUserId, updateName);
			break;
			
		case TYPE_STU_UPDATE:
			// The user row is renamed first, then the student row, then both parents' names are
			// rebuilt from the new name.
			UserDao.updateUserName(studentUserId, updateName);
			/* 对于学生，数据库中记录了他的父母的姓名 */
			Student stu = StudentDao.getStudentByUserId(studentUserId);
			stu.name = updateName;
			StudentDao.update(stu);

			User userDad = UserDao.getUserByID(stu.dadUserId);
			User userMum = UserDao.getUserByID(stu.momUserId);

			// For a student renamed X, the dad's name becomes X followed by the dad_name_modify
			// string, and the mom's name becomes X followed by mom_name_modify.
			userDad.name = stu.name
					+ HztApp.context.getResources().getString(
							R.string.dad_name_modify);
			userMum.name = stu.name
					+ HztApp.context.getResources().getString(
							R.string.mom_name_modify);

			UserDao.update(userDad);
			UserDao.update(userMum);
			break;
			
		case TYPE_STU_TEACHER_DELETE:
			StudentDao.deleteByStudentUserId(studentUserId);
			break;
			
		default:
			super.handleResponse(in);
			break;
		}
	}

	@Override
	public void execute() throws Exception {
		// Only HztException is caught; any other exception propagates unchanged.
		try {
			super.execute();
		} catch (HztException  e) {
			// It happens in type of CREATE_STUDENT, GET_STUDENTS_IN_CLASS,INVITE_TEACHER
			// when the related class is not existed
			if (e.getCode() == HztException.HTTP_STATUS_404) {
				// For create, fetch and invite, the local class is dropped and the 404 still
				// propagates. For the two delete types, the local student is removed and the 404
				// is swallowed, so the delete counts as done. A 404 for any other type is also
				// swallowed.
				switch (type) {
				case TYPE_CREATE:
				case TYPE_GET:
				case TYPE_INVITE:
					ClassDao.deleteClassById(classId);
					// Then, throw the exception
					throw e;
				case TYPE_DELETE:
				case TYPE_STU_TEACHER_DELETE:
					StudentDao.deleteByStudentUserId(studentUserId);
					break;
				}
			} else {
				throw e;
			}
		}
	}
}
