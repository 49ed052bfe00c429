/*
 * Holds broadcast action names and an item count shared across the app.
 */
package com.torlaren.minhang.yuan.util;

public class Constants {
    public static final String DRAFT_ADDED_ACTION = "com.torlaren.zella.draftadded";
    public static final String NOTES_UPDATER_BROADCAST_ACTION = "com.torlaren.minhang.yuan.notesupdater";
    
    public static final int LOADING_ITEM_COUNT = 25;

}
