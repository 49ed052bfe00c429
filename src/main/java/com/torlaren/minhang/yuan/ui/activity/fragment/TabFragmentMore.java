/*
 * Builds the "more" tab: a header with the current user's icon, role-based cover ring, name and
 * number, plus rows for the profile, favorites and a settings button. The header is filled once
 * when the view is first inflated and is refilled only when the profile editor, started for a
 * result, returns RESULT_OK. Each resume registers a shared update listener and then starts an
 * update check.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ProfileEditActivity;
import com.torlaren.minhang.yuan.ui.activity.SettingInfoActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.update.UmengUpdateAgent;

@TargetApi(11)
public class TabFragmentMore extends Fragment implements View.OnClickListener {

	private BaseActivity mActivity;
	private TextView mTvTitle,mUserName,mUserNumber;
	private View mMyInfo, mMyFavorite;
	private ImageView  mUserIcon,mUserCover,mSettingButton;
	/**
	 * Static, so every instance of this fragment registers the same listener object with
	 * UmengUpdateAgent.
	 */
	private static UmengUpdateUtil.UpdateListener mUpdateListener = new UmengUpdateUtil.UpdateListener();
    private View rootView;
    private Profile profile;
    private RelativeLayout mRightContainer;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mActivity=BaseActivity.mActivity;
        // The profile is read once here; only onActivityResult reloads it, so changes made
        // elsewhere are not shown until the view is rebuilt.
        profile = ProfileDao.getCurrent();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Inflation and header filling run only once; later calls return the cached tree after
        // detaching it from any old parent, as a View can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_fragment_more, container,
                    false);
            mMyInfo = rootView.findViewById(R.id.more_my_info);
            mMyFavorite = rootView.findViewById(R.id.myfavorite);
            mTvTitle = (TextView) rootView.findViewById(R.id.title_bar_name);
            mRightContainer = (RelativeLayout) rootView.findViewById(R.id.re_right_btn_container);
            mSettingButton = (ImageView) rootView.findViewById(R.id.title_right_notice);

            mTvTitle.setText(R.string.tab_title_more);
            mRightContainer.setVisibility(View.VISIBLE);
            mSettingButton.setBackgroundResource(R.drawable.icon_setting);

            mUserIcon = (ImageView) rootView.findViewById(R.id.user_icon);
            mUserCover = (ImageView) rootView.findViewById(R.id.user_icon_cover);
            mUserName = (TextView) rootView.findViewById(R.id.user_name);
            mUserNumber = (TextView) rootView.findViewById(R.id.user_hzt_number);
            // The cover background comes from the profile's role value through ImageUtil, drawn as
            // a ring beside the loaded icon.
            ImageLoader.loadUserIcon(mUserIcon, mActivity,profile.icon,profile.gender,profile.orgType);
            int bgDrawable = ImageUtil.getUserCoverCircleByUserWho(profile.who);
            mUserCover.setBackgroundResource(bgDrawable);
            mUserName.setText(profile.name);
            mUserNumber.setText("孩子通号："+ profile.doudouNo);
        }
        // Runs on every call, unlike the lookups above, and sets the same listener on the same
        // three views again.
        initLisen();
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
        TCAgent.onPageStart(getActivity(), "TabFragmentMore");
        // The listener is set before the check starts, so the check's result goes to
        // mUpdateListener.
        UmengUpdateAgent.setUpdateListener(mUpdateListener);
        UmengUpdateUtil.checkeUpdate();
	}

	@Override
	public void onPause() {
		super.onPause();
        TCAgent.onPageEnd(getActivity(), "TabFragmentMore");
	}

	private void initLisen() {
		mMyFavorite.setOnClickListener(this);
		mMyInfo.setOnClickListener(this);
        mRightContainer.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re_right_btn_container:
            Intent intent_setting = new Intent(mActivity, SettingInfoActivity.class);
            startActivity(intent_setting);
            break;
        case R.id.more_my_info:
            HztApp.clickEReport(getString(R.string.more_my_info));
            Intent intent_me = new Intent(mActivity, ProfileEditActivity.class);
            intent_me.putExtra("com.torlaren.minhang.yuan.profile_edit.profile", profile);
            // The request code is matched in onActivityResult to refresh the header after the edit
            // screen closes.
            startActivityForResult(intent_me, BaseActivity.REQUSET_PROFILE_VIEW);
            break;
        case R.id.myfavorite:
            HztApp.clickEReport(getString(R.string.menu_favorite));
            Intent intent_myfavorite = new Intent(mActivity, UserTimelineActivity.class);
            intent_myfavorite.putExtra("com.torlaren.minhang.yuan.String", profile.id);
            intent_myfavorite.putExtra("com.torlaren.minhang.yuan.Int", Note.NotesFromFavorite);
            intent_myfavorite.putExtra("com.torlaren.minhang.yuan.ACT", "MroeActFrom");
            startActivity(intent_myfavorite);
			break;
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is the static Activity constant, read here through the instance; any other
        // result, or another request code, leaves the header unchanged.
        if (mActivity.RESULT_OK == resultCode) {
            if (BaseActivity.REQUSET_PROFILE_VIEW == requestCode) {
                profile = ProfileDao.getCurrent();
                ImageLoader.loadUserIcon(mUserIcon, mActivity,profile.icon,profile.gender,profile.orgType);
                int bgDrawable = ImageUtil.getUserCoverCircleByUserWho(profile.who);
                mUserCover.setBackgroundResource(bgDrawable);
                mUserName.setText(profile.name);
                mUserNumber.setText("孩子通号："+ profile.doudouNo);
            }
        }
    }


}
