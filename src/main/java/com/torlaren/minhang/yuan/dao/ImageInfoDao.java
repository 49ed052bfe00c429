package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.ImageInfo;

import java.util.List;

/**
 * Albums of the device gallery, as last scanned by ImageSelectActivity.
 */
public class ImageInfoDao extends AbstractDao {

	/**
	 * In the order they were stored.
	 */
	public static List<ImageInfo> getAllAlbums() {
		QueryBuilder builder = new QueryBuilder().addAscendOrderBy("identity");
		return getAll(ImageInfo.class, builder);
	}

	public static ImageInfo getAlbumsInfoByDispayName(String albumsName) {
		QueryBuilder builder = new QueryBuilder().addEquals("albums_name", albumsName);
		return getObject(ImageInfo.class, builder);
	}

	public static void deleteAllAlbums() {
		clear(ImageInfo.class);
	}
}
