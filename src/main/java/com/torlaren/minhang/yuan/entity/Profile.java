/*
 * Extends User with settings columns (notifications, chat switches, SMS, lunar calendar, push
 * tags) and a set of permission checks. Each check combines role predicates inherited from User
 * with ownership of the note, comment or topic involved; canManageNote is the shared rule behind
 * deleting, cancelling and topping notes. buildSubFields expands pushTagString into pushTags after
 * the parent's own build, and equals and hashCode compare a chosen subset of profile fields rather
 * than the id.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;
import com.torlaren.minhang.yuan.util.ClassMappingUtil;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

@Table("profile")
public class Profile extends User {

    // 消息提醒
    public static final int NOTIFI_NONE = 0; // 无
    public static final int NOTIFI_MAIL_ONLY = 1; // 邮件
    public static final int NOTIFI_PUSH_ONLY = 2; // 推送
    public static final int NOTIFI_MAIL_PUSH = 3; // 邮件推送

    public static final int CHAT_DISABLE = 0; // 聊天禁用
    public static final int CHAT_ENABLE = 1; // 聊天可用
    public static final int NOTIFICATION_COUNT = 6;
    public static final int SMS_TYPE_ENABLE = 1;
    public static final int SMS_TYPE_DISABLE = 0;
    public static final int SMS_ALL_ENABLE = 1;
    public static final int SMS_ALL_DISABLE = 0;
    public static final int SMS_NOTIFY_TYPE_INVALID = -1;

    public static final int SMS_NOTIFY_TYPE_NONE = 0;

    public static final int SMS_NOTIFY_TYPE_AUTO = 1;

    public static final int SMS_NOTIFY_TYPE_ALL = 2;

    @Column
    public Calendar birthDay;

    @Column
    public String email;

    @Column
    public boolean lbs;

    // 通知
    @Column
    public int notificationComment;

    @Column
    public int notificationEmotion;

    @Column
    public int notificationChat;

    @Column
    public int notificationYuan;

    // 农历
    @Column
    public int lunar;

    // 聊天

    @Column
    public int smsType;

    @Column
    public int allowSmsAll;

    @Column
    public int chatM;

    @Column
    public int chatT;

    @Column
    public int chatC;

    @Column
    public int smsUtf16Length;

    /**
     * Starts at 0 for a new instance and takes no part in equals or hashCode.
     */
    @Column
    public int questionsEnabled = 0;

    @Column
    @Deprecated
    public boolean isSchoolNameOnTitle;

    @Column
    @Deprecated
    public String schoolName;

    @Column
    public String bind3rd;

    @Column
    public String pushTagString;

    public User currentUser;

    /**
     * Filled from pushTagString by buildSubFields; stays null while that string is null or empty.
     */
    public List<String> pushTags;
    public List<ThirdBindAccount> thirdAccounts;

    public static class ThirdBindAccount {
        public String appName;
    }

    @Override
    public void buildSubFields() throws JSONException {
        super.buildSubFields();
        // Parent fields are built first; a null or empty pushTagString leaves pushTags as it was.
        if (pushTagString != null && pushTagString.length() > 0) {
            pushTags = JSONProtocol.parseStringArray(pushTagString);
        }
    }

    /**
     * Parents and kids may always chat; master, doctor and admin need chatM == 1, teacher and form
     * master need chatT == 1. A plain teacher with chatT 0 gets false even when chatM is 1.
     */
    public boolean isChatEnabled() {

        return isParent() || isKid() || ((isMaster() || isDoctor() || isAdmin()) && chatM == 1)
                || ((isTeacher() || isFormMaster()) && chatT == 1);
    }

    /**
     * The target must be a non-deleted common user other than self, and anotherUser.id must be
     * non-null. Non-parent targets are always allowed; a parent target also needs isChatEnabled,
     * and a teacher or form master must be in charge of the parent's clsUserId.
     */
    public boolean canSendChatTo(User anotherUser) {
        return anotherUser != null && anotherUser.type == User.TYPE_COMMON && !anotherUser.id.equals(this.id) && !anotherUser.deleted &&
                (!anotherUser.isParent() || (isChatEnabled() && (!(isTeacher() || isFormMaster()) || isChargeOf(anotherUser.clsUserId))));
    }

    /**
     * Returns false for every argument.
     */
    public boolean canSeeTimeLineOf(User anotherUser) {
        return false;
    }

    public boolean canPublish() {
        return !isAdmin() && hasChargeOf();
    }

    /**
     * Needs smsType == 1 and excludes only users who are both admin and master.
     */
    public boolean isSmsEnabled() {
        return smsType == 1 && !(isAdmin() && isMaster());
    }

    public boolean canDeleteNote(Note note) {
        return canManageNote(note);
    }

    public boolean canCancelMeetingOrSurveyNote(Note note) {
        return canManageNote(note);
    }

    /**
     * The first matching branch decides: null or publishing notes are refused; the case marked as
     * sent to self (toTaget 2 or entry 100) goes only to its sender; notes from a parent or from
     * AccountDao.secretaryId are refused even to masters and admins, which is why that test
     * precedes theirs; a doctor's note goes to master, admin or doctor; any other note to master
     * or admin; otherwise only a higher role than the sender qualifies. note.senderId must be
     * non-null.
     */
    private boolean canManageNote(Note note) {
        boolean result = false;
        if (note != null && !note.isPublishing()) {
            if (note.toTaget == 2 || note.entry == 100) {
                // 发给自己
                result = note.senderId.equals(id);
            } else if (User.isParent(note.senderWho) || note.senderId.equals(AccountDao.secretaryId)) {
                result = false;
            } else if (User.isDoctor(note.senderWho)) {
                // 给孩子医疗档案
                result = isMaster() || isAdmin() || isDoctor();

            } else if (isMaster() || isAdmin()) {
                result = true;
            } else if (isRoleGreater(note.senderWho)) {
                // A form master needs a non-empty chargeOf: a teacher sender must be in it, and a
                // class note needs every target class in it. With chargeOf [c1, c2], a note to
                // [c1] passes, one to [c1, c3] fails, and an empty target list fails.
                if (isFormMaster()) {
                    if (chargeOf != null && chargeOf.size() > 0) {
                        if (User.isTeacher(note.senderWho)) {
                            // 是否管辖当前老师
                            result = chargeOf.contains(note.senderId);
                        } else {
                            // 给学生班级通知
                            if (note.clsUserIds != null && note.clsUserIds.size() > 0) {
                                result = chargeOf.containsAll(note.clsUserIds);
                            }
                        }
                    }
                } else {
                    // Other higher-role users pass only as teachers in charge of the sender.
                    result = isTeacher() && isChargeOf(note.senderId);
                }
            }
        }

        return result;
    }

    /**
     * Refuses null and draft notes and notes with one image or none, so this check never allows
     * removing the last picture. Sender or operator may then delete; anyone else needs
     * isManagingSchool and a sender found by UserDao with type TYPE_ORG. note.images must be
     * non-null.
     */
    public boolean canDeleteNotePicture(Note note) {
        boolean ret = true;
        if (note == null) {
            ret = false;
        } else if (note.isDraft()) {
            ret = false;
        } else if (note.images.size() <= 1) {
            ret = false;
        } else if ((note.senderId != null && note.senderId.equals(id))
                || (note.operator != null && note.operator.equals(id))) {
            // 自己发送或者是自己处理的
            ret = true;
        } else {
            User sender = UserDao.getUserByID(note.senderId);
            // 二级管理员可以删除医疗通知图片
            if (!isManagingSchool() || sender == null || sender.type != User.TYPE_ORG) {
                ret = false;
            }
        }
        return ret;
    }

    public boolean canRepostNote(Note note) {
        return canPublish() && note != null && note.canRepost();
    }

    public boolean canTopNote(Note note) {

        // Topping needs both the note's own canTop and the shared management rule.
        return note != null && note.canTop() && canManageNote(note);
    }

    public boolean canDisableComment() {
        return isMaster() || isDoctor() || isFormMaster() || isAdmin() || isNurse();
    }

    public boolean canEditStudent() {
        return isMaster() || isAdmin();
    }

    public boolean canEditStaff() {
        return isMaster() || isAdmin();
    }

    public boolean canDeleteUser(User user) {
        // Refuses self and the main master; this.id must be non-null.
        return isManagingSchool() && user != null && !this.id.equals(user.id) && !user.isMainMaster();
    }

    public boolean canResetPassword(User user) {
        // School managers and teachers may reset anyone's password except their own.
        return (isManagingSchool() || isTeacher()) && user != null && !user.id.equals(id);
    }

    /**
     * The comment's author or the note's sender may delete; otherwise a school manager or someone
     * in charge of the note's sender. A comment with a null userId skips straight to that second
     * test.
     */
    public boolean canDeleteComment(Note note, Comment cmt) {
        boolean result = false;
        if (note != null && cmt != null) {
            if (cmt.userId != null && (cmt.userId.equals(id) || note.senderId.equals(id))) {
                result = true;
            } else if (isManagingSchool() || isChargeOf(note.senderId)) {
                result = true;
            }
        }
        return result;
    }

    public boolean canAssignClassForStaff(User user) {
        // user must be non-null; it is dereferenced without a check.
        return isManagingSchool() && (user.isFormMaster() || user.isTeacher());
    }

    public boolean canTransferClass(User user) {
        return isManagingSchool() && user.isKid();
    }

    public boolean canTransferSchool(User user) {
        // HQ managers only, and never for users already from HQ or for the main master.
        return isManagingHq() && user != null && !user.isFromHq && (user.isKid() || (user.isStaff() && !user.isMainMaster()));
    }

    public boolean canShieldNote(Note note) {
        return ((isMaster() || isAdmin() || isFormMaster() || isTeacher()) && note != null && note.canShield());
    }

    public boolean canPublishSchoolNote() {
        return isMaster() || isDoctor() || isNurse() || isAdmin();
    }

    public boolean canPublishGradeNote() {
        return isFormMaster();
    }

    public boolean canPublishWholeScopeNote() {
        // True when either narrower publishing check holds.
        return canPublishSchoolNote() || canPublishGradeNote();
    }

    public boolean canDeleteTopic(Topic topic) {

        // topic must be non-null; forum managers and the topic's author may delete.
        return canManageForum(topic.forumId) || topic.userId.equals(id);
    }

    /**
     * Null arguments give false; the comment's author or the topic's author may delete; anyone
     * else needs canManageForum for the topic's forum.
     */
    public boolean canDeleteTopicComment(Topic topic, TopicComment cmt) {
        boolean ret = false;

        if (topic == null || cmt == null) {
            ret = false;
        } else if (cmt.userId != null && (cmt.userId.equals(this.id) || topic.userId.equals(this.id))) {
            ret = true;
        } else {
            ret = canManageForum(topic.forumId);
        }
        return ret;
    }

    public Profile copy() {
        Profile pro = new Profile();
        ClassMappingUtil.copyMatchingFields(this, pro);
        return pro;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && (o instanceof Profile)) {
            Profile profile = (Profile) o;

            if (((profile.name == null && this.name == null) || (profile.name != null && profile.name.equals(this.name)))
                    && ((profile.birthDay == null && this.birthDay == null) || (profile.birthDay != null && profile.birthDay.equals(this.birthDay)))
                    && ((profile.mobile == null && this.mobile == null) || (profile.mobile != null && profile.mobile.equals(this.mobile)))
                    && ((profile.extMobile == null && this.extMobile == null) || (profile.extMobile != null && profile.extMobile.equals(this.extMobile)))
                    && ((profile.desc == null && this.desc == null) || (profile.desc != null && profile.desc.equals(this.desc)))
                    && ((profile.area == null && this.area == null) || (profile.area != null && profile.area.equals(this.area)))
                    && ((profile.url == null && this.url == null) || (profile.url != null && profile.url.equals(this.url)))
                    && ((profile.email == null && this.email == null) || (profile.email != null && profile.email.equals(this.email)))
                    && ((profile.dadUserId == null && this.dadUserId == null) || (profile.dadUserId != null && profile.dadUserId.equals(this.dadUserId)))
                    && ((profile.momUserId == null && this.momUserId == null) || (profile.momUserId != null && profile.momUserId.equals(this.momUserId)))
                    && this.type == profile.type
                    && this.gender == profile.gender
                    && this.lbs == profile.lbs
                    && this.notificationComment == profile.notificationComment
                    && this.notificationEmotion == profile.notificationEmotion
                    && this.notificationChat == profile.notificationChat
                    && this.notificationYuan == profile.notificationYuan
                    && this.lunar == profile.lunar
                    && this.chatM == profile.chatM
                    && this.chatT == profile.chatT
                    && this.chatC == profile.chatC
                    && this.smsType == profile.smsType
                    && this.allowSmsAll == profile.allowSmsAll
                    && this.smsUtf16Length == profile.smsUtf16Length) {
                result = true;
            }

        }
        return result;
    }

    @Override
    public int hashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(birthDay == null ? 0 : birthDay.getTimeInMillis()).append(mobile).append(extMobile)
                .append(desc).append(area).append(url).append(email).append(type)
                .append(gender).append(lbs).append(notificationComment)
                .append(notificationEmotion).append(notificationChat)
                .append(notificationYuan).append(lunar).append(chatM).append(chatT).append(chatC)
                .append(dadUserId).append(momUserId);
        return sb.toString().hashCode();
    }

    public boolean isChatClassEnabled() {
        return this.chatC == 1;
    }
}
