/*
 * Runs an AbstractTask on its own TaskThread and reports the outcome once through a completion
 * callback. run() calls execute() between two cancellation checks and turns the result into a
 * status: 0 for success, a canceled status, the HztException's own code, or an unknown-error code
 * that wraps any other exception. The callback is posted to HztApp.handler instead of being called
 * on the worker. Interrupting a TaskThread also sets its task's cancel flag.
 */
package com.torlaren.minhang.yuan.task.util;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.exception.HztProtocolAbortedException;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.util.LogUtils;

/**
 * Utility to execute task
 */
public class TaskUtil {

    /**
     * 执行任务
     *
     * @param task   任务
     * @param callback 完成回调
     * @return 执行任务的线程, task 为 null 时返回 null
     */
    public static TaskThread executeProtocol(AbstractTask task, ProtocolCompletion callback) {
        if (task == null) {
            return null;
        }

        TaskThread th = new TaskThread(task, callback);
        th.start();

        return th;
    }

    /**
     * Notify UI thread that the task is finished
     */
    private static void onComplete(final ProtocolCompletion callback, final int code,
                                   final HztException exception) {
        // A null callback means the caller wants no result, so nothing is posted.
        if (callback != null) {
            HztApp.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(code, exception);
                }
            });
        }
    }

    /**
     * Protocol Thread
     */
    public static class TaskThread extends XThread {

        final AbstractTask mTask;
        final ProtocolCompletion mCallback;

        TaskThread(AbstractTask task, ProtocolCompletion callback) {
            mTask = task;
            mCallback = callback;
        }

        @Override
        public void run() {
            // When execute() returns without throwing, status stays 0 and exception stays null;
            // that pair is the success report.
            int status = 0;
            HztException exception = null;

            try {
                checkInterrupted();

                mTask.execute();

                checkInterrupted();
            } catch (final InterruptedException | HztProtocolAbortedException e) {
                LogUtils.e("Execute protocol cancel" + mTask.getClass().getSimpleName());
                // A cancellation found by the inherited isCancelled() check or by the task's own
                // checkCancel() reports a canceled status with a null exception.
                status = HztException.STATUS_CANCELED;
            } catch (HztException e) {
                LogUtils.e("Execute protocol error", e);
                status = e.getCode();
                exception = e;
            } catch (Exception e) {
                LogUtils.e("Execute protocol error", e);
                status = HztException.UNKNOWN_ERROR;
                // Other exceptions are wrapped, so every error path except cancellation gives the
                // callback an HztException.
                exception = new HztException(HztException.UNKNOWN_ERROR, e);
            }

            onComplete(mCallback, status, exception);
        }

        private void checkInterrupted() throws InterruptedException {
            if (isCancelled()) {
                throw new InterruptedException();
            }
        }

        @Override
        public void interrupt() {
            // The task flag is set first, so its checkCancel() throws even when the task is not
            // blocked in an interruptible call.
            mTask.cancel();
            super.interrupt();
        }
    }

    /**
     * Interface to notify the result of protocol.
     */
    public static interface ProtocolCompletion {
        /**
         * @param status Status code, 0 on success.
         */
        void onComplete(int status, HztException exception);
    }

    /**
     * Cancel the specified task
     *
     * @param t task thread
     */
    public static void cancelProtocol(XThread t) {
        if (t != null) {
            Thread.State state = t.getState();
            // A terminated thread is left alone; for a TaskThread, interrupt() also cancels its
            // task.
            if (state != Thread.State.TERMINATED) {
                t.interrupt();
            }
        }
    }
}
