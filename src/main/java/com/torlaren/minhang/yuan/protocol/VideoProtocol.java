/*
 * Downloads a video to the local file path that VideoManager gives for its URL, and turns a 404
 * with code 1 into a VIDEO_NOT_AVAILABLE error.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.VideoManager;

import org.apache.http.HttpStatus;

public class VideoProtocol extends DownloadProtocol {

	public VideoProtocol(String url) {
		super(url, VideoManager.getInstance().getFilePath(url), null);
	}

	public VideoProtocol(String url, AbstractProtocol.ProgressListener progressListener) {
		super(url, VideoManager.getInstance().getFilePath(url), progressListener);
	}

	@Override
	protected boolean handleError(int httpCode, int code, String message) throws Exception {
		// Only this pair of codes is translated into the localized error; every other failure goes
		// to the parent handler.
		if (httpCode == HttpStatus.SC_NOT_FOUND && code == 1) {
			throw new HztException(HztException.VIDEO_NOT_AVAILABLE, HztApp.context.getString(R.string.video_play_not_available));
		}
		return super.handleError(httpCode, code, message);
	}

}
