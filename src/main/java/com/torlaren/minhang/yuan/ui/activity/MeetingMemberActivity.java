/*
 * Shows the members of one meeting note in a list. onCreate looks up the note by the id in the
 * intent extras and closes the screen when none is found. Otherwise it sets up the title bar, adds
 * an expiry notice header for expired meetings, attaches the adapter and calls loadLocalData.
 * loadLocalData builds the member rows on a background task from the note's accepted, rejected and
 * other users, then hands a copy to the adapter while a progress bar is shown.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.MeetingMemberAdapter;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class MeetingMemberActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {

	private TitleActionBar mTitleActionBar;
	/**
	 * Note whose members are listed; it is non-null whenever the list is set up, because onCreate
	 * finishes when the lookup fails.
	 */
	private Note mNote;
	private ListView mListView;
	private MeetingMemberAdapter mAdapter;
	/**
	 * Written by the background task and read by the completion callback; it stays null if the
	 * adapter call returns nothing.
	 */
	private List<MeetingMemberAdapter.ItemData> mItemDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_member_activity);
		// mInitViewFail comes from the base class; when it is set, none of the views or data below
		// are initialised.
		if (mInitViewFail) {
			return;
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String noteId = extras.getString("com.torlaren.minhang.yuan.String");
			if (noteId != null) {
				mNote = NoteDao.getNoteByID(noteId);
			}
		}

		// Missing extras, a missing id and an id with no stored note all end here the same way.
		if (mNote == null) {
			finish();
		} else {
			curTitle = getString(R.string.meeting_members);
			mTitleActionBar = (TitleActionBar) findViewById(R.id.meeting_member_list_title);
			mTitleActionBar.setTitleActionBarListener(this);
			mTitleActionBar.setTitleActionBar(3,
					preTitle, preTitlePicId, curTitle, null);

			// 会议已过期时在列表顶部显示提示
			mListView = (ListView) findViewById(R.id.meeting_member_list);
			mListView.setClickable(false);
			if (mNote.isMeetingExpired()) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.meeting_member_header,
						null, false);
				TextView tvNotice = (TextView) view
						.findViewById(R.id.tv_statistic);
				tvNotice.setText(R.string.meeting_expired);
				// The header is added before setAdapter below, which older ListView versions
				// require.
				mListView.addHeaderView(view);
			}
			mAdapter = new MeetingMemberAdapter(this);
			mListView.setAdapter(mAdapter);
			loadLocalData();
		}
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			finish();
			break;
		default:
			break;
		}
	}

	private void loadLocalData() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				// Member rows are built off the UI thread from the note's three user lists.
				mItemDatas = mAdapter.loadMeetingMembers(
						mNote.getAcceptUser(), mNote.getRejectUser(),
						mNote.getOtherUser());
			}
		}, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int errorCode, HztException exception) {
				// The error code is ignored, so a failed or empty load simply leaves the list
				// empty and closes the progress bar.
				if (mItemDatas != null) {
					// A new ArrayList is passed, so the adapter never holds the mItemDatas list
					// itself.
					mAdapter.loadDatas(new ArrayList<MeetingMemberAdapter.ItemData>(
							mItemDatas));
					mAdapter.notifyDataSetChanged();
				}
				closeProgressBar();
			}
		});
		registerThread(thread);
		startProgressBar(R.string.loading_label, thread);
	}
}
