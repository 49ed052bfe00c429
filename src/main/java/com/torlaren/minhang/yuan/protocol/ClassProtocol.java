/*
 * Builds and handles one server request about classes: listing the current user's or a school's
 * classes, creating, renaming or deleting a class, fetching a class's parent ids, archived years
 * or archived classes, setting managers, assigning classes, and moving students or staff between
 * classes and schools. A private type code, fixed by whichever static factory made the instance,
 * steers getURL, getParams, handleResponse and execute through matching branches, and each
 * constructor fills only the fields its type reads. List-style types hand the body to the base
 * class's handleResponse, and handleJson turns parsed data into local class rows after fetching
 * the users they reference. Write-style types change the local database directly once the request
 * returns.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Archived;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.ClassOrder;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassProtocol extends JSONProtocol {

	/**
	 * Relative paths joined to HztApp.SYSTEM_HOST in getURL; each %s is filled with an id held by
	 * the instance.
	 */
	private static final String ASSIGN_CLASS_URL = "s/y/staff/%s/assign/class";
	private String GET_ARCHIVED_CLASS_URL = "s/y/school/class/archived";
	private static final String GET_YEARS_URL = "s/y/school/class/archived/year";
	private static final String CLASS_RENAME_DEL_URL_FORMAT = "s/y/class/%s";
	private static final String CLASS_DEL_URL_FORMAT = "s/y/class/%s/for/testcase";
	private static final String CLASS_GET_PARENT_LIST_FORMAT = "s/y/class/%s/user";
	private static final String CLASS_GET_OR_CREATE_URL = "s/y/class";
	private static final String URL_SCHOOL_CLASSES_FORMAT = "s/y/school/%s/class";
	private static final String SET_MGR_URL = "s/y/mgr/org/%s";
	private static final String TRANSFER_CLASS_URL = "s/y/transfer/class/%1$s/%2$s";
	private static final String STUDENT_TRANSFER_SCHOOL_URL = "s/y/transfer/class/%s/%s";
	private static final String STAFF_TRANSFER_SCHOOL_URL = "s/y/move/staff/%s/to/%s";

	/**
	 * Request kinds; an instance holds exactly one, set in its constructor and never changed
	 * afterwards.
	 */
	private static final int TYPE_GET_MY_CLASSES = 1;
	private static final int TYPE_GET_SCHOOL_CLASSES = 2;
	private static final int TYPE_CREATE = 3;
	private static final int TYPE_PARENT_LIST = 4;
	private static final int TYPE_SET_MGR = 5;
	private static final int TYPE_RENAME = 6;
	private static final int TYPE_DELETE = 7;
	private static final int TYPE_TRANSFER_CLASS = 8;
	private static final int TYPE_ARCHIVED_CLASS = 9;
	private static final int TYPE_ASSIGN_CLASS = 10;
	private static final int TYPE_STUDENT_TRANSFER_SCHOOL = 11;
	private static final int TYPE_STAFF_TRANSFER_SCHOOL = 12;

	/**
	 * Request inputs; which of these are set depends on the type, and the rest stay null or zero.
	 */
	private String schoolId;
	private String classId;
	private String className;
	private int roleType;
	private String mUserId;
	private String mOldClassId;
	private String mNewClassId;

	private int type;
	/**
	 * Staff ids for TYPE_SET_MGR or class ids for TYPE_ASSIGN_CLASS; getParams sends the list only
	 * when it is non-empty.
	 */
	private List<String> stringList;
	/**
	 * Null asks for the list of archived years; a value asks for the archived classes of that
	 * year.
	 */
	private String mYear;

	/**
	 * Shared by create and rename: create stores only the name, rename stores the class id and
	 * then the new name; both are POST.
	 */
	private ClassProtocol(int type, String firstValue, String secondValue) {
		this.type = type;
		if (type == TYPE_CREATE) {
			className = firstValue;
		} else if (type == TYPE_RENAME) {
			classId = firstValue;
			className = secondValue;
		}
		method = Method.POST;
	}

	// staff transfer to school
	private ClassProtocol(int type, String userId, String schoolId,
			int roleType) {
		// roleType is turned into the numeric "type" parameter in getParams and stored locally
		// after a successful move.
		this.type = type;

		this.schoolId = schoolId;
		this.roleType = roleType;
		mUserId = userId;
		method = Method.POST;
	}

	// transfer class
	private ClassProtocol(int type, String oldClassId, String newClassId,
			String userId) {
		this.type = type;
		// Only TYPE_TRANSFER_CLASS fills the fields and sets POST here.
		if (this.type == TYPE_TRANSFER_CLASS) {
			method = Method.POST;
			mOldClassId = oldClassId;
			mNewClassId = newClassId;
			mUserId = userId;
		}
	}

	// student transfer
	private ClassProtocol(int type, String userId, String schoolId,
			String oldClassId, String newClassId) {
		this.type = type;
		this.schoolId = schoolId;
		mOldClassId = oldClassId;
		mNewClassId = newClassId;
		mUserId = userId;
		method = Method.POST;
	}

	private ClassProtocol(List<String> staffs, String userId) {
		this.type = TYPE_SET_MGR;
		method = Method.POST;
		stringList = staffs;
		mUserId = userId;
	}

	/**
	 * The boolean is never read; it only tells this overload apart from the TYPE_SET_MGR one.
	 */
	private ClassProtocol(List<String> staffs, String userId, boolean isAssign) {
		this.type = TYPE_ASSIGN_CLASS;
		method = Method.POST;
		stringList = staffs;
		mUserId = userId;
	}

	public static ClassProtocol AssignClassProtocol(List<String> classUserIds,
			String userId) {
		return new ClassProtocol(classUserIds, userId, true);
	}

	public static ClassProtocol getFetchMyClassProtocol() {
		return new ClassProtocol();
	}

	public static ClassProtocol getFetchClassBySchoolProtocol(String schoolId) {
		return new ClassProtocol(schoolId);
	}

	public static ClassProtocol getClassCreateProtocol(String name, String year) {
		return new ClassProtocol(TYPE_CREATE, name, year);
	}

	public static ClassProtocol getParentListProtocol(String classUserId) {
		return new ClassProtocol(TYPE_PARENT_LIST, classUserId);
	}

	public static ClassProtocol setManagerProtocol(List<String> staffs,
			String userId) {
		return new ClassProtocol(staffs, userId);
	}

	public static ClassProtocol getRenameProtocol(String classId, String newName) {
		return new ClassProtocol(TYPE_RENAME, classId, newName);
	}

	public static ClassProtocol getDeleteClassProtocol(String classId) {
		return new ClassProtocol(TYPE_DELETE, classId);
	}

	public static ClassProtocol transferClassProtocol(String oldClassId,
			String newClassId, String userId) {
		return new ClassProtocol(TYPE_TRANSFER_CLASS, oldClassId, newClassId,
				userId);
	}

	public static ClassProtocol getArchivedData(String year) {
		return new ClassProtocol(TYPE_ARCHIVED_CLASS, year);
	}

	public static ClassProtocol studentTransferSchool(String userId,
			String schoolId, String oldClassId, String newClassId) {
		return new ClassProtocol(TYPE_STUDENT_TRANSFER_SCHOOL, userId,
				schoolId, oldClassId, newClassId);
	}

	public static ClassProtocol staffTransferSchool(String userId,
			String schoolId, int roleType) {
		return new ClassProtocol(TYPE_STAFF_TRANSFER_SCHOOL, userId, schoolId,
				roleType);
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		// User ids and class rows gather across all branches, then get fetched and saved once at
		// the end.
		Set<String> userIds = new HashSet<String>();
		List<ClassEntity> classItems = new ArrayList<ClassEntity>();
		if ((type == TYPE_GET_MY_CLASSES) || (type == TYPE_GET_SCHOOL_CLASSES)) {
			// Starts from the stored class ids, and each id the server returns is removed, so the
			// ids left are stale. Example: stored {a, b, c}, server returns a and c, so b remains;
			// a school list deletes b, while my-classes only marks b as not in charge.
			List<String> currentClassIds = ClassDao
					.getAllClassIds(type == TYPE_GET_MY_CLASSES);
			ClassOrder classOrder = null;
			if (type == TYPE_GET_MY_CLASSES) {
				classOrder = new ClassOrder(2);
			} else {
				classOrder = new ClassOrder(1);
			}

			JSONArray data = object.optJSONArray("data");
			LogUtils.v(data);
			int size = data.length();
			for (int i = 0; i < size; i++) {
				ClassEntity c = ClassEntity.fromJSON(data.optJSONObject(i));
				if (c != null) {
					c.isInCharge = (type == TYPE_GET_MY_CLASSES);
					classItems.add(c);
					// Records the server's order of class user ids, which is saved to the
					// dictionary after the loop.
					classOrder.put(c.userId);
					currentClassIds.remove(c.id);
					if ((c.userId != null) && (c.userId.length() > 0)) {
						userIds.add(c.userId);
					}
				}
			}

			DictionaryDao.saveClassOrder(classOrder);
			if (currentClassIds.size() > 0) {
				if (type == TYPE_GET_SCHOOL_CLASSES) {
					for (String id : currentClassIds) {
						ClassDao.deleteClassById(id);
					}
				} else {
					for (String id : currentClassIds) {
						ClassDao.updateClassChargeOf(id, false);
					}
				}
			}

			if (type == TYPE_GET_MY_CLASSES) {
				Profile profile = ProfileDao.getCurrent();
				// The profile's chargeOf list is replaced by the returned classes' user ids, with
				// chargeOfString kept as the same list in JSON array text. This is skipped when
				// the profile reports it is managing classes.
				if (profile != null && !profile.isManagingClasses()) {
					if (profile.chargeOf != null) {
						profile.chargeOf.clear();
					} else {
						profile.chargeOf = new ArrayList<String>();
					}
					profile.chargeOf.addAll(userIds);
					profile.chargeOfString = new JSONArray(profile.chargeOf)
							.toString();
				}
			}
		} else if (type == TYPE_CREATE) {
			// The response data is the new class; its user id is queued so that user is fetched
			// too.
			JSONObject data = object.optJSONObject("data");
			ClassEntity c = ClassEntity.fromJSON(data);
			if (c != null) {
				classItems.add(c);
				userIds.add(c.userId);
			}
		} else if (type == TYPE_PARENT_LIST) {
			JSONArray array = object.optJSONArray("data");
			// A missing or empty array changes nothing. Otherwise the stored class keeps the raw
			// array text as parentIdsString, and every parent id is queued for fetching even when
			// the class is not stored locally.
			if ((array != null) && (array.length() > 0)) {
				ClassEntity classItem = ClassDao.getClassById(classId);
				if (classItem != null) {
					classItem.parentIdsString = array.toString();
					classItems.add(classItem);
				}
				for (int i = 0; i < array.length(); i++) {
					String userId = array.getString(i);
					userIds.add(userId);
				}
			}

		} else if (type == TYPE_ARCHIVED_CLASS) {
			JSONArray jsonArray = object.optJSONArray("data");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// Without a year, each element is a year, inserted as an Archived row only
					// when no row for it exists yet. With a year, each element is a class object,
					// re-parsed from its text.
					if (mYear == null) {
						Archived archived = ClassDao
								.getArchivedByYear(String.valueOf(jsonArray
										.get(i)));
						if (archived == null) {
							ClassDao.insert(parseArchived(String
									.valueOf(jsonArray.get(i))));
						}
					} else {
						ClassEntity cls = ClassEntity
								.fromJSON(new JSONObject(jsonArray.get(i)
										.toString()));
						if (cls != null) {
							classItems.add(cls);
							userIds.add(cls.userId);
						}
					}
				}
			}
		}
		// Users are fetched before any class row is saved, so a failure here leaves the class
		// table untouched; CONTENT_ERROR is rethrown as NETWORK_ERROR.
		try {
			if (userIds.size() > 0) {
				UserProtocol.fetchUsers(userIds, false);
			}
		} catch (HztException e) {
			if (e.getCode() == HztException.CONTENT_ERROR) {
				// update failed is treated as server exception
				throw new HztException(HztException.NETWORK_ERROR);
			} else {
				throw e;
			}
		}
		int size = classItems.size();
		for (int i = 0; i < size; i++) {
			ClassEntity c = classItems.get(i);
			// Inserts or updates by class id, keeping the locally stored identity rather than the
			// parsed entity's.
			ClassEntity old = ClassDao.getClassById(c.id);
			if (old == null) {
				ClassDao.insert(c);
			} else {
				c.identity = old.identity;
				ClassDao.update(c);
			}
		}
	}

	private ClassProtocol() {
		this.type = ClassProtocol.TYPE_GET_MY_CLASSES;
		method = Method.GET;
	}

	private ClassProtocol(String schoolId) {
		this.type = ClassProtocol.TYPE_GET_SCHOOL_CLASSES;
		method = Method.GET;
		this.schoolId = schoolId;
	}

	/**
	 * Archived requests keep the value as the year; every other type keeps it as the class id,
	 * using DELETE for TYPE_DELETE and GET otherwise.
	 */
	private ClassProtocol(int type, String value) {
		if (type == TYPE_ARCHIVED_CLASS) {
			mYear = value;
			this.type = type;
			method = Method.GET;
		} else {
			classId = value;
			this.type = type;
			if (type == TYPE_DELETE) {
				method = Method.DELETE;
			} else {
				method = Method.GET;
			}
		}
	}

	@Override
	protected String getURL() {

		String subUrl = null;
		// Every type code has a case, so subUrl is always set for instances built by the
		// factories.
		switch (type) {
		case TYPE_GET_MY_CLASSES:
		case TYPE_CREATE: {
			subUrl = CLASS_GET_OR_CREATE_URL;
			break;
		}
		case TYPE_GET_SCHOOL_CLASSES: {
			subUrl = String.format(URL_SCHOOL_CLASSES_FORMAT, schoolId);
			break;
		}
		case TYPE_PARENT_LIST: {
			subUrl = String.format(CLASS_GET_PARENT_LIST_FORMAT, classId);
			break;
		}
		case TYPE_SET_MGR: {
			subUrl = String.format(SET_MGR_URL, mUserId);
			break;
		}
		case TYPE_RENAME: {
			subUrl = String.format(CLASS_RENAME_DEL_URL_FORMAT, classId);
			break;
		}
		case TYPE_DELETE: {
			subUrl = String.format(CLASS_DEL_URL_FORMAT, classId);
			break;
		}
		case TYPE_TRANSFER_CLASS: {
			// Positional placeholders put the old class id first and the new one second.
			subUrl = String.format(TRANSFER_CLASS_URL, mOldClassId, mNewClassId);
			break;
		}
		case TYPE_ARCHIVED_CLASS: {
			if (mYear == null) {
				subUrl = GET_YEARS_URL;
			} else {
				// The year goes into the query string exactly as given.
				subUrl = GET_ARCHIVED_CLASS_URL + "?year=" + mYear + "&";
			}
			break;
		}
		case TYPE_ASSIGN_CLASS: {
			subUrl = String.format(ASSIGN_CLASS_URL, mUserId);
			break;
		}
		case TYPE_STUDENT_TRANSFER_SCHOOL: {
			subUrl = String.format(STUDENT_TRANSFER_SCHOOL_URL, mOldClassId,
					mNewClassId);
			break;
		}
		case TYPE_STAFF_TRANSFER_SCHOOL: {
			subUrl = String.format(STAFF_TRANSFER_SCHOOL_URL, mUserId, schoolId);
			break;
		}
		}
		return HztApp.SYSTEM_HOST + subUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// Types not listed here send no parameters.
		if (type == TYPE_CREATE) {
			params.put("name", className);
		} else if (type == TYPE_SET_MGR) {
			if ((stringList != null) && (stringList.size() > 0)) {
				params.put("staff", stringList);
			}
		} else if (type == TYPE_ASSIGN_CLASS) {
			if ((stringList != null) && (stringList.size() > 0)) {
				params.put("classId", stringList);
			}
		} else if (type == TYPE_RENAME) {
			params.put("name", className);
		} else if (type == TYPE_TRANSFER_CLASS) {
			params.put("userId", mUserId);
			params.put("classId", mOldClassId);
			params.put("newClassId", mNewClassId);
		} else if (type == TYPE_STUDENT_TRANSFER_SCHOOL) {
			params.put("userId", mUserId);
		} else if (type == TYPE_STAFF_TRANSFER_SCHOOL) {
			// Roles are checked in this order and the first match wins: master 0, teacher 1, admin
			// 2, form master 3, doctor 4; a role matching none sends no type.
			if (User.isMaster(roleType)) {
				params.put("type", 0);
			} else if (User.isTeacher(roleType)) {
				params.put("type", 1);
			} else if (User.isAdmin(roleType)) {
				params.put("type", 2);
			} else if (User.isFormMaster(roleType)) {
				params.put("type", 3);
			} else if (User.isDoctor(roleType)) {
				params.put("type", 4);
			}
		}
	}

	@Override
	protected void handleResponse(InputStream input) throws Exception {
		// Manager and assignment replies carry nothing to store, and an unknown type throws.
		switch (type) {
		case TYPE_GET_MY_CLASSES:
		case TYPE_GET_SCHOOL_CLASSES:
		case TYPE_CREATE:
		case TYPE_PARENT_LIST:
		case TYPE_ARCHIVED_CLASS: {
			super.handleResponse(input);
			break;
		}
		case TYPE_SET_MGR:
		case TYPE_ASSIGN_CLASS: {
			break;
		}
		case TYPE_RENAME: {
			// The class's user name is rewritten from the renamed class so that the user row
			// matches the new class name.
			ClassDao.updateClassName(classId, className);
			ClassEntity newClass = ClassDao.getClassById(classId);
			UserDao.updateUserName(newClass.userId, newClass.getUserName());
			break;
		}
		case TYPE_DELETE: {
			ClassDao.deleteClassById(classId);
			break;
		}
		case TYPE_TRANSFER_CLASS: {
			// The student's class is changed locally, then that user is refreshed from the server.
			StudentDao.updateStudentClass(mUserId, mNewClassId);
			UserProtocol.updateSingleUser(mUserId);
			break;
		}
		case TYPE_STUDENT_TRANSFER_SCHOOL: {
			StudentDao.updateStudentClass(mUserId, mNewClassId);
			UserProtocol.updateSingleUser(mUserId);
			break;
		}
		case TYPE_STAFF_TRANSFER_SCHOOL: {
			UserDao.updateStaffInfoAfterTransferSchool(mUserId, schoolId,
					roleType);
			break;
		}
		default: {
			throw new RuntimeException("not handle response");
		}
		}
	}

	@Override
	public void execute() throws Exception {
		// For these types a 404 means the class is gone on the server, so its local row is
		// dropped. For TYPE_DELETE the 404 is treated as success; the other types rethrow it after
		// the cleanup.
		if ((type == TYPE_RENAME) || (type == TYPE_DELETE)
				|| (type == TYPE_SET_MGR)
				|| (type == TYPE_STUDENT_TRANSFER_SCHOOL)
				|| (type == TYPE_STAFF_TRANSFER_SCHOOL)) {
			try {
				super.execute();
			} catch (HztException e) {
				// a 404 means the class no longer exists on the server
				if (e.getCode() == HztException.HTTP_STATUS_404) {
					// Types without a class id, such as manager or transfer requests, find the
					// class whose user id is mUserId.
					if ((classId == null) || (classId.length() == 0)) {
						ClassEntity classItem = ClassDao
								.getClassByUserId(mUserId);
						if (classItem != null) {
							classId = classItem.id;
						}
					}
					if (classId != null) {
						ClassDao.deleteClassById(classId);
					}
					if (type != TYPE_DELETE) {
						throw e;
					}
				} else {
					throw e;
				}
			}
		} else {
			super.execute();
		}
	}

}
