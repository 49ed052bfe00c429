/*
 * Builds and runs the app's school-related server requests: fetching the current school, editing
 * it, listing schools, switching to another school, creating, deleting and e-mailing staff, and
 * counting staff. A static factory picks a private constructor, which fixes mType and the HTTP
 * method. mType then steers getURL, getParams, handleResponse and handleJson. Fetch and list
 * responses first pull the referenced users through UserProtocol, then write each school into
 * SchoolDao and patch the school's own user row. Modify and delete skip body parsing and run a
 * follow-up fetch instead.
 */
package com.torlaren.minhang.yuan.protocol;

import android.text.TextUtils;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.tencent.mm.sdk.platformtools.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolProtocol extends JSONProtocol {
    private static final int TYPE_GET_CURRENT_SCHOOL = 1;
    private static final int TYPE_MODIFY = 2;
    private static final int TYPE_CREATE_STAFF = 3;
    private static final int TYPE_DELETE_STAFF = 4;
    private static final int TYPE_SEND_LIST = 5;
    private static final int TYPE_LIST_SCHOOL = 6;
    private static final int TYPE_SWITCH_SCHOOL = 7;
    private static final int TYPE_STAFF_COUNT = 8;

    private static final String SCHOOL_URL = "s/y/school";

    private static final String CREATE_STAFF = "s/y/staff";
    private static final String DELETE_STAFF = "s/y/school/%s/staff/%s";
    private static final String SCHOOL_SEND_STAFF = "s/y/school/%s/staff/send";
    private static final String URL_LIST_SCHOOLS = "s/y/schools";
    private static final String URL_SWITCH_SCHOOL_FORMAT = "s/y/switch/school/%s";
    private static final String COUNT_STAFF = "s/y/countStaff";


    /**
     * Set once by a constructor to one of the TYPE_ constants; every later step branches on it, so
     * a new request kind needs a case in getURL and, where relevant, in getParams and the response
     * handlers.
     */
    private final int mType;

    private School mSchool;
    private String mSchoolId;
    private String mStaffId;
    private String mEmail;

    //create_staff
    private int isHq;
    private int createStaffType;
    private String createStaffName;

    public static SchoolProtocol modifySchoolProtocol(School school) {
        return new SchoolProtocol(school);
    }

    public static SchoolProtocol getFetchProtocol() {
        return new SchoolProtocol(TYPE_GET_CURRENT_SCHOOL);
    }

    public static SchoolProtocol getCreateStaffProtocol(int createStaffType, String createStaffName) {
        return new SchoolProtocol(0, createStaffType, createStaffName);
    }

    public static SchoolProtocol getCreateHQStaffProtocol(int createStaffType, String createStaffName) {
        return new SchoolProtocol(1, createStaffType, createStaffName);
    }

    public static SchoolProtocol deleteStaffProtocol(String schoolId, String userId) {
        return new SchoolProtocol(TYPE_DELETE_STAFF, schoolId, userId);
    }

    public static SchoolProtocol sendStaffProtocol(String schoolId, String email) {
        return new SchoolProtocol(TYPE_SEND_LIST, schoolId, email);
    }

    public static SchoolProtocol countStaffProtocol(String schoolId, String type) {
        return new SchoolProtocol(schoolId, type);
    }

    public static SchoolProtocol listSchools() {
        return new SchoolProtocol(TYPE_LIST_SCHOOL);
    }

    public static SchoolProtocol switchToSchool(String schoolId) {
        return new SchoolProtocol(schoolId);
    }

    private SchoolProtocol(int type) {
        method = Method.GET;
        mType = type;
    }

    private SchoolProtocol(School school) {
        method = Method.POST;
        mType = TYPE_MODIFY;
        mSchool = school;
    }

    private SchoolProtocol(int isHq, int createStaffType, String createStaffName) {
        method = Method.POST;
        mType = TYPE_CREATE_STAFF;
        this.isHq = isHq;
        this.createStaffType = createStaffType;
        this.createStaffName = createStaffName;
    }

    /**
     * Shared by delete and send; the third argument is the staff id for TYPE_DELETE_STAFF and the
     * e-mail for TYPE_SEND_LIST, and any other type leaves method and both ids unset.
     */
    private SchoolProtocol(int type, String schoolId, String target) {
        mType = type;
        if (type == TYPE_DELETE_STAFF) {
            method = Method.DELETE;
            mSchoolId = schoolId;
            mStaffId = target;
        } else if (mType == TYPE_SEND_LIST) {
            method = Method.POST;
            mSchoolId = schoolId;
            mEmail = target;
        }
    }

    private SchoolProtocol(String schoolId) {
        mType = TYPE_SWITCH_SCHOOL;
        method = Method.POST;
        mSchoolId = schoolId;
    }

    private SchoolProtocol(String schoolId, String type) {
        mType = TYPE_STAFF_COUNT;
        method = Method.GET;
        mSchoolId = schoolId;
        Log.e("qxf", schoolId+"llll");
    }

    @Override
    protected void handleJson(JSONObject json) throws Exception {
        switch (mType) {
            case TYPE_GET_CURRENT_SCHOOL:
                parseAndUpdateSchoolObject(json);
                break;
            case TYPE_CREATE_STAFF:
                JSONObject data = json.optJSONObject("data");
                // When the user already exists locally, the stored identity is copied onto the
                // parsed user before updating, so the local value survives the overwrite.
                User staff = parseUser(data);
                User old = UserDao.getUserByIdIfExist(staff.id);
                if (old == null) {
					UserDao.insert(staff);
				} else {
					staff.identity = old.identity;
					UserDao.update(staff);
				}
                break;
            case TYPE_SWITCH_SCHOOL:
                JSONObject accountData = json.optJSONObject("data");
                String userId = accountData.optString("userId");
                String token = accountData.optString("token");
                String schoolId = accountData.optString("school");
                // Account state is switched before the profile fetch runs, so that fetch already
                // uses the new userId, token and school.
                AccountDao.getCurrent().switchSchool(userId, token, schoolId);
                // the new identity's profile, school and the schools to switch to (its rows are kept per user and school)
                ProfileProtocol.getFetchProtocol().execute();
                break;
            case TYPE_LIST_SCHOOL:
                parseAndUpdateSchoolArray(json);
                break;
            // TYPE_SEND_LIST and TYPE_STAFF_COUNT responses are accepted but nothing is stored
            // from them.
            default:
                break;
        }
    }

    /**
     * Two passes: all schools are parsed and their master and userId collected into a set
     * (duplicates collapse), users are fetched in one call, and only then are schools stored, so
     * updateLocalSchool can find each school's user row. A missing "data" array stores nothing.
     */
    private void parseAndUpdateSchoolArray(JSONObject json) throws Exception {
        JSONArray schoolArrayObj = json.optJSONArray("data");
        if (schoolArrayObj != null) {
            int length = schoolArrayObj.length();
            List<School> list = new ArrayList<School>();
            Set<String> userIds = new HashSet<String>();
            //远程读取用户信息
            for (int iIndex = 0; iIndex < length; iIndex++) {
                School school = parseSchool(schoolArrayObj.optJSONObject(iIndex));
                list.add(school);
                // Empty or null ids are skipped so they are never sent to fetchUsers.
                if (school.master != null && school.master.length() > 0) {
                    userIds.add(school.master);
                }
                if (school.userId != null && school.userId.length() > 0) {
                    userIds.add(school.userId);
                }
            }
            try {
                UserProtocol.fetchUsers(userIds, false);
            } catch (HztException e) {
                if (e.getCode() == HztException.CONTENT_ERROR) {
                    // invalid token.
                    throw new HztException(HztException.NETWORK_ERROR);
                }
                throw e;
            }

            // Reached only if the user fetch succeeded; a failed fetch leaves every school
            // unstored.
            for(School sch : list){
                updateLocalSchool(sch);
            }
        }
    }

    /**
     * Unlike the array version, users are fetched only when master is non-empty; mSchool is set
     * only after the fetch succeeds, so getMySchool stays null on failure.
     */
    private void parseAndUpdateSchoolObject(JSONObject json) throws Exception {
        School school = parseSchool(json.optJSONObject("data"));

        try {
            //远程读取用户信息
            if (school.master != null && school.master.length() > 0) {
                Set<String> userIds = new HashSet<String>();
                userIds.add(school.master);
                userIds.add(school.userId);
                UserProtocol.fetchUsers(userIds, false);
            }
        } catch (HztException e) {
            if (e.getCode() == HztException.CONTENT_ERROR) {
                // invalid token.
                throw new HztException(HztException.NETWORK_ERROR);
            }
            throw e;
        }

        mSchool = school;
        updateLocalSchool(school);
    }

    /**
     * Inserts or updates the school by id, keeping an existing row's identity. Then it copies memo
     * (only when non-empty) and desc onto the user row for school.userId. That user row is left
     * alone if it is not stored locally.
     */
    private void updateLocalSchool(School school) {
        School oldSchool = SchoolDao.getSchoolByID(school.id);
        if (oldSchool != null) {
        	school.identity = oldSchool.identity;
            SchoolDao.update(school);
        } else {
            SchoolDao.insert(school);
        }
        User schoolUser = UserDao.getUserByID(school.userId, false);
        if (schoolUser != null) {
            if (!TextUtils.isEmpty(school.memo)) {
                schoolUser.name = school.memo;
            }
            schoolUser.desc = school.desc;
            UserDao.update(schoolUser);
        }
    }

    @Override
    protected String getURL() {
        // Relative path; each type a constructor can set has a case here, and the result is always
        // appended to HztApp.SYSTEM_HOST. Example: deleteStaffProtocol("s1", "u2") yields
        // SYSTEM_HOST + "s/y/school/s1/staff/u2".
        String sub_url = null;
        switch (mType) {
            case TYPE_GET_CURRENT_SCHOOL:
            case TYPE_MODIFY:
                sub_url = SCHOOL_URL;
                break;
            case TYPE_CREATE_STAFF:
                sub_url = CREATE_STAFF;
                break;
            case TYPE_DELETE_STAFF:
                sub_url = String.format(DELETE_STAFF, mSchoolId, mStaffId);
                break;
            case TYPE_SEND_LIST:
                sub_url = String.format(SCHOOL_SEND_STAFF, mSchoolId);
                break;
            case TYPE_SWITCH_SCHOOL:
                sub_url = String.format(URL_SWITCH_SCHOOL_FORMAT, mSchoolId);
                break;
            case TYPE_LIST_SCHOOL:
                sub_url = URL_LIST_SCHOOLS;
                break;
            case TYPE_STAFF_COUNT:
                sub_url = COUNT_STAFF;
                break;
            default:
                break;
        }
        return HztApp.SYSTEM_HOST + sub_url;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Only non-null fields are sent, so a School with just desc set changes only "desc"; area
        // is also skipped when empty. Coordinates use the bracketed keys "loc[long]" and
        // "loc[lat]".
        if (mType == TYPE_MODIFY) {
            if (mSchool != null) {
                if (mSchool.area != null && mSchool.area.length() > 0) {
                    params.put("area", mSchool.area);
                }
                if (mSchool.longtitude != null) {
                    params.put("loc[long]", mSchool.longtitude);
                }
                if (mSchool.latitude != null) {
                    params.put("loc[lat]", mSchool.latitude);
                }
                if (mSchool.desc != null) {
                    params.put("desc", mSchool.desc);
                }
                if (mSchool.addr != null) {
                    params.put("addr", mSchool.addr);
                }
                if (mSchool.tel != null) {
                    params.put("tel", mSchool.tel);
                }
                if (mSchool.mobile != null) {
                    params.put("mobile", mSchool.mobile);
                }
                if (mSchool.contact != null) {
                    params.put("contact", mSchool.contact);
                }
                if (mSchool.url != null) {
                    params.put("url", mSchool.url);
                }
            }
        } else if (mType == TYPE_CREATE_STAFF) {
            if (isHq == 1) {
                params.put("hq", isHq);
            }
            params.put("name", createStaffName);
            params.put("type", createStaffType);
            // Gender is always sent as 0 for new staff.
            params.put("gender", 0);
        } else if (mType == TYPE_SEND_LIST) {
            params.put("email",mEmail);
        }
    }

    @Override
    protected void handleResponse(InputStream input) throws Exception {
        // Modify ignores the response body and re-fetches the current school, refreshing local
        // storage; delete re-fetches the removed staff id so its local user row reflects the
        // server. All other types hand the stream to the base class.
        if (mType == TYPE_MODIFY) {
            getFetchProtocol().execute();
        }else if(mType == TYPE_DELETE_STAFF){
            HashSet<String> userIds = new HashSet<String>();
            userIds.add(mStaffId);
            UserProtocol.fetchUsers(userIds,false);
        }else{
            super.handleResponse(input);
        }
    }

    /**
     * Returns null for every type but the current-school fetch, and stays null until that fetch's
     * response has been handled.
     */
    public School getMySchool() {
        return mType == TYPE_GET_CURRENT_SCHOOL ? mSchool : null;
    }
}
