/*
 * Row of table imageinfo: first image id, album name, path, picture count, and a tag list stored
 * as a JSON array string.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;

import java.util.List;

import org.json.JSONException;

@Table("imageinfo")
public class ImageInfo extends AbstractEntity {
    @Column
    public String firstImageId;
    @Column
    public String albumsName;
    @Column
    public String path;
    @Column
    public String picCount;
    @Column
    public String tagString;

    public List<String> tag;

    /**
     * Parent fields are built first, then tag is parsed from tagString; a null or empty tagString
     * leaves tag untouched.
     */
    @Override
    public void buildSubFields() throws JSONException {
        super.buildSubFields();
        if (tagString != null && tagString.length() > 0) {
            tag = JSONProtocol.parseStringArray(tagString);
        }
    }
}
