/*
 * Downloads one remote file to external storage on a background task, with start and stop buttons
 * and a text view for progress and results. start launches DownTask only when no task is running.
 * DownTask builds a DownloadProtocol whose progress callback posts percentages to the UI thread,
 * and it records the downloaded byte count in a finally block. The completion checks whether the
 * final file or its ".dltmp" partial exists, reports the outcome, clears thread and resets the
 * buttons. stop only interrupts; the completion does the cleanup. index selects the URL/path pair
 * and is never changed here, so only the first pair is used.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.DownloadProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.io.File;

public class DownloadDemoActivity extends BaseActivity {

	/**
	 * Paired with locals by position; index picks the same slot from both.
	 */
	private static final String[] urls = {
			"http://dl.example/2/app_5.1.6.apk",
			"http://dev.example/2/v/51e656cb0d238674720008f4",
			"http://dev.example/2/ali/v/07b844ea3bbe44649d52a8a67c49dd61"
	};
	
	private static final String[] locals = {
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/downloads/Hztyuan.apk",
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/downloads/1.mp4",
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/downloads/2.mp4"
	};
	
	private Button mStart;
	private Button mStop;
	private TextView mResult;
	private int index = 0;
	/**
	 * Set by DownTask on the worker thread in its finally block and read by the completion to
	 * report partial progress.
	 */
	private long downloadedSize;
	private TaskUtil.TaskThread thread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_demo_activity);
		
		mResult = (TextView) findViewById(R.id.txt_result);
		mStart = (Button) findViewById(R.id.btn_start);
		mStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				start();
			}
		});
		mStop = (Button) findViewById(R.id.btn_stop);
		mStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stop();
			}
		});
	}

	private void start() {
		mStart.setEnabled(false);
		mStop.setEnabled(true);
		
		// A running download keeps thread set, so a second start does nothing until the completion
		// clears it.
		if (thread == null) {
			downloadedSize = 0;
			// Deletes any earlier finished file so the file-exists check in the completion
			// reflects this run only.
			new File(locals[index]).delete();
			thread = TaskUtil.executeProtocol(new DownTask(),
					new TaskUtil.ProtocolCompletion() {

						@Override
						public void onComplete(int code, HztException exception) {
							File file = new File(locals[index]);
							File tmp = new File(locals[index] + ".dltmp");
							// A finished file means completed; only the ".dltmp" partial means
							// stopped midway, shown with the downloaded count and the partial's
							// length; neither means nothing arrived.
							if (file.exists()) {
								mResult.setText("Download completed!");
							} else if (tmp.exists()) {
								long size = tmp.length();
								mResult.setText("Downloaded: " + downloadedSize + " File size: " + size);
							} else {
								mResult.setText("Nothing downloaded");
							}
							
							// Clearing thread is what allows start to launch another download.
							thread = null;
							mStart.setEnabled(true);
							mStop.setEnabled(false);
						}
					});
		}
	}
	
	private void stop() {
		// Start is re-enabled at once only when no download is running; otherwise the completion
		// enables it.
		mStart.setEnabled(thread == null);
		mStop.setEnabled(false);
		
		if (thread != null) {
			// thread stays set until onComplete fires, which updates the text and buttons and
			// clears it.
			thread.interrupt();
		}
	}
	
	private class DownTask extends AbstractTask {

		private DownloadProtocol protocol;
		
		@Override
		public void execute() throws Exception {
			protocol = new DownloadProtocol(urls[index], locals[index],
					new AbstractProtocol.ProgressListener() {

						@Override
						public void onProgressChanged(int progress) {
							final int p = progress;
							// Progress callbacks may come from the worker thread, so the text
							// update is posted to the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mResult.setText("Downloading...(" + p + "%)");
								}
							});
						}
					});
			try {
				protocol.execute();
			} finally {
				// Runs even when execute throws or is interrupted, so a stopped download still
				// reports how many bytes arrived.
				downloadedSize = protocol.getDownloadedSize();
			}
		}
		
		@Override
		public void cancel() {
			// Cancelling forwards to the protocol before the base task's own cancel.
			protocol.cancel();
			super.cancel();
		}
	}
}
