/*
 * Reads and updates locally stored users, with ObjectCache in front of the User table for lookups
 * by id. getUserByID checks the cache, then the table, and caches only rows it found in the table.
 * For a missing user it returns either a fake placeholder or null, and each caller picks which
 * through the flag. The update methods load a user that way, change fields and call update, and
 * several also write the object back to the cache. insert upserts under a transaction and
 * overwrites a stored user only when the incoming version is newer.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserDao extends AbstractDao{

	/**
	 * A null id returns null here instead of a fake user.
	 */
	public static User getUserByID(String id){
		if(id != null){
			return getUserByID(id,true);
		}else{
			return null;	
		}
	}
    public static User getUserByIdIfExist(String userId){
       return getUserByID(userId, false);
    }

	/**
	 * Fake users are never cached, so each call for a missing id builds a fresh one through
	 * getFakeUser.
	 */
	public static User getUserByID(String id,boolean isFakeUser){
		ObjectCache cache = ObjectCache.getInstance();
		User u = (User) cache.get(User.class, id);
		if (u == null) {
			u = getObject(User.class, "id=?", new String[]{"" + id});
			if (u == null) {
   
                //创建对象
                if(isFakeUser){
                    u = User.getFakeUser(id);
                }else{
                    u = null;
                }

			} else {
				cache.set(User.class, id, u);
			}
		}
		return u;
	}
	
	public static List<User> getAll(){
		return getAll(User.class, false, null, null, null, null, null, null);
	}
	
	/**
	 * Returns null for a null or empty list. For ids [a, b, c] the clause becomes "id in(?,?,?)"
	 * with args a, b, c.
	 */
	public static List<User> getUserListByIds(List<String> ids){
		if(ids == null || ids.size() == 0)
			return null;
		int size = ids.size();
		String where = "id in";
		String idArray = "";
		String[] args = new String[size];
		for (int i = 0; i < size; i++) {
			if (i == 0) {
				idArray += "(";
			}
			// ids are bound as arguments rather than concatenated into the SQL
			idArray += "?";
			args[i] = ids.get(i);
			if (i == size - 1) {
				idArray += ")";
			} else {
				idArray += ",";
			}
		}
		where += idArray;
		return getAll(User.class, false, where, args, null, null, null, null);
	}
	
	public static boolean exists(String id){
		return (getUserByID(id, false)!=null?true:false );
	}
	
	/**
	 * 获取用户的姓名
	 */
	public static String getUserNameById(String userId){
		// The fake-user flag is on, so a missing user still yields a name from its placeholder.
		User user = getUserByID(userId, true);
		return user.getFullName();
	}
	/**
	 * 获取完整的用户名称 包括名称和昵称
	 */
	public static String getUserNameAndMemoNameById(String userId){
		User user = getUserByID(userId, true);
		return user.getFullNameAndMemoName();
	}
    /**
     * 获得用户头像
     * 如果該用戶未在本地緩存中，則返回"用户不存在"的提示文字
     */
    public static String getUserIconUrlById(String userId){
        User user = getUserByID(userId, false);
        return (user==null? HztApp.context.getResources().getString(R.string.user_name_not_exist) : user.icon);
    }
	public static int getUserGenderById(String userId){
		User user = getUserByID(userId, false);
		// Falls back to gender 0 when the user is not stored.
		return (user!=null?user.gender:0);
	}
	/**
	 * 更新用户信息（现在仅仅修改lastmodify字段的值）
	 * @param userId
	 */
	public static void touchUser(String userId){
		if(userId!=null){
			User user = getUserByID(userId, false);
			if(user!=null){
				user.lastModified = Calendar.getInstance();
				update(user);
			}
		}
	}

	/**
	 * 更新User表数据中，用户的姓名为新的名字
	 * @param userId 需要更改的目标userid
	 * @param newName 更改后的名字
	 */
	public static void updateUserName(String userId, String newName){
		User user = getUserByID(userId, false);
		if (user!=null) {
			user.name = newName;
			update(user);
            ObjectCache cache = ObjectCache.getInstance();
            cache.set(User.class,userId,user);
		}
	}
	
	/**
	 * 更新User表数据中，此负责人的负责的班级或年级
	 * @param userId 负责人user id
	 */
	public static void updateUserChargeOf(String userId, List<String> chargeOf){
		User user = getUserByID(userId, false);
		if (user!=null) {
			// A null list is stored as an empty list, so chargeOf is not left null.
			if(chargeOf!=null)
				user.chargeOf = chargeOf;
			else
				user.chargeOf = new ArrayList<String>();
			update(user);
            ObjectCache cache = ObjectCache.getInstance();
            cache.set(User.class,userId,user);
		}
	}
	
	/**
	 * 更新User表数据中，学校id
	 * @param userId 目标id
	 */
	public static void updateUserSchool(String userId, String schoolId){
		User user = getUserByID(userId, false);
		if(user!=null){
			// A null schoolId keeps the current school, but the update and the cache write still
			// run.
			if(schoolId != null)
				user.schoolId = schoolId;
			update(user);
	        ObjectCache cache = ObjectCache.getInstance();
	        cache.set(User.class,userId,user);
		}
	}
	
	/**
	 * 工作人员转校的时候，更新UserDao中职务，学校，和所负责的班级.当前为默认
	 */
	public static void updateStaffInfoAfterTransferSchool(String userId, String schoolId, int role){
		User user = getUserByID(userId, false);
		if(user!=null){
			// A null or empty schoolId and a role of 0 or less leave those fields unchanged. The
			// charge list is always reset, both as the string "[]" and as a null list.
			if(schoolId!=null&&schoolId.length()>0)
				user.schoolId = schoolId;
			if (role>0) {
				user.who = role;
			}
			user.chargeOfString = "[]";
			user.chargeOf = null;
			update(user);
            ObjectCache cache = ObjectCache.getInstance();
            cache.set(User.class,userId,user);
        }
	}

	public static List<User> getUserInCharge(String originalId){
		// The LIKE only narrows the rows, as it also matches originalId inside a longer id; users
		// whose chargeOf list does not hold originalId itself are dropped.
		List<User> users = getAll(User.class, false, "charge_of_string LIKE ?", new String[] {"%" + originalId + "%"}, null, null, null, null);
		if (users != null)
			for (int i = users.size() - 1; i >= 0; i--)
				if (users.get(i).chargeOf == null || !users.get(i).chargeOf.contains(originalId))
					users.remove(i);
		return users;
	}

	/**
	 * 获得本学校的所有用户
	 */
	public static List<User> getUserInSchool(){
		// Uses the fake-user lookup for the current profile's id. A null or empty school id gives
		// null rather than an empty list.
		String schoolId = getUserByID(ProfileDao.getCurrent().id).getCurrentSchoolId();
		List<User> ret = null;
		if(schoolId!=null&&schoolId.length()>0)
			ret = getAll(User.class, false, "school_id=?", new String[]{schoolId}, null, null, null, null);
		return ret;
	}
	/**
	 * 获得本学校除了自成以外的所有用户
	 */
	public static List<User> getUserInSchoolWithoutSelf(){
		String schoolId = getUserByID(ProfileDao.getCurrent().id).getCurrentSchoolId();
		List<User> ret = null;
		if(schoolId!=null&&schoolId.length()>0)
			ret = getAll(User.class, false, "school_id=? and id<>?", new String[]{schoolId,AccountDao.getCurrentUserId()}, null, null, null, null);
		return ret;
	}
	/**
	 * 获得某个学校的人员列表
	 */
	public static List<User> getStaffList(String schoolId){
		String where = "school_id=? and (who=? or who=? or who=? or who=? or who=? or who=?) and deleted=?";
		// school id, six staff roles, then the "not deleted" flag
		String[] arg = {schoolId
                ,String.valueOf(User.WHO_MASTER)
                ,String.valueOf(User.WHO_TEACHER)
                ,String.valueOf(User.WHO_ADMIN)
                ,String.valueOf(User.WHO_DOCTOR)
                ,String.valueOf(User.WHO_FORM_MASTER)
                ,String.valueOf(User.WHO_NURSE_TEACHER)
                ,String.valueOf(0)};
		// Results are ordered newest first by created_at.
		return getAll(User.class,false,where,arg,null,null,"created_at desc",null);
	}
	
	public static List<User> getTeacherInSchool(){
        String schoolId = getUserByID(ProfileDao.getCurrent().id,false).getCurrentSchoolId();
        if (schoolId != null && schoolId.length() > 0) {
            // role 10 is a teacher; deleted 0 means not deleted
            return getAll(User.class, false,
                    "school_id=? and who=? and deleted=?",
                    new String[] { schoolId, String.valueOf(User.WHO_TEACHER),
                            String.valueOf(0) }, null,
                    null, null, null);
        }
        return null;
    }
    public static List<User> getUsersInGrade(String gradeUserID) {
        List<ClassEntity> classes = getAll(ClassEntity.class,false,"grade_user_id=?",new String[]{gradeUserID},null,null,null,null);
        // The set keeps one entry for users that appear in several charge lists, as far as User's
        // equals and hashCode treat them as the same.
        Set<User> userSet = new HashSet<User>();
        userSet.addAll(getUserInCharge(gradeUserID));
        // Each class whose grade_user_id is gradeUserID adds the users in charge of that class's
        // userId.
        for(ClassEntity c : classes) {
            userSet.addAll(getUserInCharge(c.userId));

        }
        return new ArrayList<User>(userSet);
    }
    public static void deleteUserById(String userId){
        User u = getUserByID(userId, false);
        if (u != null)
            delete(u);
    }
    public static boolean updateCover(String immutableId, String url) {
        // Returns false when the user is not stored locally, so a fake user is never written.
        User u = getUserByIdIfExist(immutableId);
        if (u == null) {
            return false;
        } else {
            u.cover = url;
            update(u);
            return true;
        }
    }
    public static boolean updateIcon(String immutableId, String url) {
        User u = getUserByIdIfExist(immutableId);
        if (u == null) {
            return false;
        } else {
            u.icon = url;
            update(u);
            return true;
        }
    }
	public static long insert(User item) {
		long identity = 0;
		HztApp.database.beginTransaction();
		try {
			// The lookup and the write share the transaction, so the existence check and the
			// insert or update commit together.
			User old = getUserByID(item.id, false);
			if (old == null) {
				identity = AbstractDao.insert(item);
				LogUtils.d("HZTDB","User inserted " + item.id + " " + item.name);
			} else {
				LogUtils.d("HZTDB","User exists " + item.id + " " + item.name);
				identity = old.identity;
				item.identity = old.identity;
				// For example, a stored version of 3 with an incoming 3 keeps the stored row and
				// only returns its identity. An incoming 4 overwrites it.
				if (item.version > old.version)
					update(item);
			}	
			HztApp.database.setTransactionSuccessful();
		} finally {
			HztApp.database.endTransaction();
		}
		return identity;
	}
}
