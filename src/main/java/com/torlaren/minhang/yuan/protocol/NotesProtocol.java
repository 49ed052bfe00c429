/*
 * Loads one page of notes for a timeline chosen by `from` and stores it in that timeline's local
 * store. getURL maps `from` to a server path and appends paging and filter parameters. handleJson
 * parses the returned notes, fetches the users and medals they reference, updates each note
 * through updateNote and inserts the resulting combinIds into the StoreMgr opened for the same
 * `from`. A request with both since and until at 0 replaces the store's contents except drafts.
 * The maps returned by updateNote are kept for callers through getUpdatedIds.
 */
package com.torlaren.minhang.yuan.protocol;

import android.util.Log;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.NotificationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesProtocol extends JSONProtocol {

    private static final String URL_HOME_NOTES = "s/y/me/home";
    private static final String URL_ME_NOTES = "s/y/me/notes";
    private static final String URL_USER_NOTES = "s/y/user/%s/notes";

    /**
     * since, until, count and isAll are each left out of the URL when 0.
     */
    private long since;
    private long until;
    private int count;
    private int from;
    private String userId;
    
    private int isAll;
    
    /**
     * Gets one entry per stored note, in response order. This class never clears it, so handling a
     * second response adds to the same list.
     */
    private List<Map<String, String>> updatedIds = new ArrayList<Map<String, String>>();
    
    /**
     *
     * construction fuction
     */
	private String fractureId=null;
	private int entry=0;
    /**
     * fractureId is passed unchanged to StoreMgr.insert. entry is sent only for the category,
     * notice and school-type timelines, since the post timeline uses a fixed value.
     */
    public NotesProtocol(long since, long until, int count, int from, String userId,String fractureId,int entry, int isAll) {
        this.since = since;
        this.until = until;
        this.count = count;
        this.from = from;
        this.userId = userId;
        this.fractureId=fractureId;
        this.entry = entry;
        this.isAll = isAll;

        method = Method.GET;
    }

    @Override
	protected void handleJson(JSONObject jsonData) throws Exception {
		JSONArray jsonNotes = jsonData.optJSONArray("data");
		if (jsonNotes != null) {
			Log.e("NotesProtocol", jsonNotes.toString());
		}
		List<Note> notes = null;
		// A missing or empty data array leaves the local store untouched, including the clean
		// step; only the home notification clearing below still runs.
		if (jsonNotes != null && jsonNotes.length() > 0) {
			Set<String> useridSet = new HashSet<String>();
            Set<String> medalids = new HashSet<String>();
			int jsonNoteCount = jsonNotes.length();
			List<String> combinIds = new ArrayList<String>();
			notes=new ArrayList<Note>();
			for (int i = 0; i < jsonNoteCount; i++) {
				JSONObject objNote = jsonNotes.optJSONObject(i);
				// parseNote collects referenced user and medal ids into the two sets; notes it
				// returns as null are dropped.
				Note note = parseNote(objNote, useridSet, medalids);
				if(note != null){
					notes.add(note);
				}
			}
            // Users and medals are fetched before any note is updated or stored. A CONTENT_ERROR
            // from either fetch is reported as NETWORK_ERROR and every other HztException is
            // rethrown unchanged, so nothing is stored on failure.
            try {
            	if (useridSet.size() > 0) {
					UserProtocol.fetchUsers(useridSet, false);
				}
				
				if (medalids.size() > 0) {
					MedalProtocol.FetchMedals(medalids, false);
				}
			} catch (HztException e) {
				if (e.getCode() == HztException.CONTENT_ERROR) {
					throw new HztException(HztException.NETWORK_ERROR);
				}
				throw e;
			}
			if (!notes.isEmpty()) {
				for(Note note : notes){
					// updateNote returns a map whose "combinId" entry is the key the store saves
					// for this note.
					Map<String, String> userInfo = updateNote(note, false);
					updatedIds.add(userInfo);
					combinIds.add(userInfo.get("combinId"));
				}
				StoreMgr storeMgr;
				// Each `from` has its own store; user and post stores are also keyed by userId,
				// and the notice stores by the notice kind. An unlisted `from` throws before
				// anything is written.
				switch (from) {
					case Note.NotesFromHome:
						storeMgr = StoreMgr.openHomeStore();
						break;
					case Note.NotesFromMyTimeline:
						storeMgr = StoreMgr.openMyNotesStore();
						break;
					case Note.NotesFromMyPrivateTimeline:
						storeMgr = StoreMgr.openPrivateNotesStore();
						break;
					case Note.NotesFromUser:
						storeMgr = StoreMgr.openUserNotesStore(userId);
						break;
					case Note.NotesFromDemo:
						storeMgr = StoreMgr.openDemoStore();
						break;
					case Note.NotesFromPost:
						storeMgr = StoreMgr.openUserPostStore(userId);
						break;
					case Note.NotesFromCatgroys:
						storeMgr=StoreMgr.openMyEntryNotesStore();
						break;
					case Note.NotesFromNotice:
						storeMgr=StoreMgr.openNoticeNotesStore(Note.NotesFromNotice);
						break;
					case Note.NotesFromDailySchool:
						storeMgr=StoreMgr.openDailySchoolNotesStore();
						break;
					case Note.NotesFromClass:
						storeMgr=StoreMgr.openClassNotesStore();
						break;
					case Note.NotesFromNurse:
						storeMgr=StoreMgr.openNurseNotesStore();
						break;
					case Note.NotesFromParent:
						storeMgr=StoreMgr.openParentNotesStore();
						break;
					case Note.NotesFromNoticeSchool:
						storeMgr=StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeSchool);
						break;
					case Note.NotesFromNoticeNurse:
						storeMgr=StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeNurse);
						break;
					case Note.NotesFromNoticeClass:
						storeMgr=StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeClass);
						break;
					default:
						throw new HztException(HztException.UNKNOWN_ERROR, "Unknown from value");
				}
				
				storeMgr.setPageSize(count);
				// Both bounds at 0 means a fresh first page: the store is emptied except for
				// drafts, so afterwards it holds only this page plus drafts. Any other combination
				// does not clean, and existing rows stay.
				if (since == 0 && until == 0) {

					storeMgr.cleanAllExceptDraft();
					
				} else if (since == 0 && until != 0) {
					// Reserved
                }
                
                boolean succeeded = storeMgr.insert(combinIds, true, fractureId);
				if(!succeeded){
					throw new HztException(HztException.DB_ACCESS_ERROR, "Database access error");
				}
    	    }
        }
        // Runs after any completed parse of a home request, even an empty one; an exception thrown
        // above skips it.
        if(from == Note.NotesFromHome){
    	    NotificationUtil.clearNotification(1);
        }
	}
    /**
     * Return URL of protocol
     * @see AbstractProtocol.getURL
     */
    @Override
    protected String getURL() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(HztApp.SYSTEM_HOST);
        // Demo, category, notice and school-type timelines all use the home path and are told
        // apart only by the entry and noteNotice parameters added below. The private and public
        // own timelines share one path.
        switch (from) {
            case Note.NotesFromHome:
                sbuf.append(URL_HOME_NOTES);
                break;
            case Note.NotesFromMyPrivateTimeline:
            case Note.NotesFromMyTimeline:
                sbuf.append(URL_ME_NOTES);
                break;
            case Note.NotesFromUser:
            case Note.NotesFromPost:
                sbuf.append(String.format(URL_USER_NOTES, userId));
                break;
            case Note.NotesFromDemo:
                sbuf.append(URL_HOME_NOTES);
                break;
            case Note.NotesFromCatgroys:
            case Note.NotesFromNotice:
            case Note.NotesFromDailySchool:
            case Note.NotesFromClass:
            case Note.NotesFromNurse:
            case Note.NotesFromParent:
            case Note.NotesFromNoticeSchool:
            case Note.NotesFromNoticeNurse:
            case Note.NotesFromNoticeClass:
                sbuf.append(URL_HOME_NOTES);
                break;
            default:
                throw new HztException(HztException.UNKNOWN_ERROR, "Unknown from value");
        }
        // Every parameter ends with '&'. For from 2 "secret=1" closes the list; otherwise a
        // trailing '&' is removed, and the '?' is kept when nothing was added.
        sbuf.append("?");
        // Trace: a user timeline with userId "u1", since 100 and count 20 gives
        // "s/y/user/u1/notes?since=100&count=20" once the trailing '&' is trimmed.
        if (since != 0) {
            sbuf.append(String.format("since=%d&", since));
        }

        if (until != 0) {
            sbuf.append(String.format("until=%d&", until));
        }

        if (count != 0) {
            sbuf.append(String.format("count=%d&", count));
        }

        if (isAll!= 0) {
            sbuf.append(String.format("isAll=%d&", isAll));
        }
        String entryPrefix =  "&entry=%d";
        String sbutype =  "&noteNotice=%d";
        if (from == Note.NotesFromMyPrivateTimeline) {
            sbuf.append("secret=1");
        }else if (sbuf.charAt(sbuf.length()-1) == '&') {
            sbuf.deleteCharAt(sbuf.length()-1);
        }
        // Example: from 61 with count 20 and entry 2 gives
        // "s/y/me/home?count=20&entry=2&noteNotice=1".
        switch(from){
        	case Note.NotesFromCatgroys:
        		sbuf.append(String.format(entryPrefix, entry));
        		break;
            case Note.NotesFromNotice:
            case Note.NotesFromNoticeSchool:
            case Note.NotesFromNoticeNurse:
            case Note.NotesFromNoticeClass:
            case Note.NotesFromDailySchool:
            case Note.NotesFromClass:
            case Note.NotesFromNurse:
            case Note.NotesFromParent:
                sbuf.append(String.format(entryPrefix, entry));
                break;
        	case Note.NotesFromUser:
        		break;
            case Note.NotesFromPost:
                sbuf.append(String.format(entryPrefix, 6));
        }

        // notice sub type
        switch(from){
            case Note.NotesFromNoticeSchool:
                sbuf.append(String.format(sbutype, 1));
                break;
            case Note.NotesFromNoticeNurse:
                sbuf.append(String.format(sbutype, 2));
                break;
            case Note.NotesFromNoticeClass:
                sbuf.append(String.format(sbutype, 3));
                break;
        }
        return sbuf.toString();
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Do nothing
    }
    
    /**
     * Returns the live list, not a copy; only handleJson fills it.
     */
    public List<Map<String, String>> getUpdatedIds(){
    	return updatedIds;
    }
}
