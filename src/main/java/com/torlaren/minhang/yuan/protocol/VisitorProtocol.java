/*
 * Loads one page of the users who visited a note, storing each visitor in VisitorDao and then
 * fetching the visitors' user records through UserProtocol.fetchUsers. Page 0 replaces the note's
 * stored visitors, and getNextPage tells the caller which page to request next.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.VisitorDao;
import com.torlaren.minhang.yuan.entity.Visitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorProtocol extends JSONProtocol{

	private final static String GET_VISITORS_URL = "s/note/%s/visits";
	private String mNoteId;
	private int mNextPage;
	public final static int PAGE_NONE = -1;
	private int mPage;
	private List<Visitor> mVisitors = new ArrayList<Visitor>();

	private VisitorProtocol(String noteId, int page){
		mNoteId = noteId;
		mPage = page;
		method = Method.GET;
	}


	public static VisitorProtocol getVisitorProtocol(String noteId, int page){
		return new VisitorProtocol(noteId, page);
	}
	@Override
	protected void handleJson(JSONObject json) throws Exception {
		if (json != null){
			JSONObject suObject = json.optJSONObject("data");

			if (suObject != null){
				// The first page clears the note's stored visitors, so visitors who are no longer
				// listed do not remain.
				if (mPage == 0){
					VisitorDao.deleteVisitorsByNoteId(mNoteId);
				}

				int hasNext = suObject.optInt("hasMore");
				// A hasMore of 0 or -1 (or a missing hasMore, which reads as 0) ends paging with
				// PAGE_NONE; any other value moves to mPage + 1.
				if (hasNext == 0 || hasNext == -1){
					mNextPage = PAGE_NONE;
				} else {
					mNextPage = mPage + 1;
				}
				
				JSONArray jArray = suObject.optJSONArray("visits");
				if(jArray != null && jArray.length() > 0){
					Set<String> userIds = new HashSet<String>();
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject uObject = jArray.optJSONObject(i);
						Visitor visitor = parseVisitor(uObject, mNoteId);
						userIds.add(visitor.userId);
						mVisitors.add(visitor);
						// An existing row for the same note and user keeps its identity and is
						// updated, so repeated pages do not create duplicate rows.
						Visitor old = VisitorDao.getVisitorsByNoteIdUserId(mNoteId, visitor.userId);
						if (old != null){
							visitor.identity = old.identity;
							VisitorDao.update(visitor);
						} else {
							VisitorDao.insert(visitor);
						}
					}

					// Visitors' user records are fetched only when they are missing or older than
					// an hour.
					if (userIds.size() > 0) {
						UserProtocol.fetchUsers(userIds, false);
					}
				}
			}
		}
	}

	@Override
	protected String getURL() {
		String subUrl;
		StringBuffer sbuf = new StringBuffer();
		// Page 0 sends no page parameter; page 2 gives ".../visits?page=2".
		if (mPage > 0){
			sbuf.append("?");
			sbuf.append("page=").append(String.valueOf(mPage));
			subUrl = String.format(GET_VISITORS_URL, mNoteId) + sbuf.toString();
		} else {
			subUrl = String.format(GET_VISITORS_URL, mNoteId);
		}
		return HztApp.SYSTEM_HOST + subUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {

	}

	public int getNextPage(){
		return mNextPage;
	}
	
	public List<Visitor> getVisitors(){
		return mVisitors;
	}
}
