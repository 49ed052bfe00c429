/*
 * Loads the distinct Picture rows whose type is 0 and returns them from getAllCovers.
 */
package com.torlaren.minhang.yuan.dao;

import com.torlaren.minhang.yuan.entity.Picture;

import java.util.List;

public class PictureDao extends AbstractDao{
    public static List<Picture> getAllCovers() {
        return getAll(Picture.class, new QueryBuilder().setDistinct(true).addEquals("type", 0));
    }
}
