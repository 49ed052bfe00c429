/*
 * Fetches a page of note ids as lite note records over GET. The from code chooses the home,
 * own-notes or user-notes path plus a few extra query flags, and since, until and count bound the
 * page. handleJson replaces the public result list with the parsed entries.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.entity.NoteLite;
import com.torlaren.minhang.yuan.exception.HztException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取id列表
 */
public class NoteIdsProtocol extends JSONProtocol {
	private long until;
    private long since ;  
    private int count ;
    private int from;
    private String userId;
    private static final String URL_HOME_NOTE_IDS= "s/y/me/home/ids";
    private static final String URL_USER_NOTE_IDS = "s/y/user/%s/notes/ids";
    private static final String URL_ME_NOTE_IDS = "s/y/me/notes/ids";
    
    /**
     * Starts empty and is replaced on each response, so reading it before execute gives an empty
     * list.
     */
    public List<NoteLite> result = new ArrayList<>();
    
    /**
     * 构造函数
     * @param since 以传入数字为基准，取比它新的标签.
     * @param until 以传入的数字为基准,取比它老的标签.
     * @param count 返回的数量.
     * @param from	<ul>
     * 				<li>0: 首页请求全部分组</li>
					<li>1: 私人笔记请求全部分组</li>
					<li>2: 加密空间请求分组</li>
					<li>3: 私人笔记请求K组</li>
					<li>4：让安卓端能向前兼容</li>
					<li>5：时间轴默认的分组下不含自己的标签时</li>
					</ul>
     * @param userId 陌生人的id
     */
    public NoteIdsProtocol(long since,long until,int count,int from,String userId){
        this.since = since;
        this.until = until;
        this.count = count;
        this.from = from;
        this.userId = userId;
        method = Method.GET ;
    }
    
    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONArray notes = object.optJSONArray("data");
        result = new ArrayList<NoteLite>();
        // Null or empty data leaves result as an empty list.
        if(notes == null || notes.length() <= 0){
        	return;
        }
        NoteLite vo_note ;
        for(int i = 0;i < notes.length();i++) {
            JSONObject note = notes.optJSONObject(i);
            if((vo_note = this.parseNoteLite(note)) != null){
                this.result.add(vo_note);
            }
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {}

    @Override
    protected String getURL() {
        String entryPreFix = "entry=%d";
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(HztApp.SYSTEM_HOST);
        // Codes 0 and 4 share the home path, 1 and 2 the own-notes path, and 3 and 5 the user path
        // with userId; any other code throws an HztException.
        switch (from) {
		case 0:
		case 4:
			sbuf.append(URL_HOME_NOTE_IDS);
			break;
		case 1:
		case 2:
			sbuf.append(URL_ME_NOTE_IDS);
			break;
		case 3:
		case 5:
			sbuf.append(String.format(URL_USER_NOTE_IDS, userId));
			break;
		default:
			throw new HztException(HztException.UNKNOWN_ERROR,"Unknown from value");
		}
        // Zero values are omitted, and each present one adds "name=value&". From 5 with count 20
        // and userId U gives ".../s/y/user/U/notes/ids?count=20&entry=6"; from 2 with count 20
        // gives "...?count=20&secret=1".
        sbuf.append("?");
        if(since != 0){
            sbuf.append(String.format("since=%d&", since));
        }
        if(until != 0){
            sbuf.append(String.format("until=%d&", until));
        }
        if(count != 0){
            sbuf.append(String.format("count=%d&", count));
        }
        //获取私有空间的数据
        if(from == 2){
            sbuf.append("secret=1");
        }
        //请求陌生人的K组
        switch (from) {
		case 5:
			 sbuf.append(String.format(entryPreFix, 6));
			break;
		}
        return sbuf.toString();
    }
}
