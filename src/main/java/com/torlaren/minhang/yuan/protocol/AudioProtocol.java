/*
 * Downloads an audio file from the URL to the local path that AudioManager gives for that URL,
 * with optional progress reporting.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.system.AudioManager;

public class AudioProtocol extends DownloadProtocol {
	public AudioProtocol(String url) {
		super(url, AudioManager.getInstance().getFilePath(url), null);
	}
	
	public AudioProtocol(String url, ProgressListener progressListener) {
		super(url, AudioManager.getInstance().getFilePath(url), progressListener);
	}
	
}
