/*
 * Row of table note_draft_file for one draft attachment: note id, path, picture size, length,
 * index, type and upload result.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("note_draft_file")
public class NoteDraftFile extends AbstractEntity {

    /**
     * These char codes widen to int, so they fit the int fileType column.
     */
    public static final char TYPE_IMAGE = 'i';
    public static final char TYPE_AUDIO = 'a';
    public static final char TYPE_VIDEO = 'v';
    public static final char TYPE_BINARY = 'b';

    @Column
    public String noteId;
    @Column
    public String filePath;
    @Column
    public int picWidth;
    @Column
    public int picHeight;
    @Column
    public int len;
    @Column
    public int fileIndex;
    @Column
    public int fileType;
    @Column
    public String upResult;
}
