/*
 * Low-priority thread with a cancelled flag that interrupt sets and interruptWithoutCancel leaves
 * unchanged; code running on it checks the flag through the static cancelled().
 */
package com.torlaren.minhang.yuan.system;

import com.torlaren.minhang.yuan.util.LogUtils;

/**
 * <span style="font-size: 14px; font-weight: bold;">
 * 提供可被取消的线程
 * </span>
 *
 */
public class XThread extends Thread {
	public XThread() {
		super();
	}

	private boolean cancelled = false;

	@Override
	public State getState() {
		State state;
		try {
			state = super.getState();
		} catch (ArrayIndexOutOfBoundsException e) {
			state = State.TERMINATED;
		}
		return state;
	}

	@Override
	public synchronized void start() {
		setPriority(MIN_PRIORITY);
		super.start();
	}

	@Override
	public synchronized void interrupt() {
		super.interrupt();
		cancelled = true;
	}

	/**
	 * 中断线程，但是不标记其为被取消
	 */
	public synchronized void interruptWithoutCancel() {
		super.interrupt();
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	public static boolean cancelled() {
		boolean cancelled = false;
		if (Thread.currentThread() instanceof XThread) {
			XThread xt = (XThread) Thread.currentThread();
			cancelled = xt.isCancelled();
		} else {
			LogUtils.d(Thread.currentThread() + " is not XThread.");
			// On other threads this falls back to Thread.interrupted, which also clears the
			// interrupt status; on an XThread the interrupt status is left untouched.
			cancelled =  Thread.interrupted();
		}

		return cancelled;
	}
}
