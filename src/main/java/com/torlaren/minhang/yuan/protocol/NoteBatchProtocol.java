/*
 * Synchronises a set of notes with the server in one POST. Each id is sent with its local version,
 * or with 0 when forceUpdate is set so full notes come back. The reply is parsed into notes, the
 * users and medals they reference are fetched, and each note is stored through updateNote. Callers
 * then read the old and new combin ids of notes that moved, the combin ids of all synced notes,
 * and, from the local database, which requested ids have no local note.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.MiscUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteBatchProtocol extends JSONProtocol {
    private Set<String> ids;
    private boolean forceUpdate;
    /**
     * Entries from updateNote that carry an oldCombinId; null until handleJson runs.
     */
    private List<Map<String, String>> replacedNotes;
    private static final String BATCH_NOTE_URL = "s/batch/note";
    private boolean throwExIfNotExist;
    /**
     * Combin id of every note stored from the last response.
     */
    private List<String> modifiedCombinIds;
    /**
     * Forwarded to parseNote for each note.
     */
    private boolean isDeleteComment = true;
    
    /**
     * @param ids           所有需要获取的标签的ID
     * @param forceUpdate   如果为true那么本接口直接返回完整的标签,不尝试增加更新
     * @param throwExIfNotExist 没有找到标签是否抛出异常?
     */
	public NoteBatchProtocol(Set<String> ids,boolean forceUpdate,boolean throwExIfNotExist,boolean isDeleteComment){
        this.ids = ids;
        this.forceUpdate = forceUpdate;
        method = Method.POST;
        this.throwExIfNotExist = throwExIfNotExist;
        this.isDeleteComment = isDeleteComment;
    }
    
    /**
     * isDeleteComment defaults to true.
     */
    public NoteBatchProtocol(Set<String> ids,boolean forceUpdate,boolean throwExIfNotExist){
    	this(ids,forceUpdate,throwExIfNotExist,true);
    }
    
    /**
     * throwExIfNotExist is also false here, so an empty reply is accepted without error.
     */
    public NoteBatchProtocol(Set<String> ids,boolean forceUpdate){
        this(ids,forceUpdate,false);
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONArray notes = object.optJSONArray("data");
        // Both result lists are reset before the empty check, so after an empty reply the getters
        // return empty lists, not null.
        replacedNotes = new ArrayList<Map<String,String>>();
        modifiedCombinIds = new ArrayList<String>();
        if(notes == null || notes.length() == 0){
        	if (throwExIfNotExist) {
        		throw new HztException(HztException.NOTE_NOT_EXIST);
			}
        	return;
        }
        List<Note> vo_notes = new ArrayList<Note>();
        Note vo_note;
        Set<String> userIds = new HashSet<String>();
        Set<String> medalIds = new HashSet<String>();
        for(int i = 0;i < notes.length();i++) {
            JSONObject note = notes.optJSONObject(i);
            // parseNote is handed the two sets, which collect referenced user and medal ids; notes
            // it returns null for are dropped.
            if((vo_note = this.parseNote(note, userIds, medalIds,isDeleteComment)) != null){
                vo_notes.add(vo_note);
            }
        }
        
        // A reply in which every note was dropped by parsing also counts as missing.
        if (vo_notes.isEmpty() && throwExIfNotExist) {
        	throw new HztException(HztException.NOTE_NOT_EXIST);
		}
        
        // Users and medal definitions are fetched before any note is stored; FetchMedals with
        // false requests every collected medal id, including ones already held locally.
        if (userIds.size() > 0) {
			UserProtocol.fetchUsers(userIds, false);
		}
        
        if (medalIds.size() > 0) {
            MedalProtocol.FetchMedals(medalIds, false);
        }
        
        Map<String,String> result ;
        for (Note note : vo_notes) {
            // Results with an oldCombinId are kept for the caller in replacedNotes.
            result = updateNote(note,false);
            if(result.get("oldCombinId") != null){
                this.getReplacedNotes().add(result);
            }
            // Combin id built from the creation time in milliseconds and the note id.
            String commin_id = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
            modifiedCombinIds.add(commin_id);
        }
    }

    @Override
    protected String getURL() {
        return String.format("%s%s", HztApp.SYSTEM_HOST,BATCH_NOTE_URL);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Each id is sent as "id.version": a local note at version 3 gives "abc.3", while a
        // missing note or forceUpdate gives "abc.0".
        List<String> notesIds = new ArrayList<String>();
        Note note = null;
        int v = 0;
        for(String id : this.ids){
            note = NoteDao.getNoteByID(id);
            //强制更新的时候，版本号不带，后台返回完整的标签。
            v = (note != null && !forceUpdate) ? note.version : 0;
            notesIds.add(String.format("%s.%d", id,v));
        }
        params.put("id", notesIds);
    }
    
    //通过批量同步的结果判断，给出的一个id列表，哪些已经被删除不需要在解析了.
    public Set<String> getRemovedIds(){
    	// Looks up each requested id locally at call time, so after execute it lists the ids the
    	// sync left without a local note.
    	Set<String> removedIds = new HashSet<String>();
        if(!this.ids.isEmpty()){
        	for(String temp : this.ids){
        		Note note = NoteDao.getNoteByID(temp);
        		if(note == null){
        			removedIds.add(temp);
        		}
        	}
        }
        return removedIds;
    }
    
    /**
     * 如果被同步的标签原来存在本地，那么更新之后，原来标签在时间轴上
     * 的前置信息，将发生变化，需要由调用者处理.
     * @return 返回数据格式为
     * 		{
     * 			{
     * 				"oldCombinId":xxxxx,
     * 				"newCombinId":yyyyy
     * 			},
     * 			{
     * 				"oldCombinId":xxxxx,
     * 			 	"newCombinId":yyyyy
     * 			}
     * 		}
     */
    public List<Map<String,String>> getReplacedNotes() {
		return replacedNotes;
	}
    
    //获取被同步的笔记对应的combinId(s)
    public List<String> getModifiedCombinIds() {
		return modifiedCombinIds;
	}
}
