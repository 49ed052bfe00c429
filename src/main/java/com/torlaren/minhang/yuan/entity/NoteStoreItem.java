/*
 * Maps inherited AbstractStoreItem fields to table note_store_item, adding no members.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Table;

@Table("note_store_item")
public class NoteStoreItem extends AbstractStoreItem {

}
