/*
 * Marks or unmarks a note as a favorite, or fetches one page of the user's favorite notes. The set
 * form sends POST to add and DELETE to remove on the same URL, and ignores the response. The fetch
 * form parses each note, gathers the user and medal ids they mention, and loads those through
 * UserProtocol and MedalProtocol. It then passes each note to updateNote and writes the returned
 * combinId values to the favorite store in response order.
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

public class FavoriteProtocol extends JSONProtocol {

    public static final int TYPE_SET_FAVORITE = 1;
    public static final int TYPE_GET_FAVORITE = 2;

    private static final String URL_SET_FAVORITE = "s/note/%s/favorite";
    private static final String URL_GET_FAVORITE = "s/me/note/favorites";

    /**
     * Selects the request mode; whichever constructor ran sets it once, and handleJson and getURL
     * read it.
     */
    private int type;
    private String noteId;
    private boolean bFav;
    private int page;
    private int pageSize;
    private List<Keyword> results;

    private FavoriteProtocol(String noteId, boolean bFav) {
        this.noteId = noteId;
        this.bFav = bFav;
        if (bFav) {
            method = Method.POST;
        } else {
            method = Method.DELETE;
        }
        type = TYPE_SET_FAVORITE;
    }


    public static FavoriteProtocol getFavoriteProtocol(String noteId, boolean bFav) {
        return new FavoriteProtocol(noteId, bFav);
    }

    public FavoriteProtocol(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
        method = Method.GET;
        type = TYPE_GET_FAVORITE;
    }

    @Override
    protected void handleJson(JSONObject json) throws Exception {
        if (type == TYPE_GET_FAVORITE) {
            JSONArray noteArray = json.optJSONArray("data");

            // An absent or empty "data" array leaves the store untouched.
            if (noteArray != null && noteArray != null && noteArray.length() > 0) {
                Set<String> userIdSet = new HashSet<String>();
                Set<String> medalIdSet = new HashSet<String>();

                List<String> serverIdList = new ArrayList<String>();
                List<Note> notes = new ArrayList<Note>();
                for (int i = 0; i < noteArray.length(); i++) {
                    JSONObject noteObject = noteArray.optJSONObject(i);
                    // parseNote fills both id sets as it goes; notes it returns as null are
                    // skipped.
                    Note note = parseNote(noteObject, userIdSet, medalIdSet);
                    if (note != null) {
                        notes.add(note);
                    }
                }

                // Users and medals are fetched before updateNote or the store is reached, so a
                // failure here stores nothing from the page; a CONTENT_ERROR from these calls is
                // rethrown as NETWORK_ERROR, and other codes pass through unchanged.
                try {
                    if (userIdSet.size() > 0) {
                        UserProtocol.fetchUsers(userIdSet, false);
                    }
                    if (medalIdSet.size() > 0) {
                        MedalProtocol.FetchMedals(medalIdSet, false);
                    }
                } catch (HztException e) {
                    if(e.getCode() == HztException.CONTENT_ERROR) {
                        throw new HztException(HztException.NETWORK_ERROR);
                    } else {
                        throw e;
                    }
                }

                if (!notes.isEmpty()) {
                    for (Note note : notes) {
                        serverIdList.add(updateNote(note, false).get("combinId"));
                    }
                    StoreMgr store = StoreMgr.openFavoriteStore();
                    // A false result from the insert becomes DB_ACCESS_ERROR.
                    boolean bOK = store.insert(serverIdList);
                    if (!bOK) {
                        throw new HztException(HztException.DB_ACCESS_ERROR, "Database access error");
                    }
                }

            }

        }
    }

    @Override
    protected String getURL() {
        String url = null;
        if (type == TYPE_SET_FAVORITE) {
            url = HztApp.SYSTEM_HOST + String.format(URL_SET_FAVORITE, noteId);
        } else if (type == TYPE_GET_FAVORITE) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(HztApp.SYSTEM_HOST + URL_GET_FAVORITE);
            buffer.append("?");
            // Zero values are left out: page 2 with pageSize 20 gives
            // "favorites?page=2&pageSize=20&", and both zero leave a bare trailing "?".
            if (page != 0) {
                buffer.append(String.format("page=%d&", page));
            }
            if (pageSize != 0) {
                buffer.append(String.format("pageSize=%d&", pageSize));
            }

            url = buffer.toString();
        }
        return url;
    }

    @Override
    protected void getParams(Map<String, Object> params) {

    }

    public List<Keyword> getResult() {
        return results;
    }

}
