/*
 * Lists the albums that ImageInfoDao reports and returns the name of the one the user picks.
 * initData runs LoadDataTask on a task thread; the task swaps mImageInfos for the DAO's album
 * list. The completion callback then hands that list to the adapter. Tapping a row returns
 * RESULT_OK with the album name, while the back area, the back key and the title bar's left button
 * all end in onBackPressed and return RESULT_CANCELED.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ImageInfoDao;
import com.torlaren.minhang.yuan.entity.ImageInfo;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.AlbumsListAdapter;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class AlbumsListActivity extends BaseActivity implements  TitleActionBar.TitleActionBarListener{

	private AlbumsListAdapter mAdapter;
	private ListView mListView;
	private TextView mTitleBar;
	/**
	 * LoadDataTask replaces this list rather than filling it, so the completion reads the field
	 * again instead of relying on the adapter's earlier reference.
	 */
	private List<ImageInfo> mImageInfos = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		setContentView(R.layout.albums_list_activity);
		
		mTitleBar = (TextView) findViewById(R.id.title_bar_name);
		mTitleBar.setText(getResources().getString(R.string.select_wanted_albums));
		
		RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
		TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
		mBackLabel.setText(getResources().getString(R.string.common_back));
		mBackContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		mAdapter = new AlbumsListAdapter(this);
		mListView = (ListView) findViewById(R.id.lv_albums);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				final ImageInfo imageInfo = (ImageInfo) mAdapter.getItem(position);
				// A null row is ignored and the screen stays open.
				if (imageInfo != null) {
					handleClick(imageInfo.albumsName);
				}
			}
		});
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void handleClick(String albumsName) {
		
		//用户选择专辑之后，设置返回数据
		Intent intent = new Intent();
		// The album name travels under the generic Object key, which the caller must read back.
		intent.putExtra("com.torlaren.minhang.yuan.Object", albumsName);
		AlbumsListActivity.this.setResult(RESULT_OK, intent);
		finish();
	}
	
	private void initData() {
		
		TaskUtil.TaskThread mRunnerThread = TaskUtil.executeProtocol(new LoadDataTask(), new TaskUtil.ProtocolCompletion(){

			@Override
			public void onComplete(int status, HztException e) {
				
				// Status and exception are ignored. A failed load still refreshes the list with
				// whatever mImageInfos then holds, which is empty if the clear ran before the
				// failure.
				mAdapter.loadData(mImageInfos);
				mAdapter.notifyDataSetChanged();
			}});
		
		registerThread(mRunnerThread);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Returning RESULT_CANCELED with an empty intent lets the caller tell backing out from a
		// pick.
		AlbumsListActivity.this.setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			
			onBackPressed();
			break;
		default:
			break;
		}
		
	}
	
	private class LoadDataTask extends AbstractTask {

		@Override
		public void execute() {
			// Empties the previous list in place before the field is pointed at the DAO's new
			// list.
			mImageInfos.clear();
			mImageInfos = ImageInfoDao.getAllAlbums();
		}
	}
}
