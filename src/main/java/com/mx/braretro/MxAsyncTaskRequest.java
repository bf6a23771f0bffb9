package com.mx.braretro;

import android.os.Handler;
import android.os.Message;

/**
 * A background job run by MxTaskManager. Messages to mHandler carry what = taskId: sendMessage
 * puts its code in arg1, and the completion that follows doTaskInBackground has arg1 =
 * STATUS_FINISHED and obj = the value given to putExecuteResult. Without a handler nothing is
 * sent.
 */
public abstract class MxAsyncTaskRequest {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_RUNNING = 2;

    protected Handler mHandler;
    protected int taskId;
    /**
     * While true, executeTask hands back a live task with the same id instead of running this one.
     */
    protected boolean mIgnoreIfExist = true;

    private volatile int mStatus = STATUS_PENDING;
    private volatile boolean mCancelled = false;
    private Object mResult = null;
    private Thread mThread = null;

    public MxAsyncTaskRequest(Handler handler, int taskId) {
        mHandler = handler;
        this.taskId = taskId;
    }

    public MxAsyncTaskRequest(int taskId) {
        this(null, taskId);
    }

    /**
     * Runs on the worker thread, just before doTaskInBackground.
     */
    protected void onPreExecute() {
    }

    protected abstract void doTaskInBackground();

    public int getTaskId() {
        return taskId;
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Marks the task cancelled; the job itself decides when to stop. Returns false once finished.
     */
    public boolean tryCancel() {
        mCancelled = true;
        return mStatus != STATUS_FINISHED;
    }

    protected void putExecuteResult(Object result) {
        mResult = result;
    }

    protected void sendMessage(int code) {
        sendMessage(code, null);
    }

    protected void sendMessage(int code, Object obj) {
        if (mHandler != null)
            Message.obtain(mHandler, taskId, code, 0, obj).sendToTarget();
    }

    synchronized void start() {
        mStatus = STATUS_RUNNING;
        mThread = new Thread("MxTask-" + taskId) {
            @Override
            public void run() {
                try {
                    onPreExecute();
                    doTaskInBackground();
                } finally {
                    mStatus = STATUS_FINISHED;
                    if (mHandler != null)
                        Message.obtain(mHandler, taskId, STATUS_FINISHED, 0, mResult).sendToTarget();
                }
            }
        };
        mThread.start();
    }

    synchronized void interrupt() {
        if (mThread != null)
            mThread.interrupt();
    }
}
