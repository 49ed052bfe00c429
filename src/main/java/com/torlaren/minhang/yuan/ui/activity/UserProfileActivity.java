/*
 * Shows a user's profile for the user id passed in the launching intent. onCreate reads the
 * extras, looks the user up in the local UserDao, binds views in setMainViews, attaches click
 * listeners and fills values through setUIValue when the user is already stored locally. When no
 * local user exists, onResume runs FetchUserTask on a task thread. On code 0 it re-reads UserDao
 * and repeats setMainViews and setUIValue; on any other code it closes the page. setUIValue always
 * ends with checkUserLimit, so the send-message and timeline rows finally follow the current
 * Profile's rules rather than the earlier choice in setMainViews.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AreaDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Area;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.HashSet;
import java.util.Set;

public class UserProfileActivity extends BaseActivity {
    private ImageView mIvUserIcon;
    private ImageView mIvUserCover;
    private TextView mTvUserName;
    private TextView mTvNumLabel;
    private TextView mTvUserNumber;
    private TextView mTvDeletedUser;
    private TextView mTvUserDesc;
    /**
     * Null until the user is found in UserDao, either in onCreate or after the fetch in onResume;
     * setUIValue and checkUserLimit need it non-null.
     */
    private User mUser;
    private String mUserId;
    private RelativeLayout mRlViewTimeline;
    private RelativeLayout mRlSendMessage;
    /**
     * Label shown beside the back arrow; the extra defaults to "返回" when it is absent.
     */
    private String mBackStr;
    /**
     * Passed to ImageLoader.loadUserIcon together with the user's gender when the avatar is drawn.
     */
    private int userOrgType;
    /**
     * When true, checkUserLimit hides the send-message row whatever the profile allows.
     */
    private boolean isFromChat;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);

        Bundle bundle = getIntent().getExtras();
        mUserId = "";
        if (bundle == null) {
            finish();
        }
        else {
            // This must be read before setTitleBar, which writes mBackStr into the back label.
            mUserId = bundle.getString("com.torlaren.minhang.yuan.String");
            userOrgType = bundle.getInt("com.torlaren.minhang.yuan.Int");
            isFromChat = bundle.getBoolean("com.torlaren.minhang.yuan.chat_profile", false);
            mBackStr = bundle.getString("from_flag","返回");
            // 查询本地数据库是否存在该用户
            mUser = UserDao.getUserByID(mUserId);
            // 设置标题
            setTitleBar();
            // 设置主要的View
            setMainViews();
            //设置点击事件
            setAllListeners();
            // 设置用户的数据
            if (mUser != null) {
                setUIValue();
            }
        }
    }

    private void setAllListeners() {
        mIvUserIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The full-size photo opens only for a non-empty icon value, so a user without an
                // icon gets no reaction to the tap.
                if (mUser != null && mUser.icon != null && mUser.icon.length() > 0) {
                    Intent intent = new Intent(UserProfileActivity.this, PhotoViewActivity.class);
                    intent.putExtra("com.torlaren.minhang.yuan.String", mUser.icon);
                    intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
                }
            }
        });
        mRlViewTimeline.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this, UserTimelineActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.ACT", "userpro");
                intent.putExtra("com.torlaren.minhang.yuan.String", mUser.id);
                startActivity(intent);
            }
        });

        mRlSendMessage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserProfileActivity.this, ChatEntryActivity.class);
                i.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true);
                i.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", false);
                i.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true);
                i.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id",mUser.id);
                // curTitle is the title set in setTitleBar, so the chat screen receives this
                // page's title and picture id.
                startActivityWithTitle(i, curTitle, curTitlePicId);
            }
        });
    }

    /**
     * Requires a non-null mUser and views already bound by setMainViews; both callers keep that
     * order.
     */
    private void setUIValue() {
        // 设置头像
        ImageLoader.loadUserIcon(mIvUserIcon, this, mUser.icon, mUser.gender, userOrgType);
        // 设置用户名称
        EmotionManager.dealContent(mTvUserName, mUser.getFullName());
        // 设置号码
        mTvUserNumber.setText(mUser.doudouNo);
        // 拼接地区
        Area area = AreaDao.getAreaByCode(mUser.area);
        // When the area has a parent code, the parent area is looked up and its name goes first,
        // e.g. parent "A" and area "B" give "AB".
        if (area != null && area.pcode != null && area.pcode.length() != 0) {
            Area areaProvince = AreaDao.getAreaByCode(area.pcode);
            if (areaProvince != null && areaProvince.name != null && areaProvince.name.length() != 0) {
                String areaStr = areaProvince.name + area.name;
            }
        }

        // 设置描述
        if (mUser.desc != null && !"".equals(mUser.desc)) {
            mTvUserDesc.setText(mUser.desc);
        }
        else {
            mTvUserDesc.setText(getString(R.string.str_desc_no));
        }
        // Runs last, so its visibility choices override those from setMainViews.
        this.checkUserLimit();
    }

    /**
     * setMainViews may already have shown or hidden the send button. This method shows or hides
     * it again, and its last rule has the final say.
     */
    private void checkUserLimit() {
        // A deleted user loses both action rows and shows the deleted notice, without consulting
        // the current profile.
        if (mUser.deleted) {
            mRlSendMessage.setVisibility(View.GONE);
            mRlViewTimeline.setVisibility(View.GONE);
            mTvDeletedUser.setVisibility(View.VISIBLE);
        }
        else {
            Profile profile = ProfileDao.getCurrent();
            // 判断是否可以聊天
            if (!isFromChat && profile.canSendChatTo(mUser)) {
                mRlSendMessage.setVisibility(View.VISIBLE);
            }
            else {
                mRlSendMessage.setVisibility(View.GONE);
            }
            // 判断是否可以使用TimeLine
            if (profile.canSeeTimeLineOf(mUser)) {
                mRlViewTimeline.setVisibility(View.VISIBLE);
            }
            // This last rule overrides both earlier checks: a teacher viewing a parent whose
            // clsUserId they are not in charge of gets neither row.
            if ((mUser.isParent()) && profile.isTeacher() && !profile.isChargeOf(mUser.clsUserId)) {
                mRlSendMessage.setVisibility(View.GONE);
                mRlViewTimeline.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置View
     */
    private void setMainViews() {
      // The views are looked up on every call, including the second call from the fetch completion
      // in onResume.
      mIvUserIcon = (ImageView) findViewById(R.id.user_icon);
      mIvUserCover = (ImageView) findViewById(R.id.user_icon_cover);
      mTvUserName = (TextView) findViewById(R.id.user_profile_display_name);
      mTvNumLabel = (TextView) findViewById(R.id.num_label);
      mTvUserNumber = (TextView) findViewById(R.id.user_profile_display_num);
      mTvUserDesc = (TextView) findViewById(R.id.user_profile_display_desc);
      mRlViewTimeline = (RelativeLayout) findViewById(R.id.view_timeline);
      mRlSendMessage = (RelativeLayout) findViewById(R.id.send_message_container);
      mTvDeletedUser = (TextView) findViewById(R.id.user_delete_text);

        // 用户尚未加载时，在onResume中从服务器获取
        if (mUser == null) {
            // With no user yet, the frame, number label and send row stay at their layout defaults
            // until the fetch succeeds.
            return;
        }

        // 根据用户身份设置头像外框
        if (mUser.who == User.WHO_MASTER || mUser.orgType == User.ORG_TYPE_SCHOOL) {
            mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
        }
        else if (mUser.who == User.WHO_ADMIN) {
            mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
        }
        else if (mUser.who == User.WHO_NURSE_TEACHER) {
            mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
        }
        else if (mUser.who == User.WHO_DAD || mUser.who == User.WHO_MOM || mUser.who == User.WHO_KID) {
            mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
        }
        else if (mUser.who == User.WHO_TEACHER || mUser.orgType == User.ORG_TYPE_CLASS) {
            mIvUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
        }

        // School and class accounts hide the number label and send row here, but checkUserLimit
        // may show the send row again.
        if (mUser.orgType == User.ORG_TYPE_SCHOOL || mUser.orgType == User.ORG_TYPE_CLASS) {
            mTvNumLabel.setVisibility(View.GONE);
            mRlSendMessage.setVisibility(View.GONE);
        }
        else {
            mTvNumLabel.setVisibility(View.VISIBLE);
            mRlSendMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置标题
     */
    private void setTitleBar() {
        // curTitle is an inherited field, so the send-message handler later reuses this title.
        this.curTitle = this.getString(R.string.detail_profile);

        RelativeLayout mReCancel = (RelativeLayout) findViewById(R.id.re_common_cancel);
        TextView mTitleText = (TextView) findViewById(R.id.title_bar_name);
        ImageView mIconCancel = (ImageView) findViewById(R.id.btn_back_img);
        TextView backLabelText = (TextView) findViewById(R.id.back_label_text);
        mReCancel.setVisibility(View.VISIBLE);
        mIconCancel.setVisibility(View.VISIBLE);
        backLabelText.setText(mBackStr);
        mTitleText.setText(curTitle);

        mReCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                UserProfileActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches only when the user was not found locally; each resume while the user is still
        // missing starts another fetch.
        if (mUser == null) {
            // 将mUser更新
            Set<String> userIds = new HashSet<String>();
            userIds.add(mUserId);
            TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new FetchUserTask(userIds), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, HztException e) {
                    if (code == 0) {
                        // The task returns no user object, so the result is read back from
                        // UserDao.
                        mUser = UserDao.getUserByID(mUserId);
                        if (mUser != null) {
                            setMainViews();
                            setUIValue();
                        }
                    }else{
                        if (mUser == null){
                            // A failed fetch leaves nothing to show, so the page closes.
                            finish();
                        }
                    }
                }
            });
            // The thread is handed to BaseActivity's registerThread.
            registerThread(taskThread);
        }
    }
    @Override
    public void onBackPressed() {
        this.finish();
        // Replaces the default exit transition with a slide to the right.
        this.overridePendingTransition(R.anim.pull_slide_right_in,
                R.anim.pull_slide_right_out);
    }

    /**
     * Carries the id set into the task; execute is run by TaskUtil and its outcome arrives as the
     * code in ProtocolCompletion.
     */
    class FetchUserTask extends AbstractTask {
    	
    	final Set<String> userId;

    	private FetchUserTask(Set<String> userId) {
    		this.userId = userId;
    	}

    	@Override
    	public void execute() throws Exception {
    		// Errors are printed and rethrown, so the completion sees the failure.
    		try {
    			UserProtocol.fetchUsers(userId, true);
    		}catch(Exception e){
    			e.printStackTrace();
    			throw e;
    		}
    	}
    }
}
