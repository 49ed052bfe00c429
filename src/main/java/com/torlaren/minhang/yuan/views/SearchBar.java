/*
 * Turns each edit of its text box into a background search carried out by the SearchAction
 * callback, inside a LinearLayout built from the search_bar layout. The text watcher trims the
 * input: non-blank text starts a SearchTask through TaskUtil.executeProtocol, and blank text
 * cancels. mSearchSeq is raised on every start and every cancel, so only the newest search's
 * completion reaches onSearchDone. That completion reports the query and swaps the progress bar
 * back for the clear button. Cancelling interrupts the running thread and posts onSearchCanceled
 * to the app handler; isSearching tracks whether a result is still pending.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;

/**
 * 搜索控件
 * 
 */
public class SearchBar extends LinearLayout {
	private EditText mText;
	private ImageView mCleanBtn;
	private ProgressBar mProgressBar;
	private boolean isSearching;
	private SearchAction mSearchAction;
	/**
	 * Thread of the most recently started search; it is interrupted before a new search starts or
	 * when one is cancelled.
	 */
	private XThread mSearchThread;
	/**
	 * Query of the most recently started search; the clear button resets it to "".
	 */
	private String mQuery;
	/**
	 * Generation counter. Each search captures its incremented value, and its completion is
	 * delivered only if no later doSearch or cancelSearch has raised it. Example: "a" gets seq 1
	 * and "ab" gets seq 2, so the late completion of "a" compares 1 against 2 and is dropped.
	 */
	private int mSearchSeq;
	private InputMethodManager mInputMethodManger;
	/**
	 * Reads mQuery when the search finishes; only the latest search's completion reaches here,
	 * so the query reported is the one that search ran.
	 */
	private TaskUtil.ProtocolCompletion onSearchDone = new TaskUtil.ProtocolCompletion() {
		@Override
		public void onComplete(int ret, HztException ex) {
			// The action may never have been set, so the report is skipped, but the widgets are
			// still reset.
			if (mSearchAction != null) {
				mSearchAction.onSearchDone(ret, ex, mQuery);
			}
			mProgressBar.setVisibility(View.GONE);
			mCleanBtn.setVisibility(View.VISIBLE);

			// Cleared only by the latest search, so no newer search is still running.
			isSearching = false;
		}
	};

	/**
	 * 搜索的动作回调
	 * 
	 */
	public interface SearchAction {

		/**
		 * 输入内容发生变化时，Search Bar 回调这个方法完成内容搜索
		 * 
		 * @param query
		 *            要搜索的字符串
		 * @throws Exception
		 */
		void doSearch(String query) throws Exception;

		/**
		 * 搜索结束回调
		 * 
		 * @param ret
		 *            结果码
		 * @param ex
		 *            HztException 异常信息
		 * @param query
		 *            本次搜索的字符串
		 * 
		 */
		void onSearchDone(int ret, HztException ex, String query);

		/**
		 * 搜索被取消回调
		 */
		void onSearchCanceled();
	}

	public SearchBar(Context context) {
		this(context, null);
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInputMethodManger = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the layout's views as children, so the lookups
		// below find them.
		View layout = inflater.inflate(R.layout.search_bar, this);
		mText = (EditText) layout.findViewById(R.id.search_box);

		mCleanBtn = (ImageView) layout.findViewById(R.id.progress_clean);
		mProgressBar = (ProgressBar) layout.findViewById(R.id.progressbar);

		// The watcher is registered in the constructor, so every text change, including those made
		// by search(), goes through it.
		mText.addTextChangedListener(new InputTextChangeWatcher());
		mText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mInputMethodManger.showSoftInput(mText,
						InputMethodManager.SHOW_IMPLICIT);
			}

		});

		mCleanBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text makes the watcher take its blank branch; mQuery is also
				// cleared before cancelling.
				mText.setText("");
				mQuery = "";
				cancelSearch();
			}
		});

		isSearching = false;
	}

	public void setSearchHint(int stringId) {
		mText.setHint(stringId);
	}

	public void setSearchHint(String string) {
		mText.setHint(string);
	}

	public void setSearchAction(SearchAction action) {
		mSearchAction = action;
	}

	public boolean isSearching() {
		return isSearching;
	}

	public void stopSearching() {
		cancelSearch();
	}

	/**
	 * setText fires the watcher, which starts a search with the trimmed text, or cancels when the
	 * text is blank.
	 */
	public void search(String searchText) {
		mText.setText(searchText);
	}

	/**
	 * Interrupting only asks the previous thread to stop; its completion may still arrive but is
	 * ignored.
	 */
	private void doSearch(String query) {
		if (mSearchThread != null && mSearchThread.isAlive()) {
			mSearchThread.interrupt();
		}

		isSearching = true;
		mQuery = query;
		mProgressBar.setVisibility(View.VISIBLE);
		mCleanBtn.setVisibility(View.GONE);
		// The counter is raised before it is captured, so this search owns the newest value.
		final int seq = ++mSearchSeq;
		mSearchThread = TaskUtil.executeProtocol(new SearchTask(query),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int ret, HztException ex) {
						// A mismatch means a newer search or a cancel happened after this one
						// started.
						if (seq == mSearchSeq) {
							onSearchDone.onComplete(ret, ex);
						}
					}
				});
	}

	/**
	 * 取消搜索操作
	 */
	private void cancelSearch() {
		// Raising the counter makes any in-flight completion stale, so onSearchDone is not called
		// for it.
		mSearchSeq++;
		if (mSearchThread != null && mSearchThread.isAlive()) {
			mSearchThread.interrupt();
		}

		if (mSearchAction != null) {
			// The callback and the widget changes are posted to the app handler rather than run
			// inline, and only when an action is set.
			HztApp.handler.post(new Runnable() {
				public void run() {
					mSearchAction.onSearchCanceled();
					mProgressBar.setVisibility(View.GONE);
					mCleanBtn.setVisibility(View.GONE);
					isSearching = false;
				}
			});
		}
	}

	public void hideKeyboard() {
		// The keyboard is hidden only while the input method reports itself active.
		if (mInputMethodManger.isActive()) { // 输入法处于激活状态
			mInputMethodManger.hideSoftInputFromWindow(mText.getWindowToken(),
					0);
		}
	}

	private class InputTextChangeWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			String query = s.toString().trim();

			// Whitespace-only input such as "  " trims to empty, so it cancels instead of
			// searching.
			if (query == null || query.length() == 0) {
				mCleanBtn.setVisibility(View.GONE);
				cancelSearch();
			} else {
				mCleanBtn.setVisibility(View.VISIBLE);
				doSearch(query);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// ignore
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// ignore
		}
	}

	/**
	 * Fixes the query at creation, so later edits do not change what this task searches for. It
	 * reads mSearchAction only when it runs, so with no action set it does nothing.
	 */
	private class SearchTask extends AbstractTask {
		private String mSearchText;

		public SearchTask(String searchText) {
			mSearchText = searchText;
		}

		@Override
		public void execute() throws Exception {
			if (mSearchAction != null) {
				mSearchAction.doSearch(mSearchText);
			}
		}
	}
}
