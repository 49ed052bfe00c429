/*
 * A Parcelable message describing a change to the note list: an update kind, a code, a token, bit
 * flags, a clear marker and a list of per-note items. Enum values travel as fixed integers through
 * toInt and getType, so the parcel carries stable numbers rather than ordinals. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order: code, type, token, items, flags, clear.
 * toString prints the numeric fields and each item's text.
 */
package com.torlaren.minhang.yuan.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NotesUpdaterNotification implements Parcelable {

    /**
     * Distinct powers of two, so several can be OR-ed into updateFlags; for example, ADDED|UPDATED
     * is 5.
     */
    public static final int NOTE_UPDATE_FLAG_ADDED = 1;
    public static final int NOTE_UPDATE_FLAG_DELETED = 2;
    public static final int NOTE_UPDATE_FLAG_UPDATED = 4;
    public static final int NOTE_UPDATE_FLAG_REPLACED = 8;

    public static enum UPDATE_TYPE {
        UPDATE_TYPE_NONE,
        UPDATE_TYPE_LATEST,
        UPDATE_TYPE_MORE,
        UPDATE_TYPE_FRACTURE,
        UPDATE_TYPE_UPDATE,
        UPDATE_TYPE_REVIEW,
        UPDATE_TYPE_DRAFT_UPDATED,
        UPDATE_TYPE_DELETED,
        UPDATE_TYPE_NOTE_UPDATED,
        UPDATE_TYPE_SLEEP_NOTE_ADDED,
        UPDATE_TYPE_ON_TOP;

        /**
         * The codes are fixed numbers, so reordering the constants does not change them. A new
         * constant must be added here and in getType, or it writes 0 and reads back as NONE.
         */
        public int toInt(){
            int code = 0;
            switch(this){
            case UPDATE_TYPE_NONE:
                code = 0;
                break;

            case UPDATE_TYPE_LATEST:
                code = 1;
                break;

            case UPDATE_TYPE_MORE:
                code = 2;
                break;

            case UPDATE_TYPE_FRACTURE:
                code = 3;
                break;

            case UPDATE_TYPE_UPDATE:
                code = 4;
                break;

            case UPDATE_TYPE_REVIEW:
                code = 5;
                break;

            case UPDATE_TYPE_DRAFT_UPDATED:
                code = 6;
                break;

            case UPDATE_TYPE_DELETED:
                code = 7;
                break;

            case UPDATE_TYPE_NOTE_UPDATED:
                code = 8;
                break;

            case UPDATE_TYPE_SLEEP_NOTE_ADDED:
                code = 9;
                break;

            case UPDATE_TYPE_ON_TOP:
                code = 10;
                break;
            }

            return code;
        }

        /**
         * Inverse of toInt. An unknown number such as 42 maps to UPDATE_TYPE_NONE, so this never
         * returns null.
         */
        public static UPDATE_TYPE getType(int n){
            UPDATE_TYPE type = null;
            switch(n){
            case 0:
                type = UPDATE_TYPE_NONE;
                break;

            case 1:
                type = UPDATE_TYPE_LATEST;
                break;

            case 2:
                type = UPDATE_TYPE_MORE;
                break;

            case 3:
                type = UPDATE_TYPE_FRACTURE;
                break;

            case 4:
                type = UPDATE_TYPE_UPDATE;
                break;

            case 5:
                type = UPDATE_TYPE_REVIEW;
                break;

            case 6:
                type = UPDATE_TYPE_DRAFT_UPDATED;
                break;

            case 7:
                type = UPDATE_TYPE_DELETED;
                break;

            case 8:
                type = UPDATE_TYPE_NOTE_UPDATED;
                break;

            case 9:
                type = UPDATE_TYPE_SLEEP_NOTE_ADDED;
                break;

            case 10:
                type = UPDATE_TYPE_ON_TOP;
                break;

            default:
                type = UPDATE_TYPE_NONE;
            }

            return type;
        }
    };

    public int code;
    public UPDATE_TYPE updateType;
    public int token;
    public List<NotesUpdaterNotificationItem> items;
    public int updateFlags;
    /**
     * Boxed, and writeToParcel unboxes it, so it and updateType must be set before the object is
     * parceled.
     */
    public Boolean clear;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(updateType.toInt());
        dest.writeInt(token);
        dest.writeList(items);
        dest.writeInt(updateFlags);

        // Written as 0 or 1; the reader treats any nonzero value as true.
        if (!clear) {
            dest.writeInt(0);

        } else {
            dest.writeInt(1);
        }
    }

    public static final Parcelable.Creator<NotesUpdaterNotification> CREATOR = new Parcelable.Creator<NotesUpdaterNotification>() {
        @Override
        public NotesUpdaterNotification createFromParcel(Parcel source) {
            NotesUpdaterNotification p = new NotesUpdaterNotification();
            p.code = source.readInt();
            p.updateType = UPDATE_TYPE.getType(source.readInt());
            p.token = source.readInt();
            // A fresh list is filled by readList. The class loader is used to locate the item
            // class's CREATOR.
            p.items = new ArrayList<NotesUpdaterNotificationItem>();
            source.readList(p.items, getClass().getClassLoader());
            p.updateFlags = source.readInt();
            int iClear = source.readInt();
            if (iClear == 0) {
                p.clear = false;
            } else {
                p.clear = true;
            }

            return p;
        }

        @Override
        public NotesUpdaterNotification[] newArray(int size) {
            return null;
        }
    };

    @Override
    public String toString() {
        // The text is captured by the return before the finally block closes the writer.
        StringBuilderWriter writer = new StringBuilderWriter();
        try {
            // updateType is printed as its numeric code, so it must be non-null here.
            writer.write(String.format(
                    "NotesUpaterNotification {\n" +
                    "   code: %d\n" +
                    "   updateType: %d\n" +
                    "   token: %d\n" +
                    "   updateFlags: %d\n",
                    code, updateType.toInt(), token, updateFlags));

            // The items block is left out when the list is null; otherwise each item's toString
            // goes on its own indented line.
            if (items != null) {
                writer.write("  items: {\n");
                for (NotesUpdaterNotificationItem item : items) {
                    writer.write("\t\t");
                    writer.write(item.toString());
                    writer.write("\n");
                }
                writer.write("    }\n");
            }

            writer.write("}\n");

            return writer.toString();
        } finally {
            writer.close();
        }
    }
}
