/*
 * Uploads a cover or icon image as a POST and records the returned image URL locally. Each
 * constructor sets the type and shrinks the source file up front through getUploadImagePath, which
 * recompresses it as JPEG until it falls under that type's size limit. A null path makes execute
 * throw a file error before any request is sent. With a user ID the upload names that user through
 * the xrep parameter and their stored user record is updated; otherwise the current profile is.
 * After a response, the uploaded file and the larger files before it are deleted.
 */
package com.torlaren.minhang.yuan.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 上传头像&封面
 */
public class CoverIconProtocol extends JSONProtocol {
	public static final int PROTOCOL_TYPE_ORG = 1;
	public static final int PROTOCOL_TYPE_COMMON = 2;

	private static final String UPLOAD_BASE_URL = "s/change/";

	public static final int TYPE_COVER = 0;
	public static final int TYPE_ICON = 1;
	/**
	 * Files at or above these sizes are recompressed: 2 MiB is 2,097,152 bytes for covers and 256
	 * KiB is 262,144 bytes for icons.
	 */
	public static final long MAX_COVER_SIZE = 2 * 1024 * 1024L;//2M
	public static final long MAX_ICON_SIZE = 256 * 1024L;//256k
	private int protocolType;
	private String userId;
	private int type;
	private String image;
	private String mResult;

	/**
	 * Every path fed into a compression round, the caller's original included, so each can be
	 * deleted after the upload.
	 */
	private List<String> tempCompressFiles = new ArrayList<String>();


	public CoverIconProtocol(int type, String imageDir) {

		this.type = type;
		method = Method.POST;
		protocolType = PROTOCOL_TYPE_COMMON;
		// type must already be set here, because the size limit is chosen from it.
		image = getUploadImagePath(imageDir);
		
	}

	public CoverIconProtocol(int type, String uid, String imageDir) {
		this.type = type;
		if (uid == null) {
			protocolType = PROTOCOL_TYPE_COMMON;
		} else {
			userId = uid;
			protocolType = PROTOCOL_TYPE_ORG;
		}
		method = Method.POST;
		image = getUploadImagePath(imageDir);
	}

	@Override
	protected String getURL() {
		String url = HztApp.SYSTEM_HOST + UPLOAD_BASE_URL;
		// Any type other than TYPE_COVER goes to the icon endpoint.
		switch (type) {
		case TYPE_COVER:
			url += "cover";
			break;
		case TYPE_ICON:
		default:
			url += "icon";
			break;
		}
		return url;
	}
	
	public String getUrl() {
		return mResult;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// xrep is only sent in the org mode and only with a non-empty user ID.
		if (protocolType == PROTOCOL_TYPE_ORG && userId != null && userId.length() > 0) {
			params.put("xrep", userId);
		}
		if (image != null && image.length() > 0) {
			params.put("pic", image);
		}
	}
	
	/**
	 * 图片不存在时抛出异常
	 */
	@Override
	public void execute() throws Exception {
		if (image != null && image.length() > 0) {
			checkCancel();
			
			super.execute();
		} else {
			throw new HztException(HztException.FILE_ERROR);
		}
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		JSONObject data = json.optJSONObject("data");
		String url = data.optString("url");
		mResult = url;
		if (protocolType == PROTOCOL_TYPE_COMMON) {
			switch (type) {
			case TYPE_COVER:
				ProfileDao.updateCover(url);
				break;
			case TYPE_ICON:
			default:
				ProfileDao.updateIcon(url);
				break;
			}
		} else {
			// A false result, from a failed local update or from a type that is neither cover nor
			// icon, makes the user get refetched from the server instead.
			boolean result = false;
			switch (type) {
			case TYPE_COVER:
				result = UserDao.updateCover(userId, url);
				break;
			case TYPE_ICON:
				result = UserDao.updateIcon(userId, url);
				break;
			}
			if (!result) {
				Set<String> userids = new HashSet<String>();
				userids.add(userId);
				UserProtocol.fetchUsers(userids, true);
			}
		}
		// 上传完成原图删除
		FileUtil.fileDelete(image);
		if (tempCompressFiles.size() > 0) {
			for (String path : tempCompressFiles) {
				FileUtil.fileDelete(path);
			}
		}
	}

	private String getUploadImagePath(String dir) {
		long maxImageSize = 0L;
		if (TYPE_COVER == type) {
			maxImageSize = MAX_COVER_SIZE;
		} else {
			maxImageSize = MAX_ICON_SIZE;
		}
		
		File file = new File(dir);
		if (file.exists()) {
			long size = file.length();
			String path = dir;
			int time = 0;
			boolean exception = false;
			// Example: a 3 MB cover is first decoded at full size and written as 50-quality JPEG;
			// if the result is still 2 MiB or more, each later round decodes the last output at
			// half resolution until it fits.
			while( size >= maxImageSize) {
				tempCompressFiles.add(path);
				
				//获取图片
				BitmapFactory.Options options = new BitmapFactory.Options();
				// 首轮之后每轮将尺寸减半，保证文件持续变小
				options.inSampleSize = time > 0 ? 2 : 1;
				// A null decode returns null, which makes execute fail with a file error.
				Bitmap torlarenPhoto = BitmapFactory.decodeFile(path, options);
				
				if (torlarenPhoto != null) {
					FileOutputStream torlarenTempHead = null;

					String cacheFolder = null;
					cacheFolder = ImageManager.getTempDirectory();

					// The timestamp plus round number keeps each round's output file name
					// distinct.
					String id = String.valueOf(System.currentTimeMillis());
					File smallFile = new File(cacheFolder, id + "temp_file" + time  + "upload.png");

					try {
						torlarenTempHead = FileUtil.openOutputStream(smallFile);
						
						//将图片压缩
						torlarenPhoto.compress(Bitmap.CompressFormat.JPEG, 50, torlarenTempHead);
						path = smallFile.getAbsolutePath();
						size =  smallFile.length();
					} catch (Exception e) {
						exception = true;
						return null;
					} finally {
						// The bitmap is recycled and the stream closed whether compression
						// succeeded or failed.
						if (!torlarenPhoto.isRecycled()) {
							// 回收图片所占的内存。
							torlarenPhoto.recycle();
						}

						IOUtils.closeQuietly(torlarenTempHead);
					}
					
					if (exception) {
						return null;
					}
				} else {
					return null;
				}
				
				time++;
			}
			return path;
		} else {
			// A source path that does not exist also yields null.
			return null;
		}
	}
	
}
