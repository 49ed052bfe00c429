/*
 * Lets the user write a new topic for one forum and send it to the server. onCreate reads the
 * forum id from the intent extras and closes at once if it is absent; otherwise it builds the
 * title bar and attaches watchers to the title and body fields. Tapping the right-hand title-bar
 * button checks that both fields are non-empty, then runs the add-topic protocol on a task thread
 * whose completion turns each result code into a message and leaves the screen on success. The
 * Enter key is captured and handed to insertEndOfLine for the body field.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.TopicListProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;

public class ForumNewTopicActivity extends BaseActivity{
	/** 社区添加话题*/
	private EditText mTvTopicName;                       //添加话题题目
	private EditText mEtTopicContent;                    //添加话题内容
	private String mForumId; 
	
	/**社区多行编辑*/
	public static final int EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH = 5000; // 多行输入最大字数
	public static final int EXTRA_MULTI_EDITOR_TOPIC_NAME_MAX_LENGTH = 30; // 添加话题输入最大字数
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_new_topic);
		if (!mInitViewFail) {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				// The forum id travels under this extra key; ForumTopicListActivity puts it under
				// the same key when it opens this screen.
				mForumId = extra.getString("com.torlaren.minhang.yuan.String");
				}
			// Without a forum id there is nothing to post to, so the activity closes before any
			// view is looked up and both EditText fields stay null.
			if (mForumId == null) {
					finish();
			}else {
					setTitleBar();
					mTvTopicName = (EditText) findViewById(R.id.forum_topic_name);
					mEtTopicContent = (EditText) findViewById(R.id.forum_topic_content);
					// Each field gets its own EmotionTextWatcher wrapping an inner TextWatcher;
					// for the title only afterTextChanged does any work.
					mTvTopicName.addTextChangedListener(new EmotionTextWatcher(mTvTopicName, new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
						@Override
						public void afterTextChanged(Editable s) {//显示错误提示
							String replyString = s.toString();
							// The toast fires on every change while the text is 30 characters or
							// longer. Typing the 30th character shows it, and each further edit
							// shows it again; this watcher does not cut the text.
							if (replyString != null && replyString.length() > 0 && replyString.length() >= EXTRA_MULTI_EDITOR_TOPIC_NAME_MAX_LENGTH) {
								Toast toast = Toast.makeText(ForumNewTopicActivity.this, R.string.common_input_reach_limit, Toast.LENGTH_LONG);
								// The vertical offset of -100 lifts the toast above the centre of
								// the screen.
								toast.setGravity(Gravity.CENTER, 0, -100);
								toast.show();
							}
						}
					}));
					mEtTopicContent.addTextChangedListener(new EmotionTextWatcher(mEtTopicContent, new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
						@Override
						public void afterTextChanged(Editable s) {}
					}));
			}
		}
	}
	
	private boolean checkRightButtonIsClick() {//标题和内容都不为空时才可发布
		// Lengths are taken from the raw text, so a field holding only spaces counts as filled.
		return (mTvTopicName.getText().length() != 0 && mEtTopicContent.getText().length() != 0);
	}
	
	private void setTitleBar(){
		TextView titleBar = (TextView)findViewById(R.id.title_bar_name);
		titleBar.setText(getString(R.string.forum_new_topic));
		
		//set back bar
		RelativeLayout mBackContainer = (RelativeLayout)findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView)findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
		TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
		mBackLabel.setText(getString(R.string.common_back));
		mBackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("发表新的话题");
				onBackPressed();
			}
		});
		
		//set right bar
		RelativeLayout mRightContainer = (RelativeLayout)findViewById(R.id.re_right_container);
		mRightContainer.setVisibility(View.VISIBLE);
		TextView mRightBtn = (TextView)findViewById(R.id.title_right_bar);
		mRightBtn.setText(getString(R.string.forum_topic_release));
		mRightContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// If the check fails, a fixed message is shown and nothing is sent.
				if (checkRightButtonIsClick()) {
					HztApp.clickEReport("发布话题标题或内容");
					addNewTopic();
				} else {
					activityToast.show("标题或内容不能为空!", Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	private void addNewTopic(){//添加新的话题
		String name = mTvTopicName.getText().toString();// 获得输入框内容
		String content = mEtTopicContent.getText().toString();
		TaskUtil.TaskThread task = TaskUtil.executeProtocol(TopicListProtocol.getNewAddTopicProtocol(mForumId, name, content),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, HztException ex) {
						// Code 0 confirms the post and leaves through onBackPressed. Codes 404,
						// 403 and 400 each get their own message and keep the screen open so the
						// text can be changed; any other code goes to onException with -1.
						if (code == 0) {
							activityToast.show(getString(R.string.forum_new_topic_success),Toast.LENGTH_SHORT);
							onBackPressed();
						} else if (code == 404) {
							activityToast.show(getString(R.string.forum_error_not_fount), Toast.LENGTH_SHORT);
						} else if (code == 403) {
							activityToast.show(getString(R.string.forum_error_not_forum_member), Toast.LENGTH_SHORT);
						} else if (code == 400) {
							activityToast.show(getString(R.string.forum_error_parameter_error), Toast.LENGTH_SHORT);
						} else {
							onException(code, ex, -1);
						}
					}
				});
		registerThread(task);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//回车换行事件
		boolean result=false;
		// Every Enter press goes to the body field, even when focus is in the title. Returning
		// true keeps the default key handling from running for it.
		if (keyCode==KeyEvent.KEYCODE_ENTER) {
			insertEndOfLine(mEtTopicContent);//插入回车换行
			result=true;
		}else {
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
	

}
