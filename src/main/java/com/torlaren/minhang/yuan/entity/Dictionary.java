/*
 * Holds a stored key/value row with a type and an update time. It also defines the key and type
 * strings used to look up settings, unread counters, class orders and other per-feature values.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

import java.util.Calendar;

@Table("dictionary")
public class Dictionary extends AbstractEntity {

    /**
     * Each constant uses the "com.torlaren.dictionary." prefix to keep keys from different
     * features from colliding in the shared key column.
     */
    public static final String KEY_ACCOUNT_ID = "com.torlaren.dictionary.key.account";

    public static final String TYPE_HOMETIMELINE_VALUES = "com.torlaren.dictionary.key.hometimeline";

    public static final String KEY_HOMETIMELINE_UNREAD_COUNT = "com.torlaren.dictionary.values.unread_activities";
    
    public static final String KEY_UNREAD_UNREAD_BRANCH_SCHOOLS = "com.torlaren.dictionary.unread.branch_school";

    /**
     * Each of these services has its own key string, so their values never share a key.
     */
    public static final String KEY_QQ = "com.torlaren.dictionary.key.qq";
    
    public static final String KEY_SINA = "com.torlaren.dictionary.key.sina";
    
    public static final String KEY_RENREN = "com.torlaren.dictionary.key.renren";

    public static final String KEY_SEARCH_BOOKMARK = "com.torlaren.dictionary.key.search_bookmark";

    /**
     * The unread counters each have a separate key, so one count is read and written without
     * touching the others.
     */
    public static final String KEY_UNREAD_NOTICES_COUNT = "com.torlaren.dictionary.unread.notices.count";

    public static final String KEY_UNREAD_SERVICE_NOTE_COUNT = "com.torlaren.dictionary.unread.service.note.count";

    public static final String KEY_UNREAD_SERVICE_CHAT_COUNT = "com.torlaren.dictionary.unread.service.chat.count";

    public static final String KEY_UNREAD_POST_COUNT = "com.torlaren.dictionary.unread.post.count";

    /**
     * The two class-order keys differ, so the order for one set of classes is saved apart from the
     * order for the other.
     */
    public static final String KEY_MY_CLASSES_ORDER = "com.torlaren.dictionary.key.my_classes_order";

    public static final String KEY_ALL_CLASSES_ORDER = "com.torlaren.dictionary.key.all_classes_order";
    
    public static final String KEY_SLEEP_START_TIME = "com.torlaren.dictionary.key.sleep_start";
    
    public static final String KEY_SLEEP_STATUS = "com.torlaren.dictionary.key.is_sleeping";
    
    public static final String TYPE_THIRD_NAME = "com.torlaren.dictionary.key.third";
    
    public static final String TYPE_SEND_STUDENT_EMAIL = "com.torlaren.dictionary.type.email";
    
    public static final String KEY_TEACHER_APPLY_SCHOOL_ID = "com.torlaren.dictionary.key.school_id";
    
    public static final String KEY_FIRST_TIME = "com.torlaren.dictionary.key.first_time";
    
    public static final String KEY_NOTIFY_SOUND_SETTING_KEY = "com.torlaren.dictionary.key.notify_sound_setting";
    
    /**
     * Separate keys keep the master and teacher chat settings from overwriting each other.
     */
    public static final String KEY_CHAT_SETTING_M = "com.torlaren.dictionary.chat.setting_for_master";
    
    public static final String KEY_CHAT_SETTING_T = "com.torlaren.dictionary.chat.setting_for_teacher";
    
    public static final String KEY_PUBLISH_PROGRESS = "com.torlaren.dictionary.key.publish_progress";

    /**
     * Matched against the constants above.
     */
    @Column
    public String key;

    /**
     * Text only, so numbers such as unread counts are stored and read back as strings.
     */
    @Column
    public String value;

    /**
     * Groups rows independently of key.
     */
    @Column
    public String type;
    
    /**
     * Time of the last write; nothing in this class sets it.
     */
    @Column
    public Calendar updateAt;

}
