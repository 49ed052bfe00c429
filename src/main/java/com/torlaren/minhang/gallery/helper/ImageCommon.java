/*
 * Groups the rows of a MediaStore image cursor into albums keyed by bucket display name, making
 * one ImageEntry per row from its id, file path and date-added time. After every row is read, each
 * album list is sorted newest first with the shared comparator.
 */
package com.torlaren.minhang.gallery.helper;

import android.database.Cursor;
import android.provider.MediaStore;

import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ImageCommon {

    /**
     * Newest first: for timestamps 100 and 200, cpr is 100, so the entry stamped 100 sorts after
     * the one stamped 200. Only the sign of the long difference is returned, since casting it to
     * int could overflow.
     */
    private static Comparator<ImageEntry> comparator = new Comparator<ImageEntry>() {
        @Override
        public int compare(ImageEntry object1, ImageEntry object2) {
            long cpr = object2.timeStamp - object1.timeStamp;
            return cpr > 0 ? 1 : (cpr < 0 ? -1 : 0);
        }
    };

    /**
     * 获取所有相册<相册名,List<ImageEntry>>
     */
    public static HashMap<String, LinkedList<ImageEntry>> getAllAlbums(Cursor cursor) {
        // Stays null for a null cursor; an empty cursor yields an empty map instead.
        HashMap<String, LinkedList<ImageEntry>> albumsMap = null;
        if (cursor == null)
            LogUtils.e("cursor is null");
        else {
            albumsMap = new HashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    long timeStamp = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    LinkedList<ImageEntry> thisAlbum;
                    // The list is taken out and put back after the append, so each bucket name
                    // keeps one list that grows in cursor order.
                    if (albumsMap.containsKey(albumName))
                        thisAlbum = albumsMap.remove(albumName);
                    else
                        thisAlbum = new LinkedList<>();
                    ImageEntry ie = new ImageEntry();
                    ie.id = id;
                    ie.originalPath = imagePath;
                    ie.actualPath = imagePath;
                    ie.timeStamp = timeStamp;
                    thisAlbum.add(ie);
                    albumsMap.put(albumName, thisAlbum);

                } while (cursor.moveToNext());
                /**
                 * 对每个相册中的所有图片进行时间降序排列
                 */
                for (String key : albumsMap.keySet()) {
                    List<ImageEntry> album = albumsMap.get(key);
                    // Sorting in place changes the list held by the map, so no put is needed.
                    Collections.sort(album, comparator);
                }
            }
        }
        return albumsMap;
    }
}
