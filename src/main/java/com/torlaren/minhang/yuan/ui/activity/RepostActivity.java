/*
 * Lets the current user repost a note. The note is loaded by the id passed in the intent, and the
 * editor is prefilled with the earlier repost text. The user picks an audience range, and on
 * publish a draft repost note is stored locally and the publish service is started. Range state
 * lives in mRangeType, mRangeIds, mRangeClass and mMasterRangeMap; it is set by the master
 * buttons, by results from PublishRangeActivity, or in onResume for users in charge of one class.
 * setPublishRange redraws the labels from that state, and getNoteRange turns it into the audience
 * fields of the draft. A background refresh started in onCreate closes the screen if the note
 * turns out to be deleted.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;
import com.torlaren.minhang.yuan.publish_expression.Publish;
import com.torlaren.minhang.yuan.publish_expression.PublishExpression;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.StringUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements Publish so the PublishExpression panel can write text and emoji into the editor, and
 * TitleActionBarListener so the title bar buttons reach onActionButtonClicked.
 */
public class RepostActivity extends BaseActivity implements Publish, TitleActionBar.TitleActionBarListener {
    public static final String TAG = PublishActivity.class.getSimpleName();

    /**
     * Keys under which onSaveInstanceState stores the range state and onRestoreInstanceState reads
     * it back.
     */
    private static final String SAVED_BUNDLE_KEY_RANGE_TYPE =
            "com.torlaren.minhang.RepostActivity.bundles.range_type";

    private static final String SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST =
            "com.torlaren.minhang.RepostActivity.bundles.range_student_id_list";

    private static final String SAVED_BUNDLE_KEY_RANGE_CLASS_ID =
            "com.torlaren.minhang.RepostActivity.bundles.range_class_id";

    private static final String SAVED_BUNDLE_KEY_RANGE_MAP =
            "com.torlaren.minhang.RepostActivity.bundles.range_map";

    /**
     * RANGE_NONE means nothing is chosen, and publishing stays disabled. Types 1 and 2 are master
     * ranges (whole school or grade, or teachers only), and 3 to 5 are class ranges.
     * RANGE_TYPE_SPEC_CLASS is transient: setPublishRange turns it into RANGE_TYPE_ALL_IN_CLASS
     * once drawn.
     */
    private static final int RANGE_NONE = 0;
    public static final int RANGE_TYPE_ALL_IN_SCHOOL = 1;
    public static final int RANGE_TYPE_ALL_TEACHERS = 2;
    public static final int RANGE_TYPE_ALL_IN_CLASS = 3;
    public static final int RANGE_TYPE_SPEC_STUDENTS = 4;
    public static final int RANGE_TYPE_SPEC_CLASS = 5;

    /**
     * mPrevRangeType keeps the type in force before the class row opens the chooser, so that a
     * cancelled chooser can put it back in onActivityResult.
     */
    private int mRangeType = RANGE_NONE;
    private int mPrevRangeType = RANGE_NONE;
    /**
     * Holds user ids: the picked students for RANGE_TYPE_SPEC_STUDENTS, or for master ranges the
     * ids flattened from mMasterRangeMap; an empty list with a master type means the whole scope.
     */
    private ArrayList<String> mRangeIds = new ArrayList<String>();

    /**
     * mRangeClass is the class used by the class ranges. mMasterRangeMap maps a class id to the
     * ids picked in it; while it is non-null it is sent back to the chooser instead of the plain
     * id list.
     */
    private ClassEntity mRangeClass;
    private Map<String, List<String>> mMasterRangeMap;

    private View mRangeContainer;
    private View mRangeTargetContainer;
    private TextView mTextRangeLabel;
    private TextView mTextRangeName;
    private TextView mTextTargetLabel;
    private TextView mTextTargetName;

    private View mMasterCommentSwitchContainer;
    private CheckBox mMasterCommentSwitchCheckBox;

    private ImageView masterRangeAllMarker;
    private TextView masterRangeAllLabel;
    private TextView masterRangeTeacherLabel;
    private ImageView masterRangeTeacherMarker;

    private EditText messageView;

    private TitleActionBar mTitleActionBar;
    private RelativeLayout containerLayout;
    private Profile myProfile;
    private String repostNoteId;
    private Note note;

    private PublishExpression pubExss;
    /**
     * Passed as the entry argument of the draft note; nothing in this class changes it from 0.
     */
    private int mEntry = 0;
    /**
     * Thrown by insertDraftNote when building or storing the note fails, and matched in
     * onPublishDone to show the draft-failure toast.
     */
    private static final int ERROR_FAILED_TO_SAVE_DRAFT = 120001;

    /**
     * Set in onActionButtonClicked and cleared in onPublishDone, so a second tap while a
     * PublishTask is running is ignored.
     */
    private boolean isPublishing = false;
    private boolean noteChanged = false;

    /**
     * Audience fields of a note as built by getNoteRange: the to value, the xrep relative id and
     * the abouts list of user ids.
     */
    private class NoteRangeInfo {
        int to;
        String xrep;
        List<String> abouts;
    }

    private boolean isNoteDeleted;

    /**
     * Run through TaskUtil.executeProtocol with onPublishDone as its completion, so the work here
     * happens on the task thread while the result is handled on the UI thread.
     */
    private class PublishTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            String text = messageView.getText().toString();

            // Only trailing whitespace is dropped; leading text such as the prefilled "//" prefix
            // is kept.
            text = StringUtil.trimEnd(text);
            int shareType = 0;

            NoteRangeInfo nri = getNoteRange();
            // The checkbox is honoured only when the profile may disable comments; otherwise the
            // repost always has comments enabled, whatever state the hidden checkbox is in.
            boolean cmtEnabled = true;
            if (myProfile.canDisableComment()) {
                cmtEnabled = mMasterCommentSwitchCheckBox.isChecked();
            }
            // Stores the repost as a local draft with no images, audio, location, people or vote
            // options, with repostNoteId as its source, isDraft true and the current time. The
            // publish service is started only after that call returns without throwing.
            insertDraftNote(18, mEntry, nri.to, nri.xrep, nri.abouts, text, null,
                    null, 0, null, null, 0f, 0f, false, Calendar.getInstance(),
                    repostNoteId, true, shareType, 0, 0L, null, cmtEnabled, isNoteDeleted);
            HztApp.startPublishService();
        }
    }

    /**
     * Runs on the UI thread after PublishTask. 404 means the note being reposted is gone, so it is
     * removed from local stores. A draft-save failure is only reported, and the screen stays open. Other
     * error codes show nothing and keep the screen open. isPublishing is reset every time so the
     * button works again.
     */
    private TaskUtil.ProtocolCompletion onPublishDone = new TaskUtil.ProtocolCompletion() {
        @Override
        public void onComplete(int code, HztException exception) {
            closeProgressBar();

            if (code == 0) {
                finish();
            } else if (code == 404) {
                activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                // Builds the same creation-time-plus-id key that insertDraftNote uses, so the
                // vanished note's entries can be found and removed from every store.
                String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                NotesUpdater.removeNoteFromStores(combinId, -1, RepostActivity.this, note);
                finish();
            } else if (code == ERROR_FAILED_TO_SAVE_DRAFT) {
                UmengAnalyticsUtil.errorReport(exception);
                activityToast.show(R.string.publish_failed_to_save_draft, Toast.LENGTH_SHORT);
            }
            isPublishing = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repost_activity);

        // mInitViewFail comes from the base activity. When it is set, setup stops here, before any
        // view lookup.
        if (mInitViewFail) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        String id = null;
        if (bundle != null) {
            // With no extras the id stays null. The lookup still runs, and the activity finishes
            // if no note is found.
            id = bundle.getString("com.torlaren.minhang.yuan.String");
        }

        note = NoteDao.getNoteByID(id);
        if (note == null) {
            finish();
            return;
        }
        // Reposting a repost points at the source note rather than the repost itself. For example,
        // reposting B, which has repostId A, records A as the source.
        if (note.noteType == Note.TYPE_REPOST) {
            repostNoteId = note.repostId;
        } else {
            repostNoteId = note.id;
        }

        myProfile = ProfileDao.getCurrent();

        // Only profiles with hasChargeOf may repost; anyone else leaves the screen at once.
        if (myProfile == null || !myProfile.hasChargeOf()) {
            finish();
            return;
        }

        curTitle = getResources().getString(R.string.repost_title);
        mTitleActionBar = (TitleActionBar) findViewById(R.id.repost_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId,
                curTitle, null);

        RelativeLayout actionContainer = (RelativeLayout) findViewById(R.id.Publish_Action_Detail);
        // The expression panel lives in actionContainer and calls back into this activity through
        // the Publish methods, such as setExpression and setText.
        pubExss = new PublishExpression(this, actionContainer, 0);

        containerLayout = (RelativeLayout) findViewById(R.id.container);

        ImageView userIcon = (ImageView) findViewById(R.id.user_icon);
        ImageLoader.loadUserIcon(userIcon, this, myProfile);

        messageView = (EditText) findViewById(R.id.note_edit);

        // For a repost, the editor starts with "//" followed by that repost's comment, so the
        // chain keeps the earlier text. Translated notes use repostText, others use text, and an
        // empty comment leaves only the hint.
        if ((note != null) && (note.noteType == Note.TYPE_REPOST)) {
            if (note.translated) {
                if ((note.repostText != null) && (note.repostText.length() > 0)) {
                    messageView.setText("//" + note.repostText);
                } else {
                    messageView.setHint(R.string.repost_input_hint);
                }
            } else {
                if ((note.text != null) && (note.text.length() > 0)) {
                    messageView.setText("//" + note.text);
                } else {
                    messageView.setHint(R.string.repost_input_hint);
                }
            }
        } else {
            messageView.setHint(R.string.repost_input_hint);
        }

        // Tapping the editor asks for the keyboard and hides the expression panel.
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmitAttach(true);
            }
        });

        // While a finger is down on the editor, the parent is told not to intercept, so the editor
        // can scroll its own text; ACTION_UP hands control back. Returning false keeps the
        // EditText's own touch handling.
        messageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // EmotionTextWatcher wraps InputTextChangeWatcher, so every edit ends with
        // syncPublishButton.
        messageView.addTextChangedListener(new EmotionTextWatcher(messageView,
                new InputTextChangeWatcher()));

        View mMasterRangeContainer = findViewById(R.id.publish_choose_range_for_master_container);
        masterRangeAllMarker = (ImageView) findViewById(R.id.choose_teacher_and_student_marker);
        masterRangeAllLabel = (TextView) findViewById(R.id.choose_all_teacher_and_student_text);
        masterRangeTeacherLabel = (TextView) findViewById(R.id.choose_all_teacher_text);
        masterRangeTeacherMarker = (ImageView) findViewById(R.id.choose_teacher_marker);

        // The two master rows are shown only to profiles that can publish school or grade notes;
        // others get the container hidden.
        if (myProfile.canPublishSchoolNote() || myProfile.canPublishGradeNote()) {
            // 全校、年级老师
            View allTeacher = findViewById(R.id.choose_all_teacher);
            allTeacher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing. Otherwise the row is
                    // selected, picks left from the previous choice are dropped, and the range is
                    // redrawn. With an empty list, setPublishRange shows the whole-scope label.
                    if (mRangeType != RANGE_TYPE_ALL_TEACHERS) {
                        updateMasterRange(RANGE_TYPE_ALL_TEACHERS);

                        mRangeIds.clear();
                        if (mMasterRangeMap != null) {
                            mMasterRangeMap.clear();
                            mMasterRangeMap = null;
                        }

                        setPublishRange(mRangeType);
                    }
                }
            });

            // 全校、年级老师＋学生
            View TeacherAndStudent = findViewById(R.id.choose_all_teacher_and_student);
            TeacherAndStudent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRangeType != RANGE_TYPE_ALL_IN_SCHOOL) {
                        updateMasterRange(RANGE_TYPE_ALL_IN_SCHOOL);

                        mRangeIds.clear();
                        if (mMasterRangeMap != null) {
                            mMasterRangeMap.clear();
                            mMasterRangeMap = null;
                        }

                        setPublishRange(mRangeType);
                    }
                }
            });

        } else {
            mMasterRangeContainer.setVisibility(View.GONE);
        }

        mRangeContainer = findViewById(R.id.publish_set_range_container);
        // mRangeType is set to RANGE_TYPE_SPEC_CLASS before the chooser opens, so onActivityResult
        // reads the returned first id as a class id. entryRangeChooseActivity also sends the
        // current class id as the preselection.
        mRangeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrevRangeType = mRangeType;
                mRangeType = RANGE_TYPE_SPEC_CLASS;
                entryRangeChooseActivity();
            }
        });

        mRangeTargetContainer = findViewById(R.id.publish_set_target_container);
        // Masters reopen the range chooser, while others pick students within mRangeClass. The row
        // starts disabled and is enabled once a range is drawn.
        mRangeTargetContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myProfile.canPublishWholeScopeNote()) {
                    entryRangeChooseActivity();
                } else {
                    entryStudentsChooseActivity();
                }
            }
        });
        mRangeTargetContainer.setEnabled(false);

        mTextRangeLabel = (TextView) findViewById(R.id.publish_range_label);
        mTextRangeName = (TextView) findViewById(R.id.publish_range_name);
        mTextTargetLabel = (TextView) findViewById(R.id.publish_target_label);
        mTextTargetName = (TextView) findViewById(R.id.publish_target_name);

        View kbdOverlay = findViewById(R.id.keyboard_overlay);
        View kbdOverlay2 = findViewById(R.id.publish_scroll_view_layout);

        // On ACTION_UP, touches outside the editor hide the keyboard and the expression panel.
        // Returning true consumes every touch on these overlays.
        View.OnTouchListener hidekbdListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
                    }

                    if (pubExss.getVisibility() == View.VISIBLE) {
                        pubExss.hidden();
                        containerLayout.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        };

        mMasterCommentSwitchContainer = findViewById(R.id.repost_comment_switch_container);
        mMasterCommentSwitchCheckBox = (CheckBox) findViewById(R.id.repost_comment_switch_checkbox);
        // Comments start enabled; the switch is visible only to profiles that can disable
        // comments.
        mMasterCommentSwitchCheckBox.setChecked(true);
        mMasterCommentSwitchContainer.setVisibility(
                myProfile.canDisableComment()  ? View.VISIBLE : View.GONE);

        kbdOverlay.setOnTouchListener(hidekbdListener);
        kbdOverlay2.setOnTouchListener(hidekbdListener);

        // Refreshes the note from the server so that a repost of a note deleted meanwhile is
        // caught early.
        noteUpdate(false);
    }

    /**
     * Selects one of the two master rows and stores the matching mRangeType. Types other than
     * these two return without any change, including to the target row.
     */
    private void updateMasterRange( int rangeType ) {
        if (rangeType != RANGE_TYPE_ALL_IN_SCHOOL
                && rangeType != RANGE_TYPE_ALL_TEACHERS) {
            return;
        }

        Resources res = getResources();
        if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
            masterRangeAllMarker.setImageResource(R.drawable.settings_checked);
            masterRangeAllLabel.setTextColor(res.getColor(R.color.common_theme_color));
            masterRangeTeacherMarker.setImageResource(R.drawable.settings_unchecked);
            masterRangeTeacherLabel.setTextColor(res.getColor(R.color.gray));
            mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
        } else if (rangeType == RANGE_TYPE_ALL_TEACHERS) {

            masterRangeTeacherMarker.setImageResource(R.drawable.settings_checked);
            masterRangeTeacherLabel.setTextColor(res.getColor(R.color.common_theme_color));
            masterRangeAllMarker.setImageResource(R.drawable.settings_unchecked);
            masterRangeAllLabel.setTextColor(res.getColor(R.color.gray));
            mRangeType = RANGE_TYPE_ALL_TEACHERS;
        }

        mRangeTargetContainer.setEnabled(true);
    }

    /**
     * For users who cannot publish to the whole scope and have no class yet: a user in charge of
     * exactly one class gets that class as a SPEC_CLASS range, and the class row's click listener
     * is removed, since there is nothing else to choose. Otherwise the range becomes RANGE_NONE.
     * Whole-scope users keep their current type. The redraw runs on every resume, including after
     * a chooser returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (myProfile.canPublishWholeScopeNote() == false) {
            if (mRangeClass == null) {
                if (myProfile.chargeOf != null && myProfile.chargeOf.size() == 1) {
                    mRangeClass = ClassDao.getClassByUserId(myProfile.chargeOf.get(0));
                    mRangeType = RANGE_TYPE_SPEC_CLASS;
                    if (mRangeClass != null) {
                        mRangeContainer.setOnClickListener(null);
                    }
                } else {
                    mRangeType = RANGE_NONE;
                }
                // If chargeOf holds one id but ClassDao finds no class, the range falls back to
                // RANGE_NONE, so publishing stays disabled instead of drawing a missing class.
                if (mRangeType == RANGE_TYPE_SPEC_CLASS && mRangeClass == null) {
                    mRangeType = RANGE_NONE;
                }
            }
        }
        setPublishRange(mRangeType);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The class is saved only by its id and reloaded from ClassDao on restore. The master map
        // is saved as a Serializable through a cast.
        if (outState != null) {
            outState.putInt(
                    RepostActivity.SAVED_BUNDLE_KEY_RANGE_TYPE,
                    mRangeType);

            outState.putStringArrayList(
                    RepostActivity.SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST,
                    mRangeIds);

            if (mRangeClass != null) {
                outState.putString(
                        RepostActivity.SAVED_BUNDLE_KEY_RANGE_CLASS_ID,
                        mRangeClass.id);
            }

            if (mMasterRangeMap != null) {
                outState.putSerializable(
                        RepostActivity.SAVED_BUNDLE_KEY_RANGE_MAP,
                        (Serializable) mMasterRangeMap);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mRangeType = savedInstanceState.getInt(
                    RepostActivity.SAVED_BUNDLE_KEY_RANGE_TYPE
                    );

            mRangeIds = savedInstanceState.getStringArrayList(
                    RepostActivity.SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST
                    );

            String cid = savedInstanceState.getString(
                    RepostActivity.SAVED_BUNDLE_KEY_RANGE_CLASS_ID
                    );
            // A missing or empty saved class id leaves mRangeClass as it was.
            if (cid != null && cid.length() > 0) {
                mRangeClass = ClassDao.getClassById(cid);
            }

            mMasterRangeMap = (Map<String, List<String>>)
                    savedInstanceState.getSerializable(
                            RepostActivity.SAVED_BUNDLE_KEY_RANGE_MAP);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Enter is consumed and turned into a line break in the editor through insertEndOfLine;
        // every other key goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {

            insertEndOfLine(messageView);
            result = true;

        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Publishing depends only on a range being set, not on the message; an empty message can be
     * reposted.
     */
    private boolean isPublishEnabled() {
        return mRangeType != RANGE_NONE;
    }

    private void syncPublishButton() {
        if (isPublishEnabled()) {
            mTitleActionBar.setRightButtonClickable(true);
        } else {
            mTitleActionBar.setRightButtonClickable(false);
        }
    }

    /**
     * Maps range state to audience fields. Whole school gives to 1 with the school's user id as
     * xrep; all teachers gives to 2 with no xrep; class ranges give to 1 with the class's user id.
     * abouts is null for a whole class and otherwise holds the picked ids. Combinations the screen
     * should not produce throw HztException with CONTENT_ERROR, which ends the PublishTask.
     */
    private NoteRangeInfo getNoteRange(){
        NoteRangeInfo nri = new NoteRangeInfo();
        School school;

        // xrep: relative id
        switch (mRangeType) {
            case RANGE_NONE:
                throw new HztException(HztException.CONTENT_ERROR,
                        "RANGE not set but clicked Finish");

            case RANGE_TYPE_ALL_IN_SCHOOL:
                school = SchoolDao.getSchoolByID(myProfile.getCurrentSchoolId());
                nri.xrep = school.userId;
                nri.to = 1;
                // A copy is taken so that later edits to mRangeIds cannot change the note being
                // built.
                nri.abouts = new ArrayList<String>(mRangeIds);
                break;

            case RANGE_TYPE_ALL_TEACHERS:
                nri.to = 2;
                nri.abouts = new ArrayList<String>(mRangeIds);
                break;

            case RANGE_TYPE_SPEC_STUDENTS:
                if (myProfile.canPublishWholeScopeNote()) {
                    throw new HztException(HztException.CONTENT_ERROR,
                            "master chose SPEC_STUDENTS");
                } else {
                    // A specific-students range must name at least one student.
                    if (mRangeIds.size() <= 0) {
                        throw new HztException(HztException.CONTENT_ERROR, "mRangeStudentIds not set");
                    }

                    nri.to = 1;
                    nri.xrep = mRangeClass.userId;
                    nri.abouts = new ArrayList<String>(mRangeIds);
                }
                break;

            case RANGE_TYPE_ALL_IN_CLASS:
            case RANGE_TYPE_SPEC_CLASS:
                if (myProfile.canPublishWholeScopeNote()) {
                    throw new HztException(HztException.CONTENT_ERROR, "master chose ALL_IN_CLASS");
                } else {
                    nri.xrep = mRangeClass.userId;
                    nri.to = 1;
                    nri.abouts = null;
                }
                break;
        }

        return nri;
    }

    /**
     * Builds the Note and files it under one database transaction. The steps are: the note row;
     * the home store; my-notes when the sender is the current profile; private notes when it is
     * secret; and the current user's notes when it is not a draft. A failure while building or
     * storing is rethrown as ERROR_FAILED_TO_SAVE_DRAFT. When storing fails, endTransaction runs
     * without setTransactionSuccessful, so none of the writes are kept.
     */
    private void insertDraftNote(final int noteType, final int entry, final int to, String xrep,
            final List<String> about, String message, final List<String> inputImageList,
            final String inputAudioPath, final int audioDur, final List<String> with,
            final String withNames, final float longitude, final float latitude,
            final boolean isSecret, final Calendar userTime, final String repostId,
            final boolean isDraft, final int shareType, final int smsType,
            final long submitDeadline, final List<String> voteOption, final boolean cmtEnabled,
            final boolean isNoteDeleted)  {
        Note note = null;
        try {
            note = new Note(noteType, entry, to, xrep, about, message, inputImageList,
                    inputAudioPath, audioDur, with, withNames, longitude, latitude, isSecret,
                    userTime, repostId, isDraft, shareType, smsType, submitDeadline, voteOption,
                    cmtEnabled, isNoteDeleted);
        } catch (Exception e) {
            throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
        }

        // Each store's insertDraft receives the same two keys: the note id and the
        // creation-time-plus-id combinId.
        Map<String, String> values = new HashMap<String, String>();
        values.put("id", note.id);
        String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
        values.put("combinId", combinId);

        try {
            HztApp.database.beginTransaction();
            NoteDao.insert(note);
            StoreMgr.openHomeStore().insertDraft(values);
            // should refresh my notes if i'm(myself) is sender of this note
            if (note.senderId.equals(ProfileDao.getCurrent().id)) {
                StoreMgr.openMyNotesStore().insertDraft(values);
            }
            // should refresh private note store if it's secret note
            if (note.isSecret) {
                StoreMgr.openPrivateNotesStore().insertDraft(values);
            }
            if (!note.isDraft()) {
                Profile profile = ProfileDao.getCurrent();
                if (profile != null) {
                    StoreMgr.openUserNotesStore(profile.id).insertDraft(values);
                }

            }
            HztApp.database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.e(TAG, "Save note draft failure", e);
            throw new HztException(ERROR_FAILED_TO_SAVE_DRAFT, e);
        } finally {
            HztApp.database.endTransaction();
        }

        // The broadcast carries both ids and is reached only when the transaction ended without an
        // exception, because any failure above leaves the method by throwing.
        Intent intent = new Intent("com.torlaren.zella.draftadded");
        intent.putExtra("id", note.id);
        intent.putExtra("combinId", combinId);
        HztApp.context.sendBroadcast(intent);
    }

    /**
     * true brings up the keyboard, and false shows the content container again. The expression
     * panel is hidden in both cases.
     */
    @Override
    public void showSubmitAttach( boolean isShowInputMethod ) {
        if (isShowInputMethod) {
            showsoftinput();
        } else {
            containerLayout.setVisibility(View.VISIBLE);
        }
        pubExss.hidden();
    }

    /**
     * Hides the keyboard using the decor view's window token; a NullPointerException on the way is
     * reported instead of crashing.
     */
    public void hideSubmitAttach() {
        try {
            InputMethodManager m =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            View docView = getWindow().getDecorView();
            if (docView != null) {
                m.hideSoftInputFromWindow(docView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (NullPointerException e) {
            UmengAnalyticsUtil.errorReport(e);
        }
    }

    @Override
    public void setExpression(String text, int resId, int expressionType) {
        // For expressionType 5, the first two characters are skipped and the rest is parsed as a
        // hex code point. For example, "XX263A" gives 0x263A, which becomes a one-code-point
        // string. Null or empty text inserts nothing.
        if ((text != null) && (text.length() >= 1)) {
            if (expressionType == 5) {
                // emoji
                int[] code = { Integer.parseInt(text.substring(2, text.length()), 16) };
                String exp = new String(code, 0, 1);
                text = exp;
            }

            // Inserts at the end of the selection, resets the whole text and moves the cursor past
            // the insertion. For example, "ab" with the cursor at 1 plus "x" gives "axb" with the
            // cursor at 2.
            StringBuffer messageText = new StringBuffer(messageView.getText().toString());
            int currentSelection = messageView.getSelectionEnd();

            messageText.insert(currentSelection, text);
            messageView.setText(messageText);
            currentSelection += text.length();
            messageView.setSelection(currentSelection);
        }
    }

    @Override
    public void setText( CharSequence text, int backward ) {
        // Appends the text and places the cursor backward characters before the end. For example,
        // "hi" plus "()" with backward 1 gives length 4 and the cursor at 3, between the brackets.
        messageView.append(text);
        messageView.setSelection(messageView.getText().length() - backward);
    }

    @Override
    public void showsoftinput() {
        InputMethodManager manager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(messageView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Flattens the master map into user ids. If the all-in-school key is present, the type becomes
     * RANGE_TYPE_ALL_IN_SCHOOL and the list stays empty, meaning everyone. Otherwise a class with
     * an empty list or the all-in-class marker adds the class's own userId, and other classes add
     * their listed ids. For example, {c1: [all-in-class], c2: [u5, u6]} gives [c1's userId, u5,
     * u6]. A null or empty map only clears the list.
     */
    private void updateRangeIdFromMap(Map<String, List<String>> map) {
        mRangeIds.clear();
        if (map != null && map.size() > 0 ) {
            if (map.containsKey("item_id_all_in_school")) {
                mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
            } else {
                for (String clsId : map.keySet()) {
                    List<String> value = map.get(clsId);
                    if (null == value || value.size() <= 0 ||
                            value.contains("item_id_all_in_class")) {
                        ClassEntity c = ClassDao.getClassById(clsId);
                        if (c != null) {
                            mRangeIds.add(c.userId);
                        }
                    } else {
                        mRangeIds.addAll(value);
                    }
                }

                // Marker strings that arrived inside a class's list are dropped, so that only user
                // ids are left for getNoteRange.
                mRangeIds.remove("item_id_all_in_class");
                mRangeIds.remove("item_id_all_in_school");
                mRangeIds.remove("item_id_all_teachers");
            }
        }
    }

    /**
     * Both choosers use REQUEST_CHOOSE_RANGE. A range map, returned for masters, takes precedence over
     * the plain id list. Otherwise the first id of the list decides the range, so the list must
     * hold at least one id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the range chooser is cancelled after the class row set RANGE_TYPE_SPEC_CLASS, the
        // earlier type is put back so the screen keeps its previous range.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_RANGE && mRangeType == RANGE_TYPE_SPEC_CLASS) {
                mRangeType = mPrevRangeType;
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_CHOOSE_RANGE: {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle.containsKey("publish.range_id_map")) {
                        mMasterRangeMap = (Map<String, List<String>>) data
                                .getSerializableExtra("publish.range_id_map");

                        updateRangeIdFromMap(mMasterRangeMap);
                    } else {
                        mMasterRangeMap = null;
                        List<String> selected = bundle
                                .getStringArrayList("publish.range_id_list");
                        int selectType = data.getIntExtra("com.torlaren.minhang.yuan.Type", 0);

                        // For the plain list, the first id decides. A marker selects the matching
                        // whole-range type, and selectType 1 is treated as a student pick. Any
                        // other first id is read as the chosen class when the class row opened the
                        // chooser; otherwise the list replaces mRangeIds and the type is left
                        // unchanged.
                        String first = selected.get(0);

                        if (first.equals("item_id_all_in_class")) {
                            mRangeIds.clear();
                            mRangeType = RANGE_TYPE_ALL_IN_CLASS;
                        } else if (first.equals("item_id_all_teachers")) {
                            mRangeIds.clear();
                            mRangeType = RANGE_TYPE_ALL_TEACHERS;
                        } else if (first.equals("item_id_all_in_school")) {
                            mRangeIds.clear();
                            mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
                        } else if (selectType == 1) {
                            mRangeType = RANGE_TYPE_SPEC_STUDENTS;
                            mRangeIds.clear();
                            mRangeIds.addAll(selected);
                        } else {
                            if (mRangeType == RANGE_TYPE_SPEC_CLASS) {
                                mRangeClass = ClassDao.getClassById(first);
                            } else {
                                mRangeIds.clear();
                                mRangeIds.addAll(selected);
                            }
                        }
                    }
                    // A RANGE_TYPE_SPEC_CLASS set by the class row becomes RANGE_TYPE_ALL_IN_CLASS
                    // in this redraw.
                    setPublishRange(mRangeType);
                }
                break;
            }
        }
    }

    /**
     * Opens PublishRangeActivity in mode 3 with the current type. Student selection is allowed
     * only for a whole-scope user whose range is currently the whole school. The preselection is
     * the master map when there is one, or else a list built from the current type; other types
     * send an empty list.
     */
    private void entryRangeChooseActivity() {
        Intent intent = new Intent(this, PublishRangeActivity.class);
        if( myProfile.canPublishWholeScopeNote() && mRangeType == RANGE_TYPE_ALL_IN_SCHOOL) {
            intent.putExtra("com.torlaren.minhang.select.student", true);
        } else {
            intent.putExtra("com.torlaren.minhang.select.student", false);
        }
        intent.putExtra("com.torlaren.minhang.yuan.Type", 3);

        intent.putExtra("com.torlaren.minhang.yuan.Int", mRangeType);
        if (mMasterRangeMap != null) {
            intent.putExtra("publish.range_id_map",
                    (Serializable) mMasterRangeMap);
        } else {
            ArrayList<String> tmpIds = new ArrayList<String>();

            switch (mRangeType) {
                case RANGE_TYPE_SPEC_CLASS:
                    if (mRangeClass != null) {
                        tmpIds.add(mRangeClass.id);
                    }
                    break;
                case RANGE_TYPE_ALL_IN_SCHOOL:
                case RANGE_TYPE_ALL_TEACHERS:
                    if (mRangeIds != null && mRangeIds.size() > 0) {
                        tmpIds.addAll(mRangeIds);

                    } else {
                        // A master range with no picked ids sends the all-in-school marker, for
                        // the teachers-only type as well.
                        tmpIds.add("item_id_all_in_school");
                    }
                    break;
            }

            intent.putStringArrayListExtra("publish.range_id_list", tmpIds);
        }
        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_RANGE,
                curTitle, curTitlePicId);
    }

    /**
     * Opens the chooser in mode 1 for the students of mRangeClass, preselecting the current
     * students or the all-in-class marker. mRangeClass must be set before this is called.
     */
    private void entryStudentsChooseActivity() {
        ArrayList<String> tmpIds = new ArrayList<String>();

        switch (mRangeType) {
            case RANGE_TYPE_SPEC_STUDENTS:
                tmpIds.addAll(mRangeIds);
                break;

            case RANGE_TYPE_ALL_IN_CLASS:
                tmpIds.add("item_id_all_in_class");
                break;
        }

        Intent intent = new Intent(this, PublishRangeActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", mRangeClass.id);
        intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
        intent.putStringArrayListExtra("publish.range_id_list", tmpIds);
        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_RANGE,
                curTitle, curTitlePicId);
    }

    @Override
    public void onBackPressed() {
        // A first back press closes the expression panel; only when the panel is not visible does
        // back leave the screen.
        if (pubExss.getVisibility() == View.VISIBLE) {
            showSubmitAttach(false);
        } else {
            super.onBackPressed();
        }
    }

    private class InputTextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            syncPublishButton();
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // The right button publishes when a range is set and no publish is running, with the
        // progress bar tied to the task thread. The left button behaves like back.
        switch (clicked) {
            case RIGHT:
                if (isPublishEnabled()) {
                    if (isPublishing) {
                        return;
                    } else {
                        isPublishing = true;
                    }

                    TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new PublishTask(), onPublishDone);
                    startProgressBar(R.string.common_processing, thread);
                }
                break;
            case LEFT:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes this one note through NoteBatchProtocol on a registered task thread. On success
     * the note is read again, and if it is now marked deleted it is removed from the stores and
     * the screen closes. NOTE_NOT_EXIST does the same after a toast, and other codes go to
     * onException.
     */
    private void noteUpdate(boolean fromPush) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                Set<String> noteIds = new HashSet<String>();
                noteIds.add(note.id);
                NoteBatchProtocol npro = new NoteBatchProtocol(noteIds, true, false);
                npro.execute();
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeProgressBar();
                if (code == 0) {
                    // Reads the note again from NoteDao to pick up any change after the refresh;
                    // later code uses this new object.
                    note = NoteDao.getNoteByID(note.id);
                    if (note.isNoteDeleted()) {
                        String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(),
                                note.id);
                        NotesUpdater.removeNoteFromStores(combinId, -1, RepostActivity.this, note);
                        finish();
                    }
                } else if (code == HztException.NOTE_NOT_EXIST) {
                    activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                    String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                    NotesUpdater.removeNoteFromStores(combinId, -1, RepostActivity.this, note);
                    finish();
                } else {
                    onException(code, exception, -1);
                }
            }
        });
        registerThread(thread);
    }

    /**
     * Redraws the range and target labels from rangeType and ends by syncing the publish button.
     * The class row is hidden for users who can publish to the whole scope, and class types throw
     * for those users.
     */
    private void setPublishRange(int rangeType) {
        if (myProfile.canPublishWholeScopeNote()) {
            mRangeContainer.setVisibility(View.GONE);
        } else {
            mRangeContainer.setVisibility(View.VISIBLE);
        }
        switch (rangeType) {
            case RANGE_NONE:
                mTextTargetName.setTextColor(getResources().getColor(R.color.gray));
                mTextRangeName.setTextColor(getResources().getColor(R.color.gray));
                if (myProfile.canPublishWholeScopeNote()) {
                    mTextTargetLabel.setText(R.string.repost_set_range);
                    mTextTargetName.setText(R.string.repost_set_range_hint);
                } else {
                    mTextRangeLabel.setText(R.string.repost_set_range_class);
                    mTextRangeName.setText(R.string.repost_set_range_class_hint);
                    mTextTargetLabel.setText(R.string.repost_set_range_students);
                    mTextTargetName.setText(R.string.repost_set_range_students_hint);
                }
                break;

            // Draws the class with an all-in-class target, then stores RANGE_TYPE_ALL_IN_CLASS. So
            // a newly chosen class starts with the whole class as audience. For example, onResume
            // with one class passes SPEC_CLASS, and the range ends up as ALL_IN_CLASS with
            // publishing enabled.
            case RANGE_TYPE_SPEC_CLASS:
                if (myProfile.canPublishWholeScopeNote()) {
                    throw new HztException(HztException.CONTENT_ERROR, "master chose SPEC_CLASS:");
                } else {
                    if (mRangeClass == null) {
                        throw new HztException(HztException.CONTENT_ERROR,"mRangeClass not set");
                    }

                    mTextRangeLabel.setText(R.string.repost_set_range_class);
                    EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
                    mTextTargetLabel.setText(R.string.repost_set_range_students);
                    mTextTargetName.setText(R.string.publish_range_all_in_class);
                    mTextTargetName.setTextColor(getResources().getColor(R.color.common_theme_color));
                    mRangeTargetContainer.setEnabled(true);
                    mRangeType = RANGE_TYPE_ALL_IN_CLASS;
                }
                break;

            case RANGE_TYPE_SPEC_STUDENTS: {
                // Users found in UserDao are shown by full name and unknown ones by id, each
                // followed by the separator. The last character is then cut off. For example, with
                // a one-character separator ",", users A and B give "A,B," and then "A,B".
                String names = "";
                String sep = getString(R.string.common_item_splitter);
                for (String id : mRangeIds) {
                    User user = UserDao.getUserByID(id);
                    if (user != null) {
                        names += (user.getFullName() + sep);
                    } else {
                        names += (id + sep);
                    }
                }

                names = names.substring(0, names.length() - 1);

                mTextRangeName.setTextColor(getResources().getColor(R.color.common_theme_color));
                EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
                mTextTargetName.setTextColor(getResources().getColor(R.color.common_theme_color));
                EmotionManager.dealContent(mTextTargetName, names);
                mRangeTargetContainer.setEnabled(true);
            } break;

            case RANGE_TYPE_ALL_IN_CLASS:
                if (myProfile.canPublishWholeScopeNote()) {
                    throw new HztException(HztException.CONTENT_ERROR,"master chose ALL_IN_CLASS");
                } else {
                    mTextRangeName.setTextColor(getResources().getColor(R.color.common_theme_color));
                    EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
                    mTextTargetName.setText(R.string.publish_range_all_in_class);
                    mTextTargetName.setTextColor(getResources().getColor(R.color.common_theme_color));
                    mRangeTargetContainer.setEnabled(true);
                }
                break;

            // Highlights the matching master row, then shows either the whole-scope label or the
            // picked names. Profiles that can publish school notes get the school labels, checked
            // first, and grade-only publishers get the grade labels.
            case RANGE_TYPE_ALL_TEACHERS:
            case RANGE_TYPE_ALL_IN_SCHOOL:
                updateMasterRange(rangeType);

                boolean rangeIdsAvailable;
                if (mRangeIds != null && mRangeIds.size() > 0) {
                    rangeIdsAvailable = true;
                } else {
                    rangeIdsAvailable = false;
                }
                mTextTargetName.setTextColor(getResources().getColor(R.color.common_theme_color));
                if (!rangeIdsAvailable) {
                    if (myProfile.canPublishSchoolNote()) {
                        if (RANGE_TYPE_ALL_IN_SCHOOL == rangeType) {
                            mTextTargetName.setText(R.string.publish_range_all_in_school);
                        } else {
                            mTextTargetName.setText(R.string.publish_range_all_teachers);
                        }
                    } else if (myProfile.canPublishGradeNote()) {
                        if (RANGE_TYPE_ALL_IN_SCHOOL == rangeType) {
                            mTextTargetName.setText(R.string.publish_range_all_in_grade);
                        } else {
                            mTextTargetName.setText(R.string.publish_range_all_teachers_grade);
                        }
                    }
                } else {
                    String names = "";
                    String sep = getString(R.string.common_item_splitter);
                    // Unlike the student list above, ids with no matching user are left out here.
                    for (String userId : mRangeIds) {
                        User user = UserDao.getUserByID(userId);
                        if (user != null) {
                            names += (user.getFullName() + sep);
                        }
                    }

                    // The check keeps an all-unknown id list from cutting into an empty string.
                    if (names.length() > 0) {
                        names = names.substring(0, names.length() - 1);
                    }
                    EmotionManager.dealContent(mTextTargetName, names);
                }
                break;
        }

        // Uses the stored mRangeType, which can differ from the argument after the SPEC_CLASS
        // branch changes it.
        syncPublishButton();
    }
}
