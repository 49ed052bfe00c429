package com.torlaren.minhang.gallery.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared pool for thumbnail loading. Queued tasks run newest first, so the images the user is
 * looking at now load before those scrolled past; a task queued again for the same id moves to the
 * front instead of running twice. stop() drops what is still queued, and start() brings the pool
 * back.
 */
public class ThreadPoolManager {

	private static final int POOL_SIZE = 3;

	private static final ThreadPoolManager instance = new ThreadPoolManager();

	private ThreadPoolExecutor executor;

	private ThreadPoolManager() {
	}

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	/**
	 * Creates the pool if there is none or it was stopped.
	 */
	public synchronized void start() {
		if (executor == null || executor.isShutdown()) {
			BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
				@Override
				public boolean offer(Runnable r) {
					return offerFirst(r);
				}
			};
			executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS, queue);
		}
	}

	/**
	 * Ignored while the pool is stopped.
	 */
	public synchronized void addAsyncTask(ThreadPoolTask task) {
		if (executor == null || executor.isShutdown() || task == null) {
			return;
		}
		Long url = task.getURL();
		for (Runnable queued : executor.getQueue()) {
			if (url != null && url.equals(((ThreadPoolTask) queued).getURL())) {
				executor.remove(queued);
				break;
			}
		}
		executor.execute(task);
	}

	/**
	 * Queued tasks are dropped; tasks already running finish.
	 */
	public synchronized void stop() {
		if (executor != null) {
			executor.shutdown();
			executor.getQueue().clear();
			executor = null;
		}
	}
}
