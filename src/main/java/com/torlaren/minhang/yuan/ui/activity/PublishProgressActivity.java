/*
 * Shows the locally stored draft notes in a list and keeps each row's publish status in step with
 * broadcasts from PublishService. onCreate builds the title bar and list, then loadDrafts fills
 * the adapter from NoteDao. The receiver is registered in onResume and unregistered in onPause,
 * and it updates rows by note id. Tapping a row other than the one being published opens a menu
 * whose delete entry removes the draft from the store, the progress dictionary and the adapter,
 * and records its combined id. finish hands those ids back to the caller with RESULT_OK, or
 * returns RESULT_CANCELED when nothing was deleted.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.PublishProgressAdapter;
import com.torlaren.minhang.yuan.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class PublishProgressActivity extends BaseActivity{

	private static final String TAG = PublishProgressActivity.class.getSimpleName();

	private ListView mListView;

	private PublishProgressAdapter mAdapter;

	/**
	 * Matches only PublishService's publish-manager action, so the receiver sees no other
	 * broadcasts.
	 */
	private IntentFilter mPublishIntentFilter = new IntentFilter(
			PublishService.INTENT_ACTION_PUBLISH_MANAGER);
	private PublishManagerReceiver receiver = new PublishManagerReceiver();
	/**
	 * Holds the MiscUtils.getCombinId value of each draft deleted on this screen and grows for the
	 * activity's whole life; finish returns the list as the result.
	 */
	private ArrayList<String> idsToBeDeleted = new ArrayList<String>();

	/**
	 * Keeps a second item dialog from opening. It is set before the dialog is shown and cleared
	 * in the item-choice handler or when the dialog is cancelled.
	 */
	private boolean isDialogShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_progress_activity);

		// All view setup, including the first draft load, is skipped when mInitViewFail is set.
		if (!mInitViewFail) {
			TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
			titleBar.setText(getString(R.string.publish_progress_title));

			RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
			mBackContainer.setVisibility(View.VISIBLE);
			ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
			mBackArrow.setVisibility(View.VISIBLE);
			TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
			mBackLabel.setText(getString(R.string.common_back));
			mBackContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HztApp.clickEReport("");
					onBackPressed();
				}
			});

			mListView = (ListView) findViewById(R.id.progress_draft_list);
			mAdapter = new PublishProgressAdapter(this);
			mListView.setAdapter(mAdapter);
			mListView.setClickable(false);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					if (!isDialogShowing) {
						PublishProgressAdapter.DraftItem item = mAdapter.getItem(position);
						// Null items and the note PublishService reports as publishing are
						// ignored, so a draft that is being uploaded cannot be deleted from this
						// menu.
						if ((item == null) || item.id.equals(PublishService.getPublishingNoteId())){
							//is the publishing one, do nothing.
						} else {
							isDialogShowing = true;

							AlertDialog.Builder builder = new AlertDialog.Builder(PublishProgressActivity.this);
							builder.setItems(R.array.publish_progress_dialog, new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   // Only index 0 of publish_progress_dialog does anything
									   // (delete); any other choice just closes the menu.
									   switch (which) {
									// delete
									   case 0:
										   deleteDraft(position);
										   break;
									   }
									   dialog.dismiss();

									   // Cleared after a choice here and in the cancel listener
									   // below, so either way of closing the menu lets the next
									   // tap open a new one.
									   isDialogShowing = false;
								   }

							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								   public void onCancel(DialogInterface dialog) {
									   isDialogShowing = false;
								   }
							}).show();
						}
					}
				}
			});

			loadDrafts();
		}
	}

	/**
	 * Builds the same delete menu for dialog id 12, taking the row position from args; a missing
	 * position defaults to -1, which deleteDraft treats as a no-op. Any other id goes to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog result;
		switch (id) {
		case 12:
			final int position = args
					.getInt("com.torlaren.minhang.yuan.Int", -1);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.publish_progress_dialog, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   switch (which) {
					// delete
					   case 0:
						   deleteDraft(position);
						   break;
					   }
					   dialog.dismiss();
				   }
			});
			result = builder.create();
			break;
		default:
			result = super.onCreateDialog(id, args);
			break;
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is live only between onResume and onPause, so rows are updated only while
		// the screen is in front.
		registerReceiver(receiver, mPublishIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);

		// Persists the adapter's progress state each time the screen leaves the foreground.
		mAdapter.saveProgress();
	}

	public void finish() {
		if( idsToBeDeleted!=null && idsToBeDeleted.size()>0 ){
			Intent intent = new Intent();
			intent.putStringArrayListExtra("com.torlaren.minhang.yuan.String", idsToBeDeleted);
			setResult(RESULT_OK, intent);
		}else
			setResult(RESULT_CANCELED);
		super.finish();
		overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
	}

	/**
	 * Routes publish-manager broadcasts to the matching visible row. The action code and note id
	 * come from the intent extras, and each code either sets the row status, reloads the list or
	 * records a failure.
	 */
	private class PublishManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					PublishService.INTENT_ACTION_PUBLISH_MANAGER)) {
				int action = intent
						.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_ACTION, -1);
				// A missing action extra yields -1, and such broadcasts are dropped.
				if (action != -1) {
					String noteId = intent.getStringExtra(PublishService.EXTRA_PUBLISH_MANAGER_NOTE_ID);
					int progress = intent.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_PROGRESS, 0);
					int position = mAdapter.getViewByNoteId(noteId);
					if (position != -1) {
						// Turns the adapter position into a child index, for example position 7
						// with first visible position 5 gives child 2. Rows scrolled off screen
						// have no child view and are skipped.
						View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
						if (view == null) {
							return;
						}

						PublishProgressAdapter.Holder holder = (PublishProgressAdapter.Holder) view.getTag();
						switch (action) {

						case 5:
							// Uses the progress value carried in the broadcast, which defaults to
							// 0 when absent.
							mAdapter.setStatus(noteId, holder, progress);
							break;

						case 1:
							// Uses the progress stored in DictionaryDao instead of the broadcast
							// value.
							mAdapter.setStatus(noteId, holder, DictionaryDao.getPublishProgress(noteId));
							break;

						case 2:
							// Drops the stored progress for the note and rebuilds the whole list
							// from NoteDao.
							DictionaryDao.remove("com.torlaren.dictionary.key.publish_progress", noteId);
							loadDrafts();
							break;

						case 3:
						case 4:
							// Codes 3 and 4 share this path. A note whose recorded error is 401 is
							// passed to onException before progress is saved and the row status is
							// set to -1.
							if (PublishService.getNoteError(noteId) == 401) {
								onException(401, new HztNetworkException(
										401, null), -1);
							}
							mAdapter.saveProgress();
							mAdapter.setStatus(noteId, holder, -1);
							break;
						}
					}
				}
			}
		}
	}

	private void loadDrafts() {
		List<Note> draftNotes = NoteDao.getDrafts();
		// A null or empty result only hides the list and leaves the adapter's items as they were.
		if (draftNotes == null || draftNotes.size() <= 0) {
			mListView.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mAdapter.loadItems(draftNotes);
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Clears the note's recorded error, resets its row to status -1 and starts the publish service
	 * again. The row must be on screen, because its holder is taken from the visible child views.
	 */
	public void resendDraft(int position) {
		PublishProgressAdapter.DraftItem item = mAdapter.getItem(position);
		if (item != null) {
			PublishService.clearError(item.id);
			View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			PublishProgressAdapter.Holder holder = (PublishProgressAdapter.Holder) view.getTag();
			mAdapter.setStatus(item.id, holder, -1);

			HztApp.startPublishService();
		}
	}

	/**
	 * Deletes the note from NoteDao and its progress entry from DictionaryDao before removing it
	 * from the adapter. A position of -1 or a null item changes nothing.
	 */
	private void deleteDraft(int position) {
		if (position != -1) {
			PublishProgressAdapter.DraftItem item = mAdapter.getItem(position);
			if (item != null) {
				NoteDao.deleteNoteInStoreById(item.id);
				DictionaryDao.remove("com.torlaren.dictionary.key.publish_progress", item.id);

				mAdapter.removeItem(item);
				mAdapter.notifyDataSetChanged();

				// Recording the id here is what makes finish return RESULT_OK with it.
				idsToBeDeleted.add(MiscUtils.getCombinId(item.createAt, item.id));
			}
		}
	}

}
