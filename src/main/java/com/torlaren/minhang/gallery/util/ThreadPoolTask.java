/*
 * Base Runnable holding the Long id that a subclass's run() loads.
 */
package com.torlaren.minhang.gallery.util;

public abstract class ThreadPoolTask implements  Runnable {
	protected Long url;

	public ThreadPoolTask(Long url) {
		this.url = url;
	}

	public Long getURL() {
		return url;
	}

	public abstract void run();


}
