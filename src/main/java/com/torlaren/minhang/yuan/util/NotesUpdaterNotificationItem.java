/*
 * One per-note entry of a NotesUpdaterNotification, holding the kind of change, the note's
 * combined id and a second id field, oldCombinId. It is parceled as the type's int code followed
 * by the two strings in that order, and CREATOR reads them back in the same order.
 */
package com.torlaren.minhang.yuan.util;

import android.os.Parcel;
import android.os.Parcelable;

public class NotesUpdaterNotificationItem implements Parcelable {

    public static enum NOTE_UPDATE_TYPE {
        NOTE_UPDATE_TYPE_NONE,
        NOTE_UPDATE_TYPE_ADDED,
        NOTE_UPDATE_TYPE_DELETED,
        NOTE_UPDATE_TYPE_UPDATED,
        NOTE_UPDATE_TYPE_REPLACED;

        /**
         * Fixed codes 0 to 4 that do not depend on declaration order; any new constant also needs
         * a case in getType.
         */
        public int toInt(){
            int code = 0;
            switch(this){
            case NOTE_UPDATE_TYPE_NONE:
                code = 0;
                break;

            case NOTE_UPDATE_TYPE_ADDED:
                code = 1;
                break;

            case NOTE_UPDATE_TYPE_DELETED:
                code = 2;
                break;

            case NOTE_UPDATE_TYPE_UPDATED:
                code = 3;
                break;

            case NOTE_UPDATE_TYPE_REPLACED:
                code = 4;
                break;
            }

            return code;
        }

        /**
         * An unknown number maps to NOTE_UPDATE_TYPE_NONE, so the result is never null.
         */
        public static NOTE_UPDATE_TYPE getType(int n){
            NOTE_UPDATE_TYPE type = null;
            switch(n){
            case 0:
                type = NOTE_UPDATE_TYPE_NONE;
                break;

            case 1:
                type = NOTE_UPDATE_TYPE_ADDED;
                break;

            case 2:
                type = NOTE_UPDATE_TYPE_DELETED;
                break;

            case 3:
                type = NOTE_UPDATE_TYPE_UPDATED;
                break;

            case 4:
                type = NOTE_UPDATE_TYPE_REPLACED;
                break;

            default:
                type = NOTE_UPDATE_TYPE_NONE;
            }

            return type;
        }
    }

    public NOTE_UPDATE_TYPE type;
    public String combinId;
    public String oldCombinId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must be non-null. Either id may be null, since writeString and readString carry
        // null through.
        dest.writeInt(type.toInt());
        dest.writeString(combinId);
        dest.writeString(oldCombinId);
    }

    public static final Parcelable.Creator<NotesUpdaterNotificationItem> CREATOR = new Parcelable.Creator<NotesUpdaterNotificationItem>() {
        @Override
        public NotesUpdaterNotificationItem createFromParcel(Parcel source) {
            NotesUpdaterNotificationItem p = new NotesUpdaterNotificationItem();
            p.type = NOTE_UPDATE_TYPE.getType(source.readInt());
            p.combinId = source.readString();
            p.oldCombinId = source.readString();

            return p;
        }

        @Override
        public NotesUpdaterNotificationItem[] newArray(int size) {
            return null;
        }
    };

    @Override
    public String toString() {
        // type is shown as its number, giving text such as "type: 1 combinId: 00000000001234_abc
        // oldCombinId: null".
        return String.format(
                "type: %s combinId: %s oldCombinId: %s",
                type.toInt(), combinId, oldCombinId == null ? "null" : oldCombinId
                );
    }
}
