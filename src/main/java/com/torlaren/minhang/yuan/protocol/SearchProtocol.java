/*
 * Runs two search requests against the server: keyword hints and a paged note search. A hint
 * search is built by getSearchProtocol as a POST and fills a Keyword list from the "data" array. A
 * note search reads "total" and the "notes" array. It parses each note while collecting user and
 * medal ids, fetches those users and medals before storing the notes, then records each stored
 * note's combined id in the search store. getResult and getCount expose the hint list and the
 * total afterwards.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.entity.Keyword;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchProtocol extends JSONProtocol {
    public static final int SEARCH_NOTE_DEFAULT_PAGE_SIZE = 20;
    public static final int TYPE_GET_KEYWORD = 1;
    public static final int TYPE_SEARCH_NOTE = 2;

    private static final String URL_SEARCH_HINT = "s/search/note/hint";
    private static final String URL_SEARCH_NOTE = "s/search/note";

    private String keyword;
    private List<Keyword> results;
    private int total;
    private int page;
    private int count;
    /**
     * Only TYPE_GET_KEYWORD or TYPE_SEARCH_NOTE, chosen by which constructor was used.
     */
    private int type;

    private SearchProtocol(String keyword) {
        super();
        this.keyword = keyword;
        method = Method.POST;
        type = TYPE_GET_KEYWORD;
    }

    public static SearchProtocol getSearchProtocol(String keyword) {
        return new SearchProtocol(keyword);
    }

    public SearchProtocol(String keyword, int page, int pageSize){
        super();
        this.keyword = keyword;
        this.page = page;
        this.count = pageSize;
        this.type = TYPE_SEARCH_NOTE;
    }

    @Override
    protected void handleJson(JSONObject json) throws Exception {
        if (type == TYPE_GET_KEYWORD) {
            JSONArray jarray = json.optJSONArray("data");
            if (jarray == null) {
                return;
            }
            results = new ArrayList<Keyword>();
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobject = jarray.getJSONObject(i);
                Keyword keyword = parseKeyword(jobject);
                results.add(keyword);
            }
        } else if (type == TYPE_SEARCH_NOTE) {
            JSONObject jobject = json.optJSONObject("data");
            if (jobject == null) {
                return;
            }
            total = jobject.optInt("total", 0);
            JSONArray data = jobject.optJSONArray("notes");
            // The total is already recorded, so an empty page still reports a count but stores
            // nothing.
            if (data == null || data.length() <= 0) {
                return;
            }
            Set<String> userIds = new HashSet<String>();
            Set<String> medalIds = new HashSet<String>();
            List<String> msgIds = new ArrayList<String>();
            List<Note> notes = new ArrayList<Note>();
            for (int i = 0; i < data.length(); i++) {
                Note note = parseNote(data.optJSONObject(i), userIds, medalIds);
                // Entries parseNote cannot turn into a Note are dropped; their ids may still have
                // been added to the sets.
                if (note == null) {
                    continue;
                }
                notes.add(note);
            }

            // Users and medals are fetched before updateNote runs, so notes are stored after the
            // records they point to.
            try {
                // get users
                if (userIds.size() > 0) {
                    UserProtocol.fetchUsers(userIds, false);
                }
                // get medals
                if (medalIds.size() > 0) {
                    MedalProtocol.FetchMedals(medalIds, false);
                }
            } catch (HztException e) {
                if (e.getCode() == HztException.CONTENT_ERROR) {
                    // invalid token.
                    throw new HztException(HztException.NETWORK_ERROR);
                }
                throw e;
            }

            if (notes.isEmpty()) {
                return;
            }

            for (Note note : notes) {
                Map<String, String> nameIds = updateNote(note, true);
                // Each note's store key is read from the "combinId" entry of the map returned by
                // updateNote.
                msgIds.add(nameIds.get("combinId"));
            }

            StoreMgr smgr = StoreMgr.openSearchStore();
            boolean ret = smgr.insert(msgIds);
            // A failed insert into the search store surfaces as DB_ACCESS_ERROR after the notes
            // themselves were already updated.
            if (!ret) {
                throw new HztException(HztException.DB_ACCESS_ERROR, "Database access error");
            }
        }
    }

    @Override
    protected String getURL() {
        return type == TYPE_GET_KEYWORD ? HztApp.SYSTEM_HOST + URL_SEARCH_HINT : (
                type == TYPE_SEARCH_NOTE ? HztApp.SYSTEM_HOST + URL_SEARCH_NOTE : null
        );
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (type == TYPE_GET_KEYWORD) {
            // An empty or null keyword sends no "keyword" field for hints, whereas the note search
            // always sends it.
            if (keyword != null && keyword.length() > 0) {
                params.put("keyword", keyword);
            }
        } else if (type == TYPE_SEARCH_NOTE) {
            params.put("page", page);
            params.put("pageSize", count);
            params.put("keyword", keyword);
        }

    }

    /**
     * Null until a hint response with a "data" array has been handled.
     */
    public List<Keyword> getResult() {
        return results;
    }

    /**
     * Returns the server's "total" match count, not the page size held in count.
     */
    public int getCount() {
        return total;
    }

}
