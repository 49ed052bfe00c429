/*
 * Builds single-note server actions: cancelling a note's meeting or survey event, pinning or
 * unpinning it, and shielding or unshielding it. A static factory picks the action type and HTTP
 * method, and getURL fills the note id (and pin state) into the matching path. On success,
 * handleResponse mirrors the result into NoteDao: the cancel and shield actions update the local
 * note from the request's own state without reading the body. The pin action passes the stream to
 * the inherited handling, and handleJson stores the returned note for that action only.
 * handleError turns a pin refusal with error code 20 into a dedicated exception.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class NoteOperationProtocol extends JSONProtocol {
	
	private static final String CANCEL_EVENT_MEETING_URL = "s/note/%s/cancel/event";
	private static final String CANCEL_EVENT_SURVEY_URL = "s/note/%s/cancel/survey";
    private static final String URL_TOP_NOTE = "s/note/%s/top/%d"; // param is 'noteid', the other is top 1 or cancel top 0, int
    private static final String URL_SHIELD_NOTE = "s/shield/note/%s";
	
	private static final int TOP_CANCEL = 0;
	private static final int TOP_SET = 1;

    private static final int TYPE_CANCEL_EVENT_MEETING = 1;
	private static final int TYPE_CANCEL_EVENT_SURVEY = 2;
    private static final int TYPE_TOP_NOTE = 3;
    private static final int TYPE_SHIELD_NOTE = 4;
	/**
	 * Set once per instance by a constructor and read by getURL, handleError, handleResponse and
	 * handleJson to choose their branch.
	 */
	private int mType;
	private String mNoteId;
	/**
	 * Pin state placed at the end of the pin URL: 1 pins, 0 unpins; only the pin action reads it.
	 */
	private int mState;
	
	private NoteOperationProtocol(String noteId, int state) {
		mType = TYPE_TOP_NOTE;
		mNoteId = noteId;
		mState = state;
		method = Method.POST;
	}
	
	private NoteOperationProtocol(int type, String noteId) {
		mType = type;
		method = Method.POST;
		mNoteId = noteId;
	}

    /**
     * The boolean parameter keeps this overload apart from the pin constructor's int. An already
     * shielded note is unshielded with DELETE; otherwise POST shields it.
     */
    private NoteOperationProtocol(String noteId, boolean isShielded) {
        mType = TYPE_SHIELD_NOTE;
        method = isShielded ? Method.DELETE : Method.POST;
        mNoteId = noteId;
    }
	
	public static NoteOperationProtocol cancelNoteEventMeeting(String noteId) {
		return new NoteOperationProtocol(TYPE_CANCEL_EVENT_MEETING, noteId);
	}
	
	public static NoteOperationProtocol cancelNoteEventSurvey(String noteId) {
		return new NoteOperationProtocol(TYPE_CANCEL_EVENT_SURVEY, noteId);
	}
    
    public static NoteOperationProtocol getNoteOnTopProtocol(String noteId, boolean isOnTopNow) {
        // The request asks for the opposite of the current state: isOnTopNow true sends 0, giving
        // "s/note/<id>/top/0".
        return new NoteOperationProtocol(noteId, isOnTopNow ? TOP_CANCEL : TOP_SET);
    }

    public static NoteOperationProtocol getShieldProtocol(String noteId, boolean isShield) {
        return new NoteOperationProtocol(noteId, isShield);
    }
	

	@Override
	protected String getURL() {
		String url = null;
		String u = null;
		switch(mType) {
		case TYPE_CANCEL_EVENT_MEETING:
			u = CANCEL_EVENT_MEETING_URL;
			url = String.format(u, mNoteId);
			break;
		case TYPE_CANCEL_EVENT_SURVEY:
			u = CANCEL_EVENT_SURVEY_URL;
			url = String.format(u, mNoteId);
			break;
        case TYPE_TOP_NOTE:
            url = String.format(URL_TOP_NOTE, mNoteId, mState);
            break;
        case TYPE_SHIELD_NOTE:
            url = String.format(URL_SHIELD_NOTE, mNoteId);
            break;
		default:
			return null;
		}
		return HztApp.SYSTEM_HOST + url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
	}
	
	@Override
	protected boolean handleError(int statusCode, int errorCode, String message) throws Exception {
		boolean handled = false;
		// A 403 on a pin request is claimed here: error code 20 raises NOTE_ON_TOP_EXCEED, and any
		// other code is reported as handled without throwing. Other statuses and other action
		// types return false.
		if (mType == TYPE_TOP_NOTE && statusCode == HttpStatus.SC_FORBIDDEN) {
			if (errorCode == 20) {
				throw new HztException(HztException.NOTE_ON_TOP_EXCEED);
			}
            handled = true;
		}
		return handled;
	}

    @Override
    protected void handleResponse(InputStream in) throws Exception {
		if (mType == TYPE_CANCEL_EVENT_MEETING || mType == TYPE_CANCEL_EVENT_SURVEY) {
			NoteDao.updateEventCancelled(mNoteId, true);
		}else if (mType == TYPE_SHIELD_NOTE) {
            // The request method doubles as the new state: POST marks the note shielded, DELETE
            // marks it unshielded.
            NoteDao.updateShield(mNoteId, method == Method.POST ? true:false);
        } else {
            super.handleResponse(in);
        }
    }
	
	@Override
	protected void handleJson(JSONObject jsonData) throws Exception {
		if (mType == TYPE_TOP_NOTE) {
			JSONObject objNote = jsonData.optJSONObject("data");
            Note note = parseNote(objNote, null, null);
            NoteDao.insert(note);
		}
	}
	
}
