package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ConnectionDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.FavoriteDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.AbstractStoreItem;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Connection;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.entity.PointsOfInterest;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CommentsProtocol;
import com.torlaren.minhang.yuan.protocol.ConnectionAddOrRemoveProtocol;
import com.torlaren.minhang.yuan.protocol.ConnectionProtocol;
import com.torlaren.minhang.yuan.protocol.FavoriteProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;
import com.torlaren.minhang.yuan.protocol.NoteOperationProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.protocol.SubmitNoteProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.bases.TimelineBaseActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.CommentPopupWindow;
import com.torlaren.minhang.yuan.ui.activity.fragment.LeftFragment;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.ui.activity.publish.PublishInfoChoiceActivity;
import com.torlaren.minhang.yuan.ui.adapter.TimelineFragmentAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.timeline.UpdateNotesHelper;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.ui.widget.AudioPlayerView;
import com.torlaren.minhang.yuan.ui.widget.ElasticRefreshView;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotification;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotificationItem;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.views.CircularImage;
import com.torlaren.minhang.yuan.views.IconLongClickListener;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;
import com.torlaren.minhang.yuan.wxapi.MMAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity itself is the click listener of the three friend buttons, the adapter's
 * item-operation callback, the comment popup's sender, and the ElasticRefreshView's
 * pull-to-refresh and scroll-over listener; each of these entry points ends in the load, refresh
 * or protocol methods below.
 */
public class UserTimelineActivity extends TimelineBaseActivity implements View.OnClickListener, TimelineFragmentAdapter.IItemOperateInterface,
        CommentPopupWindow.ICommentInterface, ElasticRefreshView.OnRefreshListener, ElasticRefreshView.OnScrollOverListener {

    /**
     * This and the next two constants are compared with the "com.torlaren.minhang.yuan.ACT" extra
     * in onCreate to pick the back label; the left-menu and timeline sources get the same label,
     * the more-menu source its own, and any other value or none a generic one.
     */
    public static final String mLeftActFrom = "LeftActFrom";
    public static final String mMroeActFrom = "MroeActFrom";
    public static final String mTimeLineActFrom = "TimeLineActFrom";
    /**
     * Extra key the note-detail screen puts on its result; onActivityResult reads it under
     * REQUEST_NOTE_DETAILS to drop that note from a favourites list.
     */
    public static final String EXTRA_UNFAV_NOTEID = "com.torlaren.minhang.yuan.unfav.noteid";
    private static final String TAG = UserTimelineActivity.class.getSimpleName();
    private RoundedCornersImage userCover;
    private TextView tapRefreshFooter;
    private TextView acceptButton;
    private Connection connection;
    private TextView rejectButton;
    private TextView addFriendButton;
    /**
     * True when the shown userId equals the signed-in user's id; the header then takes cover,
     * icon, role, gender and org type from the cached Profile instead of the cached User.
     */
    private boolean self;
    /**
     * From the "userprofile_timeline" extra; for a common user it makes onResume load notes at
     * once instead of refetching the user first.
     */
    private boolean isFromUserProfile;
    private TextView userCoverName;
    private CircularImage userIcon;
    private TextView userStatus;
    /**
     * Set by loadCover from the cover bitmap's height-to-width ratio, always between half and the
     * full screen width.
     */
    private int headerHeight;
    private String userId;
    private View header;
    /**
     * True when userId equals AccountDao.secretaryId; such a timeline always passes
     * refreshTimelineAvailable, gets the gender-only icon and its own title.
     */
    private boolean isSecretary;
    private View leftBack;
    private TextView midlleText;
    private View rightText;
    /**
     * Timeline kind from the "com.torlaren.minhang.yuan.Int" extra (0 when absent), compared with
     * Note.NotesFromPost, NotesFromFavorite and NotesFromCatgroys; initTimelineAdapter overwrites
     * it with NotesFromCatgroys whenever a category is given.
     */
    private int userTimelineType = -1;
    private User user;
    private View footerView;
    private View footerContentView;
    private ProgressBar refreshBarFooter;
    private ImageView flowerFooter;
    private TextView mUnRead;
    private boolean isFromMainMenu;
    private MainBoardActivity mActivity;

    private RelativeLayout background;
    /**
     * From the "com.torlaren.minhang.yuan.Type" extra; when set, initNoteUpdater opens the
     * signed-in user's own notes store whatever userTimelineType says.
     */
    private boolean isMeTimeline;
    private View acceptOrRejectView;
    private TextView waitingTextView;
    private ProgressBar progressbar;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy; it queues
     * every NotesUpdater broadcast into notificationList.
     */
    private NotesUpdaterReceiver notesUpdaterReceiver = new NotesUpdaterReceiver();
    /**
     * Read once when the activity object is built; getOperateStringList uses its userid to decide
     * which note operations the menu offers.
     */
    private Account account = AccountDao.getCurrent();
    /**
     * Note the operation menu acts on; showOperateDialog sets it, and the favourite, top, repost
     * and delete methods read it, including inside their completions.
     */
    private Note note;
    private boolean isRestHeader = false;
    /**
     * Set when a count or profile fetch fails; combineUserStatus consumes it once, showing the
     * adapter's item count instead of user.notesCount and clearing the flag.
     */
    private boolean getUserNoteCountFail = false;
    /**
     * Limits the empty-load refetch in onLoadFinished to one getUserInfo per activity for a user
     * that is already cached.
     */
    private boolean userRefetched = false;
    /**
     * This and the next four lists are filled by ParseNotesUpdateNotificationTask from the head
     * notification and applied by handleNotesUpdateNotification; each parse resets all five to
     * null first, so a failed notification or one without items applies nothing.
     */
    private List<String> addedArray;
    private List<String> deletedArray;
    private List<String> updatedArray;
    private List<NotesUpdaterNotificationItem> replacedArray;
    /**
     * Combin ids appended in step with the adapter list by noteUpdateAdded when the store is
     * unsorted; the delete paths take an id's index here as its adapter position.
     */
    private List<String> unSortedNoteIds;
    private List<String> sleepArray;
    /**
     * FIFO of received notifications: the receiver appends, handleNotesUpdateNotification removes
     * the head after applying it, and both do so under mLockAdapter.
     */
    private List<NotesUpdaterNotification> notificationList;
    /**
     * True while no parse chain runs; the receiver only starts one when this is true and the queue
     * holds just the new notification, and OnNotesUpdateParseDone sets it back.
     */
    private Boolean notesUpdaterOnIdle;
    /**
     * Copy of NotesUpdater.notesUpdaterTokenSequence taken whenever a new updater is set up;
     * notifications with another token still apply updates, deletes and replacements but lose
     * their additions, their clear flag and the end-of-refresh handling.
     */
    private int notesUpdaterToken;
    private NotesUpdater notesUpdater;
    /**
     * Guards mAdapter.listStoreItems and notificationList where tasks, the receiver and
     * completions touch them.
     */
    private Object mLockAdapter = new Object();
    /**
     * Set under LOCK by sendComment and cleared by commentNote's completion, so a second send
     * while one is in flight is ignored.
     */
    private boolean mSending = false;
    /**
     * Note id the comment popup targets; showComentEdit sets it and commentNote's task and
     * completion read it.
     */
    public String mCommentId;
    /**
     * Gate for refreshDown: cleared when a backward load starts and set again when a backward load
     * fails, finds local rows, meets a busy updater, or when a MORE or FRACTURE notification with
     * the current token is handled.
     */
    private Boolean canBackLoadFlag = true;
    public String mCommentContent;
    private TimelineFragmentAdapter mAdapter;
    /**
     * Local note store chosen by initNoteUpdater for the timeline kind; LoadNotesTask pages from
     * it and the notification handlers read single rows from it by combin_id.
     */
    private StoreMgr storeMgr;
    private ElasticRefreshView mElasticRefreshView;
    private TextView masterName;
    public ListView lv;
    public int commonCount = 0;
    /**
     * Guard in forwardRefresh so only one forward refresh is outstanding; refreshFinished clears
     * it.
     */
    private boolean refreshing = false;
    private Handler handler = new Handler();
    private boolean hasFavorited = false;
    private boolean unFavDone = false;
    /**
     * Category from the LeftFragment.Catgroy extra, -1 when none; 1, 3, 4, 5 and 6 pick a fixed
     * header background and title, and any value other than -1 switches the list to the category
     * store.
     */
    private int catgroy = -1;
    /**
     * Source tag from the "com.torlaren.minhang.yuan.ACT" extra; it picks the back label and, when
     * "userpro", makes refreshTimelineAvailable true for a common user.
     */
    private String fromAct = "";
    private int footViewBottomMargin = -1;

    /**
     * Wraps UserProtocol.fetchUsers for the given ids; getUserInfo's completion reads the result
     * back from UserDao.
     */
    class FetchUserTask extends AbstractTask {

        /**
         * Fetch errors are printed here and passed on, so the completion sees the failure.
         */
        final Set<String> userId;

        private FetchUserTask(Set<String> userId) {
            this.userId = userId;
        }

        @Override
        public void execute() throws Exception {
            try {
                UserProtocol.fetchUsers(userId, false);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private class OrgAuthTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
        }
    }

    /**
     * Asks UserProtocol.getUserStatistic for the chosen counters of one user, each Boolean
     * switching one counter; getUserNotesCounts asks for all five and re-reads the user from
     * UserDao afterwards.
     */
    private class GetCountTask extends AbstractTask {
        String userId;
        Boolean rNote;
        Boolean rFriend;
        Boolean rTeacher;
        Boolean rStudent;
        Boolean rClass;

        public GetCountTask(String userId, Boolean rNote, Boolean rFriend, Boolean rTeacher, Boolean rStudent, Boolean rClass) {
            super();
            this.userId = userId;
            this.rNote = rNote;
            this.rFriend = rFriend;
            this.rTeacher = rTeacher;
            this.rStudent = rStudent;
            this.rClass = rClass;
        }

        @Override
        public void execute() throws Exception {
            UserProtocol.getUserStatistic(userId, rNote, rFriend, rTeacher, rStudent, rClass).execute();
        }

    }

    private class GetSchoolPostCountTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            try {
                UserProtocol up = UserProtocol.getSchoolPostNotesCount(userId, 6);
                up.execute();
                //获得org_post的附件
                attachCount = up.getAttachCount();
            } catch (HztException e) {
                throw e;
            }
        }

    }

    /**
     * Written by LoadCoverTask.execute and read by loadCover's completion; being a field rather
     * than a task member, it holds whatever load finished last.
     */
    private Bitmap coverBitmap;

    /**
     * Looks in DownloadedImageManager at the cover view's current size first, and only on a miss
     * downloads through ImageProtocol at MEDIUM shrink and reads the cache again; a failed
     * download ends the task with its HztException.
     */
    private class LoadCoverTask extends AbstractTask {
        String url;

        public LoadCoverTask(String url) {
            super();
            this.url = url;
        }

        @Override
        public void execute() throws Exception {
            coverBitmap = DownloadedImageManager.getInstance().getImage(url, ImageProtocol.Shrink.MEDIUM,
                    userCover.getWidth(), userCover.getHeight());

            if (coverBitmap == null) {
                try {
                    new ImageProtocol(DownloadedImageManager.getInstance(), url, ImageProtocol.Shrink.MEDIUM).execute();
                } catch (HztException exception) {
                    throw exception;
                }
                coverBitmap = DownloadedImageManager.getInstance().getImage(url, ImageProtocol.Shrink.MEDIUM,
                        userCover.getWidth(), userCover.getHeight());
            }
        }
    }

    /**
     * Used after a successful profile fetch; does nothing while no profile is cached, otherwise
     * reloads the cover from the profile for the own timeline or from the cached User for anyone
     * else.
     */
    private void updateHeaderCover() {
        Profile pf = ProfileDao.getCurrent();
        if (pf != null) {
            loadCover(self ? pf.cover : user.cover);
        }
    }

    /**
     * Only acts on the own timeline: loads the profile's icon with the profile's gender into the
     * header image.
     */
    private void updateHeaderIcon() {
        if (self) {
            Profile profile = ProfileDao.getCurrent();
            if (profile != null) {
                String url = profile.icon;
                ImageLoader.loadUserIcon(userCover, this, url, profile.gender);
            }
        }
    }

    /**
     * Runs LoadCoverTask and, on success with a bitmap, derives headerHeight from the bitmap's
     * height-to-width ratio and paints the header background; a failed or empty load leaves header
     * and height as they were.
     */
    private void loadCover(String url) {
        TaskUtil.executeProtocol(new LoadCoverTask(url), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {

                if (code == 0) {
                    if (coverBitmap != null) {
                        int screenWid = getResources().getDisplayMetrics().widthPixels;
                        float proportion = 0;
                        try {
                            proportion = coverBitmap.getHeight() * 1F / coverBitmap.getWidth();
                        } catch (NullPointerException e) {
                            UmengAnalyticsUtil.eventReport("coverBitmapValue", coverBitmap.toString());
                        }
                        // Example on a 1080 px wide screen: a 600x800 bitmap gives ratio 1.33 and
                        // height 1080, an 800x600 one gives 0.75 and 810, a 1000x300 one gives 0.3
                        // and falls back to 540.
                        if (proportion >= 1) {

                            headerHeight = screenWid;
                        } else if ((proportion >= 0.5f) && (proportion <= 1f)) {

                            headerHeight = (int) (screenWid * proportion);
                        } else {

                            headerHeight = screenWid / 2;
                        }
                        // Without a category the downloaded cover becomes the background; with
                        // one, a fixed drawable per category is used instead, and an unlisted
                        // category keeps the old background. Either way a background is set only
                        // once a cover bitmap has loaded.
                        if (catgroy == -1) {
                            Drawable drawable = new BitmapDrawable(coverBitmap);
                            background.setBackgroundDrawable(drawable);
                        } else {
                            switch (catgroy) {
                                case 1:
                                    background.setBackground(getResources().getDrawable(R.drawable.bg_user_timeline_notice));
                                    break;
                                case 3:
                                    background.setBackground(getResources().getDrawable(R.drawable.bg_user_timeline_life));
                                    break;
                                case 4:
                                    background.setBackground(getResources().getDrawable(R.drawable.bg_user_timeline_game));
                                    break;
                                case 5:
                                    background.setBackground(getResources().getDrawable(R.drawable.bg_user_timeline_sport));
                                    break;
                                case 6:
                                    background.setBackground(getResources().getDrawable(R.drawable.bg_user_timeline_study));
                                    break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Ring drawn around the icon; updateIconAndCover picks its drawable from the role for common
     * users and from the org type for the rest.
     */
    private ImageView mUserCricleCover;

    /**
     * Takes each value from the profile on the own timeline and from the cached User otherwise,
     * defaulting to master role, school org type and gender 0 when no profile is cached; then
     * starts the cover load and sets icon and ring. Does nothing while the user is not cached.
     */
    private void updateIconAndCover() {
        if (user != null) {
            Profile profile = ProfileDao.getCurrent();
            int profileGender = 0;
            String profileCover = null;
            String profileIcon = null;
            int profileWho = User.WHO_MASTER;
            int profileOrgType = User.ORG_TYPE_SCHOOL;
            if (profile != null) {
                profileCover = profile.cover;
                profileIcon = profile.icon;
                profileGender = profile.gender;
                profileWho = profile.who;
                profileOrgType = profile.orgType;
            }
            String coverUrl = self ? profileCover : user.cover;
            String iconUrl = self ? profileIcon : user.icon;
            int userWho = self ? profileWho : user.who;
            int orgType = self ? profileOrgType : user.orgType;
            loadCover(coverUrl);

            // From here profileGender holds the gender of whoever is shown, not only the
            // profile's.
            profileGender = self ? profileGender : user.gender;

            if (user.type == User.TYPE_COMMON) {
                // Own, secretary and kid timelines get the gender-only icon; every other common
                // user also passes its org type to the loader.
                if (self || isSecretary || user.isKid()) {
                    ImageLoader.loadUserIcon(userCover, this, iconUrl, profileGender);
                } else {
                    ImageLoader.loadUserIcon(userCover, this, iconUrl, profileGender, orgType);
                }

                // Master, the three family roles, teacher, admin and nurse teacher each map to a
                // ring; any other role keeps the ring already set.
                if (userWho == User.WHO_MASTER) {
                    mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
                } else if (userWho == User.WHO_KID || userWho == User.WHO_DAD || userWho == User.WHO_MOM) {
                    mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
                } else if (userWho == User.WHO_TEACHER) {
                    mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
                } else if (userWho == User.WHO_ADMIN) {
                    mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                } else if (userWho == User.WHO_NURSE_TEACHER) {
                    mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                }
            } else {
                // Non-common accounts: school orgs share the master ring and class orgs the
                // teacher ring; other org types keep the ring already set.
                ImageLoader.loadUserIcon(userCover, this, iconUrl, profileGender, orgType);
                if (orgType == User.ORG_TYPE_SCHOOL) {
                    mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
                } else if (orgType == User.ORG_TYPE_CLASS) {
                    mUserCricleCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
                }
            }
        }
    }

    /**
     * Writes the combined status text into the name view through EmotionManager.dealContent.
     */
    private void setUserState() {
        EmotionManager.dealContent(userCoverName, combineUserStatus(user));
    }

    private void updateMasterUserInfo() {
        School school = SchoolDao.getSchoolByUserId(userId);
        String masterId = school.master;
        User user = UserDao.getUserByID(masterId);
        if (user != null) {
            String name = user.getFullName();
            masterName.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(masterName, String.format(getString(R.string.master_info), name));
        }

    }

    /**
     * Opens the org member screen for this user under the current title and icon, with a slide-in
     * animation.
     */
    protected void showConnections() {
        Intent intent = new Intent(this, OrgMemberActivity.class);
        intent.putExtra("com.torlaren.yuan.org_member_activity.userid", userId);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    /**
     * The menu key is consumed so it does nothing on this screen; other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * REQUEST_LOCATION_SETTING forwards the chosen point to publishing with type 3. REQUEST_NOTE_DETAILS drops a note
     * unfavourited on the detail screen, favourites only. REQUEST_OPEN_ALBUM reloads the user after an
     * icon or cover change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOCATION_SETTING:
                if (data == null) {
                    break;
                }
                Intent intent = new Intent(this, PublishActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.Type", 3);
                // The chosen point arrives under "com.torlaren.minhang.yuan.Object" and is passed
                // on to publishing under the same key.
                PointsOfInterest poi = (PointsOfInterest) data.getExtras().get("com.torlaren.minhang.yuan.Object");
                intent.putExtra("com.torlaren.minhang.yuan.Object", poi);
                startActivityWithTitle(intent, curTitle, curTitlePicId);
                break;
            case REQUEST_NOTE_DETAILS:
                // Only a favourites list with a result carrying extras is handled; anything else
                // falls through to the break.
                if (userTimelineType == Note.NotesFromFavorite && data != null && data.getExtras() != null) {

                    String unFavNoteId = data.getExtras().getString(EXTRA_UNFAV_NOTEID);

                    // The combinId is rebuilt from the cached note's createAt and id, so the note
                    // must still be in NoteDao; it leaves the favourites store before the adapter
                    // list is searched.
                    Note note = NoteDao.getNoteByID(unFavNoteId);
                    String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);

                    storeMgr.removeByCombinId(combinId);

                    int index = -1;
                    boolean needReloadData = false;
                    boolean isSorted = storeMgr.isSorted();
                    List<String> deleteIds = new ArrayList<String>();
                    // A sorted store is binary-searched in the adapter list itself; an unsorted
                    // one uses the id's index in unSortedNoteIds as the adapter position.
                    if (isSorted) {
                        synchronized (mLockAdapter) {
                            index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
                        }
                    } else {
                        if (unSortedNoteIds.contains(combinId)) {
                            index = unSortedNoteIds.indexOf(combinId);
                        }
                    }

                    if (index != -1) {
                        deleteIds.add(combinId);
                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.remove(index);
                            needReloadData = true;
                        }
                    }

                    if (coverHeader != null && mAdapter.getCount() == 0) {
                        coverHeader.setVisibility(View.GONE);
                    }

                    if (needReloadData) {
                        if (deleteIds.size() > 0) {
                            unSortedNoteIds.removeAll(deleteIds);
                        }
                        // The cast holds only while the adapter list is an ArrayList; the updater
                        // gets the same list object so it sees the removal.
                        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // After the picker returns RESULT_OK the user is re-read from UserDao so the new icon
            // or cover shows.
            case REQUEST_OPEN_ALBUM:
                if (resultCode == Activity.RESULT_OK) {
                    user = UserDao.getUserByID(userId);
                    updateIconAndCover();
                }
                break;
        }
    }

    private RelativeLayout coverHeader;

    private void setCoverLayoutHeightAccordingToScreen(View cover, int height) {
        View container = cover.findViewById(R.id.user_cover);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        lp.width = widthPixels;
        if (height == -1) {
            lp.height = widthPixels;
        } else {
            lp.height = height;
        }
        container.setLayoutParams(lp);
    }

    /**
     * Titles use the memo name, the name the signed-in user gave this account.
     */
    private String combineUserName(User user) {
        return user.getMemoName();
    }

    /**
     * Builds "<created-at text>, <count><suffix>" and, for an org outside a favourites list,
     * appends ", <class or student count>". Example: notesCount 12 gives the plural suffix after
     * 12, while 1 or 0 gives the singular one.
     */
    private String combineUserStatus(User user) {
        int count = user.notesCount;
        if (getUserNoteCountFail) {
            getUserNoteCountFail = false;
            count = mAdapter.getCount();
        }

        // Only counts above 1 take the plural string, so 0 also uses the singular one.
        int idNoteCount = count > 1 ? R.string.notes_count_suffix : R.string.note_count_suffix;
        boolean isOrgPost = false;
        if (user.type == User.TYPE_ORG && userTimelineType != Note.NotesFromFavorite) {
            isOrgPost = true;
        }

        String orgext = null;
        if (isOrgPost) {
            String format;
            // Schools and grades report user.classCount and classes user.studentCount; other org
            // types leave orgext null.
            switch (user.orgType) {
                case User.ORG_TYPE_SCHOOL:
                case User.ORG_TYPE_GRADE:
                    format = getResources().getString(R.string.user_status_class_count);
                    orgext = String.format(format, user.classCount);
                    break;
                case User.ORG_TYPE_CLASS:
                    format = getResources().getString(R.string.user_status_student_count);
                    orgext = String.format(format, user.studentCount);
                    break;
                default:
                    break;
            }
        }

        String accountCraeteTime = DateUtil.accountCreateTimeString(user.createdAt);
        String userStatus;
        // attachCount replaces the note count only on a posts timeline and only when it is
        // non-zero.
        if (attachCount == 0 || userTimelineType != Note.NotesFromPost) {
            userStatus = accountCraeteTime + ", " + String.valueOf(count) + getResources().getString(idNoteCount);
        } else {
            userStatus = accountCraeteTime + ", " + String.valueOf(attachCount) + getResources().getString(idNoteCount);
        }
        if (isOrgPost) {
            userStatus += ", " + orgext;
        }
        return userStatus;
    }

    /**
     * initTimelineAdapter runs last because it opens the store and updater that every later load
     * and refresh reads; header, list, adapter, title, user fetch, receiver, popup and footer are
     * set up before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_timeline_activity);
        mActivity = new MainBoardActivity();
        // A view setup failure flagged by the base class stops here, before any view is looked up.
        if (mInitViewFail) {
            return;
        }

        Bundle extras = this.getIntent().getExtras();

        // Without extras there is no user id to show, so the screen closes.
        if (extras == null) {
            this.finish();
            return;
        }

        catgroy = extras.getInt(LeftFragment.Catgroy, -1);

        fromAct = extras.getString("com.torlaren.minhang.yuan.ACT");

        userId = extras.getString("com.torlaren.minhang.yuan.String");

        userTimelineType = extras.getInt("com.torlaren.minhang.yuan.Int", 0);
        // self and isSecretary both dereference userId, so the "com.torlaren.minhang.yuan.String"
        // extra must be present.
        self = userId.equals(AccountDao.getCurrentUserId());
        isSecretary = userId.equals(AccountDao.secretaryId);
        isMeTimeline = extras.getBoolean("com.torlaren.minhang.yuan.Type");
        isFromUserProfile = extras.getBoolean("userprofile_timeline", false);

        unSortedNoteIds = new ArrayList<String>();
        notificationList = new ArrayList<NotesUpdaterNotification>();
        // May be null on a first visit; the friend controls are then wired later in getUserInfo's
        // completion instead of below.
        user = UserDao.getUserByID(userId);

        leftBack = this.findViewById(R.id.re_common_cancel);
        midlleText = ((TextView) this.findViewById(R.id.title_bar_name));
        rightText = this.findViewById(R.id.re_right_container);
        leftBack.setVisibility(View.VISIBLE);
        midlleText.setVisibility(View.VISIBLE);
        header = getLayoutInflater().inflate(R.layout.users_timeline_item, null);
        background = (RelativeLayout) header.findViewById(R.id.relayput_view);
        userCover = (RoundedCornersImage) header.findViewById(R.id.user_content_cover);
        mUserCricleCover = (ImageView) header.findViewById(R.id.user_content_circle_cover);

        userCoverName = (TextView) header.findViewById(R.id.user_content_name);

        lv = (ListView) this.findViewById(R.id.timeline_list_view);
        // The header goes in before any adapter is set, so it scrolls with the notes as the list's
        // first row.
        lv.addHeaderView(header);
        initCoverOne(header);
        // initCoverTwo reads user.icon, so it only runs once the user is cached.
        if (user != null) {
            initCoverTwo(header);
        }

        mElasticRefreshView = (ElasticRefreshView) findViewById(R.id.user_timeline_view);

        mElasticRefreshView.setOnRefreshListener(this);
        mElasticRefreshView.setOnScrollOverListener(this);
        // The adapter's sendEmotion callback passes an Object[] whose first entry chooses adding
        // or removing, followed by the combinId and the emotion type.
        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this
                , false, userTimelineType, -1) {
            @Override
            public void sendEmotion(int position, String combinId, Object[] args) {

                if (args[0].equals("emotion")) {
                    addEmotion(position, (String) args[1], (Integer) args[2]);
                } else if (args[0].equals("delete")) {
                    removeEmotion(position, (String) args[1], (Integer) args[2]);
                }
            }
        };

        ImageView backArrow = ((ImageView) this.findViewById(R.id.btn_back_img));
        TextView backLabelText = ((TextView) this.findViewById(R.id.back_label_text));
        String mTitle_Tv;
        // The back label depends on where the screen was opened from: left menu and timeline
        // sources share one label, the more-menu source has its own, and anything else gets a
        // generic back label.
        if (mLeftActFrom.equals(fromAct)) {
            mTitle_Tv = "主页";
        } else if (mMroeActFrom.equals(fromAct)) {
            mTitle_Tv = "我";
        } else if (mTimeLineActFrom.equals(fromAct)) {
            mTitle_Tv = "主页";
        } else {
            mTitle_Tv = "返回";
        }
        backLabelText.setText(mTitle_Tv);
        backArrow.setVisibility(View.VISIBLE);

        getUserInfo();
        leftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserTimelineActivity.this.finish();
            }
        });
        isFromMainMenu = preTitlePicId == R.drawable.ic_menu ? true : false;

        mUnRead = (TextView) this.findViewById(R.id.tv_menu_unread);
        initNoteUpdaterReceivers();
        mComWindow = new CommentPopupWindow(this, this);
        setFooterView();
        initTimelineAdapter();
    }

    /**
     * Re-reads the user and, once cached, sets the title, builds a fresh NotesUpdater and store,
     * snapshots the token sequence, marks the queue idle and hands the adapter list to the
     * updater. Without a cached user nothing changes, so on the first call storeMgr stays unset.
     */
    private void updateUI() {
        user = UserDao.getUserByID(userId);

        if (user != null) {
            setTitleValueByUser();
            initNoteUpdater();
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
            notesUpdaterOnIdle = true;
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
        }

    }

    private boolean isShowSenderIcon() {
        return userTimelineType == Note.NotesFromFavorite || (user != null && user.isKid());
    }

    /**
     * Attaches the adapter after updateUI; for a category feed it then replaces the updater from
     * updateUI with a category updater, empties the current store and starts a network refresh at
     * once.
     */
    private void initTimelineAdapter() {
        updateUI();
        lv.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        if (-1 != catgroy) {
            // The token is snapshotted again because the new updater replaces the one updateUI
            // built.
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
            storeMgr.cleanAll();
            String name;
            int from = Note.NotesFromCatgroys;
            // The kind is switched so forwardRefresh and initNoteUpdater treat the list as a
            // category feed from now on.
            userTimelineType = Note.NotesFromCatgroys;
            name = "catgroy";
            notesUpdater = new NotesUpdater(HztApp.context, name, userId, from, catgroy);
            notesUpdater.refresh();
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            lv.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Priority: own timeline, then posts (Note.NotesFromPost), favourites (Note.NotesFromFavorite), category, then the plain user
     * store. The favourites and category stores are emptied on every call, so those lists are
     * always rebuilt from the server.
     */
    private void initNoteUpdater() {
        int from;
        String name;
        if (isMeTimeline) {
            storeMgr = StoreMgr.openMyNotesStore();
            from = Note.NotesFromMyTimeline;
            name = "my timeline";
        } else {
            if (userTimelineType == Note.NotesFromPost) {
                storeMgr = StoreMgr.openUserPostStore(userId);
                from = Note.NotesFromPost;
                name = user != null ? user.getMemoName() + "_post_" : "";
                name = name + " timeline";
            } else if (userTimelineType == Note.NotesFromFavorite) {
                storeMgr = StoreMgr.openFavoriteStore();
                storeMgr.cleanAll();
                from = Note.NotesFromFavorite;
                name = "favorite";
            } else if (-1 != catgroy) {
                storeMgr = StoreMgr.openMyEntryNotesStore();
                storeMgr.cleanAll();
                from = Note.NotesFromCatgroys;
                name = "catgroy";
            } else {
                storeMgr = StoreMgr.openUserNotesStore(userId);
                from = Note.NotesFromUser;
                name = user != null ? user.getMemoName() : "";
                name = name + " timeline";
            }

        }
        // The updater gets the source code chosen above, the name, the user id and the category,
        // which is -1 when none.
        notesUpdater = new NotesUpdater(HztApp.context, name, userId, from, catgroy);
    }

    private void checkFriendUnReadCount() {
        if (checkIsFriends()) {
            return;
        }

        if (isSecretary) {
            int count = DictionaryDao.getServiceChatUnreadCount();
            if (count > 0) {
                mUnRead.setVisibility(View.VISIBLE);
                String num;
                if (count > 99) {
                    count = 99;
                    num = String.valueOf(count) + "+";
                } else {
                    num = String.valueOf(count);
                }
                mUnRead.setText(num);
            } else {
                mUnRead.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Own timeline: the bookmark title on favourites, else the profile name. Others: the posts
     * title, then the shared kid title, the secretary title, and last the memo name. A category
     * overrides all, and a null title leaves the bar text as it was.
     */
    private void setTitleValueByUser() {
        if (self) {
            if (userTimelineType == Note.NotesFromFavorite) {
                curTitle = getString(R.string.note_timeline_bookmark);
            } else {
                if (ProfileDao.getCurrent() != null) {
                    curTitle = ProfileDao.getCurrent().name;
                } else {
                    curTitle = null;
                }
            }
        } else if (user != null) {
            if (userTimelineType == Note.NotesFromPost) {
                curTitle = getString(R.string.publish_title_entry_post);
            } else if (user.isKid()) {
                curTitle = getString(R.string.parent_shared_timeline_title);
            } else if (isSecretary) {
                curTitle = getString(R.string.settings_item_hzt_secretary);
            } else {
                curTitle = combineUserName(user);
            }
        }
        if (catgroy != -1) {
            curTitle = getTitleTextByCatgroy();

        }
        if (curTitle != null) {
            midlleText.setText(curTitle);

        }

    }

    /**
     * Maps categories 1, 3, 4, 5 and 6 to their string; any other value gives null, which
     * setTitleValueByUser skips.
     */
    private String getTitleTextByCatgroy() {
        String title = null;
        switch (catgroy) {
            case 1:
                title = getString(R.string.message_info_notice);
                break;
            case 3:
                title = getString(R.string.message_info_life);
                break;
            case 4:
                title = getString(R.string.message_info_game);
                break;
            case 5:
                title = getString(R.string.message_info_sport);
                break;
            case 6:
                title = getString(R.string.message_info_study);
                break;
        }
        return title;
    }

    private boolean checkIsFriends() {
        return isHintFriendsMenu() || userTimelineType == Note.NotesFromPost || userTimelineType == Note.NotesFromFavorite
                || user.isKid();
    }

    private boolean isHintFriendsMenu() {

        Profile profile = ProfileDao.getCurrent();

        if (user.type == User.TYPE_ORG) {
            if (profile == null || profile.getCurrentSchoolId() == null || profile.getCurrentSchoolId().length() == 0) {
                return true;
            }
            School school = SchoolDao.getSchoolByID(profile.getCurrentSchoolId());
            // 判断是否在同一个学校
            if (user.orgType == User.ORG_TYPE_CLASS) {
                ClassEntity classItem = ClassDao.getClassByUserId(user.id);
                if (classItem != null && !school.id.equals(classItem.schoolId)) {
                    return true;
                }

            } else if (user.orgType == User.ORG_TYPE_SCHOOL) {
                return true;
            }

        }
        return false;
    }

    /**
     * Decides whether notes load at all: true for the own, secretary and kid timelines, for the
     * "userpro" source, for any category and for org users; a common user opened from elsewhere
     * gets false, so mainLoadNotes and backLoadNotes do nothing. user is only dereferenced when
     * neither self nor secretary holds, and must then be cached.
     */
    private Boolean refreshTimelineAvailable() {
        return self || isSecretary || user.isKid() ? true : ("userpro".equals(fromAct) || catgroy != -1) ? true : user.type == User.TYPE_ORG;
    }


    /**
     * Set once a local load has started; onResume and several completions start mainLoadNotes only
     * while it is false.
     */
    private boolean isFirstloaddata = false;

    /**
     * Own timeline: fetch the user if uncached and always refetch the profile. Others: refetch
     * orgs and common users not opened from their profile, load at once for common users opened
     * from it, fetch an uncached user, and fetch the friend relation of common users. Then a first
     * load, queued notifications and a redraw follow.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (self) {
            if (user == null) {
                getUserInfo();
            }
            getProfile(false);
        } else {
            if (user != null) {
                if (user.type == User.TYPE_ORG || (user.type == User.TYPE_COMMON && !isFromUserProfile)) {
                    getUserInfo();
                } else if (user.type == User.TYPE_COMMON) {
                    mainLoadNotes();
                }
            } else {
                getUserInfo();
            }
            if (user != null && user.type == User.TYPE_COMMON) {
                getUserConnection();
            }
        }
        if (!isFirstloaddata) {
            mainLoadNotes();
        }
        // Notifications that arrived while isShowing() was false stay queued until here.
        if (notificationList.size() > 0) {
            parseNotesUpdateNotification();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the updater's running work when the screen leaves the foreground.
        notesUpdater.cancel();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the base teardown; a failure to unregister is
        // swallowed.
        finalizeNoteUpdaterReceivers();

        super.onDestroy();
    }

    private void initNoteUpdaterReceivers() {
        // Each broadcast with this action carries one NotesUpdaterNotification under
        // "notification".
        IntentFilter intentFilter = new IntentFilter("com.torlaren.minhang.yuan.notesupdater");

        registerReceiver(notesUpdaterReceiver, intentFilter);
    }

    private void finalizeNoteUpdaterReceivers() {
        try {
            if (notesUpdaterReceiver != null) {
                unregisterReceiver(notesUpdaterReceiver);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Adapter position of the note the comment popup was opened for; the default callback adds
     * emotions at this position.
     */
    private int cilckPosition;

    /**
     * The callback's Object[] starts with an action: "emotion" adds the emotion type in args[2] to
     * the combinId in args[1] at cilckPosition, "delete" has the updater remove args[1] from the
     * network, and any other action is ignored.
     */
    @Override
    public BaseActivity.DefaultCallBack getDefaultCallBack(Handler handler) {
        BaseActivity.DefaultCallBack defaultCallBack = new BaseActivity.DefaultCallBack(handler) {
            @Override
            public void execute(Object[] args) {

                if (args[0].equals("emotion")) {
                    addEmotion(cilckPosition, (String) args[1], (Integer) args[2]);
                } else if (args[0].equals("delete")) {
                    notesUpdater.removeNoteFromNetwork((String) args[1]);
                }
            }
        };
        return defaultCallBack;
    }

    @Override
    public void onException(int errCode, HztException exception, int callbackInt) {
        super.onException(errCode, exception, callbackInt);
    }

    /**
     * Attachment count of the org's posts; combineUserStatus shows it instead of the note count on
     * a posts timeline when non-zero.
     */
    private int attachCount;

    /**
     * 获取自己Profile，并且更新自己头像，封面
     */
    private void getProfile(final boolean fetchProfileOnly) {
        TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {

                if (errCode == 0) {
                    updateHeaderCover();
                    updateHeaderIcon();
                } else {

                    // On failure the note count is flagged as unreliable, a local load starts if
                    // the list is still empty, and the error goes to onException.
                    getUserNoteCountFail = true;
                    mainLoadNotes();
                    onException(errCode, exception, -1);
                }
            }
        });
    }

    /**
     * Asks for all five counters; isAfterAccepted decides whether the header icon, cover and
     * status are redrawn from the refreshed user. A failure flags the count, and anything but a
     * cancellation then starts a first load if none ran.
     */
    private void getUserNotesCounts(final boolean isAfterAccepted) {
        registerThread(TaskUtil.executeProtocol(new GetCountTask(userId, true, true, true, true, true), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                if (errCode == 0) {
                    user = UserDao.getUserByID(userId);
                    if (isAfterAccepted) {
                        updateIconAndCover();
                        setUserState();
                    }
                } else {
                    getUserNoteCountFail = true;
                    onException(errCode, exception, -1);
                }
                if (errCode != HztException.STATUS_CANCELED) {
                    if (!isFirstloaddata) {
                        mainLoadNotes();
                    }
                }
            }
        }));
    }

    /**
     * Fetches this one user, then rebuilds the updater through updateUI, refreshes icon and cover
     * and tries a first load. On failure with nothing cached the screen closes; with a cached user
     * it stays on the old data.
     */
    private void getUserInfo() {
        Set<String> userIdRefresh = new HashSet<String>();
        userIdRefresh.add(userId);
        registerThread(TaskUtil.executeProtocol(new FetchUserTask(userIdRefresh), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {

                if (errCode == 0) {
                    // first records that the user was missing before the fetch, so the friend
                    // controls skipped in onCreate get wired here, and only for another common
                    // user.
                    boolean first = user == null;
                    updateUI();

                    updateIconAndCover();

                    mainLoadNotes();
                    if (first && !self && user != null && user.type == User.TYPE_COMMON) {
                        initCoverTwo(header);
                        getUserConnection();
                    }
                } else {
                    onException(errCode, exception, -1);
                    if (user == null) {

                        finish();

                    }
                }
            }
        }));
    }

    private void getCommonFriends() {

        registerThread(TaskUtil.executeProtocol(new ConnectionProtocol(userId, false), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                if (errCode == 0) {
                    List<Connection> commonFriends = ConnectionDao.getUserConnections(userId);
                    commonCount = commonFriends.size();
                    String showCommonTip = "";

                    if (commonCount > 1) {
                        showCommonTip = String.format(getString(R.string.common_friends), commonCount);
                    } else if (commonCount == 1) {
                        showCommonTip = String.format(getString(R.string.common_friend), commonCount);
                    } else {
                        showCommonTip = getString(R.string.no_common_friends);
                    }
                } else {
                    onException(errCode, exception, -1);
                }
            }
        }));
    }

    private void getUserConnection() {
        // Orgs run a different task from common users; either way the completion re-reads the
        // relation from ConnectionDao, so unless cancelled it also works from cache after a
        // network failure.
        registerThread(TaskUtil.executeProtocol(

                user.type == User.TYPE_ORG ? new OrgAuthTask() : new ConnectionProtocol(userId, ConnectionProtocol.ConnectionType.GET_USER_CONNECTION),
                new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int errCode, HztException exception) {
                        if (errCode != HztException.STATUS_CANCELED) {
                            connection = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), userId);
                            // On a 404 a cached relation is deleted locally and treated as absent.
                            if (errCode == 404 && connection != null) {
                                ConnectionDao.delete(connection);
                                connection = null;
                            }
                            if (user.type == User.TYPE_COMMON && !userId.equals(AccountDao.getCurrentUserId())) {
                                // the header offers what the relation allows: add, wait, or answer a request
                                addFriendButton.setVisibility(connection == null ? View.VISIBLE : View.GONE);
                                waitingTextView.setVisibility(connection != null && connection.pending && connection.active ? View.VISIBLE : View.GONE);
                                acceptOrRejectView.setVisibility(connection != null && connection.pending && !connection.active ? View.VISIBLE : View.GONE);
                            }
                            if (user.type == User.TYPE_COMMON) {
                                // Three cases: an established relation fetches counts, or on error
                                // falls back to a local load with the count flagged; a pending
                                // relation with active false loads only on error; no relation or a
                                // pending one with active true rebuilds the footer, tries a first
                                // load, shows the list and redraws icon and cover.
                                if ((connection != null && !connection.pending)) {

                                    if (errCode == 0) {
                                        getUserNotesCounts(true);
                                    } else {
                                        getUserNoteCountFail = true;
                                        if (!isFirstloaddata) {
                                            mainLoadNotes();
                                        }
                                    }
                                } else if (connection != null && connection.pending && !connection.active) {
                                    if (errCode != 0) {
                                        getUserNoteCountFail = true;
                                        mainLoadNotes();
                                    }

                                } else {
                                    UserTimelineActivity.this.setFooterView();
                                    if (!isFirstloaddata) {
                                        mainLoadNotes();
                                    }
                                    lv.setVisibility(View.VISIBLE);
                                    updateIconAndCover();
                                }
                            }
                        }

                    }
                }));
    }

    /**
     * 添加表情
     *
     * @param position
     * @param combinId
     * @param emotionType
     */
    private void addEmotion(int position, String combinId, int emotionType) {
        // The note id comes from the combinId; an empty id, an uncached note or a draft sends
        // nothing.
        String noteId = MiscUtils.idFromCombinId(combinId);

        if (noteId == null || noteId.length() == 0) {
            return;
        }

        Note note = NoteDao.getNoteByID(noteId);
        if (note == null || note.isDraft()) {
            return;
        }
        AddEmotionTask task = new AddEmotionTask(combinId, emotionType);
        registerThread(TaskUtil.executeProtocol(task, task.onEmotionAdded));
    }

    /**
     * Same checks as addEmotion; the task is registered on BaseActivity.mActivity rather than on
     * this activity.
     */
    private void removeEmotion(int position, String combinId, int emotionType) {
        String noteId = MiscUtils.idFromCombinId(combinId);

        if (noteId == null || noteId.length() == 0) {
            return;
        }

        Note note = NoteDao.getNoteByID(noteId);

        if (note == null || note.isDraft()) {
            return;
        }

        RemoveEmotionTask task = new RemoveEmotionTask(combinId, emotionType, position);
        BaseActivity.mActivity.registerThread(TaskUtil.executeProtocol(task, task.onREEmotionAdded));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The header progress bar is shown before the friend request starts; each request's
        // completion hides it.
        progressbar.setVisibility(View.VISIBLE);
        switch (id) {

            case R.id.cover_add_friend:
                addFriend();
                break;
            case R.id.cover_accept_friend:
                acceptFriend();
                break;
            case R.id.cover_reject_friend:
                rejectFriend();
                break;
            default:
                break;
        }

    }

    /**
     * Sends request type 103; success re-reads the relation and hides the accept/reject pair, 403
     * shows the friend-limit toast, and other errors go to onException.
     */
    private void acceptFriend() {
        final int type = 103;
        TaskUtil.executeProtocol(new ConnectionAddOrRemoveProtocol(userId, type), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                progressbar.setVisibility(View.GONE);

                if (errCode == 0) {
                    connection = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), userId);
                    acceptOrRejectView.setVisibility(View.GONE);
                } else if (errCode == 403) {
                    Toast.makeText(UserTimelineActivity.this, R.string.add_friend_limit, Toast.LENGTH_SHORT).show();
                } else {
                    onException(errCode, exception, -1);
                }
            }
        });
    }

    /**
     * Sends request type 104 and closes the screen on success.
     */
    private void rejectFriend() {
        final int type = 104;
        TaskUtil.executeProtocol(new ConnectionAddOrRemoveProtocol(userId, type), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                progressbar.setVisibility(View.GONE);

                if (errCode == 0) {
                    progressbar.setVisibility(View.GONE);
                    finish();
                } else {
                    onException(errCode, exception, -1);
                }
            }
        });
    }

    /**
     * Sends request type 101; success swaps the add button for the waiting text, 403 shows the
     * friend-limit toast.
     */
    private void addFriend() {
        final int type = 101;
        TaskUtil.executeProtocol(new ConnectionAddOrRemoveProtocol(userId, type), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                progressbar.setVisibility(View.GONE);

                if (errCode == 0) {
                    progressbar.setVisibility(View.GONE);
                    waitingTextView.setVisibility(View.VISIBLE);
                    addFriendButton.setVisibility(View.GONE);
                } else if (errCode == 403) {
                    Toast.makeText(UserTimelineActivity.this, R.string.add_friend_limit, Toast.LENGTH_SHORT).show();
                } else {
                    onException(errCode, exception, -1);
                }
            }
        });
    }

    class TimelineTouchListener implements View.OnTouchListener {
        private PullUpRefreshTouchListener pullUpRefreshTouchListener;

        public TimelineTouchListener() {
            super();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isRestHeader = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    isRestHeader = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    isRestHeader = false;
                    break;
            }
            return pullUpRefreshTouchListener.onTouch(v, event);
        }
    }

    private class PullUpRefreshTouchListener implements View.OnTouchListener {
        private static final float PullUpRefreshDistance = 100;
        private boolean monitoring = false;
        private float firstY;
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int lastVisibleItem = lv.getLastVisiblePosition();
                    int childCount = lv.getAdapter().getCount();
                    LogUtils.d(TAG, String.format("PullUpRefreshTouchListener ACTION_DOWN lastVisibleItem: %d childCount: %d", lastVisibleItem, childCount));
                    if (lastVisibleItem >= childCount - 1) {
                        firstY = event.getY();
                        lastY = firstY;
                        monitoring = true;

                        LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_DOWN monitoring");
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    if (monitoring) {
                        monitoring = false;

                        float currentY = event.getY();
                        if (firstY - currentY > PullUpRefreshDistance) {
                            refreshDown();
                        }
                        resetFooterContentView();

                        LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_UP in monitoring");
                    } else {
                        LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_UP not monitoring");
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    monitoring = false;
                    LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_CANCEL");

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (monitoring) {
                        float deltaY = event.getY() - lastY;
                        lastY = event.getY();
                        if (deltaY > 0) {
                            LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_MOVE cancelled");
                            monitoring = false;
                        } else {
                            if (footerContentView != null) {
                                LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) footerContentView.getLayoutParams();
                                if (footViewBottomMargin < 0) {
                                    footViewBottomMargin = footLp.bottomMargin;
                                }
                                footLp.bottomMargin += (int) -deltaY;
                                footerContentView.setLayoutParams(footLp);
                            }
                        }
                    }

                    break;
            }

            return false;
        }
    }

    /**
     * Shows the footer spinner; this and stopAnimateFooterView return early until setFooterView
     * has created the footer views.
     */
    private void animateFooterView() {
        if (tapRefreshFooter == null || refreshBarFooter == null || flowerFooter == null) {
            return;
        }
        tapRefreshFooter.setVisibility(View.GONE);
        refreshBarFooter.setVisibility(View.VISIBLE);
        flowerFooter.setVisibility(View.GONE);
    }

    /**
     * Returns the footer to its idle state with the flower showing.
     */
    private void stopAnimateFooterView() {
        if (tapRefreshFooter == null || refreshBarFooter == null || flowerFooter == null) {
            return;
        }
        tapRefreshFooter.setVisibility(View.GONE);
        refreshBarFooter.setVisibility(View.GONE);
        flowerFooter.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the forward-refresh guard and puts the footer back to idle.
     */
    private void refreshFinished() {
        if (refreshing) {
            refreshing = false;
        }
        stopAnimateFooterView();
    }

    @Override
    public void updateNotes(List<String> combinIds) {
        // The adapter's request to refetch the given notes goes straight to the updater.
        notesUpdater.updateNotes(combinIds);
    }

    /**
     * Starts a network refresh of the newest notes unless one is outstanding. While
     * NotesUpdater.gUpdating is set it retries every 1000 ms, clearing refreshing first so the
     * retry passes the guard. The spinner shows only when the store is empty, and refreshing stays
     * set until refreshFinished.
     */
    private void forwardRefresh() {
        if (!refreshing) {
            refreshing = true;
            if (NotesUpdater.gUpdating) {
                if (storeMgr.getTotal() == 0) {
                    animateFooterView();
                }
                refreshing = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forwardRefresh();
                    }
                }, 1000);
            } else {
                if (storeMgr.getTotal() == 0) {
                    animateFooterView();
                }
                if (userTimelineType == Note.NotesFromFavorite) {
                    notesUpdater.favoriteRefresh();
                } else if (userTimelineType == Note.NotesFromCatgroys) {
                    // Category lists (Note.NotesFromCatgroys) use favoriteRefresh as well. Every other type falls
                    // through to refresh.
                    notesUpdater.favoriteRefresh();
                } else {
                    notesUpdater.refresh();
                }
            }
        }
    }

    /**
     * Loads older notes one request at a time: canBackLoadFlag blocks repeats until the load or
     * its notification ends, and the footer shows the spinner meanwhile.
     */
    @Override
    public void refreshDown() {

        LogUtils.d(TAG, "GetMore - refreshDown");
        if (canBackLoadFlag) {
            canBackLoadFlag = false;
            refreshBarFooter.setVisibility(View.VISIBLE);
            tapRefreshFooter.setVisibility(View.GONE);
            flowerFooter.setVisibility(View.GONE);
            backLoadNotes();
        }
    }

    /**
     * Starts a local forward load only when refreshTimelineAvailable allows it and the adapter
     * list is still empty; isFirstloaddata then stops the callers that check it.
     */
    private void mainLoadNotes() {
        if (refreshTimelineAvailable()) {
            if (mAdapter.listStoreItems.size() <= 0) {
                LoadNotesTask task = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
                TaskUtil.TaskThread t = TaskUtil.executeProtocol(task, task.onLoadFinished);
                registerThread(t);
                isFirstloaddata = true;
            }
        }
    }

    /**
     * Same gate as mainLoadNotes but without the empty-list check, since this load pages below the
     * last loaded item.
     */
    private void backLoadNotes() {
        if (refreshTimelineAvailable()) {
            LoadNotesTask task = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);
            TaskUtil.TaskThread t = TaskUtil.executeProtocol(task, task.onLoadFinished);
            registerThread(t);
            isFirstloaddata = true;
        }
    }

    /**
     * Wires the friend controls; it reads user.icon for the long-click, which is why onCreate and
     * getUserInfo call it only with a cached user.
     */
    private void initCoverTwo(View header) {

        userCover.setOnLongClickListener(new IconLongClickListener(user.icon, this));

        // 等待用户回复状态
        waitingTextView = (TextView) header.findViewById(R.id.waiting_text);
        progressbar = (ProgressBar) header.findViewById(R.id.progressbar);
        addFriendButton = (TextView) header.findViewById(R.id.cover_add_friend);
        addFriendButton.setOnClickListener(this);

        acceptOrRejectView = (View) header.findViewById(R.id.cover_accept_reject);
        acceptButton = (TextView) header.findViewById(R.id.cover_accept_friend);
        acceptButton.setOnClickListener(this);
        rejectButton = (TextView) header.findViewById(R.id.cover_reject_friend);
        rejectButton.setOnClickListener(this);

    }

    /**
     * Header taps pick a new cover and icon taps a new icon when canSetIconAndCover allows;
     * otherwise an icon tap opens the photo viewer, with type 4 plus the gender when the user has
     * no icon and type 1 otherwise. The viewer path needs a cached user.
     */
    private void initCoverOne(View header) {

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSetIconAndCover())
                    chooseImage(1);
            }
        });

        userIcon = (CircularImage) header.findViewById(R.id.usr_cover_user_photo);
        userStatus = (TextView) header.findViewById(R.id.user_cover_user_stats);
        masterName = (TextView) header.findViewById(R.id.master_name);

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSetIconAndCover()) {
                    chooseImage(0);
                } else {
                    Intent intent = new Intent(UserTimelineActivity.this, PhotoViewActivity.class);
                    intent.putExtra("com.torlaren.minhang.yuan.String", user.icon);
                    if (user.icon == null || user.icon.length() == 0) {
                        intent.putExtra("com.torlaren.minhang.yuan.Type", 4);
                        intent.putExtra("com.torlaren.minhang.yuan.flag", user.gender);
                    } else {
                        intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
                }

            }
        });
        // Decided once at setup, so the long-click is added only if editing was allowed then.
        if (canSetIconAndCover()) {
            userIcon.setOnLongClickListener(new IconLongClickListener(user.icon, this));
        }
    }

    // 本人或负责该用户时可修改头像和封面
    private boolean canSetIconAndCover() {
        Profile mProfile = ProfileDao.getCurrent();

        return (self || (mProfile != null && mProfile.isChargeOf(userId)));
    }

    /**
     * type 0 picks the icon and 1 the cover. REQUEST_OPEN_ALBUM brings the result back to
     * onActivityResult.
     */
    public void chooseImage(int type) {
        Intent intent = new Intent(this, PhotoGridActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.Type", type);
        // The shown userId goes along under the medal-grid student id key.
        intent.putExtra("com.torlaren.minhang.medal_grid.student_id", userId);
        startActivityForResultWithTitle(intent, REQUEST_OPEN_ALBUM, curTitle);
    }

    /**
     * Removes any existing footer and adds a fresh one, so the footer fields always point into the
     * attached footer; it starts idle with the flower showing, and a tap on the tip loads older
     * notes.
     */
    private void setFooterView() {
        if (footerView != null) {
            lv.removeFooterView(footerView);
        }
        footerView = LayoutInflater.from(HztApp.context).inflate(R.layout.home_timeline_footer, null);
        footerContentView = footerView.findViewById(R.id.footer_content);
        refreshBarFooter = (ProgressBar) footerView.findViewById(R.id.progressbar);
        tapRefreshFooter = (TextView) footerView.findViewById(R.id.tap_refresh_tip);
        flowerFooter = (ImageView) footerView.findViewById(R.id.no_more_notes_flower);

        tapRefreshFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDown();
            }
        });

        tapRefreshFooter.setVisibility(View.GONE);
        refreshBarFooter.setVisibility(View.GONE);
        flowerFooter.setVisibility(View.VISIBLE);

        lv.addFooterView(footerView);
        lv.setFooterDividersEnabled(false);
    }

    /**
     * Restores the margin captured during the drag. The unset -1 leaves the footer as it is.
     */
    private void resetFooterContentView() {
        if (footerContentView != null && footViewBottomMargin >= 0) {
            LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) footerContentView.getLayoutParams();
            footLp.bottomMargin = footViewBottomMargin;
            footerContentView.setLayoutParams(footLp);
        }
    }

    /**
     * Sorted store: each id not yet in the list is read by combin_id and inserted at its binary
     * insert position. Unsorted store: each new row is appended and recorded in unSortedNoteIds,
     * which also filters repeats. Ids whose row is not in the store are skipped, and the adapter
     * is notified only if something was added.
     */
    private void noteUpdateAdded(List<String> addedArray) {
        boolean needReloadData = false;
        int index;
        boolean isSorted = storeMgr.isSorted();
        for (String combinId : addedArray) {

            if (isSorted) {
                index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
                if (index == -1) {

                    int insertIndex = MiscUtils.binaryInsertIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
                    String whereClause = String.format("combin_id='%s'", combinId);
                    List<? extends AbstractStoreItem> storeItems;
                    NoteStoreItem item;
                    storeItems = storeMgr.listWithWhereClause(whereClause, false, 1);
                    if (storeItems != null && storeItems.size() == 1) {
                        item = (NoteStoreItem) storeItems.get(0);
                        if (item != null) {
                            synchronized (mLockAdapter) {
                                mAdapter.listStoreItems.add(insertIndex, item);
                                needReloadData = true;
                            }

                        }
                    }
                }
            } else {

                String whereClause = String.format("combin_id='%s'", combinId);
                List<? extends AbstractStoreItem> storeItems;
                NoteStoreItem item;
                storeItems = storeMgr.listWithWhereClause(whereClause, false, 1);
                if (storeItems != null && storeItems.size() == 1) {
                    item = (NoteStoreItem) storeItems.get(0);
                    if (item != null && unSortedNoteIds.contains(combinId) == false) {
                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.add(item);
                        }

                        needReloadData = true;
                        unSortedNoteIds.add(combinId);
                    }
                }
            }
        }

        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Only redraws: if any updated id is in the list the adapter is notified so rows rebind; the
     * list itself is not changed here.
     */
    private void noteUpdateUpdated(List<String> updatedArray) {

        boolean needReloadData = false;
        boolean isSorted = storeMgr.isSorted();
        for (String combinId : updatedArray) {
            int index = -1;

            if (isSorted) {
                index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
            } else {
                if (unSortedNoteIds.contains(combinId)) {
                    index = unSortedNoteIds.indexOf(combinId);
                }
            }

            if (index != -1) {
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Finds each deleted id by binary search (sorted store) or by its position in unSortedNoteIds
     * (unsorted store), and removes it from the adapter list. The matching unSortedNoteIds entry
     * is removed at once, so later positions stay in step with the adapter list.
     */
    private void noteUpdateDeleted(List<String> deletedArray) {

        boolean needReloadData = false;
        boolean isSorted = storeMgr.isSorted();
        List<String> deleteIds = new ArrayList<String>();
        for (String combinId : deletedArray) {
            int index = -1;

            if (isSorted) {
                index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
            } else {
                if (unSortedNoteIds.contains(combinId)) {
                    index = unSortedNoteIds.indexOf(combinId);
                }
            }

            if (index != -1) {
                deleteIds.add(combinId);
                if (!isSorted) {
                    unSortedNoteIds.remove(index);
                }
                synchronized (mLockAdapter) {
                    mAdapter.listStoreItems.remove(index);
                    needReloadData = true;
                }

            }
        }

        if (coverHeader != null && mAdapter.getCount() == 0) {
            coverHeader.setVisibility(View.GONE);
        }

        if (needReloadData) {
            if (deleteIds.size() > 0) {
                unSortedNoteIds.removeAll(deleteIds);
            }
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each item carries a note's old and new combinId. Only sorted stores with a non-empty list
     * are handled: the old entry is removed if present, then the new row is inserted in order from
     * the store when the condition below holds.
     */
    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> replacedArray) {

        if (storeMgr.isSorted() == false) {
            return;
        }

        Boolean needReloadData = false;
        if (mAdapter.listStoreItems.size() == 0) {
            return;
        }

        for (NotesUpdaterNotificationItem updaterNotificationItem : replacedArray) {
            String newCombinId = updaterNotificationItem.combinId;
            String oldCombinId = updaterNotificationItem.oldCombinId;
            int oldIndex = MiscUtils.binarySearchIndex(oldCombinId, true, (ArrayList) mAdapter.listStoreItems);
            if (oldIndex != -1) {
                synchronized (mLockAdapter) {
                    mAdapter.listStoreItems.remove(oldIndex);

                }
                needReloadData = true;

            }
            NoteStoreItem lastNoteStoreItem;
            synchronized (mLockAdapter) {
                lastNoteStoreItem = mAdapter.listStoreItems.isEmpty() ? null : mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1);
            }

            // The new entry is inserted only if the list is empty or its combinId compares at or
            // after the last loaded item's, and only if it is not already in the list. Otherwise
            // it is left for a later load.
            if ((lastNoteStoreItem == null || newCombinId.compareTo(lastNoteStoreItem.combinId) >= 0)
                    && MiscUtils.binarySearchIndex(newCombinId, true, (ArrayList) mAdapter.listStoreItems) == -1) {
                String whereClause = String.format("combin_id='%s'", newCombinId);
                List<? extends AbstractStoreItem> storeItems;
                NoteStoreItem item;
                storeItems = storeMgr.listWithWhereClause(whereClause, false, 1);
                if (storeItems != null && storeItems.size() == 1) {
                    item = (NoteStoreItem) storeItems.get(0);
                    int insertIndex = MiscUtils.binaryInsertIndex(newCombinId, true, (ArrayList) mAdapter.listStoreItems);
                    if (item != null) {
                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.add(insertIndex, item);

                        }
                        needReloadData = true;
                    }
                }
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the head notification: a successful one with the current token and clear set empties
     * the list first; then additions, updates, deletions and replacements run in that order, the
     * list is shown, the refresh state is closed by update type for the current token only, and
     * the head is removed.
     */
    private void handleNotesUpdateNotification() {

        NotesUpdaterNotification notification;
        if (notificationList.size() <= 0) {
            return;
        }

        synchronized (mLockAdapter) {
            notification = notificationList.get(0);
        }

        // The clear flag only counts for the current token, so a notification from a replaced
        // updater cannot empty the list.
        if (notification.code == 0 && notesUpdaterToken == notification.token && notification.clear == true) {
            synchronized (mLockAdapter) {
                mAdapter.listStoreItems.clear();
            }
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }

        if (addedArray != null && addedArray.size() > 0) {
            noteUpdateAdded(addedArray);
        }
        if (updatedArray != null && updatedArray.size() > 0) {
            noteUpdateUpdated(updatedArray);
        }
        if (deletedArray != null && deletedArray.size() > 0) {
            noteUpdateDeleted(deletedArray);
        }

        if (replacedArray != null && replacedArray.size() > 0) {
            noteUpdateReplaced(replacedArray);
        }
        lv.setVisibility(View.VISIBLE);

        if (notesUpdaterToken == notification.token) {
            if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                refreshFinished();
            } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                // A DELETED notification with an error code reports it through onException, except
                // 404.
                if (notification.code != 0 && 404 != notification.code) {
                    onException(notification.code, new HztException(notification.code), -1);
                }
            } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE
                    || notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                // MORE and FRACTURE end a backward load: refreshDown is enabled again and the
                // footer spinner stops.
                canBackLoadFlag = true;
                stopAnimateFooterView();
            }
        }

        if (notificationList.size() > 0) {
            synchronized (mLockAdapter) {
                notificationList.remove(0);
            }

        }

    }

    private class ResetHeader implements Runnable {

        @Override
        public void run() {
            if (isRestHeader) {

                try {
                    lv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                } catch (Exception e) {
                }

            }

        }
    }

    /**
     * Every broadcast is queued; a parse chain starts only when isShowing() is true, the queue was
     * empty before this one and no chain is running. Otherwise the running chain or onResume picks
     * the notification up.
     */
    private class NotesUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            NotesUpdaterNotification notification;

            notification = (NotesUpdaterNotification) intent.getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }

            if (isShowing() == true && notificationList.size() == 1 && notesUpdaterOnIdle) {
                notesUpdaterOnIdle = false;

                parseNotesUpdateNotification();
            }
        }
    }

    /**
     * Reads the head notification without removing it and sorts its items into the five lists; a
     * sleep-note notification records only its first item's combinId, and additions from another
     * token are dropped.
     */
    private class ParseNotesUpdateNotificationTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            if (notificationList.size() == 0) {
                return;
            }

            sleepArray = null;
            addedArray = null;
            updatedArray = null;
            deletedArray = null;
            replacedArray = null;

            NotesUpdaterNotification notification;

            synchronized (mLockAdapter) {
                notification = notificationList.get(0);
            }

            if (notification.code != 0) {
                return;
            }

            List<NotesUpdaterNotificationItem> items = notification.items;

            if (items == null) {
                return;
            }

            if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                sleepArray = new ArrayList<String>();
                if (items.size() > 0) {
                    NotesUpdaterNotificationItem item;
                    item = (NotesUpdaterNotificationItem) items.get(0);
                    sleepArray.add(item.combinId);
                }
            } else {
                addedArray = new ArrayList<String>();
                updatedArray = new ArrayList<String>();
                deletedArray = new ArrayList<String>();
                replacedArray = new ArrayList<NotesUpdaterNotificationItem>();

                for (NotesUpdaterNotificationItem item : items) {
                    if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                        if (notesUpdaterToken == notification.token) {
                            addedArray.add(item.combinId);
                        }
                    } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED) {
                        updatedArray.add(item.combinId);
                    } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED) {
                        deletedArray.add(item.combinId);
                    } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED) {
                        replacedArray.add(item);
                    }
                }
            }
        }
    }

    /**
     * Applies the parsed head, which removes it, then parses the next; the chain stops when a
     * parse completes on an empty queue, and the idle flag is set after each step.
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int errCode, HztException exception) {

            if (notificationList.size() != 0) {
                handleNotesUpdateNotification();
                parseNotesUpdateNotification();
            }

            notesUpdaterOnIdle = true;
        }
    }

    private void parseNotesUpdateNotification() {

        // Each call parses only the current head of the queue.
        TaskUtil.executeProtocol(new ParseNotesUpdateNotificationTask(), new OnNotesUpdateParseDone());
    }

    @Override
    protected AudioPlayerView getAudioPlayer() {
        return (AudioPlayerView) findViewById(R.id.audio_player);
    }

    @Override
    public void pickUpFullText(int position) {

        // Scrolls the list so the given position is at the top.
        lv.setSelection(position);
    }

    private PopupWindow mComWindow;

    /**
     * 点击每条的菜单显示其类型
     */
    @Override
    public void showOperateDialog(int position, String combinId, String noteId) {

        note = NoteDao.getNoteByID(noteId);
        note = Note.transRepostToNormalNote(note);

        // Note.transRepostToNormalNote replaces the loaded note, and a null or draft result opens
        // no menu; nor does a missing profile.
        if (note == null || note.isDraft()) {
            return;
        }

        Profile profile = ProfileDao.getCurrent();

        if (profile == null) {
            return;
        }

        final String[] operateItems = getOperateStringList(note.entry);
        MMAlert.showAlert(this, null, operateItems, null, new MMAlert.OnAlertSelectId() {

            @Override
            public void onClick(int whichButton) {

                // The chosen index picks the item text, which doOperateByButtonText matches
                // against string resources; an index outside the list leaves an empty text that
                // matches nothing.
                String itemText = "";
                for (int i = 0; i < operateItems.length; i++) {
                    if (whichButton == i) {
                        itemText = operateItems[whichButton];
                    }
                }
                doOperateByButtonText(itemText);
            }
        });

    }

    /**
     * 点击评论事件
     */
    @Override
    public void showComentEdit(int position, String noteId) {
        mCommentId = noteId;
        cilckPosition = position;
        // The popup opens at the bottom of the user_timeline view and the keyboard is forced open
        // after the current message.
        mComWindow.showAtLocation((View) findViewById(R.id.user_timeline), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        showsoftinput();
    }

    /**
     * The request toggles: it favourites when FavoriteDao has no entry and unfavourites when it
     * has one. The completion checks FavoriteDao again, still holding the old state, and mirrors
     * the toggle locally; an unfavourite also removes the note from the stores. A 404 removes the
     * note and closes the screen.
     */
    private void setFavNote() {
        FavoriteProtocol protocol = FavoriteProtocol.getFavoriteProtocol(note.id, FavoriteDao.isFavorite(note.id) ? false : true);
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                BaseActivity.mActivity.closeLoadingLayer();

                if (errCode == 0) {
                    Profile pf = ProfileDao.getCurrent();
                    if (pf != null && !pf.hasChargeOf()) {

                    }

                    if (FavoriteDao.isFavorite(note.id)) {
                        unFavDone = true;
                        FavoriteDao.remove(note.id);
                        hasFavorited = false;
                        activityToast.show(getResources().getString(R.string.note_remove_bookmark), Toast.LENGTH_SHORT);

                        String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                        NotesUpdater.removeNoteFromStores(combinId, -1, UserTimelineActivity.this, note);
                    } else {
                        unFavDone = false;
                        FavoriteDao.insert(note.id);
                        hasFavorited = true;
                        activityToast.show(getResources().getString(R.string.note_bookmark_success), Toast.LENGTH_SHORT);
                    }
                } else if (errCode == 404) {
                    activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                    String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                    NotesUpdater.removeNoteFromStores(combinId, -1, UserTimelineActivity.this, note);
                    finish();
                } else if (errCode != HztException.STATUS_CANCELED) {
                    activityToast.show(getResources().getString(R.string.note_bookmark_failed), Toast.LENGTH_SHORT);
                    BaseActivity.mActivity.onException(errCode, exception, -1);
                }
            }

        });
        BaseActivity.mActivity.showLoadingLayer();
    }

    /**
     * Opens the publish chooser with the note id and the repost title.
     */
    private void enterRepostActivity() {
        Intent intent = new Intent(this, PublishInfoChoiceActivity.class);
        intent.putExtra("from", "返回");
        intent.putExtra("publish_title", getResources().getString(R.string.repost_title));

        intent.putExtra("com.torlaren.minhang.yuan.String", note.id);
        startActivityWithTitle(intent, curTitle);
    }

    /**
     * The old combinId is taken before the request because after success the id is rebuilt from
     * the reloaded note's createAt, which may differ; both go to notifyNoteOnTopReplaced.
     * isOnTopNote's current value tells the protocol which way to switch, and a 404 removes the
     * note and closes the screen.
     */
    private void setTopNote() {

        final String oldCombinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
        NoteOperationProtocol protocol = NoteOperationProtocol.getNoteOnTopProtocol(note.id, note.isOnTopNote());
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                BaseActivity.mActivity.closeProgressBar();

                if (errCode == 0) {
                    Note newNote = NoteDao.getNoteByID(note.id);
                    String combinId = MiscUtils.getCombinId(newNote.createAt.getTimeInMillis(), note.id);

                    Map<String, String> userInfo = new HashMap<String, String>();
                    userInfo.put("id", note.id);
                    userInfo.put("combinId", combinId);
                    userInfo.put("oldId", note.id);
                    userInfo.put("oldCombinId", oldCombinId);
                    NotesUpdater.notifyNoteOnTopReplaced(userInfo, UserTimelineActivity.this);

                    activityToast.show("消息置顶成功", Toast.LENGTH_SHORT);

                } else if (errCode == HztException.NOTE_ON_TOP_EXCEED) {
                    activityToast.show(getResources().getString(R.string.note_top_exceed), Toast.LENGTH_SHORT);
                } else if (errCode == 403) {
                    activityToast.show(getResources().getString(R.string.note_top_permission_denied), Toast.LENGTH_SHORT);
                } else if (errCode == 404) {
                    activityToast.show(getResources().getString(R.string.note_top_not_found), Toast.LENGTH_SHORT);
                    String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                    NotesUpdater.removeNoteFromStores(combinId, -1, UserTimelineActivity.this, note);
                    finish();
                } else {
                    activityToast.show(getResources().getString(R.string.note_top_failed), Toast.LENGTH_SHORT);
                    BaseActivity.mActivity.onException(errCode, exception, -1);
                }
            }
        });
        BaseActivity.mActivity.startProgressBar(R.string.common_processing, t, true);
    }

    /**
     * A 404 counts as deleted, so a note already gone on the server is still removed from the
     * local stores and announced as deleted.
     */
    private void deleteNote() {
        SubmitNoteProtocol protocol = SubmitNoteProtocol.deleteNote(note.id);
        XThread t = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                BaseActivity.mActivity.closeProgressBar();

                if (errCode == 0 || errCode == 404) {

                    activityToast.show(getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT);

                    String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                    NotesUpdater.removeNoteFromStores(combinId, -1, UserTimelineActivity.this, note);
                    NotesUpdater.notifyNoteDeleted(combinId, UserTimelineActivity.this);
                } else if (errCode != HztException.STATUS_CANCELED) {
                    BaseActivity.mActivity.onException(errCode, exception, -1);
                    activityToast.show(getResources().getString(R.string.delete_failure), Toast.LENGTH_SHORT);

                }
            }
        });
        BaseActivity.mActivity.startProgressBar(R.string.delete_note_process, t, true);
    }

    /**
     * Guards mSending only, separate from mLockAdapter.
     */
    private final Object LOCK = new Object();

    /* 发表评论 */
    @Override
    public void sendComment(String message, EditText editText) {
        if (message == null || "".equals(message)) {
            activityToast.show(R.string.forum_send_null_message, Toast.LENGTH_LONG);
        } else {

            synchronized (LOCK) {
                if (mSending) {
                    return;
                }
                mSending = true;
            }

            mCommentContent = message;
            mComWindow.dismiss();
            hideKeyboard(editText);

            commentNote(0);

        }
    }

    /**
     * Refetches the commented note as a batch of one; throwExIfNotExist is passed through to
     * NoteBatchProtocol.
     */
    private void refreshNote(boolean throwExIfNotExist) throws Exception {

        Set<String> noteIds = new HashSet<String>();
        noteIds.add(mCommentId);
        new NoteBatchProtocol(noteIds, true, throwExIfNotExist, false).execute();
    }

    /* 评论note列表结点 */
    public void commentNote(final int type) {
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                String loc = null;
                Profile profile = ProfileDao.getCurrent();
                if (profile != null) {
                    if (profile.lbs) {
                        loc = AppLocationManager.getInstance().place;
                    }
                }

                if (type == 0) {
                    new CommentsProtocol(mCommentId, mCommentContent, loc, null).execute();
                }

                refreshNote(false);

            }
        }, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errCode, HztException exception) {
                synchronized (LOCK) {
                    mSending = false;
                }
                BaseActivity.mActivity.closeLoadingLayer();
                if (errCode == 0) {
                    notesUpdater.refreshFracture(mCommentId);
                    Toast.makeText(UserTimelineActivity.this, UserTimelineActivity.this.getString(R.string.errcode_success), Toast.LENGTH_SHORT).show();
                    LogUtils.e("发送成功");
                    // 刷新布局
                    mAdapter.notifyDataSetChanged();
                } else if (errCode == 404) {
                    Toast.makeText(UserTimelineActivity.this, UserTimelineActivity.this.getString(R.string.publish_failure),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UserTimelineActivity.this, UserTimelineActivity.this.getString(R.string.publish_failure), Toast.LENGTH_SHORT).show();
                }
            }
        });

        BaseActivity.mActivity.registerThread(t);
        BaseActivity.mActivity.showLoadingLayer();
    }

    /**
     * Posts a soft keyboard toggle with HIDE_NOT_ALWAYS to run after the current message.
     */
    private void hideKeyboard(EditText editor) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);
    }

    // 显示软键盘
    public void showsoftinput() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
            }
        }, 0);
    }

    /**
     * Drafts get only delete. Otherwise: add or remove bookmark by FavoriteDao, repost for master
     * and nurse teacher roles, top or cancel-top on notice notes for masters and admins, delete
     * for masters and admins on any note and for others only on notes whose operator is the
     * signed-in user. The signed-in user must be cached in UserDao.
     */
    private String[] getOperateStringList(int noteType) {

        User user = UserDao.getUserByID(account.userid);

        List<String> operateList = new ArrayList<String>();
        if (!note.isDraft()) {

            if (FavoriteDao.isFavorite(note.id)) {
                operateList.add(getString(R.string.note_remove_bookmark));
            } else {
                operateList.add(getString(R.string.note_add_bookmark));
            }

            if (user.who == User.WHO_MASTER) {
                operateList.add(getString(R.string.note_repost));
            } else if (user.who == User.WHO_NURSE_TEACHER) {
                operateList.add(getString(R.string.note_repost));
            }
            if (user.who == User.WHO_MASTER || user.who == User.WHO_ADMIN) {
                if (note.entry == Note.NOTE_TYPE_NOTICE) {
                    if (note.isOnTopNote()) {
                        operateList.add(getString(R.string.note_cancel_top_title));
                    } else {
                        operateList.add(getString(R.string.note_top_title));
                    }
                }
                operateList.add(getString(R.string.common_delete_note));
            } else if (note.operator != null && !"".equals(note.operator) && note.operator.equals(account.userid)) {
                operateList.add(getString(R.string.common_delete_note));
            }
        } else {
            operateList.add(getString(R.string.common_delete_note));
        }
        String[] operateItems = operateList.toArray(new String[operateList.size()]);

        return operateItems;
    }

    /**
     * Dispatches by comparing the text with the same string resources getOperateStringList used,
     * so labels must stay equal in both; delete asks for confirmation and only the positive button
     * runs deleteNote.
     */
    private void doOperateByButtonText(String itemText) {

        if (itemText.equals(getString(R.string.note_add_bookmark)) || itemText.equals(getString(R.string.note_remove_bookmark))) {
            setFavNote();
        } else if (itemText.equals(getString(R.string.share_info))) {
            activityToast.show("正在接入中...", Toast.LENGTH_LONG);
        } else if (itemText.equals(getString(R.string.note_repost))) {
            enterRepostActivity();
        } else if (itemText.equals(getString(R.string.note_top_title)) || itemText.equals(getString(R.string.note_cancel_top_title))) {
            setTopNote();
        } else if (itemText.equals(getString(R.string.common_delete_note))) {
            String message = getString(R.string.stu_list_delete_confirmation);
            UiUtils.showDialog(this, "提示", message, R.string.app_ok, R.string.app_cancel, new AppDialog.OnClickListener() {

                @Override
                public void onDialogClick(int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteNote();
                    }
                }
            });
        }
    }

    /**
     * 删除表情
     */
    private class RemoveEmotionTask extends AbstractTask {
        private final String noteIdRemove;
        private final int emotionTypeRemove;
        private final String combinIdRemove;
        private final int mPositionRemove;

        private RemoveEmotionTask(String combinId, int emotionType, int mPosition) {
            noteIdRemove = MiscUtils.idFromCombinId(combinId);
            emotionTypeRemove = emotionType;
            combinIdRemove = combinId;
            mPositionRemove = mPosition;
        }

        @Override
        public void execute() throws Exception {
            new CommentsProtocol(noteIdRemove, emotionTypeRemove, "delete").execute();
        }

        /**
         * On success the combinId is broadcast as updated and its slice refetched; a 404 ends the
         * refresh state, and both failure paths show the failure toast.
         */
        public final TaskUtil.ProtocolCompletion onREEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException hztException) {
                if (errCode == 0) {
                    if (combinIdRemove != null) {
                        List<String> arrayList = new ArrayList<String>();
                        arrayList.add(combinIdRemove);
                        NotesUpdater.notifyNotesUpdated(arrayList, HztApp.context);
                        notesUpdater.refreshFracture(arrayList.get(0));
                    }

                    Toast.makeText(UserTimelineActivity.this, getString(R.string.reemotion_success), Toast.LENGTH_LONG).show();
                } else if (errCode == 404) {
                    refreshFinished();
                    Toast.makeText(UserTimelineActivity.this, getString(R.string.reemotion_failure), Toast.LENGTH_LONG).show();
                } else {
                    BaseActivity.mActivity.onException(errCode, hztException, -1);
                    Toast.makeText(UserTimelineActivity.this, getString(R.string.reemotion_failure), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Posts the emotion, then records it on the cached note through Note.addEmotionToNote. On
     * success the combinId is broadcast as updated and its slice refetched; a 404 removes the note
     * from the stores.
     */
    private class AddEmotionTask extends AbstractTask {

        private String noteId;
        private int emotionType;
        private String combinId;

        private AddEmotionTask(String combinId, int emotionType) {
            this.noteId = MiscUtils.idFromCombinId(combinId);
            this.emotionType = emotionType;
            this.combinId = combinId;
        }

        @Override
        public void execute() throws Exception {
            new CommentsProtocol(noteId, emotionType).execute();
            Set<String> noteIds = new HashSet<String>();
            noteIds.add(noteId);
            Note.addEmotionToNote(noteId, emotionType);
        }

        public TaskUtil.ProtocolCompletion onEmotionAdded = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errCode, HztException hztException) {
                if (errCode == 0) {
                    if (combinId != null) {
                        List<String> arrayList = new ArrayList<String>();
                        arrayList.add(combinId);
                        NotesUpdater.notifyNotesUpdated(arrayList, HztApp.context);
                        notesUpdater.refreshFracture(arrayList.get(0));
                    }

                    Toast.makeText(UserTimelineActivity.this, getString(R.string.emotion_success), Toast.LENGTH_LONG).show();
                } else if (errCode == 404) {
                    NotesUpdater.removeNoteFromStores(combinId, UserTimelineActivity.this);
                    Toast.makeText(UserTimelineActivity.this, getString(R.string.emotion_failure), Toast.LENGTH_LONG).show();
                    refreshFinished();
                } else {
                    UserTimelineActivity.this.onException(errCode, hztException, -1);
                    Toast.makeText(UserTimelineActivity.this, getString(R.string.emotion_failure), Toast.LENGTH_LONG).show();
                }
            }
        };

    }

    /**
     * Reads a page of up to 25 notes from the local store, and onLoadFinished decides the next
     * step. A forward task on a filled list or an empty store reads nothing and leads to a network
     * refresh; otherwise it reads the first page, or the page below the last loaded combinId.
     */
    private class LoadNotesTask extends AbstractTask {

        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;

        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;
        private static final int TYPE_FORWARD_LOAD = 4;

        private int direction;
        private int defaultLoadType;
        private int loadType;
        private List<? extends AbstractStoreItem> loadedItemList;

        public LoadNotesTask(int direction) {
            this.direction = direction;
            this.defaultLoadType = direction == DIRECTION_FORWARD ? TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD;

        }

        @Override
        public void execute() throws Exception {
            // Example: list and store empty with the footer present gives TYPE_FORWARD_LOAD and no
            // rows, so the completion schedules forwardRefresh after 500 ms.
            if (direction == DIRECTION_FORWARD && (mAdapter.listStoreItems.size() != 0 || storeMgr.getTotal() == 0)) {
                if (footerView != null) {
                    loadType = TYPE_FORWARD_LOAD;
                    loadedItemList = null;
                } else {
                    loadType = defaultLoadType;
                    loadedItemList = null;
                }
            } else {
                List<? extends AbstractStoreItem> storeItems;
                if (direction == DIRECTION_FORWARD || mAdapter.listStoreItems.size() == 0) {

                    storeItems = storeMgr.listWithLimit(25);
                    LogUtils.e("direction == DIRECTION_FORWARD|| mAdapter.listStoreItems.size() == "
                            + storeMgr.listWithLimit(25).size());
                } else {

                    // A favourites list has no older local page; the empty result makes the
                    // completion ask the updater through favoriteRefresh.
                    if (userTimelineType == Note.NotesFromFavorite) {
                        storeItems = new ArrayList<AbstractStoreItem>();
                    } else {
                        String combinId;
                        synchronized (mLockAdapter) {

                            combinId = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
                        }

                        // Older rows are those whose combin_id sorts below the last loaded one,
                        // read in pages of up to 25.
                        String whereClause = String.format("combin_id<'%s'", combinId);
                        storeItems = storeMgr.listWithWhereClause(whereClause, false, 25);
                    }
                }

                if (storeItems.size() == 0) {
                    loadType = defaultLoadType;
                    loadedItemList = null;
                } else {

                    loadType = defaultLoadType;
                    loadedItemList = storeItems;
                }
            }
        }

        /**
         * Always ends the refresh state and the pull header first. An error is reported and, for a
         * backward load, refreshDown is enabled again.
         */
        public TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {
            @SuppressWarnings("unchecked")
            @Override
            public void onComplete(int errCode, HztException exception) {

                refreshFinished();
                isFirstloaddata = true;
                mElasticRefreshView.setLoadingState(false);
                mElasticRefreshView.onHeaderRefreshComplete();

                if (errCode != 0) {
                    UserTimelineActivity.this.onException(errCode, exception, -1);
                    if (loadType == TYPE_BACKWARD_LOAD) {
                        canBackLoadFlag = true;
                    }
                    refreshFinished();
                } else {
                    if (loadType == TYPE_FILL_FRACTURE) {
                        if (!NotesUpdater.gUpdating) {
                            notesUpdater.refreshFracture(loadedItemList.get(0).combinId);
                        } else {
                            canBackLoadFlag = true;
                            tapRefreshFooter.setVisibility(View.GONE);
                            refreshBarFooter.setVisibility(View.GONE);
                            flowerFooter.setVisibility(View.VISIBLE);
                        }
                    } else {
                        LogUtils.e("loadItem ....");
                        // Local rows were found, so they are appended after dropping nulls. An
                        // empty result instead refetches user info (an org's once per open, as its
                        // completion loads again), drains queued notifications and redraws.
                        if (loadedItemList != null) {
                            List<NoteStoreItem> tempList = new ArrayList<NoteStoreItem>();
                            for (int i = 0; i < loadedItemList.size(); i++) {
                                AbstractStoreItem item = loadedItemList.get(i);
                                if (item != null) {
                                    tempList.add(((NoteStoreItem) item));
                                }
                            }
                            synchronized (mLockAdapter) {
                                synchronized (mLockAdapter) {
                                    mAdapter.listStoreItems.addAll(tempList);

                                }
                                mAdapter.notifyDataSetInvalidated();
                            }
                            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;

                            lv.setVisibility(View.VISIBLE);
                        } else {

                            if (self) {
                                if (user == null) {
                                    getUserInfo();
                                }
                                getProfile(false);
                            } else {
                                if (user != null) {
                                    if (!userRefetched && (user.type == User.TYPE_ORG || (user.type == User.TYPE_COMMON && !isFromUserProfile))) {
                                        userRefetched = true;
                                        getUserInfo();
                                    }
                                } else {
                                    getUserInfo();
                                }
                            }
                            if (notificationList.size() > 0) {
                                parseNotesUpdateNotification();
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        // The load type decides the next step: a main load rebuilds the footer and
                        // refreshes from the network; a backward load with rows goes idle, and
                        // without rows asks the updater for more unless it is busy; a forward load
                        // refreshes 500 ms later.
                        if (loadType == TYPE_MAIN_LOAD) {
                            setFooterView();
                            lv.setVisibility(View.VISIBLE);
                            forwardRefresh();
                        } else if (loadType == TYPE_BACKWARD_LOAD) {
                            if (loadedItemList != null) {
                                tapRefreshFooter.setVisibility(View.GONE);
                                refreshBarFooter.setVisibility(View.GONE);
                                flowerFooter.setVisibility(View.VISIBLE);
                                canBackLoadFlag = true;
                                // UpdateNotesHelper.refreshState is reset to 0 after a backward
                                // page came from the store.
                                UpdateNotesHelper.refreshState = 0;
                            } else if (!NotesUpdater.gUpdating) {
                                if (userTimelineType == Note.NotesFromFavorite) {
                                    notesUpdater.favoriteRefresh();
                                } else {
                                    notesUpdater.refreshMore();
                                }
                            } else {
                                canBackLoadFlag = true;
                                refreshBarFooter.setVisibility(View.GONE);
                                tapRefreshFooter.setVisibility(View.GONE);
                                flowerFooter.setVisibility(View.VISIBLE);
                            }
                        } else if (loadType == TYPE_FORWARD_LOAD) {
                            LogUtils.v(TAG, "forward LOAD refresh");
                            HztApp.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    forwardRefresh();
                                }
                            }, 500);

                        }

                    }
                }
            }
        };
    }

    @Override
    public void onScrollOvered() {
        // Scrolling past the end loads older notes, as a tap on the footer tip does.
        this.refreshDown();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts a forward network refresh.
        forwardRefresh();
    }

}
