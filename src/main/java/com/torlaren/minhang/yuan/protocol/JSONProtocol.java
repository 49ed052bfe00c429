/*
 * Turns JSON server responses into the app's entity objects and, for notes and topics, writes the
 * results into the local database and list stores. handleResponse reads the stream into a string,
 * checks for cancellation between steps, builds a JSONObject and hands it to the subclass's
 * handleJson. The parse helpers read every key with org.json opt accessors, so a missing key gives
 * an empty string, 0 or false instead of an exception unless another default is passed. parseNote
 * also has side effects: it gathers referenced user and medal ids into sets the caller supplies,
 * syncs favorites and comments, starts image prefetches and stores reposted notes. updateNote and
 * updateTopic then merge a parsed entity into storage, swapping out a matching local draft inside
 * a transaction, and return a map that describes the stored item.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.CommentDao;
import com.torlaren.minhang.yuan.dao.FavoriteDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.TopicDao;
import com.torlaren.minhang.yuan.entity.AbstractUserSpecEntity;
import com.torlaren.minhang.yuan.entity.ActivityEntity;
import com.torlaren.minhang.yuan.entity.Album;
import com.torlaren.minhang.yuan.entity.Archived;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Connection;
import com.torlaren.minhang.yuan.entity.Credits;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.ForumExtra;
import com.torlaren.minhang.yuan.entity.Keyword;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.Medaling;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteLite;
import com.torlaren.minhang.yuan.entity.Notice;
import com.torlaren.minhang.yuan.entity.Photo;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.entity.Visitor;
import com.torlaren.minhang.yuan.entity.cache.ObjectCache;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.util.IOUtils;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses implement handleJson for their own response shape and call the parse and update
 * helpers below. The class declares no fields, so all state lives in the objects passed in, the
 * DAOs, the stores and the application database.
 */
public abstract class JSONProtocol extends AbstractProtocol {

    @Override
    protected void handleResponse(InputStream input) throws Exception {
        if (input != null) {
            checkCancel();
            String result = IOUtils.toString(input);
            // The whole response body is written to the verbose log before parsing.
            LogUtils.v(result);
            if (result != null) {
                try {
                    checkCancel();
                    JSONObject object = new JSONObject(result);
                    checkCancel();
                    handleJson(object);
                } catch (JSONException e) {
                    // Only JSONException is caught here. It is logged and rethrown so the caller's
                    // error handling still runs, while other exceptions from handleJson pass
                    // through without this log entry.
                    LogUtils.e("HandleJSON failed", e);
                    throw e;
                }
            }
        }
    }

    /**
     * Called once per response with the top-level object, after the last cancellation check;
     * implementations may throw any exception and it reaches the caller of handleResponse.
     */
    protected abstract void handleJson(JSONObject object) throws Exception;

    /**
     * The server's userId becomes friendId; active and pending are false when absent.
     */
    protected Connection parseConnection(JSONObject object) {
        Connection connection = new Connection();
        connection.friendId = object.optString("userId");
        connection.active = object.optBoolean("active");
        connection.pending = object.optBoolean("pending");
        return connection;
    }

    /**
     * createAt is epoch milliseconds, so a missing value gives a calendar at time 0. The current
     * account identity is stamped on each notice so stored notices stay separate per account.
     */
    protected Notice parseNotice(JSONObject object) {
        Notice notice = new Notice();
        notice.id = object.optString("id");
        notice.type = object.optInt("type");
        notice.text = object.optString("text");
        notice.link = object.optString("link");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        notice.createAt = calendar;
        notice.accountId = AbstractUserSpecEntity.buildAccountIdentity();
        return notice;
    }

    /**
     * Copies elements in order, using each element's string form. The array must be non-null;
     * callers such as parseUser check for null first.
     */
    public static List<String> parseChargeOf(JSONArray chargeOfArray) {
        List<String> chargeOf = new ArrayList<String>();
        for (int i = 0; i < chargeOfArray.length(); ++i) {
            chargeOf.add(chargeOfArray.optString(i));
        }
        return chargeOf;
    }

    /**
     * The display name comes from firstName, the version from v and the school id from school;
     * topOrgUserId falls back to an empty string.
     */
    public User parseUser(JSONObject object) {
        User user = new User();
        user.id = object.optString("id");
        user.name = object.optString("firstName");
        user.mobile = object.optString("mobile");
        user.extMobile = object.optString("extMobile");
        user.momUserId = object.optString("momUserId");
        user.dadUserId = object.optString("dadUserId");
        user.doudouNo = object.optString("doudouNo");
        user.gender = object.optInt("gender");
        user.version = object.optInt("v");
        user.desc = object.optString("desc");
        user.url = object.optString("url");
        user.area = object.optString("area");
        // A missing createAt leaves the calendar at epoch 0 rather than the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        user.createdAt = calendar;
        user.who = object.optInt("who");
        user.clsUserId = object.optString("clsUserId");
        user.icon = object.optString("icon");
        user.cover = object.optString("cover");
        user.type = object.optInt("type");
        user.orgType = object.optInt("orgType");
        user.schoolId = object.optString("school");
        user.topOrgUserId = object.optString("topOrgUserId", "");
        user.initialPasswd = object.optString("initialPasswd");
        /* chargeof begin */
        JSONArray temp = object.optJSONArray("chargeOf");
        if (temp != null) {
            user.chargeOfString = temp.toString();
            user.chargeOf = parseChargeOf(temp);
        }
        /* chargeof end */
        user.deleted = object.optBoolean("deleted");
        // Only the exact value 1 sets the flag; 0, 2 or a missing key all give false.
        user.isFromHq = object.optInt("fromHQ", 0) == 1;
        return user;
    }

    /**
     * studentCount is read as a string, not a number.
     */
    public static Student parseStudent(JSONObject object) {
        Student student = new Student();
        student.name = object.optString("name");
        student.userId = object.optString("userId");
        student.dadUserId = object.optString("dadUserId");
        student.momUserId = object.optString("momUserId");
        student.studentCount = object.optString("studentCount");
        return student;
    }

    /**
     * Builds the signed-in user's fuller profile, with the same basic fields as parseUser plus
     * notification, chat, binding and SMS settings, each with its own defaults below.
     */
    public Profile parseProfile(JSONObject object) {
        Profile profile = new Profile();
        profile.id = object.optString("id");
        profile.name = object.optString("firstName");
        profile.doudouNo = object.optString("doudouNo");
        profile.gender = object.optInt("gender");
        profile.desc = object.optString("desc");
        profile.url = object.optString("url");
        profile.area = object.optString("area");
        profile.version = object.optInt("v");
        profile.questionsEnabled = object.optInt("questionsEnabled");
        profile.lunar = object.optInt("lunar");
        profile.who = object.optInt("who");
        profile.clsUserId = object.optString("clsUserId");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        profile.createdAt = calendar;
        profile.icon = object.optString("icon");
        profile.cover = object.optString("cover");
        profile.type = object.optInt("type");
        profile.orgType = object.optInt("orgType");
        profile.schoolId = object.optString("school");
        /* chargeof begin */
        JSONArray temp = object.optJSONArray("chargeOf");

        if (temp != null) {
            profile.chargeOfString = temp.toString();
            profile.chargeOf = parseChargeOf(temp);
        }
        /* chargeof end */

        /* push tags start */
        profile.pushTagString = object.optString("tag");
        // tag is read twice. optString turns an array into its JSON text, so for tag ["a","b"]
        // pushTagString holds the text ["a","b"] and pushTags holds the two strings. When tag is
        // not an array, pushTags is left unset.
        JSONArray tagsArray = object.optJSONArray("tag");
        if (tagsArray != null) {
            profile.pushTags = parseJArrayString(tagsArray);
        }
        /* push tags end */

        profile.mobile = object.optString("mobile", "");
        profile.extMobile = object.optString("extMobile", "");

        Calendar ca = Calendar.getInstance();
        // A missing birthDay gives a calendar at epoch 0, not null.
        ca.setTimeInMillis(object.optLong("birthDay", 0));
        profile.birthDay = ca;

        // When 3rd is absent, bind3rd becomes an empty string and thirdAccounts becomes null, so
        // readers of thirdAccounts must check for null.
        JSONArray array = object.optJSONArray("3rd");
        if (array != null) {
            profile.bind3rd = array.toString();
            profile.thirdAccounts = parse3rdAccount(array);
        } else {
            profile.bind3rd = "";
            profile.thirdAccounts = null;
        }

        profile.lbs = object.optBoolean("lbs");

        profile.email = object.optString("email", "");

        // All four notification flags become 0 both when the notification object is missing and
        // when one of its keys is missing.
        JSONObject noti = object.optJSONObject("notification");
        if (noti != null) {
            profile.notificationComment = noti.optInt("comment");
            profile.notificationEmotion = noti.optInt("emotion");
            profile.notificationChat = noti.optInt("chat");
            profile.notificationYuan = noti.optInt("fromYuanToYuan");
        } else {
            profile.notificationYuan = 0;
            profile.notificationChat = 0;
            profile.notificationEmotion = 0;
            profile.notificationComment = 0;
        }

        // The three chat settings default to 1 both when doodleSetting is missing and when one of
        // its keys is missing, so they are 1 unless the server sends another value.
        JSONObject chatSet = object.optJSONObject("doodleSetting");
        if (chatSet != null) {
            profile.chatM = chatSet.optInt("m", 1);
            profile.chatT = chatSet.optInt("t", 1);
            profile.chatC = chatSet.optInt("coEduEnabled", 1);
        } else {
            profile.chatM = 1;
            profile.chatT = 1;
            profile.chatC = 1;
        }
        profile.deleted = object.optBoolean("deleted");
        profile.smsType = object.optInt("smsEnabled");
        profile.allowSmsAll = object.optInt("allowSmsAll");
        profile.smsUtf16Length = object.optInt("smsUtf16Length");
        //parse whether the user is from hq
        profile.isFromHq = object.optInt("fromHQ", 0) == 1;
        return profile;
    }

    /**
     * Each array element, as a string, becomes the appName of one binding entry, so the list has
     * exactly one entry per element.
     */
    private static List<Profile.ThirdBindAccount> parse3rdAccount(JSONArray array) {
        List<Profile.ThirdBindAccount> result = new ArrayList<Profile.ThirdBindAccount>();
        for (int i = 0; i < array.length(); i++) {
            Profile.ThirdBindAccount acc = new Profile.ThirdBindAccount();
            acc.appName = array.optString(i);
            result.add(acc);
        }
        return result;
    }

    /**
     * Reads only id, version and creation time. This is enough to compare with stored notes
     * without running parseNote's side effects.
     */
    public NoteLite parseNoteLite(JSONObject object) {
        NoteLite noteL = new NoteLite();
        noteL.id = object.optString("id");
        noteL.version = object.optInt("v");
        noteL.createAt = Calendar.getInstance();
        noteL.createAt.setTimeInMillis(object.optLong("createAt"));
        return noteL;
    }

    /**
     * Same as the four-argument form with comment deletion on, so this note's stored comments are
     * replaced by the ones in the response.
     */
    public Note parseNote(JSONObject object, Set<String> userIds, Set<String> medalIds) throws Exception {
        return parseNote(object, userIds, medalIds, true);
    }

    /**
     * Along with building the Note, this adds every referenced user id (sender, operator, about,
     * emotions, visitors, participants, commenters and survey class ids) to userIds and every
     * medal id to medalIds. It also writes favorites, comments and reposted notes straight to the
     * database. medalIds must be non-null whenever the note carries a medals array.
     */
    public Note parseNote(JSONObject object, Set<String> userIds, Set<String> medalIds, boolean isDeleteComment) throws Exception {
        // With no set passed in, ids are gathered into a local set that the caller never sees, so
        // parsing continues the same way.
        if (userIds == null) {
            userIds = new HashSet<String>();
        }
        Note note = new Note();
        note.id = object.optString("id");
        note.senderId = object.optString("sender");
        note.senderWho = object.optInt("senderWho");
        // The sender id is added even when the key is missing, which adds an empty string.
        userIds.add(note.senderId);
        note.noteType = object.optInt("type");
        note.ext = object.optString("ext", "");

        // Only note types 2 and 10 carry images. Each image is prefetched in the background at
        // medium shrink. For type 10 the URL gets "/i" appended, so an image at u is fetched from
        // u/i.
        if (note.noteType == 2 || note.noteType == 10) {
            // Parse image
            JSONArray imageArray = object.optJSONArray("images");
            if (imageArray != null) {
                note.images = parseImageArray(imageArray);
                note.imageString = imageArray.toString();
                if (note.noteType == 2) {
                    for (final ImageUtil.Image image : note.images) {
                        ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(), image.url, ImageProtocol.Shrink.MEDIUM);
                    }
                } else if (note.noteType == 10) {
                    for (final ImageUtil.Image image : note.images) {
                        ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(), image.url + "/i", ImageProtocol.Shrink.MEDIUM);
                    }
                }
            }
        } else if (note.noteType == 18) {
            // Parse repost note
            JSONObject refNoteOb = object.optJSONObject("refNote");
            if (refNoteOb != null) {
                // The reposted note is parsed recursively with comment deletion off, so its stored
                // comments are kept, and its user and medal ids go into the same sets. It is
                // inserted only when no local note has its id; an existing local copy is not
                // updated here.
                Note refNote = parseNote(refNoteOb, userIds, medalIds, false);
                if (refNote != null) {
                    Note localNote = NoteDao.getNoteByID(refNote.id);
                    if (localNote == null) {
                        NoteDao.insert(refNote);
                    }
                    // The repost keeps only the referenced note's id; the referenced note itself
                    // is stored through NoteDao above.
                    note.repostId = refNote.id;
                }
            }
        }

        // Each parse brings the local favorite table in line with the server: a positive value
        // adds the note and 0 or a missing key removes it.
        if (object.optInt("favorited") > 0) {
            FavoriteDao.insert(note.id);
        } else {
            FavoriteDao.remove(note.id);
        }
        note.version = object.optInt("v");
        note.entry = object.optInt("entry");
        note.isSecret = object.optBoolean("secret");
        note.createAt = Calendar.getInstance();
        note.createAt.setTimeInMillis(object.optLong("createAt"));
        note.realCreateAt = Calendar.getInstance();
        // realCreateAt defaults to 0 when absent, which gives a calendar at epoch 0.
        note.realCreateAt.setTimeInMillis(object.optLong("realCreateAt", 0));
        note.hlsSupported = (object.optInt("hlsSupported", 0) != 0);
        note.toTaget = object.optInt("to");
        note.operator = object.optString("operator");
        // Commenting counts as enabled unless cmtDisabled is present and non-zero; shielded below
        // is true only for the exact value 1.
        note.isCommentEnabled = (object.optInt("cmtDisabled", 0) == 0);
        note.deleted = object.optBoolean("deleted");
        note.shielded = object.optInt("shielded", 0) == 1;

        // Unlike the sender, the operator is added only when it is a non-empty string.
        if (note.operator != null && note.operator.length() > 0) {
            userIds.add(note.operator);
        }

        JSONArray aboutAry = object.optJSONArray("about");
        if (aboutAry != null) {
            note.aboutString = aboutAry.toString();
            note.aboutList = parseJArrayString(aboutAry);
            for (String id : note.aboutList) {
                userIds.add(id);
            }
        }
        // updateTime records when this parse happened, not a server time.
        note.updateTime = Calendar.getInstance();
        long userTimeStamp = object.optLong("userTime", 0);
        // A zero or missing userTime gives null. updateNote relies on this to decide which
        // timestamp to build the draft id from.
        if (userTimeStamp == 0) {
            note.userTime = null;
        } else {
            note.userTime = Calendar.getInstance();
            note.userTime.setTimeInMillis(userTimeStamp);
        }

        // For type 18 the text belongs to the repost, so text is left unset and the reposted body
        // lives in the note referenced by repostId.
        if (note.noteType == 18) {
            note.repostText = object.optString("text");
        } else {
            note.text = object.optString("text");
        }
        note.len = object.optInt("len");
        note.detail = object.optString("detail");
        /* emotions */
        JSONArray temp = object.optJSONArray("emotions");
        if (temp != null) {
            note.emotionString = temp.toString();
            note.emotions = parseEmotions(temp);
            for (Note.Emotion emo : note.emotions) {
                userIds.add(emo.userId);
            }
        }
        /* with */
        JSONArray temp1 = object.optJSONArray("with");
        if (temp1 != null) {
            note.withString = temp1.toString();
            note.with = parseWith(temp1);
            for (Note.WithUser user : note.with) {
                // Only with-entries that carried a userId are added as user ids; entries known
                // only by name are left out.
                if (user.isVella) {
                    userIds.add(user.id);
                }
            }
        }

        /* medal list */
        temp1 = object.optJSONArray("medals");
        if (temp1 != null) {
            note.medalString = temp1.toString();
            note.medalList = parseJArrayString(temp1);
            for (String medalId : note.medalList) {
                medalIds.add(medalId);
            }
        }

        /* visitors */
        temp1 = object.optJSONArray("visits");
        if (temp1 != null) {
            note.visitsString = temp1.toString();
            note.visitors = parseVisitors(temp1);
            for (Note.Visit visit : note.visitors) {
                userIds.add(visit.visitorId);
            }
        }
        note.visitCount = object.optInt("visitCount");
        note.commentCount = object.optInt("commentCount");

        /* location */
        JSONObject atObject = object.optJSONObject("at");
        // location is read as [longitude, latitude] in that order and narrowed to float. A missing
        // element gives NaN from optDouble, and the coordinates are not assigned at all when
        // location is absent.
        if (atObject != null) {
            note.atName = atObject.optString("name");
            JSONArray loc = atObject.optJSONArray("location");
            if (loc != null) {
                note.longtitude = (float) loc.optDouble(0);
                note.latitude = (float) loc.optDouble(1);
            }
        }
        // Class user ids are stored in both raw and parsed form, but unlike most id lists they are
        // not added to userIds.
        JSONArray clsUserIds = object.optJSONArray("clsUserIds");
        if (clsUserIds != null) {
            note.clsUserIdsString = clsUserIds.toString();
            note.clsUserIds = parseJArrayString(clsUserIds);
        }

        /* event */
        note.eventTime = object.optLong("eventTime");
        note.eventCancelled = object.optInt("eventCancelled", 0) != 0;
        // Accepters, rejecters and unreplied ids from the participant object are each kept as raw
        // JSON text and as a list, and all of them go into userIds.
        JSONObject participantObject = object.optJSONObject("participant");
        if (participantObject != null) {
            temp1 = participantObject.optJSONArray("accepter");
            if (temp1 != null) {
                note.eventAccepter = temp1.toString();
                note.eventAccepters = parseJArrayString(temp1);
                for (String id : note.eventAccepters) {
                    userIds.add(id);
                }
            }
            temp1 = participantObject.optJSONArray("rejecter");
            if (temp1 != null) {
                note.eventRejecter = temp1.toString();
                note.eventRejecters = parseJArrayString(temp1);
                for (String id : note.eventRejecters) {
                    userIds.add(id);
                }
            }
            temp1 = participantObject.optJSONArray("unRepliedKids");
            if (temp1 != null) {
                note.eventOther = temp1.toString();
                note.eventOthers = parseJArrayString(temp1);
                for (String id : note.eventOthers) {
                    userIds.add(id);
                }
            }
        }

        /* survey */
        JSONArray surveyOptions = object.optJSONArray("options");
        if (surveyOptions != null) {
            note.optionString = surveyOptions.toString();
            note.optionList = parseJArrayString(surveyOptions);
        }
        JSONArray allSurveyAnswers = object.optJSONArray("answers");
        if (allSurveyAnswers != null) {
            note.answerString = allSurveyAnswers.toString();
            note.answerList = parseSurveyAnswers(allSurveyAnswers);
            for (Note.SurveyClassAnswers classAnswers : note.answerList) {
                // Each survey class id is added to userIds, so callers that fetch those users also
                // fetch the survey classes.
                userIds.add(classAnswers.classId);
            }
        }

        /* extract comments */
        JSONArray cmt = object.optJSONArray("comments");

        /* delete comments of this note first */
        if (isDeleteComment) {
            // The delete runs even when the comments key is absent. With deletion on, a response
            // without comments leaves this note with no stored comments.
            CommentDao.deleteCommentByNoteId(note.id);
        }

        /* survey question */
        JSONArray allSurveyQuestions = object.optJSONArray("questions");
        if (allSurveyQuestions != null) {
            note.questionString = allSurveyQuestions.toString();
            note.questionList = parseSurveyQuestions(allSurveyQuestions);
        }

        Comment comment;
        JSONObject cmtObject;
        if (cmt != null) {
            for (int i = 0; i < cmt.length(); i++) {
                cmtObject = cmt.optJSONObject(i);
                comment = parseComment(cmtObject);
                comment.noteId = note.id;
                // An existing comment is found by note id and creation time. Two comments with the
                // same note and the same createAt millisecond count as one, and only the first is
                // inserted.
                Comment exist = CommentDao.getObject(note.id, comment.createAt);
                if (exist == null) {
                    AbstractDao.insert(comment);
                }
                // Commenters are collected even when their comment was already stored, so callers
                // can still resolve every commenter.
                userIds.add(comment.userId);
            }
        }
        return note;
    }

    /**
     * noteId is not set here; parseNote fills it from the owning note before the comment is looked
     * up or inserted.
     */
    public Comment parseComment(JSONObject object) {
        Comment comment = new Comment();
        comment.createAt = Calendar.getInstance();
        comment.createAt.setTimeInMillis(object.optLong("createAt"));
        comment.location = object.optString("loc");
        comment.text = object.optString("text");
        comment.userId = object.optString("userId");
        comment.replyUserId = object.optString("replyUserId");
        comment.len = object.optInt("len");
        comment.type = object.optInt("type");
        return comment;
    }

    /**
     * A non-empty userId makes the entry a linked user with isVella true. Otherwise the name
     * becomes the id and isVella is false. For example {"name":"guest"} gives id guest with
     * isVella false, and {"userId":"u1","name":"guest"} gives id u1 with isVella true.
     */
    public static List<Note.WithUser> parseWith(JSONArray withArray) {
        List<Note.WithUser> with = new ArrayList<Note.WithUser>();
        JSONObject object;
        for (int i = 0; i < withArray.length(); i++) {
            object = withArray.optJSONObject(i);
            Note.WithUser withUser = new Note.WithUser();
            String name = object.optString("userId", "");
            if (name.length() == 0) {
                withUser.id = object.optString("name", "");
                withUser.isVella = false;
            } else {
                withUser.id = name;
                withUser.isVella = true;
            }

            with.add(withUser);
        }

        return with;
    }

    /**
     * Despite the parameter name it is used for any string array here: about, medals, clsUserIds,
     * options, tags and participant lists. Elements are copied in order as their string form.
     */
    public static List<String> parseJArrayString(JSONArray medalArray) {
        List<String> medalList = new ArrayList<String>();
        for (int i = 0; i < medalArray.length(); i++) {
            medalList.add(medalArray.optString(i));
        }
        return medalList;
    }

    /**
     * Each element goes through ImageUtil.Image.fromJSON, and a null result is dropped, so the
     * list can be shorter than the array: three elements with one rejected give two images.
     */
    public static List<ImageUtil.Image> parseImageArray(JSONArray imageArray) {
        List<ImageUtil.Image> result = new ArrayList<ImageUtil.Image>();
        final int size = imageArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject obj = imageArray.optJSONObject(i);
            ImageUtil.Image image = ImageUtil.Image.fromJSON(obj);
            if (image != null) {
                result.add(image);
            }
        }
        return result;
    }

    /**
     * Reads id and star from each element object, keeping the array's order.
     */
    public static List<ActivityEntity.MedalInfo> parseActivityMedalInfoArray(JSONArray medalInfoArray) {
        List<ActivityEntity.MedalInfo> strings = new ArrayList<ActivityEntity.MedalInfo>();
        for (int i = 0; i < medalInfoArray.length(); i++) {
            JSONObject miObj = medalInfoArray.optJSONObject(i);
            ActivityEntity.MedalInfo mi = new ActivityEntity.MedalInfo();
            mi.id = miObj.optString("id");
            mi.star = miObj.optInt("star");
            strings.add(mi);
        }
        return strings;
    }

    /**
     * Parses medal info stored as JSON text. A null string gives an empty list. Text that can't be
     * parsed as an array has its stack trace printed and also gives an empty list, because the
     * constructor is the only call here that can throw JSONException.
     */
    public static List<ActivityEntity.MedalInfo> parseActivityMedalInfoArray(String medalInfoArray) {
        List<ActivityEntity.MedalInfo> strings = new ArrayList<ActivityEntity.MedalInfo>();
        JSONObject miObj;
        if (medalInfoArray != null) {
            try {
                JSONArray array = new JSONArray(medalInfoArray);
                for (int i = 0; i < array.length(); i++) {
                    miObj = array.optJSONObject(i);
                    ActivityEntity.MedalInfo mi = new ActivityEntity.MedalInfo();
                    mi.id = miObj.optString("id");
                    mi.star = miObj.optInt("star");
                    strings.add(mi);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }

    /**
     * parse visitors From json.
     */
    public static List<Note.Visit> parseVisitors(JSONArray visitorsArray) {
        List<Note.Visit> visits = new ArrayList<Note.Visit>();
        for (int i = 0; i < visitorsArray.length(); i++) {
            Note.Visit visitor = new Note.Visit();
            JSONObject visitorObject = visitorsArray.optJSONObject(i);
            visitor.visitorId = visitorObject.optString("visitor");
            visitor.useTime = Calendar.getInstance();
            visitor.useTime.setTimeInMillis(visitorObject.optLong("useTime"));
            visits.add(visitor);
        }
        return visits;
    }

    /**
     * parse emotions From json.
     */
    public static List<Note.Emotion> parseEmotions(JSONArray EmotionsArray) {
        List<Note.Emotion> emotions = new ArrayList<Note.Emotion>();
        for (int i = 0; i < EmotionsArray.length(); i++) {
            Note.Emotion emo = new Note.Emotion();
            JSONObject eObject = EmotionsArray.optJSONObject(i);
            emo.emotion = eObject.optInt("emotion");
            emo.userId = eObject.optString("userId");
            emo.clickTime = Calendar.getInstance();
            emo.clickTime.setTimeInMillis(eObject.optLong("useTime"));
            emotions.add(emo);
        }
        return emotions;
    }

    /**
     * The combinId is built from the topic's creation time and id. A new topic is inserted into
     * the topic table and its forum's topic store in one transaction, and endTransaction in
     * finally rolls both back if either step throws. Only for a new topic does the returned map
     * also carry oldId and oldCombinId, equal to the new values.
     */
    protected Map<String, String> updateTopic(Topic topic) {
        String combinId = MiscUtils.getCombinId(topic.createAt.getTimeInMillis(), topic.topicId);
        Map<String, String> topicInfo = new HashMap<String, String>();
        topicInfo.put("id", topic.topicId);
        topicInfo.put("combinId", combinId);
        Topic localTopic = TopicDao.getObject(topic.topicId);
        if (localTopic == null) {
            try {
                HztApp.database.beginTransaction();
                // Insert topic into db
                TopicDao.insert(topic);
                // Insert item into forum topic store.
                StoreMgr mgr = StoreMgr.openForumTopicStore(topic.forumId);
                mgr.insertItem(topicInfo, topic.type);
                HztApp.database.setTransactionSuccessful();
            } finally {
                HztApp.database.endTransaction();
            }
            topicInfo.put("oldId", topic.topicId);
            topicInfo.put("oldCombinId", combinId);
        } else {
            // The stored row's identity is copied so the update targets that row; the forum store
            // entry is left as it is.
            topic.identity = localTopic.identity;
            TopicDao.update(topic);
        }
        return topicInfo;
    }

    /**
     * forSearch builds the combinId from the current time instead of the note's creation time. The
     * returned map always holds id, combinId and senderWho, and gains oldId and oldCombinId only
     * when a local draft was replaced.
     */
    protected Map<String, String> updateNote(Note note, boolean forSearch) {
        String combinId;
        if (forSearch) {
            combinId = MiscUtils.getCombinId(System.currentTimeMillis(), note.id);
        } else {
            combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
        }
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("id", note.id);
        userInfo.put("combinId", combinId);
        userInfo.put("senderWho", String.valueOf(note.senderWho));
        // Marks the note as refreshed now, overwriting the value parseNote set.
        note.updateTime = Calendar.getInstance();
        Note localNote = NoteDao.getNoteByID(note.id);
        if (localNote == null) {
            String draftId;
            if (note.userTime != null) {
                // A draft is looked up under an id built from userTime when the note has one, or
                // else from createAt. The draft therefore has to have been saved under the id
                // built from that same timestamp.
                draftId = MiscUtils.buildDraftId(note.userTime.getTimeInMillis());
            } else {
                draftId = MiscUtils.buildDraftId(note.createAt.getTimeInMillis());
            }
            localNote = NoteDao.getNoteByID(draftId);
            if (localNote == null) {
                // Neither the note nor a matching draft is stored, so this goes through the
                // overridable insert hook.
                insertNewNote(note, userInfo, combinId);
            } else {
                StoreMgr mgr;
                // Taking the draft's identity makes NoteDao.update overwrite the draft row in
                // place instead of adding a second row.
                note.identity = localNote.identity;
                note.itemType = 2;
                // The draft was listed in the stores under a combinId built from its own creation
                // time and draft id. That key is what gets removed from each store below.
                String oldCombinId = MiscUtils.getCombinId(localNote.createAt.getTimeInMillis(), draftId);
                // Drops the draft's cached object so later lookups read the updated row instead of
                // the stale draft.
                ObjectCache.getInstance().remove(note.getClass(), localNote.key());
                try {

                    HztApp.database.beginTransaction();
                    /**
                     * Replace the draft with the sent note in every store it may be listed in.
                     */
                    NoteDao.update(note);
                    // A non-empty xrep on the draft marks it as referencing another note. This
                    // decides between the my-notes and current-user stores and the sender's store
                    // below.
                    boolean hasRef = (localNote.xrep != null && localNote.xrep.length() > 0) ? true : false;
                    // Replace in home store.
                    mgr = StoreMgr.openHomeStore();
                    // In every store below, the draft's entry is removed by its old combinId and
                    // the sent note is inserted with item type 2. The home store is always
                    // updated; the other stores depend on hasRef and isSecret.
                    mgr.removeByCombinId(oldCombinId);
                    mgr.insertItem(userInfo, 2);

                    if (!hasRef) {
                        mgr = StoreMgr.openMyNotesStore();
                        mgr.removeByCombinId(oldCombinId);
                        mgr.insertItem(userInfo, 2);
                    }

                    // Remove from privateNotesStore if need.
                    if (note.isSecret) {
                        mgr = StoreMgr.openPrivateNotesStore();
                        mgr.removeByCombinId(oldCombinId);
                        mgr.insertItem(userInfo, 2);
                    }
                    // Remove from userNotesStore if need.
                    if (!note.isSecret && !hasRef) {
                        mgr = StoreMgr.openUserNotesStore(AccountDao.getCurrentUserId());
                        mgr.removeByCombinId(oldCombinId);
                        mgr.insertItem(userInfo, 2);
                    }
                    // Remove from userNotesStore of other if need.
                    if (hasRef) {
                        mgr = StoreMgr.openUserNotesStore(note.senderId);
                        mgr.removeByCombinId(oldCombinId);
                        mgr.insertItem(userInfo, 2);
                    }

                    // Store draft by subtype.
                    storeDraftBySubType(mgr, oldCombinId, note.entry, userInfo);

                    // The transaction is marked successful only after the row update and every
                    // store change have finished, so a failure in any one of them rolls back all
                    // of them.
                    HztApp.database.setTransactionSuccessful();
                } finally {
                    HztApp.database.endTransaction();
                }
                // The draft's old id and combinId go back to the caller so it can replace
                // references to the draft with the sent note.
                userInfo.put("oldId", draftId);
                userInfo.put("oldCombinId", oldCombinId);
            }
        } else {
            // A note already stored is updated in place under its existing identity, and its store
            // entries are left unchanged.
            note.identity = localNote.identity;
            NoteDao.update(note);
        }
        return userInfo;
    }

    /**
     * Picks the store for the note's entry: 1 goes to notice notes, 2 to daily school notes, 3 to
     * 6 to class notes, and 10 and 11 to nurse notes. Any other value keeps the passed-in mgr, so
     * mgr must be non-null in that case. In the chosen store the old combinId entry is replaced
     * with the new item.
     */
    protected void storeDraftBySubType(StoreMgr mgr, String oldCombinId, int mEntry, Map<String, String> userInfo) {
        switch (mEntry) {
        case 1:
            mgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNotice);
            break;
        case 2:
            mgr = StoreMgr.openDailySchoolNotesStore();
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            mgr = StoreMgr.openClassNotesStore();
            break;
        case 10:
        case 11:
            mgr = StoreMgr.openNurseNotesStore();
            break;
        }
        mgr.removeByCombinId(oldCombinId);
        mgr.insertItem(userInfo, 2);
    }

    /**
     * The default only inserts the note row and adds no store entry; overrides receive the
     * response map and combinId for their own store work.
     */
    protected void insertNewNote(Note note, Map<String, String> userInfo, String combinId) {
        NoteDao.insert(note);
    }

    /**
     * A null string gives an empty list. Text that can't be parsed as an array prints its stack
     * trace and also gives an empty list.
     */
    public static List<String> parseStringArray(String stringArray) {
        List<String> strings = new ArrayList<String>();
        if (stringArray != null) {
            try {
                JSONArray array = new JSONArray(stringArray);
                for (int i = 0; i < array.length(); i++) {
                    strings.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }

    /**
     * Copies each element's string form in order; the array must be non-null.
     */
    public static List<String> parseStringArray(JSONArray stringArray) {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < stringArray.length(); i++) {
            strings.add(stringArray.optString(i));
        }
        return strings;
    }

    /**
     * The whole value becomes the year; no other field is set.
     */
    public Archived parseArchived(String value) {
        Archived c = new Archived();
        c.year = value;
        return c;
    }

    /**
     * location is read as [longitude, latitude], the same as in notes. isSchoolNameOnTitle
     * defaults to false, and isHq is true only for the exact value 1.
     */
    public School parseSchool(JSONObject object) {
        School school = new School();
        school.id = object.optString("id");
        school.name = object.optString("name");
        school.memo = object.optString("memo");
        school.desc = object.optString("desc");
        school.area = object.optString("area");
        school.addr = object.optString("addr");
        school.tel = object.optString("tel");
        school.mobile = object.optString("mobile");
        school.contact = object.optString("contact");
        school.staffCount = object.optInt("staffCount");
        school.url = object.optString("url");
        JSONArray loc = object.optJSONArray("location");
        if (loc != null) {
            school.longtitude = (float) loc.optDouble(0);
            school.latitude = (float) loc.optDouble(1);
        }
        school.createAt = Calendar.getInstance();
        school.createAt.setTimeInMillis(object.optLong("createAt"));
        school.master = object.optString("master");
        school.userId = object.optString("userId");
        school.isSchoolNameOnTitle = object.optBoolean("isSchoolNameOnTitle", false);
        school.abbrName = object.optString("abbr");
        school.isHq = object.optInt("isHQ", 0) == 1;
        JSONObject parentSchoolObj = object.optJSONObject("parentSchool");
        // A parentSchool object that has an id is parsed recursively into a full School. A plain
        // string value is stored as the parent id, and a missing key gives an empty string.
        if (parentSchoolObj != null && parentSchoolObj.has("id")) {
            school.setParentSchool(parseSchool(parentSchoolObj));
        } else {
            school.parentSchoolId = object.optString("parentSchool", "");
        }
        return school;
    }

    /**
     * lastMedalingTime falls back to 0, so a medal never awarded gets a calendar at epoch 0.
     */
    public Medal parseMedal(JSONObject object) {
        Medal medal = new Medal();
        medal.id = object.optString("id");
        medal.name = object.optString("name");
        medal.desc = object.optString("desc");
        medal.icon = object.optString("icon");
        medal.count = object.optInt("count");
        medal.createAt = Calendar.getInstance();
        medal.createAt.setTimeInMillis(object.optLong("createAt"));
        medal.lastMedalingTime = Calendar.getInstance();
        medal.lastMedalingTime.setTimeInMillis(object.optLong("lastMedalingTime", 0));
        return medal;
    }

    /**
     * The sender key is stored as senderName.
     */
    public Medaling parseMedaling(JSONObject object) {
        Medaling medaling = new Medaling();
        medaling.id = object.optString("id");
        medaling.medalId = object.optString("medalId");
        medaling.star = object.optInt("star");
        medaling.userId = object.optString("userId");
        medaling.desc = object.optString("desc");
        medaling.senderName = object.optString("sender");
        medaling.createAt = Calendar.getInstance();
        medaling.createAt.setTimeInMillis(object.optLong("createAt"));
        return medaling;
    }

    /**
     * Both createAt and lastModified are epoch milliseconds and default to epoch 0.
     */
    public Album parseAlbum(JSONObject object) {
        Album album = new Album();
        album.id = object.optString("id");
        album.type = object.optInt("type");
        album.name = object.optString("name");
        album.desc = object.optString("desc");
        album.count = object.optInt("count");
        album.createAt = Calendar.getInstance();
        album.createAt.setTimeInMillis(object.optLong("createAt"));
        album.url = object.optString("url");
        album.owner = object.optString("owner");
        album.lastModified = Calendar.getInstance();
        album.lastModified.setTimeInMillis(object.optLong("lastModified"));
        return album;
    }

    /**
     * The album link comes from albumId; both timestamps default to epoch 0.
     */
    public Photo parsePhoto(JSONObject object) {
        Photo photo = new Photo();
        photo.id = object.optString("id");
        photo.url = object.optString("url");
        photo.owner = object.optString("owner");
        photo.albumId = object.optString("albumId");
        photo.createAt = Calendar.getInstance();
        photo.createAt.setTimeInMillis(object.optLong("createAt"));
        photo.lastModified = Calendar.getInstance();
        photo.lastModified.setTimeInMillis(object.optLong("lastModified"));
        return photo;
    }

    /**
     * entry and noteType default to 0 when absent.
     */
    public Keyword parseKeyword(JSONObject object) {
        Keyword keyword = new Keyword();
        keyword.id = object.optString("id");
        keyword.icon = object.optString("icon");
        keyword.keyword = object.optString("keyword");
        keyword.cat = object.optInt("cat");
        keyword.entry = object.optInt("entry", 0);
        keyword.noteType = object.optInt("noteType", 0);
        keyword.indexedKeyword = object.optString("indexedKeyword");
        return keyword;
    }

    /**
     * noteId comes from the caller because the visit object doesn't carry it. emotion defaults to
     * -1, so a missing value can be told apart from emotion 0.
     */
    public Visitor parseVisitor(JSONObject visits, String noteId) {
        Visitor visitor = new Visitor();
        visitor.noteId = noteId;
        visitor.userId = visits.optString("userId");
        visitor.emotion = visits.optInt("emotion", -1);
        return visitor;
    }

    /**
     * The score is read from the points key; points and rank default to 0.
     */
    public Credits parseCredits(JSONObject object) {
        Credits credits = new Credits();
        credits.userId = object.optString("userId");
        credits.score = object.optInt("points", 0);
        credits.rank = object.optInt("rank", 0);
        return credits;
    }

    /**
     * Copies each member id's string form in order; the array must be non-null.
     */
    public static List<String> parseMember(JSONArray memberArray) {
        List<String> members = new ArrayList<String>();
        for (int i = 0; i < memberArray.length(); ++i) {
            members.add(memberArray.optString(i));
        }
        return members;
    }

    /**
     * The forum id is read from id and stored as forumId; v, createAt and memberCount default to
     * 0.
     */
    public static Forum parseForum(JSONObject object) {
        Forum forum = new Forum();
        forum.forumId = object.optString("id");
        forum.v = object.optInt("v", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt", 0));
        forum.createAt = calendar;
        forum.name = object.optString("name");
        forum.owner = object.optString("owner");
        forum.icon = object.optString("icon");
        forum.desc = object.optString("desc");
        forum.memberCount = object.optInt("memberCount", 0);
        return forum;
    }

    /**
     * comments is kept as the raw JSONArray, or null when absent, for the caller to parse. The
     * author id is read from the user key.
     */
    public static Topic parseTopic(JSONObject object) {
        Topic topic = new Topic();
        topic.topicId = object.optString("id");
        topic.v = object.optInt("v", 0);
        topic.forumId = object.optString("forumId");
        topic.type = object.optInt("type", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt", 0));
        topic.createAt = calendar;
        topic.title = object.optString("title");
        topic.text = object.optString("text");
        topic.userId = object.optString("user");
        topic.commentCount = object.optInt("commentCount", 0);
        topic.comments = object.optJSONArray("comments");
        return topic;
    }

    /**
     * The author is read from user; createAt and type default to 0.
     */
    public static TopicComment parseTopicComment(JSONObject object) {
        TopicComment topicComment = new TopicComment();
        topicComment.topicId = object.optString("topicId");
        topicComment.userId = object.optString("user");
        topicComment.replyUserId = object.optString("replyUserId");
        topicComment.text = object.optString("text");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt", 0));
        topicComment.createAt = calendar;
        topicComment.type = object.optInt("type", 0);
        return topicComment;
    }

    /**
     * Null elements and null answer objects are skipped. repliedCount counts the answers actually
     * parsed and noRepliedCount counts the noAnswers ids, so 3 answers and 2 noAnswers give 3, 2
     * and an allCount of 5. When a list is absent its count keeps the value a new object starts
     * with.
     */
    public static List<Note.SurveyClassAnswers> parseSurveyAnswers(JSONArray allAnswersArray) {
        List<Note.SurveyClassAnswers> classAnswersArray = new ArrayList<Note.SurveyClassAnswers>();
        for (int i = 0; i < allAnswersArray.length(); i++) {
            JSONObject eObject = allAnswersArray.optJSONObject(i);
            if (eObject != null) {
                Note.SurveyClassAnswers classAnswers = new Note.SurveyClassAnswers();

                classAnswers.classId = eObject.optString("classId");

                JSONArray answersArray = eObject.optJSONArray("answers");
                if (answersArray != null) {
                    List<Note.SurveyAnswer> surveyAnswers = new ArrayList<Note.SurveyAnswer>();
                    for (int j = 0; j < answersArray.length(); j++) {
                        JSONObject sObject = answersArray.optJSONObject(j);
                        if (sObject != null) {
                            Note.SurveyAnswer answer = new Note.SurveyAnswer();
                            answer.answer = sObject.optInt("answer");
                            answer.sender = sObject.optString("userId");
                            surveyAnswers.add(answer);
                        }
                    }
                    classAnswers.answers = surveyAnswers;
                    classAnswers.repliedCount = classAnswers.answers.size();
                }

                JSONArray noAnswersArray = eObject.optJSONArray("noAnswers");
                if (noAnswersArray != null) {
                    classAnswers.noAnswers = parseJArrayString(noAnswersArray);
                    classAnswers.noRepliedCount = classAnswers.noAnswers.size();
                }

                classAnswers.allCount = classAnswers.repliedCount + classAnswers.noRepliedCount;
                classAnswersArray.add(classAnswers);
            }
        }
        return classAnswersArray;
    }

    /**
     * Returns one question per non-null element, each with its option strings. An option that
     * getString can't read has its stack trace printed and is skipped, so the question keeps its
     * other options.
     */
    public static List<Note.SurveyQuestion> parseSurveyQuestions(JSONArray allQuestionsArray) {
        Note.SurveyClassQuestions classQuestions = new Note.SurveyClassQuestions();
        List<Note.SurveyQuestion> surveyQuestions = new ArrayList<Note.SurveyQuestion>();
        for (int i = 0; i < allQuestionsArray.length(); i++) {
            JSONObject jsonObject = allQuestionsArray.optJSONObject(i);
            if (jsonObject != null) {
                Note.SurveyQuestion surveyQuestion = new Note.SurveyQuestion();
                surveyQuestion.optionList = new ArrayList<String>();
                JSONArray jsonArray = jsonObject.optJSONArray("options");
                for (int count = 0; jsonArray != null && count < jsonArray.length(); count++) {
                    try {
                        surveyQuestion.optionList.add(jsonArray.getString(count));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                surveyQuestion.question = jsonObject.optString("question");
                surveyQuestions.add(surveyQuestion);
            }
        }
        classQuestions.questions = surveyQuestions;
        return surveyQuestions;
    }

    /**
     * Member ids are read only for chats that are neither staff nor class chats. When config is
     * absent showName is 1; when it is present showName is 1 only if showName is true. latestTime
     * comes from the last entry's createAt, and accountId ties the chat to the current user.
     */
    public static Chat parseChat(JSONObject object) {
        Chat chat = new Chat();
        chat.id = object.optString("id");
        chat.version = object.optInt("v");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        chat.createAt = calendar;
        chat.type = object.optInt("type");
        chat.name = object.optString("name");
        chat.icon = object.optString("icon");
        chat.ownerId = object.optString("owner");
        chat.clsUserId = object.optString("clsUserId");
        chat.schoolUserId = object.optString("schoolUserId");
        if (!chat.isStaffChat() && !chat.isClassChat()) {
            JSONArray memberIds = object.optJSONArray("members");
            if (memberIds != null) {
                chat.membersString = memberIds.toString();
                chat.members = parseStringArray(memberIds);
            }
        }
        JSONObject configObject = object.optJSONObject("config");
        if (configObject != null) {
            boolean isShow = configObject.optBoolean("showName", false);
            if (isShow) {
                chat.showName = 1;
            } else {
                chat.showName = 0;
            }
        } else {
            chat.showName = 1;
        }
        JSONObject chatEntryObj = object.optJSONObject("last_ce");
        if (chatEntryObj != null) {
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(chatEntryObj.optLong("createAt"));
            chat.latestTime = cl;
        }
        chat.accountId = AccountDao.getCurrentUserId();
        return chat;
    }

    /**
     * Builds unread state from an unread-count item: id becomes chatId, count becomes unread, and
     * type is fixed at 1.
     */
    public static ChatExtra parseChatExtraFromUnread(JSONObject object) {
        ChatExtra chatExtra = new ChatExtra();
        chatExtra.chatId = object.optString("id");
        chatExtra.version = object.optInt("v");
        chatExtra.unread = object.optInt("count");
        chatExtra.type = 1;
        return chatExtra;
    }

    /**
     * Uses the short keys of the forum unread item: forum becomes the forum id and c becomes the
     * unread count. type is fixed at 1.
     */
    public static ForumExtra parseForumExtraFromUnread(JSONObject object) {
        ForumExtra forumExtra = new ForumExtra();
        forumExtra.forumId = object.optString("forum");
        forumExtra.version = object.optInt("v");
        forumExtra.unread = object.optInt("c");
        forumExtra.type = 1;
        return forumExtra;
    }

    /**
     * chatId comes from the caller because an entry object doesn't carry it, and the sender is
     * read from user. extUser is kept as both a list and raw JSON text, and accountId ties the
     * entry to the current user.
     */
    public static ChatEntry parseChatEntry(JSONObject object, String chatId) {
        ChatEntry chatEntry = new ChatEntry();
        chatEntry.chatId = chatId;
        chatEntry.id = object.optString("id");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        chatEntry.createAt = calendar;
        chatEntry.content = object.optString("content");
        chatEntry.type = object.optInt("type");
        chatEntry.loc = object.optString("loc");
        chatEntry.len = object.optInt("len");
        chatEntry.userId = object.optString("user");
        JSONArray extUserArray = object.optJSONArray("extUser");
        if (extUserArray != null) {
            chatEntry.extUserIds = parseStringArray(extUserArray);
            chatEntry.extUserId = extUserArray.toString();
        }
        chatEntry.accountId = AccountDao.getCurrentUserId();
        return chatEntry;
    }
}
