/*
 * Fetches the app's start-up data and brings the stored cover pictures into line with the cover
 * URLs returned in it.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.PictureDao;
import com.torlaren.minhang.yuan.entity.Picture;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitialProtocol extends JSONProtocol {
	private static final String INIT_URL = "init";
	public InitialProtocol(){
		method = Method.GET;
	}
	@Override
	protected String getURL() {
		return HztApp.SYSTEM_HOST + INIT_URL;
	}
	@Override
	protected void handleJson(JSONObject object) throws Exception {
		JSONObject data = object.optJSONObject("data");
		JSONArray covers = data.optJSONArray("covers");
		// Covers are stored with picture type 0.
		parsePicture(covers,0);
	}

	@Override
	protected void getParams(Map<String, Object> params) {

	}
	private void parsePicture(JSONArray array,int type){
		List<Picture> save = PictureDao.getAllCovers();
		List<Picture> newed = new ArrayList<Picture>();
		// Each URL in the array becomes a Picture of the given type.
		for (int i=0;i<array.length();i++){
			String url = array.optString(i);
			Picture picture = new Picture(type, url);
			newed.add(picture);
		}
		// pictures present both locally and on the server stay untouched
		List<Picture> same = new ArrayList<Picture>(save);
		// retainAll matches entries through Picture.equals. Example: stored A and B with server B
		// and C leave B untouched, delete A and insert C.
		same.retainAll(newed);
		for (Picture picture:save){
			if (!same.contains(picture)){
				PictureDao.delete(picture);
			}
		}
		for (Picture picture:newed){
			if (!same.contains(picture)){
				try{
				PictureDao.insert(picture);
				}catch (Exception e){
					LogUtils.e("Download picture failed. " + picture.url);
				}
			}
		}
		
	}

}
