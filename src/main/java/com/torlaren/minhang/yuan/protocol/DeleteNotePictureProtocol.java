/*
 * Sends a DELETE that removes one picture from a note, naming the note in the path and the picture
 * URL in the query string; no body parameters are sent and the response is ignored.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;

import java.util.Map;

import android.net.Uri;

import org.json.JSONObject;

public class DeleteNotePictureProtocol extends JSONProtocol {

	private static final String URL = "s/note/%s/image";
	String noteId;
	String imageUrl;
	
	public DeleteNotePictureProtocol(String noteId, String picUrl) {
		this.noteId = noteId;
		this.imageUrl = picUrl;
		method = Method.DELETE;
	}

	public static DeleteNotePictureProtocol getDeleteNotePictureProtocol(String noteId, String picUrl) {
		return new DeleteNotePictureProtocol(noteId, picUrl);
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
	}

	@Override
	protected String getURL() {
		String urlSubFormat = String.format(URL, noteId);
		urlSubFormat += "?";
		// Uri.encode percent-encodes the picture URL, including its '/', ':' and '?', so the whole
		// URL stays a single query value.
		urlSubFormat += String.format("url=%s", Uri.encode(imageUrl));
		return HztApp.SYSTEM_HOST + urlSubFormat;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		
	}
	
}
