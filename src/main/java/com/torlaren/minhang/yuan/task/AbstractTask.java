/*
 * Base for background tasks: a subclass does its work in execute() and calls checkCancel() between
 * steps, so that a cancel() from another thread ends the work by exception; progress can be sent
 * out as an app-wide broadcast.
 */
package com.torlaren.minhang.yuan.task;

import android.content.Intent;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.exception.HztProtocolAbortedException;
import com.torlaren.minhang.yuan.util.SystemUtil;

/**
 * 任务基类, 带有进度报告和取消接口
 */
public abstract class AbstractTask {

    public static final String INTENT_ACTION_TASK_PROGRESS = SystemUtil.getPackageName() + ".action.task_observer";
    public static final String EXTRA_PROGRESS = SystemUtil.getPackageName() + ".extra.taskobserver.progress";
    /**
     * Special progress values: -2 reports a cancel and 101 reports completion.
     */
    public static final int PROGRESS_CANCEL = -2;   // 任务被取消
    public static final int PROGRESS_DONE = 101;    // 任务完成

    /**
     * volatile so that a cancel() made on one thread is seen by checkCancel() on the worker thread
     * without locking.
     */
    private volatile boolean canceled = false;   // 是否已经请求取消

    abstract public void execute() throws Exception;

    public void cancel() {
        this.canceled = true;
    }

    protected void checkCancel() {
        if (canceled) throw new HztProtocolAbortedException();
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * 发送任务进度广播
     *
     * @param progress 任务进度
     *                 [-2 取消; [101 结束]
     */
    protected void broadcastProgress(int progress) {
        Intent intent = new Intent(INTENT_ACTION_TASK_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        HztApp.context.sendBroadcast(intent);
    }
}
