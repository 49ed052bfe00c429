/*
 * Builds three requests on a forum's member list: a paged GET of members, a DELETE of one user and
 * a POST that adds members. All three share the URL s/forum/<id>/member on the system host.
 * Instances come only from the static factories, which fix the request kind in mType; getParams,
 * handleResponse, handleJson and the result getters branch on it. buildDataParamsFromMap turns a
 * member selection into JSON for the add request.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ForumDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.User;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumMembersProtocol extends JSONProtocol {
    public static final int DEFAULT_PAGE_SIZE = 25;

    /**
     * The request kind set by the factory; it decides the HTTP method, the params, the parsing and
     * which results are valid.
     */
    private static final int TYPE_GET_MEMBERS = 1;
    private static final int TYPE_DELETE_MEMBER = 2;
    private static final int TYPE_ADD_MEMBERS = 3;

    private static final String FORUM_MEMBERS_URL = "s/forum/%s/member";

    public static final String KEY_USER_IDS = "userIds";
    public static final String KEY_CLASS_USER_IDS = "classUserIds";
    public static final String KEY_ALL_CLASS = "allClass";
    public static final String KEY_ALL_STAFF = "allStaff";

    private int mPage;
    private int mPageSize;
    private int mType;
    private String mForumId;
    private String mUserId;
    private String addMemberData;

    private List<User> resultMembers;
    private boolean resultHasMore;
    private int resultCount;

    /**
     * A negative page becomes 0, and a page size of zero or less becomes DEFAULT_PAGE_SIZE, which
     * is 25.
     */
    private ForumMembersProtocol(String forumId, int page, int pageSize) {
        resultMembers = null;
        resultHasMore = false;
        resultCount = 0;

        mType = TYPE_GET_MEMBERS;
        this.method = Method.GET;
        this.mForumId = forumId;
        this.mPage = (page < 0 ? 0 : page);
        this.mPageSize = (pageSize <= 0 ? DEFAULT_PAGE_SIZE : pageSize);
    }

    /**
     * Any type other than TYPE_ADD_MEMBERS is built as a DELETE, with stringParam taken as the
     * user id.
     */
    private ForumMembersProtocol(int type, String forumId, String stringParam) {
        resultMembers = null;
        resultHasMore = false;
        resultCount = 0;

        mType = type;
        mForumId = forumId;
        if(type == TYPE_ADD_MEMBERS) {
            this.method = Method.POST;
            addMemberData = stringParam;
        } else {
            this.method = Method.DELETE;
            mUserId = stringParam;
        }
    }

    public static ForumMembersProtocol getMembersProtocol(String forumId, int page, int pageSize) {
        return new ForumMembersProtocol(forumId, page, pageSize);
    }

    public static ForumMembersProtocol getDeleteMemberProtocol(String forumId, String userId) {
        return new ForumMembersProtocol(TYPE_DELETE_MEMBER, forumId, userId);
    }

    /**
     * data is sent unchanged as the data parameter; buildDataParamsFromMap can produce it.
     */
    public static ForumMembersProtocol getAddMemberProtocol(String forumId, String data) {
        return new ForumMembersProtocol(TYPE_ADD_MEMBERS, forumId, data);
    }


    /**
     * Keys are class ids or the markers KEY_ALL_STAFF and KEY_ALL_CLASS, and an empty list selects
     * a whole group. Example: {allStaff: [], c1: [], c2: [u1, u2]} gives allStaff true, allClass
     * false, classUserIds [c1] and userIds [u1, u2]. A null map or a JSON error returns null.
     */
    public static JSONObject buildDataParamsFromMap(Map<String, List<String>> selectedUsers) {
        JSONObject dataParams = null;
        if(selectedUsers != null) {
            try {
                dataParams = new JSONObject();

                // Copied so that removing entries does not change the caller's map.
                Map<String, List<String>> users = new HashMap<String, List<String>>(selectedUsers);
                List<String> allUserIds = new ArrayList<String>();
                List<String> clsUserIds = new ArrayList<String>();
                if(users.containsKey(KEY_ALL_STAFF)) {
                    List<String> allStaff = users.get(KEY_ALL_STAFF);
                    if(allStaff.size() <= 0) {
                        dataParams.put(KEY_ALL_STAFF, true);
                    } else {
                        dataParams.put(KEY_ALL_STAFF, false);
                        allUserIds.addAll(allStaff);
                    }
                    users.remove(KEY_ALL_STAFF);
                } else {
                    dataParams.put(KEY_ALL_STAFF, false);
                }

                // allClass overrides per-class choices by dropping every remaining entry, but
                // staff ids already gathered are kept.
                if(users.containsKey(KEY_ALL_CLASS)) {
                    dataParams.put(KEY_ALL_CLASS, true);
                    users.clear();
                } else {
                    dataParams.put(KEY_ALL_CLASS, false);
                }


                for (String clsId : users.keySet()) {
                    List<String> cls = users.get(clsId);
                    if(cls.size() <= 0) {
                        // 班级群
                        clsUserIds.add(clsId);
                    } else {
                        // Ids are appended as given, and duplicates across classes are not
                        // removed.
                        allUserIds.addAll(cls);
                    }
                }

                JSONArray clsUserIdArray = new JSONArray(clsUserIds);
                JSONArray allUserIdArray = new JSONArray(allUserIds);

                dataParams.put(KEY_CLASS_USER_IDS, clsUserIdArray);
                dataParams.put(KEY_USER_IDS, allUserIdArray);
            } catch (JSONException e) {
                e.printStackTrace();
                dataParams = null;
            }
        }

        return dataParams;
    }

    @Override
    protected boolean isGetParamsForPostMethodOnly() {
        return false;
    }

    @Override
    protected void handleResponse(InputStream in) throws Exception {
        // DELETE skips the body, so handleJson runs only for GET and add requests.
        switch (mType) {
            case TYPE_GET_MEMBERS:
                super.handleResponse(in);
                break;
            case TYPE_DELETE_MEMBER:
                // delete responses are not parsed
                break;
            case TYPE_ADD_MEMBERS:
                super.handleResponse(in);
                break;
        }

    }

    @Override
    protected void handleJson(JSONObject json) throws Exception {
        if(mType == TYPE_GET_MEMBERS) {
            JSONObject data = json.optJSONObject("data");
            if(data != null) {
                resultMembers = new ArrayList<User>();

                // memberCount and hasMore default to 0 and false when the server leaves them out.
                resultCount = data.optInt("memberCount", 0);
                resultHasMore = data.optBoolean("hasMore",false);
                JSONArray members = data.optJSONArray("members");
                int size = members.length();
                ArrayList<String> userIds = new ArrayList<String>();
                for (int i = 0; i < size; i++) {
                    String userID = members.optString(i);
                    userIds.add(userID);
                }

                // Fetches the member users into local storage first, then reads each one from
                // UserDao in server order. Ids still missing locally are left out, so the list can
                // be shorter than the page.
                UserProtocol.fetchUsers(new HashSet<String>(userIds), false);

                for (String userId : userIds) {
                    User user = UserDao.getUserByID(userId);
                    if (user != null) {
                        resultMembers.add(user);
                    }
                }
            }
        } else if(mType == TYPE_ADD_MEMBERS) {
            // The add response describes the updated forum, which is stored locally and supplies
            // the new member count.
            Forum forum = parseForum(json.optJSONObject("data"));
            if(forum != null) {
                ForumDao.insert(forum);
                resultCount = forum.memberCount;
            }
        }
    }

    @Override
    protected String getURL() {
        // All three kinds use the same URL, and only the HTTP method tells them apart.
        if(mType == TYPE_GET_MEMBERS || mType == TYPE_DELETE_MEMBER || mType == TYPE_ADD_MEMBERS) {
            String subUrl = String.format(FORUM_MEMBERS_URL, mForumId);
            return HztApp.SYSTEM_HOST + subUrl;
        } else {
            return null;
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if(mType == TYPE_GET_MEMBERS) {
            params.put("page", mPage);
            params.put("pageSize", mPageSize);
        } else if(mType == TYPE_DELETE_MEMBER) {
            params.put("userId", mUserId);
        } else if(mType == TYPE_ADD_MEMBERS) {
            params.put("data", addMemberData);
        }
    }

    /**
     * Results are valid only after execution and only for the matching kind; otherwise the getters
     * return null, false or -1.
     */
    public List<User> getResultMembers() {
        return mType == TYPE_GET_MEMBERS ? resultMembers : null;
    }

    public boolean isResultHasMore() {
        return mType == TYPE_GET_MEMBERS ? resultHasMore : false;
    }

    public int getResultCount() {
        return (mType == TYPE_GET_MEMBERS || mType == TYPE_ADD_MEMBERS) ? resultCount : -1;
    }
}
