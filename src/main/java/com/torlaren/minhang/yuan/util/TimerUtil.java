/*
 * Posts and cancels delayed Runnables on the single Handler kept in HztApp.handler, which the
 * first startTimer call creates lazily.
 */
package com.torlaren.minhang.yuan.util;

import android.os.Handler;

import com.torlaren.minhang.yuan.HztApp;

public class TimerUtil {

	public static void startTimer(long delayMillis, Runnable runnable) {
		if (HztApp.handler == null) {
			// The Handler binds to the calling thread's Looper, so this first call must come from
			// a Looper thread.
			HztApp.handler = new Handler();
		}
		HztApp.handler.postDelayed(runnable, delayMillis);
	}

	public static void stopTimer(Runnable runnable) {
		if (HztApp.handler != null && runnable != null) {
			HztApp.handler.removeCallbacks(runnable);
		}
	}
}
