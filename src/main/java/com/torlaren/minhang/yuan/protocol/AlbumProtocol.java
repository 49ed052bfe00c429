/*
 * Covers five album operations in one request class, each chosen through a static factory: list a
 * user's albums, list the photos in an album, list the photos for an action, use a photo as cover
 * or icon, and delete a photo. getURL builds the path for each type, and the two photo listings
 * put their paging query directly into the URL. getParams adds body parameters only for the
 * use-photo call. handleJson fills albums or photos for the listings, and after a use-photo call
 * it writes the returned URL to either a user record or the local profile. Delete responses are
 * not parsed as JSON.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Album;
import com.torlaren.minhang.yuan.entity.Photo;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumProtocol extends JSONProtocol {

	private static final String TAG = AlbumProtocol.class.getSimpleName();

	/**
	 * Holds one of the TYPE_ constants, fixed by the constructor.
	 */
	private int type;

	private List<Album> albums = new ArrayList<Album>();
	private List<Photo> photos = new ArrayList<Photo>();

	/**
	 * Holds the cover or icon action for use-photo, and is also the path segment for the action
	 * listing and for delete.
	 */
	private String action;
	private String photoId;
	private String userId;
	private Calendar since;
	private Calendar until;
	private String albumId;
	private int count;
	/**
	 * User id the change applies to; when it is null or empty, a use-photo result updates the
	 * local profile instead.
	 */
	private String xrep;

	private static String GET_USER_ALBUM_LIST = "s/user/%s/albums";
	private static String GET_ALBUM_PHOTO_LIST = "s/album/%s/photoes";
	private static String GET_ME_ACTION_ALBUM_PHOTO_LIST = "s/me/album/%s/photoes";
	private static String USER_ACTION_PHOTO = "s/me/use/%s";
	private static String URL_DELETE_PHOTO = "s/me/album/%s/photo/%s";
	
	public static final int TYPE_GET_ALBUM_LIST = 1;
	public static final int TYPE_GET_ALBUM_PHOTO_LIST = 2;
	public static final int TYPE_GET_ME_ACTION_ALBUM_PHOTO_LIST = 3;
	public static final int TYPE_USE_PHOTO = 4;
	public static final int TYPE_DELETE_PHOTO  = 5;

	public static final String ACTION_COVER = "cover";
	public static final String ACTION_ICON = "icon";

	public static final int GET_PHOTOS_COUNT_DEFAULT = 32;

	private AlbumProtocol(String userId) {
		this.userId = userId;
		this.type = TYPE_GET_ALBUM_LIST;
		method = Method.GET;
	}

	/**
	 * Reached only through getPhotosByActionXrepProtocol, so albumId stays null here.
	 */
	private AlbumProtocol(int type, String actionOrAlbumId, Calendar begin,
			Calendar end, int number, String uid) {
		this.xrep = uid;
		this.action = actionOrAlbumId;
		this.since = begin;
		this.until = end;
		this.count = number;
		this.type = type;

		method = Method.GET;
	}

	/**
	 * The id is stored in albumId here, not in action.
	 */
	private AlbumProtocol(String actionOrAlbumId, Calendar begin, Calendar end,
			int number) {
		this.albumId = actionOrAlbumId;
		this.since = begin;
		this.until = end;
		this.count = number;
		this.type = TYPE_GET_ALBUM_PHOTO_LIST;

		method = Method.GET;
	}

	public static AlbumProtocol getAlbumsProtocol(String userId) {
		return new AlbumProtocol(userId);
	}

	public static AlbumProtocol getPhotosInAlbumProtocol(String albumId,
			Calendar begin, Calendar end, int number) {
		return new AlbumProtocol(albumId, begin, end, number);
	}

	public static AlbumProtocol getPhotosByActionXrepProtocol(String action,
			Calendar since, Calendar until, int count, String xrep) {
		// Type 3 is TYPE_GET_ME_ACTION_ALBUM_PHOTO_LIST.
		return new AlbumProtocol(3, action, since, until, count, xrep);
	}

	public static AlbumProtocol usePhotoProtocol(String action, String photoId,
			String xrep) {
		return new AlbumProtocol(TYPE_USE_PHOTO, action, photoId, xrep);
	}
	
	/**
	 * Only the use and delete types reach this constructor, and they set POST and DELETE.
	 */
	private AlbumProtocol(int type, String action, String photoId, String xrep) {
		this.action = action;
		this.photoId = photoId;
		this.xrep = xrep;
		this.type = type;
		if(type==TYPE_USE_PHOTO)
		method = Method.POST;
		else if(type==TYPE_DELETE_PHOTO)
		method = Method.DELETE;
	}

	public static AlbumProtocol deletePhotoProtocol(String action, String photoId, String xrep){
		return new AlbumProtocol(TYPE_DELETE_PHOTO,action, photoId, xrep);
	}

	@Override
	protected void handleJson(JSONObject object) throws Exception {
		// For the listing types each array item becomes an Album or a Photo; if "data" is missing,
		// the lists stay empty.
		if (type == TYPE_GET_ALBUM_LIST || type == TYPE_GET_ALBUM_PHOTO_LIST
				|| type == TYPE_GET_ME_ACTION_ALBUM_PHOTO_LIST) {

			JSONArray jarray = object.optJSONArray("data");
			if (jarray != null) {
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jobject = jarray.getJSONObject(i);
					if (type == TYPE_GET_ALBUM_LIST) {
						Album album = parseAlbum(jobject);
						albums.add(album);
					} else if (type == TYPE_GET_ALBUM_PHOTO_LIST
							|| type == TYPE_GET_ME_ACTION_ALBUM_PHOTO_LIST) {
						Photo photo = parsePhoto(jobject);
						photos.add(photo);
					}
				}
			}
		}//json avatar after upload photo
		else if(type==TYPE_USE_PHOTO){
			JSONObject jobject = object.optJSONObject("data");
			String url = jobject.optString("url");

			if (xrep != null && xrep.length() > 0) {
				// set user info
				// update photo info in UserDao
				boolean update = false;
				// With an action other than cover or icon, update stays false, so the user is
				// fetched again below.
				if (action.equals(ACTION_COVER)) {
					update = UserDao.updateCover(xrep, url);
				} else if (action.equals(ACTION_ICON)) {
					update = UserDao.updateIcon(xrep, url);
				}

				// When UserDao reports no change, the user is fetched from the server so the new
				// picture can be loaded.
				if (!update) {
					Set<String> userids = new HashSet<String>();
					userids.add(xrep);
					UserProtocol.fetchUsers(userids, true);
				}
			} else {
				// set profile info
				if (action.equals(ACTION_COVER)) {
					ProfileDao.updateCover(url);
				} else if (action.equals(ACTION_ICON)) {
					ProfileDao.updateIcon(url);
				}
			}
		}

	}

	@Override
	protected String getURL() {
		String suburl = "";
		switch (type) {
		case TYPE_GET_ALBUM_LIST:
			suburl = String.format(GET_USER_ALBUM_LIST, userId);
			break;
		case TYPE_GET_ALBUM_PHOTO_LIST:
		case TYPE_GET_ME_ACTION_ALBUM_PHOTO_LIST:
			// The listing URLs are returned whole, host and query included, so they skip the host
			// concatenation at the end.
			return dealCalendarParam(type);
		case TYPE_DELETE_PHOTO:
			suburl = String.format(URL_DELETE_PHOTO, action,photoId);
			if (xrep != null && xrep.length() > 0) {
				// Delete sends xrep in the query string, because getParams adds nothing for this
				// type.
				suburl += "?xrep=" + xrep;
			}
			break;
		case TYPE_USE_PHOTO:
			suburl = String.format(USER_ACTION_PHOTO, action);
			break;
		default:
			break;
		}
		// An unknown type gives only the host.
		return HztApp.SYSTEM_HOST + suburl;
	}

	/**
	 * Example: since at 1000 ms, until at 5000 ms and count 32 for album A give
	 * ".../s/album/A/photoes?since=1001&until=4999&count=32"; the ±1 keeps the given instants
	 * themselves out of the range.
	 */
	private String dealCalendarParam(int type) {

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(HztApp.SYSTEM_HOST);
		if (type == TYPE_GET_ALBUM_PHOTO_LIST) {
			sbuf.append(String.format(GET_ALBUM_PHOTO_LIST, albumId));
		} else if (type == TYPE_GET_ME_ACTION_ALBUM_PHOTO_LIST) {
			sbuf.append(String.format(GET_ME_ACTION_ALBUM_PHOTO_LIST, action));
		} else {
			return null;
		}

		sbuf.append("?");

		if (type == TYPE_GET_ME_ACTION_ALBUM_PHOTO_LIST && xrep != null) {
			sbuf.append(String.format("xrep=%s&", xrep));
		}

		if (since != null) {
			sbuf.append(String.format("since=%d&",
					since.getTimeInMillis() + 1));
		}
		if (until != null) {
			sbuf.append(String
					.format("until=%d&", until.getTimeInMillis() - 1));
		}
		if (count != 0) {
			sbuf.append(String.format("count=%d&", count));
		}

		// Drops the trailing '&'. With nothing appended, the URL ends with a bare '?'; xrep is
		// always null for the album listing, so this test matches exactly when a parameter was
		// added.
		if (xrep != null || since != null || until != null || count != 0) {
			sbuf.deleteCharAt(sbuf.length() - 1);
		}

		return sbuf.toString();
	}
	@Override
	protected void getParams(Map<String, Object> params){
		// Only use-photo sends parameters: photoId, plus xrep when it is not null.
		if(type==TYPE_USE_PHOTO){
			params.put("photoId", photoId);
			if (xrep != null)
				params.put("xrep", xrep);
		}
	}

	@Override
	protected void handleResponse(InputStream input) throws Exception {
		// The delete response body is not read; it is only logged.
		if(type==TYPE_DELETE_PHOTO){
			LogUtils.e(TAG + httpHelper.hashCode(), "done");		
		}else{
			super.handleResponse(input);
		}
	}
	
	/**
	 * Filled only by the listing types, and returns the live list.
	 */
	public List<Album> getAlbums() {
		return albums;
	}

	public List<Photo> getPhotos() {
		return photos;
	}
}
