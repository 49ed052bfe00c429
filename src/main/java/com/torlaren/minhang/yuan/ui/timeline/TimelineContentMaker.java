/*
 * Builds the display text for timeline notes and comments. Each make* method turns the Note, and
 * for comment rows the Comment, into a String or SpannableString with bold or normal StyleSpans.
 * Along the way it records clickable keywords (people, places, the comment or detail link) in
 * keyWordList, which the caller reads through getKeyWordList. buildWith and buildLocation record
 * span ranges in spRcderList relative to their own strings; the make* methods then shift those
 * ranges by mainLength, withLength or locationLength once the pieces are joined, and remove the
 * entries they consume. Both lists grow with every call, so a builder method run twice on one
 * instance adds its keywords and spans twice, and makeThought depends on the fields set by a
 * preceding makeThoughtContent call.
 */
package com.torlaren.minhang.yuan.ui.timeline;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.MedalDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.URLSpanUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimelineContentMaker {

    /**
     * Measured once, from the paint of the first TextView passed to preProcessAboutString; a value
     * below 1 means not yet measured. Being static, they are shared by every instance, so later
     * labels with another text size reuse the first measurement.
     */
    public static float singleCharWidth = 0;
    public static float separatorWidth = 0;

    /**
     * Bold ranges, start inclusive and end exclusive, recorded by the builders. Positions are
     * relative to the segment that produced them. When locationLength is positive, the span
     * methods treat the last entry as the location span, because buildLocation runs after
     * buildWith wherever both are used for text.
     */
    public List<SpanRecorder> spRcderList;
    /**
     * Linkable words for the caller, in the order the builder methods added them.
     */
    public List<KeyWordWrapper> keyWordList;
    
    /**
     * Span record
     */
    public class SpanRecorder{
        public int startPos;
        public int endPos;
        
        public SpanRecorder(int startPos, int endPos) {
            this.startPos = startPos;
            this.endPos = endPos;
        }
        
    }

    /**
     * Key-word wrapper
     */
    public static class KeyWordWrapper {
        /**
         * Values stored in KeyWordWrapper.type; they decide what params holds: a user id for
         * people and medals, a geo URI for places, a note id for the comment, meeting, survey and
         * unsupported kinds.
         */
        public static final int KEY_WORD_PEOPLE = 0;
        public static final int KEY_WORD_PLACE = 1;
        public static final int KEY_WORD_COMMENT = 2;
        public static final int KEY_WORD_MEDALIING = 3;
        public static final int KEY_WORD_BIRTHDAY = 4;
        public static final int KEY_WORD_MEETING = 5;
        public static final int KEY_WORD_SURVEY = 6;
        public static final int KEY_WORD_UNSUPPORT = 7;

        public String showWord;
        public int type;
        public String params;

        public KeyWordWrapper(String showWord, int type, String params) {
            this.showWord = showWord;
            this.type = type;
            this.params = params;
        }
    }

    public Note note;
    public Resources res;
    /**
     * Length of the location segment; it includes the trailing space in makeThoughtContent and
     * makeCommentForMixedNoteForContent but not in makeWithMain or makeAtMain. The span methods
     * only test whether it is above 0 before taking the last recorded span as the location.
     */
    public int locationLength;
    /**
     * Length of the with/location splitter plus the space placed before it.
     */
    public int spliteLength;
    /**
     * Overwritten by buildWith, makeAddUser and the comment builders, so it holds the most
     * recently looked-up name.
     */
    private String userName;
    /**
     * Offset of the location segment past the with-string: the with-string length in makeWithMain,
     * that length plus one in the content builders. In makeAddUser it holds only the last added
     * name's length.
     */
    public int withLength;
    private boolean isNeedNotCommentItem = false;
    /**
     * Length of the text that comes before the with-string (main text or "name: header", plus any
     * splitter); the span methods add it to the positions recorded by buildWith and buildLocation.
     */
    public int mainLength;
    public Comment cmt;
    /**
     * Label for every KEY_WORD_COMMENT and similar note-level keyword, picked in the constructor
     * from whether the note allows comments.
     */
    public int cmtOrDetailResId;

    public TimelineContentMaker(Note note, Resources res,Comment cmt) {
        this.note = note;
        this.res = res;
        this.cmt = cmt;
        if (this.note.isCommentEnabled) {
            cmtOrDetailResId = R.string.dialog_comment_tip;
        }else{
            cmtOrDetailResId = R.string.dialog_detail_tip;
        }
        spRcderList = new ArrayList<TimelineContentMaker.SpanRecorder>();
        keyWordList = new ArrayList<TimelineContentMaker.KeyWordWrapper>();
    }
    
    /**
     * Only makeWithMain and makeAtMain read this flag; when true they skip adding the comment
     * keyword.
     */
    public void setNotShowCommentItem(boolean isNotShowComment){
        isNeedNotCommentItem = isNotShowComment;
    }

    /**
     * Ref type 3 selects the sleep wording and every other type the wake-up wording. With a
     * location, the text before the first comma is inserted and bolded, and a place keyword is
     * added; without one, the plain wording is used and the comment keyword is added instead.
     */
    public SpannableString makeWakeOrSleepMain() {
        String location = null;
        SpannableString spStr = null;
        if (note.atName != null && note.atName.length() > 0) {
            location = new String(note.atName);
        }
        if (location != null) {
            KeyWordWrapper kww = getLocationKeyword(note);
            if (kww != null) {
                keyWordList.add(kww);
            }
            String formatStr = null;
            switch (note.getRefType()) {
            case 3:
                formatStr = res.getString(R.string.sleep_tip_with_loc);
                break;
            default:
                formatStr = res.getString(R.string.wake_up_tip_with_loc);
                break;
            }
            // The first "%" marks where the formatted location begins, so it is also the bold
            // span's start, provided no earlier text in the format string changes length.
            int pos = formatStr.indexOf("%");
            // Only the part before the first comma is shown, e.g. atName "Park,City" prints
            // "Park", and the bold span runs four characters from pos.
            if(location.indexOf(",") != -1){
                String strs[] = location.split(",");
                location = strs[0];
            }
            spStr = new SpannableString(String.format(formatStr, location));
            spStr.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + location.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String formatStr = null;
            switch (note.getRefType()) {
            case 3:
                formatStr = res.getString(R.string.sleep_tip);
                break;
            default:
                formatStr = res.getString(R.string.wake_up_tip);
                break;
            }
            spStr = new SpannableString(formatStr);
            keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                    KeyWordWrapper.KEY_WORD_COMMENT, note.id));
        }
        return spStr;
    }

    /**
     * Never returns null: with no atName it gives a placeholder place keyword. Locale.US keeps a
     * dot as the decimal mark, so latitude 31.2 and longitude 121.5 give
     * "geo:31.200000,121.500000?q=" followed by the full atName.
     */
    private KeyWordWrapper getLocationKeyword(Note note) {
        KeyWordWrapper wrapper;
        if (note.atName != null && note.atName.length() > 0) {
            String paramShow = new String(note.atName);
            String paramLoc = String.format(Locale.US, "geo:%f,%f?q=%s", note.latitude,
                    note.longtitude, note.atName);
            wrapper = new KeyWordWrapper(paramShow, KeyWordWrapper.KEY_WORD_PLACE, paramLoc);
        } else {
            wrapper = new KeyWordWrapper("null", KeyWordWrapper.KEY_WORD_PLACE, "geo:0,0");
        }
        return wrapper;
    }

    /**
     * The time comes from formatTime; the detail is appended after the dot separator only when it
     * is non-empty.
     */
    public String makeWakeOrSleepSub() {
        Calendar cal = note.getRealCreateAtTime();
        String time = formatTime(cal);
        StringBuilder strBuilder = new StringBuilder(time);
        if (note.detail != null && note.detail.length() > 0) {
            strBuilder.append(res.getString(R.string.chinese_dot));
            strBuilder.append(note.detail);
        }
        return strBuilder.toString();
    }

    /**
     * Adds people keywords for the sender and for the operator, skipping whichever equals the
     * current profile's id; nothing is added when there is no current profile.
     */
    public void makeOrgIconListeners() {
        Profile pf = ProfileDao.getCurrent();
        if (note != null && pf != null) {
            if (note.senderId != null && !note.senderId.equals(pf.id)) {
                String nameOrg = UserDao.getUserNameById(note.senderId);
                keyWordList.add(new KeyWordWrapper(nameOrg, KeyWordWrapper.KEY_WORD_PEOPLE, note.senderId));
            }
            if (note.operator != null && note.operator.length() > 0) {
                if (!note.operator.equals(pf.id)) {
                    String operatorName = UserDao.getUserNameById(note.operator);
                    keyWordList.add(new KeyWordWrapper(operatorName, KeyWordWrapper.KEY_WORD_PEOPLE,
                            note.operator));
                }
            }
        }
    }

    /**
     * Lays out the with-string first, then a space and the location. buildWith runs before
     * buildLocation, so the location span is the last recorded entry and has to move past the
     * with-string and the joining space.
     */
    public SpannableString makeWithMain() {
        SpannableString spanStr = null;
        String withStr = buildWith();
        // A missing with-string becomes empty so the concatenation below still yields "
        // <location>" and the offset of 1 still lands on the location.
        if (withStr == null) withStr = "";
        String all = withStr;
        withLength = withStr.length();
        String locStr = buildLocation();
        if (isNeedNotCommentItem == false) {
            keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                    KeyWordWrapper.KEY_WORD_COMMENT, note.id));
        }
        if (locStr != null) {
            locationLength = locStr.length();
        }
        if (locStr != null) {
            all = all + " " + locStr;
        }
        spanStr = new SpannableString(all);
        if (spRcderList.size() > 0) {
            if (locationLength > 0) {
                SpanRecorder spR = spRcderList.get(spRcderList.size() - 1);
                // Example: "with Ann" (8 chars) plus " at Park" gives "with Ann at Park"; the
                // location span 3..7 inside "at Park" shifts by 9 to 12..16, which covers "Park".
                int offSet = withLength + 1;
                // An out-of-range setSpan throws; the exception is swallowed, so the text comes
                // back without that bold span.
                try {
                    spanStr.setSpan(new StyleSpan(Typeface.BOLD), spR.startPos + offSet, spR.endPos
                            + offSet, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                }
                spRcderList.remove(spR);
            }
        }
        // The remaining entries are with-name spans, already relative to index 0 because the
        // with-string starts the text.
        if (spRcderList.size() > 0) {
            for (SpanRecorder spanR : spRcderList) {
                spanStr.setSpan(new StyleSpan(Typeface.BOLD), spanR.startPos, spanR.endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanStr;
    }

    /**
     * Returns null, not an empty string, when the note has no detail.
     */
    public String makeWithSub() {
        String sub = null;
        if (note.detail != null && note.detail.length() > 0) {
            sub = note.detail;
        }
        return sub;
    }

    /**
     * Puts the location first and the with-string after it. Returns null when the note has
     * neither, since all then stays null.
     */
    public SpannableString makeAtMain() {
        String withStr = buildWith();
        String locStr = buildLocation();
        String all = null;
        if (isNeedNotCommentItem == false) {
            keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                    KeyWordWrapper.KEY_WORD_COMMENT, note.id));
        }
        if (locStr != null) {
            locationLength = locStr.length();
        }
        all = locStr;
        if (withStr != null) {
            all = all != null ? all + " " + withStr : withStr;
        }
        SpannableString spanStr = null;
        if (all != null && all.length() >= 0) {
            spanStr = new SpannableString(all);
            if (spRcderList.size() > 0) {
                if (locationLength > 0) {
                    // The location span is the last entry, and it needs no shift because the
                    // location starts the text.
                    SpanRecorder spR = spRcderList.get(spRcderList.size() - 1);
                    try {
                        spanStr.setSpan(new StyleSpan(Typeface.BOLD), spR.startPos, spR.endPos,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                    }
                    spRcderList.remove(spR);
                }
            }
            if (spRcderList.size() > 0) {
                // With-name spans move past the location and the joining space; with no location
                // they stay in place.
                int offSet = locStr != null ? locationLength + 1 : 0;
                for (SpanRecorder spanR : spRcderList) {
                    spanStr.setSpan(new StyleSpan(Typeface.BOLD),
                            spanR.startPos + offSet, spanR.endPos + offSet,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spanStr;
    }

    public String makeAtSub() {
        String sub = null;
        if (note.detail != null && note.detail.length() > 0) {
            sub = note.detail;
        }
        return sub;
    }

    /**
     * Shows the arrival wording, a space and the part of atName before the first comma, bolding
     * that part. atName must be non-null, since split is called on it directly. The place keyword
     * shows the trimmed name while its geo URI carries the full atName.
     */
    public SpannableString makeDistanceMain() {
        int offSet = res.getString(R.string.arrive_in).length() + 1;
        String strs[] = note.atName.split(",");
        // Example: a 6-character arrive_in string and atName "Park,City" give offSet 7 and length
        // 11, which bolds "Park".
        int length = res.getString(R.string.arrive_in).length() + 1 + strs[0].length();
        String paramLoc = String.format(Locale.US, "geo:%f,%f?q=%s", note.latitude, note.longtitude,
                note.atName);
        SpannableString spStr = new SpannableString(res.getString(R.string.arrive_in) + " "
                + strs[0]);
        spStr.setSpan(new StyleSpan(Typeface.BOLD), offSet, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        keyWordList.add(new KeyWordWrapper(strs[0], KeyWordWrapper.KEY_WORD_PLACE, paramLoc));
        return spStr;
    }

    public String makeDistanceSub() {
        Calendar cal = note.getRealCreateAtTime();
        String time = formatTime(cal);
        return time;
    }

    /**
     * Joins at most three medal names, each followed by the splitter, then deletes the last
     * character. That removes the trailing splitter when the splitter is one character long; an
     * empty medalList makes deleteCharAt(-1) throw.
     */
    private String buildMedalingText() {
        int i = 0;
        StringBuilder strBuilder = new StringBuilder();
        String splitter = res.getString(R.string.common_item_splitter);
        for (String str : note.medalList) {
            if (i == 3) {
                break;
            }
            Medal medal = MedalDao.getMedalById(str);
            strBuilder.append(medal.name).append(splitter);
            i++;
        }
        strBuilder.deleteCharAt(strBuilder.length() - 1);
        return strBuilder.toString();
    }
    
    /**
     * 获得并记录勋章String
     */
    public String makeMedaingForDeail() {
        String prefix;
        String usrId = new String(note.with.get(0).id);
        // The first with-user is the medal's recipient; when that is also the sender, the self
        // format takes only the medal text, otherwise the name and then the medal text.
        boolean isSelf = usrId.equals(note.senderId);

        if (isSelf) {
            prefix = res.getString(R.string.medaling_format_self);
        } else {
            prefix = res.getString(R.string.medaling_format);
        }

        String usrName = UserDao.getUserNameAndMemoNameById(usrId);
        String s = isSelf ? String.format(prefix, buildMedalingText()) : String.format(prefix,
                usrName, buildMedalingText());

        // The medal keyword carries the recipient's display name and user id.
        keyWordList.add(new KeyWordWrapper(usrName, KeyWordWrapper.KEY_WORD_MEDALIING, usrId));

        return s;
    }

    public SpannableString makeMedaling() {
        String prefix;
        String usrId = new String(note.with.get(0).id);
        boolean isSelf = usrId.equals(note.senderId);

        if (isSelf) {
            prefix = res.getString(R.string.medaling_format_self);
        } else {
            prefix = res.getString(R.string.medaling_format);
        }
        // For the non-self format, the bold span starts at the first "%" and runs for the user
        // name's length.
        int i = prefix.indexOf("%");
        // The recipient's name is looked up with its memo name, and the same string feeds the
        // text, the keyword and the span length.
        String usrName = UserDao.getUserNameAndMemoNameById(usrId);
        String s = isSelf ? String.format(prefix, buildMedalingText()) : String.format(prefix,
                usrName, buildMedalingText());

        keyWordList.add(new KeyWordWrapper(usrName, KeyWordWrapper.KEY_WORD_MEDALIING, usrId));
        SpannableString spanStr = new SpannableString(s);
        if (!isSelf) {
            spanStr.setSpan(new StyleSpan(Typeface.BOLD), i, usrName.length() + i,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    /**
     * Inserts the sender's name at the first "%" of the join format and bolds exactly that many
     * characters from there; the comment keyword is added as well.
     */
    public SpannableString makeJoinHztMain() {
        String contentFmt;
        String userName = UserDao.getUserNameById(note.senderId);
        int nameLen = userName.length();
        contentFmt = res.getString(R.string.activity_join_kids_app);
        int nameIndex = contentFmt.indexOf("%");

        SpannableString spanStr = new SpannableString(String.format(contentFmt, userName));

        spanStr.setSpan(new StyleSpan(Typeface.BOLD), nameIndex, nameIndex + nameLen,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                KeyWordWrapper.KEY_WORD_COMMENT, note.id));

        return spanStr;
    }

    public String makeJoinHztSub() {
        Calendar cal = note.getRealCreateAtTime();
        Date date = cal.getTime();
        // Formats the note's real creation time as year-month-day using the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String onStr = res.getString(R.string.common_on) + " " + sdf.format(date);
        return onStr;
    }

    public String makeChangeCover() {
        // The people keyword here uses the sender id itself as the shown word, not a looked-up
        // name.
        keyWordList.add(new KeyWordWrapper(note.senderId, KeyWordWrapper.KEY_WORD_PEOPLE,
                note.senderId));
        return res.getString(R.string.change_cover);
    }

    public SpannableString makeJoinOrg() {
        String string;
        User org = UserDao.getUserByID(note.senderId);
        // A grade-type organisation selects the grade wording, any other type the class wording.
        if (org.orgType == User.ORG_TYPE_GRADE) {
            string = res.getString(R.string.join_grade_format);
        } else {
            string = res.getString(R.string.join_class_format);
        }
        // The first "%" is where the joined user's name is inserted, so the first bold span starts
        // there.
        int i = string.indexOf("%");
        String usrId = new String(note.with.get(0).id);
        String usrName = UserDao.getUserNameById(usrId);
        keyWordList.add(new KeyWordWrapper(usrName, KeyWordWrapper.KEY_WORD_PEOPLE, usrId));
        // The format takes the first with-user's name and then the organisation's memo name.
        String all = String.format(string, usrName, org.getMemoName());
        SpannableString spanStr = new SpannableString(all);
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), i, usrName.length() + i,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.indexOf("%", usrName.length() + i);
        int start =  usrName.length() + 5;
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), start, 
                start + org.getMemoName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * isOrg picks the organisation wording; the first with-user's name with memo name is inserted
     * at the first "%" and bolded for its length.
     */
    public SpannableString makeBeFriends(boolean isOrg) {
        String string;
        if (isOrg) {
            string = res.getString(R.string.be_friends_to_org);
        } else {
            string = res.getString(R.string.be_friends);
        }
        int i = string.indexOf("%");
        String usrId = new String(note.with.get(0).id);
        String usrName = UserDao.getUserNameAndMemoNameById(usrId);
        String all = String.format(string, usrName);
        keyWordList.add(new KeyWordWrapper(usrName, KeyWordWrapper.KEY_WORD_PEOPLE, usrId));
        SpannableString spanStr = new SpannableString(all);
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), i, usrName.length() + i,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * Bolds the full atName after the place prefix and a space; unlike buildLocation, the text is
     * not cut at a comma. atName must be non-null because its length is read first.
     */
    public SpannableString makeApiPlace() {
        int offSet = res.getString(R.string.common_be_place).length() + 1;
        int length = offSet + note.atName.length();
        SpannableString spanStr = new SpannableString(res.getString(R.string.common_be_place) + " "
                + note.atName);
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), offSet, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        KeyWordWrapper wrapper = getLocationKeyword(note);
        if (wrapper != null) {
            keyWordList.add(wrapper);
        }
        return spanStr;
    }

    /**
     * Builds "prefix name1,name2<suffix>name3", with a bare comma between names. Only users
     * flagged isVella are looked up, bolded and added as keywords; the rest show their raw id.
     * position always points at the start of the next entry in the builder.
     */
    public SpannableString makeAddUser(boolean isOrg) {
        String prefix = null;
        if (isOrg) {
            prefix = res.getString(R.string.add_org_invite);
        } else {
            prefix = res.getString(R.string.add_friend_invite);
        }
        // Example: prefix "Add", names Ann, Bo and Cy, and suffix " and " give spans 4..7, 8..10
        // and 15..17 in "Add Ann,Bo and Cy".
        int position = prefix.length() + 1;
        int count = note.with.size();
        List<Note.WithUser> withList = note.with;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(prefix + " ");
        for (int i = 0; i < count; i++) {
            Note.WithUser withUser = withList.get(i);
            if (withUser.isVella) {
                userName = UserDao.getUserNameAndMemoNameById(withUser.id);
                strBuilder.append(userName).append(",");
                withLength = userName.length();
                spRcderList.add(new SpanRecorder(position, position + withLength));
                position += withLength + 1;
                keyWordList.add(new KeyWordWrapper(userName, KeyWordWrapper.KEY_WORD_PEOPLE, withUser.id));
            } else {
                strBuilder.append(withUser.id).append(",");
                position += withUser.id.length() + 1;
            }
            // Before the last entry, the trailing comma is swapped for last_with_suffix and
            // position moves back one and forward by the suffix length. A single user never hits
            // this branch because count - 2 is -1.
            if (i == count - 2) {
                strBuilder.deleteCharAt(strBuilder.length() - 1);
                position -= 1;
                strBuilder.append(res.getString(R.string.last_with_suffix));
                position += res.getString(R.string.last_with_suffix).length();
            }
            // The last entry's comma is dropped; position is not updated because nothing follows.
            if (i == count - 1) {
                strBuilder.deleteCharAt(strBuilder.length() - 1);
            }
        }
        // Every recorded range in spRcderList is applied here without an offset, since the
        // positions were counted from the start of this string.
        SpannableString spanStr = new SpannableString(strBuilder.toString());
        for (SpanRecorder spanR : spRcderList) {
            spanStr.setSpan(new StyleSpan(Typeface.BOLD), spanR.startPos, spanR.endPos,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    /**
     * Produces the plain text that makeThought then styles; call this first on the same instance,
     * because it sets mainLength, withLength and locationLength. Note type 18 shows the repost
     * text, or a default tip when it is empty; ref type 17 shows no main text; other notes show
     * the text, falling back to voicePath.
     */
    public String makeThoughtContent() {
        StringBuilder strBuilder = new StringBuilder();
        if (note.noteType == 18) {
            String repostText;
            if (note.repostText != null && note.repostText.length() > 0) {
                repostText = note.repostText;
            } else {
                repostText = res.getString(R.string.repost_tips);
            }
            // 内容text定位
            mainLength = repostText.length();
            strBuilder.append(repostText);
        }else if(note.getRefType() == 17){
            //nothing
        } else {
            if (note.text != null && note.text.length() > 0) {
                // 内容text定位
                mainLength = note.text.length();
                strBuilder.append(note.text);
            } else if (note.voicePath != null && note.voicePath.length() > 0) {
                mainLength = note.voicePath.length();
                strBuilder.append(note.voicePath);
            }
        }
        String s;
        // Unsupported notes get an unsupported keyword and only the main text, with no with or
        // location parts.
        if (note.unsupportedType()) {
            keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                    KeyWordWrapper.KEY_WORD_UNSUPPORT, note.id));
            s = strBuilder.toString();
        } else {
            // buildWith runs before buildLocation so that the location span is the last entry in
            // spRcderList, which makeThought relies on.
            String withString = buildWith();
            String locationString = buildLocation();
            keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                    KeyWordWrapper.KEY_WORD_COMMENT, note.id));
            // The splitter goes in with a leading space but no trailing one, so the with-string
            // starts right at mainLength.
            if (withString != null||locationString!=null) {
                String str = res.getString(R.string.with_splitter);
                strBuilder.append(" ").append(str);
                // 和地点分隔符定位
                spliteLength = str.length() + 1;
                // Example: text "Hi" and a one-character splitter give "Hi" + " " + splitter, so
                // mainLength becomes 2 + 2 = 4.
                mainLength = mainLength + spliteLength;
            }
            if (withString != null) {
                // 友点定位
                withLength = withString.length() + 1;
                strBuilder.append(withString).append(" ");
            }
            // Each segment is followed by a space, which is why withLength and locationLength add
            // 1 to the segment length.
            if (locationString != null) {
                // 地点定位
                locationLength = locationString.length() + 1;
                strBuilder.append(locationString).append(" ");
            }
            s = strBuilder.toString();
        }
        return s;
    }

    /**
     * Styles content from makeThoughtContent: EmotionManager builds the spannable, then the
     * recorded with and location ranges are shifted into place. Unsupported notes get the content
     * back with no styling, and empty content gives an empty spannable.
     */
    public SpannableString makeThought(String content, float textSize) {
        SpannableString spStr = null;
        if (note.unsupportedType()) {
            spStr = new SpannableString(content);
        } else {
            spStr = new SpannableString("");
            if (content != null && content.length() > 0) {
                spStr = EmotionManager.buildExpression(content, textSize);
                if (spRcderList.size() > 0) {
                    if (locationLength > 0) {
                        SpanRecorder spR = spRcderList.get(spRcderList.size() - 1);
                        // The location follows the main text and the with-string with its space.
                        // Example: "Hi —with Ann at Park " has mainLength 4 and withLength 9, so
                        // the span 3..7 inside "at Park" lands at 16..20, covering "Park".
                        int startPosLocal = mainLength + withLength;
                        try {
                            spStr.setSpan(new StyleSpan(Typeface.BOLD), spR.startPos
                                    + startPosLocal, spR.endPos + startPosLocal,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.getCause();
                            e.printStackTrace();
                        }
                        // The location span is removed once applied so the loop below handles only
                        // with-name spans.
                        spRcderList.remove(spR);
                    }
                }
                if (spRcderList.size() > 0) {
                    for (SpanRecorder spanR : spRcderList) {
                        // With-name spans were counted from the start of the with-string, which
                        // begins right after mainLength characters.
                        int offSet = mainLength;
                        spStr.setSpan(new StyleSpan(Typeface.BOLD), spanR.startPos + offSet,
                                spanR.endPos + offSet, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return spStr;
    }

    /**
     * Builds a comment line for a note with mixed content. Voice comments without repost text skip
     * the "name: header" part entirely. The name span is recorded first, at index 0, because
     * makeCommentForMixedNote takes entry 0 as the name.
     */
    public String makeCommentForMixedNoteForContent() {
        StringBuilder strBuilder = new StringBuilder();
        // The header is the repost text when present, otherwise the comment text.
        if (cmt.type != Comment.TYPE_VOICE || cmt.repostText != null) {
            String header;
            if (cmt.repostText != null) {
                header = cmt.repostText;
            } else {
                header = cmt.text;
            }
            userName = UserDao.getUserNameById(cmt.userId);
            int nameLength = userName.length();
            spRcderList.add(new SpanRecorder(0, nameLength));
            if (header != null
                    && (cmt.type == Comment.TYPE_TEXT || cmt.type == Comment.TYPE_REPOST || cmt.repostText != null)) {
                strBuilder.append(userName + ": " + header);
            } else if (header != null || note.voicePath != null && note.voicePath.length() > 0) {

                if (cmt.type == Comment.TYPE_VOICE) {
                    strBuilder.append(userName + ": " + res.getString(R.string.common_voice_note));
                } else {
                    strBuilder.append(userName + ": ");
                }
            } else {
                strBuilder.append(userName + ": ");
            }

            // mainLength counts the name, the ": " separator and the header, so with and location
            // spans that follow can be offset by it.
            if (header != null) {
                mainLength = nameLength + 2 + header.length();
            } else if (header != null || note.voicePath != null && note.voicePath.length() > 0) {

                if (cmt.type == Comment.TYPE_VOICE) {
                    mainLength = nameLength + 2 + 4;
                    spRcderList.add(new SpanRecorder(nameLength + 2, mainLength));
                } else {
                    mainLength = nameLength + 2;
                }
            } else {
                mainLength = nameLength + 2;
            }
        }

        String withStr;
        // With and location are included unless the note's entry is 2 or 3; ref types 2 and 10
        // always include them. The same test decides both parts.
        if (note.entry != 3 && note.entry != 2 || note.getRefType() == 2 || note.getRefType() == 10) {
            withStr = buildWith();
        } else {
            withStr = null;
        }
        String locStr;
        if (note.entry != 3 && note.entry != 2 || note.getRefType() == 2 || note.getRefType() == 10) {
            locStr = buildLocation();
        } else {
            locStr = null;
        }
        keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                KeyWordWrapper.KEY_WORD_COMMENT, note.id));

        // The splitter is added only when the comment has non-empty text and there is a with or
        // location part after it.
        if (cmt.text != null && cmt.text.length() > 0) {
            if ((withStr != null || locStr != null)) {
                String str = res.getString(R.string.with_splitter);
                strBuilder.append(" ").append(str);
                spliteLength = str.length() + 1;
                mainLength += spliteLength;
            }
        }
        if (withStr != null) {
            withLength = withStr.length() + 1;
            strBuilder.append(withStr).append(" ");
        }
        if (locStr != null) {
            locationLength = locStr.length() + 1;
            strBuilder.append(locStr).append(" ");
        }
        // The about list, if any, is appended last and carries no recorded spans.
        if (note.aboutList != null && note.aboutList.size() > 0) {
            String aboutListString = getAboutListString();
            strBuilder.append(aboutListString);
        }
        return strBuilder.toString();
    }

    /**
     * The commenter's name gets a NORMAL style span rather than bold and is then removed from the
     * list. The last entry is taken as the location when locationLength is positive; it is offset
     * past mainLength and withLength, and everything else is offset by mainLength.
     */
    public SpannableString makeCommentForMixedNote(float textSize) {
        SpannableString spStr;
        String content = makeCommentForMixedNoteForContent();
        spStr = EmotionManager.buildExpression(content, textSize);
        if (cmt.type != Comment.TYPE_VOICE || cmt.repostText != null) {
            SpanRecorder nameSpan = spRcderList.get(0);
            spStr.setSpan(new StyleSpan(Typeface.NORMAL), nameSpan.startPos, nameSpan.endPos,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spRcderList.remove(nameSpan);
        }
        if (spRcderList.size() > 0) {
            if (locationLength > 0) {
                SpanRecorder spR = spRcderList.get(spRcderList.size() - 1);
                int offSet = mainLength + withLength;
                try {
                    spStr.setSpan(new StyleSpan(Typeface.BOLD), spR.startPos + offSet, spR.endPos
                            + offSet, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                }
                spRcderList.remove(spR);
            }
        }
        if (spRcderList.size() > 0) {
            int offSet = mainLength;
            for (SpanRecorder spanR : spRcderList) {
                spStr.setSpan(new StyleSpan(Typeface.BOLD), spanR.startPos + offSet, spanR.endPos
                        + offSet, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spStr;
    }

    private boolean isAboutListNotEmpty(List aboutList) {
        return aboutList != null && aboutList.size() > 0;
    }

    /**
     * Fits the about-list names into maxPxSize pixels, measured with the TextView's paint. Before
     * adding each name it reserves room for a suffix that ends with the total count. When the next
     * name, its separator and the suffix would overflow, it keeps as many leading characters as
     * singleCharWidth allows, adds the suffix and stops.
     */
    private String preProcessAboutString(TextView tv, int maxLen, int maxPxSize, boolean isTeacher,
            boolean isToTeacher) {

        StringBuilder strBuilder = new StringBuilder();
        int usedCount = 0;
        float usedWidth = 0;

        if (note.aboutList != null && note.aboutList.size() > 0) {
            TextPaint tp = tv.getPaint();

            int maxCount = note.aboutList.size();
            String separator = "、";
            if (singleCharWidth < 1) {
                singleCharWidth = tp.measureText("测");
                separatorWidth = tp.measureText(separator);
            }
            // The suffix wording depends on isTeacher, then isToTeacher, and embeds the total
            // number of ids in aboutList.
            String suffixStr = "…等" + note.aboutList.size() + (isTeacher ? "人" : isToTeacher ? "个班老师" : "个班师生");
            float width = tp.measureText(suffixStr);
            LogUtils.e("aaaa-- suffixStr:" + suffixStr + " width:" + width);

            for (final String id : note.aboutList) {
                String name = UserDao.getUserNameById(id);             
                int nameLength = name.length();
                float nameWidth = tp.measureText(name);

                // The separator width is counted only when some name is already placed.
                float prefixWidth = usedWidth + ((maxCount > 1 && usedCount > 0) ? separatorWidth : 0);
                LogUtils.e("aaaa-- name:" + name + " width:" + nameWidth);
                LogUtils.e("aaaa-- prefix:" + strBuilder.toString()
                        + ((maxCount > 1 && usedCount > 0) ? separator : "") + " Width:"
                        + prefixWidth);
                float totalWidth = prefixWidth + nameWidth + width;
                String appendStr;
                if (totalWidth > maxPxSize) {
                    // cut the name so that the "…等N…" suffix still fits
                    float needWidth = maxPxSize - usedWidth - (maxCount > 1 && usedCount > 0  ? separatorWidth : 0) - width;
                    // Example: maxPxSize 200, usedWidth 130, separator 10 and suffix 40 leave 20
                    // px; with a 15 px sample character, needCount is 1, so one character of the
                    // name is kept. A zero or negative needCount keeps none.
                    int needCount = (int) (needWidth / singleCharWidth);
                    if (needCount > 0) {
                        appendStr = name.substring(0, needCount);
                    } else {
                        appendStr = "";
                    }
                    LogUtils.e("aaaa-- needWidth:" + needWidth + " needCount: " + needCount
                            + " appendStr:" + appendStr);
                    strBuilder.append((maxCount > 1 && usedCount > 0  ? separator : "") + appendStr
                            + suffixStr);

                    break;
                } else {
                    // A name that fits is appended and its width, plus any separator, is added to
                    // usedWidth.
                    strBuilder.append((usedCount > 0 ? separator : "") + name);
                    usedWidth += (usedCount > 0 ? separatorWidth : 0) + nameWidth;
                    usedCount++;
                }
            }
            // The closing word is added only when every name fit and the viewer is not a teacher.
            if (!isTeacher && usedCount > 0 && usedCount == note.aboutList.size()) {
                strBuilder.append(isToTeacher ? "老师" : "师生");
            }
        }
        LogUtils.e("aaaa-- final:"+strBuilder.toString());
        return strBuilder.toString();
    }
    
    /**
     * Picks the audience label by role: master, nurse or admin see the fitted list (aimed at
     * teachers when there is no operator) or a fixed all-group label chosen by operator. Teachers
     * see the fitted list or the sender's name; parents get a fixed label chosen by isSecret and
     * whether aboutList has entries. Any other role keeps the default label.
     */
    public String getFormatedAboutListString(final Profile profile, int maxCount, int maxWidth, TextView label) {
        String result = "未知";

        if (profile.isMaster() || profile.isNurse() || profile.isAdmin()) {
            if (isAboutListNotEmpty(note.aboutList)) {
                result = preProcessAboutString(label, maxCount, maxWidth, profile.isTeacher(),
                        !TextUtils.isEmpty(note.operator) ? false : true);
            } else {
                if (!TextUtils.isEmpty(note.operator)) {
                    result = "全体师生";
                } else {
                    result = "全体教师";
                }
            }
        } else if (profile.isTeacher()) {

            if (isAboutListNotEmpty(note.aboutList)) {
                result = preProcessAboutString(label, maxCount, maxWidth, profile.isTeacher(), false);
            } else {
                result = UserDao.getUserNameById(note.senderId);
            }
        } else if (profile.isParent()) {

            if (note.isSecret) {
                result = "自己";
            } else if (isAboutListNotEmpty(note.aboutList)) {
                result = "班级";
            }else{
                result = "好友";
            }
        }
        return result;
    }

    /**
     * Returns about_suffix followed by the names, each followed by ", ". The delete removes the
     * last comma but keeps the final space, so two names give "A, B ". A null or empty list gives
     * "".
     */
    public String getAboutListString() {
        StringBuilder strBuilder = new StringBuilder();
        if (note.aboutList != null && note.aboutList.size() > 0) {
            strBuilder.append(res.getString(R.string.about_suffix));
            for (String id : note.aboutList) {
                String name = UserDao.getUserNameById(id);
                strBuilder.append(name + ", ");
            }
            // The delete range ends one before the end, which is why the final space stays.
            strBuilder.delete(strBuilder.length() - 2, strBuilder.length() - 1);
        }

        return strBuilder.toString();
    }

    /**
     * Builds an ordinary comment line "name: text", or "name<reply>replyName: text" for replies.
     * It records the name span at entry 0 and the reply-name span at entry 1 for
     * makeCommentOrdinary. The comment keyword is always added, and voice comments contribute no
     * name text.
     */
    public String makeCommentOrdinaryContent(int index) {
        StringBuilder strBuilder = new StringBuilder();
        if (cmt.type != Comment.TYPE_VOICE) {
            userName = UserDao.getUserNameById(cmt.userId);
            int nameLength = userName.length();
            spRcderList.add(new SpanRecorder(0, nameLength));
            if (cmt.replyUserId != null) {
                String replyName = UserDao.getUserNameById(cmt.replyUserId);
                // The reply name starts right after the commenter's name and the reply wording,
                // matching the text built below.
                int start = nameLength + res.getString(R.string.comment_reply).length();
                int end = start + replyName.length();
                spRcderList.add(new SpanRecorder(start, end));
            }
            if (cmt.text != null && cmt.text.length() > 0) {
                if (cmt.type == Comment.TYPE_TEXT) {

                    if (cmt.replyUserId != null && cmt.replyUserId.length() > 0) {
                        strBuilder.append(userName + res.getString(R.string.comment_reply)
                                + UserDao.getUserNameById(cmt.replyUserId) + ": " + cmt.text);
                    } else {
                        strBuilder.append(userName + ": " + cmt.text);
                    }
                }
            } else if ((cmt.text != null && cmt.text.length() > 0)
                    || (note.voicePath != null && note.voicePath.length() > 0)) {
                if (cmt.type == Comment.TYPE_VOICE) {

                    strBuilder.append(userName + ": " + res.getString(R.string.common_voice_note));
                    spRcderList.add(new SpanRecorder(nameLength + 2, nameLength + 6));
                }
            }
            // When the cases above added nothing (non-text types, or empty text), the same layout
            // is used with the text, or an empty string.
            if (strBuilder.length() == 0) {
                String text = cmt.text != null ? cmt.text : "";
                if (cmt.replyUserId != null && cmt.replyUserId.length() > 0) {
                    strBuilder.append(userName + res.getString(R.string.comment_reply)
                            + UserDao.getUserNameById(cmt.replyUserId) + ": " + text);
                } else {
                    strBuilder.append(userName + ": " + text);
                }
            }
        }

        keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                KeyWordWrapper.KEY_WORD_COMMENT, note.id));

        // Only the first comment (index 0) carries the about list, and only for entry 2 or 3 notes
        // whose ref type is not 2 or 10, the cases where makeCommentForMixedNoteForContent leaves
        // out with and location.
        if (index == 0) {
            if (note.aboutList != null && note.aboutList.size() > 0
                    && (note.entry == 3 || note.entry == 2)) {
                if (note.getRefType() != 2 && note.getRefType() != 10) {
                    String aboutListString = getAboutListString();
                    strBuilder.append(aboutListString);
                }
            }
        }

        return strBuilder.toString();
    }

    /**
     * Runs makeCommentOrdinaryContent, then gives the commenter's name, and for replies the reply
     * name, a NORMAL style span and a clickable span carrying that user's id.
     */
    public SpannableString makeCommentOrdinary(int index, float textSize) {
        SpannableString spStr;
        String content = makeCommentOrdinaryContent(index);
        spStr = EmotionManager.buildExpression(content, textSize);

        if (cmt.type != Comment.TYPE_VOICE) {
            if (spRcderList != null && spRcderList.size() >= 1) {
                SpanRecorder nameSpan = spRcderList.get(0);
                spStr.setSpan(new StyleSpan(Typeface.NORMAL), nameSpan.startPos, nameSpan.endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spStr.setSpan(new URLSpanUtil.MyUserNameClickableSpan(cmt.userId),
                        nameSpan.startPos, nameSpan.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (cmt.replyUserId != null && cmt.replyUserId.length() > 0) {
                if (spRcderList != null && spRcderList.size() >= 2) {
                    SpanRecorder replySpan = spRcderList.get(1);
                    spStr.setSpan(new StyleSpan(Typeface.NORMAL), replySpan.startPos,
                            replySpan.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spStr.setSpan(new URLSpanUtil.MyUserNameClickableSpan(cmt.replyUserId),
                            replySpan.startPos, replySpan.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // A fresh list is installed so the next comment built on this instance does not reuse
            // these name ranges; voice comments skip the reset.
            spRcderList = new ArrayList<SpanRecorder>();
        }
        return spStr;
    }

    /**
     * Returns "<place prefix> <full atName>", or null when atName is empty. The recorded span
     * covers only the text before the first comma: prefix "at" and atName "Park,City" give "at
     * Park,City" with span 3..7.
     */
    public String buildLocation() {
        String s = null;
        if (note.atName != null && note.atName.length() > 0) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(res.getString(R.string.common_be_place)).append(" ");
            int tempSplitLen = res.getString(R.string.common_be_place).length() + 1;
            // 地点前缀定位

            String location = new String(note.atName);
            if (location.indexOf(",") != -1) {
                String atName[] = location.split(",");
                location = atName[0];
            }
            int locLength = location.length();
            // The span is relative to the start of this location string; callers add their own
            // offset.
            spRcderList.add(new SpanRecorder(tempSplitLen, tempSplitLen + locLength));
            if (locLength > 0) {
                KeyWordWrapper wrapper = getLocationKeyword(note);
                if (wrapper != null) {
                    keyWordList.add(wrapper);
                }
            }
            strBuilder.append(note.atName);
            s = strBuilder.toString();
        }
        return s;
    }

    /**
     * Returns "<friend prefix> name1, name2<suffix>name3", or null when there are no with-users.
     * Only isVella users get spans and keywords; the others show their raw id. Spans are relative
     * to the start of the returned string, and the local withLength hides the field of that name.
     */
    public String buildWith() {
        String s = null;
        if (note.with != null && note.with.size() != 0) {
            int i = 0;
            int count = note.with.size();
            if (count != 0) {
                StringBuilder strBuilder = new StringBuilder();
                // Example: prefix "with", names Ann and Bo, and suffix " and " give "with Ann and
                // Bo" with spans 5..8 and 13..15.
                int position = res.getString(R.string.common_be_friend).length() + 1;
                int tempSplite = position;
                strBuilder.append(res.getString(R.string.common_be_friend)).append(" ");

                List<Note.WithUser> withList = note.with;
                for (i = 0; i < count; i++) {
                    Note.WithUser withUser = withList.get(i);
                    if (withUser.isVella) {
                        userName = UserDao.getUserNameById(withUser.id);
                        strBuilder.append(userName).append(", ");
                        int withLength = userName.length();
                        spRcderList.add(new SpanRecorder(position, position + withLength));
                        position += (withLength + 2);
                        keyWordList.add(new KeyWordWrapper(userName, KeyWordWrapper.KEY_WORD_PEOPLE,
                                withUser.id));
                    } else {
                        strBuilder.append(withUser.id).append(", ");
                        position += (withUser.id.length() + 2);
                    }
                    // Before the last entry, the ", " is swapped for last_with_suffix and position
                    // is adjusted to match.
                    if (i == count - 2) {
                        strBuilder.delete(strBuilder.length() - 2, strBuilder.length());
                        position -= 2;
                        strBuilder.append(res.getString(R.string.last_with_suffix));
                        position += res.getString(R.string.last_with_suffix).length();
                    }
                    // The last entry's ", " is dropped, so the string ends with a name or id.
                    if (i == count - 1) {
                        strBuilder.delete(strBuilder.length() - 2, strBuilder.length());
                    }
                }
                s = strBuilder.toString();
            }
        }
        return s;
    }

    /**
     * Records only the keywords and spans; the built strings are discarded. With keywords come
     * before the location keyword, which is the reverse of makeImageKeyWord.
     */
    public void makeEmotionKeyWord() {
        buildWith();
        buildLocation();
        keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                KeyWordWrapper.KEY_WORD_COMMENT, note.id));
    }

    /**
     * Same as makeEmotionKeyWord, except the location keyword comes before the with keywords.
     */
    public void makeImageKeyWord() {
        buildLocation();
        buildWith();
        keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                KeyWordWrapper.KEY_WORD_COMMENT, note.id));
    }
    
    public void makeMeetingKeyWord(){
        keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                KeyWordWrapper.KEY_WORD_MEETING, note.id));
    }
    
    public void makeSurveyKeyWord(){
        keyWordList.add(new KeyWordWrapper(res.getString(cmtOrDetailResId),
                KeyWordWrapper.KEY_WORD_SURVEY, note.id));
    }

    public List<KeyWordWrapper> getKeyWordList() {
        return keyWordList;
    }

    /**
     * Produces "h:mm" with the hour from 1 to 12, then inserts it with the AM or PM label into the
     * now_time format.
     */
    private String formatTime(Calendar cal) {
        StringBuilder strBuilder = new StringBuilder();
        // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12, and 12:07 pm prints as "12:07".
        strBuilder.append(String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)));
        strBuilder.append(":");
        // Single-digit minutes get a leading zero, e.g. 7 becomes "07".
        String minute = String.valueOf(cal.get(Calendar.MINUTE));
        if (minute.length() == 2) {
            strBuilder.append(minute);
        } else {
            strBuilder.append("0").append(minute);
        }
        int AM_PM = cal.get(Calendar.AM_PM);

        String timeNow;
        // Calendar.AM_PM is 0 for AM and 1 for PM.
        if (AM_PM == 0) {
            timeNow = String.format(res.getString(R.string.now_time), strBuilder.toString(),
                    res.getString(R.string.common_time_am));
        } else {
            timeNow = String.format(res.getString(R.string.now_time), strBuilder.toString(),
                    res.getString(R.string.common_time_pm));
        }
        return timeNow;
    }
}
