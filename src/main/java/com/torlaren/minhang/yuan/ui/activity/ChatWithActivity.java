/*
 * Lets the user pick people for a chat, either to start one (UI_TYPE_INITIATE) or to add people to
 * an existing group chat or one-to-one conversation (UI_TYPE_ADD). A first level lists schools and
 * classes built from the local stores. Tapping an entry opens a second level of staff or class
 * parents, fetched from the server and then read locally on a worker task. Picks are held both in
 * the horizontal strip's adapter and in mSelectedIds, which loadSelectedData rebuilds from the
 * strip whenever the level changes. The confirm button then opens an existing one-to-one chat,
 * creates a chat or adds members.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.task.util.TaskUtil.ProtocolCompletion;
import com.torlaren.minhang.yuan.task.util.TaskUtil.TaskThread;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ChatWithAdapter;
import com.torlaren.minhang.yuan.ui.adapter.ChatWithAdapter.ChatWithData;
import com.torlaren.minhang.yuan.ui.adapter.ChatWithSelectedAdapter;
import com.torlaren.minhang.yuan.ui.adapter.ChatWithSelectedAdapter.SelectedData;
import com.torlaren.minhang.yuan.util.ToastTextUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.LettersSelectionBar;
import com.torlaren.minhang.yuan.views.LettersSelectionBar.OnLetterSelectedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatWithActivity extends BaseActivity implements OnLetterSelectedListener {

    /**
     * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState to carry the
     * selection, mode, level and target id across recreation.
     */
    private final String KEY_CHAT_WITH_SELECTED_IDS = "ChatWithActivity.Selected_Id";
    private final String KEY_CHAT_WITH_UI_TYPE = "ChatWithActivity.ui.type";
    private final String KEY_CHAT_WITH_UI_STATE = "ChatWithActivity.ui.state";
    private final String KEY_CHAT_WITH_SINGLE_FLAG = "ChatWithActivity.single.flag";
    private final String KEY_CHAT_WITH_STRING = "ChatWithActivity.string";

    /**
     * Launch modes read from the intent's Type extra. ADD also reads a flag telling whether the
     * String extra is a user id or a chat id.
     */
    public static final int UI_TYPE_INITIATE = 1;
    public static final int UI_TYPE_ADD = 2;

    /**
     * Each class appears here as the User whose id the class entity stores in userId. A class
     * row's userId is later passed to ClassDao.getClassByUserId to get the class back.
     */
    private List<User> mClassUsers = new ArrayList<User>();
    /**
     * Schools shown at the first level for staff. This is either the headquarters school or the
     * own school's parent school, followed by that school's branches.
     */
    private List<School> mBranchSchools = new ArrayList<School>();
    /**
     * Ids of the picked people. It must match the strip adapter, so every path that changes the
     * strip also updates this list or calls loadSelectedData.
     */
    private List<String> mSelectedIds = new ArrayList<String>();
    /**
     * Starts as the profile's current school and is replaced by the school row the user opens. The
     * staff lookups use it.
     */
    private String mCurrentSchoolId;
    private String mSelectGroupId;

    /**
     * True while the second level shows staff of a school, false while it shows parents of a
     * class. TLoadData reads it to choose its source.
     */
    private boolean mIsStaff = false;
    /**
     * Set after a successful staff fetch and cleared on failure. getStaff uses it to skip the
     * network on later visits for staff who are not from headquarters.
     */
    private boolean mFetchedStaff = false;
    private User mUser;
    private Chat mChat;
    /**
     * Id of the chat being extended in ADD mode. onBackPressed hands it back as the result when
     * leaving from the first level.
     */
    private String mChatId;
    /**
     * In ADD mode, true when the String extra names a single user (mUser) rather than a group chat
     * (mChat).
     */
    private boolean mIsUser;
    private Profile mProfile;
    private int mType = UI_TYPE_INITIATE;
    private ChatWithAdapter mChatWithAdapter;
    private ListView mListView;
    private TextView mTextListEmpty;
    private LettersSelectionBar letterIndexBar;
    private TextView toastTv;
    private int toastLetterMarginLeft;
    private TextView titleBar;
    private RelativeLayout mBackContainer;
    private TextView mBackLabel;
    private Button btn_sure;

    private HorizontalScrollView mGridScrollView;
    private LinearLayout mGridContainer;

    private GridView mHorizontalListView;
    private ChatWithSelectedAdapter mSelectedAdapter;
    /**
     * Rows for the list. TLoadData writes it on the worker task and the completion callbacks copy
     * it into the adapter, so it is shared between the two.
     */
    private List<ChatWithData> mChatWithDataList = new ArrayList<ChatWithData>();
    private UI_State mState = UI_State.STATE_FIRST;
    /**
     * Filled by NewChatThread on the worker task and read by newChat's completion callback.
     */
    private String mNewChatId;
    /**
     * Latest interruptible background task: the class fetch or a local member load. Back
     * navigation and a new local load interrupt it first.
     */
    private TaskUtil.TaskThread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_with_activity);

        // Without extras there is no mode or target to work from, so the screen closes at once.
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
            return;
        }

        mType = extras.getInt("com.torlaren.minhang.yuan.Type", UI_TYPE_INITIATE);

        // In ADD mode a target id that is present but unknown to the local store closes the
        // screen. A null id leaves mUser or mChat null.
        if (mType == UI_TYPE_ADD) {
            mIsUser = extras.getBoolean("com.torlaren.minhang.yuan.flag");
            if (mIsUser) {
                String id = extras.getString("com.torlaren.minhang.yuan.String");
                if (id != null) {
                    mUser = UserDao.getUserByID(id);
                    if (mUser == null) {
                        finish();
                        return;
                    }
                }
            } else {
                mChatId = extras.getString("com.torlaren.minhang.yuan.String");
                if (mChatId != null) {
                    mChat = ChatDao.getChatByID(mChatId);
                    if (mChat == null) {
                        finish();
                        return;
                    }
                }
            }
        }

        curTitle = this.getString(R.string.chat_with_title);

        titleBar = (TextView) findViewById(R.id.title_bar_name);
        titleBar.setText(curTitle);

        mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);

        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);

        mBackLabel = (TextView) findViewById(R.id.back_label_text);
        mBackLabel.setText(this.getString(R.string.common_back));

        mBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mListView = (ListView) findViewById(R.id.lv_contact_list);
        mChatWithAdapter = new ChatWithAdapter(ChatWithActivity.this);
        mListView.setAdapter(mChatWithAdapter);
        // A long press opens the person's profile only for users who are not organisation
        // accounts. It reports the event as handled only in that case.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                boolean flagLongClick = false;
                ChatWithData chatWithData = (ChatWithData) mChatWithAdapter.getItem(position);
                User tmpUser = UserDao.getUserByID(chatWithData.userId);
                if (tmpUser != null && tmpUser.type != User.TYPE_ORG) {
                    flagLongClick = true;
                    Intent intent = new Intent(ChatWithActivity.this, UserProfileActivity.class);
                    intent.putExtra("com.torlaren.minhang.yuan.String", chatWithData.userId);
                    startActivityWithTitle(intent, curTitle, 0);
                }
                return flagLongClick;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows of dataType 2 are people and toggle selection. Rows of dataType 1 are
                // schools or classes and open the second level.
                ChatWithData chatWithData = (ChatWithData)mChatWithAdapter.getItem(position);
                if (chatWithData != null) {
                    if (chatWithData.dataType == 2) {
                        boolean isChecked = mChatWithAdapter.getItemChecked(chatWithData.userId);
                        // The strip and mSelectedIds are updated before the list row's checked
                        // status, so both selection stores change together. The contains test
                        // keeps the id list free of duplicates.
                        if (isChecked) {
                            mSelectedAdapter.removeDataByUserId(chatWithData.userId);
                            if (mSelectedIds != null) {
                                mSelectedIds.remove(chatWithData.userId);
                            }
                        } else {
                            mSelectedAdapter.addData(chatWithData);
                            if (mSelectedIds.contains(chatWithData.userId) == false) {
                                mSelectedIds.add(chatWithData.userId);
                            }
                        }
                        updateHorizontalGridView(true);
                        mChatWithAdapter.setCheckedStatus(position);
                        updateBtnState();

                    } else if (chatWithData.dataType == 1){
                        //进入第二级界面
                        if (chatWithData.isStaff) {
                            mIsStaff = true;
                            if (chatWithData.dataType != 4) {
                                mCurrentSchoolId = chatWithData.userId;
                            }
                            titleBar.setText(chatWithData.userName);

                        } else {
                            mIsStaff = false;
                            ClassEntity classEntity = ClassDao.getClassByUserId(chatWithData.userId);
                            if(classEntity == null) return;
                            mSelectGroupId = classEntity.id;
                            titleBar.setText(classEntity.name);
                        }
                        // The id list is synced from the strip before the second-level load,
                        // because TLoadData marks rows as checked from mSelectedIds.
                        loadSelectedData();
                        loadSecondUIStateData();

                        mState = UI_State.STATE_SECOND;
                        // Passing false shows the letter index bar. The second level is the only
                        // place it is visible.
                        setLetterSelectedViewVisibility(false);
                    }
                }
            }
        });

        mTextListEmpty = (TextView) findViewById(R.id.chat_with_empty_desc);

        btn_sure = (Button) findViewById(R.id.send_btn);
        btn_sure.setVisibility(View.VISIBLE);
        // The button starts disabled and is enabled by updateBtnState once the strip holds more
        // than one entry.
        btn_sure.setClickable(false);
        btn_sure.setEnabled(false);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The strip's count includes one entry that is not a picked person (the label in
                // updateBtnState subtracts it). A count of 1 or less therefore means nothing is
                // picked.
                if (mSelectedAdapter.getCount() <= 1) {
                    return;
                }

                // A set drops duplicate ids. In one-to-one ADD mode the existing partner is added
                // too, so the new chat includes them.
                Set<String> members = new HashSet<String>();
                List<SelectedData> sDataList = mSelectedAdapter.getAllUserData();
                for (SelectedData sData : sDataList) {
                    members.add(sData.userId);
                }

                if (mType == UI_TYPE_INITIATE || mIsUser) {
                    if (mIsUser) {
                        members.add(mUser.id);
                    }

                    // Exactly one person goes to a one-to-one chat. An existing chat with that
                    // user is reopened by chat id, otherwise the chat screen is opened in single
                    // mode with the user id. Two or more people create a group chat.
                    if (members.size() == 1) {
                        List<String> numTmp = new ArrayList<String>(members);
                        Chat chat = ChatDao.getChatByUserId(numTmp.get(0));
                        if (chat != null) {
                            startChatActivity(chat.id, false);
                        } else {
                            startChatActivity(numTmp.get(0), true);
                        }
                        finish();
                    } else {
                        newChat(members);
                    }
                } else {
                    // Adding to an existing group chat sends only the newly picked ids.
                    List<String> numTmp = new ArrayList<String>(members);
                    addChatMember(numTmp);
                }
            }
        });

        mGridScrollView = (HorizontalScrollView) findViewById(R.id.hsv_account);
        mGridContainer = (LinearLayout) findViewById(R.id.ll_account);
        mHorizontalListView = (GridView) findViewById(R.id.cgv_account);
        mGridScrollView.setVisibility(View.VISIBLE);
        mSelectedAdapter = new ChatWithSelectedAdapter(this);

        // Loading null starts the strip with no picked people.
        mSelectedAdapter.loadData(null);

        mHorizontalListView.setAdapter(mSelectedAdapter);
        mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while nothing is picked and on temporary entries. Removing an
                // entry also clears its check in the list's mCheckedMap, so the list row shows as
                // unchecked again.
                if (mSelectedAdapter == null || mSelectedAdapter.getCount() <= 1)
                {
                    return;
                }
                SelectedData sData = (SelectedData) mSelectedAdapter.getItem(position);
                if (sData != null && sData.isTemp == false) {
                    if (sData.userId != null) {
                        mSelectedAdapter.removeDataByPosition(position);
                        if (mSelectedIds != null) {
                            mSelectedIds.remove(sData.userId);
                        }
                        // false keeps the strip's scroll position, since the strip shrinks under
                        // the user's finger instead of growing at the end.
                        updateHorizontalGridView(false);
                        mChatWithAdapter.mCheckedMap.remove(sData.userId);
                        mChatWithAdapter.notifyDataSetChanged();
                    }
                }
                updateBtnState();
            }
        });

        letterIndexBar = (LettersSelectionBar) findViewById(R.id.letter_select_bar);
        letterIndexBar.setOnLetterSelectedListener(this);
        letterIndexBar.setBarTextColor(Color.BLACK);

        toastTv = (TextView) findViewById(R.id.toastLetter);
        initToastLetter();
        setToastLetterParas();

        // Passing true hides the letter index bar at the first level.
        setLetterSelectedViewVisibility(true);

        mProfile = ProfileDao.getCurrent();
        // Schools must be loaded before the classes, because loadClassList ends by building the
        // first-level rows from both lists. Whole-school viewers first refresh the class list from
        // the server; others build from the local store directly.
        mCurrentSchoolId = mProfile.getCurrentSchoolId();

        loadSchoolList();
        if (canViewClassesOfWholeSchool()) {
            fetchClasses();
        } else {
            loadClassList();
        }
    }

    /**
     * Masters, admins and doctors see every class of the school. Other users see only the classes
     * in their chargeOf list.
     */
    private Boolean canViewClassesOfWholeSchool() {
        return (mProfile.isMaster() || mProfile.isAdmin() || mProfile.isDoctor());
    }

    @Override
    protected void onRestoreInstanceState(Bundle saveInstanceState) {
        if (saveInstanceState != null) {
            if (saveInstanceState.containsKey(KEY_CHAT_WITH_SELECTED_IDS)) {
                // The restored ids rebuild the first-level list and the strip. The stored level is
                // mapped back from the int written by onSaveInstanceState (1 for the second level,
                // anything else the first).
                mSelectedIds = saveInstanceState.getStringArrayList(KEY_CHAT_WITH_SELECTED_IDS);
                loadFirstUIStateData();
                updateBtnState();
            }
            mType = saveInstanceState.getInt(KEY_CHAT_WITH_UI_TYPE);
            int uiState = saveInstanceState.getInt(KEY_CHAT_WITH_UI_STATE);
            if (uiState == 1) {
                mState = UI_State.STATE_SECOND;
            } else {
                mState = UI_State.STATE_FIRST;
            }

            mIsUser = saveInstanceState.getBoolean(KEY_CHAT_WITH_SINGLE_FLAG);
            // Only the target id is restored. In the one-to-one case the user is looked up again
            // from the local store.
            if (mType == UI_TYPE_ADD) {

                if (mIsUser) {
                    String id = saveInstanceState.getString(KEY_CHAT_WITH_STRING);
                    if (id != null) {
                        mUser = UserDao.getUserByID(id);
                    }
                } else {
                    mChatId = saveInstanceState.getString(KEY_CHAT_WITH_STRING);
                }
            }

            super.onRestoreInstanceState(saveInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // An empty selection is not written, so on restore the selection key is absent and the
        // list is left as onCreate built it.
        if (mSelectedIds != null && mSelectedIds.size() > 0) {
            outState.putStringArrayList(KEY_CHAT_WITH_SELECTED_IDS, (ArrayList)mSelectedIds);
        }
        outState.putInt(KEY_CHAT_WITH_UI_TYPE, mType);
        int uiState = 0;
        if (mState == UI_State.STATE_SECOND) {
            uiState = 1;
        }
        outState.putInt(KEY_CHAT_WITH_UI_STATE, uiState);
        outState.putBoolean(KEY_CHAT_WITH_SINGLE_FLAG, mIsUser);

        // The same key holds the single user's id in one-to-one ADD mode and the chat id in every
        // other case.
        if (mType == UI_TYPE_ADD && mIsUser) {
            outState.putString(KEY_CHAT_WITH_STRING, mUser.id);
        } else {
            outState.putString(KEY_CHAT_WITH_STRING, mChatId);
        }


        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A hidden dialog still holds its window, so it is dismissed whether showing or not.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onBackPressed() {
        // Back first hides a visible loading dialog. At the first level it then leaves the screen,
        // returning mChatId as an OK result when one is set.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
        if (mState == UI_State.STATE_FIRST) {
            if (mChatId != null) {
                Intent intent = new Intent();
                intent.putExtra("com.torlaren.minhang.yuan.String", mChatId);
                setResult(Activity.RESULT_OK, intent);
            }
            super.onBackPressed();
        } else {
            // From the second level, back stops any running load and rebuilds the first-level
            // rows. The pick ids are resynced from the strip first so the rebuilt rows show the
            // current checks.
            if (mThread != null && mThread.isInterrupted() == false) {
                mThread.interrupt();
            }
            mState = UI_State.STATE_FIRST;
            mBackLabel.setText(this.getString(R.string.common_back));
            titleBar.setText(curTitle);
            loadSelectedData();

            mChatWithDataList = mChatWithAdapter.loadGroupData(mBranchSchools, mClassUsers, mSelectedIds);
            mChatWithAdapter.updateWithData(new ArrayList<ChatWithData>(mChatWithDataList));
            setLetterSelectedViewVisibility(true);

            if (mChatWithAdapter.getCount() == 0) {
                mTextListEmpty.setVisibility(View.VISIBLE);
            } else {
                mTextListEmpty.setVisibility(View.GONE);
            }

        }
    }


    //得到可以聊天的通讯人学校列表
    private void loadSchoolList() {

        mBranchSchools.clear();

        // Only staff see schools. Headquarters staff get their own school plus its branches.
        // Branch staff get their parent school plus the parent's branches. Staff whose school has
        // no parent get no school rows.
        if (mProfile.isStaff()) { //教职工

            List<School> bSchools = null;
            if (mProfile.isFromHq == true) {
                School parentSchool = SchoolDao.getSchoolByID(ProfileDao.getCurrent().schoolId);
                if (parentSchool != null) {
                    mBranchSchools.add(parentSchool);
                }
                bSchools = SchoolDao.getBranchSchools(ProfileDao.getCurrent().schoolId, -1);
            } else {
                String selfSchoolId = mProfile.getCurrentSchoolId();
                School selfSchool = SchoolDao.getSchoolByID(selfSchoolId);

                //分校
                if (selfSchool != null && selfSchool.parentSchoolId != null) {
                    School parentSchool = SchoolDao.getSchoolByID(selfSchool.parentSchoolId);
                    if (parentSchool != null) {
                        mBranchSchools.add(parentSchool);
                    }
                    bSchools = SchoolDao.getBranchSchools(selfSchool.parentSchoolId, -1);
                }
            }

            if (bSchools != null && bSchools.size() > 0) {
                mBranchSchools.addAll(bSchools);
            }

        }

    }

    private void loadClassList() {

        mClassUsers.clear();

        // Teachers see only the classes they are in charge of, and only when chatT is 1.
        // Whole-school viewers see every class, and only when chatM is 1. Otherwise the class list
        // stays empty.
        if (canViewClassesOfWholeSchool() == false && mProfile.chatT == 1) { // 老师

            if (mProfile.chargeOf != null) {
                for (String chargeOfId : mProfile.chargeOf) {
                    User user = UserDao.getUserByID(chargeOfId);
                    if (user != null) {
                        mClassUsers.add(user);
                    }
                }
            }

        } else if (canViewClassesOfWholeSchool() && mProfile.chatM == 1) { //医生或校长或管理员

            List<ClassEntity> mClasses = ClassDao.getSchoolClasses(true);

            for (ClassEntity classEntity : mClasses) {
                User user = UserDao.getUserByID(classEntity.userId);
                if (user != null) {
                    mClassUsers.add(user);
                }
            }

        }
        loadFirstUIStateData();
    }

    private void fetchClasses() {
        String schoolId = mProfile.getCurrentSchoolId();

        // After the server fetch, the class list is rebuilt from the local store whatever the
        // error code. The dialog is hidden in the same callback.
        mThread = TaskUtil.executeProtocol(ClassProtocol.getFetchClassBySchoolProtocol(schoolId), new ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                loadClassList();
                progressDialog.hide();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading_label));
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled normally, but the back key hides it and interrupts the
        // fetch, so the user can leave the wait.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean flagHandle = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    flagHandle = true;
                    progressDialog.hide();
                    if (mThread != null && mThread.isCancelled() == false) {
                        mThread.interrupt();
                    }
                }
                return flagHandle;
            }
        });
        progressDialog.show();
    }

    private void newChat(final Set<String> userNums) {

        // An empty or null member set does nothing. Otherwise the new-chat call runs on a worker
        // task with the loading layer shown.
        if (userNums == null || userNums.size() <= 0) {
            return;
        }

        NewChatThread chatThread = new NewChatThread(new ArrayList<String>(userNums));
        TaskThread tr = TaskUtil.executeProtocol(chatThread, new ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                closeLoadingLayer();
                if (errCode == 0) {

                    // In ADD mode the caller gets the new chat id as an OK result, or CANCELED
                    // when the server returned no id. In start mode the new chat is opened. A
                    // failure shows a toast and keeps the screen open.
                    if (mType == UI_TYPE_ADD) {
                        Intent intent = new Intent();
                        intent.putExtra("com.torlaren.minhang.yuan.String", mNewChatId);

                        if (mNewChatId != null) {
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            setResult(Activity.RESULT_CANCELED, intent);
                        }

                    } else {
                        startChatActivity(mNewChatId, false);
                    }
                    finish();
                } else {
                    activityToast.show(R.string.chat_with_create_failed, Toast.LENGTH_LONG);
                }
            }
        });

        registerThread(tr);
        showLoadingLayer();
    }

    /**
     * With single set to true, id is a user id for a one-to-one chat. Otherwise it is an existing
     * chat id. The chat screen is opened in talk mode without its delete flag.
     */
    private void startChatActivity(String id, boolean single) {
        Intent intent = new Intent(this, ChatEntryActivity.class);
        if(single){
            intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true);
            intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id", id);
        }else {
            intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", false);
            intent.putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", id);
        }
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", false);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true);
        startActivityWithTitle(intent, curTitle, 0);
    }

    private void addChatMember(List<String> userNums) {

        if (userNums == null || userNums.size() <= 0) {
            return;
        }

        // The server call gets the target chat id and the picked ids. On success the screen
        // finishes without setting a result of its own.
        ChatProtocol controller = ChatProtocol.addChatMember(mChatId, userNums) ;
        TaskThread tr = TaskUtil.executeProtocol(controller, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                closeLoadingLayer();

                // 403 means the add was refused. A kicked entry is recorded locally and the caller
                // gets "forbid" instead of a chat id. Other errors are reported and the screen
                // stays open.
                if (errCode == 403) {
                    ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);

                    Intent intent = new Intent();
                    intent.putExtra("com.torlaren.minhang.yuan.String", "forbid");
                    setResult(Activity.RESULT_OK, intent);
                } else if (errCode != 0) {
                    onException(errCode, exception, -1);
                    return;
                }
                finish();
            }
        });

        registerThread(tr);
        showLoadingLayer();
    }

    /**
     * Passing true hides the bar and false shows it.
     */
    private void setLetterSelectedViewVisibility(boolean noVisible) {
        if (noVisible) {
            letterIndexBar.setVisibility(View.GONE);
        } else {
            letterIndexBar.setVisibility(View.VISIBLE);
        }
    }

    private void setToastLetterParas() {
        toastTv.setTextSize(30);
        toastTv.setTypeface(Typeface.DEFAULT_BOLD);
        toastTv.setTextColor(0xff000000);
    }

    private void initToastLetter() {
        toastLetterMarginLeft = ToastTextUtil.getToastTextLeftMargin();
    }

    @Override
    public void onLetterSelected(char letter, int y) {

        // The letter bubble is hidden, moved next to the touched letter, then shown again. For 'z'
        // and '#' it is raised by 35; for example a touch at y 600 puts its top margin at 565.
        if (toastTv.getVisibility() == View.VISIBLE) {
            toastTv.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toastTv
                .getLayoutParams();
        layoutParams.leftMargin = toastLetterMarginLeft;
        if (letter == 'z' || letter == '#') {
            layoutParams.topMargin = y - 35;
        } else {
            layoutParams.topMargin = y;
        }
        toastTv.setLayoutParams(layoutParams);
        toastTv.setText(letter + "");
        toastTv.setVisibility(View.VISIBLE);

		// The adapter returns -1 when no row starts with the letter, and the list then keeps its
		// position.
		int index = mChatWithAdapter.getSelectedPosition(letter);
		if (index != -1) {
			mListView.setSelection(index);

		}

    }

    @Override
    public void onLetterUp(char c, int upYValue) {
        toastTv.setVisibility(View.GONE);
    }

    /**
     * The strip is the source of truth. This replaces the contents of mSelectedIds with the
     * strip's user ids in place, so the same list object stays shared with the rest of the class.
     */
    private void loadSelectedData() {
        List<SelectedData> sDatas = mSelectedAdapter.getAllUserData();
        mSelectedIds.clear();
        for (SelectedData sData : sDatas) {
            mSelectedIds.add(sData.userId);
        }
    }

    private void clearSelectedData() {
        // Empties the strip and the id list together so the two stay in step.
        mSelectedAdapter.loadData(null);
        mSelectedAdapter.notifyDataSetChanged();
        mSelectedIds.clear();
    }

    /**
     * Returns people already in the target conversation: the chat's members, or the single partner
     * in one-to-one ADD mode. In start mode it is empty. TLoadData uses it to leave these people
     * out of the choices.
     */
    private List<String> buildExistMemberInChat() {
        List<String> userString = new ArrayList<String>();
        if (mType == UI_TYPE_ADD) {
            if (mIsUser == false) {
                userString.addAll(mChat.members);
            } else {
                userString.add(mUser.id);
            }
        }
        return userString;
    }

    private void loadFirstUIStateData() {
        // A copy of the rows is handed to the adapter, so later reassignments of mChatWithDataList
        // do not change what the list shows.
        mChatWithDataList = mChatWithAdapter.loadGroupData(mBranchSchools, mClassUsers, mSelectedIds);
        mChatWithAdapter.updateWithData(new ArrayList<ChatWithData>(mChatWithDataList));
        mChatWithAdapter.notifyDataSetChanged();

        if (mChatWithAdapter.getCount() == 0) {
            mTextListEmpty.setVisibility(View.VISIBLE);
        } else {
            mTextListEmpty.setVisibility(View.GONE);
        }

        // The strip is refilled from the local user records of the picked ids and scrolled to its
        // end. With no picks it is reset.
        if (mSelectedIds != null && mSelectedIds.size() > 0) {
            List<User> seletedUsers = UserDao.getUserListByIds(mSelectedIds);
            mSelectedAdapter.loadData(seletedUsers);
            updateHorizontalGridView(true);
        } else {
            clearSelectedData();
        }

    }

    private void loadSecondUIStateData() {
        // The list is cleared at once so first-level rows are not shown while the second level
        // loads.
        mChatWithAdapter.clearAdapter();
        if (mIsStaff) {
            getStaff();//加载教职工
        } else {
            getGroupMembers();//加载某班级家长
        }
    }

    private void updateHorizontalGridView(boolean scrollFlg) {
        int numColumns;

        // One column per strip entry keeps the strip on a single row. The container is 42 dp per
        // entry plus 2; for example 3 entries give 128 dp, converted to pixels.
        numColumns = mSelectedAdapter.getCount();
        ViewGroup.LayoutParams params = mGridContainer.getLayoutParams();
        int paramsWidth = numColumns * 42 + 2;

        params.width = ViewUtils.dipToPx(this, paramsWidth);
        mGridContainer.setLayoutParams(params);
        mGridContainer.setGravity(Gravity.CENTER_VERTICAL);
        mHorizontalListView.setNumColumns(numColumns);
        mSelectedAdapter.notifyDataSetChanged();
        if (scrollFlg == true) {
            mGridScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
    }

    private void updateBtnState() {
        if (mSelectedAdapter.getCount() <= 1)
        {
            btn_sure.setEnabled(false);
            btn_sure.setClickable(false);
            btn_sure.setText(R.string.common_sure);
        } else {
            btn_sure.setEnabled(true);
            btn_sure.setClickable(true);
            // The count shown excludes the one entry that is not a person; for example a strip
            // count of 4 gives the label with "(3)".
            String text = getResources().getString(R.string.common_sure) + "(" + (mSelectedAdapter.getCount()-1) + ")";
            btn_sure.setText(text);
        }
    }

    private void getStaff() {
        // Non-HQ staff are fetched from the server once per screen; later visits read the local
        // store only. That local path has no network call showing the loading layer, so it asks
        // loadLocalData to show it.
        if (mFetchedStaff && !mProfile.isFromHq) {
            loadLocalData(true);
        } else if (mProfile.isFromHq) {
            // Headquarters staff are fetched for the school chosen at the first level on every
            // visit. The mFetchedStaff flag does not skip this path.
            TaskThread tr = TaskUtil.executeProtocol(UserProtocol.getSchoolHQStaffProtocol(mCurrentSchoolId), new ProtocolCompletion() {
                @Override
                public void onComplete(int errCode, HztException exception) {
                    closeLoadingLayer();
                    if (errCode != 0) {
                        mFetchedStaff = false;
                        onException(errCode, exception, -1);
                    } else {
                        mFetchedStaff = true;
                        loadLocalData(false);
                    }
                }
            });
            registerThread(tr);
            showLoadingLayer();
        } else {
            TaskThread tr = TaskUtil.executeProtocol(UserProtocol.getSchoolStaffProtocol(), new ProtocolCompletion() {
                @Override
                public void onComplete(int errCode, HztException exception) {
                    closeLoadingLayer();
                    // A failed fetch clears the flag, so the next visit to a school tries the
                    // server again.
                    if (errCode != 0) {
                        mFetchedStaff = false;
                        onException(errCode, exception, -1);
                    } else {
                        mFetchedStaff = true;
                        loadLocalData(false);
                    }
                }
            });
            registerThread(tr);
            showLoadingLayer();
        }
    }

    private void getGroupMembers() {
        // Parents of the chosen class are fetched, then read from the local store by TLoadData.
        TaskThread tr = TaskUtil.executeProtocol(ClassProtocol.getParentListProtocol(mSelectGroupId), new ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                closeLoadingLayer();
                if (errCode != 0) {
                    onException(errCode, exception, -1);
                } else {
                    loadLocalData(false);
                }
            }
        });
        registerThread(tr);
        showLoadingLayer();
    }

    private void loadLocalData(boolean showLoadingLayer) {

        // Stopping an earlier load keeps an older result from replacing a newer one in
        // mChatWithDataList.
        if (mThread != null && mThread.isInterrupted() == false) {
            mThread.interrupt();
        }

        mThread = TaskUtil.executeProtocol(new TLoadData(), new ProtocolCompletion() {
            @Override
            public void onComplete(int errCode, HztException exception) {
                closeLoadingLayer();
                // Results are shown only while the second level is still open. If back was pressed
                // during the load, the rebuilt first-level list is not overwritten.
                if (mState == UI_State.STATE_SECOND) {
                    mChatWithAdapter.updateSortWithData(new ArrayList<ChatWithData>(mChatWithDataList));
                    if (mChatWithAdapter.getCount() == 0) {
                        mTextListEmpty.setVisibility(View.VISIBLE);
                    } else {
                        mTextListEmpty.setVisibility(View.GONE);
                    }
                }
            }
        });
        registerThread(mThread);
        if (showLoadingLayer) {
            showLoadingLayer();
        }
    }

    /**
     * Worker task that creates the chat on the server and stores the returned id in mNewChatId for
     * newChat's callback.
     */
    private class NewChatThread extends AbstractTask { // 创建新会话

        private List<String> userIds;
        public NewChatThread(List<String> memberIds) {
            userIds = memberIds;
        }

        @Override
        public void execute() throws Exception {

            ChatProtocol chatHandler = ChatProtocol.newChat(new ArrayList<String>(userIds));
            chatHandler.execute();
            mNewChatId = chatHandler.getChatId();

        }

    }

    /**
     * Worker task that builds second-level rows from the local store. It takes the staff of
     * mCurrentSchoolId or the parents of mSelectedGroupId, leaves out existing members, and writes
     * the rows, checked by mSelectedIds, into mChatWithDataList.
     */
    private class TLoadData extends AbstractTask {

        public TLoadData() {

        }

        @Override
        public void execute() throws Exception {

            List<User> users = new ArrayList<User>();
            List<String> existMembers = buildExistMemberInChat();
            if (mIsStaff) {

                List<User> staff = UserDao.getStaffList(mCurrentSchoolId);
                if (staff != null && staff.size() > 0) {
                    for (User user : staff) {
                        if (!existMembers.contains(user.id)) {
                            users.add(user);
                        }
                    }
                }
            } else {

                ClassEntity ce = ClassDao.getClassByIdWithParent(mSelectGroupId);
                if (ce != null && ce.parents != null && ce.parents.size() > 0) {
                    for (User user : ce.parents) {
                        if (!existMembers.contains(user.id)) {
                            users.add(user);
                        }
                    }
                }
            }
            mChatWithDataList = mChatWithAdapter.loadGroupMemberData(users, mSelectedIds);

        }

    }

    /**
     * The two list levels. They are saved as 0 and 1 across recreation.
     */
    private enum UI_State { STATE_FIRST, STATE_SECOND, }

}
