/*
 * Talks to the medal endpoints. Each instance is built by a static factory for one request, which
 * fixes its type, HTTP method and ids, and getURL, getParams, handleResponse and handleJson all
 * switch on that type. Fetch responses are parsed into medals, medal award records or medal id
 * lists, which are upserted into the local medal and medaling tables and exposed through the
 * result getters. Parsing award records or recent ids triggers follow-up fetches of the referenced
 * users and medal definitions, so one execute can issue several requests. The static helpers page
 * through a class's award records and fetch medal definitions in batches.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.MedalDao;
import com.torlaren.minhang.yuan.dao.MedalingDao;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.Medaling;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取特定英雄榜接口
 */
public class MedalProtocol extends JSONProtocol {
    /**
     * Request kinds; the value picks the URL, the body parameters, whether the response is parsed
     * and how.
     */
    private static final int TYPE_GET_CLASS_AVAILABLE_MEDALS = 1;
    private static final int TYPE_GET_CLASS_MEDALINGS = 2;
    private static final int TYPE_ISSUE_MULTIPLE_MEDALS = 3;
    private static final int TYPE_ISSUE_MEDAL_FOR_MULTI_STUDENTS = 4;
    private static final int TYPE_GET_USER_MEDALS = 5;
    private static final int TYPE_GET_USER_MEDAL_MEDALING = 6;
    private static final int TYPE_GET_USER_RECENT_MEDALS = 7;
    private static final int TYPE_SHARE_USER_RECENT_MEDALS = 8;
    private static final int TYPE_BATCH = 99;

    /**
     * Parse modes; handleJson maps each request type to one of these.
     */
    private static final int RESULT_MEDAL = 1;
    private static final int RESULT_MEDALING = 2;
    private static final int RESULT_MEDAL_ID = 3;
    public static final int DEFAULT_FETCH_MEDALING_COUNT = 50;
    /**
     * Page size used by fetchAllMedalingsInClassByMedalId; a page holding at least this many
     * records is taken to mean that older records may remain.
     */
    public static final int MAX_MEDALING_COUNT = 100;
    private static final String GET_CLASS_AVAILABLE_MEDALS_URL_FOMAT = "s/y/user/%s/medals";
    /**
     * %1$s is the medal id and %2$s the class user id, matching the argument order in getURL.
     */
    private static final String GET_CLASS_MEDALINGS_URL_FORMAT = "s/y/medal/%1$s/%2$s/medalings";
    //获取个人最新的英雄榜
    private static final String GET_USER_RECENT_MEDALS_URL_FORMAT = "s/user/%s/medaling/recent";
    //分享个人最新的英雄榜
    private static final String SHARE_USER_RECENT_MEDALS_URL_FORMAT = "s/user/%s/medaling/recent/note";
    private static final String ISSUE_MULTIPLE_MEDALS_URL_FORMAT = "s/y/user/%s/issue";
    private static final String ISSUE_MEDAL_FOR_MULTI_STUDENTS_URL_FORMAT = "s/y/medal/%s/issue";
    private static final String GET_USER_MEDALS_URL_FORMAT = "s/user/%s/medals";
    /**
     * %1$s is the user id and %2$s the medal id.
     */
    private static final String GET_USER_MEDAL_MEDALINGS_URL_FORMAT = "s/user/%1$s/medal/%2$s/medalings";
    private int type;
    /**
     * Largest id count sent in one batch request by FetchMedals; lists of this size or more are
     * split into chunks.
     */
    public static final int MAX_BATCH_COUNT = 150;
    private static final String BATCH_URL = "s/batchMedals";

    /**
     * 获取班级英雄榜时返回的英雄榜
     */
    private List<Medal> medalResult;
    /**
     * 获取特定英雄榜的授予记录时返回的纪录列表
     */
    private List<Medaling> medalingResult;
    /**
     * 获取个人最新英雄榜时返回的英雄榜列表
     */
    private List<String> medalIdResult;
    /**
     * Request inputs; which ones are set depends on the constructor, and since, until and count
     * left at zero are treated as absent by getURL.
     */
    private String mUserId;
    private String mMedalId;
    private String mClassUserId;
    private long mSince;
    private long mUntil;
    private int mCount;
    private List<String> mIdList;
    /**
     * Number of ids in the last recent-medals response; set only for that type.
     */
    private int resultCount;

    public List<Medaling> getMedalingResult() {
        return medalingResult;
    }

    public List<Medal> getMedalResult() {
        return medalResult;
    }

    public List<String> getMedalIdResult() {
        return medalIdResult;
    }

    public int getResultCount() {
        return resultCount;
    }

    /**
     * Single-id requests; the share type is sent as POST and every other type as GET.
     */
    private MedalProtocol(int type, String userId) {
        this.type = type;
        if (type == TYPE_SHARE_USER_RECENT_MEDALS) {
            method = Method.POST;
        } else {
            method = Method.GET;
        }
        mUserId = userId;
    }

    /**
     * Award-record queries, always GET; since, until and count become query parameters when
     * positive.
     */
    private MedalProtocol(int type, String userId, String medalId, String classUserId, long since,
            long until, int count) {
        this.type = type;
        method = Method.GET;
        mUserId = userId;
        mMedalId = medalId;
        mClassUserId = classUserId;
        mSince = since;
        mUntil = until;
        mCount = count;
    }

    /**
     * Issue requests, always POST with the id list as body; paramId is the medal for the
     * multi-student type and the user otherwise.
     */
    private MedalProtocol(int type, String paramId, List<String> paramIdList) {
        method = Method.POST;
        this.type = type;
        mIdList = paramIdList;
        if (type == TYPE_ISSUE_MEDAL_FOR_MULTI_STUDENTS) {
            this.mMedalId = paramId;
        } else {
            this.mUserId = paramId;
        }
    }

    /**
     * Batch lookup of medal definitions by id, POSTed to BATCH_URL.
     */
    private MedalProtocol(List<String> medalIds) {
        method = Method.POST;
        type = TYPE_BATCH;
        this.mIdList = medalIds;
    }
    

    public static MedalProtocol getFetchMedalsProtocol(String classUserId) {
        return new MedalProtocol(TYPE_GET_CLASS_AVAILABLE_MEDALS, classUserId);
    }

    /**
     * Passes a null user id; only the medal id and class user id go into the URL.
     */
    public static MedalProtocol getFetchMedalingsProtocol(String classUserId, String medalId,
            long since, long until, int count) {
        return new MedalProtocol(TYPE_GET_CLASS_MEDALINGS, null, medalId, classUserId, since,
                until, count);
    }

    public static MedalProtocol IssueMultipleMedals(String userId, List<String> medalIds) {
        return new MedalProtocol(TYPE_ISSUE_MULTIPLE_MEDALS, userId, medalIds);
    }

    public static MedalProtocol IssueMedalToStudents(String medalId, List<String> studentUserIds) {
        return new MedalProtocol(TYPE_ISSUE_MEDAL_FOR_MULTI_STUDENTS, medalId, studentUserIds);
    }

    public static MedalProtocol getUserMedals(String userId) {
        return new MedalProtocol(TYPE_GET_USER_MEDALS, userId);
    }

    public static MedalProtocol getUserMedalMedaling(String userId, String medalId,
            String classUserId, long since, long until, int count) {
        return new MedalProtocol(TYPE_GET_USER_MEDAL_MEDALING, userId, medalId, classUserId, since,
                until, count);
    }

    public static MedalProtocol getUserRecentMedals(String userId) {
        return new MedalProtocol(TYPE_GET_USER_RECENT_MEDALS, userId);
    }

    public static MedalProtocol shareUserRecentMedals(String userId) {
        return new MedalProtocol(TYPE_SHARE_USER_RECENT_MEDALS, userId);
    }

    public static MedalProtocol getBatchProtocol(List<String> medalIds) {
        return new MedalProtocol(medalIds);
    }

    /**
     * Brings the local award records for one medal in a class up to date and returns all stored
     * ones. The single row from the DAO query is taken as the newest local record, and its time
     * becomes the lower bound since (0 when nothing is stored). Each page is saved by handleJson
     * while execute runs.
     */
    public static List<Medaling> fetchAllMedalingsInClassByMedalId(String classUserId, String medalId)
            throws Exception {
        List<Medaling> medalings = MedalingDao.getMedalingsByClassUserIdAndMedalId(classUserId,
                medalId, 1);

        Medaling latest = null;
        if (medalings.size() > 0) {
            latest = medalings.get(0);
        }

        long since = 0;
        if (latest != null) {
            since = latest.createAt.getTimeInMillis();
        }
        MedalProtocol protocol = MedalProtocol.getFetchMedalingsProtocol(classUserId, medalId,
                since, 0, MedalProtocol.MAX_MEDALING_COUNT);
        protocol.execute();
        // 以本地最新记录为下限，逐页向更早的记录翻取
        do {
            List<Medaling> tmp = protocol.getMedalingResult();
            // Another page is requested only when this one is full and its last record is still
            // newer than since. For example, 230 new records come as pages of 100, 100 and 30, and
            // the page of 30 ends the loop; each next page uses the last record's time as until.
            if (tmp.size() > 0 && (tmp.get(tmp.size() - 1).createAt.getTimeInMillis() > since)
                    && tmp.size() >= MedalProtocol.MAX_MEDALING_COUNT) {
                long until = tmp.get(tmp.size() - 1).createAt.getTimeInMillis();
                protocol = MedalProtocol.getFetchMedalingsProtocol(classUserId, medalId, since, until,
                        MedalProtocol.MAX_MEDALING_COUNT);
                protocol.execute();
            } else {
                break;
            }
        } while (true);
        // Reads back from the database, so records stored earlier and those fetched now are
        // returned together.
        return MedalingDao.getMedalingsByClassUserIdAndMedalId(classUserId, medalId);
    }

    /**
     * Fetches medal definitions, which handleJson saves. With ignoreLocal true only ids missing
     * from the local table are requested; otherwise every given id is requested.
     */
    public static void FetchMedals(Set<String> medalIds, boolean ignoreLocal) throws Exception {
        medalIds.size();

        List<String> list = new ArrayList<String>();
        if (ignoreLocal) {
            Iterator<String> it = medalIds.iterator();
            while (it.hasNext()) {
                String medalId = it.next();
                if (!MedalDao.exists(medalId))
                    list.add(medalId);
            }
        } else {
            list.addAll(medalIds);
        }

        int count = list.size();
        // Fewer than MAX_BATCH_COUNT ids go out in one request; an empty list sends nothing.
        if ((count > 0) && (count < MAX_BATCH_COUNT)) {
            new MedalProtocol(list).execute();
        } else if (count >= MAX_BATCH_COUNT) {
            // Full chunks go first, then the remainder. For 320 ids, round is 2 and ids 0-150 and
            // 150-300 are sent; top ends at 150, and 320-150-150=20 ids (300-320) follow. For
            // exactly 150 ids the remainder is 0, so one request is made.
            int round = count / MAX_BATCH_COUNT;
            int top = 0;
            for (int i = 0; i < round; i++) {
            	top = i * MAX_BATCH_COUNT;
                new MedalProtocol(list.subList(top, top + MAX_BATCH_COUNT)).execute();
            }

            if (count - top - MAX_BATCH_COUNT > 0) {
                new MedalProtocol(list.subList(top + MAX_BATCH_COUNT, count)).execute();
            }
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // The issue and share types fall to this default, but handleResponse does not pass their
        // bodies to the parent.
        int resultType = RESULT_MEDAL;
        switch (type) {
        case TYPE_GET_CLASS_AVAILABLE_MEDALS:
        case TYPE_GET_USER_MEDALS:
        case TYPE_BATCH:
            resultType = RESULT_MEDAL;
            break;
        case TYPE_GET_CLASS_MEDALINGS:
        case TYPE_GET_USER_MEDAL_MEDALING:
            resultType = RESULT_MEDALING;
            break;
        case TYPE_GET_USER_RECENT_MEDALS:
            resultType = RESULT_MEDAL_ID;
            break;
        }

        JSONArray data = object.optJSONArray("data");
        int size = data.length();
        if (resultType == RESULT_MEDAL) {
            medalResult = new ArrayList<Medal>();
            for (int i = 0; i < size; i++) {
                JSONObject obj = data.optJSONObject(i);
                Medal medal = parseMedal(obj);
                medalResult.add(medal);

                // Upsert: an existing row lends its local identity so the update hits that row;
                // unknown medals are inserted.
                Medal oldMedal = MedalDao.getMedalById(medal.id);
                if (oldMedal != null) {
                    medal.identity = oldMedal.identity;
                    MedalDao.update(medal);
                } else {
                    MedalDao.insert(medal);
                }
            }
        } else if (resultType == RESULT_MEDALING) {
            medalingResult = new ArrayList<Medaling>();
            Set<String> userIds = new HashSet<String>();
            Set<String> medalIds = new HashSet<String>();
            for (int i = 0; i < size; i++) {
                JSONObject obj = data.optJSONObject(i);
                Medaling medaling = parseMedaling(obj);
                // Each record is tagged with the class user id given to the request.
                medaling.classUserId = mClassUserId;
                medalingResult.add(medaling);
                userIds.add(medaling.userId);
                medalIds.add(medaling.medalId);

                Medaling oldMedaling = MedalingDao.getMedalingById(medaling.id);
                if (oldMedaling != null) {
                    medaling.identity = oldMedaling.identity;
                    MedalingDao.update(medaling);
                } else {
                    MedalingDao.insert(medaling);
                }
            }

            // Once all records are stored, the referenced users and medal definitions are fetched;
            // the medal batch is a nested MedalProtocol whose own handleJson saves the
            // definitions.
            if (userIds.size() > 0) {
                UserProtocol.fetchUsers(userIds, false);
            }

            if (medalIds.size() > 0) {
                new MedalProtocol(new ArrayList<String>(medalIds)).execute();
            }
           
        } else if (resultType == RESULT_MEDAL_ID) {
            // Recent-medal responses are a plain array of id strings; they are counted, kept in
            // order and resolved in one batch request.
            resultCount = size;
            medalIdResult = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                String medalId = data.optString(i);
                medalIdResult.add(medalId);
            }

            if (medalIdResult.size() > 0) {
                new MedalProtocol(medalIdResult).execute();
            }
            
        }
    }

    @Override
    protected String getURL() {
        String suburl = "";
        switch (type) {
        case TYPE_GET_CLASS_AVAILABLE_MEDALS:
            suburl = String.format(GET_CLASS_AVAILABLE_MEDALS_URL_FOMAT, mUserId);
            break;
        case TYPE_GET_CLASS_MEDALINGS:
            suburl = String.format(GET_CLASS_MEDALINGS_URL_FORMAT, mMedalId, mClassUserId);
            break;
        case TYPE_ISSUE_MULTIPLE_MEDALS:
            suburl = String.format(ISSUE_MULTIPLE_MEDALS_URL_FORMAT, mUserId);
            break;
        case TYPE_ISSUE_MEDAL_FOR_MULTI_STUDENTS:
            suburl = String.format(ISSUE_MEDAL_FOR_MULTI_STUDENTS_URL_FORMAT, mMedalId);
            break;
        case TYPE_GET_USER_MEDALS:
            suburl = String.format(GET_USER_MEDALS_URL_FORMAT, mUserId);
            break;
        case TYPE_GET_USER_MEDAL_MEDALING:
            suburl = String.format(GET_USER_MEDAL_MEDALINGS_URL_FORMAT, mUserId, mMedalId);
            break;
        case TYPE_GET_USER_RECENT_MEDALS:
            suburl = String.format(GET_USER_RECENT_MEDALS_URL_FORMAT, mUserId);
            break;
        case TYPE_SHARE_USER_RECENT_MEDALS:
            suburl = String.format(SHARE_USER_RECENT_MEDALS_URL_FORMAT, mUserId);
            break;
        case TYPE_BATCH:
            suburl = BATCH_URL;
            break;
        }

        // Only the two award-record types take query parameters. Each positive value adds
        // "name=value&" and the last character is then cut: since=5, until=0, count=100 gives
        // "?since=5&count=100". With none set, the lone "?" is cut to an empty string and nothing
        // is appended.
        if (type == TYPE_GET_USER_MEDAL_MEDALING || type == TYPE_GET_CLASS_MEDALINGS) {
            String params = "?";
            if (mSince > 0)
                params += "since=" + mSince + "&";
            if (mUntil > 0)
                params += "until=" + mUntil + "&";
            if (mCount > 0)
                params += "count=" + mCount + "&";
            params = params.substring(0, params.length() - 1);
            if (params.length() > 0) {
                suburl += params;
            }
        }

        return HztApp.SYSTEM_HOST + suburl;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Body parameters for the POST types, with the id list keyed by what the ids are; the
        // share type sends none.
        switch (type) {
        case TYPE_ISSUE_MULTIPLE_MEDALS:
            params.put("medalId", mIdList);
            break;
        case TYPE_ISSUE_MEDAL_FOR_MULTI_STUDENTS:
            params.put("userId", mIdList);
            break;
        case TYPE_BATCH:
            params.put("id", mIdList);
            break;
        }
    }

    @Override
    protected void handleResponse(InputStream input) throws Exception {
        // Only the fetch types hand the stream to the parent's JSON handling; issue and share
        // responses are not passed on for parsing.
        switch (type) {
        case TYPE_GET_CLASS_AVAILABLE_MEDALS:
        case TYPE_GET_CLASS_MEDALINGS:
        case TYPE_GET_USER_MEDALS:
        case TYPE_GET_USER_MEDAL_MEDALING:
        case TYPE_GET_USER_RECENT_MEDALS:
        case TYPE_BATCH:
            super.handleResponse(input);
            break;
        default:
            break;
        }
    }

}
