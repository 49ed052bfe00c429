/*
 * Static, mutable refresh-state flag with three named values; it starts at NONE.
 */
package com.torlaren.minhang.yuan.ui.timeline;

public class UpdateNotesHelper {
    public static final int NONE = 0;
    public static final int REFRESHING_FORWRAD = 1;
    public static final int UPDATING_NOTES = 2;

    public static int refreshState = NONE;

}
