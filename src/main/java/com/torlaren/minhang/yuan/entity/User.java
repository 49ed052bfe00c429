/*
 * User row holding profile, role and school fields, where role tests read the who code and the
 * account kind in type. Several checks consult the signed-in account through AccountDao or
 * ProfileDao, while getSchool and isChargeOf look up related rows through SchoolDao and UserDao.
 * buildSubFields turns the stored chargeOfString JSON text into the chargeOf list. Static helpers
 * apply the same role tests to a bare who code.
 */
package com.torlaren.minhang.yuan.entity;

import android.util.SparseIntArray;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户
 */
@Table("user")
public class User extends AbstractEntity{

    @Column
    public String id;

    @Column
    public String mobile;

    @Column
    public String icon;

    @Column
    public String cover;

    @Column
    public String snsFrom;

    @Column
    public String desc;

    @Column
    public int who;

    @Column
    public int gender;

    @Column
    public String name;

    @Column
    public String extMobile;

    @Column
    public String clsUserId;

    @Column
    public String area;

    @Column
    public boolean isFromHq;
    
    @Column
    public String doudouNo;
    
    @Column
    public String chargeOfString;

    @Column
    public String topOrgUserId;

    @Column
    public String url;

    @Column
    public int studentCount;

    @Column
    public int classCount;

    @Column
    public int teacherCount;

    @Column
    public Calendar lastModified;

    @Column
    public int friendCount;

    @Column
    public int notesCount;

    @Column
    public boolean deleted;

    @Column
    public int photosCount;

    @Column
    public String initialPasswd;

    @Column
    public int version;

    @Column
    public String momUserId;

    @Column
    public String dadUserId;

    @Column
    public int type;

    @Column
    public int orgType;

    @Column
    public String schoolId;

    @Column
    public Calendar createdAt;
    
    public List<String> chargeOf;

    public static final int GENDER_UNKNOWN = 0;

    public static final int GENDER_FEMALE = 1;

    public static final int GENDER_MALE = 2;

    public static final int ORG_TYPE_SCHOOL = 1;

    public static final int ORG_TYPE_GRADE = 2;

    public static final int ORG_TYPE_CLASS = 3;

    public static final int WHO_KID = 0;
    
    public static final int WHO_DAD = 1;
    
    public static final int WHO_MOM = 2;
    
    public static final int WHO_NURSE_TEACHER = 9;

    public static final int WHO_FORM_MASTER = 13; // 班主任

    public static final int WHO_TEACHER = 10; // 普通老师

    public static final int WHO_DOCTOR = 14; // 校医

    public static final int WHO_MASTER = 11; // 校长

    public static final int WHO_ADMIN = 12; // 普通人事警卫等

    public static final int SIGIN_USER = 3;

    public static final int TYPE_COMMON = 1;

    public static final int TYPE_ORG = 2;
    
    /**
     * Built on the first isRoleGreater call and then shared by all users.
     */
    private static SparseIntArray mRoleWeightMap = null ;
    
    /**
     * Master and admin share weight 40, so each ranks at least as high as the other.
     */
    private static final int USER_ROLE_WEIGHT_MASTER        = 40 ;
    private static final int USER_ROLE_WEIGHT_ADMIN         = 40 ;
    private static final int USER_ROLE_WEIGHT_FORM_MASTER   = 30 ;
    private static final int USER_ROLE_WEIGHT_TEACHER       = 20 ;
    private static final int USER_ROLE_WEIGHT_DOCTOR        = 10 ; 
    
    /**
     * SparseIntArray.get returns 0 for unmapped keys, so kids, parents and nurses weigh 0. For
     * example, a teacher (20) against a doctor (10) gives true, a doctor against a teacher gives
     * false, and two parents (0 and 0) give true because ties count.
     */
    protected boolean isRoleGreater(int compareRole)
    {
        if( mRoleWeightMap == null )
        {
            mRoleWeightMap = new SparseIntArray() ;
            mRoleWeightMap.put(WHO_ADMIN,   USER_ROLE_WEIGHT_ADMIN  );
            mRoleWeightMap.put(WHO_MASTER,  USER_ROLE_WEIGHT_MASTER );
            
            mRoleWeightMap.put(WHO_FORM_MASTER, USER_ROLE_WEIGHT_FORM_MASTER );
            
            mRoleWeightMap.put(WHO_TEACHER, USER_ROLE_WEIGHT_TEACHER );
            mRoleWeightMap.put(WHO_DOCTOR, USER_ROLE_WEIGHT_DOCTOR ); 
        }
        
       final int roleOurs = mRoleWeightMap.get(this.who);
       final int roleMine = mRoleWeightMap.get(compareRole);
       return roleOurs >= roleMine;
    }
    
    @Override
    public void buildSubFields() throws JSONException{
        // Base sub-fields are built first. A null or empty chargeOfString leaves chargeOf
        // untouched, and invalid JSON makes the JSONArray constructor throw JSONException to the
        // caller.
        super.buildSubFields();
        if(this.chargeOfString != null && this.chargeOfString.length() > 0)
        {
            final JSONArray chargeOfArray = new JSONArray(this.chargeOfString);
            this.chargeOf = JSONProtocol.parseChargeOf(chargeOfArray);
        }
    }

    private School school;

    public School getSchool(){
        School sch = null;
        // The signed-in user takes the school id from AccountDao, while other users use their
        // stored schoolId. An empty id returns null even when a school is cached, and a cached
        // school is not reloaded if the id later changes.
        final String schoolID = getCurrentSchoolId();
        if(schoolID != null && schoolID.length() > 0){
            if(this.school == null)
            {
                this.school = SchoolDao.getSchoolByID(getCurrentSchoolId());
            }
            sch = this.school ;
        }
        return sch;
    }

    /**
     * All three name getters return the plain name field.
     */
    public String getFullNameAndMemoName(){
        return getFullName();
    }

    public String getFullName(){
        return this.name;
    }

    public String getMemoName(){
        return this.name;
    }

    @Override
    public Object key(){
        // key and hashCode both come from id, which must be non-null for hashing.
        return this.id;
    }
    
    @Override
    public int hashCode(){
        return this.id.hashCode();
    }

    /**
     * Builds an unsaved placeholder for an unknown id with a localized name and TYPE_COMMON. Its
     * WHO_DAD code makes isParent true and isKid false, and it needs HztApp.context to be set.
     */
    public static User getFakeUser(String userId){
        User fakeUser = new User();
        fakeUser.version = 0;
        fakeUser.createdAt = Calendar.getInstance();
        fakeUser.id = userId;
        fakeUser.name = HztApp.context.getResources().getString(R.string.common_fake_user_name);
        fakeUser.type = TYPE_COMMON;
        fakeUser.icon = "";
        fakeUser.who = User.WHO_DAD;
        fakeUser.gender = GENDER_UNKNOWN;
        fakeUser.area = "";
        fakeUser.deleted = false;
        return fakeUser;
    }

    public boolean isAccountSelf(){
        Profile profile = ProfileDao.getCurrent();
        // Compares against the ProfileDao profile, whereas isSelf compares against AccountDao's
        // current user id; a missing profile or profile id gives false.
        return profile != null && profile.id != null && profile.id.equals(this.id);
    }
    
    public boolean canManageForum(String forumId){
        // forumId is ignored; only the school-managing roles count.
        return isManagingSchool();
    }
    
    public boolean isParent(){
        return who == WHO_DAD || who == WHO_MOM;
    }

    public boolean isKid(){
        // WHO_KID is 0, which is also the default of who on a new User, so the TYPE_COMMON test
        // keeps organisation users with an unset who from counting as kids.
        return type == TYPE_COMMON && who == WHO_KID;
    }

    public boolean isMaster(){
        return who == WHO_MASTER;
    }
    
    public boolean isDoctor(){
        return who == WHO_DOCTOR;
    }
    
    public boolean isNurse(){
        return who == WHO_NURSE_TEACHER ; 
    }

    public boolean isFormMaster(){
        return who == WHO_FORM_MASTER;
    }

    public boolean isAdmin(){
        return who == WHO_ADMIN;
    }

    public boolean isTeacher(){
        return who == WHO_TEACHER;
    }

    public boolean isSelf(){
        // id must be non-null.
        return this.id.equals(AccountDao.getCurrentUserId());
    }

    public boolean isStaff(){
        // Covers the six school roles; kids and parents are excluded.
        return this.isMaster() || isAdmin() || isFormMaster() || isTeacher() || isDoctor() || isNurse() ;
    }

    public boolean isManagingSchool(){
        return isMaster() || isAdmin();
    }

    public boolean isHqStaff(){
        return this.isFromHq && isStaff();
    }

    public boolean isManagingHq(){
        return this.isFromHq && isManagingSchool();
    }

    public boolean isMainMaster(){
        School school = getSchool();
        // Requires the master role, a school that can be loaded, and this id matching that
        // school's master field.
        return isMaster() && school != null && this.id.equals(school.master);
    }

    public boolean isManagingClasses(){
        return isFormMaster() || isTeacher();
    }

    public boolean isChargeOf(String id){
        boolean result = false;
        // For teachers and form masters the answer is whether id is in chargeOf. Any other user is
        // checked against id as an organisation: a school org gives true for master or admin, and
        // a grade or class org gives true for a doctor. For example, a master with a class id
        // gives false. An id that is unknown or not an organisation gives false.
        if(isTeacher() || isFormMaster()){
            result = this.chargeOf != null && this.chargeOf.contains(id);
        }else{
            User org = UserDao.getUserByID(id);
            if(org != null && org.type == TYPE_ORG){
                if(org.orgType == ORG_TYPE_SCHOOL){
                    result = isMaster() || isAdmin();
                }else{
                    result = isDoctor();
                }
            }
        }
        return result;
    }
    
    public boolean hasChargeOf(){
        // Masters, admins and doctors count without any list; every other role needs a non-empty
        // chargeOf.
        return isMaster() || isAdmin() || isDoctor() || (this.chargeOf != null && this.chargeOf.size() > 0);
    }
    
    public String getCurrentSchoolId(){
        // The signed-in user reads the current school from AccountDao, so an account's own stored
        // schoolId is not used here.
        return isSelf() ? AccountDao.getCurrentSchoolId() : this.schoolId;
    }
    
    /**
     * The static helpers below apply the same who tests without a User instance.
     */
    public static boolean isMaster(int who){
        return who == WHO_MASTER;
    }
    
    public static boolean isAdmin(int who){
        return who == WHO_ADMIN;
    }
    
    public static boolean isFormMaster(int who){
        return who == WHO_FORM_MASTER;
    }

    public static boolean isDoctor(int who){
        return who == WHO_DOCTOR;
    }
    
    public static boolean isTeacher(int who){
        return who == WHO_TEACHER;
    }
    
    public static boolean isParent(int who){
        return who == WHO_DAD || who == WHO_MOM ;
    }
    
    public static boolean isNurse(int who){
        return who == WHO_NURSE_TEACHER ; 
    }
    
    /**
     * These getters expose the private role codes to callers as values.
     */
    public static int getWhoMaster(){
        return WHO_MASTER ; 
    }
    public static int getWhoAdmin(){
        return WHO_ADMIN; 
    }
    public static int getWhoFormMaster(){
        return WHO_FORM_MASTER ; 
    }
    public static int getWhoDoctor(){
        return WHO_DOCTOR ; 
    }
    public static int getWhoTeacher(){
        return WHO_TEACHER ; 
    }
}
